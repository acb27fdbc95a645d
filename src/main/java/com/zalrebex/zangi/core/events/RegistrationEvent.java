package com.zalrebex.zangi.core.events;

/** What happened to the registration with the signalling server. */
public enum RegistrationEvent {
    REGISTRATION_INPROGRESS,
    REGISTRATION_OK,
    REGISTRATION_NOK,
    UNREGISTRATION_OK,
    CONNECTION_NOK
}
