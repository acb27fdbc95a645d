/*
 * Holds the app's process-wide settings and identifiers as public static fields: feature and
 * preference flags, request and notification ids, names for intent actions, extras and stored
 * keys, resource URIs, and one compiled email pattern. Only the three key strings and emailPattern
 * are final. Any code can reassign every other field at runtime, so an initializer here is only
 * the value a field has when the class loads. No field is derived from another, so fields with
 * similar names, such as chatIsEnabled and isChatEnabled, are separate flags that must each be set
 * on their own.
 */
package com.zalrebex.zangi.core.util;

import java.util.regex.Pattern;

/**
 * Every member is static and nothing is computed at load beyond the field initializers, so code
 * reads and writes fields as AppConstants.name without making an instance.
 */
public class AppConstants {

    /**
     * Starts true and keeps whatever value code last assigned; isChatEnabled further down is a
     * different field, so changing one leaves the other as it was.
     */
    public static boolean chatIsEnabled = true;

    public static boolean isEnableMuteAllNotifications = false;

    /**
     * Starts true, while isSoundEnabled further down starts false; they are independent fields
     * with different defaults.
     */
    public static boolean soundNotificationIsEnabled = true;

    public static boolean vibrationNotificationIsEnabled = true;

    public static boolean showNotificationPreviewIsEnabled = true;

    public static boolean autoDownloadIsEnabled = true;

    public static boolean geoLocationSharingIsEnabled = false;

    public static boolean contactsSynchronizationIsEnabled = true;

    /**
     * Starts false, while isVideoCallEnabled and isVideoEnabled start true; code that checks one
     * of these will not see changes made to the others.
     */
    public static boolean videoCallingIsEnabled = false;

    public static boolean isStickerPanelVisible = false;

    public static boolean isRateDialogShowed = true;

    public static boolean isBackgroundSyncRuning = false;

    public static boolean isPushEnabled = true;

    public static boolean isNightModeEnabled = false;

    public static boolean isOnlineIsHidden = false;

    /**
     * Starts true, while isReadReceiptsEnabled further down starts false; typingIndicatorIsEnabled
     * and isTypingIndicatorEnabled differ the same way.
     */
    public static boolean readReceiptsIsEnabled = true;

    public static boolean typingIndicatorIsEnabled = true;

    public static boolean isSecondaryFlagSet = false;

    /**
     * Starts true, and static fields are rebuilt with each new process, so it is true again at
     * every process start until code clears it.
     */
    public static boolean isFirstApplicationRunAfterInstalation = true;

    /**
     * Android matches request codes by value, so this 1001 stays distinguishable from requestCode
     * (1000) wherever both reach the same result handler.
     */
    public static int pauseRequestCode = 1001;

    public static boolean isLowBandvidthMode = false;

    public static boolean isQuickChatEnabled = true;

    public static boolean isWiFiOnly = true;

    /**
     * Holds 0 until code assigns it; like every static here, its value is lost when the process
     * ends unless other code stores it.
     */
    public static long lastApplicationRunDate = 0;

    public static boolean recentGroupsEnabled = true;

    public static boolean callRecordingIsEnabled = true;

    public static boolean shareFilesIsEnabled = false;

    public static boolean stickersContentIsEnabled = true;

    public static boolean talkBackModeIsEnabled = true;

    public static boolean shareContactIsEnabled = true;

    /**
     * Starts false, while isInviteEnabled in the flag block starts true; the two are separate
     * fields.
     */
    public static boolean inviteIsEnabled = false;

    public static boolean giftIsEnabled = true;

    public static boolean themesIsEnabled = true;

    public static boolean restoreSettingsIsEnabled = true;

    public static boolean voiceMessagesIsEnabled = false;

    public static boolean blockContactIsEnabled = false;

    public static boolean backupAtGoogleDriveIsEnabled = true;

    public static boolean saveReceivedMediaToDeviceIsEnabled = true;

    public static boolean automaticStickerUpdatesIsEnabled = false;

    public static boolean isPinCodeActivated = false;

    public static boolean showHideBottomPanelIsEnabled = false;

    public static boolean isReplyMessageEnabled = true;

    public static boolean isCallAlertEnabled = true;

    public static boolean isSnapLink = true;

    public static boolean isAutoScroll = true;

    public static boolean isFullBackupFile = true;

    public static boolean isMediaSettingsShow = true;

    public static boolean isExportMessages = true;

    public static boolean isAdditionalFeatureEnabled = true;

