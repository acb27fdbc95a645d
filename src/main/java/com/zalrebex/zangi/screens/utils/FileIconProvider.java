package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.managers.startup.StartupTasks;
import com.pcglobalco.bingotelapp.R;

/**
 * The icon a file message shows for its kind of file: audio and video have their own, every other
 * kind the plain file icon.
 */
public class FileIconProvider {
    private final Context context;

    public FileIconProvider(Context context) {
        this.context = context;
    }

    /**
     * A context passed here wins; the constructor's is used when it is null.
     */
    public Bitmap getFileIcon(FileExtensionType type, Context context) {
        int resId;
        if (type == FileExtensionType.AUDIO) {
            resId = R.drawable.audio_msg;
        } else if (type == FileExtensionType.VIDEO) {
            resId = R.drawable.ic_action_video;
        } else {
            // Any other type, null included, gets the plain file icon.
            resId = R.drawable.conversation_tab_tiuter_unselected;
        }
        return StartupTasks.decodeResource(context != null ? context : this.context, resId);
    }
}
