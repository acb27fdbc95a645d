package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The one progress dialog shown while a request runs. */
public class ProgressDialogUtils {
    /**
     * Static, so the dialog holds its activity until dismiss clears it.
     */
    private static ProgressDialog dialog;

    public static synchronized void show(Context context, String title, String message, boolean cancelable) {
        // A finishing activity gets no new window; showing one there would fail.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) return;
        // At most one dialog: the earlier one is closed first.
        dismiss();
        dialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    /** The same, telling onCancel when the user cancels it. */
    public static synchronized void show(Context context, String title, String message, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
        show(context, title, message, cancelable);
        if (dialog != null) {
            dialog.setOnCancelListener(onCancel);
        }
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already gone with its activity.
            }
            // Cleared even when dismiss failed, so a later call does not try that window again.
            dialog = null;
        }
    }
}
