// Stand-in for the Facebook Android SDK 3.x: the states a sign-in session goes through.
package com.facebook;

public enum SessionState {
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
