package com.zalrebex.zangi.core.events;

import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/** A call event as the call screens get it: the call id, what happened, and the call's details (null when the call is gone). */
public class ZangiUIEventArgs {
    /**
     * Not Serializable, unlike the other event args, so it can't go into an Intent extra as is.
     */
    private final String callId;
    private final InviteEventType eventType;
    /**
     * Null once the call is gone; check before use.
     */
    private final ZangiAVSessionUI session;

    public ZangiUIEventArgs(String callId, InviteEventType eventType, ZangiAVSessionUI session) {
        this.callId = callId;
        this.eventType = eventType;
        this.session = session;
    }

    public String getCallId() {
        return callId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public ZangiAVSessionUI getAVSession() {
        return session;
    }
}
