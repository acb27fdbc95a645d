package com.zalrebex.zangi.core.util.media;

import com.zalrebex.zangi.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares videos for upload. No video encoder is bundled, so a video is sent as it is: its
 * target state is its current one, and the caller uploads the original file. A compression that
 * is started anyway writes the file unchanged to the message's temporary path.
 */
public class MediaCacheManager {

    public static final int STATE_ORIGINAL = 0;

    private static final MediaCacheManager instance = new MediaCacheManager();

    /**
     * One job is tracked at a time; starting another replaces it here and resets cancelled.
     */
    private volatile DataStorageUi running;
    private volatile boolean cancelled;

    public static MediaCacheManager getInstance() {
        return instance;
    }

    public void prepareCompression(DataStorageUi data, String path) {
        data.filePath = path;
        data.currentState = STATE_ORIGINAL;
        // With both states equal, callers have nothing to compress and send the original.
        data.targetState = STATE_ORIGINAL;
    }

    public Object createCompressor(DataStorageUi data) {
        // Without tmpFilePath the copy goes next to the source, e.g. "/a/v.mp4" gives
        // "/a/v.mp4.tmp".
        return new File(data.tmpFilePath != null ? data.tmpFilePath : data.filePath + ".tmp");
    }

    public void startCompression(final DataStorageUi data) {
        MainApplication.Companion.getExecutor().execute(() -> {
            File target = (File) data.compressor;
            boolean ok;
            running = data;
            cancelled = false;
            try (InputStream in = new FileInputStream(data.filePath); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                // cancelled is checked before each 8 KB chunk, so a cancel stops the copy at the
                // next chunk.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                ok = !cancelled;
                if (ok) {
                    data.currentState = data.targetState;
                }
            } catch (Exception e) {
                ok = false;
            }
            // Cleared before the callback, so a cancelDownload from inside it finds nothing
            // running.
            running = null;
            // The callback runs on the executor thread, not on the caller's.
            if (data.getCallback() != null) {
                if (ok) {
                    data.getCallback().onSuccess();
                } else {
                    data.getCallback().onFailure();
                }
            }
        });
    }

    /**
     * Stops the preparation running for data (null: whichever runs) before its message's transfer is
     * cancelled; its callback hears that it failed.
     */
    public void cancelDownload(DataStorageUi data) {
        if (running != null && (data == null || data == running)) {
            cancelled = true;
        }
    }
}
