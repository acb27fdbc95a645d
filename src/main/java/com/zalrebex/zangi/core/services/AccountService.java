package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.interfaces.AuthCallback;

/**
 * Account sign-up and verification. Results come back through AuthCallback rather than as return
 * values.
 */
public interface AccountService {
    String getAccountKey();

    /**
     * Requests a code without a number, next to the overload that takes one.
     */
    void requestCode(AuthCallback callback);

    void requestCode(String number, AuthCallback callback);

    void verifyCode(String countryCode, String phoneNumber, AuthCallback callback);

    void register(String countryCode, String phoneNumber, String type, String code, AuthCallback callback);

    /**
     * The register overloads share their leading String positions but differ in meaning, so
     * arguments must follow the exact parameter order of the chosen overload.
     */
    void register(String sipUser, String sipPass, String firstName, String lastName, String birthday, String gender, String email, String country, String city, String address, String zipCode, AuthCallback callback);

    void register(String key, String nameOnTransfer, String firstName, String lastName, String birthday, String gender, String email, String country, String city, String address, String zipCode, String status, Boolean isConfirmed, String activationKey, String pstn, String sip, boolean isMarket, AuthCallback listener);

    void register(String entity, String key, String firstName, String lastName, String birthday, String gender, String email, String country, String city, String address, String zipCode, Boolean force, String registrationFrom, String cdma, String status, boolean marketBuy, AuthCallback callback);

    void sendSms(String pinNumber, String sid, String securityKey, String securityQuestion, boolean exitLocation, AuthCallback callback);

    void resetCode(String phoneNumber, String code, AuthCallback callback);

    /**
     * Registered and activated are queried separately, so one can be true while the other is
     * false.
     */
    boolean isRegistered();

    boolean isActivated();
}
