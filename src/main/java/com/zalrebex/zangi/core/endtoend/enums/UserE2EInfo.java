package com.zalrebex.zangi.core.endtoend.enums;

/** End-to-end information about a message's receiver, handed to the encrypt callback: whether the receiver's keys were found. */
public enum UserE2EInfo {
    KEYS_FOUND,
    /**
     * With NO_KEYS the encrypt callback gets the body unsealed and null keys.
     */
    NO_KEYS
}
