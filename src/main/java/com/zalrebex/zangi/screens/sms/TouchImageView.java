/*
 * Draws the image through one matrix built from two parts: fit, which scales the drawable to fit
 * inside the view and centres it, and zoom, which holds the user's pinch, double-tap and drag
 * changes on top. scale mirrors the factor held in zoom and stays between 1 and MAX_SCALE. A new
 * drawable or a new view size refits the image, and a new drawable also clears the zoom. The view
 * takes every touch event and passes each one to both gesture detectors.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The full-screen viewer's image: fitted to the view, zoomed by pinching (1x to 4x) or by a double tap (2x and back),
 * and moved while zoomed.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix fit = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix drawn = new Matrix();
    /**
     * Factor currently held in zoom; 1 means zoom is the identity matrix.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor 1/scale lands exactly on 1, which resets the view; when
                // not zoomed, the image doubles around the tap point.
                zoomBy(isImageZoomed() ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!isImageZoomed()) {
                    // Returning false while not zoomed leaves the drag to the parent.
                    return false;
                }
                // Scroll distances are the previous position minus the current one, so negating
                // them moves the image with the finger.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap only fires after the double-tap window has passed, so a
                // double tap never also clicks.
                return performClick();
            }
        });
    }

    public boolean isImageZoomed() {
        return scale > 1f;
    }

    /** Back to the fitted image. */
    public void resetZoom() {
        scale = 1f;
        zoom.reset();
        apply();
    }

    private void zoomBy(float factor, float x, float y) {
        // The factor is clamped to 1..4. For example, at scale 3 a factor of 2 gives min(4, 6) =
        // 4, so zoom is scaled by 4/3 around the focus point.
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        zoom.postScale(next / scale, next / scale, x, y);
        scale = next;
        if (scale == 1f) {
            // Resetting at 1 clears any leftover translation, so the image returns to exactly the
            // fitted position.
            zoom.reset();
        }
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (zoom == null) {
            return; // the super constructor sets the image before this class's fields exist
        }
        scale = 1f;
        zoom.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        if (fit == null) {
            return;
        }
        Drawable d = getDrawable();
        fit.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio keeps the whole image visible. For a 1080x1920 view and a
            // 2000x1000 image, s = min(0.54, 1.92) = 0.54, giving 1080x540, which is shifted down
            // by (1920 - 540) / 2 = 690.
            float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            fit.postScale(s, s);
            fit.postTranslate((getWidth() - d.getIntrinsicWidth() * s) / 2f, (getHeight() - d.getIntrinsicHeight() * s) / 2f);
        }
        apply();
    }

    private void apply() {
        drawn.set(fit);
        // Fit is applied first and zoom second, so zoom works in view coordinates around the touch
        // point.
        drawn.postConcat(zoom);
        setImageMatrix(drawn);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (isImageZoomed() && getParent() != null) {
            // a zoomed image keeps its drags from the pager
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
