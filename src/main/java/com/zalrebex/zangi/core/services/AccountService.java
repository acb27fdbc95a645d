package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.interfaces.AuthCallback;

/**
 * Account sign-up and verification. Results come back through AuthCallback rather than as return
 * values.
 */
public interface AccountService {
    String generatePassword();

    /**
     * Asks the server where the device is, next to the requests that take a number.
     */
    void getLocation(AuthCallback callback);

    void setPassword(String password, AuthCallback callback);

    void checkNumber(String number, String countryCode, AuthCallback callback);

    void verifyNumber(String number, String email, String countryCode, AuthCallback callback);

    /**
     * The sign-in overloads share their leading String positions but differ in meaning, so
     * arguments must follow the exact parameter order of the chosen overload.
     */
    void signInWithPassword(String number, String email, String password, String deviceId, String brand, String os, String osVersion, String appVersion, String language, String platform, String pushToken, AuthCallback callback);

    void signInDetailed(String phone, String countryCode, String countryPhoneCode, String sub, String spredId, String platform, String email, String osVer, String timezone, String deviceId, String lingua, String pushToken, Boolean oldVersion, String nonce, String token, String signature, boolean notFirstInstall, AuthCallback callback);

    void signIn(String phone, String countryPhoneCode, String sub, String spredId, String platform, String email, String osVer, String timezone, String deviceId, String lingua, String pushToken, Boolean oldVersion, String nonce, String token, String signature, boolean notFirstInstall, AuthCallback callback);

    void verifyPhone(String phoneNumberWithoutCode, String countryCode, String aid, String domain, boolean verifyByAudio, AuthCallback callback);

    void login(String username, String password, AuthCallback callback);

    /**
     * Enabled and ready are queried separately, so one can be true while the other is false.
     */
    boolean isEnabled();

    boolean isReady();

    void reset();
}
