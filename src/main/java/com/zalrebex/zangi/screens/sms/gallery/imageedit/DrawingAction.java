package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Path;

/**
 * One stroke of the image editor's pen: its path in the coordinates of the page it was drawn on,
 * that page's width (to scale the stroke when the page is rebuilt at another size), colour and
 * width.
 */
public class DrawingAction {
    public final int color;
    public final float strokeWidth;
    public final int viewWidth;
    /**
     * getPath hands out this same path, so strokes are added to it directly.
     */
    private final Path path = new Path();

    public DrawingAction(int color, float strokeWidth, int viewWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.viewWidth = viewWidth;
    }

    public Path getPath() {
        return path;
    }
}
