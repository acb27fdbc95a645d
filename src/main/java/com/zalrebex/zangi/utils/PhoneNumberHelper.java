/*
 * Singleton that turns a phone number into its country calling code as a string. The number is
 * first normalized with PhoneUtils.getZipCode(), then parsed by libphonenumber, and "-1" is
 * returned when parsing fails.
 */
package com.zalrebex.zangi.utils;

import com.google.i18n.phonenumbers.NumberParseException;

import com.zalrebex.zangi.core.util.PhoneUtils;

import java.util.Map;
import java.util.TreeMap;

public class PhoneNumberHelper {

    private static final String TAG = "i";
    private Map<String, String> stringStore = new TreeMap<String, String>();
    private Map<String, Object> objectStore = null;
    private static PhoneNumberHelper instance = new PhoneNumberHelper();

    public static PhoneNumberHelper getInstance() {
        return instance;
    }

    private PhoneNumberHelper() {

    }

    public String getCountryCode(String number) {
        int countryCode = -1;
        try {
            String zipCode = PhoneUtils.getZipCode();
            number = PhoneUtils.normalizePhoneNumber(number, zipCode, false);
            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            // With an empty default region, parse succeeds only if the normalized number carries
            // its own international prefix; otherwise NumberParseException leaves countryCode at
            // -1.
            countryCode = phoneUtil.parse(number, "").getCountryCode();
        } catch (NumberParseException e) {
        }
        return String.valueOf(countryCode);
    }

}
