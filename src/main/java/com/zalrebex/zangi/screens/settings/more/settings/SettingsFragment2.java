/*
 * Builds the settings screen. Rows open the low data usage, privacy, language and background
 * screens, two switches store the quick chat and left/right options, and a font scale row opens a
 * dialog. The bypass VoIP blocking state is read from preferences into bypassVoipEnabled in the
 * constructor, read back through onSelectionCleared, and written with setBypassVoipEnabled, which
 * updates the preference and the field together. Because bypassVoipAvailable is only ever set to
 * false, onCreateView hides that row and resets a stored true to false. The quick chat switch also
 * mirrors its value into AppConstants.isQuickChatEnabled.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

public class SettingsFragment2 extends BaseScreenFragment {
    private static final String className = SettingsFragment2.class.getCanonicalName();
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat leftRightSwitch;
    private SwitchCompat bypassVoipSwitch;
    /**
     * Set only in the constructor, to false; onCreateView uses it to decide whether the bypass row
     * is shown.
     */
    private boolean bypassVoipAvailable;
    /**
     * Caches the stored bypass flag: it is loaded once in the constructor and kept equal to the
     * preference by setBypassVoipEnabled.
     */
    private boolean bypassVoipEnabled;

    public SettingsFragment2() {
        setEmail(className);
        setCurrentScreen(ScreenId.MORE_T);
        bypassVoipAvailable = false;
        bypassVoipEnabled = getContactManager().getBooleanPreference(AppConstants.voipBlockingResourceUri, false);
    }


    private void openInviteContacts() {
        // Starts the background chooser with an empty value under the individual background key.
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privaceLayout = root.findViewById(R.id.privace_settings_layout);
        RelativeLayout lowBandwich = root.findViewById(R.id.low_bandwidch_container);
        RelativeLayout bypassVoip = root.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = root.findViewById(R.id.bypass_voip_blocking_switch);
        if(bypassVoipAvailable) {
            bypassVoipSwitch.setChecked(onSelectionCleared());
            bypassVoip.setVisibility(View.VISIBLE);
        } else {
            // The option is hidden, so a previously stored value is reset
            if(onSelectionCleared()) {
                setBypassVoipEnabled(false);
            }
            bypassVoip.setVisibility(View.GONE);
        }

        lowBandwich.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
               getNavigator().startActivityWithBundle(LowDataUsageFragment.class, new Bundle());
            }
        });

        privaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                getNavigator().startActivityWithBundle(PrivacySettingsFragment.class, new Bundle());
            }
        });

        RelativeLayout chatBackground = root.findViewById(R.id.chat_background);
        RelativeLayout quickDialog = root.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchLeftRight = root.findViewById(R.id.switch_left_right);
        quickDialogSwitch = root.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = root.findViewById(R.id.check_switch_left_right);

        chatBackground.setOnClickListener(v -> onChatBackgroundClick(v));

        // Each switch takes the contact manager's stored value, falling back to the general
        // preferences and then to false. This runs before the change listeners are attached, so
        // the initial setChecked saves nothing.
        leftRightSwitch.setChecked(getContactManager().getBooleanPreference(AppConstants.switchToLeftKey, getPreferences().getBoolean(AppConstants.switchToLeftKey, false)));
        quickDialogSwitch.setChecked(getContactManager().getBooleanPreference(AppConstants.quickChatEnableKey, getPreferences().getBoolean(AppConstants.quickChatEnableKey, false)));

        quickDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch. The switch's own change listener below also
                // saves the same key, so one tap stores the value twice. Both paths keep the
                // quick chat flag in step.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getContactManager().setPreference(AppConstants.quickChatEnableKey, String.valueOf(false));
                    AppConstants.isQuickChatEnabled = false;
                } else {
                    quickDialogSwitch.setChecked(true);
                    getContactManager().setPreference(AppConstants.quickChatEnableKey, String.valueOf(true));
                    AppConstants.isQuickChatEnabled = true;
                }
            }
        });

        switchLeftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the quick chat row, setChecked fires the change listener below, so the
                // key is saved by both paths.
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getContactManager().setPreference(AppConstants.switchToLeftKey, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getContactManager().setPreference(AppConstants.switchToLeftKey, String.valueOf(true));
                }
            }
        });

        // Saves the value whenever the switch changes, whether the change comes from a row tap or
        // from touching the switch, and updates the quick chat flag to match.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactManager().setPreference(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                AppConstants.isQuickChatEnabled = isChecked;
            }
        });

        // Fires for every change after it is attached, including changes made by the row tap
        // above.
        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContactManager().setPreference(AppConstants.switchToLeftKey, String.valueOf(isChecked));
            }
        });

        View langugetLayout = root.findViewById(R.id.language_layout);
        // The language row appears only when beta features are on, and that flag is read once when
        // the view is created.
        if (AppConstants.isBetaFeaturesEnabled) {
            langugetLayout.setVisibility(View.VISIBLE);
            langugetLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNavigator().startActivityWithBundle(ChooseLanguageFragment.class, new Bundle());
                }
            });

        } else {
            langugetLayout.setVisibility(View.GONE);
        }

        View fontScaleSizeLayout = root.findViewById(R.id.font_scale_size);
        fontScaleSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             showFontScaleDialog();
            }
        });

        return root;
    }

    // Opens the background chooser once the needed permission is granted
    private void onChatBackgroundClick(View v) {
        // A true return opens the chooser at once; otherwise the callback opens it later if
        // isAllGood is true. Both paths set AppConstants.isFirstLaunch first: true before opening,
        // false on refusal.
        if (PermissionHelper.requestPermissionWithDialog(getActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> pairs, boolean isAllGood) {
                if (isAllGood) {
                    AppConstants.isFirstLaunch = true;
                    openInviteContacts();
                } else {
                    AppConstants.isFirstLaunch = false;
                }
            }
        })) {
            AppConstants.isFirstLaunch = true;
            openInviteContacts();
        } else {
            AppConstants.isFirstLaunch = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the cached bypass flag rather than a fresh preference read.
     */
    public boolean onSelectionCleared() {
            return bypassVoipEnabled;
    }

    public void setBypassVoipEnabled(boolean value) {
        // The preference is stored as the string "true" or "false", and the field is updated after
        // it, so later calls to onSelectionCleared see the new value.
        getContactManager().setPreference(AppConstants.voipBlockingResourceUri, String.valueOf(value));
        bypassVoipEnabled = value;
    }
}
