package com.zalrebex.zangi.screens.widget.AudioWaveView;

/** What an AudioWaveView tells about its progress (percent, 0..100). */
public interface AudioWaveProgressListener {
    /**
     * fromUser is true for a drag and false when setProgress sets the value.
     */
    void onProgressChanged(float progress, boolean fromUser);

    /** The player finished: the progress reached the end or was put back to 0. */
    void onPlaybackFinished(float progress);

    /** The user let go of the wave: playback should go on from this progress. */
    void onPlayFromProgress(float progress);
}
