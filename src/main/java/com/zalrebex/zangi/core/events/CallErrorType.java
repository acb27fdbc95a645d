package com.zalrebex.zangi.core.events;

/** Why a call could not be made, as the unavailable-call screen tells it: the number does not exist, or the user can't be reached. */
public enum CallErrorType {
    NOT_FOUND, UNAVAILABLE
}
