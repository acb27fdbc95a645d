/*
 * getSize widens the line's font metrics so the image fits, and draw shifts the canvas so the
 * image's middle sits on the text's middle. Both take that middle as (descent + ascent) / 2 from
 * the baseline.
 */
package com.zalrebex.zangi.core.model.sms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span (a smiley) drawn centred on the text line instead of on the baseline; its source
 * is the text it replaces.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        int height = drawable.getBounds().height();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // Ascent is negative, so this is the text's middle relative to the baseline, e.g.
            // ascent -20 and descent 6 give -7.
            int centre = (pfm.descent + pfm.ascent) / 2;
            // The line only grows when the image is taller than the text: height 40 around -7
            // gives ascent min(-20, -27) = -27 and descent max(6, 13) = 13.
            fm.ascent = Math.min(pfm.ascent, centre - height / 2);
            fm.descent = Math.max(pfm.descent, centre + height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The width the span takes is the drawable's right bound, so the bounds must be set before
        // layout.
        return drawable.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Baseline y plus the text middle, minus half the image height, gives the image's top,
        // matching the box getSize reserved.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2;
        // save and restore undo the translate, so later drawing on the same canvas is not shifted.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
