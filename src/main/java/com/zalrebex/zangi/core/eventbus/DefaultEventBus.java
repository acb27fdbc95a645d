/*
 * Downloads run one at a time on a single worker thread, in the order download is called, and
 * subscribers are told on that thread after each success. Each file is written under a .part name
 * next to its target and renamed once complete, so a partial download never sits at the target
 * path. A failed transfer deletes the partial file and notifies no one. The subscriber list is
 * copy-on-write, so register can run while a notification loop walks it.
 */
package com.zalrebex.zangi.core.eventbus;

import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each remote GIF on a worker thread into its place in the animations folder
 * (Giphy.gifPath of the remote path) and hands the local path and the tag to every subscriber.
 */
public class DefaultEventBus implements EventBus {
    private static final String TAG = DefaultEventBus.class.getCanonicalName();

    private final List<EventBusSubscriber> subscribers = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void register(EventBusSubscriber subscriber) {
        // Null and subscribers already registered (by equals) are ignored, so no subscriber is
        // told twice.
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    @Override
    public void download(final String remotePath, final Object tag) {
        executor.execute(() -> {
            File target = new File(Giphy.Companion.gifPath(remotePath));
            File tmp = new File(target.getPath() + ".part");
            try {
                File dir = target.getParentFile();
                // If creating the folder fails, opening the .part file throws and the catch below
                // handles it.
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                try (InputStream in = new URL(remotePath).openStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // When the rename fails, no subscriber is told.
                if (!tmp.renameTo(target)) {
                    AppLogger.logError(TAG, "download: can not store " + target);
                    return;
                }
            } catch (Exception e) {
                tmp.delete();
                AppLogger.logError(TAG, "download failed " + remotePath + ": " + e);
                return;
            }
            for (EventBusSubscriber subscriber : subscribers) {
                subscriber.onTransferComplete(target.getAbsolutePath(), tag);
            }
        });
    }
}
