package com.zalrebex.zangi.core.util.io;

import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a whole file into memory and writes bytes back to a file, replacing its contents. A
 * failure is logged: reading then gives null, writing gives false.
 */
public final class FileByteUtils {
    private static final String TAG = FileByteUtils.class.getCanonicalName();

    private FileByteUtils() {
    }

    public static byte[] readBytes(String path) {
        try {
            // The whole file is held in memory. A missing file or a null path gives null.
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            AppLogger.logError(TAG, "readBytes " + path + ": " + e);
            return null;
        }
    }

    public static boolean writeBytes(String path, byte[] data) {
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Files.write creates or truncates, so old contents are replaced, not appended. A null
            // path or null data also ends in false.
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException | RuntimeException e) {
            AppLogger.logError(TAG, "writeBytes " + path + ": " + e);
            return false;
        }
    }
}
