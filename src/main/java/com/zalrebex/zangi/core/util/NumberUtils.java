/*
 * Null-safe number parsing that falls back to a caller default, and random alphanumeric strings
 * drawn from one shared SecureRandom.
 */
package com.zalrebex.zangi.core.util;

import android.text.TextUtils;

import java.security.SecureRandom;

public class NumberUtils {
    private static final String TAG = "ac";
    static SecureRandom random = new SecureRandom();

    public static boolean isNullOrEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Strips one leading '+' before parsing. "+42" gives 42, while null, "", "12a" or a value
     * outside the long range give defaultValue.
     */
    public static long parseLongOrDefault(String text, long defaultValue) {
        try {
            if (!isNullOrEmpty(text)) {
                return Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
            }
        } catch (NumberFormatException ignore) {
        }
        return defaultValue;
    }

    /**
     * Overflow also falls back, so "3000000000" returns defaultValue.
     */
    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            if (!isNullOrEmpty(text)) {
                return Integer.parseInt(text);
            }
        } catch (NumberFormatException ignore) {
        }
        return defaultValue;
    }

    /**
     * Each character is drawn independently and uniformly from the 62 digits and letters. A count
     * of 0 returns "", and a negative count makes the StringBuilder constructor throw.
     */
    public static String randomAlphanumeric(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".length())));
        }
        return builder.toString();
    }

    public static String emptyString() {
        return "";
    }
}
