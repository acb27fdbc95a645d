/*
 * A settings screen for notifications: on/off switches for preview, quick chat, in-app chat
 * sounds, and sound and vibration for messages, groups and calls, plus a sound-type choice for
 * each of those three and an optional join-notification switch. onCreateView reads each stored
 * value into its switch or label and wires a listener to both the switch and its surrounding row.
 * A row tap flips the switch and writes the value, and the switch's own listener writes it as
 * well. The three sound-type dialogs and resetToDefaults keep the cached IsDefault flags, the
 * labels and the stored strings in step. The join setting is also pushed to the server on a
 * background executor.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.AppSettings;
import com.zalrebex.zangi.items.SoundItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.StatusBarUtils;
import com.zalrebex.zangi.utils.ThemeManager;
import com.zalrebex.zangi.utils.ViewUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsFragment extends BaseScreenFragment {
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private SwitchCompat showPreviewSwitch;
    private SwitchCompat joinNotificationSwitch;

    private TextView messageSoundText;
    /**
     * Mirrors the stored MESSAGE_SOUND_TYPE value: true means the phone-default label is shown. It
     * is refreshed in onCreateView and updated by the dialog and reset, then passed to
     * showSoundChooser to mark the current choice.
     */
    private boolean messageSoundIsDefault;
    private TextView groupSoundText;
    private boolean groupSoundIsDefault;
    private TextView callSoundText;
    /**
     * Starts true, matching the true fallback that refreshCallSoundLabel uses for CALL_SOUND_TYPE;
     * onCreateView overwrites it from storage in any case.
     */
    private boolean callSoundIsDefault = true;
    private boolean pendingFlag = false;
    /**
     * Used as the log tag when the background join request fails.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    /**
     * Read once, when the fragment is constructed. It decides whether the join row is shown at all
     * and is the default for its switch.
     */
    private boolean joinNotificationEnabled = AppConstants.isPreviewEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);

        RelativeLayout showPreviewLayout = (RelativeLayout) view.findViewById(R.id.show_preview_layout);
        showPreviewLayout.setOnClickListener(showPreviewClickListener);

        showPreviewSwitch = (SwitchCompat) view.findViewById(R.id.check_box_show_preview_status);
        // Each switch starts from the stored preference, with true as the fallback when nothing is
        // stored.
        showPreviewSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.putString("com.pcglobalco.bingotelapp.SHOW_PREVIEW", String.valueOf(isChecked));
                // Turning preview off forces quick chat off. quickDialogSwitch.setChecked(false)
                // fires that switch's listener, which writes false too, so quick chat never stays
                // enabled while preview is off.
                if (!isChecked) {
                    quickDialogSwitch.setChecked(isChecked);
                    AppSettings.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                }
            }
        });
        RelativeLayout messageInAppSoundLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_sound_layout);
        messageInAppSoundLayout.setOnClickListener(messageSoundClickListener);

        chatSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Chat sound is the only in-app toggle that raises no extra flag in the
                // NOTIFICATION preferences.
                AppSettings.putString("com.pcglobalco.bingotelapp.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout chatInAppSoundLayout = (RelativeLayout) view.findViewById(R.id.chat_in_app_sounds);
        chatInAppSoundLayout.setOnClickListener(chatSoundClickListener);

        messageSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every message sound or vibrate change also sets
                // SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE to true in the NOTIFICATION
                // preferences before the value itself is stored.
                openInviteContacts();
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageInAppVobrateLayout = (RelativeLayout) view.findViewById(R.id.message_inapp_vibrate_layout);
        messageInAppVobrateLayout.setOnClickListener(messageVibrateClickListener);

        messageVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openInviteContacts();
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageSoundLayuot = (RelativeLayout) view.findViewById(R.id.message_sound_layout);
        messageSoundLayuot.setOnClickListener(messageSoundTypeClickListener);

        messageSoundText = (TextView) view.findViewById(R.id.choosen_message_sound_text);

        RelativeLayout groupInAppSoundLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_sound_layout);
        groupInAppSoundLayout.setOnClickListener(groupSoundClickListener);

        groupSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Group sound and vibrate changes set GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE
                // in the same NOTIFICATION preferences.
                openVideoCapture();
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout groupInAppVobrateLayout = (RelativeLayout) view.findViewById(R.id.group_inapp_vibrate_layout);
        groupInAppVobrateLayout.setOnClickListener(groupVibrateClickListener);

        groupVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openVideoCapture();
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout groupSoundLayuot = (RelativeLayout) view.findViewById(R.id.group_sound_layout);
        groupSoundLayuot.setOnClickListener(groupSoundTypeClickListener);

        groupSoundText = (TextView) view.findViewById(R.id.choosen_groupsound_text);

        RelativeLayout callInAppSoundLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_sound_layout);
        callInAppSoundLayout.setOnClickListener(callSoundClickListener);

        callSoundSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Call sound and vibrate changes set
                // CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE in the NOTIFICATION
                // preferences.
                openPhotoCapture();
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout callInAppVobrateLayout = (RelativeLayout) view.findViewById(R.id.call_inapp_vibrate_layout);
        callInAppVobrateLayout.setOnClickListener(callVibrateClickListener);

        callVibrateSwitch = (SwitchCompat) view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getContactManager().getBooleanPreference("com.pcglobalco.bingotelapp.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                openPhotoCapture();
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        RelativeLayout callSoundLayuot = (RelativeLayout) view.findViewById(R.id.call_sound_layout);
        callSoundLayuot.setOnClickListener(callSoundTypeClickListener);

        callSoundText = (TextView) view.findViewById(R.id.choosen_callsound_text);

        RelativeLayout showQuickDialogLayout = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        showQuickDialogLayout.setOnClickListener(quickDialogClickListener);

        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        // The fallback passed in is itself read from getPreferences() under the same key, with
        // false if that is missing too.
        quickDialogSwitch.setChecked(getContactManager().getBooleanPreference(AppConstants.quickChatEnableKey, getPreferences().getBoolean(AppConstants.quickChatEnableKey, false)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only enabling is coupled: turning quick chat on forces preview on, and preview's
                // listener then stores SHOW_PREVIEW true. Turning quick chat off leaves preview
                // alone.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                AppSettings.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
            }
        });

        /*join notification*/
        RelativeLayout joinNotificationLayout = (RelativeLayout) view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) view.findViewById(R.id.check_box_join_notification);
        ViewUtils.applyTextStyle((TextView) view.findViewById(R.id.juin_notification_textview));
        // When the flag is false the row is hidden and no listener is attached to it or its
        // switch, so the switch keeps its inflated state.
        if (joinNotificationEnabled) {
            joinNotificationLayout.setVisibility(View.VISIBLE);
            // Inside this branch joinNotificationEnabled is true, so the stored value falls back
            // to on.
            joinNotificationSwitch.setChecked(getContactManager().getBooleanPreference(AppConstants.joinPushKey, joinNotificationEnabled));
            joinNotificationLayout.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every user change of the join switch is stored locally and sent to the
                    // server.
                    syncJoinNotification(isChecked);
                }
            });
        } else {
            joinNotificationLayout.setVisibility(View.GONE);
        }


        RelativeLayout resetContactsLayout = (RelativeLayout) view.findViewById(R.id.reset_notification_layout);
        resetContactsLayout.setOnClickListener(resetClickListener);

        // The labels and the three IsDefault fields are filled before the view is returned. The
        // sound-type row listeners read those fields, so they must be set before any tap.
        refreshCallSoundLabel();
        refreshMessageSoundLabel();
        refreshGroupSoundLabel();
        ThemeManager.getInstance().applyTheme(getActivity());
        StatusBarUtils.applyStatusBar(getActivity());
        return view;
    }

    /**
     * Row listeners flip their switch. setChecked fires the switch's listener when the state
     * changes, so that listener's side effects, such as the coupling and change flags, also run.
     * The write here repeats the same value.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Through the switch's listener, a tap on this row also raises the SMS change flag.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached flag so that the chooser marks the current sound type.
     */
    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(messageSoundIsDefault, R.string.message_sound_text, "com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE");
        }
    };

    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(groupSoundIsDefault, R.string.group_sound_text, "com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE");
        }
    };

    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                AppSettings.putString("com.pcglobalco.bingotelapp.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundChooser(callSoundIsDefault, R.string.call_sound_text, "com.pcglobalco.bingotelapp.CALL_SOUND_TYPE");
        }
    };

    /**
     * Besides the preference, this row keeps the static AppConstants.isQuickChatEnabled in step.
     * The switch listener alone does not touch that field. Toggling the switch here still runs the
     * preview coupling in that listener.
     */
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                AppSettings.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                AppConstants.isQuickChatEnabled = false;

            } else {
                quickDialogSwitch.setChecked(true);
                AppSettings.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                AppConstants.isQuickChatEnabled = true;

            }
        }
    };

    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                // setChecked has already fired the switch listener, which calls
                // syncJoinNotification, so a row tap reaches it twice with the same value.
                syncJoinNotification(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                syncJoinNotification(true);
            }
        }
    };

    /**
     * Sets the SMS change flag to true in the private NOTIFICATION preferences. apply() commits
     * asynchronously, and nothing in this screen sets the flag back to false.
     */
    private void openInviteContacts() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        editor.putBoolean("SMS_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Same pattern as openInviteContacts, for GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE.
     */
    private void openVideoCapture() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        editor.putBoolean("GROUP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * Same pattern, for CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE.
     */
    private void openPhotoCapture() {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit();
        editor.putBoolean("CALL_IN_APP_NOTIFICATION_SOUND_AND_VIBRATE_CHANGE", true);
        editor.apply();
    }

    /**
     * A stored true shows phone_default_text, while false or missing shows titel_zangi. The result
     * is also cached in messageSoundIsDefault.
     */
    private void refreshMessageSoundLabel() {
        messageSoundIsDefault = AppSettings.getBoolean("com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE", false);
        if (messageSoundIsDefault) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same mapping as the message label, with the same false fallback.
     */
    private void refreshGroupSoundLabel() {
        groupSoundIsDefault = AppSettings.getBoolean("com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE", false);
        if (groupSoundIsDefault) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * The fallback here is true, so with nothing stored the call label reads phone_default_text
     * while the message and group labels read titel_zangi.
     */
    private void refreshCallSoundLabel() {
        callSoundIsDefault = AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", true);
        if (callSoundIsDefault) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /*reset defaults to settings*/
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the confirm button reaches resetToDefaults. Nothing is changed until the user
            // confirms.
            AlertDialogs.showTwoButtonDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetToDefaults();
        }
    };

    /**
     * Does nothing, leaving every setting as it was.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Keeps local storage and the server in sync for the join setting; b is the new value.
     */
    private void syncJoinNotification(final boolean b) {
        // The local write happens first, on the calling thread, so the stored value changes even
        // if the network call later fails.
        AppSettings.putString(AppConstants.joinPushKey, String.valueOf(b));
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Runs on the shared executor from MainApplication, off the main thread. Any
                    // exception is only logged with its message: there is no retry and the local
                    // value is not rolled back.
                    ZangiHttpService.getInstance().setJoin(b);
                } catch (Exception e) {
                    AppLogger.logError(TAG, "Error" + e.getMessage());
                }

                return null;
            }
        };
        asyncTask.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Restores the defaults the read paths assume: every on/off switch true except quick chat,
     * message and group sound types false, and call sound type true. Listeners fire only for
     * switches whose state actually changes, so only those sections get their change flag set.
     */
    private void resetToDefaults() {
        showPreviewSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.SHOW_PREVIEW", String.valueOf(true));

        messageSoundSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND", String.valueOf(true));

        messageVibrateSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_VIBRATE", String.valueOf(true));

        // The sound types have no switch, so the stored value, the cached flag and the label are
        // all set by hand to stay consistent.
        AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        messageSoundText.setText(R.string.titel_zangi);

        groupSoundSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND", String.valueOf(true));

        groupVibrateSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_VIBRATE", String.valueOf(true));

        AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);

        callSoundSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND", String.valueOf(true));

        callVibrateSwitch.setChecked(true);
        AppSettings.putString("com.pcglobalco.bingotelapp.CALL_VIBRATE", String.valueOf(true));

        AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefault = true;
        callSoundText.setText(R.string.phone_default_text);

        // Quick chat off leaves preview, already set to true above, untouched, because that
        // coupling runs only when quick chat is enabled.
        quickDialogSwitch.setChecked(false);
        AppSettings.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
        AppConstants.isQuickChatEnabled = false;

        // If the join row is hidden, no listener is attached, so only this explicit call reaches
        // the server. If it is visible and was off, the switch listener sends the same value as
        // well.
        joinNotificationSwitch.setChecked(true);
        syncJoinNotification(true);
    }

    /**
     * Builds a two-entry list in which the entry flagged true is the current choice. For example,
     * isDefaultSound true gives zangi_sound_text false and phone_default_sound_text true. It then
     * dispatches on key to the matching dialog.
     */
    private void showSoundChooser(boolean isDefaultSound, int titleId, String key) {
        String zangiDefaultText = getString(R.string.zangi_sound_text);
        String phoneDefaultText = getString(R.string.phone_default_sound_text);
        List<SoundItem> soundItems = new ArrayList<>();
        if (isDefaultSound) {
            soundItems.add(new SoundItem(zangiDefaultText, false));
            soundItems.add(new SoundItem(phoneDefaultText, true));
        } else {
            soundItems.add(new SoundItem(zangiDefaultText, true));
            soundItems.add(new SoundItem(phoneDefaultText, false));
        }

        // Any key other than the three sound-type keys falls to default, and no dialog is shown.
        switch (key) {
            case "com.pcglobalco.bingotelapp.CALL_SOUND_TYPE":
                showCallSoundDialog(soundItems, titleId);
                break;
            case "com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(soundItems, titleId);
                break;
            case "com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE":
                showGroupSoundDialog(soundItems, titleId);
                break;
            default:
                break;
        }
    }

    private void showCallSoundDialog(List<SoundItem> soundItems, int titleId) {
        AlertDialog.Builder dialog = AlertDialogs.createBuilder(getActivity());
        dialog.setTitle(titleId);
        dialog.setCancelable(true);
        // The preselected index is 1 (phone default) when the stored CALL_SOUND_TYPE is true and 0
        // otherwise. The true fallback matches refreshCallSoundLabel.
        dialog.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", true) ? 1 : 0, this::onCallSoundSelected);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // The width is set after show(), so it replaces the size the window gets when the dialog
        // is shown. The height wraps its content.
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Index 0 stores false and shows titel_zangi, while any other index stores true and shows
     * phone_default_text. The dialog closes after a single pick.
     */
    private void onCallSoundSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", String.valueOf(false));
            callSoundIsDefault = false;
            callSoundText.setText(getString(R.string.titel_zangi));
        } else {
            AppSettings.putString("com.pcglobalco.bingotelapp.CALL_SOUND_TYPE", String.valueOf(true));
            callSoundIsDefault = true;
            callSoundText.setText(getString(R.string.phone_default_text));
        }
        dialog.dismiss();
    }

    private void showMessageSoundDialog(List<SoundItem> soundItems, int titleId) {
        AlertDialog.Builder dialog = AlertDialogs.createBuilder(getActivity());
        dialog.setTitle(titleId);
        dialog.setCancelable(true);
        // Preselection uses the false fallback, matching refreshMessageSoundLabel. With nothing
        // stored, index 0 is checked.
        dialog.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE", false) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same mapping as onCallSoundSelected, applied to the message sound type, its
                // cached flag and its label.
                if (which == 0) {
                    AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundIsDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    AppSettings.putString("com.pcglobalco.bingotelapp.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundIsDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void showGroupSoundDialog(List<SoundItem> soundItems, int titleId) {
        AlertDialog.Builder dialog = AlertDialogs.createBuilder(getActivity());
        dialog.setTitle(titleId);
        dialog.setCancelable(true);
        // Preselection uses the false fallback, matching refreshGroupSoundLabel.
        dialog.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE", false) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 stores false and shows titel_zangi, while the other index stores true
                // and shows phone_default_text. This keeps groupSoundIsDefault in step for the
                // next chooser.
                if (which == 0) {
                    AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundIsDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    AppSettings.putString("com.pcglobalco.bingotelapp.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundIsDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
