package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.MediaFileUtils;

/**
 * The edited picture, fitted into the page. In crop mode it shows a frame whose edges (or, away
 * from them, the whole frame) follow the finger, and gives back the part of the picture inside it.
 */
public class CropImageView extends ImageView {
    /**
     * A touch within this many pixels of a frame edge grabs that edge. Twice this is the smallest
     * frame side, so 96 px.
     */
    private static final float EDGE_SLOP = 48f;
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private boolean cropping;
    private boolean left, top, right, bottom;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4f);
        shadePaint.setColor(0x88000000);
    }

    /** Shows the picture turned clockwise by the angle (0, 90, 180 or 270 degrees). */
    public void setRotatedBitmap(Bitmap source, int angle) {
        // At a multiple of 360 the source itself is kept, so getBitmap returns the caller's own
        // bitmap.
        bitmap = angle % 360 == 0 ? source : MediaFileUtils.rotateBitmap(source, angle);
        setImageBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Where the picture is drawn inside this view. */
    public RectF getImageBounds() {
        RectF bounds = new RectF();
        if (bitmap != null) {
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The image matrix maps bitmap pixels into the content area, and padding is added on
            // top. A 1000x500 bitmap in a 500-wide content area gives 500x250 bounds.
            getImageMatrix().mapRect(bounds);
            bounds.offset(getPaddingLeft(), getPaddingTop());
        }
        return bounds;
    }

    public void setCropping(boolean cropping) {
        this.cropping = cropping;
        if (cropping) {
            RectF bounds = getImageBounds();
            frame.set(bounds);
            // The frame starts a tenth in from each side. 500x250 bounds give a 400x200 frame.
            frame.inset(bounds.width() / 10, bounds.height() / 10);
        }
        invalidate();
    }

    public boolean isCropping() {
        return cropping;
    }

    /** The part of the picture inside the frame, in the picture's own pixels; null without a picture. */
    public Bitmap getCroppedBitmap() {
        RectF bounds = getImageBounds();
        if (bitmap == null || bounds.width() <= 0 || bounds.height() <= 0) {
            return null;
        }
        // One factor serves both axes because FIT_CENTER keeps the aspect ratio. A 1000 px bitmap
        // shown 500 wide gives 2, so a frame 100 px in from the left starts at x = 200.
        float scale = bitmap.getWidth() / bounds.width();
        int x = Math.max(0, Math.round((frame.left - bounds.left) * scale));
        int y = Math.max(0, Math.round((frame.top - bounds.top) * scale));
        // Clamped so that rounding never reaches past the bitmap's right or bottom edge.
        int width = Math.min(bitmap.getWidth() - x, Math.round(frame.width() * scale));
        int height = Math.min(bitmap.getHeight() - y, Math.round(frame.height() * scale));
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, x, y, width, height, new Matrix(), true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropping) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Left wins over right, and top over bottom. A corner grabs two edges. With no
                // edge near, the whole frame moves.
                left = Math.abs(x - frame.left) < EDGE_SLOP;
                right = !left && Math.abs(x - frame.right) < EDGE_SLOP;
                top = Math.abs(y - frame.top) < EDGE_SLOP;
                bottom = !top && Math.abs(y - frame.bottom) < EDGE_SLOP;
                break;
            case MotionEvent.ACTION_MOVE:
                moveFrame(x - lastX, y - lastY);
                invalidate();
                break;
        }
        // Also set on DOWN, so the first MOVE measures from the touch point.
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveFrame(float dx, float dy) {
        RectF bounds = getImageBounds();
        float min = EDGE_SLOP * 2;
        if (!left && !right && !top && !bottom) {
            // The offset is clamped so the frame stays inside the picture.
            dx = Math.max(bounds.left - frame.left, Math.min(bounds.right - frame.right, dx));
            dy = Math.max(bounds.top - frame.top, Math.min(bounds.bottom - frame.bottom, dy));
            frame.offset(dx, dy);
            return;
        }
        // Each edge stays inside the picture and at least min away from the opposite edge.
        if (left) frame.left = Math.max(bounds.left, Math.min(frame.right - min, frame.left + dx));
        if (right) frame.right = Math.min(bounds.right, Math.max(frame.left + min, frame.right + dx));
        if (top) frame.top = Math.max(bounds.top, Math.min(frame.bottom - min, frame.top + dy));
        if (bottom) frame.bottom = Math.min(bounds.bottom, Math.max(frame.top + min, frame.bottom + dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropping) {
            // The four shade strips surround the frame without overlapping.
            canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
