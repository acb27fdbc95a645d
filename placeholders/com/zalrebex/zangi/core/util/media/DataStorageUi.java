// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.util.media;

public class DataStorageUi {
    public interface Callback { void onSuccess(); void onFailure(); }
    public String tmpFilePath;
    public String filePath;
    public com.zalrebex.zangi.core.model.sms.ZangiMessage message;
    public int currentState;
    public int targetState;
    public Object compressor;
    public void setCallback(Callback callback) { }
}
