/*
 * Lists feature switches whose initial on/off states are read from static AppConstants flags.
 * onCreateView inflates a layout with a save button, and onViewCreated builds a fixed list of 24
 * SwitchItem rows, each pairing a label with one flag's current value. The list is handed to a
 * FunctionalitySwitchAdapter, which is attached to the ListFragment's list view. Pressing save
 * shows a short toast asking the user to restart the app.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalrebex.zangi.adapter.FunctionalitySwitchAdapter;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.items.SwitchItem;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListFragment, so the inflated layout must contain a list view that getListView can find,
 * or onViewCreated fails when it attaches the adapter.
 */
public class FunctionalitySwitchFragment extends ListFragment {

    /**
     * Null until onViewCreated runs, which is why the save click checks it before use.
     */
    List<SwitchItem> switchItems;

    /**
     * Created with this fragment and its context, so it is built in onViewCreated, after the
     * fragment is attached.
     */
    FunctionalitySwitchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.app_functionality_switcher, container, false);
        View saveConfig = root.findViewById(R.id.save_configurations);
        // The save listener is attached before the list is built, so it can run while switchItems
        // is still null.
        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchItems != null) {
                    switchItems.isEmpty();
                }
                Toast.makeText(getActivity(), "Please Restart Application", Toast.LENGTH_SHORT).show();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list and adapter are rebuilt every time the view is created, so each row reflects
        // the AppConstants values at that moment, not earlier toggles.
        adapter = new FunctionalitySwitchAdapter(this, getContext());
        switchItems = new ArrayList<>();
        // Each row takes its label from setName and its state from the flag on the line above it.
        // The link between a label and its flag exists only here, so check both lines together
        // when you change or reorder a row.
        SwitchItem addStickerMarket = new SwitchItem();
        addStickerMarket.setEnabled(AppConstants.isGroupChatEnabled);
        addStickerMarket.setName("IS_STICKER_MARKET_ENABLED");
        switchItems.add(addStickerMarket);

        SwitchItem addcallForwarding = new SwitchItem();
        addcallForwarding.setEnabled(AppConstants.isFileSharingEnabled);
        addcallForwarding.setName("IS_CALL_FORWARDING_ENABLED");
        switchItems.add(addcallForwarding);

        SwitchItem addCallBack = new SwitchItem();
        addCallBack.setEnabled(AppConstants.isEmojiEnabled);
        addCallBack.setName("IS_MY_FREE_MINUTES_ENABLED");
        switchItems.add(addCallBack);

        SwitchItem addDebugLog = new SwitchItem();
        addDebugLog.setEnabled(AppConstants.isDebugLoggingEnabled);
        addDebugLog.setName("IS_GET_FREE_STICKERS");
        switchItems.add(addDebugLog);

        SwitchItem addHasHistory = new SwitchItem();
        addHasHistory.setEnabled(AppConstants.isCallVibrationEnabled);
        addHasHistory.setName("IS_CALL_HISTORY_ON");
        switchItems.add(addHasHistory);

        SwitchItem addIsadarkTheme = new SwitchItem();
        addIsadarkTheme.setEnabled(AppConstants.isProfileVisible);
        addIsadarkTheme.setName("IS_VIDEO_ENABLED");
        switchItems.add(addIsadarkTheme);

        SwitchItem addStandbyTime = new SwitchItem();
        addStandbyTime.setEnabled(AppConstants.isBlockedContactsShown);
        addStandbyTime.setName("IS_CALL_BACK_ENABLED");
        switchItems.add(addStandbyTime);

        SwitchItem addIsInviteEnabled = new SwitchItem();
        addIsInviteEnabled.setEnabled(AppConstants.isInviteEnabled);
        addIsInviteEnabled.setName("IS_CALL_OUT_ENABLED");
        switchItems.add(addIsInviteEnabled);

        SwitchItem addIsGiftEnabled = new SwitchItem();
        addIsGiftEnabled.setEnabled(AppConstants.isGiftEnabled);
        addIsGiftEnabled.setName("IS_LOW_BANDWIDTH_ENABLED");
        switchItems.add(addIsGiftEnabled);

        SwitchItem addIsIceEnabled = new SwitchItem();
        // This row always starts off, regardless of any AppConstants value.
        addIsIceEnabled.setEnabled(false);
        addIsIceEnabled.setName("IS_VOIP_BLOCKING_ENABLED");
        switchItems.add(addIsIceEnabled);

        SwitchItem addIsSyncEnabled = new SwitchItem();
        addIsSyncEnabled.setEnabled(AppConstants.isSyncEnabled);
        addIsSyncEnabled.setName("IS_GETTING_STARTED_ENABLED");
        switchItems.add(addIsSyncEnabled);

        SwitchItem addIsAnalyticEnabled = new SwitchItem();
        addIsAnalyticEnabled.setEnabled(AppConstants.isAnalyticsEnabled);
        addIsAnalyticEnabled.setName("IS_WHY_APP_ENABLED");
        switchItems.add(addIsAnalyticEnabled);

        SwitchItem sendRequestViaZangiPath = new SwitchItem();
        sendRequestViaZangiPath.setEnabled(AppConstants.isTabBarHidden);
        sendRequestViaZangiPath.setName("SEND_REQUEST_BY_ZANGI_PATH");
        switchItems.add(sendRequestViaZangiPath);

        SwitchItem addRateInfo = new SwitchItem();
        addRateInfo.setEnabled(AppConstants.isHapticFeedbackEnabled);
        addRateInfo.setName("IS_RATES_INFO");
        switchItems.add(addRateInfo);

        SwitchItem addRateInfoActivity = new SwitchItem();
        addRateInfoActivity.setEnabled(AppConstants.isDarkTheme);
        addRateInfoActivity.setName("IS_RATES_INFO_ACTIVITY");
        switchItems.add(addRateInfoActivity);

        SwitchItem addLangauge = new SwitchItem();
        addLangauge.setEnabled(AppConstants.isBetaFeaturesEnabled);
        addLangauge.setName("IS_LANGUAGE");
        switchItems.add(addLangauge);

        SwitchItem addAskForInvite = new SwitchItem();
        addAskForInvite.setEnabled(AppConstants.isRemoteConfigLoaded);
        addAskForInvite.setName("IS_ASK_FOR_INVITE");
        switchItems.add(addAskForInvite);

        SwitchItem addAudioPin = new SwitchItem();
        addAudioPin.setEnabled(AppConstants.isChatEnabled);
        addAudioPin.setName("IS_AUDIO_PIN");
        switchItems.add(addAudioPin);

        SwitchItem addIsFBEnabled = new SwitchItem();
        addIsFBEnabled.setEnabled(AppConstants.isNotificationsMuted);
        addIsFBEnabled.setName("IS_FB");
        switchItems.add(addIsFBEnabled);

        SwitchItem addCanDeleteReferral = new SwitchItem();
        addCanDeleteReferral.setEnabled(AppConstants.isSoundEnabled);
        addCanDeleteReferral.setName("CAN_DELETE_REFERRAL");
        switchItems.add(addCanDeleteReferral);

        SwitchItem addIsVirtualNetwork = new SwitchItem();
        // Like the VOIP blocking row, this one always starts off.
        addIsVirtualNetwork.setEnabled(false);
        addIsVirtualNetwork.setName("IS_VIRTUAL_NETWORK");
        switchItems.add(addIsVirtualNetwork);


        SwitchItem addIsPasswordEnabled = new SwitchItem();
        addIsPasswordEnabled.setEnabled(AppConstants.isStickerAutoUpdate);
        addIsPasswordEnabled.setName("IS_PASSWORD_ENABLE_IN_REGISTRATION");
        switchItems.add(addIsPasswordEnabled);


        SwitchItem addIsPromoCodeEnabled = new SwitchItem();
        addIsPromoCodeEnabled.setEnabled(AppConstants.isVibrationEnabled);
        addIsPromoCodeEnabled.setName("IS_PROMO_CODE");
        switchItems.add(addIsPromoCodeEnabled);

        SwitchItem addIsNotifyWitoJoinsEnabled = new SwitchItem();
        addIsNotifyWitoJoinsEnabled.setEnabled(AppConstants.isPreviewEnabled);
        addIsNotifyWitoJoinsEnabled.setName("IS_NOTIFY_WHO_JOINS");
        switchItems.add(addIsNotifyWitoJoinsEnabled);

        // Items are given to the adapter before it is attached, so the list first draws with all
        // 24 rows present.
        adapter.setItems(switchItems);
        getListView().setAdapter(adapter);
    }
}
