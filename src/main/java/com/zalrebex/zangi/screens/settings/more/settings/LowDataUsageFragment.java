/*
 * Lets the user turn low-bandwidth mode on or off separately for Wi-Fi and for cellular, storing
 * each flag as a string preference through the contact manager. When an instance is constructed,
 * an older single general flag is folded into both per-network flags and then cleared, so the two
 * switches start from the migrated values. Toggling a switch writes the matching preference and
 * then passes the current network info to ZangiWrapper.onNetChange. onResume reloads both flags so
 * the switches match what is stored.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NetworkInfoProvider;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.pcglobalco.bingotelapp.R;

public class LowDataUsageFragment extends Fragment {

    private static final String TAG = LowDataUsageFragment.class.getCanonicalName();
    private boolean wifiMode;
    private boolean cellularMode;
    /**
     * Read once when the instance is created, before the constructor body runs, so the migration
     * below sees the general flag as it was stored at that moment.
     */
    private final boolean lowBandwidthGeneral = BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeResourceUri, Boolean.FALSE);
    private SwitchCompat cellularSwitch;
    private SwitchCompat wifiSwitch;

    public LowDataUsageFragment() {
        // Migration example: general true, Wi-Fi false and cellular false become Wi-Fi true,
        // cellular true and general false, so a later construction takes the else branch and reads
        // the per-network flags.
        if (lowBandwidthGeneral) {
            // Carry the general setting over to both network-specific settings, then clear it
            BaseScreenFragment.getContactManager().setPreference(AppConstants.lowBandwidthModeWifiResourceUri, String.valueOf(true));
            BaseScreenFragment.getContactManager().setPreference(AppConstants.lowBandwidthModeCellularResourceUri, String.valueOf(true));
            BaseScreenFragment.getContactManager().setPreference(AppConstants.lowBandwidthModeResourceUri, String.valueOf(false));
            setWifiMode(true);
            wifiMode = true;
            cellularMode = true;
        } else {
            // A missing preference defaults to false, so low-bandwidth mode stays off for a
            // network until it is enabled.
            wifiMode = BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, Boolean.FALSE);
            cellularMode = BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeCellularResourceUri, Boolean.FALSE);
        }

        AppLogger.logWarning(TAG, "mLowBandwidthSettingsGeneral:  " + lowBandwidthGeneral);
        AppLogger.logWarning(TAG, "mLowBandwidthSettingsWiFi:     " + wifiMode);
        AppLogger.logWarning(TAG, "mLowBandwidthSettingsCellular: " + cellularMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_low_data_usage, container, false);
        cellularSwitch = (SwitchCompat) view.findViewById(R.id.switch_cellular);
        wifiSwitch = (SwitchCompat) view.findViewById(R.id.switch_wi_fi);
        // The switches are set before their listeners are attached, so loading the stored state
        // neither writes preferences nor calls onNetChange.
        wifiSwitch.setChecked(wifiMode);
        cellularSwitch.setChecked(cellularMode);

        final CompoundButton.OnCheckedChangeListener wiFiModeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWifiModeChanged(isChecked);
            }
        };

        final CompoundButton.OnCheckedChangeListener cellularModeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCellularModeChanged(isChecked);
            }
        };

        cellularSwitch.setOnCheckedChangeListener(cellularModeListener);
        wifiSwitch.setOnCheckedChangeListener(wiFiModeListener);

        return view;
    }

    private void onCellularModeChanged(boolean isChecked) {
        AppLogger.logWarning(TAG, " !!!! Cellular mode " + isChecked);
        setCellularMode(isChecked);
        // The preference is written before this call, so anything that reads it while onNetChange
        // runs sees the new value.
        ZangiWrapper.onNetChange(NetworkInfoProvider.getInstance().getNetworkInfo());
    }


    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so both switches exist here. If a stored value differs
        // from its switch, setChecked fires that switch's listener, which writes the same value
        // back and calls onNetChange.
        wifiMode = BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeWifiResourceUri, Boolean.FALSE);
        cellularMode = BaseScreenFragment.getContactManager().getBooleanPreference(AppConstants.lowBandwidthModeCellularResourceUri, Boolean.FALSE);
        cellularSwitch.setChecked(cellularMode);
        wifiSwitch.setChecked(wifiMode);
    }

    private void onWifiModeChanged(boolean isChecked) {
        AppLogger.logWarning(TAG, " !!!! WiFi mode " + isChecked);
        setWifiMode(isChecked);
        ZangiWrapper.onNetChange(NetworkInfoProvider.getInstance().getNetworkInfo());
    }

    /**
     * Writes the preference as "true" or "false" and keeps the field in step; the switch itself is
     * not moved here.
     */
    public void setWifiMode(boolean wifiMode) {
        AppLogger.logWarning(TAG, " !!!! set WiFi mode " + wifiMode);
        BaseScreenFragment.getContactManager().setPreference(AppConstants.lowBandwidthModeWifiResourceUri, String.valueOf(wifiMode));
        this.wifiMode = wifiMode;
    }

    public void setCellularMode(boolean cellularMode) {
        AppLogger.logWarning(TAG, " !!!! set Cellular mode " + cellularMode);
        BaseScreenFragment.getContactManager().setPreference(AppConstants.lowBandwidthModeCellularResourceUri, String.valueOf(cellularMode));
        this.cellularMode = cellularMode;
    }
}
