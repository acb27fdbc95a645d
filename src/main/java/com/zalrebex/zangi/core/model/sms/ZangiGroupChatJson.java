/*
 * Jackson reads a group's JSON into these fields, and toJsonString writes them back, with each
 * getter/setter pair as one JSON property and unknown incoming fields dropped. The role lists
 * start empty, so a reply that leaves one out still yields an empty list. A reply that sends an
 * explicit null sets that list to null through its setter. The int fields are 0 when absent.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.util.AppLogger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group as the chat server sends and takes it in JSON: room uid, title, description, type,
 * avatar size, the sender's e-mail and role, the member lists by role, the permission settings
 * (allAdmins and the member edit flags) and the id of the request it answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiGroupChatJson {

    /**
     * The log tag is the class's full name, package included.
     */
    private static final String TAG = ZangiGroupChatJson.class.getCanonicalName();

    private String roomUid;
    private String title;
    private String description;
    /**
     * Type, role and the permission flags are plain ints, and their codes are not interpreted
     * here.
     */
    private int type;
    private long avatarSize;
    private String email;
    private int role;
    /**
     * The lists hold the server's member keys as strings, one list per role; nothing here checks
     * that a key is in only one list.
     */
    private List<String> members = new ArrayList<>();
    private List<String> admins = new ArrayList<>();
    private List<String> owners = new ArrayList<>();
    private int allAdmins;
    private int memberAddMember;
    private int memberEditName;
    private int memberEditAvatar;
    private String requestId;

    /** The JSON text, or null when it can't be written. */
    public static String toJsonString(ZangiGroupChatJson json) {
        try {
            // A new ObjectMapper is made on each call. With no inclusion rule set, every property
            // is written, including empty lists and null strings. The static TAG has no getter, so
            // it is not a property.
            return new ObjectMapper().writeValueAsString(json);
        } catch (IOException e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
            return null;
        }
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }

    public int getAllAdmins() {
        return allAdmins;
    }

    public void setAllAdmins(int allAdmins) {
        this.allAdmins = allAdmins;
    }

    public int getMemberAddMember() {
        return memberAddMember;
    }

    public void setMemberAddMember(int memberAddMember) {
        this.memberAddMember = memberAddMember;
    }

    public int getMemberEditName() {
        return memberEditName;
    }

    public void setMemberEditName(int memberEditName) {
        this.memberEditName = memberEditName;
    }

    public int getMemberEditAvatar() {
        return memberEditAvatar;
    }

    public void setMemberEditAvatar(int memberEditAvatar) {
        this.memberEditAvatar = memberEditAvatar;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
