package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.widget.Toast;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.MainApplication;

/**
 * Tells the user why a received file was not downloaded: the device storage is full.
 */
public class DownloadNotifier {
    private final Context context;

    public DownloadNotifier(Context context) {
        // Held for this object's life, so an Activity passed here is kept alive with it.
        this.context = context;
    }

    public void notifyNotEnoughSpace() {
        // Posted to the main thread, because a Toast must be shown from a Looper thread and
        // callers may be download threads.
        MainApplication.Companion.getMainHandler().post(() ->
                Toast.makeText(context, R.string.full_memory_text, Toast.LENGTH_LONG).show());
    }
}
