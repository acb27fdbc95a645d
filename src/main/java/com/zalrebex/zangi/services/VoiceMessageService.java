/*
 * Declares how callers record a voice message, read its amplitudes or a waveform of a chosen
 * length, play, pause, seek by percent and stop recorded files, bind the views that show progress
 * and elapsed time, and query record and play states, durations and the current file.
 * VoiceMessageManager implements it, and its VoiceState type is returned here.
 */
package com.zalrebex.zangi.services;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangi.services.navigation.VoiceMessageManager;

import java.io.IOException;

public interface VoiceMessageService {
    MediaRecorder getRecorder();

    void setProgressView(View v);

    void setTimeView(TextView v);

    boolean deleteFile(String path);

    void pause();

    boolean isPaused();

    void play(String path, String filePath, View view) throws IOException;

    void stopRecording(Runnable afterStop);

    void stopAll();

    void playFrom(String path, String filePath, View view, int percent);

    int getDuration(String path);

    byte[] getWaveform(int count);

    VoiceMessageManager.VoiceState getRecordState();

    VoiceMessageManager.VoiceState getPlayState();

    void setPlayingFile(String filePath);

    String getPlayingFile();

    byte[] getAmplitudes();

    int getFileState(String filePath);

    String getRecordPath();

    boolean startRecording();

    String getDurationText();

    boolean isPlaying();

    void handleInvite();
}
