/*
 * Shows one chat message in a compact pop-up screen and lets the user page through that chat's
 * messages, reply with text, emoji or a held-mic voice recording, place a call, or jump to the
 * full chat screen. onCreateView looks up the message whose id arrives in the host activity's
 * intent, loads all messages of its chat, and passes the chosen one to displayMessage.
 * displayMessage shows only the views for that message type, fills the sender header and attaches
 * a transfer listener for a pending file download. A timer with a 10000 ms delay closes the
 * activity unless the user touches the input, arrows, emoji grid or mic, and each of these cancels
 * it and marks the current message read. Two broadcast receivers, registered in onResume and
 * removed in onPause, redraw the message when its download completes and update the voice play
 * icon.
 */
package com.zalrebex.zangi.screens.sms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.CenteredImageSpan;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ProfileManager;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.zangi.items.SmileItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader;
import com.zalrebex.zangi.screens.utils.AvatarCache;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.screens.utils.GroupAvatarLoader;
import com.zalrebex.zangi.screens.utils.MessageImageLoader;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.services.navigation.VoiceMessageManager;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.google.gson.Gson;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.MessageUtils;
import com.zalrebex.zangi.utils.SmileyProvider;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * Fragment that finishes its own host activity; it is built with no arguments and takes its input
 * only from the activity's intent in onCreateView.
 */
public class QuickChatDialog extends BaseScreenFragment {
    private static final String TAG = QuickChatDialog.class.getCanonicalName();
    /**
     * The message now on screen; displayMessage replaces it, and the send, call, cancel, open and
     * read-marking code all act on it, so it must be set before any listener fires.
     */
    private ZangiMessage currentMessage;
    private Conversation conversation;
    /**
     * Messages of the displayed chat, in load order or in the order rebuilt by addMessage; the
     * prev and next buttons index into it through messageIndex.
     */
    private List<ZangiMessage> messages;
    private TextView contactNameText;
    private TextView groupNameText;
    private ImageView contactAvatar;
    private TextView groupContactNameText;
    private QuickChatSmileAdapter smileAdapter;
    private EditText messageInput;
    private TextView textMessage;
    private ImageView mapImage;
    private RelativeLayout fileMessageLayout;
    private RelativeLayout quickChatGroupLayout;
    private ImageView fileMessageImage;
    private RelativeLayout incomingMessageLayout;
    private ImageView sendButton;
    private ImageView sendVoiceButton;
    private ImageView voicePlayButton;
    private TextView incomingVoiceDuration;
    private ImageView callButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView messageDate;
    /**
     * Auto-close timer. While it is non-null the user has not interacted yet, and displayMessage
     * restarts it for each shown message; once cancelled it stays null, which also makes
     * displayMessage ignore messages from other senders.
     */
    private NamedTimer quickChatTimer;
    /**
     * Created on the first text change while typing status is enabled, and repeats every five
     * seconds until onDetach cancels it.
     */
    private NamedTimer typingTimer;
    private GridView gridView;
    private LinearLayout editTextLayout;
    private LinearLayout voiceRecordingLayout;
    private BaseImageLoader imageLoader;
    private ImageView quickPlayButton;
    private ImageView fileMessageSticker;
    private AssetStickerImageLoader stickerLoader;
    private MessageImageLoader animatedStickerLoader;
    /**
     * Position of the shown message inside messages; the arrow buttons are shown or hidden from
     * it, and prev and next change it by one before displaying messages.get(messageIndex).
     */
    private int messageIndex;
    private AudioWaveView audioWaveView;
    public View filePlaceHolder;
    public LinearLayout outgoingMessageLayout;
    public CircularProgressBar musicProgressBar;
    public SeekBar filePlayerSeekBar;
    public ImageView playMusicButton;
    public FrameLayout musicButtons;
    public ImageView outgoingFileStatusImage;
    public TextView docFileName;
    public TextView fileExtensionText;
    public TextView audioFileName;
    public TextView fileMessageDate;
    public ImageView reloadMusicButton;
    private ImageView cancelMusicButton;
    private VisualizerView visualizerView;
    private RelativeLayout visualizerBackground;
    private boolean recordingCanceled;
    private View rootView;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver voiceUpdateReceiver;
    private View bottomRecordContainer;
    private ImageView recordMicIcon;
    private TextView recordTimerText;
    /**
     * Auto-close delay handed to quickChatTimer.schedule.
     */
    private final int quickChatTimeout = 10000;
    private boolean slideToCancelActive;
    /**
     * Slide-to-cancel state set by beginSlideToCancel: the mic's starting translation, the 150 dp
     * distance that cancels, half the pressed view's width used to center the finger, and the
     * mic's scale before it was enlarged.
     */
    private float slideStartX, slideThreshold, slideCenterX, savedScaleX;
    private ObjectAnimator micPulseAnimator = null;
    private CountDownTimer recordTimer = null;
    private Handler uiHandler;
    /**
     * Set when the slide reaches the threshold, so the release handler deletes the recording
     * instead of sending it; beginSlideToCancel clears it for each new recording.
     */
    private boolean cancelRecording = false;
    private AvatarCache avatarLoader = null;
    private GroupAvatarLoader groupAvatarLoader = null;
    /**
     * Ids of every message known to this screen; being a set, a repeated id passed to addMessage
     * adds no duplicate entry when the list is rebuilt.
     */
    private Set<String> messageIds = new HashSet<>();
    private View smileGridView;
    /**
     * Set to true by markMessageSeen and back to false by openChatScreen.
     */
    boolean readStatePending = false;
    private static final int REQ_RECORD_AUDIO = 1001;

