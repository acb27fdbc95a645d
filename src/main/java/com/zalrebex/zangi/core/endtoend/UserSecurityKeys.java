package com.zalrebex.zangi.core.endtoend;

/**
 * This user's key set as the native engine's key functions (ZangiWrapper.CreateKeys, SetKeys,
 * CreatSession, receivingSession) fill and read it inside the engine; no Java code reads its fields.
 * The Java side keeps its keys in CryptManager.
 */
public class UserSecurityKeys {
}
