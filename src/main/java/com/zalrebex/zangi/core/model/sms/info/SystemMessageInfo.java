package com.zalrebex.zangi.core.model.sms.info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON info of a system message: its type and, for invitations, the bonus granted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemMessageInfo {

    public enum SystemMessageType {
        INVITE,
        INVITE_RESPONSE,
        COMPLIED
    }

    /**
     * Kept as the raw string, so an unknown type still parses. getEnumType turns it into a
     * constant.
     */
    private String type;
    /**
     * The bonus stays text as received. Nothing here reads it as a number.
     */
    private String bonus;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    /** The type as a constant, ignoring case; null for a missing or unknown type. */
    @JsonIgnore
    public SystemMessageType getEnumType() {
        if (type == null) {
            return null;
        }
        for (SystemMessageType t : SystemMessageType.values()) {
            // The match ignores case, so "invite" and "Invite" both give INVITE.
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}
