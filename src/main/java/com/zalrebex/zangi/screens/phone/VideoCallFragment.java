package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreen;
import com.zalrebex.zangi.screens.phone.callbacks.AudioRouteChangeListener;
import com.zalrebex.zangi.screens.phone.callbacks.VideoCallListener;
import com.pcglobalco.bingotelapp.R;

/**
 * The video screen of a call: the peer's video (renderer), the camera preview, and buttons to turn the
 * own video off (back to the in-call screen) and to hang up. Opened by the call host when either side
 * turns video on.
 */
public class VideoCallFragment extends BaseCallScreen implements AudioRouteChangeListener {

    /** True while the user is in a chat opened from the video call. */
    public static boolean chatScreenVisible = false;
    /** True while the video fills the screen; the home tabs then don't swipe. */
    public static boolean fullScreenVideo = false;

    private ImageView videoButton;
    private ImageView hangupButton;

    public VideoCallFragment() {
        // Set in the constructor, so they hold before the fragment is attached.
        setEmail(VideoCallFragment.class.getCanonicalName());
        setCurrentScreen(ScreenId.VIDEO_CALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundResource(R.color.status_bar_color);
        MyProxyVideoProducerPreview preview = new MyProxyVideoProducerPreview(getContext());
        // The camera preview sits in the top end corner, over the rest of the screen.
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setGravity(Gravity.CENTER);
        videoButton = new ImageView(getContext());
        videoButton.setImageResource(R.drawable.ic_action_video);
        videoButton.setOnClickListener(v -> turnVideoOff());
        hangupButton = new ImageView(getContext());
        hangupButton.setImageResource(R.drawable.cancel_button);
        hangupButton.setOnClickListener(v -> {
            // Disabled at once so a second tap doesn't hang up a second time.
            hangupButton.setEnabled(false);
            hangUpCall();
        });
        buttons.addView(videoButton);
        buttons.addView(hangupButton);
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        CallSession session = CallSession.findSessionByBundle(getActivityArgs2());
        // No session for the arguments: the screen shows with neither renderer nor preview.
        if (session != null) {
            session.attachRenderer(getContext(), new NativeGL20RendererYUV());
            // The in-call screen's video button asks for the own video; otherwise only the peer's shows.
            if (getActivityArgs2().getBoolean(AppConstants.turnOnLocalVideoAction, false)) {
                // Cleared once used, so a view built again doesn't turn the own video on a second
                // time.
                getActivityArgs2().putBoolean(AppConstants.turnOnLocalVideoAction, false);
                session.attachPreview(preview, getContext());
                session.setVideoOn(true);
            }
        }
        // Set while the view is built and cleared in onDestroyView, so it holds only while this
        // view exists.
        fullScreenVideo = true;
        return root;
    }

    private void turnVideoOff() {
        CallSession session = CallSession.findSessionByBundle(getActivityArgs2());
        if (session != null) {
            session.setVideoOn(false);
        }
        ((VideoCallListener) getActivity()).processVideoCall("false");
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so the flag is already false while the view is torn down.
        fullScreenVideo = false;
        super.onDestroyView();
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // Once the call ends or waits to end, both buttons stop taking taps; other events leave
        // them as they are.
        switch (args.getEventType()) {
            case TERMWAIT:
            case TERMINATED:
                videoButton.setEnabled(false);
                hangupButton.setEnabled(false);
                break;
            default:
                break;
        }
    }
}
