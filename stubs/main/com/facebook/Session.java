// Stand-in for the Facebook Android SDK 3.x: a sign-in session. No Facebook sign-in is reachable from this
// build, so a session never opens; opening one ends in CLOSED_LOGIN_FAILED.
package com.facebook;

import android.content.Context;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    /** Tries to sign in: there is no Facebook to reach, so the callback hears of a failed login. */
    public void open(StatusCallback callback) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null) {
            callback.call(this, state, new FacebookException("Facebook sign-in is not available"));
        }
    }
}
