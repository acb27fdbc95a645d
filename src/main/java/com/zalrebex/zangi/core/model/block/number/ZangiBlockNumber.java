package com.zalrebex.zangi.core.model.block.number;

/**
 * A blocked number (table blocked_numbers): row id, the number and its extra field (the e-mail
 * when the blocked user is known by one).
 */
public class ZangiBlockNumber {

    /**
     * Row id; a new object holds 0 until it is set.
     */
    private long id;
    private String blockedNumber;
    private String blockedExField;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
