package com.zalrebex.zangi.core;

import java.io.Serializable;

/**
 * One chat event from the engine (ZangiWrapper.chatHandler): the event kind, the instant-message
 * kind for message events, the JSON payload and optional attached bytes (a thumbnail). Unknown
 * codes leave the kinds null.
 */
public class MessageEvent implements Serializable {
    private final RtmpEventType eventType;
    private final ZlMessageType instMessageType;
    private final String message;
    private final byte[] byteData;

    public MessageEvent(int eventType, int instMessageType, String message, byte[] byteData) {
        // Codes are mapped once here and only the kinds are kept, so an unknown code cannot be
        // recovered later.
        this.eventType = RtmpEventType.fromCode(eventType);
        this.instMessageType = ZlMessageType.fromCode(instMessageType);
        this.message = message;
        // The byte array is kept as given, not copied.
        this.byteData = byteData;
    }

    public RtmpEventType getEventType() {
        return eventType;
    }

    public ZlMessageType getInstMessageType() {
        return instMessageType;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getByteData() {
        return byteData;
    }
}
