package com.zalrebex.zangi.screens.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** The display's measures as the screen that makes it sees them. */
public class ScreenUtils {
    private final DisplayMetrics metrics;

    /**
     * Taken from this context's resources.
     */
    public ScreenUtils(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }
}
