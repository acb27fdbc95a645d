package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.media.player.AudioPlayer;
import com.zalrebex.zangi.core.media.player.MediaController;
import com.zalrebex.zangi.core.media.player.VideoPlayer;
import com.zalrebex.zangi.core.services.impl.AudioRouting;

/**
 * Media playback, recording and settings, plus access to the player and controller objects.
 */
public interface MediaService extends BaseService {
    boolean isAutoDownload();
    boolean isAutoSave();
    boolean isCompressEnabled();

    AudioRouting getAudioRouting();

    boolean isSpeakerOn();
    boolean isRecording();

    void setQuality(int value);
    void setMuted(boolean value);
    void setVolume(int value);
    /**
     * Sets a size limit as an int; the unit is not stated here.
     */
    void setMaxSize(int vale);

    void startPlayback();
    void stopPlayback();
    void pausePlayback();

    void resumePlayback();

    void startRecording();
    void stopRecording();

    void releaseMedia();

    boolean isPlaying();

    void seekForward();
    void seekBackward();
    void skipNext();
    void skipPrevious();
    void toggleMute();
    void toggleRepeat();
    /**
     * Boxed Boolean, so the shuffle state may be null; unboxing it throws.
     */
    Boolean getShuffleState();

    VideoPlayer getVideoPlayer();
    AudioPlayer getAudioPlayer();
    MediaController getMediaController();
}
