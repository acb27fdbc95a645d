package com.zalrebex.zangi.extended;

import android.view.View;

/**
 * Moves the floating action button with the scrolling app bar.
 */
public class ScrollingFABBehavior {

    /**
     * Slides the button back into view: a direction of -1 brings it to its resting place, 1 moves
     * it off the bottom of the screen.
     */
    public static void animate(View fab, int direction) {
        if (fab == null) {
            return;
        }
        // Height plus bottom padding moves the button fully out of view; e.g. 56 px and 8 px give
        // 64 px. A direction of 0 or less brings it back to 0.
        float offset = direction > 0 ? fab.getHeight() + fab.getPaddingBottom() : 0;
        fab.animate().translationY(offset).setDuration(200).start();
    }
}
