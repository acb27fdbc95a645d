/*
 * Carries the fields of one call or signaling event as a serializable value object, such as caller
 * number, names, stream names, STUN address, settings text and timestamps. The String and
 * byte-array constructors fill the full field set and mark the event as not local. The two shorter
 * constructors mark it local and leave most fields at their defaults. The numeric event type is
 * resolved to an RtmpEventType during construction. Besides the few setters, the only later change
 * comes from getCallNumber, which strips a SIP prefix in place.
 */
package com.zalrebex.zangi.core;

import java.io.Serializable;

public class RtmpEvent implements Serializable {
    private String messageType;
    private String callNumber;
    private String displayName;
    private String publishName;
    private String playName;
    private String stunIp;
    private long callTime;
    private long registerTime;
    private boolean bData;
    private RtmpEventType eventType;
    private String callId;
    private String settings;
    /**
     * True only for objects built by the two constructors that take an RtmpEventType directly; the
     * String and byte-array constructors set it to false.
     */
    private boolean local;
    private String callType;
    private String firstName;
    private String lastName;
    private String avatarHash;
    private int isVoip;
    private String syncNumber;
    private String incomingCallId;

    public String getIncomingCallId() {
        return incomingCallId;
    }

    public void setIncomingCallId(String incomingCallId) {
        this.incomingCallId = incomingCallId;
    }

    /**
     * There is no setter; syncNumber is set only by the seven-argument constructor and stays null
     * for every other constructor.
     */
    public String getSyncNumber() {
        return syncNumber;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    /**
     * The caller's user name is stored as the call number, and the data argument becomes the
     * settings text. firstName, lastName, avatarHash, syncNumber and incomingCallId are left null,
     * and isVoip is set to 0.
     */
    public RtmpEvent(String messageType, String callUserName, String displayName, String callId, String publishName, String playName, String stunIp, String data, String callType, boolean bData, int eventType, long callTime, long registerTime) {
        this.messageType = messageType;
        this.callNumber = callUserName;
        this.displayName = displayName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.stunIp = stunIp;
        this.bData = bData;
        this.eventType = RtmpEventType.fromCode(eventType);
        this.local = false;
        this.settings = data;
        this.callType = callType;
        this.callTime = callTime;
        this.registerTime = registerTime;
        this.isVoip = 0;
    }

    /**
     * Each non-null array is decoded with new String(byte[]), which uses the platform default
     * charset; a null array leaves its field null rather than empty. This is the only constructor
     * that fills firstName, lastName, avatarHash, isVoip and incomingCallId at build time, while
     * syncNumber stays null.
     */
    public RtmpEvent(byte[] messageType, byte[] callUserName, byte[] displayName, byte[] incomingId ,byte[] callId, byte[] publishName, byte[] playerName, byte[] stunIp, byte[] settings, byte[] callType, boolean bData, int eventType, long callTime, long registerTime, byte[] firstName, byte[] lastName, byte[] avatarHash, int isVoip) {
        if (messageType != null) {
            this.messageType = new String(messageType);
        }
        if (callUserName != null) {
            this.callNumber = new String(callUserName);
        }
        if (displayName != null) {
            this.displayName = new String(displayName);
        }
        if (callId != null) {
            this.callId = new String(callId);
        }
        if (publishName != null) {
            this.publishName = new String(publishName);
        }
        if (playerName != null) {
            this.playName = new String(playerName);
        }
        if (stunIp != null) {
            this.stunIp = new String(stunIp);
        }
        if (settings !=null) {
            this.settings = new String(settings);
        }
        if (callType!= null) {
            this.callType = new String(callType);
        }
        this.bData = bData;
        // The int code is resolved through RtmpEventType.fromCode, so the stored value depends on
        // how that type maps codes.
        this.eventType = RtmpEventType.fromCode(eventType);
        this.local = false;
        this.callTime = callTime;
        this.registerTime = registerTime;
        if (firstName != null)
            this.firstName = new String(firstName);
        if (lastName != null)
            this.lastName = new String(lastName);
        if (avatarHash != null)
            this.avatarHash = new String(avatarHash);
        this.isVoip = isVoip;
        if (incomingId != null) {
            this.incomingCallId = new String(incomingId);
        }
    }

    /**
     * For locally created events: displayName, stunIp, settings and callType stay null, callTime
     * and registerTime stay 0, and bData stays false.
     */
    public RtmpEvent(String messageType, String callUserName, String callId, String publishName, String playName, RtmpEventType eventType) {
        this.messageType = messageType;
        this.callNumber = callUserName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
    }

    /**
     * Same as the six-argument constructor, except that it also records syncNumber.
     */
    public RtmpEvent(String messageType, String callUserName, String callId, String publishName, String playName, RtmpEventType eventType, String syncNumber) {
        this.messageType = messageType;
        this.callNumber = callUserName;
        this.callId = callId;
        this.publishName = publishName;
        this.playName = playName;
        this.eventType = eventType;
        this.local = true;
        this.syncNumber = syncNumber;
    }

    public boolean isLocal() {
        return local;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * The first call rewrites the stored field, so later calls and serialization see the stripped
     * value. For example, "sip:1234@host" becomes "1234". A "sip:" value without '@' keeps
     * everything after the prefix.
     */
    public String getCallNumber() {
        if (callNumber != null && callNumber.startsWith("sip:")) {
            int index = callNumber.indexOf("@");
            // Skips the 4 characters of "sip:" and keeps everything up to, but not including, the
            // first '@', or to the end when there is none.
            callNumber = index < 0 ? callNumber.substring(4) : callNumber.substring(4, index);
        }
        return callNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCallId() {
        return callId;
    }

    public String getPublishName() {
        return publishName;
    }

    public String getPlayName() {
        return playName;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public String getStunIp() {
        return stunIp;
    }

    public boolean isbData() {
        return bData;
    }

    public String getSettings() {
        return settings;
    }

    public long getCallTime() {
        return callTime;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public int getIsVoip() {
        return isVoip;
    }

    public void setIsVoip(int isVoip) {
        this.isVoip = isVoip;
    }
}
