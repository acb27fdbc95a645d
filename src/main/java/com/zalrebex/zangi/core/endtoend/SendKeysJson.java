/*
 * Plain bean that Jackson fills from the server's JSON and that CryptManager reads and fills in:
 * properties bind through getter and setter names, and ignoreUnknown lets replies with extra keys
 * still parse. Keys missing from the JSON leave the strings null and the ids 0.
 */
package com.zalrebex.zangi.core.endtoend;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's public end-to-end keys as the server keeps them (ADD_CRYPT_KEY stores them, GET_CRYPT_KEY
 * returns them): identity key, signed pre-key with its signature, session pre-key, their ids and the
 * registration id. Keys are Base64 text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SendKeysJson {
    /**
     * X.509 bytes of the EC identity public key in Base64 without line breaks; verified() checks
     * the signature with it.
     */
    private String identityKeyPublic;
    private String signedKeyPublic;
    /**
     * ECDSA over SHA-256 of the decoded signed-key bytes, made with the identity private key.
     */
    private String signedPreKeySignature;
    /**
     * Used with this device's session private key in ECDH; CryptManager treats a record where this
     * is null as having no keys.
     */
    private String sessionKeyPublic;
    private int signedPreKeyId;
    private int sessionPreKeyId;
    private int registrationId;

    public String getIdentityKeyPublic() {
        return identityKeyPublic;
    }

    public void setIdentityKeyPublic(String identityKeyPublic) {
        this.identityKeyPublic = identityKeyPublic;
    }

    public String getSignedKeyPublic() {
        return signedKeyPublic;
    }

    public void setSignedKeyPublic(String signedKeyPublic) {
        this.signedKeyPublic = signedKeyPublic;
    }

    public String getSignedPreKeySignature() {
        return signedPreKeySignature;
    }

    public void setSignedPreKeySignature(String signedPreKeySignature) {
        this.signedPreKeySignature = signedPreKeySignature;
    }

    public String getSessionKeyPublic() {
        return sessionKeyPublic;
    }

    public void setSessionKeyPublic(String sessionKeyPublic) {
        this.sessionKeyPublic = sessionKeyPublic;
    }

    public int getSignedPreKeyId() {
        return signedPreKeyId;
    }

    public void setSignedPreKeyId(int signedPreKeyId) {
        this.signedPreKeyId = signedPreKeyId;
    }

    public int getSessionPreKeyId() {
        return sessionPreKeyId;
    }

    public void setSessionPreKeyId(int sessionPreKeyId) {
        this.sessionPreKeyId = sessionPreKeyId;
    }

    public int getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(int registrationId) {
        this.registrationId = registrationId;
    }
}
