/*
 * Robolectric tests of AudioWaveView. One test drags across a 200-pixel-wide wave and then sets
 * the progress in code, and checks the exact order of listener calls. The other checks that
 * resample averages amplitude bytes into chunks and scales them to the loudest chunk.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The voice wave: dragging seeks and asks to play from where the finger lifts; the player's reset ends playback. */
@RunWith(RobolectricTestRunner.class)
public class AudioWaveViewTest {

    @Test
    public void dragSeeksAndThePlayersResetFinishes() {
        AudioWaveView wave = new AudioWaveView(RuntimeEnvironment.getApplication());
        // With a width of 200, a touch at x=50 maps to progress 25; a lift at x=300, beyond the
        // width, clamps to 100.
        wave.layout(0, 0, 200, 40);
        final List<String> heard = new ArrayList<>();
        wave.setOnProgressListener(new AudioWaveProgressListener() {
            @Override
            public void onProgressChanged(float progress, boolean fromUser) {
                heard.add("changed " + (int) progress + " " + fromUser);
            }

            @Override
            public void onPlaybackFinished(float progress) {
                heard.add("finished " + (int) progress);
            }

            @Override
            public void onPlayFromProgress(float progress) {
                heard.add("play from " + (int) progress);
            }
        });

        long t = SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 20, 0));
        assertEquals(100f, wave.getProgress(), 0f);

        // Progress set from code reports fromUser false. Dropping it to 0 after 40 also reports
        // finished with the previous value, 40.
        wave.setProgress(40);
        wave.setProgress(0);
        assertEquals(Arrays.asList("changed 25 true", "changed 100 true", "play from 100",
                "changed 40 false", "changed 0 false", "finished 40"), heard);
    }

    @Test
    public void amplitudesAreAveragedIntoChunksScaledToTheLoudest() {
        // {10,30} averages 20 and {80,80} averages 80; dividing by the loudest, 80, gives 0.25 and
        // 1. Empty input gives zeros of the asked length.
        assertArrayEquals(new float[]{0.25f, 1f}, AudioWaveView.resample(new byte[]{10, 30, 80, 80}, 2), 0.001f);
        assertArrayEquals(new float[]{0f, 0f, 0f}, AudioWaveView.resample(new byte[0], 3), 0f);
    }
}
