package com.zalrebex.zangi.screens;

import android.widget.RelativeLayout;

import com.zalrebex.zangi.MainApplication;

/**
 * Margins of the floating action button where they are set in code.
 */
public class FabLayoutHelper {

    /**
     * 16 dp from the bottom and from both sides, as the layouts give it.
     */
    public static void applyMargins(RelativeLayout.LayoutParams params) {
        // 16 dp in pixels, truncated: density 2.0 gives 32 px, density 1.33 gives 21 px.
        int margin = (int) (16 * MainApplication.Companion.getAppContext().getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
    }
}
