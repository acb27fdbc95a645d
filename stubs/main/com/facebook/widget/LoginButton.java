// Stand-in for the Facebook Android SDK 3.x: the "Log in with Facebook" button. A click opens a session for
// the read permissions set, which here ends in CLOSED_LOGIN_FAILED (no Facebook sign-in is reachable).
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public interface OnErrorListener {
        void onError(FacebookException exception);
    }

    private String applicationId;
    private Fragment fragment;
    private List<String> readPermissions = new ArrayList<>();
    private Session.StatusCallback sessionStatusCallback;
    private OnErrorListener onErrorListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        sessionStatusCallback = callback;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** The result of the sign-in activity; none is started here, so nothing comes back to handle. */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A click always opens a new session, whatever permissions, fragment or application id are
     * set; the SDK's button asks to log out an open session instead.
     */
    private void logIn() {
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        session.open(sessionStatusCallback);
    }
}
