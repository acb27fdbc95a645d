/*
 * setRawData copies the amplitudes, and rebuild averages them on a background executor into one
 * value per chunk that fits the width, then posts the values back to the main thread. onDraw reads
 * chunks, progress and the expansion factor, which an animator grows from 0 to 1 after new data
 * when expansionAnimated is set. The player sets progress through setProgress and touches go
 * through setProgressByUser; both tell the listener, with fromUser marking which one it was.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pcglobalco.bingotelapp.R;

/**
 * Draws a voice message's amplitudes (0..100 each) as vertical chunks; the part before the progress (0..100 percent)
 * is drawn in waveFisrtColor, the rest faded. Dragging over the wave moves the progress; lifting the finger asks the
 * listener to play from there.
 */
public class AudioWaveView extends View {
    /**
     * 0 means a full chunk takes the whole view height; a positive value is used as the full
     * height instead.
     */
    private int chunkHeight = 0;
    /**
     * Width plus spacing is the pitch of one chunk, and their sum sets how many chunks fit, so
     * their setters rebuild while the height setters only redraw.
     */
    private int chunkWidth = 4;
    private int chunkSpacing = 2;
    private int minChunkHeight = 4;
    private int waveFisrtColor;
    private boolean expansionAnimated = true;
    private float progress = 0;

    private AudioWaveProgressListener onProgressListener;
    private byte[] rawData = new byte[0];
    private float[] chunks = new float[0];
    /**
     * Scales every chunk's height; the data animation moves it from 0 to 1.
     */
    private float expansion = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waveFisrtColor = getResources().getColor(R.color.app_main_color);
    }

    public int getChunkHeight() { return chunkHeight; }

    public void setChunkHeight(int chunkHeight) { this.chunkHeight = chunkHeight; invalidate(); }

    public int getChunkWidth() { return chunkWidth; }

    public void setChunkWidth(int chunkWidth) { this.chunkWidth = chunkWidth; rebuild(); }

    public int getChunkSpacing() { return chunkSpacing; }

    public void setChunkSpacing(int chunkSpacing) { this.chunkSpacing = chunkSpacing; rebuild(); }

    public int getMinChunkHeight() { return minChunkHeight; }

    public void setMinChunkHeight(int minChunkHeight) { this.minChunkHeight = minChunkHeight; invalidate(); }

    public int getWaveFisrtColor() { return waveFisrtColor; }

    public void setWaveFisrtColor(int color) { this.waveFisrtColor = color; invalidate(); }

    public void setExpansionAnimated(boolean animated) { this.expansionAnimated = animated; }

    public void setOnProgressListener(AudioWaveProgressListener listener) { this.onProgressListener = listener; }

    public float getProgress() { return progress; }

    /** Set by the player; reaching 100, or going back to 0 after playing, tells the listener playback finished. */
    public void setProgress(float value) {
        float old = progress;
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, false);
            // Reports the old value: going from 37 to 0 calls onPlaybackFinished(37).
            if (progress >= 100f || (progress == 0f && old > 0f)) {
                onProgressListener.onPlaybackFinished(old);
            }
        }
    }

    /** Keeps a copy of the amplitudes and spreads them over as many chunks as the width holds. */
    public void setRawData(byte[] data) {
        rawData = AudioWaveUtilsKt.fillFrom(new byte[data.length], data);
        rebuild();
        if (expansionAnimated) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(a -> {
                expansion = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild();
    }

    private void rebuild() {
        // A fixed snapshot for the worker; the identity check below drops the result if setRawData
        // has replaced rawData in the meantime.
        final byte[] data = rawData;
        // Width 300 with chunks of 4 and spacing 2 gives 300 / 6 = 50 chunks; before layout the
        // width is 0 and no chunks are made.
        final int count = getWidth() / Math.max(1, chunkWidth + chunkSpacing);
        AudioWaveUtilsKt.getExecutor().submit(() -> {
            final float[] result = resample(data, count);
            AudioWaveUtilsKt.getMainHandler().post(() -> {
                if (data == rawData) {
                    chunks = result;
                    invalidate();
                }
            });
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float full = chunkHeight > 0 ? chunkHeight : getHeight();
        // Chunks whose index is below this count as played: 50 chunks at 30% gives 15, so chunks 0
        // to 14 take the full colour.
        float played = chunks.length * progress / 100f;
        // Same RGB with alpha 0x55, about a third opaque.
        int faded = (waveFisrtColor & 0x00FFFFFF) | 0x55000000;
        for (int i = 0; i < chunks.length; i++) {
            // A full height of 40, a chunk of 0.5 and expansion 1 give 20 pixels, never less than
            // minChunkHeight.
            float h = Math.max(minChunkHeight, full * chunks[i] * expansion);
            float left = i * (chunkWidth + chunkSpacing);
            float top = (getHeight() - h) / 2f;
            rect.set(left, top, left + chunkWidth, top + h);
            paint.setColor(i < played ? waveFisrtColor : faded);
            canvas.drawRoundRect(rect, chunkWidth / 2f, chunkWidth / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        // x = 150 on a view 300 wide gives 50; dragging past either edge clamps to 0 or 100.
        float percent = Math.max(0f, Math.min(100f, event.getX() * 100f / getWidth()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setProgressByUser(percent);
                return true;
            case MotionEvent.ACTION_UP:
                setProgressByUser(percent);
                if (onProgressListener != null) {
                    onProgressListener.onPlayFromProgress(progress);
                }
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Unlike setProgress, this neither clamps (its callers pass a clamped value) nor reports that
     * playback finished.
     */
    private void setProgressByUser(float percent) {
        progress = percent;
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, true);
        }
    }

    /** Each chunk is the mean of its share of the samples, scaled to the loudest chunk (0..1). */
    static float[] resample(byte[] data, int count) {
        float[] result = new float[count];
        if (count == 0 || data.length == 0) {
            return result;
        }
        float max = 0;
        for (int i = 0; i < count; i++) {
            // Chunk i averages samples from i*n/count up to (i+1)*n/count, computed in long so the
            // product cannot overflow an int; 10 samples in 4 chunks give the ranges 0-2, 2-5, 5-7
            // and 7-10.
            int from = (int) ((long) i * data.length / count);
            // With more chunks than samples each range still takes one sample: 2 samples in 4
            // chunks give 0-1, 0-1, 1-2 and 1-2.
            int to = Math.max(from + 1, (int) ((long) (i + 1) * data.length / count));
            float sum = 0;
            for (int j = from; j < Math.min(to, data.length); j++) {
                sum += data[j];
            }
            result[i] = sum / (to - from);
            max = Math.max(max, result[i]);
        }
        // If no mean is above 0, the means are kept as they are.
        if (max > 0) {
            for (int i = 0; i < count; i++) {
                result[i] /= max;
            }
        }
        return result;
    }
}
