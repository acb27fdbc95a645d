package com.zalrebex.zangi.core.endtoend.enums;

/** End-to-end information about a message's receiver, handed to the encrypt callback. No caller reads a value of it yet. */
public enum UserE2EInfo {
}
