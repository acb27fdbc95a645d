package com.zalrebex.zangi.core.model.recent;

/** Kind of a recent call; stored by code in recents.status. */
public enum RecentCallType {
    /**
     * Codes are stored in recents.status, so no code may be changed or reused.
     */
    OUTGOING(0),
    INCOMING(1),
    MISSED(2),
    FAILED(3),
    CANCELED(4),
    ZANGI_OUT(5),
    CALLBACK(6);

    private final int code;

    RecentCallType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The type with this code, or null when no type has it. */
    public static RecentCallType fromCode(int code) {
        // An unknown code gives null, not an exception, so callers must handle null.
        for (RecentCallType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