    /**
     * These final strings are compile-time constants, so the Java compiler copies their values
     * into every class that reads them; a changed value takes effect only in classes recompiled
     * afterwards.
     */
    public static final String awsAccessKeyId = "YOUR_AWS_ACCESS_KEY_ID";
    public static final String awsSecretKey = "YOUR_AWS_SECRET_KEY";
    public static final String rsaPublicKey = "YOUR_RSA_PUBLIC_KEY";

    public static final Pattern emailPattern = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    /**
     * A plain literal rather than a string resource, so this title does not change with the device
     * language.
     */
    public static String missedCallsTitle = "MISSED CALLS";
    /**
     * The ids 4004, 4005 and 4114 are distinct. Android's NotificationManager replaces a shown
     * notification that has the same id and tag, so giving two kinds of notification one value
     * would let one overwrite the other.
     */
    public static int missedCallNotificationId = 4004;
    public static int callNotificationId = 4005;
    public static int messageNotificationId = 4114;

    /**
     * Values below use a dotted, package-style prefix, Android's usual way to keep app-specific
     * action and extra names from clashing with those of other apps. A sender and a receiver match
     * only when both use exactly the same string.
     */
    public static String unreadMsgAction = "com.pcglobalco.bingotelapp.unreadMsg";
    public static String callingAction = "com.pcglobalco.bingotelapp.CALLING_ACTION";
    public static String stickersGroupIdKey = "STICKERS_GROUP_ID";
    public static String hideMsgNotificationFromMissedAction = "com.pcglobalco.bingotelapp.HIDE_MSG_NOTIFICATION_FROM_MISSED";
    public static String hideMsgNotificationAction = "com.pcglobalco.bingotelapp.HIDE_MSG_NOTIFICATION";
    public static String hideCallNotificationAction = "com.pcglobalco.bingotelapp.HIDE_CALL_NOTIFICATION";
    public static String callingActionDisplayName = "com.pcglobalco.bingotelapp.CALLING_ACTION_DISPLAY_NAME";
    public static String callingActionDisplayEmail = "com.pcglobalco.bingotelapp.CALLING_ACTION_DISPLAY_EMAIL";

    public static String rateShareInviteScreenState = "com.pcglobalco.bingotelapp.RATE_SHARE_INVITE_SCREEN_STATE";
    public static String rateShareInviteLastTime = "com.pcglobalco.bingotelapp.RATE_SHARE_INVITE_LAST_TIME";
    public static String rateShareInviteLaterIncrement = "com.pcglobalco.bingotelapp.RATE_SHARE_INVITE_LATER_INCREMENT";

    public static String callScreenAction = "com.pcglobalco.bingotelapp.callScreen";

    public static String keyboardHeightKey = "KEYBOARD_HEIGHT";
    public static String quickChatEnableKey = "QUICK_CHAT_ENABLE";
    public static String switchToLeftKey = "SWITCH_TO_LEFT";
    public static String joinPushKey = "JOIN_PUSH";
    public static String lastSyncTimeKey = "lastSyncTime";
    public static String syncDoneKey = "SyncDone";
    public static String syncingKey = "Syncing";
    public static String forSmsKey = "forSMS";
    public static String forSmsAddToChatKey = "forSMSaddtochat";
    /**
     * A fully qualified class name held as text; the compiler does not check it, so moving or
     * renaming that class leaves this value pointing at nothing.
     */
    public static String recentGroupClassName = "com.zalrebex.zangi.core.model.recent.ZangiRecentGroup";
    public static String pinCodeFromSmsAction = "com.pcglobalco.bingotelapp.pin_code_from_sms";

    public static String chatSettingsSoundKey = "CHAT_SETTINGS_SOUND";
    public static String chatNotificationSoundKey = "CHAT_NOTIFICATION_SOUND";
    public static String currentTabAction = "com.pcglobalco.bingotelapp.CURRENT_TAB";
    public static String turnOnLocalVideoAction = "com.pcglobalco.bingotelapp.TURN_ON_LOCAL_VIDEO";
    /**
     * Differs from countryItemClickAction only by the AFTER_ part, which keeps the two actions
     * distinct.
     */
    public static String afterCountryItemClickAction = "com.pcglobalco.bingotelapp.AFTER_COUNTRY_ITEM_CKICK";
    public static String countryItemClickAction = "com.pcglobalco.bingotelapp.COUNTRY_ITEM_CKICK";

    public static String locationLatitudeKey = "LOCATION_LATITUDE";
    /**
     * Matching uses the string value, not the field name. The field can be renamed freely, but the
     * value must stay exactly as written for senders and readers to keep matching.
     */
    public static String locationLongitudeKey = "LOCATION_LONGTITUDE";


