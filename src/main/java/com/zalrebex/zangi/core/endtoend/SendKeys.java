package com.zalrebex.zangi.core.endtoend;

/**
 * A peer's public keys as the native engine takes them to open a session (ZangiWrapper.CreatSession):
 * the same record the server returns for GET_CRYPT_KEY.
 */
public class SendKeys extends SendKeysJson {
}
