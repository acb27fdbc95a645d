/*
 * Static helpers for the app: phone-string cleanup, case-insensitive search highlighting, dp/px
 * and screen-size conversions, loading bitmaps for flags, avatars and device contact photos,
 * smoothing recorder amplitude, and account deletion. Deletion runs in order through
 * checkPermissionsAndDelete, then startAccountDeletion on a pool thread, then resetAppData, which
 * wipes local state, relaunches MainActivity in a fresh task and kills the process. Every
 * highlighting method relies on findMatchRange, which returns a start index and a length. State
 * kept between calls sits in static fields: one shared highlight span, a content size measured
 * once, and a running smoothed amplitude.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import androidx.fragment.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.callbacks.DeleteCallback;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.managers.LoginManager;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.pcglobalco.bingotelapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {

    /**
     * Built once when the class loads, from the application's main context. The same span object
     * is handed to every default-highlight call.
     */
    private static TextAppearanceSpan highlightSpan = new TextAppearanceSpan(MainApplication.Companion.getMainContext(), R.style.searchTextHiglight);

    /**
     * Stays null until the first getCachedContentSize call fills it. After that it is never
     * recomputed.
     */
    private static int[] cachedContentSize = null;

    /**
     * True only if the whole string parses as a signed long. "123" and "-5" pass; "12a", an empty
     * string, null, and values too large for a long all throw NumberFormatException and give
     * false.
     */
    public static boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Keeps only the characters 0-9, plus '+' when plusAllowed is set; null input gives null. For
     * example, "+1 (555)" becomes "1555" without the plus and "+1555" with it.
     */
    public static String stripNonDigits(final String input, boolean plusAllowed) {

        if (input == null)
            return null;

        StringBuilder sb = new StringBuilder(input);

        String allowedCharacters = "0123456789";

        if (plusAllowed)
            allowedCharacters = allowedCharacters + "+";

        // Walks from the end so that deleting a character never shifts indexes that are still to
        // be checked.
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (!allowedCharacters.contains(sb.substring(i, i + 1)))
                sb.deleteCharAt(i);
        }

        return sb.toString();
    }

    /**
     * If permission is already granted, deletion starts at once. Otherwise the callback runs
     * deletion once the prompt is answered with a grant; the flag follows the answer.
     */
    public static void checkPermissionsAndDelete(final Activity activity, final boolean isCheckBoxChecked, final DeleteCallback callback) {
        if (PermissionHelper.checkPermission(activity, 1007, true, (permiss, success) -> {
                if(success) {
                    AppConstants.isFirstLaunch = true;
                    startAccountDeletion(activity, isCheckBoxChecked, callback);
                }
                else {
                    AppConstants.isFirstLaunch = false;
                }
        })) {
            AppConstants.isFirstLaunch = true;
            startAccountDeletion(activity, isCheckBoxChecked, callback);
        }
        else {
            AppConstants.isFirstLaunch = false;
        }
    }

    /**
     * When the checkbox is set, local data is reset only after the server confirms the account
     * deletion. On a failed request the progress dialog is dismissed and nothing further happens.
     */
    private static void startAccountDeletion(final Activity activity, final boolean isCheckBoxChecked, final DeleteCallback callback) {
        // With the checkbox set, the dialog title is the deleting-account text; otherwise the
        // title is empty and only the please-wait message shows.
        ProgressDialogUtils.show(activity, isCheckBoxChecked ? activity.getResources().getString(R.string.deleting_account) : "", activity.getResources().getString(R.string.please_wait), true);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only the checked path removes the account on the server. The unchecked path goes
                // straight to resetting local data.
                if (isCheckBoxChecked) {
                    ServiceResult<String> res = ZangiHttpService.getInstance().deleteAccount(Identity.INSTANCE.getUsername());
                    if (res != null && res.isOk()) {
                        resetAppData(activity, callback);
                    } else {
                        activity.runOnUiThread(() -> ProgressDialogUtils.dismiss());
                    }
                }
                else {
                    resetAppData(activity, callback);
                }
            }
        });
    }

    /**
     * Decodes quoted-printable: each "=XY" hex pair becomes one byte and every other byte is
     * copied as is. For example, "a=3Db" becomes "a=b". An '=' among the last two bytes makes the
     * index run past the array; the exception is caught and the method returns null.
     */
    public static byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            // The byte is signed here. Bytes above 0x7F are passed through by buffer.write, which
            // keeps only the low eight bits.
            int b = bytes[i];
            if (b == '=') {
                try {
                    // The pre-increments consume the two bytes after '='. The loop's own i++ then
                    // moves past the escape.
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    // A non-hex digit yields -1 from Character.digit; such escapes write nothing.
                    if (u >= 0 && l >= 0) {
                        buffer.write(((u << 4) + l));
                    }
                } catch (Exception e) {
                    return null;
                }
            } else {
                buffer.write(b);
            }
        }
        byte[] encodedBytes = buffer.toByteArray();
        try {
            buffer.close();
        } catch (Exception e) {
        }
        return encodedBytes;
    }

    /**
     * Wipes the user's local state on a background executor, then restarts the app. Callers can
     * reach it from a pool thread, so callback.onDeleteStarted runs on whatever thread calls this
     * method.
     */
    private static void resetAppData(final Context context, final DeleteCallback callback) {
        // The push token is read here, before clearAll below erases the configuration store, so
        // that unregistration still has it.
        final String mediaLink = Engine.getInstance().getConfigurationService().getString(PreferenceKeys.PUSH_TOKEN, "");
        final String datePath = PhoneUtils.getDisplayNameOrDefault("zangi");
        // The database file name is worked out before any data is cleared, because the clearing
        // steps could change what PhoneUtils returns.
        final String dbFileName = "" + datePath + ".db";
        if (callback != null)
            callback.onDeleteStarted();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // One try block covers every step: the first failure is logged and the remaining
                // steps are skipped. onPostExecute still runs afterwards and restarts the app
                // either way.
                try {
                    LoginManager.INSTANCE.clearUserData(context);
                    ZangiHttpService.getInstance().unregisterPushNotification(mediaLink, false);

                    context.getSharedPreferences(AppConstants.hashMapFromPreferenceKey, 0).edit().clear().apply();
                    Engine.getInstance().getConfigurationService().clearAll();

                    Engine.getInstance().stopServices(); // suspends the services, cancels all notifications, resets the start flags
                    ZangiHttpService.getInstance().isSuspended();
                    ZangiDatabaseHelper.DatabaseHolder.deleteDatabase(context, dbFileName);
                } catch (Exception e){
                    AppLogger.logError(logTag, "Error" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // The dialog is dismissed only when the context is a BaseFragmentActivity; for any
                // other context it stays open until the process ends.
                if(context instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogUtils.dismiss();
                        }
                    });
                }
                RegistrationManager.INSTANCE.setLoggedOut(true);
                Engine.getInstance().setActivity((Activity) null);

                Intent i = new Intent(MainApplication.Companion.getMainContext(), MainActivity.class);
                // CLEAR_TASK together with NEW_TASK starts MainActivity as the only activity in a
                // new task, which is needed when starting from the application context.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.Companion.getMainContext().startActivity(i);
                // Killing the current process makes the relaunched activity start in a fresh
                // process, with none of the old in-memory state.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor(), new Void[0]);
    }
	
	/**
	 * Takes the part before the first '@', if there is one, and adds a leading '+'. For example,
	 * "37491@host" becomes "+37491" and "123" becomes "+123". Null gives an empty string.
	 */
	public static String toPlusNumber(String number) {
        String ret = "";
        if (number != null) {
            if(!number.contains("@")) {
                ret = "+" + number;
            }
            else {
                ret = "+" + number.substring(0, number.indexOf("@"));
            }
        }
        return ret;
    }

    public static boolean setHighlightedText(TextView view, CharSequence fullText, String matchFilterText, TextView.BufferType bufferType) {
        return setHighlightedTextWithSpan(view, fullText, matchFilterText, highlightSpan, bufferType);
    }

    public static Spannable highlightMatch(CharSequence fullText, String matchFilterText) {
        return highlightMatchWithSpan(fullText, matchFilterText, highlightSpan);
    }

    /**
     * Always returns a new SpannableString when fullText is non-null, with the span added only on
     * a match; null text gives null.
     */
    public static Spannable highlightMatchWithSpan(CharSequence fullText, String matchFilterText, Object spanParcelable) {
        SpannableString ret = null;
        if (fullText != null) {
            int[] ranges = findMatchRange(fullText.toString(), matchFilterText);
            if (ranges[0] != -1) {
                ret = new SpannableString(fullText);
                ret.setSpan(spanParcelable, ranges[0], ranges[0] + ranges[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
                ret = new SpannableString(fullText);
        }
        return ret;
    }

    /**
     * Returns true when text was highlighted, or when there was no match but the filter was empty.
     * It returns false when a non-empty filter found nothing, and also when fullText is null, in
     * which case the view is left untouched.
     */
    public static boolean setHighlightedTextWithSpan(TextView view, CharSequence fullText, String matchFilterText, Object spanParcelable, TextView.BufferType bufferType) {
        boolean ret = false;
        if (fullText != null) {
            int[] ranges = findMatchRange(fullText.toString(), matchFilterText);
            if (ranges[0] != -1) {
                ret = true;
                Spannable span = new SpannableString(fullText);
                span.setSpan(spanParcelable, ranges[0], ranges[0] + ranges[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                view.setText(span, bufferType);
            }
            else {
                view.setText(fullText, bufferType);
                ret = TextUtils.isEmpty(matchFilterText) ? true : false;
            }
        }
        return ret;
    }

    /**
     * On a match, the highlighted text is appended to the end. Otherwise the plain text replaces
     * the current selection, or is appended when there is no selection. Any exception is swallowed
     * and yields false.
     */
    public static boolean insertHighlightedText(EditText editText, CharSequence text, String matchFilterText) {
        boolean ret = false;
        if (text != null) {
            try {
                int[] ranges = findMatchRange(text.toString(), matchFilterText);
                if (ranges[0] != -1) {
                    final SpannableString span = new SpannableString(text);
                    span.setSpan(highlightSpan, ranges[0], ranges[0] + ranges[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    editText.append(span);
                    ret = true;
                } else {
                    int start = editText.getSelectionStart();
                    int end = editText.getSelectionEnd();
                    if (start < 0) {
                        editText.append(text);
                    } else {
                        // Math.min and Math.max sort the two positions, because the selection
                        // start can lie after its end when the user selects backwards.
                        editText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
                        editText.clearFocus();
                    }
                    ret = TextUtils.isEmpty(matchFilterText) ? true : false;
                }
            } catch (Exception e) {}
        }
        return ret;
    }

    /**
     * Returns {start, length} for a case-insensitive match at the start of the text or at the
     * start of a later word; an empty filter gives start -1. For example, "John Smith" with filter
     * "smi" is not a prefix, so " smi" is searched, giving {4, 4}: the highlight covers the space
     * too. With filter "jo", the result is {0, 2}.
     */
    public static int[] findMatchRange(String text, String matchFilterText) {
        int[] ranges = new int[2];
        if (!TextUtils.isEmpty(matchFilterText)) {
            text = text.toLowerCase(Locale.getDefault());
            String filterText = matchFilterText.toLowerCase(Locale.getDefault());
            if (text.startsWith(filterText)) {
                ranges[0] = 0;
            } else {
                filterText = " " + filterText;
                // indexOf returns -1 when no word starts with the filter; callers treat -1 as no
                // match.
                ranges[0] = text.indexOf(filterText);
            }
            ranges[1] = filterText.length();
        }
        else {
            ranges[0] = -1;
        }

        return ranges;
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not any activity's density, and truncates. For example, 10dp at
        // density 2.625 is 26.25, which becomes 26.
        int px = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
        return px;
    }

    public static float dpToPxFloat(float dp) {
        float px = dp * Resources.getSystem().getDisplayMetrics().density;
        return px;
    }

    public static int pxToDp(int px) {
        // The int is divided by a float density, so the division is not truncated. For example,
        // 27px at density 2.625 gives about 10.29, which rounds to 10.
        int dp = (int) Math.round(px / Resources.getSystem().getDisplayMetrics().density);
        return dp;
    }

    public static int dipToPx(float dips, Resources resources) {
        // Uses the density of the given Resources, and the cast truncates the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, resources.getDisplayMetrics());
    }

    public static int getScreenHeight(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static Point getScreenSize() {
        android.view.Display display = ((android.view.WindowManager)MainApplication.Companion.getMainContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int[] getContentSize(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        int[] sizes = new int[2];
        Point size = new Point();
        display.getSize(size);

        sizes[0] = size.x;
        // Subtracts the platform status bar height, so the height is the screen height minus the
        // status bar.
        sizes[1] = size.y - getStatusBarHeight();

        return sizes;
    }

    /**
     * The first call measures the screen; every later call returns that same array, whatever
     * context is passed. A caller that writes into the array changes the cached value for
     * everyone.
     */
    public static int[] getCachedContentSize(final Context context) {
        if (cachedContentSize == null) {
            android.view.Display display = ((android.view.WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int[] sizes = new int[2];

            Point size = new Point();
            display.getSize(size);

            sizes[0] = size.x;
            sizes[1] = size.y - getStatusBarHeight();
            cachedContentSize = sizes;
        }

        return cachedContentSize;
    }

    private static int getStatusBarHeight() {

        int result = 0;
        Resources resources = MainApplication.Companion.getMainContext().getResources();
        // Asks the platform package for its status_bar_height dimension. If it is not found, the
        // id is 0 and the height stays 0.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static Bitmap loadBitmapFromFile(String filePath) {
        try {
            File f = new File(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps four bytes per pixel, including alpha. A missing or unreadable file
            // is caught and returns null.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, options);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidCharacters(String str) {
        Matcher m = Pattern.compile("[a-zA-Z0-9=+,-_.~*]*").matcher(str);
        return m.matches();
    }

    public static float dpToPxRounded(Resources resources, float deviceDp) {
        // Adding 0.5 before returning means a caller that truncates to int gets the nearest pixel;
        // the result itself is left as a float.
        return deviceDp * resources.getDisplayMetrics().density + 0.5f;
    }

    public static float spToPx(Resources resources, float deviceSp) {
        // scaledDensity includes the user's font-size setting, so the same sp value grows with
        // larger system text.
        return deviceSp * resources.getDisplayMetrics().scaledDensity;
    }

    public static String passThrough(String rawNumber) {
        return rawNumber;
    }

    private static String logTag = MediaUtils.class.getCanonicalName();

    /**
     * The country code is lower-cased into the asset path; for example, "AM" looks up
     * flags/am.png. When opening fails, the error is logged and decoding is still attempted on the
     * stream, which is null.
     */
    public static Bitmap loadFlagFromAssets(String country) {
        Bitmap flag = null;
        AssetManager assetManager = MainApplication.Companion.getMainContext().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open("flags/" + country.toLowerCase() + ".png");
        } catch (IOException ex) {
            AppLogger.logError(logTag, "getFlagFromAssets EX = " + ex.toString());
        }
        try {
            flag = BitmapFactory.decodeStream(istr);
        } catch (Exception ex) {
            AppLogger.logError(logTag, ex.toString());
        }

        return flag;
    }

    /**
     * Asks for the high-resolution photo when one exists. Decoding targets medium density, and
     * returns null when the contact has no photo.
     */
    private static Bitmap loadContactPhoto(Long contactID, Context context) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
        if (input != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM;
            Bitmap photo = BitmapFactory.decodeStream(input,null, options);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return photo;
        }
        return null;
    }

    /**
     * Returns the first image found, in this order: the saved avatar.png for each number, where a
     * number's folder is its digits without '+'; then, if loadContact is set, the photo of a
     * device contact that the contact service also knows. Null or empty numbers give null.
     */
    public static Bitmap loadAvatarBitmap(ArrayList<ZangiNumber> numbers, Long contactId, Context context, boolean loadContact) {
        if (numbers == null || numbers.isEmpty()) {
            return null;
        };
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (numbers.size() == 1) {
            bitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + numbers.get(0).getNumber().replace("+", "") + "/avatar.png", options);
            if (bitmap != null) {
                return bitmap;
            }
            if (loadContact) {
                // A negative id means the contact is not known yet, so it is resolved from the
                // only number through a phone lookup.
                if (contactId < 0) {
                    contactId = lookupContactId(numbers.get(0).getNumber(), context);
                }
                if (contactId >= 0 && Engine.getInstance().getContactService().getContactById(contactId) != null) {
                    return loadContactPhoto(contactId, context);
                }
            }
        } else if (numbers.size() > 1) {
            for (int i = 0; i < numbers.size(); i++) {
                bitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + numbers.get(i).getNumber().replace("+", "") + "/avatar.png", options);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            // With several numbers, a device photo is tried only for contacts whose getPpUriSuffix
            // is non-null. A known id is tried once; otherwise each number is looked up in turn.
            if (bitmap == null && loadContact) {
                if (contactId >= 0) {
                    ZangiContact contact = Engine.getInstance().getContactService().getContactById(contactId);
                    if (contact != null && contact.getPpUriSuffix() != null) {
                        bitmap = loadContactPhoto(contactId, context);
                        if (bitmap != null) {
                            return bitmap;
                        }
                    }
                }
                else {
                    for (int j = 0; j < numbers.size(); j++) {
                        Long contactL = lookupContactId(numbers.get(j).getNumber(), context);
                        if (contactL >= 0) {
                            ZangiContact contact = Engine.getInstance().getContactService().getContactById(contactL);
                            if (contact != null && contact.getPpUriSuffix() != null) {
                                bitmap = loadContactPhoto(contactL, context);
                                if (bitmap != null) {
                                    return bitmap;
                                }
                            }
                        }
                    }
                }
            }

        }
        return bitmap;
    }


    /**
     * Queries the phone-lookup filter, keeping only rows that have a phone number, and returns the
     * _ID of the first row. A null or empty number, or no matching row, gives -1.
     */
    static long findContactIdByPhone(String number, Context context) {
        if (number == null || number.isEmpty()) return -1;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        long id = -1;
        Cursor contactLookup = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.PHOTO_THUMBNAIL_URI}, PhoneLookup.HAS_PHONE_NUMBER + "<>0", null, null);

        if (contactLookup != null && contactLookup.moveToFirst()) {
            id = contactLookup.getLong(contactLookup.getColumnIndex(PhoneLookup._ID));
        }

        if (contactLookup != null && !contactLookup.isClosed())
            contactLookup.close();

        return id;
    }

    /**
     * The one-element array lets the permission lambda write the id. When permission is already
     * granted, the lookup runs at once. Otherwise this method returns -1, and any lookup the
     * callback runs later does not reach the caller.
     */
    public static long lookupContactId(String number, Context context) {
        final long[] id = {-1};

        if (PermissionHelper.checkPermission(context, 1010, true, (permission, success) -> {
                if(success) {
                    id[0] = findContactIdByPhone(number, context);
                }
        })) {
            id[0] = findContactIdByPhone(number, context);
        }
        return id[0];
    }

    /**
     * Maps the stored type keys to localized labels. A null type or any unlisted key falls back to
     * the mobile label; a null context gives null.
     */
    public static String getPhoneTypeLabel(String type, Context context) {
        if (context == null) {
            return null;
        }
        String strId = context.getString(R.string.title_mobile);
        if (type == null) {
            return strId;
        }
        switch (type) {
            case "mobile":
                strId = context.getString(R.string.title_mobile);
                break;
            case "work":
                strId = context.getString(R.string.title_work);
                break;
            case "home":
                strId = context.getString(R.string.title_home);
                break;
            case "main":
                strId = context.getString(R.string.title_main);
                break;
            case "fax_work":
                strId = context.getString(R.string.title_work_fax);
                break;
            case "fax_home":
                strId = context.getString(R.string.title_home_fax);
                break;
            case "pager":
                strId = context.getString(R.string.title_pager);
                break;
            case "other":
                strId = context.getString(R.string.title_other);
                break;
            default:
                strId = context.getString(R.string.title_mobile);
                break;
        }
        return strId;
    }

    /**
     * RecentCallType values not listed below keep the empty-string default.
     */
    public static String getCallStatusLabel(RecentCallType type,Context context){
        String callStatus = "";
        switch (type){
            case INCOMING:
                callStatus = context.getString(R.string.status_incoming);
                break;
            case ZANGI_OUT:
                callStatus = context.getString(R.string.call_out);
                break;
            case OUTGOING:
                callStatus = context.getString(R.string.status_outgoing);
                break;
            case CALLBACK:
                callStatus = context.getString(R.string.status_callback);
                break;
            case CANCELED:
                callStatus = context.getString(R.string.status_canceled);
                break;
            case MISSED:
                callStatus = context.getString(R.string.status_missed);
                break;
            case FAILED:
                callStatus = context.getString(R.string.status_failed);
                break;

        }

    return callStatus;
    }

    /**
     * Draws an opaque circle, then uses SRC_IN so the bitmap is kept only where the circle was
     * drawn, with transparent corners. The diameter is the bitmap's width, so on a taller image
     * the top and bottom outside the circle are cut off.
     */
    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Holds the last smoothed value between calls and is shared by every recorder passed to
     * getSmoothedAmplitude.
     */
    private static double smoothedAmplitude = 0.0d;
    public static int amplitudeToLevel(double amplitude){
        // Scales a 16-bit amplitude (at most 32767) to 0-255 and truncates. For example, 16383
        // gives 127.49, which becomes 127.
        int level =  Math.abs((int) ((amplitude / 32767) * 255));
        return  level;
    }

    public static double getMaxAmplitudeValue(MediaRecorder mediaRecorder){
        double level = 0.0d;
        if (mediaRecorder != null) {
            // getMaxAmplitude reports the peak since the previous call. A null recorder gives 0.
            level = mediaRecorder.getMaxAmplitude();
        }
        return level;
    }

    public static double getSmoothedAmplitude(MediaRecorder recorder) {
        double amp = getMaxAmplitudeValue(recorder);
        double weightA = 0.6d;
        double weightB = 0.4d;

        // Exponential smoothing that weights the new reading 0.6 and the previous value 0.4. For
        // example, starting from 0, two readings of 1000 give 600 and then 840.
        smoothedAmplitude = weightA * amp + weightB * smoothedAmplitude;

        return smoothedAmplitude;
    }

    public static boolean isWifiEnabled2(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static int getSignalRetryDelay() {
        // The delay is 1 while a call session is active and 30 otherwise.
        return CallSession.hasActiveSession() ? 1 : 30;
    }

    /**
     * Durations under 700 ms count as 0. Otherwise a remainder over 100 ms rounds up. For example,
     * 700 gives 1, 1100 gives 1, 1101 gives 2 and 2050 gives 2.
     */
    public static int durationToSeconds(long milliseconds) {
        if (milliseconds < 700)
            return 0;
        float durationInSeconds = milliseconds / 1000f;
        int tempInt = (int) durationInSeconds;
        if (milliseconds % 1000 > 100) { // in whole ms: 1.1f - 1 > 0.1f holds in float
            return tempInt + 1;
        }

        return tempInt;
    }

    /**
     * Rewrites the digits in the default locale's numerals while keeping leading zeros and a
     * leading '+'. For example, "+00123" parses to 123, which is two digits shorter, so two
     * formatted zeros are prepended, giving "+00123". Input that does not parse is returned
     * unchanged; null gives null.
     */
    public
    static String formatDigitsKeepZeros(String number) {
        if (number != null) {
            String enteredNumber = null;
            String plus = null;
            String temp;
            if (number.startsWith("+")) {
                enteredNumber = number.substring(number.indexOf("+") + 1, number.length());
                plus = "+";
            }
            else {
                enteredNumber = number;
            }
            try {
                long numberLong = Long.parseLong(enteredNumber);
                String numberCut = String.valueOf(numberLong);
                // Parsing drops leading zeros, so this length difference is the number of zeros to
                // put back.
                int deltaLength = enteredNumber.length() - numberCut.length();
                NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
                // Grouping is turned off so that long numbers get no thousands separators.
                numberFormat.setGroupingUsed(false);
                temp = numberFormat.format(numberLong);
                if (deltaLength > 0) {
                    String init0 = numberFormat.format(0);
                    for (int i = 0; i < deltaLength; i++) {
                        temp = init0 + temp;
                    }
                }
                if (plus != null) {
                    return  plus + temp;
                }
                return temp;
            } catch (NumberFormatException e) {
                return number;
            }

        }
        return null;
    }



}
