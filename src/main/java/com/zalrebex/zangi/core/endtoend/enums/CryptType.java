package com.zalrebex.zangi.core.endtoend.enums;

/** End-to-end state of a message: what still has to be done to it, or how decryption ended. */
public enum CryptType {
    /**
     * Constants before NEED_TO_DECRYPT concern sending; the rest concern receiving.
     */
    DO_NOT_ENCRYPT,
    NEED_TO_ENCRYPT,
    NEED_TO_ENCRYPT_TWICE,
    ENCRYPTED_OK,
    NEED_TO_DECRYPT,
    DO_NOT_DECRYPT,
    DECRYPTED_OK,
    BAD_FILE_DECRYPT
}
