package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.pcglobalco.bingotelapp.R;

/**
 * The status bar of the app's screens, and the device check for makers that hold back activity
 * starts from the background.
 */
public class StatusBarUtils {

    /** Paints the activity's status bar in the app's status bar colour. */
    public static void applyStatusBar(Activity activity) {
        // Without an activity or window nothing is painted.
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color));
        }
    }

    public static boolean isXiaomiDevice() {
        // Compared ignoring case, so any capitalisation of the maker name matches.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