    public static String showChatInVideoCallAction = "com.pcglobalco.bingotelapp.SHOW_CHAT_IN_VIDEO_CALL";
    public static String tabChangedAction = "com.pcglobalco.bingotelapp.TAB_CHANGED";
    public static String missedPushNotifyAction = "com.pcglobalco.bingotelapp.MISSED_PUSH_NOTIFY";
    public static String missedCallDisplayNumberAction = "com.pcglobalco.bingotelapp.MISSED_CALL_DISPLAY_NUMBER";
    public static String missedCallAliasNumberAction = "com.pcglobalco.bingotelapp.MISSED_CALL_ALIAS_NUMBER";
    /**
     * Unlike most values here, these two carry no package prefix; they differ only by the _ACTION
     * suffix.
     */
    public static String callVideoKey = "CAll_VIDEO";
    public static String callVideoAction = "CAll_VIDEO_ACTION";
    public static String currentCountryKey = "CURRENT_COUNTRY";
    public static String zangiAction = "com.pcglobalco.bingotelapp.zangiAction";
    public static String firstLoginSuccessKey = "FIRST_LOGIN_SUCCSES";
    public static String sentGiftCountKey = "SANDED_GIFT_COUNT";
    public static String phoneNumberFromEditTextKey = "PHONE_NUMBER_FROM_EDIT_TEXT";
    public static String missedCallMapKey = "MISSED_CALL_MAP";
    public static String hashMapInPreferenceKey = "HASH_MAP_IN_PREFERANCE";
    public static String hashMapFromPreferenceKey = "HASH_MAP_FROM_PREFERANCE";

    public static String stickerFeaturedBucketCompleteAction = "com.pcglobalco.bingotelapp.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String stickerBucketReadyAction = "com.pcglobalco.bingotelapp.STICKER_BUCKET_IS_READY";
    public static String stickerBucketFailedAction = "com.pcglobalco.bingotelapp.STICKER_BUCKET_IS_FAILED";
    public static String updateViewAfterDownloadAction = "com.pcglobalco.bingotelapp.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String downloadedBucketIdKey = "com.pcglobalco.bingotelapp.DOWNLOADED_BUCKET_ID";
    public static String stickerDownloadBroadcastAction = "com.pcglobalco.bingotelapp.sticker_download_broadcast";
    public static String updateRecentStickerListAction = "com.pcglobalco.bingotelapp.UPDATE_RECENT_STICKER_LIST";
    public static String addNewRecentStickerAction = "com.pcglobalco.bingotelapp.ADD_NEW_RECENT_STICKER";

    public static String bucketRedownloadShownKey = "BUCKET_REDOWNLOAD_SHOWN";
    public static String stickerBucketPurchasedAction = "com.pcglobalco.bingotelapp.STICKER_BUCKET_PURCHASED";
    public static String purchasedBucketIdKey = "com.pcglobalco.bingotelapp.PURCHASED_BUCKET_ID";
    public static String forwardMessageObjectKey = "com.pcglobalco.bingotelapp.FORWARD_MESSAGE_OBJECT";
    public static String forwardMessageObjectsKey = "com.pcglobalco.bingotelapp.FORWARD_MESSAGE_OBJECTS";
    public static String forwardMessageObjectIdsListKey = "com.pcglobalco.bingotelapp.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String forwardMessageTitleKey = "com.pcglobalco.bingotelapp.FORWARD_MESSAGE_TITLE";
    public static String currentJidFromQuickChatKey = "com.pcglobalco.bingotelapp.CURRENTJID_FROM_QUICK_CHAT";

    public static String languageCodeKey = "com.pcglobalco.bingotelapp.LANGUAGE_CODE";
    public static String stickerCountryCodeKey = "com.pcglobalco.bingotelapp.STICKER_COUNTRY_CODE";

    public static String isLanguageChangeKey = "com.pcglobalco.bingotelapp.IS_LANGUAGE_CHANGE";

    public static String loadOnlyNotZangiContactsAction = "com.pcglobalco.bingotelapp.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    public static String minInvitationCountKey = "com.pcglobalco.bingotelapp.MIN_INVITATION_COUNT";

    public static String invitationGiftCodeKey = "com.pcglobalco.bingotelapp.INVITATION_GIFT_CODE";
    public static String invitationGiftMessageIdKey = "com.pcglobalco.bingotelapp.INVITATION_GIFT_MESSAGE_ID";

