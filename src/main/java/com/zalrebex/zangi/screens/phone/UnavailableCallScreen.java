/*
 * Shows the screen for a call that did not go through. The screen shows the peer's number, name
 * and avatar, with hang-up, chat and retry buttons and, when invites are enabled, a call-out
 * button. The owner must set the session with setSession, and optionally the error type, before
 * the view is created. onCreateView binds the views and wires the buttons, and processUIEvent
 * later switches the layout for timeout, unavailable and other events. Retry and call-out buttons
 * disable themselves on tap and are enabled again when registration is missing or the new call
 * fails to start.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.callbacks.AudioRouteChangeListener;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

public class UnavailableCallScreen extends BaseScreenFragment implements AudioRouteChangeListener {

    private static final String TAG6 = UnavailableCallScreen.class.getCanonicalName();

    private View rootView;
    private ImageView avatarView;
    private Drawable defaultAvatar;
    private TextView displayNameView;
    private TextView displayNumberView;
    private TextView infoTextView;
    private LinearLayout retryKeypadLayout;
    private ImageView retryButtonImage;
    private LinearLayout unavailableKeypadLayout;
    private ImageView unavailableButtonImage;
    private ImageView backgroundImage;
    private ImageView chatImageView;
    private TextView noAnswerText;
    private ImageView hangUpButton;
    private View keypadLayout;
    /**
     * Must be set before onCreateView runs; the click handlers and openVideoCapture read it to get
     * the peer number.
     */
    private ZangiAVSessionUI session;
    /**
     * Fixed at construction from AppConstants.isInviteEnabled; it decides whether the call-out
     * button is wired at all and what showUnavailableState offers.
     */
    private boolean allowCallOut;
    /**
     * Read only while onCreateView builds a video session's message, so a value set after the view
     * exists changes nothing on screen; null gives the default text.
     */
    private CallErrorType errorType;

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    public UnavailableCallScreen() {
        setEmail(TAG6);
        setCurrentScreen(BaseScreenFragment.ScreenId.SCREEN_BUSY);

        allowCallOut = AppConstants.isInviteEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logInfo(TAG6, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_unavailable, container, false);

        displayNameView = (TextView) rootView.findViewById(R.id.dial_display_name);
        displayNumberView = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarView = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.ic_default_contact_avatar);
        infoTextView = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        chatImageView = (ImageView) rootView.findViewById(R.id.chat_image_view);
        keypadLayout = rootView.findViewById(R.id.chat_keypad_layout_id);
        noAnswerText = (TextView)rootView.findViewById(R.id.no_answer_text);

        // Without a session the hosting activity is closed and the inflated view is returned
        // unbound, so the buttons and layouts assigned below stay null.
        if (session == null) {
            getActivity().finish();
            return rootView;
        }

        String number = session.getPeerNumber();
        String zipCode = PhoneUtils.getZipCode();
        ZangiContact contact = getImportService().getContactByNumber(number);
        displayNumberView.setText(number);
        // The boolean result decides below whether the raw number row is shown next to the name.
        boolean avatar = bindContactAvatar(contact, avatarView, backgroundImage, rootView.findViewById(R.id.bg_layer_view), displayNameView, PhoneUtils.stripPlusSign(number, zipCode, true), 0, false, null);
        // Posted so the text is fitted after layout has measured the view; the isAdded check
        // covers a fragment detached before the runnable runs.
        displayNameView.post(new Runnable() {
            public void run() {
                if (isAdded()) {
                    fitTextSize(displayNameView, displayNameView.getTextSize());
                }
            }
        });

        if (avatar) {
            displayNumberView.setVisibility(View.GONE);
        } else {
            displayNumberView.setVisibility(View.VISIBLE);
        }

        hangUpButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryKeypadLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        retryButtonImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);
        unavailableButtonImage = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);
        unavailableKeypadLayout = (LinearLayout) rootView.findViewById(R.id.unavailable_keypad_button);

        ViewUtils.applyTextStyle(displayNameView);

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot end the call twice.
                hangUpButton.setEnabled(false);
                finishCallIfNoSessions();
            }
        });

        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled while a call is attempted; it is enabled again only by
                // handleRetry, a false result from startCall or a failed placeCall in
                // startVoipCall.
                retryButtonImage.setEnabled(false);
                // When not registered, handleRetry only shows a toast and re-enables the button;
                // the call attempt is then skipped.
                handleRetry(retryButtonImage);
                if (session == null || !getRegistrationService().isRegistered()) {
                    return;
                }
                AppLogger.logInfo(TAG6, "!!!!!Make retry to" + session.getPeerNumber());
                getPreferences().putBoolean("CALL_OUT_ACTION", false);
                // Video sessions retry through openVideoCapture, whose background thread
                // re-enables the buttons on failure; other sessions use startCall, whose false
                // result re-enables the button right here.
                if (session.isVideo()) {
                    openVideoCapture();
                }
                else if (!CallHelper.startCall(getActivity(), session.getPeerNumber(), session.getPeerAvatar())) {
                    retryButtonImage.setEnabled(true);
                }
            }
        });

        // With call-out disabled the button gets no listener and both its row and image are
        // hidden, so it can never be tapped.
        if (allowCallOut) {
            unavailableButtonImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unavailableButtonImage.setEnabled(false);
                    handleRetry(unavailableButtonImage);
                    if (session == null || !getRegistrationService().isRegistered()) {
                        return;
                    }
                    openVideoCapture();
                }
            });
        } else {
            unavailableKeypadLayout.setVisibility(View.GONE);
            unavailableButtonImage.setVisibility(View.GONE);
        }

        // The int overload takes 0 to 255, so 250 leaves the chat icon almost fully opaque.
        chatImageView.setAlpha(250);
        chatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a conversation with the peer, passing this call's session id, before the
                // call screen is closed.
                startConversationWithFlags(session.getPeerNumber(), session.getSessionId(), null, false, false);
                finishCallIfNoSessions();
            }
        });
        // Video sessions get only a message: NOT_FOUND selects number_not_exist, while any other
        // error type, null included, selects the call-out text. All three button rows are hidden.
        if (session.isVideo()) {
            int messageResId = R.string.user_unavailable_text_call_out;
            if (errorType == CallErrorType.NOT_FOUND) {
                messageResId = R.string.number_not_exist;
            }
            infoTextView.setText(messageResId);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    // Slides the hang-up button, then fades the given view in.
    private void slideInView(final View view) {
        Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        if (hangUpButton != null && slide != null) {
            hangUpButton.startAnimation(slide);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                    if (view != null) {
                        view.startAnimation(fadeAnimation);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Clears CallHelper's preference flag, then places the call through startVoipCall with an
     * empty contact name. It needs a non-null session.
     */
    private void openVideoCapture() {
        CallHelper.setPreferenceFlag(false);
        AppLogger.logInfo(TAG6, "!!!!!Call out to" + session.getPeerNumber());
        startVoipCall(session.getPeerNumber(), "");
    }

    /**
     * Returns nothing, so callers repeat the same session and registration checks afterwards to
     * learn whether to go on. A null session ends the screen; a missing registration shows a toast
     * and re-enables the tapped button.
     */
    private void handleRetry(ImageView imageView) {
        if(session == null) {
            finishCallIfNoSessions();
            return;
        }
        if (!getRegistrationService().isRegistered()) {
            showToastRes(R.string.not_connected);
            imageView.setEnabled(true);
            return;
        }
    }

    /**
     * The activity is captured on the calling thread because the worker thread uses it later. On
     * success the new session id is stored in the activity arguments. On failure both buttons are
     * re-enabled through runOnUiThread, since views may only be changed on the UI thread.
     */
    private void startVoipCall(final String number, final String contactName) {
        final Activity activity = getActivity();
        Thread t = new Thread("VoipCallThread") {
            public void run() {
                String zipCode = PhoneUtils.getZipCode();
                // Stripped with the local zip code, the same way onCreateView prepares the number
                // for avatar binding.
                String stripedPhone = PhoneUtils.stripPlusSign(number, zipCode, true);

                CallSession session = CallHelper.placeCall(activity, contactName, stripedPhone, contactName, true);
                if (session != null) {
                    AppLogger.logInfo(TAG6, "makeVoipCall Put Serializable Session Id = " + session.getSessionId() + " getActivityArgs2()= " + getActivityArgs2().toString());
                    getActivityArgs2().putString("com.pcglobalco.bingotelapp.AV_SESSION_ID", session.getSessionId());
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            retryButtonImage.setEnabled(true);
                            unavailableButtonImage.setEnabled(true);
                        }
                    });
                }
            }
        };
        t.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void processUIEvent(ZangiUIEventArgs args) {
        // Events are ignored while the fragment is not attached, because every branch changes
        // views or loads resources.
        if (!isAdded()) {
            return;
        }
        switch (args.getEventType()) {
            case REQUEST_TIME_OUT:
                AppLogger.logInfo(TAG6, "!!!!!REQUEST_TIME_OUT");
                AppLogger.logInfo(TAG6, "PING-PONG processUIEvent REQUEST_TIME_OUT");
                ZangiAVSessionUI timeoutSession = args.getAVSession();
                // A timeout hides call-out and shows retry for voice calls, or shows the call-out
                // message for video calls.
                updateCallOutState(timeoutSession.isVideo());
                break;
            case UNAVAILABLE:
                AppLogger.logInfo(TAG6, "!!!!!UNAVAILABLE");
                AppLogger.logInfo(TAG6, "PING-PONG processUIEvent UNAVAILABLE");
                ZangiAVSessionUI session = args.getAVSession();
                showUnavailableState(session.isVideo());
                break;
            // Video sessions hide both button rows, and internal calls reveal retry with the slide
            // animation. Everything else hides the keypad and shows the not_zangi_user text.
            default:
                AppLogger.logInfo(TAG6, "!!!!!DEFOULT");
                // A null session skips the video and internal branches and falls through to the
                // last one.
                if (args.getAVSession() != null && args.getAVSession().isVideo()) {
                    if (retryKeypadLayout != null) {
                        retryKeypadLayout.setVisibility(View.GONE);
                    }
                    if (unavailableKeypadLayout != null) {
                        unavailableKeypadLayout.setVisibility(View.GONE);
                    }
                } else if (args.getAVSession() != null && args.getAVSession().parseCallInfo() != null
                        && args.getAVSession().parseCallInfo().isInternal()) {
                    if (retryKeypadLayout != null) {
                        retryKeypadLayout.setVisibility(View.INVISIBLE);
                    }
                    if (unavailableKeypadLayout != null) {
                        unavailableKeypadLayout.setVisibility(View.GONE);
                    }
                    slideInView(retryKeypadLayout);
                } else {
                    if(keypadLayout != null && infoTextView != null) {
                        keypadLayout.setVisibility(View.GONE);
                        infoTextView.setText(R.string.not_zangi_user);
                    }
                }
                break;
        }
    }

    /**
     * Call-out is always hidden and disabled, and retry is enabled. For voice calls the retry row
     * is set VISIBLE and then INVISIBLE whenever the call-out row is bound, leaving slideInView to
     * fade it in after the hang-up slide. The no-answer text replaces the info text, which turns
     * INVISIBLE so the layout keeps its space.
     */
    private void updateCallOutState(boolean isVideo) {
        if (unavailableKeypadLayout != null) {
            unavailableKeypadLayout.setVisibility(View.GONE);
        }
        if (unavailableButtonImage != null) {
            unavailableButtonImage.setEnabled(false);
        }

        if (retryButtonImage != null) {
            retryButtonImage.setEnabled(true);
        }

        if(isVideo) {
            infoTextView.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            retryKeypadLayout.setVisibility(View.GONE);
            if (unavailableKeypadLayout != null ) {
                unavailableKeypadLayout.setVisibility(View.GONE);
            }
        } else {
            if (retryKeypadLayout != null) {
                retryKeypadLayout.setVisibility(View.VISIBLE);
            }

            if (noAnswerText != null) {
                noAnswerText.setVisibility(View.VISIBLE);
            }

            if (infoTextView != null) {
                infoTextView.setVisibility(View.INVISIBLE);
            }
            if (unavailableKeypadLayout != null) {
                retryKeypadLayout.setVisibility(View.INVISIBLE);
            }
            slideInView(retryKeypadLayout);
        }
    }

    /**
     * Retry is always hidden and disabled here. For voice calls with call-out allowed, the
     * call-out row is enabled and slid in. Without call-out both rows stay hidden, and only the
     * message differs.
     */
    private void showUnavailableState(boolean isVideo) {
        retryKeypadLayout.setVisibility(View.GONE);

        retryButtonImage.setEnabled(false);

        if (isVideo) {
            infoTextView.setText(R.string.user_unavailable_text_call_out);
            keypadLayout.setVisibility(View.GONE);
            unavailableKeypadLayout.setVisibility(View.GONE);
        } else {
            if (allowCallOut) {
                infoTextView.setText(R.string.user_unavvailable_text);
            } else {
                infoTextView.setText(R.string.user_unavvailable_text_no_call_out);
            }

            if (allowCallOut) {
                unavailableKeypadLayout.setVisibility(View.INVISIBLE);
                unavailableButtonImage.setEnabled(true);
                slideInView(unavailableKeypadLayout);
            } else {
                unavailableKeypadLayout.setVisibility(View.GONE);

                retryKeypadLayout.setVisibility(View.GONE);

                unavailableButtonImage.setEnabled(false);
            }
        }
    }

    /**
     * Must be called before onCreateView to have any effect, since the value is read only there.
     */
    public void setErrorType(CallErrorType errorType) {
        this.errorType = errorType;
    }
}