    /**
     * Only sets the screen identity and an empty message list; views and data are prepared later
     * in onCreateView.
     */
    public QuickChatDialog() {
        super();
        setEmail(TAG);
        setCurrentScreen(BaseScreenFragment.ScreenId.ZNAGI_MESSAGE_DIALOG);
        this.messages = new ArrayList<>();

        // Bound to the main looper, so work posted through it, such as starting the mic pulse from
        // startRecordTimer, runs on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Caches the views of the generic file message block. The file views are searched inside
     * filePlaceHolder, so fileMessageDate is that block's date view, while messageDate in
     * onCreateView is found by the same id from the root view.
     */
    private void bindFileViews(View view) {
        filePlaceHolder = view.findViewById(R.id.file_place_holder);
        visualizerView = view.findViewById(R.id.visualizer_view);
        visualizerBackground = view.findViewById(R.id.visualizer_view_background);

        outgoingMessageLayout = filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = filePlaceHolder.findViewById(R.id.music_progress_bar);
        // The file block starts in its download look: progress ring shown, play hidden and the
        // reload button carrying the download icon; bindFileMessage and the transfer callbacks
        // change this later.
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = filePlaceHolder.findViewById(R.id.cancel_music_button);
        musicButtons = filePlaceHolder.findViewById(R.id.music_buttons);
        playMusicButton = filePlaceHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtensionText = filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = filePlaceHolder.findViewById(R.id.audio_file_name);
        ViewUtils.applyTextStyle(docFileName);
        ViewUtils.applyTextStyle(audioFileName);
        fileMessageDate = filePlaceHolder.findViewById(R.id.message_date);
        reloadMusicButton = filePlaceHolder.findViewById(R.id.reload_music_button);
        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        bindFileViews(rootView);
        // Message id handed over by the launching intent; whether getMessageById finds a message
        // for it decides below if anything is shown.
        String value = getActivity().getIntent().getStringExtra("com.pcglobalco.bingotelapp.QUICK_SMS_VALUE");
        quickChatGroupLayout = rootView.findViewById(R.id.quick_chat_group_layout);
        groupNameText = rootView.findViewById(R.id.group_name_text);
        groupContactNameText = rootView.findViewById(R.id.group_contact_name_text);
        contactNameText = rootView.findViewById(R.id.contact_name_text);
        ViewUtils.applyTextStyle(contactNameText);
        contactAvatar = rootView.findViewById(R.id.contact_avatar);
        ImageView closeDialog = rootView.findViewById(R.id.close_dialog);
        messageInput = rootView.findViewById(R.id.message_input);
        recordTimerText = rootView.findViewById(R.id.record_timer_text);
        sendButton = rootView.findViewById(R.id.send_button);
        callButton = rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = rootView.findViewById(R.id.prev_button_id);
        nextButton = rootView.findViewById(R.id.next_button_id);
        gridView = rootView.findViewById(R.id.grid_view);
        editTextLayout = rootView.findViewById(R.id.edit_text);
        audioWaveView = rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = rootView.findViewById(R.id.voice_recording_layout);
        textMessage = rootView.findViewById(R.id.text_message);
        mapImage = rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = rootView.findViewById(R.id.message_date);
        quickPlayButton = rootView.findViewById(R.id.play_button_quick_message);
        fileMessageSticker = rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        smileGridView = rootView.findViewById(R.id.grid_view);

        ((ImageView) rootView.findViewById(R.id.full_screen_dialog)).setOnClickListener(fullScreenClickListener);
        closeDialog.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnTouchListener(micTouchListener);
        recordMicIcon = rootView.findViewById(R.id.record_mic_icon);
        messageInput.setOnClickListener(inputClickListener);
        callButton.setOnClickListener(callClickListener);
        fileMessageLayout.setOnClickListener(fullScreenClickListener);
        mapImage.setOnClickListener(fullScreenClickListener);
        textMessage.setOnClickListener(fullScreenClickListener);
        fileMessageSticker.setOnClickListener(fullScreenClickListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        messageInput.setOnLongClickListener(inputLongClickListener);
        messageInput.addTextChangedListener(inputTextWatcher);

        // The static flag on the calling screen hides the call button here as well.
        if (CallingFragmentActivity.chatScreenButtonsState) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmileyProvider());
        gridView.setAdapter(smileAdapter);
        gridView.setOnItemClickListener(smileItemClickListener);
        // Loader for the map snapshot in displayMessage. loadBitmap first reads only the image
        // bounds, then picks an inSampleSize so the decoded bitmap fits within
        // MediaFileUtils.maxTextureSize on both sides; if reading the bounds throws IOException it
        // decodes with default options at full size.
        imageLoader = new BaseImageLoader(getActivity(), 30) {

            @Override
            protected Bitmap loadBitmap(Object data) {
                String filePath = (String) data;
                Uri fileUri = Uri.fromFile(new File(filePath));
                BitmapFactory.Options decodeOptions;
                try {
                    decodeOptions = MediaFileUtils.getImageOptions(QuickChatDialog.this.getContext(), fileUri);
                    decodeOptions.inSampleSize = MediaFileUtils.calculateInSampleSize(decodeOptions.outWidth,
                            decodeOptions.outHeight, MediaFileUtils.maxTextureSize, MediaFileUtils.maxTextureSize);
                } catch (IOException e) {
                    decodeOptions = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(filePath, decodeOptions);
            }
        };

        // Sets up the shared bitmap cache on the activity's fragment manager, sized with the
        // factor 0.05.
        BaseImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05f);
        stickerLoader = new AssetStickerImageLoader(getActivity());
        animatedStickerLoader = new MessageImageLoader(getActivity());
        avatarLoader = new AvatarCache(getActivity(), R.drawable.chat_default_avatar);
        groupAvatarLoader = new GroupAvatarLoader(getActivity(),
                R.drawable.group_chat_default_avatar);
        currentMessage = getContactManager().getMessageById(value);
        if (currentMessage != null) {
            // A deleted message is never shown; the screen closes right away.
            if (currentMessage.getMsgType().equals(ZangiMessage.MessageType.DELETED_MSG)) {
                finishActivity();
                return rootView;
            }
            // Long.valueOf throws NumberFormatException when the conversation id is not a decimal
            // number, so getConvId must hold digits here.
            conversation = getContactManager().getConversationById(Long.valueOf(currentMessage.getConvId()));
            messages = getContactManager().getMessagesByJid(currentMessage.getChat());
            // Every loaded id goes into messageIds so that addMessage can later rebuild the full
            // list from ids alone.
            for (int i = 0; i < messages.size(); i++) {
                messageIds.add(messages.get(i).getMsgId());
            }
            // The index is set to the newest loaded message, and the arrow buttons are derived
            // from it rather than from where currentMessage sits in the list. For 4 messages it
            // becomes 3, so next is hidden and prev shown.
            messageIndex = messages.size() - 1;
            // Stores the open chat's jid in preferences; addMessage overwrites it with the jid of
            // each newly added message.
            getPreferences().putString(AppConstants.currentJidFromQuickChatKey, currentMessage.getChat());
            displayMessage(currentMessage);

            // Messages from this fixed sender number get a fixed title and a bundled icon drawable
            // as avatar, and lose the reply row, emoji grid and call button. This runs after
            // displayMessage, so the title replaces the name displayMessage wrote.
            if (currentMessage.getFrom().equalsIgnoreCase("15550100000")) {
                contactNameText.setText("Orbit Talk");
                editTextLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
                callButton.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(bitmap);

            }

            // The auto-close countdown starts only after a valid message is shown.
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            quickChatTimer.schedule(createHideInputTask(), quickChatTimeout);
        } else {
            finishActivity();
        }

        return rootView;
    }

    /**
     * Called when another message arrives while the screen is open. It adds the id, rebuilds
     * messages by fetching each id in sorted string order, skips ids that no longer resolve,
     * points messageIndex at the last entry and shows the new message. String order compares
     * characters, so "10" comes before "9".
     */
    public void addMessage(ZangiMessage message) {
        getPreferences().putString(AppConstants.currentJidFromQuickChatKey, message.getChat());

        messageIds.add(message.getMsgId());

        List<String> sortedIds = new ArrayList<>(messageIds);
        Collections.sort(sortedIds);

        messages.clear();

        for (int i = 0; i < sortedIds.size(); i++) {
            ZangiMessage msg = getContactManager().getMessageById(sortedIds.get(i));
            if (msg != null) {
                messages.add(msg);
            }
        }
        messageIndex = messages.size() - 1;
        displayMessage(message);
    }

    private void displayMessage(ZangiMessage message) {
        // Running playback is stopped before the views change, so a player does not keep driving
        // views of the previous message.
        if (getSessionService().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
            getSessionService().stopAll();
        }
        // After the user has interacted (timer gone), a message from a different sender than the
        // one on screen is not shown, so a new arrival does not replace what the user is replying
        // to. The comparison needs currentMessage to be non-null.
        if (quickChatTimer == null && !message.getFrom().equals(currentMessage.getFrom())) {
            return;
        }
        // While the user has not interacted, each displayed message restarts the full countdown.
        if (quickChatTimer != null) {
            cancelQuickChatTimer();
            quickChatTimer = new NamedTimer("QUICK CHAT FRAGMENT");
            quickChatTimer.schedule(createHideInputTask(), quickChatTimeout);
        }
        currentMessage = message;
        // Every content view is hidden first so that only the branch chosen below makes its own
        // view visible.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        quickPlayButton.setVisibility(View.GONE);
        mapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        filePlaceHolder.setVisibility(View.GONE);
        // Branches on the message type ordinal; 4 is the same value sendVoiceMessage assigns to
        // outgoing voice messages.
        switch (message.getMsgTypeOrdinal()) {
            case 0: {
                textMessage.setVisibility(View.VISIBLE);
                // parseEmojis turns emoji codes into markup that Html.fromHtml renders with
                // SmileGetterItem as the image getter; a null result falls back to
                // NumberUtils.emptyString().
                String actualMessage = message.getMsg();
                String parsedMessage = SmileGetterItem.Companion.parseEmojis(actualMessage);
                textMessage.setText(parsedMessage == null ? NumberUtils.emptyString()
                        : Html.fromHtml(parsedMessage,
                        new SmileGetterItem(MainApplication.Companion.getMainContext().getResources(), false),
                        null));
                break;
            }
            case 1:
            case 19: {
                // Shows the thumbnail in the file block. loadMessageBitmap already crops bitmaps
                // built from cached bytes, and the result is cropped again here; without a bitmap
                // the image view keeps whatever it showed before.
                fileMessageLayout.setVisibility(View.VISIBLE);
                Bitmap picture = loadMessageBitmap();
                if (picture != null) {
                    fileMessageImage.setImageBitmap(MediaFileUtils.cropSquareRounded(picture));
                }
                break;
            }
            case 2:
            case 20: {
                fileMessageLayout.setVisibility(View.VISIBLE);
                // Same as the image case plus a play overlay on the thumbnail.
                quickPlayButton.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadMessageBitmap();
                if (bitmap != null) {
                    fileMessageImage.setImageBitmap(MediaFileUtils.cropSquareRounded(bitmap));
                }
                break;
            }
            case 3: {
                mapImage.setVisibility(View.VISIBLE);
                // The map snapshot is read from the temp folder as the message id plus ".png"; the
                // map drawable is shown until the file loads or when it is missing.
                imageLoader.loadImage(ChatDataService.tempDir + message.getMsgId() + ".png", mapImage, R.drawable.map);
                break;
            }
            case 4: {
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);
                // The icon mirrors the global player state, not whether this particular message is
                // the one playing.
                if (getSessionService().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
                setEnabledWithAlpha(voicePlayButton, getSessionService().getRecordState().equals(VoiceMessageManager.VoiceState.READY));
                // Status overrides: -5 and -2 re-enable the button with the resend icon, -1
                // disables it, and any other status enables it only while the recorder is READY,
                // so the enable call just above never has the final say.
                if (currentMessage.getMsgStatus() == -5 || currentMessage.getMsgStatus() == -2) {
                    setEnabledWithAlpha(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (currentMessage.getMsgStatus() == -1) {
                    setEnabledWithAlpha(voicePlayButton, false);
                } else {
                    setEnabledWithAlpha(voicePlayButton, getSessionService().getRecordState().equals(VoiceMessageManager.VoiceState.READY));
                }

                // A voice message's body holds its duration, the same value sendVoiceMessage
                // stores.
                ViewUtils.setDurationText(currentMessage.getMsg(), incomingVoiceDuration);
                if (currentMessage != null && currentMessage.getTime() != null) {
                    messageDate.setText(TimeFormatter.formatDateTime(currentMessage.getTime(), MainApplication.Companion.getMainContext()));
                }
                voicePlayButton.setOnClickListener(playVoiceClickListener);
                incomingMessageLayout.setOnClickListener(fullScreenClickListener);
                if (currentMessage != null) {
                    // Draws the stored waveform and hooks its seek events; bindVoiceWave leaves
                    // the view unchanged when the message has no info or no waveform bytes.
                    bindVoiceWave(currentMessage, audioWaveView, voicePlayButton);
                }
                break;
            }
            case 5: {
                fileMessageSticker.setVisibility(View.VISIBLE);
                int fileSize = 0;
                try {
                    // The sticker's file name parsed as an integer picks the loader below; any
                    // exception, from the lookup or the parse, leaves it at 0.
                    fileSize = Integer.valueOf(getAccountService().parseStickerFileName(message.getMsgInfo()).getName());
                } catch (Exception e) {

                }
                // sticker ids of 2000 and above are loaded from the message, 1000 and above from assets
                if (fileSize >= 2000) {
                    animatedStickerLoader.loadImage(message, fileMessageSticker, R.drawable.sticker_loading);
                } else if (fileSize >= 1000) {
                    fileMessageSticker.getLayoutParams().height = stickerLoader.getImageHeight(message.getMsgInfo());
                    stickerLoader.loadImage(message.getMsgInfo(), fileMessageSticker, 0);
                } else if (fileSize == 0) {
                    // With no numeric name the path itself is looked up in the asset id map; an
                    // unknown path, like a value from 1 to 999, leaves the sticker view visible
                    // but unloaded. For example "1500" loads from assets by msgInfo, and "2500"
                    // goes to the animated loader.
                    String path = message.getMsgInfo();
                    if (stickerLoader.getStickerIds().containsKey(path)) {
                        String id = (String) stickerLoader.getStickerIds().get(path);
                        fileMessageSticker.getLayoutParams().height = stickerLoader.getImageHeight(id);
                        stickerLoader.loadImage(id, fileMessageSticker, 0);
                    }
                }
                break;
            }
            case 6: {
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);
                filePlaceHolder.setVisibility(View.VISIBLE);
                // Generic file messages use the placeholder block, filled by bindFileMessage.
                bindFileMessage(message);
                break;
            }
            case 8:
            case 13: {
                // When the user is no longer a member of the group the reply row and emoji grid
                // are hidden; getConversationByJid must return a conversation with a group here.
                // There is no break, so these types continue into the next case and their text is
                // rendered by MessageUtils.
                if (!getContactManager().getConversationByJid(message.getChat()).getZangiGroup().containsMember(getUsername())) {
                    gridView.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                }
            }
            case 9:
            case 11:
            case 12:
            {
                textMessage.setVisibility(View.VISIBLE);
                MessageUtils.setMessageText(getContext(), textMessage, message);
                break;
            }
            default: {
                // Any other type shows its raw body as plain text, or nothing when the body is
                // null.
                String messageText = message.getMsg();
                if (messageText != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(messageText);
                }
            }
        }
        // The sender is converted to international form before the contact lookup, and the same
        // number keys the avatar below.
        String phoneNumber = PhoneUtils.toInternationalNumber(message.getFrom());
        ZangiContact memberInfo = getImportService().findContactByNumber(phoneNumber);
        // Arrows follow messageIndex: with 3 messages and index 0, prev is INVISIBLE and next
        // VISIBLE; at index 2 it is the reverse. INVISIBLE keeps their space, so the layout does
        // not shift.
        if (messageIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }
        if (messageIndex < messages.size() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
        // Without a conversation the header and the file-transfer hookup below are skipped.
        if (conversation == null) {
            return;
        }
        // Group chats show the group name and avatar plus the sender's name on a second line, and
        // hide the call button.
        if (conversation.isGroup()) {
            quickChatGroupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);
            String groupName = conversation.getZangiGroup().getFiledName();
            groupAvatarLoader.loadAvatar(conversation.getZangiGroup().getFiledUid(), contactAvatar,
                    R.drawable.group_chat_default_avatar);
            callButton.setVisibility(View.INVISIBLE);
            groupNameText.setText(groupName);
            String memberName = MessageUtils.getContactName(message.getFrom(), message.getEmail());
            groupContactNameText.setText(memberName);
        } else {
            String displayName;
            // For a number with no contact, the display name comes from the stored profile keyed
            // by the number without its plus sign.
            if (memberInfo == null) {
                String normalizedNumber = PhoneUtils.stripPlusSign(phoneNumber, PhoneUtils.getZipCode(), false);
                Profile profile = Engine.getInstance().getProfileService().getProfile(normalizedNumber);
                displayName = ProfileManager.getDisplayName(profile, normalizedNumber);
            } else {
                displayName = memberInfo.getName();
            }
            avatarLoader.loadAvatar(phoneNumber, contactAvatar, R.drawable.ic_default_contact_avatar);
            quickChatGroupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(displayName);
        }
        if (message.isFileMessage()) {
            // A listener is attached only for a file message with a positive transfer id and
            // status -3; in every other case any earlier listener for this id is dropped from the
            // map.
            if (message.getFileTransferId() <= 0 || message.getMsgStatus() != -3) {
                removeFileCallback(message.getMsgId());
            } else {
                putFileCallback(message.getMsgId(), new TransferListener() {
                    @Override
                    public void onProgress(int id, long progress) {
                        // Transfer callbacks hop onto the main handler before touching views; when
                        // that handler is null the update is dropped.
                        if (MainApplication.Companion.getMainHandler() != null) {
                            MainApplication.Companion.getMainHandler().post(() -> updateProgress(progress));
                        }
                    }

                    private void updateProgress(long progress) {
                        updateFileProgress(message, progress);
                    }

                    @Override
                    public void onFinished(int id, String str) {
                        if (MainApplication.Companion.getMainHandler() != null) {
                            MainApplication.Companion.getMainHandler().post(() -> onTransferFinished(id));
                        }
                    }

                    // Shows the file as ready, and if the finished transfer belongs to the message
                    // now on screen, sets status 2 on each list entry with that transfer id and
                    // redisplays the last one found. displayMessage then sees status 2 instead of
                    // -3 and removes this listener.
                    private void onTransferFinished(int fileTransferId) {
                        showFileReady(message);
                        if (currentMessage.getFileTransferId() == fileTransferId) {
                            ZangiMessage updatedMessage = null;
                            for (int messaIndex = 0; messaIndex < messages.size(); ++messaIndex)
                                if (messages.get(messaIndex).getFileTransferId() == fileTransferId) {
                                    updatedMessage = messages.get(messaIndex);
                                    updatedMessage.setStatus(2);
                                }
                            if (updatedMessage != null)
                                displayMessage(updatedMessage);
                        }
                    }

                    @Override
                    public void onCancelled(int id) {
                        if (MainApplication.Companion.getMainHandler() != null) {
                            // A cancelled transfer puts the controls back in their download state.
                            MainApplication.Companion.getMainHandler().post(() -> refreshFileControls());
                        }
                    }

                    private void refreshFileControls() {
                        resetFileControls();
                    }

                    @Override
                    public void onAllDone() {
                    }

                    @Override
                    public void onStarted(int id) {
                    }
                });

                // The listener stored in fileCallbacks is the one handed to the messaging service,
                // so the map holds a reference to it by message id.
                Engine.getInstance().getMessagingService().setTransferListener(message, this.getFileCallback(message.getMsgId()));
            }
        }
        rootView.invalidate();
    }

    /**
     * Only FILE messages use the ring. Progress below 5 is drawn as 5 so a just-started transfer
     * still shows an arc: 2 becomes 5, 40 stays 40.
     */
    private void updateFileProgress(ZangiMessage message, long progress) {
        if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);
            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);
            if (progress > 5) {
                musicProgressBar.setProgress(progress);
            } else {
                musicProgressBar.setProgress(5);
            }
        }
    }

    /**
     * If the ring already has a listener, a finish animation is underway and this call does
     * nothing, which keeps repeated finish events from stacking listeners. Otherwise it fills the
     * ring to 100 and, when that animation ends, removes its own listener, hides the ring and
     * cancel button and shows play only for audio files.
     */
    private void showFileReady(ZangiMessage message) {
        if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
            reloadMusicButton.setVisibility(View.GONE);
            if (musicProgressBar.getListeners().size() != 0) {
                return;
            }
            musicProgressBar.setProgress(100);
            musicProgressBar.addListener(new CircularProgressListener() {
                @Override
                public void onProgressAnimationEnd(float progress) {
                    super.onProgressAnimationEnd(progress);
                    musicProgressBar.removeListener(this);
                    musicProgressBar.setVisibility(View.GONE);
                    cancelMusicButton.setVisibility(View.GONE);
                    if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                        if (MediaFileUtils.getExtensionType(message.getZangiFileInfo().getFileType()).equals(FileExtensionType.AUDIO)) {
                            if (playMusicButton != null) {
                                playMusicButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (playMusicButton != null) {
                            playMusicButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the file controls to their download state: reload shown, ring stopped and hidden,
     * cancel and play hidden.
     */
    private void resetFileControls() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * Fills the generic file block for one message; it returns early when the fragment is not
     * attached, since it uses getActivity and the session service.
     */
    private void bindFileMessage(ZangiMessage m) {
        if (!isAdded()) {
            return;
        }
        switch (MediaFileUtils.getExtensionType(m.getZangiFileInfo().getFileType())) {
            case AUDIO: {
                // A file state other than -1 resets the seek bar to the start.
                if (getSessionService().getFileState(m.getMsgId()) != -1) {
                    filePlayerSeekBar.setProgress(0);
                }
                if (m.getZangiFileInfo() != null) {
                    docFileName.setText(m.getZangiFileInfo().getFileName());
                }
                fileExtensionText.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;
            }
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN: {
                // Unsupported and unknown files show the message body as the name and keep the
                // extension label visible.
                if (m.getMsg() != null) {
                    docFileName.setText(m.getMsg());
                }
                fileExtensionText.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            }
            default: {
                if (m.getZangiFileInfo() != null) {
                    docFileName.setText(m.getZangiFileInfo().getFileName());
                }
                fileExtensionText.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            }
        }
        // This view shows the formatted file size.
        audioFileName.setText(MediaFileUtils.formatFileSize(m.getFileSize(), false));
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the file by its name in the files folder through a chooser for its type.
                MediaFileUtils.openFileWithChooser(ChatDataService.filesDir + m.getZangiFileInfo().getFileName(),
                        m.getZangiFileInfo().getFileType(), getActivity());
            }
        });
        outgoingMessageLayout.setOnClickListener(fullScreenClickListener);
        // Statuses -5, -2 and -3 disable both the play and open buttons; cancelMessage sets -5, so
        // a cancelled transfer is shown disabled on the next bind.
        if (m.getMsgStatus() == -5 || m.getMsgStatus() == -2 ||
                m.getMsgStatus() == -3) {
            setEnabledWithAlpha(playMusicButton, false);
            setEnabledWithAlpha(outgoingFileStatusImage, false);
        } else {
            setEnabledWithAlpha(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            // Otherwise play is enabled only while the recorder is READY, and the icon shows pause
            // only when this very message is the one playing.
            setEnabledWithAlpha(playMusicButton, getSessionService().getRecordState().equals(VoiceMessageManager.VoiceState.READY));
            if (getSessionService().getPlayingFile().equals(m.getMsgId()) &&
                    getSessionService().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }
        if (playMusicButton != null) {
            playMusicButton.setOnClickListener((v) -> {
                playAudioFile(m, v);
            });
        }
        cancelMusicButton.setOnClickListener((v) -> {
            cancelMessage(v);
        });
        // Releasing the seek bar restarts playback from the chosen position; dragging alone does
        // nothing.
        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getSessionService().playFrom(m.getFilePath(), m.getMsgId(), seekBar, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        ViewUtils.setFileTypeIcon(MainApplication.Companion.getMainContext(), outgoingFileStatusImage, MediaFileUtils.getExtensionType(m.getZangiFileInfo().getFileType()));
    }

    /**
     * Plays or pauses the file through the session service, which drives the seek bar. The path is
     * the files folder plus name, a dot and the type, so "song" with type "mp3" becomes filesDir +
     * "song.mp3". The paused flag afterwards decides between pause icon with seek bar and play
     * icon with file name; an IOException is only logged.
     */
    private void playAudioFile(ZangiMessage m, View v) {
        try {
            String filePath = ChatDataService.filesDir + m.getZangiFileInfo().getFileName() + "." +
                    m.getZangiFileInfo().getFileType();
            getSessionService().play(filePath, m.getMsgId(), filePlayerSeekBar);
            if (!getSessionService().isPaused()) {
                playMusicButton.setImageResource(R.drawable.music_pause);
                docFileName.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.VISIBLE);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
                docFileName.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            AppLogger.logError(TAG, e.toString());
        }
    }

    /**
     * Cancels the transfer of currentMessage, not of the message the button was bound with. Only
     * when the service reports success is status -5 saved and the controls reset.
     */
    private void cancelMessage(View v) {
        if (Engine.getInstance().getMessagingService().cancelTransfer(currentMessage)) {
            currentMessage.setStatus(-5);
            Engine.getInstance().getStorageService().updateMessage(currentMessage);
            resetFileControls();
        }
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Discards any leftover recording, marks the message read, then closes.
            stopPlayback();
            markMessageSeen();
            finishActivity();
        }
    };

    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The fixed sender number is kept as stored; other senders are converted to
            // international form before the contact lookup.
            String from = currentMessage.getFrom().equalsIgnoreCase("15550100000") ?
                    currentMessage.getFrom() :
                    PhoneUtils.toInternationalNumber(currentMessage.getFrom());
            ZangiContact contact = getImportService().getContactByNumber(from);
            MsgNotification nf = new MsgNotification();
            nf.setJid(currentMessage.getChat());
            // Opens the full chat only when a conversation was found; the name is the group name
            // for groups, else the contact name or, for an unknown number, the number itself. This
            // screen stays open.
            if (conversation != null) {
                if (conversation.isGroup()) {
                    nf.setDisplayName(conversation.getZangiGroup().getFiledName());
                    nf.setDisplayNumber(from);
                    openChatScreen(nf);
                } else {
                    if (contact != null) {
                        nf.setDisplayName(contact.getName());
                        nf.setDisplayNumber(from);
                    } else {
                        nf.setDisplayName(from);
                        nf.setDisplayNumber(from);
                    }
                    openChatScreen(nf);
                }
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (messageInput == null || messageInput.getText() == null) {
                return;
            }
            // Whitespace-only input trims to empty and is ignored, leaving the screen open.
            String msg = messageInput.getText().toString().trim();
            if (msg.length() > 0) {
                // When signalling reports disconnected, onNetworkChange is called before the
                // message is created.
                if (!Engine.getInstance().getSignallingService().isConnected()) {
                    Engine.getInstance().getSignallingService().onNetworkChange();
                }
                // The reply goes to the chat of the shown message with its group flag copied;
                // afterwards the screen closes.
                getMediaService().createOutgoingMessage(currentMessage.getChat(), msg, "",
                        currentMessage.isGroup(), null, null, false);
                markMessageSeen();
                finishActivity();
            }
        }
    };

    private View.OnClickListener playVoiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starting playback cancels auto-close so the screen does not close mid-message. The
            // file is expected in the files folder as the message id plus ".m4a".
            cancelQuickChatTimer();
            markMessageSeen();
            File file = new File(ChatDataService.filesDir + currentMessage.getMsgId() + ".m4a");
            try {
                getSessionService().play(file.getAbsolutePath(), currentMessage.getMsgId(), audioWaveView);
            } catch (IOException e) {
                AppLogger.logError(TAG, e.getMessage());
            }
        }
    };
    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops playback and auto-close, marks the message being left as read, steps back one,
            // shows it, and marks the newly shown message read too. The button is visible only
            // while messageIndex is above 0, which keeps the get in range.
            getSessionService().stopAll();
            cancelQuickChatTimer();
            markMessageSeen();
            messageIndex--;
            displayMessage(messages.get(messageIndex));
            markMessageSeen();
        }
    };
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getSessionService().stopAll();
            cancelQuickChatTimer();
            markMessageSeen();
            // Mirror of prev; the button is visible only while messageIndex is below the last
            // index.
            messageIndex++;
            displayMessage(messages.get(messageIndex));
            markMessageSeen();
        }
    };

    /**
     * Marks currentMessage read locally and in storage, refreshes the badge and, when a
     * conversation is known, broadcasts the badge for its jid. The seen receipt goes to the sender
     * only while isSeenDelivered is false, so repeated calls send no duplicates.
     */
    private void markMessageSeen() {
        currentMessage.setUnread(false);
        if (!currentMessage.isSeenDelivered()) {
            currentMessage.setSeenDelivered(true);
            getMediaService().sendSeenReceipt(currentMessage.getFrom(), currentMessage.getMsgId());
        }
        readStatePending = true;
        Engine.getInstance().getStorageService().markMessageRead(currentMessage);
        BadgeManager.INSTANCE.refresh();
        if (conversation != null) {
            BadgeManager.INSTANCE.sendBadgeBroadcast(conversation.getConversationJid());
        }
    }

    /**
     * Deletes the file at the current recording path, if any; this is how an unsent recording is
     * discarded.
     */
    private void stopPlayback() {
        if (getSessionService().getRecordPath() != null) {
            getSessionService().deleteFile(getSessionService().getRecordPath());
        }
    }

    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Touching the input cancels auto-close and closes the recording row; returning false
            // lets the EditText still handle the long press itself.
            cancelQuickChatTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            return false;
        }
    };

    private View.OnClickListener inputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same effects as the long-press handler, for a plain tap.
            cancelQuickChatTimer();
            markMessageSeen();
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    private View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markMessageSeen();
            // The call target is the sender with its domain stripped and a plus sign prepended.
            // Auto-close is cancelled only when the call check fails; the screen is finished in
            // both cases.
            if (!CallHelper.startCallChecked(QuickChatDialog.this.getActivity(), "+" + PhoneUtils.stripDomain(currentMessage.getFrom()),
                    currentMessage.getEmail())) {
                cancelQuickChatTimer();
            }
            finishActivity();
        }
    };
    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
            // Inserts the tapped emoji as its text code wrapped in an image span, so the text
            // keeps the code while the field shows the picture.
            cancelQuickChatTimer();
            markMessageSeen();
            EditText editText = messageInput;
            SmileItem viberSmile = (SmileItem) smileAdapter.getItem(position);
            SpannableString spannable = new SpannableString(viberSmile.getCode());
            Drawable emojiImage = getResources().getDrawable(viberSmile.getResId());
            // Width and height are two thirds of the intrinsic size with the division done first:
            // 50 becomes 50 / 3 = 16, then 32.
            int w = emojiImage.getIntrinsicWidth() / 3 * 2;
            int h = emojiImage.getIntrinsicHeight() / 3 * 2;
            emojiImage.setBounds(0, 0, w, h);
            spannable.setSpan(new CenteredImageSpan(emojiImage, viberSmile.getCode()), 0, viberSmile.getCode().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            // With no cursor the emoji is appended; otherwise it replaces the selection, and min
            // and max handle a selection made backwards.
            if (start < 0) {
                editText.append(spannable);
            } else {
                editText.getText().replace(Math.min(start, end), Math.max(start, end),
                        spannable, 0, spannable.length());
            }
        }
    };

    /**
     * The task runs on the timer's thread; finishActivity moves the finish onto the UI thread.
     */
    private TimerTask createHideInputTask() {
        return new TimerTask() {

            @Override
            public void run() {
                hideKeyboard(messageInput);
                finishActivity();
            }
        };
    }

    private TextWatcher inputTextWatcher = new TextWatcher() {
        // Time of the last change in the current typing burst, or -1 when no typing status is
        // active; the timer task resets it to -1 after sending "stopped".
        long lastTypingTime = -1;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any typing closes the voice recording row.
            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
            // Non-empty text swaps the mic for the send button; empty text brings the mic back
            // only when no call session exists, otherwise the send button stays.
            if (s.length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                sendVoiceButton.setVisibility(View.GONE);
            } else {
                if (CallSession.sessionCount() == 0) {
                    sendButton.setVisibility(View.GONE);
                    sendVoiceButton.setVisibility(View.VISIBLE);
                }
            }

            // All typing status is skipped when the SHOW_TYPING preference, default true, is off.
            if (getContactManager().getBooleanPreference("SHOW_TYPING", true)) {
                if (messageInput.getText().toString().length() > 0) {
                    // "Typing" is sent only when the previous burst has ended, meaning
                    // lastTypingTime is -1, and never to a blocked number.
                    if (lastTypingTime < 0) {
                        String to = PhoneUtils.stripPlusSign(PhoneUtils.toInternationalNumber(currentMessage.getFrom()),
                                PhoneUtils.getZipCode(), false);
                        if (conversation != null && Engine.getInstance().getServicesB().getBlockedNumber(to) == null) {
                            boolean isGroup = conversation.isGroup();
                            getMediaService().sendTypingStatus(true, conversation.getConversationJid(),
                                    isGroup ? 1 : 0);
                        }
                    }
                    lastTypingTime = System.currentTimeMillis();
                }
                // sends "stopped typing" once no text changed for five seconds
                if (typingTimer == null) {
                    typingTimer = new NamedTimer("Typing timer");
                    TimerTask typingTask = new TimerTask() {

                        @Override
                        public void run() {
                            // Example: last change 2 s after the timer started; the 5 s check sees
                            // 3 s elapsed and waits, the 10 s check sees 8 s, sends "stopped" and
                            // resets to -1, so the next keystroke sends "typing" again.
                            if (conversation != null && lastTypingTime > 0 && System.currentTimeMillis() - lastTypingTime >= 5000L) {
                                boolean isGroup = conversation.isGroup();
                                getMediaService().sendTypingStatus(false, conversation.getConversationJid(),
                                        isGroup ? 1 : 0);
                                lastTypingTime = -1;
                            }
                        }
                    };
                    // First run after five seconds, then every five seconds until onDetach cancels
                    // the timer.
                    typingTimer.schedule(typingTask, 5000L, 5000L);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Prefers image bytes cached by the message service, decoded and cropped; without them it
     * falls back to the message's stored thumbnail.
     */
    private Bitmap loadMessageBitmap() {
        byte[] imageBytes = ChatMessageService.getInstance().getCachedBytes(currentMessage.getMsgId());
        if (imageBytes == null) {
            return currentMessage.getThumbnail(MainApplication.Companion.getMainContext());
        } else {
            Bitmap picture = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            return MediaFileUtils.cropSquareRounded(picture);
        }

    }

    /**
     * Cancels and clears the timer; the null value afterwards is how displayMessage knows the user
     * has interacted.
     */
    private void cancelQuickChatTimer() {
        if (quickChatTimer != null) {
            quickChatTimer.cancel();
            quickChatTimer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops both timers so neither fires into a detached fragment, sends "stopped typing" when
        // a conversation is known, and clears the message service cache that loadMessageBitmap
        // reads.
        cancelQuickChatTimer();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        if (conversation != null) {
            boolean isGroup = conversation.isGroup();
            ChatMessageService.getInstance().sendTypingStatus(false, conversation.getConversationJid(),
                    isGroup ? 1 : 0);
        }
        ChatMessageService.getInstance().clearCache();
    }

    /**
     * Set to 0 after each mic release.
     */
    public long lastTouchTime = System.currentTimeMillis();
    /**
     * True from a mic press until its release or a refused permission; the permission callback
     * starts recording only while it is true.
     */
    boolean voiceTouchHeld = false;

    /**
     * Press-and-hold recorder; it returns true for every event so the mic keeps receiving the move
     * and up events of the gesture.
     */
    private View.OnTouchListener micTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // With storage full a dialog is shown and the press does not record.
                    if (MediaFileUtils.isStorageFull()) {
                        showStorageDialogOnUi();
                        break;
                    }
                    voiceTouchHeld = true;
                    currentMessage.setSeenDelivered(true);
                    // A press while already recording does not start a second recorder.
                    if (!getSessionService().getRecordState().equals(VoiceMessageManager.VoiceState.RECORDING)) {
                        startRecordingWithPermission(v);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    onVoiceDrag(v, event);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Up events of presses that never started recording, such as a full-storage
                    // press, are ignored.
                    if (!voiceTouchHeld) break;
                    voiceTouchHeld = false;
                    // If the slide is still armed the mic animates back and the record row closes
                    // when that ends; if a slide already cancelled, the row is closed directly.
                    if (slideToCancelActive) {
                        resetSlide(v);
                    } else {
                        showRecordMode(false);
                    }
                    System.currentTimeMillis();
                    getSessionService().stopRecording(null);
                    // Duration is read in seconds from the saved file. A clip under one second, or
                    // one cancelled by sliding, is deleted; otherwise, if the file exists, it is
                    // sent under an id built from the current time and the screen closes.
                    int duration = MediaUtils.durationToSeconds((long) getSessionService().getDuration(getSessionService().getRecordPath()));
                    if (duration < 1 || cancelRecording)
                        stopPlayback();
                    else if (fileExists(getSessionService().getRecordPath())) {
                        String mid = System.currentTimeMillis() + "";

                        sendVoiceMessage(getSessionService().getRecordPath(), duration, mid);
                        finishActivity();
                    }
                    lastTouchTime = 0;
                    stopRecordTimer();
                    break;
                }
            }
            return true;
        }
    };

    private void openChatScreen(MsgNotification dt) {
        this.readStatePending = false;
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), EmptyActivity.class);
        // The intent is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Action 4 together with the notification object tells EmptyActivity which chat to open.
        intent.putExtra(AppConstants.zangiAction, 4);
        intent.putExtra(AppConstants.unreadMsgAction, dt);
        MainApplication.Companion.getMainContext().startActivity(intent);
    }

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Transfer listeners keyed by message id; displayMessage adds one while a download is pending
     * and removes it when the message is shown in any other state.
     */
    private Map<String, TransferListener> fileCallbacks = new HashMap<String, TransferListener>();

    /**
     * Starts recording at once when the permission is already granted; otherwise PermissionHelper
     * asks for it and reports back through onPermissionResult.
     */
    private void startRecordingWithPermission(View v) {
        boolean granted = PermissionHelper.checkPermission(
                getActivity(), REQ_RECORD_AUDIO, true,
                (permissions, grantResults) -> onPermissionResult(v, permissions, grantResults)
        );
        if (granted) {
            startRecording(v);
        } else {
            // The press that asked for the permission does not record; a new press is needed.
            voiceTouchHeld = false;
        }
    }

    /**
     * Recording starts from the callback only if permission was granted and the finger is still
     * held.
     */
    private void onPermissionResult(View v, ArrayList permissions, boolean granted) {
        if (granted && voiceTouchHeld) {
            startRecording(v);
        }
    }

    /**
     * Sets up the slide and record UI first, then cancels auto-close, marks the message read, and
     * finally starts the recorder.
     */
    private void startRecording(View v) {
        beginSlideToCancel(v);
        cancelQuickChatTimer();
        markMessageSeen();
        getSessionService().startRecording();
    }

    private void showStorageDialogOnUi() {
        // The dialog is shown on the UI thread.
        FragmentActivity activity = getActivity();
        activity.runOnUiThread(() -> showStorageFullDialog());
    }

    private void openStorageSettings(DialogInterface dialog, int which) {
        // Opens the system's internal storage settings screen.
        startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0);
    }

    private void showStorageFullDialog() {
        DialogInterface.OnClickListener listener = (dialog, which) -> openStorageSettings(dialog, which);
        AlertDialogs.showTwoButtonDialog(getContext(), R.string.titel_zangi,
                R.string.full_memory_text, R.string.close,
                R.string.storage_settings_text, null, listener, true);
    }

    /**
     * Shrinks the mic from 1.2 back to the scale saved before enlarging, then restores the text
     * input and emoji grid.
     */
    private void animateMicScaleDown(View v) {
        ObjectAnimator animator = ViewUtils.animateScale(v, 1.2F, savedScaleX, 100L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showRecordMode(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Builds the outgoing voice message for the same chat. The body holds the duration in seconds,
     * which the voice branch of displayMessage reads back, and the 50-sample waveform is stored
     * both as bytes and as JSON in msgInfo. An id suffix of "12345" gives the id "msgId12345".
     */
    private void sendVoiceMessage(String filePath, int duration, String idSuffix) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(currentMessage.getChat());
        message.setChat(currentMessage.getChat());
        message.setIncoming(false);
        message.setGroup(currentMessage.isGroup());
        message.setFilePath(filePath);
        message.setTime(System.currentTimeMillis());
        message.setMsg(String.valueOf(duration));
        byte[] waveform = getSessionService().getWaveform(50);
        String waveformInfo = new Gson().toJson(waveform);
        message.setByteData(waveform);
        message.setMsgInfo(waveformInfo);
        message.setMsgId("msgId" + idSuffix);
        message.setMsgTypeByInt(4);
        getMediaService().sendMessage(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay paired.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        // Leaving the screen stops any playback.
        getSessionService().stopAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void registerReceivers() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a completed download of the message now on screen triggers a redraw;
                // downloads of other messages are ignored.
                if (intent.getBooleanExtra("download_complite", false)) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0 && currentMessage.getMsgId().equals(msgId)) {
                        displayMessage(currentMessage);
                    }
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.downloadCompleteAction));
        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.logDebug(TAG, "voiceMsgUpdateResiver");
                // A missing play-state extra counts as playing and shows the pause icon.
                if (intent.getBooleanExtra("com.pcglobalco.bingotelapp.VOICE_MSG_PLAY_STATE", true)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
                incomingVoiceDuration.setText(getSessionService().getDurationText());
            }
        };
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.pcglobalco.bingotelapp.VOICE_MSG_UPDATE"));
    }

    /**
     * Disabled views are dimmed to half opacity and lose their enabled state.
     */
    private void setEnabledWithAlpha(View view, boolean enabled) {
        if (enabled) {
            view.setAlpha(1.0F);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5F);
            view.setEnabled(false);
        }
    }

    private void putFileCallback(String msgId, TransferListener listener) {
        fileCallbacks.put(msgId, listener);
    }

    private void removeFileCallback(String msgId) {
        if (fileCallbacks.containsKey(msgId)) {
            fileCallbacks.remove(msgId);
        }
    }

    private TransferListener getFileCallback(String msgId) {
        return fileCallbacks.get(msgId);
    }

    /**
     * Callable from any thread, including the timer thread. The activity is checked again inside
     * the runnable because the fragment may detach before it runs.
     */
    private void finishActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = QuickChatDialog.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.finish();
            }
        });
    }

    /**
     * Turns off clipping in the mic's parent so the mic can draw beyond it at 1.2 scale, and grows
     * it over 100 ms.
     */
    private void animateMicScaleUp(View v) {
        ((ViewGroup) v.getParent()).setClipChildren(false);
        // Saved so animateMicScaleDown can return to it.
        savedScaleX = v.getScaleX();
        ObjectAnimator animator = ViewUtils.animateScale(v, v.getScaleX(), 1.2F, 100L);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The record row and timer appear when the grow animation starts; a cancelled
                // animation undoes both.
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecordTimer();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                stopRecordTimer();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Showing makes the record row transparent and then fades it in while the input and emoji grid
     * fade out. Hiding makes the row GONE at once and fades the input and grid back in.
     */
    private void showRecordMode(boolean show) {
        if (show) {
            bottomRecordContainer.setAlpha(0.0F);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(smileGridView);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(smileGridView);
        }
    }

    /**
     * Fades from the current alpha over 200 ms; a null view is skipped.
     */
    private void fadeOut(View view) {
        if (view == null) {
            return;
        }
        ViewUtils.alphaAnimator(view, view.getAlpha(), 0.0F, 200L).start();
    }

    private void fadeIn(View view) {
        if (view == null) {
            return;
        }
        ViewUtils.alphaAnimator(view, view.getAlpha(), 1.0F, 200L).start();
    }

    /**
     * Arms slide-to-cancel for one press. Example: for a 120 px wide mic the center is 60 px, and
     * the threshold is 150 dp converted to pixels.
     */
    private void beginSlideToCancel(View v) {
        slideToCancelActive = true;
        cancelRecording = false;
        slideStartX = v.getTranslationX();
        slideThreshold = MediaUtils.dpToPx(150);
        slideCenterX = v.getMeasuredWidth() / 2;
        showRecordMode(true);
        animateMicScaleUp(sendVoiceButton);
    }

    /**
     * Blinks the record icon from alpha 1 to 0 over 500 ms, reversing forever until stopMicPulse
     * cancels it; an earlier pulse is stopped first so only one runs.
     */
    private void startMicPulse() {
        if (recordMicIcon == null) {
            return;
        }
        if (micPulseAnimator != null) {
            stopMicPulse();
        }
        micPulseAnimator = ViewUtils.alphaAnimator(recordMicIcon, 1.0F, 0.0F, 500L);
        micPulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        micPulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        micPulseAnimator.start();
    }

    private void stopMicPulse() {
        ObjectAnimator animator = this.micPulseAnimator;
        if (animator == null) {
            return;
        }
        animator.cancel();
        this.micPulseAnimator = null;
    }

    /**
     * Synchronized with stopRecordTimer. Any previous timer is stopped first, then the visualizer
     * is restarted and its background shown.
     */
    private synchronized void startRecordTimer() {
        stopRecordTimer();
        visualizerView.recreate();
        visualizerBackground.setVisibility(View.VISIBLE);
        // counts up to two hours, refreshing the timer text and the amplitude view every 50 ms
        recordTimer = new CountDownTimer(7200000L, 50L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed time is the two hours minus what remains: 7,197,000 ms remaining gives
                // 3,000 ms elapsed.
                String elapsed = TimeFormatter.formatDuration(7200000L - millisUntilFinished);
                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        // The amplitude and text update only while a recorder exists.
                        if (getSessionService().getRecorder() != null) {
                            int maxAmplitude = getSessionService().getRecorder().getMaxAmplitude();
                            visualizerView.update(maxAmplitude);
                            recordTimerText.setText(elapsed);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // The pulse starts through the main-looper handler.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startMicPulse();
            }
        });
    }

    /**
     * Hides the visualizer, cancels the timer, and on the UI thread resets the timer text to zero
     * and stops the pulse.
     */
    private synchronized void stopRecordTimer() {
        visualizerBackground.setVisibility(View.GONE);
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    String zeroTime = TimeFormatter.formatDuration(0L);
                    recordTimerText.setText(zeroTime);
                    stopMicPulse();
                }
            });
        }
    }

    /**
     * Moves the mic with the finger while slide-to-cancel is armed. event.getX is relative to the
     * view, so the new translation centers the view under the finger.
     */
    private void onVoiceDrag(View v, MotionEvent event) {
        if (!slideToCancelActive) {
            return;
        }
        recordingCanceled = true;
        // Example: translation 0, center 60 and finger at x 20 give -40; that is left of the start
        // and more than 1 px away, so the mic moves 40 px left. Positions right of the start are
        // ignored.
        float newX = v.getTranslationX() - slideCenterX + event.getX();
        if (newX < slideStartX && Math.abs(newX) > 1.0F) {
            v.setTranslationX(newX);
        }
        // sliding the mic far enough to the left cancels the recording
        if (Math.abs(slideStartX - v.getTranslationX()) >= slideThreshold) {
            // Reaching the threshold marks the recording cancelled, disarms the slide and animates
            // the mic back; the release handler then deletes the file.
            cancelRecording = true;
            resetSlide(v);
            v.onKeyDown(0, new KeyEvent(1, 0));
        }
    }

    /**
     * Disarms the slide and animates the mic back to its start over 100 ms with deceleration; when
     * that ends, animateMicScaleDown shrinks it and restores the input row.
     */
    private void resetSlide(View v) {
        slideToCancelActive = false;
        recordingCanceled = true;
        if (recordingCanceled) {
            ObjectAnimator animator = ViewUtils.translateXAnimator(v, v.getTranslationX(), slideStartX, 100L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animateMicScaleDown(v);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            animator.start();
        }
    }

    /**
     * Feeds the stored waveform bytes to the wave view with 2 dp bars; it returns without changes
     * when the message has no info or no bytes.
     */
    private void bindVoiceWave(final ZangiMessage m, final AudioWaveView waveView, final ImageView playButton) {
        if (m.getZangiMessageInfo() == null || m.getByteData() == null) {
            return;
        }
        if (m.getByteData() != null) waveView.setRawData(m.getByteData());
        waveView.setMinChunkHeight(MediaUtils.dpToPx(2));
        waveView.setChunkWidth(MediaUtils.dpToPx(2));
        // When playback ends the play icon comes back, and a seek on the wave restarts playback
        // from the wave's progress.
        waveView.setOnProgressListener(new AudioWaveProgressListener() {
            @Override
            public void onPlaybackFinished(float progress) {
                playButton.setImageResource(R.drawable.voice_play);
            }

            @Override
            public void onProgressChanged(float progress, boolean touch) {
            }

            @Override
            public void onPlayFromProgress(float progress) {
                getSessionService().playFrom(m.getFilePath(), m.getMsgId(), waveView, (int) waveView.getProgress());
            }
        });
        // A file state other than -1 resets the wave to the start.
        if (getSessionService().getFileState(m.getMsgId()) != -1) {
            waveView.setProgress(0);

        }
    }
}
