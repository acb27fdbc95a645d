// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.endtoend.services;

public abstract class CryptManager implements ICryptManager {
    public static final CryptManager INSTANCE = null;
    public void setReset(boolean reset, String userId) { }
    public boolean getResset(String userId) { return false; }
}
