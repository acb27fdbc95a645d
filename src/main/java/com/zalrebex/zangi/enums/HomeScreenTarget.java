package com.zalrebex.zangi.enums;

/** What the home screen shows first when an activity returns to it. */
public enum HomeScreenTarget {
    /**
     * Declaration order sets ordinal(); reordering changes any value passed by ordinal.
     */
    SHOW_HOME_SCREEN,
    SHOW_CHAT,
    SHOW_CONTACT,
    VIRTUAL_NETWORK_SIGN_IN
}
