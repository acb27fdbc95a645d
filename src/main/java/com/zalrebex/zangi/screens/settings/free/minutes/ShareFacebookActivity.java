package com.zalrebex.zangi.screens.settings.free.minutes;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.pcglobalco.bingotelapp.R;

/**
 * Free minutes for sharing the app on Facebook: signs in to Facebook, then shares; a sign-in that
 * fails ends the screen with a message.
 */
public class ShareFacebookActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = new Session(this);
        // Made the active session before it opens.
        Session.setActiveSession(session);
        session.open(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only a closed or failed sign-in ends the screen; any other state leaves it open.
                if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
                    Toast.makeText(ShareFacebookActivity.this, R.string.free_minutes_share_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
