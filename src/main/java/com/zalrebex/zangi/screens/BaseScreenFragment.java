package com.zalrebex.zangi.screens;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.FontScaleSizeAdapter;
import com.zalrebex.zangi.adapter.MuteListAdapter;
import com.zalrebex.zangi.core.audio.CallHelper;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.mute.MuteItem.MuteType;
import com.zalrebex.zangi.core.model.recent.RecentChat;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.AccountService;
import com.zalrebex.zangi.core.services.BadgeService;
import com.zalrebex.zangi.core.services.ConversationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.services.SignalingService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.enums.ContactListMode;
import com.zalrebex.zangi.items.FontScaleItem;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.items.MuteItem;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.contacts.MultiSelectFragment;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.screens.utils.LetterImageLoader;
import com.zalrebex.zangi.services.ActivityNavigator;
import com.zalrebex.zangi.services.VoiceMessageService;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.zalrebex.zangi.utils.DateFormatter;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class BaseScreenFragment extends Fragment {
    private static String TAG = BaseScreenFragment.class.getCanonicalName();

    public final static Object lock = new Object();
    /**
     * Static, so it holds the last screen set by any fragment instance.
     */
    protected static ScreenId currentScreen;

    protected String email;

    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True between onSaveInstanceState and the next onResume or onViewStateRestored.
     */
    private boolean stateSaved = false;

    protected static Boolean sFlag = false;
    public static Toast toast;
    private static CountDownTimer countDownTimer = null;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in int arithmetic before it is widened to
     * long.
     */
    protected static long oneDayMillis = (24 * 60 * 60 * 1000);

    protected BaseScreenFragment() {
    }

    /**
     * Check if a given android.content.Context is on a large screen device
     */
    public boolean isTablet(Context context) {
        // 4 is the SCREENLAYOUT_SIZE_XLARGE value. Large and xlarge layouts both count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private boolean destroyed = false;

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }

    public static enum ScreenId {
        ABOUT_T, AV_QUEUE_T, CHAT_T, CHAT_WITH_T, CHAT_QUEUE_T,
        CODECS_T, CODERETRIVE_T, CONTACTS_T, CONVERSATION_T, COUNTRY_T,
        DIALER_T, DIFFERENT_T, EDITCONTACT_T, FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T, GET_CODE_T, HOME_T, GET_CODE_ERROR, HOME_T1, HAWK_T, IDENTITY_T,
        INTERCEPT_CALL_T, GENERAL_T, MESSAGING_T, MORE_T,
        ROAMING, EDITROAMING, ADD_ROAMING, NATT_T, NETWORK_T, PRESENCE_T,
        QOS_T, SETTINGS_T, SETTINGS1_T, SETUPSPLASH_T, SIGN_T, CHAT_SETTING_T,
        CHAT_SETTINGS_T, SECURITY_T, SPLASH_T, PROFILE_T, XMPP_CHAT_T,
        TAB_RECENT_T, TAB_CONTACTS, TAB_HISTORY_T, TAB_INFO_T, TAB_ONLINE, TAB_MESSAGES_T, TAB_SMS_T,
        ADD_CONTACT_NEW, AV_UTILS, CALL_TRYING, VIDEO_CALL, INCOMING_CALL, OUTGOING_CALL, IN_CALL, SIGN_IN, PROXITI_BASE,
        ZNAGI_MESSAGE_DIALOG, USER_PROMOTIONS, RATE_GET_FRAGMENT, GETTING_STARTED_FRAGMENT, BALANCE_FRAGMENT, AV_T, STICKER_GRID_VIEW,
        MY_FREE_MINUTES, FREE_MINUTES_LIST, SHARE_FACEBOOK, BASE_AV_CALL_SCREEN,
        VERIFY_FIRST_LOGIN, JOIN_ZANGI, FORGOT_PASS, GROUP_CHAT, RESET_PASS, USER_NUMBER, SCREEN_VERIFY_NUMBER,
        USER_NUMBER_FORGOT_PASS, SMILE_GRID, FILE_TANS_FRAGMENT, FREE_MINUTES_INFO_FRAGMENT, ENTER_PIN_FRAGMENT,
        STICKERS_LIST, STICKERS_PREVIEW, SCREEN_BUSY, SCREEN_UNAVAILABLE, THUMBNAIL_GALLERRY_FRAGMENT,
        VIDEO_THUMBNAIL_GALLERRY_FRAGMENT, IMAGE_SEND_FRAGMENT, MULTISELECT_LIST, R_SH_IN_RATE,
        R_SH_IN_SHARE, R_SH_IN_INVITE, STICKER_SHARE, RATES_FRAGMENT, SHARED_MEDIA_FRAGMENT, ABOUT_CREDIT, BALANCE_TRANSFER
    }

    public void setCurrentScreen(ScreenId screen) {
        currentScreen = screen;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public static ActivityNavigator getNavigator() {
        return (Engine.getInstance().getNavigator());
    }

    protected static VoiceMessageService getSessionService() {
        return Engine.getInstance().getRecordService();
    }

    protected static StickerService getAccountService() {
        return Engine.getInstance().getServicesW();
    }

    public static ScreenId getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Back is ignored after onSaveInstanceState. Fragment transactions after state is saved throw
     * IllegalStateException. The flag is cleared again in onResume and onViewStateRestored.
     */
    public void goBack() {
        if (!stateSaved && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        stateSaved = false;
    }

    protected static PreferencesService getPreferences() {
        return (Engine.getInstance().getConfigurationService());
    }

    public static DatabaseService getContactManager() {
        return (Engine.getInstance().getStorageService());
    }

    public static SignalingService getRegistrationService() {
        return (Engine.getInstance().getSignallingService());
    }

    protected static ContactService getImportService() {
        return (Engine.getInstance().getContactService());
    }

    protected ProfileService getProfileService() {
        return (Engine.getInstance().getProfileService());
    }

    protected static RecentService getSmsService() {
        return (Engine.getInstance().getRecentService());
    }

    protected static MessageService getMediaService() {
        return (Engine.getInstance().getMessagingService());
    }

    protected static BadgeService getRoomService() {
        return (Engine.getInstance().getServicesQ());
    }

    protected static AccountService getCallService() {
        return (Engine.getInstance().getServicesD());
    }

    protected static ConversationService getMuteService() {
        return (Engine.getInstance().getServicesL());
    }

    protected Engine getAppServices() {
        return (Engine.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    protected void showToastText(String message) {
        if (message == null) return;
        showToastMessage(message);
    }

    public void showToastRes(final int resId) {
        showToastResId(resId);
    }

    protected void showStatusMessage(final int resId) {
        AlertDialogs.showMessageDialog(getActivity(), resId, false);
    }

    public void showToastResId(final int resId) {
        showCustomToastRes(getActivity(), resId);
    }

    /**
     * Uses the shared static toast. The previous one is cancelled so only the latest stays on
     * screen. Failures are logged instead of thrown.
     */
    public static void showCustomToast(Context context,String text) {
        if (context == null) return;

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            TextView toastText = (TextView) layout.findViewById(R.id.toast_layout_text);
            toastText.setText(text);
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "showCustomToast error = " + e.getMessage());
        }
    }

    public static void showCustomToastRes(Context context,int resId) {
        if (context == null) return;

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);
            TextView toastText = (TextView) layout.findViewById(R.id.toast_layout_text);
            toastText.setText(resId);
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(context);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "showCustomToast error = " + e.getMessage());
        }
    }

    /**
     * Uses a local toast, so it is neither cancelled by nor cancels the shared one. A detached
     * fragment shows nothing.
     */
    public void showToastMessage(final String msg) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView toastText = (TextView) layout.findViewById(R.id.toast_layout_text);
        toastText.setText(msg);
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The block dialog can be cancelled and the unblock dialog cannot. After a confirmed block or
     * unblock, the status label switches to the opposite action.
     */
    public void showBlockDialog(final List<String> numbers, final TextView statusView) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder adb = AlertDialogs.createBuilder(getActivity());
        adb.setTitle(R.string.bloc_button);
        adb.setMessage(R.string.block_contact_info_text);
        adb.setCancelable(true);
        adb.setPositiveButton(getActivity().getString(R.string.bloc_button).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Numbers are sent with the current zip code, so the service can resolve
                        // local formats.
                        getAppServices().getServicesB().blockContacts(numbers, PhoneUtils.getZipCode());
                        statusView.setText(getActivity().getString(R.string.unblock_contact));
                    }
                });

        adb.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
        ad.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(ad);
    }

    public void showUnblockDialog(final List<String> numbers, final TextView statusView) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder adb = AlertDialogs.createBuilder(getActivity());
        adb.setTitle(R.string.unbloc_button);
        adb.setMessage(R.string.unblock_contact_text);
        adb.setCancelable(false);
        adb.setPositiveButton(getActivity().getString(R.string.unbloc_button).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getAppServices().getServicesB().unblockContacts(numbers, PhoneUtils.getZipCode());
                        statusView.setText(getActivity().getString(R.string.block_contact));
                    }
                });

        adb.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
        ad.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(ad);
    }

    /**
     * Button roles do not match their meaning. Negative sends the SMS invite, neutral opens buy
     * credit and positive cancels.
     */
    protected void showInviteDialog(final String destination, final int dialogMessage, final int dialogTitle) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(dialogTitle);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(dialogMessage));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendInviteSms(destination);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openBuyCredit();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(alertDialog);
    }

    protected void openConversation(Conversation room) {
        ConversationHolder.ActiveConversation.openConversation(room,null,null,null,false,false);
    }

    /**
     * Offers a picker when the contact has several numbers and opens the chat directly when there
     * is one. With none, nothing opens. The list is read before the phone lookup fills numbers.
     */
    protected void startChatWithContact(final ZangiContact contact) {
        final List<ZangiNumber> numbers = contact.getNumbers();
        if (numbers == null || numbers.isEmpty()) {
            ContactsHelper.fillNumbersFromPhone(getActivity(), contact);
        }
        if (numbers != null) {
            if (numbers.size() > 1) {
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact,AledtDialogAdapter.NumberFilter.ALL);
                AlertDialog.Builder bld = AlertDialogs.createBuilder(getActivity());
                bld.setTitle(R.string.send_message);
                bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        startConversationWithFlags(numbers.get(position).getNumber(), contact.getName(), contact,false,false);
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = bld.create();
                dialog.show();
                dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            } else if (numbers.size() == 1) {
                startConversationWithFlags(numbers.get(0).getNumber(), contact.getName(), contact,false,false);
            }
        }
    }

    /**
     * A null normalized number shows an invalid-number toast and stops. The conversation manager
     * is reset before opening. The chat opens in the home drawer layout when HomeActivity exists,
     * and without a host otherwise.
     */
    protected void startConversation(String dest, String alias,ZangiContact contact,boolean isGroup) {
        dest = PhoneUtils.stripPlusSign(dest, PhoneUtils.getZipCode(), false);
        AppLogger.logInfo(TAG, "!!!!!Start conversation with " + dest);
        if (dest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }

        PhoneUtils.getDisplayName();
        if (contact == null || contact.getExtId() == null) {
            contact = getContactManager().getContact(dest);
        }
        Conversation r = new Conversation();
        r.setConversationName(alias);
        r.setGroup(false);
        if (contact != null) {
            r.createSingleChatWithContact(contact, dest);
            r.addMember(contact);
        } else {
            r.createSingleChat(dest);
        }
        r.setConversationName(alias);

        ConversationHolder.ActiveConversation.resetConversation();
        HomeActivity homeActivity = HomeActivity.getInstance();
        if(homeActivity == null) {
            ConversationHolder.ActiveConversation.openConversation(r, null, null, null, false, false);
        } else {
            ConversationHolder.ActiveConversation.openConversation(r, homeActivity, R.id.drawer_layout, null, false, false);
        }
    }

    /**
     * Unlike startConversation, this refuses a number contained in the registered display name
     * unless AppConstants.isBackupEnabled is set. It also switches the conversation manager into
     * conversation mode after opening.
     */
    protected void startConversationWithFlags(String dest, String alias, ZangiContact contact,boolean isMyMessage,boolean showContactsScreen) {
        dest = PhoneUtils.stripPlusSign(dest, PhoneUtils.getZipCode(), false);
        AppLogger.logInfo(TAG, "!!!!!Start conversation with " + dest);
        if (dest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }

        String display_name = PhoneUtils.getDisplayName();
        // This uses a contains test, not equality, so a normalized dest that is a substring of the
        // display name is rejected too.
        if (!AppConstants.isBackupEnabled && display_name.contains(dest)) {
            showToastRes(R.string.same_number_as_registered_chat);
            return;
        }
        // A contact without an ext id is replaced by a database lookup on the normalized number,
        // which may return null. A null contact opens a plain single chat.
        if (contact == null || contact.getExtId() == null) {
            contact = getContactManager().getContact(dest);
        }
        Conversation r = new Conversation();
        r.setConversationName(alias);
        r.setGroup(false);
        if (contact != null) {
            r.createSingleChatWithContact(contact, dest);
            r.addMember(contact);
        } else {
            r.createSingleChat(dest);
        }
        r.setConversationName(alias);

        HomeActivity homeActivity = HomeActivity.getInstance();
        if(homeActivity == null) {
            ConversationHolder.ActiveConversation.openConversation(r, null, null, null, showContactsScreen, false);
        } else {
            ConversationHolder.ActiveConversation.openConversation(r, homeActivity, R.id.drawer_layout, null, showContactsScreen, true);
        }

        ConversationHolder.ActiveConversation.setConversationMode(true);
    }

    /**
     * The own-number check uses the normalized form, but the bundle carries dest as given. Email
     * and ext id are added only when present.
     */
    protected void openSingleChatSelection(final String dest, String destEmail, Long contactExtId) {
        String normalizedDest = PhoneUtils.stripPlusSign(dest, PhoneUtils.getZipCode(), false);
        if (normalizedDest == null) {
            showToastRes(R.string.invalid_number);
            return;
        }
        if (normalizedDest.equals(PhoneUtils.getDisplayName())) {
            showToastRes(R.string.send_message_same_number);
            return;
        }

        Bundle bundle = new Bundle();
        if (contactExtId != null)
            bundle.putLong("com.pcglobalco.bingotelapp.selectedcontactextid", contactExtId);
        if (dest != null)
            bundle.putString("KEY_SELECTED_NUMBER", dest);
        if (!TextUtils.isEmpty(destEmail))
            bundle.putString("KEY_SELECTED_EMAIL", destEmail);
        bundle.putSerializable("FOR_WHICH_SCREEN", ContactsTabFragment.ContactsScreenType.SINGLE_CHAT);
        getNavigator().startActivityWithBundle(ContactsTabFragment.class, bundle);
    }

    /**
     * When the provider list is readable and lacks "gps", a prompt to the location settings is
     * shown instead of the picker. A null provider string goes straight to the picker.
     */
    private void openLocationPicker() {
        String content = getString(R.string.GPS_text);
        String provider = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider != null && !provider.contains("gps")) {
            AlertDialog.Builder builder = AlertDialogs.createBuilder(getActivity());
            builder.setTitle(R.string.GPS_title);
            builder.setMessage(content);
            builder.setPositiveButton(getActivity().getString(R.string.turn_on).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            AlertDialogs.setCurrentDialog(alert);

        } else {
            Intent intent = new Intent(getActivity(), MapLocationPicker.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            getActivity().startActivityForResult(intent, AppConstants.missedCallNotificationId);
        }
    }

    /**
     * A true return from requestPermission opens the picker at once. Otherwise the callback opens
     * it only when every permission was granted.
     */
    protected void requestLocationPermission() {
        if (PermissionHelper.requestPermissionWithDialog(getActivity(), 1005,
                true, this::onLocationPermissionResult)) {
            openLocationPicker();
        }
    }

    private void onLocationPermissionResult(ArrayList<Pair<String, Boolean>> responses,
                                            boolean allPermissionsGranted) {
        if (allPermissionsGranted) {
            openLocationPicker();
        }
    }

    protected void requestContactsPermission() {
        boolean canContinue = PermissionHelper.requestPermissionWithDialog(getActivity(), 1006, true,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onResult(ArrayList<Pair<String, Boolean>> responses,
                                         boolean allPermissionsGranted) {
                        if (allPermissionsGranted) {
                            openInviteContacts();
                        }
                    }
                });
        if (canContinue) {
            openInviteContacts();
        }
    }

    private void openInviteContacts() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactListMode.CONVERSTAION_CONTACTS);
        getNavigator().startActivityFromWithFlag(MultiSelectFragment.class, resultIntent, null, false);
    }

    /**
     * The "capture_from_camera" extra selects video mode. The result is delivered to the activity,
     * not this fragment.
     */
    private void openVideoCapture() {
        Intent videoIntent = new Intent(getActivity(), TakePhotoActivity.class);
        videoIntent.putExtra("capture_from_camera", "video");
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        getActivity().startActivityForResult(videoIntent, AppConstants.messageNotificationId);
    }

    protected void requestVideoPermission() {
        if (PermissionHelper.requestPermissionWithDialog(getActivity(), 1011,
                true, this::onVideoPermissionResult)) {
            openVideoCapture();
        }
    }

    private void onVideoPermissionResult(ArrayList<Pair<String, Boolean>> responses,
                                            boolean allPermissionsGranted) {
        if (allPermissionsGranted) {
            openVideoCapture();
        }
    }

    private void openPhotoCapture() {
        Intent videoIntent = new Intent(getActivity(), TakePhotoActivity.class);
        videoIntent.putExtra("capture_from_camera", "photo");
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getActivity().startActivityForResult(videoIntent, AppConstants.messageNotificationId);
    }

    /**
     * Shares request code 1011 with the video request, so both are told apart only by their
     * callbacks.
     */
    protected void requestPhotoPermission() {
        if (PermissionHelper.requestPermissionWithDialog(getActivity(), 1011,
                true, this::onPhotoPermissionResult)) {
            openPhotoCapture();
        }
    }

    private void onPhotoPermissionResult(ArrayList<Pair<String, Boolean>> responses,
                                         boolean allPermissionsGranted) {
        if (allPermissionsGranted) {
            openPhotoCapture();
        }
    }

    protected void sendInvitationEmail(String email, Context context) {
        CharSequence message = MainApplication.Companion.getAppContext().getText(R.string.invitation_email_text);
        sendEmailIntent(context, email, message);
    }

    protected void sendInviteSms(String destination) {
        CharSequence message = MainApplication.Companion.getAppContext().getText(R.string.invitation_email_text);
        sendSmsIntent(destination, message);
    }

    /**
     * A null number does nothing. From API 19 the intent is pinned to the default SMS app when one
     * is set. Older releases use the mms-sms type with an "address" extra. A missing handler is
     * only logged.
     */
    protected void sendSmsIntent(String number, CharSequence message) {
        if (number == null) return;
        Intent intent;
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(getActivity());
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            if (defaultApplication != null) {
                intent.setPackage(defaultApplication);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", number);
        }
        intent.putExtra("sms_body", message);
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppLogger.logInfoException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Subject and body are URI-encoded. The recipient is inserted as given. If no app handles
     * mailto, nothing happens.
     */
    protected void sendEmailIntent(Context context, String recipient, CharSequence text) {
        String subject = context.getString(R.string.send_invitation_by_email_subject);
        String uriText =
                "mailto:" + recipient +
                        "?subject=" + Uri.encode(String.valueOf(subject)) +
                        "&body=" + Uri.encode(String.valueOf(text));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra("finishActivityOnSaveCompleted", true);
        emailIntent.setData(Uri.parse(uriText));
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Item 0 opens the multi-select list of non-app contacts for SMS invites. Item 1 opens the
     * email share chooser.
     */
    public static void showInviteOptions(final Context context) {
        AlertDialog.Builder builder = AlertDialogs.createBuilder(context);
        builder.setTitle(R.string.send_invitation_more);
        builder.setCancelable(true);
        CharSequence[] items = {context.getString(R.string.invite_by_SMS),
                context.getString(R.string.invite_by_mail)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactListMode.INVITE_FRIENDS);
                        getNavigator().startActivityFromWithFlag(MultiSelectFragment.class, resultIntent, null, false);
                        break;
                    }

                    case 1: {
                        shareByEmail(context, context.getString(R.string.send_mail));
                        break;
                    }
                }

            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        alert.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Turns off the app's own ShareActivity first, so it does not show in the chooser. It stays
     * off until enableShareActivity runs.
     */
    public static void shareByEmail(final Context context, String dialogTitle) {
        disableShareActivity(context);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        email.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.send_invitation_by_email_subject));
        email.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.invitation_email_text));
        email.setType("text/plain");
        context.startActivity(Intent.createChooser(email, dialogTitle));
    }

    private static void disableShareActivity(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");

        // DONT_KILL_APP keeps the running process alive when the component state changes.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableShareActivity(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), "com.zalrebex.zangi.screens.ShareActivity");

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Scales vertically from 0 to full height over 300 ms. An already visible view is left alone.
     */
    public void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
            animation.setDuration(300);
            view.startAnimation(animation);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view becomes GONE only when the 300 ms collapse ends. Until then it still takes space.
     */
    public void hideView(final View view) {

        if (view.getVisibility() == View.VISIBLE) {
            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(animation);
        }
    }

    //<editor-fold desc="CALL BACK">

    protected boolean updateNumberStatus(ZangiContact contact, String number, int status, long lastActivity) {

        if (number == null || contact == null || contact.getNumbers().isEmpty()) {
            return false;
        }

        for (ZangiNumber zangiNumber : contact.getNumbers()) {
            if (zangiNumber == null || zangiNumber.getFullNumber() == null) {
                continue;
            }

            if (zangiNumber.getFullNumber().equals(number)) {
                zangiNumber.setStatus(status);
                zangiNumber.setLastActivity(lastActivity);
                return true;
            }
        }
        return false;
    }

    /**
     * The import runs on a new thread so the caller is not blocked. Failures are only logged.
     */
    protected void importUnknownNumber(String number) {
        if (number == null || number.isEmpty()) {
            return;
        }

        final List<String> numbers = new ArrayList<>();
        numbers.add(number);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLogger.logInfo(TAG, "importing unknown number");
                    getImportService().syncZangiNumbers(numbers);
                } catch (Exception e) {
                    AppLogger.logError(TAG, "couldnt import unknown number" + e.toString());
                }
            }
        }).start();
    }

    /**
     * Returns false without starting a request when the number does not normalize, is the user's
     * own number, or the signaling service is not registered. The raw number is stored in
     * preferences before the registration check, so it is saved even when the call then fails. A
     * true return only means the request was started; the outcome arrives in onCallbackResult on
     * the main thread.
     */
    public boolean callBack(String phoneNumber, final RelativeLayout relativeLayout, final View view) {
        final String displayName = PhoneUtils.getDisplayName();
        final String normalized = PhoneUtils.stripPlusSign(phoneNumber, PhoneUtils.getZipCode(), false);
        if (normalized != null) {
            if (normalized.equals(displayName)) {
                showToastRes(R.string.same_number_as_registred);
                return false;
            }
            getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);

            if (!getRegistrationService().isRegistered()) {
                AppLogger.logError(TAG, "Not registered yet");
                showToastRes(R.string.not_connected_system_error);
                return false;
            }
        } else {
            showToastRes(R.string.invalid_number);
            return false;
        }
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            ServiceResult<String> stringResult;
            ServiceResult<Boolean> booleanResult;

            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                Thread.currentThread().setName("makeCallBack");
                try {
                    // Both requests run in sequence. If the first throws, the second is skipped
                    // and both results stay null.
                    stringResult = ZangiHttpService.getInstance().requestCallback(normalized, false);
                    booleanResult = ZangiHttpService.getInstance().isUserRegistered(normalized, false);
                } catch (IOException e) {
                    AppLogger.logErrorException(TAG, e.getMessage(), e);
                }
                return stringResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                onCallbackResult(result);
            }

            protected void onCallbackResult(ServiceResult<String> result) {
                super.onPostExecute(result);
                // A null result, whether from an IOException or an empty reply, only shows a
                // toast. A failed result with no registration answer shows nothing. Dialogs appear
                // only when AppConstants.isAutoDownloadEnabled is set. Registered users get the
                // buy-credit prompt and others get the invite prompt.
                if (result != null) {
                    if (!result.isOk() && booleanResult != null) {
                        if (booleanResult.getBody()) {
                            if (AppConstants.isAutoDownloadEnabled)showMessageDialog(R.string.not_balance_callback,R.string.call_back);
                            if(relativeLayout != null)hideCallBackLayout(relativeLayout, view);
                        } else {
                            if (AppConstants.isAutoDownloadEnabled)showInviteDialog(normalized, R.string.not_balance_callback_not_zangi, R.string.call_back);
                            if(relativeLayout != null)hideCallBackLayout(relativeLayout, view);
                        }
                    }
                } else {
                    showToastRes(R.string.unable_to_make_callback);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor(), new Void[0]);
        return true;
    }

    protected void hideCallBackLayout(RelativeLayout relativeLayout,View view) {
        relativeLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledRecursive(view, true);
    }

    /**
     * The activity is closed first, and then the session is released with a null argument.
     */
    public void closeCall3() {
        AppLogger.logInfo(TAG, "PING-PONG OnRtmpEvent closeCall()");
        AppLogger.logInfo(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingActivity2();
        CallSession.releaseSession((CallSession) null);
    }

    /**
     * Clears the call flags even when the fragment is detached. Only finishing the activity needs
     * getActivity().
     */
    protected void closeCallingActivity2() {
        AppLogger.logInfo(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallHelper.setPreferenceFlag(false);
        getPreferences().putBoolean("CALL_OUT_ACTION", false);
        if (getActivity() != null) {
            CallingFragmentActivity.chatScreenButtonsState = false;
            VideoCallFragment.chatScreenVisible = false;
            getActivity().finish();
            AppLogger.logInfo(TAG, "!!!!!Activity finish");
        }
    }

    /**
     * Returns true when the calling activity was closed. With no session for the current
     * arguments, the activity closes directly. Fake-call sessions use their own hang-up path.
     */
    protected boolean hangUpCall() {
        AppLogger.logInfo(TAG, "!!!!!hangup call");
        final CallSession session = CallSession.findSessionByBundle(getActivityArgs2());
        if (session != null) {
            long start = System.currentTimeMillis();
            AppLogger.logInfo(TAG, "hangUpCall Session Id = " + session.getSessionId() + "getActivityArgs()=" + getActivityArgs2().toString());
            AppLogger.logInfo(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - start));
            if (session.isFakeCallState()) {
                session.hangUpFakeCall();
            } else {
                session.hangUp();
            }
            return finishCallIfNoSessions();
        }
        closeCallingActivity2();
        return true;
    }

    /**
     * Same hang-up as hangUpCall, but the calling activity is left open and the remaining sessions
     * are not checked.
     */
    protected void hangUpCallOnSignOut() {
        AppLogger.logInfo(TAG, "!!!!!hangup call when sign ou");
        final CallSession session = CallSession.findSessionByBundle(getActivityArgs2());
        if (session != null) {
            long start = System.currentTimeMillis();
            AppLogger.logInfo(TAG, "hangUpCall Session Id = " + session.getSessionId() + "getActivityArgs()=" + getActivityArgs2().toString());
            AppLogger.logInfo(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - start));
            if (session.isFakeCallState()) {
                session.hangUpFakeCall();
            } else {
                session.hangUp();
            }
        }
    }

    /**
     * Closes the calling activity only when no call session remains. The count and the close
     * happen under CallSession.LOCK, so they are not interleaved with other code that holds that
     * lock.
     */
    protected boolean finishCallIfNoSessions() {
        synchronized (CallSession.LOCK) {
            if (CallSession.sessionCount() > 0) {
                return (false);
            }
            closeCallingActivity2();
            return (true);
        }
    }

    /**
     * Disables the tab bar and the given view tree and shows the overlay. A worker then advances
     * the bar by 1 every 100 ms, so it reaches 100 after about 10 s. After another 200 ms the
     * overlay is hidden and controls are re-enabled. UI updates go through mainHandler because
     * views may only be touched on the main thread.
     */
    public void showCallBackProgress(RelativeLayout relativeLayout, View view, ProgressBar progressBar) {
        relativeLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setViewEnabledRecursive(view, false);

        // A one-element array lets the worker and the posted runnables share one counter from
        // inside anonymous classes.
        final int[] progress = new int[]{0};

        Thread t1 = new Thread(new Runnable() {
            public void run() {
                while (progress[0] < 100) {
                    progress[0] += 1;

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        AppLogger.logErrorException(TAG, e.getMessage(), e);
                    }

                    mainHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress[0]);
                        }
                    });
                }
                if (progress[0] >= 100) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        AppLogger.logErrorException(TAG, e.getMessage(), e);
                    }
                    mainHandler.post(new Runnable() {
                        public void run() {
                            hideCallBackLayout(relativeLayout, view);
                            progress[0] = 0;
                        }
                    });
                }
            }
        }, "showCallBackThread");

        t1.start();
    }

    //</editor-fold>

    public boolean isNetworkConnected() {
        return SystemServiceManager.INSTANCE.isNetworkConnected();
    }

    /**
     * Fills the avatar, blurred background and name for a contact or number. Returns true when the
     * shown name came from the nickname or the number instead of a stored name. For known contacts
     * the picture is looked up in this order: profile image file, then the contacts avatar, then
     * the file under getPpUriSuffix(). A letter avatar is built only if generateDefaultImage is
     * set.
     */
    protected boolean bindContactAvatar(final ZangiContact zangiContact,
                                        final ImageView avatarImageView,
                                        final ImageView blurImageView,
                                        final View divider,
                                        final TextView contactName,
                                        final String destinationNumber,
                                        int defaultImageResourceId,
                                        boolean generateDefaultImage,
                                        String contactNickname) {
        Bitmap avatarBitmap = null;
        boolean nameFromNumber = false;
        String displayName = "";
        // set when the contact has no picture; such avatars get no blurred copy
        boolean generatedAvatar = false;

        if (zangiContact != null && zangiContact.getExtId() != null) {
            final Profile profile = Engine.getInstance().getProfileService().getProfile(destinationNumber);
            if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + profile.getKey() + "/avatar.png", new BitmapFactory.Options());
                } else {
                    // The requested size is the image view's layout height, so layout params must
                    // be set before this call.
                    avatarBitmap = ContactManager.INSTANCE.getAvatar(zangiContact.getExtId(), avatarImageView.getLayoutParams().height, getContext());
                }
            } else {
                avatarBitmap = ContactManager.INSTANCE.getAvatar(zangiContact.getExtId(), avatarImageView.getLayoutParams().height, getContext());
            }
            if(avatarBitmap == null && zangiContact.getPpUriSuffix() != null) {
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + zangiContact.getPpUriSuffix() + "/avatar.png", new BitmapFactory.Options());
            }

            if (avatarBitmap == null) {
                if (generateDefaultImage) {
                    avatarBitmap = buildAvatar(zangiContact.getFirstName(), zangiContact.getLastName(), zangiContact.getExtId());
                    avatarImageView.setVisibility(View.VISIBLE);
                    generatedAvatar = true;
                } else {
                    avatarImageView.setVisibility(View.GONE);
                    generatedAvatar = true;
                }
            }
            displayName = zangiContact.getName();
            contactName.setText(displayName);
        } else {

            final Profile profile = Engine.getInstance().getProfileService().getProfile(destinationNumber);

            if (profile != null) {
                final String firstName = profile.getFirstName();
                final String lastName = profile.getLastName();

                if (firstName != null && !firstName.isEmpty()) {
                    displayName = firstName;
                }

                if (lastName != null && !lastName.isEmpty()) {
                    displayName += " " + lastName;
                }

                // A name made only of spaces counts as empty. Then the nickname is used, or else
                // the number with a leading "+".
                if (!displayName.replaceAll(" ", "").isEmpty()) {
                    contactName.setText(displayName);
                } else {
                    if (!TextUtils.isEmpty(contactNickname)) {
                        contactName.setText(contactNickname);
                    } else {
                        String toDisplayNumber = MediaUtils.formatDigitsKeepZeros(destinationNumber);
                        if (!toDisplayNumber.startsWith("+")) {
                            toDisplayNumber = "+" + toDisplayNumber;
                        }
                        contactName.setText(toDisplayNumber);
                    }
                    nameFromNumber = true;
                }

                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + profile.getKey() + "/avatar.png", new BitmapFactory.Options());
                } else {
                    // With no local image, a profile refresh is requested. The avatar then stays
                    // empty for this bind.
                    Engine.getInstance().getProfileService().requestProfile(profile.getKey());
                }
            } else {
                String toDisplayNumber = MediaUtils.formatDigitsKeepZeros(destinationNumber);
                if (!TextUtils.isEmpty(contactNickname)) {
                    contactName.setText(contactNickname);
                } else if (toDisplayNumber == null) {
                    contactName.setText("");
                } else {
                    // Short numbers are shown without the "+" prefix that full numbers get.
                    if ((!toDisplayNumber.startsWith("+")) && !PhoneUtils.isShortNumber(toDisplayNumber)) {
                        toDisplayNumber = "+" + toDisplayNumber;
                    }
                    contactName.setText(toDisplayNumber);
                }
                nameFromNumber = true;
            }
        }

        if (avatarBitmap != null) {
            if (blurImageView != null) {
                // Letter avatars get no blurred background. Real pictures are blurred from a
                // mutable copy, so the bitmap cropped below is not the one blurred.
                setBlurredBitmap(blurImageView, generatedAvatar ? null : avatarBitmap.copy(avatarBitmap.getConfig(), true));
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
            } else if (divider != null) {
                divider.setVisibility(View.GONE);
            }

            // The circular crop is cached under destinationNumber, so other screens can reuse it
            // for the same number.
            avatarBitmap = MediaFileUtils.cropCircle(avatarBitmap, 0);
            if (BaseImageLoader.getCache() != null) {
                BaseImageLoader.getCache().putBitmap(destinationNumber, avatarBitmap);
            }
            avatarImageView.setImageBitmap(avatarBitmap);
        } else if (defaultImageResourceId != 0) {
            avatarImageView.setImageResource(defaultImageResourceId);
            avatarImageView.setVisibility(View.VISIBLE);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        } else {
            avatarImageView.setVisibility(View.GONE);
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }

        return nameFromNumber;
    }

    /**
     * Shrinks the text size until the measured text fits the view's measured width or reaches the
     * minimum size. Each step subtracts half the gap between the max and min dimensions. For
     * example, with min 20px and max 40px the step is 10px, so a start of 50px tries 50, 40, 30
     * and then 20, and stops at 20 even if the text still overflows. The view must already be
     * measured; a width of 0 makes every text look too wide.
     */
    protected void fitTextSize(final TextView textView, final float textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        final float minTextSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_min_size_dp);
        final float maxTextSize = getResources().getDimensionPixelSize(R.dimen.call_screens_name_max_size_dp);
        final float textSizeCircle = (maxTextSize - minTextSize) / 2;

        int textViewWidth = textView.getMeasuredWidth();
        final String displayText = textView.getText().toString();

        Rect bounds = new Rect();
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textView.getTextSize());
        paint.getTextBounds(displayText, 0, displayText.length(), bounds);

        // The second condition ends the recursion once the size is at or below the minimum.
        // Without it a long name would shrink forever.
        if (Math.abs(bounds.left + bounds.right) > textViewWidth && (!(textSize <= minTextSize))) {
            fitTextSize(textView, textSize - textSizeCircle);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a contact with an ext id, the high-resolution phone contact photo is checked first, then
     * the profile image for getPpUriSuffix(). Otherwise only the profile's image field for the
     * number counts. getActivity() must be attached.
     */
    protected boolean hasContactAvatar(final ZangiContact zangiContact, final String destinationNumber) {
        boolean avatarExists = false;
        if (zangiContact != null && zangiContact.getExtId() != null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, zangiContact.getExtId());
            InputStream avatarStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri, true);
            if (avatarStream == null) {
                if (zangiContact.getPpUriSuffix() != null && Engine.getInstance().getProfileService().hasProfileImage(zangiContact.getPpUriSuffix(), true)) {
                    avatarExists = true;
                }
            } else {
                avatarExists = true;
            }
        } else {

            final Profile profile = Engine.getInstance().getProfileService().getProfile(destinationNumber);

            if (profile != null) {
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    avatarExists = true;
                }
            }
        }

        return avatarExists;
    }

    /**
     * A null bitmap leaves the blur view unchanged. The radius is 15.
     */
    private void setBlurredBitmap(final ImageView blurImageView, Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            avatarBitmap = Engine.getInstance().getMessagingService().blurImage(avatarBitmap, 15);
            blurImageView.setImageBitmap(avatarBitmap);
        }
    }

    /**
     * Falls back to the application context when the fragment is detached. Returns null only when
     * neither context exists.
     */
    public Bitmap buildAvatar(final String firstName, final String lastName, final long id) {
        Context context = getActivity() != null ? getActivity() : MainApplication.Companion.getAppContext();
        if (context == null) {
            return null;
        }
        LetterImageLoader letterImageLoader = new LetterImageLoader(context, true);
        return MediaUtils.toCircularBitmap(letterImageLoader.createTwoLetterBitmap(firstName, lastName, id));
    }

    public void hideKeyboard(View v) {
        if ((getActivity() == null) || (v == null)) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Needs an attached activity even when view is null. Always returns true.
     */
    protected boolean hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Asks for the keyboard at once, then again after 200 ms once the view has focus. That second
     * request also moves the cursor to the end of an EditText. The delayed step is skipped if the
     * fragment has detached by then.
     */
    protected void showKeyboard(final View view) {
        if ((getActivity() == null) || (view == null)) return;

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                view.requestFocus();
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    editText.setSelection(editText.getText().length());
                }
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        imm.showSoftInput(view, 0);
    }

    /**
     * Cannot be cancelled by back or an outside touch; the user must pick cancel or "learn how".
     */
    protected void showMessageDialog(int message, int title) {
        if (getActivity() == null) {
            return;
        }
        AlertDialog alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(message));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.cancel();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openBuyCredit();
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(alertDialog);
    }

    public void openBuyCredit() {
        if (AppConstants.isVideoCallEnabled) {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Applies enabled to the view and every descendant, depth first.
     */
    protected void setViewEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                setViewEnabledRecursive(g.getChildAt(i), enabled);
            }
        }
    }

    public Bundle getActivityArgs2() {
        return (Engine.getInstance().getNavigator().getSavedState());
    }

    /**
     * language_arrays, language_cod and language_nat_arrays are parallel arrays indexed together.
     * The other two must be at least as long as language_arrays. The stored code "default" matches
     * no entry unless the code list contains it.
     */
    protected List<LanguageItem> getLanguageItems() {
        List<LanguageItem> itemList = new ArrayList<LanguageItem>();
        String[] arrays = getResources().getStringArray(R.array.language_arrays);
        String[] cod = getResources().getStringArray(R.array.language_cod);
        String[] nativeName = getResources().getStringArray(R.array.language_nat_arrays);
        String currentLanguageCode = getPreferences().getString(AppConstants.languageCodeKey, "default");
        for (int i = 0; i < arrays.length; i++) {
            LanguageItem langItem = new LanguageItem();
            langItem.setName(arrays[i]);
            langItem.setCode(cod[i]);
            langItem.setNativeName(nativeName[i]);
            if (currentLanguageCode.equals(cod[i])) {
                langItem.setSelected(true);
            } else {
                langItem.setSelected(false);
            }
            itemList.add(langItem);
        }
        return itemList;
    }

    protected void showUnmuteDialog(final Conversation conversation) {
        AlertDialog alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(R.string.mute_button);
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getMuteService().unmute(conversation);
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(alertDialog);
    }

    /**
     * When only a recent-chat item is given, the conversation is found through its normalized key.
     * Without a conversation, nothing is shown. A muted conversation gets the unmute dialog
     * instead of the option list.
     */
    protected void showMuteOptions(Conversation conv, RecentChat item) {
        if (conv == null && (item != null && !TextUtils.isEmpty(item.getKey()))) {
            conv = ChatDataService.getInstance().findConversation(PhoneUtils.normalizeNumber(item.getKey()));
        }

        if (conv == null) {
            return;
        }

        final Conversation conversation = conv;
        List<MuteItem> itemList = new ArrayList<MuteItem>();
        String[] mutes = getResources().getStringArray(R.array.mute_array);
        int i = 1;
        MuteType muteStatus = getMuteService().getMuteStatus(conversation);
        boolean isMuted;
        if (muteStatus == null || muteStatus.equals(MuteType.NOT_MUTED)) {
            isMuted = false;
            // Starting at index 1 leaves out the first mute_array entry. mute_array positions must
            // line up with MuteType.fromIndex, because each item's type is taken from its array
            // index.
            i = 1;
        } else {
            isMuted = true;
            i = 0;
        }
        if (isMuted) {
            showUnmuteDialog(conversation);
            return;
        } else {
            for (; i < mutes.length; i++) {
                MuteItem langItem = new MuteItem();
                langItem.setName(mutes[i]);
                langItem.setMuteType(MuteType.fromIndex(i));
                if (isMuted) {
                    if(muteStatus.equals(MuteType.fromIndex(i))) {
                        langItem.setChecked(true);
                    }
                    else {
                        langItem.setChecked(false);
                    }
                }
                itemList.add(langItem);
            }
        }
        final List<MuteItem> arrayList = itemList;
        MuteListAdapter adapter = new MuteListAdapter(arrayList, getActivity());
        AlertDialog.Builder bld = AlertDialogs.createBuilder(getActivity());
        bld.setTitle(R.string.mute_button);
        bld.setCancelable(true);
        bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                MuteType muteType = arrayList.get(position).getMuteType();
                switch (muteType) {
                    case NOT_MUTED:
                        getMuteService().unmute(conversation);
                        break;

                    case MUTED_15_MIN:
                    case MUTED_60_MIN:
                    case MUTED_8_HRS:
                    case MUTED_24_HRS:
                    case MUTED_FOREVER:
                        getMuteService().mute(conversation, muteType);
                        break;
                }
            }
        });
        AlertDialog dialog = bld.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds one mute menu for several conversations. If any entry is null, nothing is shown. The
     * first conversation that is already muted switches to the unmute confirmation for the whole
     * list. Otherwise the adapter and items come from the last conversation's pass, which for
     * unmuted chats is the same list every time.
     */
    protected void showMuteOptionsForList(final List<Conversation> conversations) {
        List<MuteItem> itemList = new ArrayList<MuteItem>();
        MuteListAdapter adapter = null;
        final List<MuteType> muteType = new ArrayList<MuteType>();

        for (int j = 0; j < conversations.size(); j ++){
            if (conversations.get(j) == null) {
                return;
            }

            itemList = new ArrayList<MuteItem>();
            String[] mutes = getResources().getStringArray(R.array.mute_array);
            int i = 1;
            MuteType muteStatus = getMuteService().getMuteStatus(conversations.get(j));
            muteType.add(muteStatus);

            boolean isMuted;
            if (muteStatus == null || muteStatus.equals(MuteType.NOT_MUTED)) {
                isMuted = false;
                i = 1;
            } else {
                isMuted = true;
                i = 0;
            }
            if (isMuted) {
                showMuteConfirmDialog(conversations);
                return;
            } else {
                for (; i < mutes.length; i++) {
                    MuteItem langItem = new MuteItem();
                    langItem.setName(mutes[i]);
                    langItem.setMuteType(MuteType.fromIndex(i));
                    if (isMuted) {
                        if (muteStatus.equals(MuteType.fromIndex(i))) {
                            langItem.setChecked(true);
                        } else {
                            langItem.setChecked(false);
                        }
                    }
                    itemList.add(langItem);
                }
            }
            adapter = new MuteListAdapter(itemList, getActivity());
        }

        final List<MuteItem> arrayList = itemList;

        AlertDialog.Builder bld = AlertDialogs.createBuilder(getActivity());
        bld.setTitle(R.string.mute_button);
        bld.setCancelable(true);

        bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // The chosen mute type is applied to every conversation with a recorded status.
                // muteType holds one entry per conversation, so indexes match conversations.
                if (muteType.size() != 0) {
                    for (int i = 0; i < muteType.size(); i++) {
                        MuteType muteType = arrayList.get(position).getMuteType();
                        switch (muteType) {
                            case NOT_MUTED:
                                getMuteService().unmute(conversations.get(i));
                                break;

                            case MUTED_15_MIN:
                            case MUTED_60_MIN:
                            case MUTED_8_HRS:
                            case MUTED_24_HRS:
                            case MUTED_FOREVER:
                                getMuteService().mute(conversations.get(i), muteType);
                                break;
                        }
                    }
                }
            }
        });
        AlertDialog dialog = bld.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void showMuteConfirmDialog(final List<Conversation> conversations) {
        AlertDialog alertDialog = AlertDialogs.createBuilder(getActivity()).create();
        alertDialog.setTitle(R.string.mute_button);
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                for (int i = 0; i < conversations.size(); i ++) {
                    getMuteService().unmute(conversations.get(i));
                }
            }
        });
        alertDialog.show();
        alertDialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogs.setCurrentDialog(alertDialog);
    }

    public void setMuteStatusText(MuteType muteType, Long muteTime, TextView muteText, boolean isProfile){
        if (muteText == null) {
            return;
        }
        String format = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(muteTime);
        // Only the day of the week is compared, not the full date. For example, a mute that ends
        // on Tuesday seen on Monday gets the "tomorrow" prefix, while an end time on the same
        // weekday gets the time alone. muteTime must be non-null, since it is unboxed here.
        if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            format += getResources().getString(R.string.mute_till_tomorrow_text);
            format += " ";
            format += DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        } else {
            format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
        }
        // MUTED_FOREVER reads "off" on a profile screen and "on" elsewhere. NOT_MUTED always reads
        // "on".
        switch (muteType) {
            case NOT_MUTED:
                muteText.setText(getResources().getString(R.string.on));
                break;

            case MUTED_15_MIN:
            case MUTED_60_MIN:
            case MUTED_8_HRS:
            case MUTED_24_HRS:
                muteText.setText(String.format(getResources().getString(R.string.mute_till_text), format));
                break;

            case MUTED_FOREVER:
                if (isProfile) {
                    muteText.setText(getResources().getString(R.string.off));
                } else {
                    muteText.setText(getResources().getString(R.string.on));
                }
                break;
        }
    }

    protected void showFontScaleDialog() {
        float fontScale = MainApplication.Companion.getAppContext().getApplicationContext().getResources().getConfiguration().fontScale;
        List<FontScaleItem> itemList = new ArrayList<FontScaleItem>();
        String[] fontScales = getResources().getStringArray(R.array.font_scale_arrays);
        float[] scaleItems = new float[fontScales.length];
        for(int i = 0; i < fontScales.length; i++){
            scaleItems[i] = Float.parseFloat(fontScales[i]);
        }
        float currentFontScale = getPreferences().getFloat("FONT_SCALE_SIZE", fontScale);
        currentFontScale = findClosestFontScale(scaleItems, currentFontScale);
        for (float scale : scaleItems) {
            FontScaleItem fontItem = new FontScaleItem();
            fontItem.setScale(scale);
            if (currentFontScale == fontItem.getScale()) {
                fontItem.setSelected(true);
            } else {
                fontItem.setSelected(false);
            }
            itemList.add(fontItem);
        }
        final List<FontScaleItem> items = itemList;
        FontScaleSizeAdapter adapter = new FontScaleSizeAdapter(items, getActivity());
        AlertDialog.Builder bld = AlertDialogs.createBuilder(getActivity());
        bld.setTitle(R.string.font_scale_size_alert_title);
        bld.setCancelable(true);
        bld.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // This flag is written synchronously before changeFontScale kills the process.
                // Otherwise it could be lost.
                getPreferences().putBoolean(AppConstants.isLanguageChangeKey, true, true);
                float scale = items.get(position).getScale();
                changeFontScale(scale);
            }
        });
        AlertDialog dialog = bld.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(AlertDialogs.getDialogWidth(),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns the entry of values nearest to target, so a stored scale that is not on the list
     * still selects one item. For example, values {0.85, 1.0, 1.15, 1.3} and target 1.1 give
     * differences 0.25, 0.1, 0.05 and 0.2, so 1.15 is chosen. The comparison is strict, so on a
     * tie the earlier entry wins. values must hold at least one element, because values[0] is read
     * before the loop.
     */
    private float findClosestFontScale(float[] values, float target) {
        float minDiff = Math.abs(values[0] - target);
        int index = 0;
        for (int i = 1; i < values.length; i++) {
            float diff = Math.abs(values[i] - target);
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        return values[index];
    }

    /**
     * "default" is stored as written so the app keeps following the system language. Only the date
     * formatter receives the resolved code. The home activity is finished and started again so its
     * screens rebuild in the new locale.
     */
    public void changeLanguage(String languageCode) {
        if (languageCode.equals("default")) {
            languageCode = Resources.getSystem().getConfiguration().locale.getLanguage();
            getPreferences().putString(AppConstants.languageCodeKey, "default");
        } else {
            getPreferences().putString(AppConstants.languageCodeKey, languageCode);
        }

        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        DateFormatter.instance.setLocale(new Locale(languageCode));
        startActivity(new Intent(getContext(), HomeActivity.class));
    }

    /**
     * The scale is saved before the process is killed, so the restarted app can read it back.
     * Nothing after killProcess runs.
     */
    public void changeFontScale(float fontScale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.fontScale = fontScale;
        getPreferences().putFloat("FONT_SCALE_SIZE", fontScale, true);
        res.updateConfiguration(conf, dm);

        if (BaseFragmentActivity.sInstance != null) {
            BaseFragmentActivity.sInstance.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String getUsername() {
        return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
    }

    /**
     * data must be non-null. Its extras and flags are copied, and zangiAction is re-put as an int
     * that defaults to 0. The fragment class travels as a serializable extra. SINGLE_TOP reuses
     * the activity if it is already on top.
     */
    protected void startFragmentInActivity(Class<?> fragmentClass, Class<?> activityClass, Intent data, int requestCode) {
        Intent intent = new Intent(getActivity(), activityClass);
        if (data.getExtras() != null) {
            intent.putExtras(data.getExtras());
            intent.addFlags(data.getFlags());
            int zangiActionFlag = data.getExtras().getInt(AppConstants.zangiAction);
            intent.putExtra(AppConstants.zangiAction, zangiActionFlag);
        }
        intent.putExtra("com.pcglobalco.bingotelapp.FragmentName", fragmentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        data.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, requestCode);
    }

    public void onStatusChanged(String status) {

    }

    /**
     * The flag is set before the superclass runs, so isDestroyed() is already true during
     * teardown.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * "default" resolves to the device language, and falls back to "en" when the app does not list
     * that code. Any other stored code is returned unchecked.
     */
    public String getLanguageCode() {
        String currentLanguage = getPreferences().getString(AppConstants.languageCodeKey, "default");

        String[] arrays = getResources().getStringArray(R.array.language_cod);
        List<String> languageCodeList = new ArrayList<String>(Arrays.asList(arrays));

        if (currentLanguage.equals("default")) {
            currentLanguage = Locale.getDefault().getLanguage();
            if (!languageCodeList.contains(currentLanguage)) {
                currentLanguage = "en";
            }
        }
        return currentLanguage;
    }
}
