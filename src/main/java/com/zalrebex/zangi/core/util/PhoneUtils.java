/*
 * Normalizes phone numbers and addresses. It strips the domain suffix and leading +, # or * signs,
 * and turns a national number plus a country calling code into E.164 form with libphonenumber. The
 * status checks chain these helpers: they read the stored zip code setting, pass it as the calling
 * code to stripPlusSign (which uses toValidPhoneNumber), and send the resulting digits to
 * ZangiHttpService.checkNumbers to pick a ZangiStatus. The other methods are standalone helpers
 * for image size by screen density, file size text, parsing a JSON byte array, storing a
 * string-to-integer map in SharedPreferences and choosing a supported language code.
 */
package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PhoneUtils {


    /**
     * Returns an empty string for null. When the text contains the domain suffix checked below,
     * everything from the first @ on is cut. Any other text, including other @ addresses, is
     * returned unchanged.
     */
    public static String stripDomain(String from) {
        if (from == null) {
            return "";
        }
        String regex = "@msg.hawkstream.com";
        if (from.contains(regex)) {
            String result = from.substring(0, from.indexOf("@"));
            return result;
        }
        return from;
    }

    /**
     * Normalize number
     * Strips the domain and removes leading +, # and * characters
     */
    public static String normalizeNumber(String number) {
        // Null or empty input gives null, whereas stripDomain gives an empty string.
        if (NumberUtils.isNullOrEmpty(number)) {
            return null;
        }
        String strip = stripDomain(number);
        boolean hasSpecialPrefix;
        // The loop repeats until no sign is left. For +#*374 it makes three removals and one final
        // pass that finds none, leaving 374. Input made only of signs ends as an empty string.
        do {
            hasSpecialPrefix = hasSpecialPrefix(strip);
            strip = strip.substring(hasSpecialPrefix ? 1 : 0, strip.length());
        } while (hasSpecialPrefix);
        return strip;
    }

    /**
     * Converts to an international phone number with a leading plus sign.
     */
    public static String toInternationalNumber(String number) {
        // Null gives an empty string. A number that already starts with +, # or * is kept as it
        // is, so #123 stays #123 while 123 becomes +123. With the domain suffix, the part before @
        // goes through the same rule.
        if (number == null) {
            return "";
        }

        if (number.contains("@msg.hawkstream.com")) {
            String strip = number.substring(0, number.indexOf("@"));

            if (hasSpecialPrefix(strip)) {
                return strip;
            }

            return "+" + strip;
        }

        if (hasSpecialPrefix(number)) {
            return number;
        }
        return "+" + number;
    }

    /**
     * Only the first character is checked, and text must not be null.
     */
    public static boolean hasSpecialPrefix(String text) {
        return text.startsWith("+") || text.startsWith("#") || text.startsWith("*");
    }

    /**
     * Maps the screen density bucket to a width x height string. Unlisted densities fall to the
     * default, 224x154, while XXHIGH, 560 and XXXHIGH keep the initial 1068x600. For example, an
     * XHIGH screen (320 dpi) gives 800x450.
     */
    public static String getDensityImageSize(Context context) {
        int windowDensity = context.getResources().getDisplayMetrics().densityDpi;
        int height = 600;
        int width = 1068;
        switch (windowDensity) {
            case DisplayMetrics.DENSITY_LOW:
                width = 267;
                height = 150;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 400;
                height = 225;
                break;
            case DisplayMetrics.DENSITY_HIGH:
            case DisplayMetrics.DENSITY_260:
            case DisplayMetrics.DENSITY_280:
                width = 534;
                height = 300;
                break;
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_340:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
                width = 800;
                height = 450;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                break;
            default:
                width = 224;
                height = 154;
                break;
        }
        return width + "x" + height;
    }

    /**
     * Returns E.164 text, or null when the number cannot be parsed or is not valid. Allowed short
     * numbers and numbers starting with 87 or +87 are returned without any parsing or validation.
     */
    public static String normalizePhoneNumber(String number, String countryCallingCode, boolean allowStartFromExtension) {
        if (number == null) {
            return null;
        }

        boolean isValid = false;
        String phoneString = null;

        // With allowStartFromExtension, a digit string of five or fewer characters counts as an
        // extension and comes back unchanged, for example 1234.
        if (allowStartFromExtension && isShortNumber(number)) {
            phoneString = hasSpecialPrefix(number) ? number.substring(1) : number;
            return phoneString;
        }

        // A number beginning with 87 only gains a plus sign, so 87123 becomes +87123, and a +87
        // number passes through. Neither is checked by the library.
        if (number.startsWith("87")) {
            number = "+" + number;
            return number;

        } else if (number.startsWith("+87")) {
            return number;
        } else {

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                // The calling code is turned into a region, for example 374 into AM, so a national
                // number is parsed with that region's rules. A null or non-numeric code makes
                // parseInt throw, and the catch below leaves the result null.
                String iso31661ForRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCallingCode));
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, iso31661ForRegion);

                if (phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) == null) {
                    phoneString = null;
                } else {
                    phoneString = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }

                // Validity comes from isValidNumber with one exception: for calling code 374, an
                // E.164 string of 12 characters (the plus sign, 374 and eight digits) is accepted
                // as well.
                boolean valid = phoneUtil.isValidNumber(numberProto);
                if (valid) {
                    isValid = true;
                } else if (countryCallingCode.equals("374") && phoneString != null && phoneString.length() == 12) {
                    isValid = true;
                }

            } catch (Exception pe) {
                // Parse and format failures are only logged at debug level. isValid stays false,
                // so the method returns null.
                AppLogger.logDebug("App", pe.getMessage());
            }

        }
        if (phoneString != null && phoneString.startsWith("++")) {
            phoneString = phoneString.substring(1);
        }
        return !isValid || phoneString == null ? null : phoneString;
    }

    /**
     * Follows normalizePhoneNumber step for step, except that validity comes only from
     * isValidNumber with no 374 exception. Some numbers that normalizePhoneNumber accepts
     * therefore come back null here.
     */
    public static String toValidPhoneNumber(String number, String countryCallingCode, boolean allowStartFromExtension) {
        if (number == null) {
            return null;
        }

        boolean isValid = false;
        String phoneString = null;

        if (allowStartFromExtension && isShortNumber(number)) {
            phoneString = hasSpecialPrefix(number) ? number.substring(1) : number;
            return phoneString;
        }

        if (number.startsWith("87")) {
            number = "+" + number;
            return number;

        } else if (number.startsWith("+87")) {
            return number;
        } else {

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String iso31661ForRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCallingCode));
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, iso31661ForRegion);

                if (phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) == null) {
                    phoneString = null;
                } else {
                    phoneString = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }

                isValid = phoneUtil.isValidNumber(numberProto);

            } catch (Exception pe) {
                AppLogger.logDebug("App", pe.getMessage());
            }
        }
        if (phoneString != null && phoneString.startsWith("++")) {
            phoneString = phoneString.substring(1);
        }
        return !isValid || phoneString == null ? null : phoneString;
    }

    /**
     * Same as normalizePhoneNumber without the short-number path. Validity here comes from
     * isPossibleNumber rather than isValidNumber.
     */
    public static String normalizeNumberForCountry(String number, String countryCallingCode) {
        if (number == null) {
            return null;
        }

        boolean isValid = false;
        String phoneString = null;

        // Numbers beginning with 87 or +87 skip parsing here as well.
        if (number.startsWith("87")) {
            number = "+" + number;
            return number;

        } else if (number.startsWith("+87")) {
            return number;
        } else {

            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String iso31661ForRegion = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCallingCode));
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, iso31661ForRegion);

                if (phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL) == null) {
                    phoneString = null;
                } else {
                    phoneString = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                }

                // isPossibleNumber checks mainly the length, so numbers the other two methods
                // reject as invalid can pass here.
                boolean valid = phoneUtil.isPossibleNumber(numberProto);
                if (valid) {
                    isValid = true;
                } else if (countryCallingCode.equals("374") && phoneString != null && phoneString.length() == 12) {
                    isValid = true;
                }

            } catch (Exception pe) {
                // Logs under TAG, the class's canonical name, instead of the App tag the other two
                // methods use.
                AppLogger.logDebug(TAG, pe.getMessage());
            }

        }
        if (phoneString != null && phoneString.startsWith("++")) {
            phoneString = phoneString.substring(1);
        }
        return !isValid || phoneString == null ? null : phoneString;
    }

    /**
     * With allowStartFromExtension, a short number without a plus sign comes back as it is.
     * Otherwise only a result starting with a plus sign is accepted, returned without that sign,
     * so +87123 gives 87123 and anything else gives null.
     */
    public static String stripPlusSign(String number, String countryCallingCode, boolean allowStartFromExtension) {
        String numberWithCountryCode = PhoneUtils.toValidPhoneNumber(number, countryCallingCode, allowStartFromExtension);

        if (allowStartFromExtension) {
            return numberWithCountryCode != null && numberWithCountryCode.startsWith("+") ? numberWithCountryCode.substring(1) : numberWithCountryCode;
        }

        return numberWithCountryCode != null && numberWithCountryCode.startsWith("+") ? numberWithCountryCode.substring(1) : null;
    }

    // Falls back to the given number when it can not be normalized
    public static String stripPlusSignOrOriginal(String number, String countryCallingCode) {
        // Uses normalizePhoneNumber with the short-number path off, so the 374 exception applies
        // and extensions are not recognized.
        String numberWithCountryCode = PhoneUtils.normalizePhoneNumber(number, countryCallingCode, false);
        return numberWithCountryCode != null && numberWithCountryCode.startsWith("+") ? numberWithCountryCode.substring(1) : number;
    }

    /**
     * With an empty default, a missing setting makes Integer.parseInt fail inside the normalizers.
     * In the status checks, every number that does not start with 87 then yields INVALID.
     */
    public static String getZipCode() {
        return getZipCodeOrDefault("");
    }

    /**
     * Reads the stored setting through the Engine services, with def as the fallback. The status
     * checks pass this value as the country calling code.
     */
    public static String getZipCodeOrDefault(String def) {
        String zipCode = Engine.getInstance().getServicesH().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", def);
        return zipCode;
    }

    public static String getDisplayName() {
        return getDisplayNameOrDefault("");
    }

    /**
     * The same settings lookup as getZipCodeOrDefault, under the user name key.
     */
    public static String getDisplayNameOrDefault(String def) {
        String name = Engine.getInstance().getServicesH().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", def);
        return name;
    }

    /**
     * Receives the status on the UI thread of the activity given to checkZangiStatusAsync.
     */
    public interface ZangiStatusCallback {
        void onComplete(ZangiStatus status);
    }

    /**
     * Runs the lookup on the application executor and holds the activity only through a
     * WeakReference. The callback runs only if the activity still exists when the lookup ends.
     */
    public static void checkZangiStatusAsync(String recipient, ZangiStatusCallback callback, Activity activity) {
        final WeakReference<Activity> wrActivity = new WeakReference<>(activity);
        MainApplication.Companion.getExecutor().submit(() -> {
            PhoneUtils.checkZangiStatusInternal(recipient, wrActivity, callback);
        });
    }

    /**
     * A number that cannot be normalized is INVALID, a missing or failed response is
     * NOT_CONNECTED, a non-empty body list is ZANGI and an empty one is NOT_ZANGI.
     */
    private static void checkZangiStatusInternal(String recipient, WeakReference<Activity> wrActivity, final ZangiStatusCallback callback) {
        String zipCode = getZipCode();

        String number = stripPlusSign(recipient, zipCode, false);
        ZangiStatus zangiStatus;
        if (number == null) {
            zangiStatus = ZangiStatus.INVALID;

        } else {
            List<String> numberList = new ArrayList<>();
            numberList.add(number);

            ServiceResult<List<String>> serviceResult = ZangiHttpService.getInstance().checkNumbers(numberList, false);

            if (serviceResult != null && serviceResult.isOk()) {
                zangiStatus = serviceResult.getBody().equals("INVALID") ? ZangiStatus.INVALID :
                        (serviceResult.getBody().size() > 0 ? ZangiStatus.ZANGI : ZangiStatus.NOT_ZANGI);
            } else {
                zangiStatus = ZangiStatus.NOT_CONNECTED;
            }
        }

        // If the activity has been collected, the status is dropped and the callback never runs. A
        // null callback is tolerated.
        if (wrActivity.get() != null) {
            final ZangiStatus finalStatus = zangiStatus;
            wrActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onComplete(finalStatus);
                }
            });
        }

    }

    /**
     * Performs the same lookup and mapping as checkZangiStatusInternal on the calling thread and
     * returns the status directly, so the caller waits for the HTTP call.
     */
    public static ZangiStatus getZangiStatus(String recipient) {
        String zipCode = getZipCode();

        String number = stripPlusSign(recipient, zipCode, false);
        ZangiStatus zangiStatus;
        if (number == null) {
            zangiStatus = ZangiStatus.INVALID;
        } else {
            List<String> numberList = new ArrayList<>();
            numberList.add(number);

            ServiceResult<List<String>> serviceResult = ZangiHttpService.getInstance().checkNumbers(numberList, false);

            if (serviceResult != null && serviceResult.isOk()) {
                zangiStatus = serviceResult.getBody().equals("INVALID") ? ZangiStatus.INVALID :
                        (serviceResult.getBody().size() > 0 ? ZangiStatus.ZANGI : ZangiStatus.NOT_ZANGI);
            } else {
                zangiStatus = ZangiStatus.NOT_CONNECTED;
            }
        }
        return zangiStatus;
    }

    private static final String TAG = PhoneUtils.class.getCanonicalName();

    /**
     * Keeps only the digits, so +1 (234) 567 becomes 1234567, and countryCallingCode is not used.
     * Text with no digit leaves an empty string, which makes Long.valueOf throw
     * NumberFormatException. A null number throws as well.
     */
    public static long parsePhoneToLong(String number, String countryCallingCode) {
        return Long.valueOf(number.replaceAll("[^0-9]", ""));
    }

    /**
     * Divides by 1024 once for KB and twice for MB, with strict comparisons. So 1536 gives 1.50
     * KB, exactly 1024 gives 1024.00 B and 3145728 gives 3.00 MB. Negative sizes count as zero,
     * and there is no unit above MB.
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 0) size = 0L;
        double sizeKb = 1024.0f;

        double sizeK = ((double) size) / sizeKb;

        if (sizeK > sizeKb) {
            return df.format(sizeK / sizeKb).concat(" MB");
        } else if (sizeK > 1) {
            return df.format(sizeK).concat(" KB");
        }

        return df.format(size).concat(" B");
    }

    /**
     * Shared by formatFileSizeShort; its pattern rounds to whole numbers.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0");

    /**
     * Uses the same thresholds as formatFileSize but no decimals. DecimalFormat rounds half to
     * even, so both 1536 and 2560 bytes give 2 KB.
     */
    public static String formatFileSizeShort(long fileLength) {
        long size = fileLength;

        if (size < 0) size = 0L;
        double sizeKb = 1024.0f;

        double sizeK = ((double) size) / sizeKb;

        if (sizeK > sizeKb) {
            return decimalFormat.format(sizeK / sizeKb).concat(" MB");
        } else if (sizeK > 1) {
            return decimalFormat.format(sizeK).concat(" KB");
        }

        return decimalFormat.format(size).concat(" B");
    }

    /**
     * Reads a JSON array of numbers such as [1,2,3] into a byte array through Jackson, allowing
     * lenient backslash escapes and unquoted control characters. Any parse error prints the stack
     * trace and returns the 50-byte array from createEmptyBytes instead of throwing.
     */
    public static byte[] parseJsonBytes(String contactData) {
        ObjectMapper mapper1 = new ObjectMapper();
        mapper1.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper1.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper1.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        Byte[] res = null;
        try {
            res = mapper1.readValue(contactData, new TypeReference<Byte[]>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return createEmptyBytes();
        }

        byte[] result = unboxBytes(res);

        return result;
    }

    /**
     * Unboxes element by element; a null element makes the assignment throw.
     */
    private static byte[] unboxBytes(Byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i];
        }
        return result;
    }

    /**
     * Returns 50 bytes, each zero.
     */
    public static byte[] createEmptyBytes() {
        byte[] result = new byte[50];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) 0;
        }
        return result;
    }

    /**
     * Only digit strings count, so a plus sign makes the result false. A length of five or less
     * passes: 12345 is short and 123456 is not. Empty or null text gives false.
     */
    public static boolean isShortNumber(String number) {
        if (TextUtils.isEmpty(number)) return false;

        if (!TextUtils.isDigitsOnly(number)) {
            return false;
        }

        String newNumber = hasSpecialPrefix(number) ? number.substring(1) : number;

        return newNumber.length() <= 5;
    }

    /**
     * Stores the map as one JSON string under My_map, in the preferences file named by
     * AppConstants.missedCallMapKey, replacing the earlier value. The remove is committed
     * separately before the new string is written and committed.
     */
    public static void saveMapToPrefs(Map<String, Integer> inputMap, Context context) {
        SharedPreferences pSharedPref = context.getSharedPreferences(AppConstants.missedCallMapKey, Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("My_map").commit();
            editor.putString("My_map", jsonString);
            editor.commit();
        }
    }

    /**
     * Defaults to an empty JSON object when nothing is stored, which gives an empty map. Values
     * are cast to Integer, so a value that JSON parses as another type throws. The exception is
     * printed and the map holds only the entries read before it.
     */
    public static Map<String, Integer> loadMapFromPrefs(Context context) {
        Map<String, Integer> outputMap = new HashMap<>();
        SharedPreferences pSharedPref = context.getSharedPreferences(AppConstants.missedCallMapKey, Context.MODE_PRIVATE);
        if (pSharedPref != null) {
            try {
                String jsonString = pSharedPref.getString("My_map", (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    Integer value = (Integer) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputMap;
    }

    /**
     * Returns the code unchanged only for en, ru or hy, compared case-sensitively. Anything else,
     * including null, gives en.
     */
    public static String getSupportedLanguage(String value) {
        String[] supportLanguage = new String[]{"en", "ru", "hy"};
        for (int i = 0; i < supportLanguage.length; i++) {
            if (supportLanguage[i].equals(value)) {
                return value;
            }
        }
        return "en";
    }

    /**
     * Results of the status checks: INVALID when the number cannot be normalized, NOT_CONNECTED
     * when the request fails, and otherwise ZANGI or NOT_ZANGI by whether the server returned any
     * numbers.
     */
    public static enum ZangiStatus {
        NOT_CONNECTED, NOT_ZANGI, INVALID, ZANGI
    }
}