    public static String sharingStickerIdKey = "com.pcglobalco.bingotelapp.SHARING_STICKER_ID";
    public static String stickerShareAvailableAction = "com.pcglobalco.bingotelapp.STICKER_SHARE_AVAILABLE";
    public static String stickerInviteAvailableAction = "com.pcglobalco.bingotelapp.STICKER_INVITE_AVAILABLE";
    public static String callBackCallOutReceiverAction = "com.pcglobalco.bingotelapp.CALL_BACK_CALL_OUT_RECIVER";

    public static String callBackCallOutEventAction = "com.pcglobalco.bingotelapp.CALL_BACK_CALL_OUT_EVENT";
    public static String getRatesInfoNumberKey = "com.pcglobalco.bingotelapp.GET_RATES_INFO_NUMBER";
    /**
     * Holds the same text as CURRENCY_CODE_VALUE near the end of the class. Strings compared with
     * equals treat the two alike, so either field names the same key.
     */
    public static String currencyCodeValueKey = "com.pcglobalco.bingotelapp.CURRENCY_CODE_VALUE";

    public static String thumbnailDownloadCompleteAction = "com.pcglobalco.bingotelapp.THUMBNAIL_DOWNLOAD_COMLETE";
    public static String backgroundsVersionAction = "com.pcglobalco.bingotelapp.BACKGROUNDS_VERSION";
    public static String backgroundsVersionValueKey = "com.pcglobalco.bingotelapp.BACKGROUNDS_VERSION_VALUE";
    public static String backgroundsVersionLocaleValueKey = "com.pcglobalco.bingotelapp.BACKGROUNDS_VERSION_LOCALE_VALUE";

    public static String userPhoneNumberForMediaKey = "com.pcglobalco.bingotelapp.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String zangiFileMessagesArrayKey = "com.pcglobalco.bingotelapp.ZANGI_FILE_MESSAGES_ARRAY";

    public static String isFromSharedMediaKey = "com.pcglobalco.bingotelapp.IS_FROM_SHARED_MEDIA";
    public static String pagerAdapterPositionKey = "com.pcglobalco.bingotelapp.PADGER_ADAPTER_POSITION";
    public static String userIndividualBackgroundKey = "com.pcglobalco.bingotelapp.USER_INDIVIDUAL_BACKGROUND";

    public static String lowBandwidthModeResourceUri = "android.resource://com.pcglobalco.bingotelapp/TURN_ON_LOW_BANDWIDTH_MODE";

    public static String lowBandwidthModeWifiResourceUri = "android.resource://com.pcglobalco.bingotelapp/TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    public static String lowBandwidthModeCellularResourceUri = "android.resource://com.pcglobalco.bingotelapp/TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String voipBlockingResourceUri = "android.resource://com.pcglobalco.bingotelapp/TURN_ON_VOIP_BLOCKING";

    public static String isFacebookShareCompleteForStickerKey = "com.pcglobalco.bingotelapp.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";

    public static boolean isStickerSharingEnabled = true;

    /*
     * Flags read by the feature code. FunctionalitySwitchFragment shows what each one switches
     * (its switch name is given after the field); the defaults turn on the features the app has.
     */
    public static boolean isGroupChatEnabled = true;        // IS_STICKER_MARKET_ENABLED
    public static boolean isFileSharingEnabled = false;     // IS_CALL_FORWARDING_ENABLED
    public static boolean isEmojiEnabled = true;            // IS_MY_FREE_MINUTES_ENABLED
    public static boolean isDebugLoggingEnabled = true;     // IS_GET_FREE_STICKERS
    public static boolean isCallVibrationEnabled = true;    // IS_CALL_HISTORY_ON
    public static boolean isProfileVisible = true;          // IS_VIDEO_ENABLED
    public static boolean isBlockedContactsShown = true;    // IS_CALL_BACK_ENABLED
    public static boolean isInviteEnabled = true;           // IS_CALL_OUT_ENABLED
    public static boolean isGiftEnabled = true;             // IS_LOW_BANDWIDTH_ENABLED
    public static boolean isSyncEnabled = true;             // IS_GETTING_STARTED_ENABLED
    public static boolean isAnalyticsEnabled = true;        // IS_WHY_APP_ENABLED
    /**
     * One of five flags in this block that start false, together with isFileSharingEnabled,
     * isNotificationsMuted, isSoundEnabled and isStickerAutoUpdate; the other seventeen start
     * true.
     */
    public static boolean isTabBarHidden = false;           // SEND_REQUEST_BY_ZANGI_PATH: plain Basic credential, REGISTER3, no thumbnail in file messages
    public static boolean isHapticFeedbackEnabled = true;   // IS_RATES_INFO
    public static boolean isDarkTheme = true;               // IS_RATES_INFO_ACTIVITY
    public static boolean isBetaFeaturesEnabled = true;     // IS_LANGUAGE
    public static boolean isRemoteConfigLoaded = true;      // IS_ASK_FOR_INVITE
    public static boolean isChatEnabled = true;             // IS_AUDIO_PIN
    public static boolean isNotificationsMuted = false;     // IS_FB
    public static boolean isSoundEnabled = false;           // CAN_DELETE_REFERRAL
    public static boolean isStickerAutoUpdate = false;      // IS_PASSWORD_ENABLE_IN_REGISTRATION: forces password sign-in
    public static boolean isVibrationEnabled = true;        // IS_PROMO_CODE
    public static boolean isPreviewEnabled = true;          // IS_NOTIFY_WHO_JOINS

