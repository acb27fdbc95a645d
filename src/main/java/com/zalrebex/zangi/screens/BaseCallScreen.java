package com.zalrebex.zangi.screens;

import android.view.WindowManager;

/**
 * Base of the screens shown while a call is on (ringing, in call, video): the call host tells them when
 * the call is answered and when it ends.
 */
public abstract class BaseCallScreen extends BaseScreenFragment {

    /** The call was answered; the host shows the in-call screen next. */
    public void onCallAnswered() {
    }

    /** The call ended; the host closes the call screen shortly after. */
    public void onCallEnded() {
    }

    /**
     * The user moved the call audio to the speaker (true) or back to the earpiece: with the phone away
     * from the ear the screen stays on.
     */
    protected void onSpeakerModeChanged(boolean speakerOn) {
        // Once detached from its activity there is no window to change.
        if (getActivity() == null) {
            return;
        }
        // The flag is cleared for the earpiece, so the screen may turn off as usual.
        if (speakerOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Closes the call screen; with releaseSession the call's session is also hung up and
     * released.
     */
    protected void closeCall(boolean releaseSession) {
        if (releaseSession) {
            closeCall3();
        } else {
            closeCallingActivity2();
        }
    }
}
