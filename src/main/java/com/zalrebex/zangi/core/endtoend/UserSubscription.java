package com.zalrebex.zangi.core.endtoend;

/**
 * A user's end-to-end subscription (table end_to_end_subscription): the user name and the
 * CryptSubscriptionStatus ordinal.
 */
public class UserSubscription {

    private String username;
    /**
     * CryptSubscriptionStatus ordinal: 0 is OFF, 1 is ON. Reordering that enum changes what stored
     * rows mean.
     */
    private int statusInt;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getStatusInt() {
        return statusInt;
    }

    public void setStatusInt(int statusInt) {
        this.statusInt = statusInt;
    }
}
