package com.zalrebex.zangi.core.model.http;

/**
 * The body of a register/login reply; dummy is set while the user still has to be verified.
 */
public class LoginResultItem {
    /**
     * Primitive, so false unless set.
     */
    private boolean dummy;

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
