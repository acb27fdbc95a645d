package com.zalrebex.zangi.enums;

/**
 * Which contacts the multi-select contact list offers and what it does with the choice.
 */
public enum ContactListMode {
    /**
     * The constant name is used as spelled; renaming changes name() and valueOf().
     */
    CONVERSTAION_CONTACTS,
    INVITE_FRIENDS
}