    /** Server requests carry x-access-number/x-access-token instead of Basic credentials, and lost sessions are not re-registered. */
    public static boolean isReadReceiptsEnabled = false;
    /** Server requests go over HTTPS only. */
    public static boolean isTypingIndicatorEnabled = false;
    /** In-app purchases (billing helper, buy-credit screen). */
    public static boolean isVideoCallEnabled = true;
    /** Outgoing and in-call screens build their video views. */
    public static boolean isVideoEnabled = true;
    /**
     * Separate from isVideoCallEnabled and isVideoEnabled above; assigning any one of the three
     * changes neither of the others.
     */
    public static boolean videoCallDefault = true;
    /** End-to-end encryption of one-to-one messages and files. */
    public static boolean E2E_SUPPORTED = true;
    /**
     * E2E_SUPPORTED, E2E_ENABLED and isEncryptionEnabled are three independent fields that all
     * start true; turning one off leaves the other two as they are.
     */
    public static boolean E2E_ENABLED = true;
    public static boolean isEncryptionEnabled = true;
    /** The user's own chat ("You") may be opened and forwarded to. */
    public static boolean IS_BACKUP_ENABLED = true;
    /**
     * Kept apart from IS_BACKUP_ENABLED above and from backupAtGoogleDriveIsEnabled; each of the
     * three holds its own value.
     */
    public static boolean isBackupEnabled = true;
    /** Dialogs after a failed callback request (buy credit / invite). */
    public static boolean isAutoDownloadEnabled = true;
    /** Emoji panel pages: GIFs, recent stickers, the settings tab. */
    public static boolean isSecureModeEnabled = true;
    /**
     * Starts true, while contactsSynchronizationIsEnabled and isSyncEnabled are separate fields;
     * setting this one does not touch them.
     */
    public static boolean isContactSyncEnabled = true;
    /**
     * Independent of callRecordingIsEnabled near the top, although both start true.
     */
    public static boolean isCallRecordingEnabled = true;
    /** The send-contact button of the attachment menu. */
    public static boolean isSwipeToReplyEnabled = true;
    /** The account password row opens password reset. */
    public static boolean isThemeEnabled = true;
    /**
     * Starts false, and no other field here is tied to it.
     */
    public static boolean isMaintenance = false;
    /** Raw media bytes ride along with a sent message. */
    public static boolean sendMediaBytes = false;
    /** Set from the latest permission check; screens set their own first-run flag. */
    public static boolean isFirstLaunch = false;
    /**
     * A separate field from isFirstLaunch. Writing one does not update the other, so each reader
     * sees only what was last assigned to the field it reads.
     */
    public static boolean IS_FIRST_LAUNCH = false;
    /** SystemClock.elapsedRealtime() of the last screen launch, to drop double taps. */
    public static long lastLaunchTime = 0;
    /** Id of the built-in sticker pack (its assets are keyed 1000_...). */
    public static int requestCode = 1000;
    /**
     * Same text as currencyCodeValueKey. Both are non-final, so reassigning one leaves the other
     * holding the old string.
     */
    public static String CURRENCY_CODE_VALUE = "com.pcglobalco.bingotelapp.CURRENCY_CODE_VALUE";
    /**
     * Uses the same package-style prefix as the other action names, so a receiver matches it only
     * by this exact value.
     */
    public static String downloadCompleteAction = "com.pcglobalco.bingotelapp.DOWNLOAD_COMPLETE";
    /** Folder under Pictures where received media is saved. */
    public static String appFolderName = "bingotelapp";
}
