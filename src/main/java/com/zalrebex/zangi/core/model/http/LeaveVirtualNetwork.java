package com.zalrebex.zangi.core.model.http;

/**
 * The result of leaving a virtual network: leave is true once the server has let the user go.
 */
public class LeaveVirtualNetwork {
    /**
     * Boxed, so null when never set, which is neither true nor false.
     */
    private Boolean leave;

    public Boolean getLeave() {
        return leave;
    }

    public void setLeave(Boolean leave) {
        this.leave = leave;
    }
}
