package com.zalrebex.zangi.core.endtoend.enums;

/** Whether a user takes part in end-to-end encryption. */
public enum CryptSubscriptionStatus {
    /**
     * UserSubscription stores the ordinal and CryptManager the name, so keep both.
     */
    OFF,
    ON
}
