package com.zalrebex.zangi.core.endtoend.enums;

/** Result of storing a user's end-to-end subscription. No caller reads a value of it yet. */
public enum CryptStatusInfo {
}
