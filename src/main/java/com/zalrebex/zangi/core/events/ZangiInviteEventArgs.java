/*
 * Immutable, serializable record of one call event, set once in the constructor and read through
 * getters. Being Serializable, it can be put into an Intent or Bundle as an extra.
 */
package com.zalrebex.zangi.core.events;

import com.zalrebex.zangi.core.media.MediaAttachment;

import java.io.Serializable;

/** A call event: the call (session) id, what happened, the call's media and the engine's message. */
public class ZangiInviteEventArgs implements Serializable {
    /**
     * For incoming and outgoing calls, SignalingManager puts this id into the call screen's
     * intent.
     */
    private final String callId;
    private final InviteEventType eventType;
    private final MediaAttachment mediaType;
    private final String message;

    public ZangiInviteEventArgs(String callId, InviteEventType eventType, MediaAttachment mediaType, String message) {
        this.callId = callId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.message = message;
    }

    public String getCallId() {
        return callId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public MediaAttachment getMediaType() {
        return mediaType;
    }

    public String getMessage() {
        return message;
    }
}
