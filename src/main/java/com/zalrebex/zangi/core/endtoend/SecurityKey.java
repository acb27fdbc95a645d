package com.zalrebex.zangi.core.endtoend;

/**
 * A user's stored end-to-end key record (table security_key): the user id, the record's length,
 * the user's public key and the record bytes.
 */
public class SecurityKey {

    private String keyID;
    private Integer keyLength;
    private byte[] oKeyPublic;
    private byte[] recData;

    /**
     * The arrays are kept and handed out as they are, not copied, so a caller that changes one
     * changes this record. keyLength is boxed and may be null.
     */
    public SecurityKey(String keyID, Integer keyLength, byte[] oKeyPublic, byte[] recData) {
        this.keyID = keyID;
        this.keyLength = keyLength;
        this.oKeyPublic = oKeyPublic;
        this.recData = recData;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public Integer getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(Integer keyLength) {
        this.keyLength = keyLength;
    }

    public byte[] getOKeyPublic() {
        return oKeyPublic;
    }

    public void setOKeyPublic(byte[] oKeyPublic) {
        this.oKeyPublic = oKeyPublic;
    }

    public byte[] getRecData() {
        return recData;
    }

    public void setRecData(byte[] recData) {
        this.recData = recData;
    }
}
