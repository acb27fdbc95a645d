/*
 * Shows three privacy options (online status, typing indicator and seen receipts) as switches,
 * plus entries for the block list and for account deletion. Each option is a boolean preference
 * held by the contact manager. A tap on a row flips its switch, the switch's checked-change
 * listener stores the new value, and online-status changes also call publishOnlineStatus on the
 * messaging service. Deleting the account goes through a confirmation dialog that cannot be
 * dismissed by other means; on confirm it hands off to MediaUtils, which reports back when
 * deletion starts so any active call is hung up.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.callbacks.DeleteCallback;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

public class PrivacySettingsFragment extends BaseScreenFragment {
    private static final String TAG = PrivacySettingsFragment.class.getCanonicalName();

    private SwitchCompat onlineStatusSwitch;
    private SwitchCompat typingSwitch;
    private SwitchCompat seenSwitch;

    public PrivacySettingsFragment() {
        super();
        // Passes TAG to setEmail and marks this screen as MORE_T for the base screen fragment.
        this.setEmail(TAG);
        this.setCurrentScreen(ScreenId.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privicy_settings_fragment, container, false);
        RelativeLayout showOnlineStatusLayout = (RelativeLayout) view.findViewById(R.id.on_line_status);
        RelativeLayout typingLayout = (RelativeLayout) view.findViewById(R.id.typing_layout);
        RelativeLayout seenLayout = (RelativeLayout) view.findViewById(R.id.seen_layout);
        RelativeLayout blockListLayout = (RelativeLayout) view.findViewById(R.id.block_list);

        RelativeLayout deleteAccountLayout = (RelativeLayout) view.findViewById(R.id.delete_account_list);

        onlineStatusSwitch = (SwitchCompat) view.findViewById(R.id.check_box_on_line_status);
        typingSwitch = (SwitchCompat) view.findViewById(R.id.check_box_typing);
        seenSwitch = (SwitchCompat) view.findViewById(R.id.check_box_seen);

        // Typing and online status fall back first to the value in getPreferences() and then to
        // true, so with neither store set both switches start on; seen falls back straight to
        // true.
        typingSwitch.setChecked(BaseScreenFragment.getContactManager().getBooleanPreference("SHOW_TYPING", Boolean.valueOf(getPreferences().getBoolean("SHOW_TYPING", true))));
        onlineStatusSwitch.setChecked(BaseScreenFragment.getContactManager().getBooleanPreference("SHOW_ONLINE_STATUS", Boolean.valueOf(getPreferences().getBoolean("SHOW_ONLINE_STATUS", true))));
        seenSwitch.setChecked(BaseScreenFragment.getContactManager().getBooleanPreference("SHOW_SEEN", Boolean.TRUE));

        // A tap anywhere on the row toggles the switch. Because setChecked with a changed value
        // also fires the switch's listener, that listener writes the same preference as this
        // handler, so the stored value always ends up equal to the new switch state.
        showOnlineStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onlineStatusSwitch.isChecked()) {
                    onlineStatusSwitch.setChecked(false);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_ONLINE_STATUS", String.valueOf(false));
                    // publishOnlineStatus is called only after the preference is written, so any
                    // read of the setting during the call sees the new value.
                    Engine.getInstance().getMessagingService().publishOnlineStatus();
                } else {
                    onlineStatusSwitch.setChecked(true);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_ONLINE_STATUS", String.valueOf(true));
                    Engine.getInstance().getMessagingService().publishOnlineStatus();
                }

            }
        });
        typingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typingSwitch.isChecked()) {
                    typingSwitch.setChecked(false);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_TYPING", String.valueOf(false));
                } else {
                    typingSwitch.setChecked(true);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_TYPING", String.valueOf(true));
                }
            }
        });

        seenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seenSwitch.isChecked()) {
                    seenSwitch.setChecked(false);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_SEEN", String.valueOf(false));
                } else {
                    seenSwitch.setChecked(true);
                    BaseScreenFragment.getContactManager().setPreference("SHOW_SEEN", String.valueOf(true));
                }
            }
        });

        // These listeners catch changes made on the switch directly, as well as those made by the
        // row handlers above.
        onlineStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseScreenFragment.getContactManager().setPreference("SHOW_ONLINE_STATUS", String.valueOf(isChecked));
                Engine.getInstance().getMessagingService().publishOnlineStatus();
            }
        });

        typingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseScreenFragment.getContactManager().setPreference("SHOW_TYPING", String.valueOf(isChecked));
            }
        });

        // Seen only writes its preference; unlike online status, nothing is published when it
        // changes.
        seenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseScreenFragment.getContactManager().setPreference("SHOW_SEEN", String.valueOf(isChecked));

            }
        });

        blockListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BlockContactsFragment through the navigator, with an empty bundle.
                BaseScreenFragment.getNavigator().startActivityWithBundle(BlockContactsFragment.class, new Bundle());
            }
        });

        deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacySettingsFragment.this.onSelectionCleared();
            }
        });
        return view;
    }

    private void onSelectionCleared() {
        final androidx.appcompat.app.AlertDialog.Builder builder = AlertDialogs.createBuilder(getContext());
        builder.setTitle(R.string.are_you_sure);
        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // the two buttons do. Both button labels are taken from string resources and upper-cased.
        builder.setMessage(R.string.delete_account_alert_msg).setCancelable(false).setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(),
                (dialog, id) -> {
                    confirmDeleteAccount(dialog, id);
                }).setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                (dialog, id) -> {
                    cancelDeleteAccount(dialog, id);
                });
        final AlertDialog alert = builder.create();
        alert.show();
        // The width from AlertDialogs is applied after show(), once the dialog window exists; the
        // height wraps the content.
        alert.getWindow().setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(alert);
    }

    private void confirmDeleteAccount(DialogInterface dialog, int id) {
        // The permission check and the deletion itself happen inside MediaUtils; this fragment
        // only reacts once deletion has started.
        MediaUtils.checkPermissionsAndDelete(getActivity(), true, new DeleteCallback() {
            @Override
            public void onDeleteStarted() {
                // When deletion starts, any active call is hung up, as on sign-out.
                PrivacySettingsFragment.this.hangUpCallOnSignOut();
            }
        });
    }

    private static void cancelDeleteAccount(DialogInterface dialog, int id) {
        // Cancel only dismisses the dialog; no preference or account state changes.
        dialog.cancel();
    }


}
