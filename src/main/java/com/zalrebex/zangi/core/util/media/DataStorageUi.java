package com.zalrebex.zangi.core.util.media;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * One video's way through compression before upload: the source file, the file the compressed
 * copy goes to, the message it belongs to, the state it is in and the state it should reach.
 */
public class DataStorageUi {

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    public String tmpFilePath;
    public String filePath;
    public ZangiMessage message;
    /**
     * Both hold MediaCacheManager states; startCompression sets currentState to targetState on
     * success.
     */
    public int currentState;
    public int targetState;
    /**
     * The result of MediaCacheManager.createCompressor, the File that the copy is written to.
     */
    public Object compressor;

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }
}
