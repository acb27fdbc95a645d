// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

public abstract class ZangiHttpService {
    public static ZangiHttpService getInstance() { return null; }
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<Boolean> addCryptKeys(String identityKeyPublic, String signedKeyPublic, String signedPreKeySignature, String sessionKeyPublic, int signedPreKeyId, int sessionPreKeyId, int registrationId) throws java.io.IOException;
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.endtoend.SendKeysJson> getCryptKey(String number);
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<java.util.List<String>> getStickersCountries(boolean useRTMP);
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.model.http.StickersServiceResultItem> getStickerPackageByLocale(String language, String country, String platform, boolean useRTMP);
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<java.util.List<String>> checkNumbers(java.util.List<String> numbers, boolean useRTMP);
    public abstract com.zalrebex.zangi.core.model.http.ServiceResult<com.zalrebex.zangi.core.model.contact.ZangiContactsSet> importContacts(java.util.Collection<com.zalrebex.zangi.core.model.contact.ZangiContact> contacts) throws java.io.IOException;
}
