package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/** The one progress dialog shown while a request runs. */
public class ProgressDialogUtils {
    private static ProgressDialog dialog;

    public static synchronized void show(Context context, String title, String message, boolean cancelable) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        dismiss();
        dialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already gone with its activity.
            }
            dialog = null;
        }
    }
}
