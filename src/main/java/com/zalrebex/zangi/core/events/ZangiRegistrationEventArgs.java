/*
 * Immutable, serializable record of one registration change, set once in the constructor.
 * SignalingManager hands it both to the messaging service and to the REGISTRATION_EVENT
 * notification.
 */
package com.zalrebex.zangi.core.events;

import java.io.Serializable;

/** A registration event with the server's code and phrase. */
public class ZangiRegistrationEventArgs implements Serializable {
    private final RegistrationEvent eventType;
    private final short sipCode;
    private final String phrase;

    public ZangiRegistrationEventArgs(RegistrationEvent eventType, short sipCode, String phrase) {
        this.eventType = eventType;
        this.sipCode = sipCode;
        this.phrase = phrase;
    }

    public RegistrationEvent getEventType() {
        return eventType;
    }

    public short getSipCode() {
        return sipCode;
    }

    public String getPhrase() {
        return phrase;
    }
}
