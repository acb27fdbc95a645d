package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * A transparent layer over the edited picture that draws one pen stroke.
 */
public class DrawingImageView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public DrawingImageView(Context context, int color, float strokeWidth, ViewGroup.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Round caps and joins keep the ends and corners of short strokes smooth.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Shows the stroke, scaled from the page size it was drawn at; scale 1 draws the path itself. */
    public void drawByPath(Path source, float scale) {
        // At scale 1 the source path is shared, so later changes to it show on the next draw.
        // Other scales draw a scaled copy made now.
        if (scale == 1f) {
            path = source;
        } else {
            path = new Path();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            source.transform(matrix, path);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
