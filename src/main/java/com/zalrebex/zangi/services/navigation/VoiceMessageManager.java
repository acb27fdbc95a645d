/*
 * Records voice messages into m4a files with MediaRecorder and plays them back through a
 * MediaPlayer that drives a progress view and a time label. startRecording checks permission and
 * calls beginRecording, which stops playback, configures the recorder and starts a timer that
 * samples amplitude every 20 ms into a list later read by getAmplitudes and getWaveform.
 * resetRecording stops and releases the recorder. play, playFrom, pause, resumePlayback and
 * stopAll share the player, the progress timer, the paused and stopped flags and seekPosition. A
 * PlaybackTimer updates the views on each tick and broadcasts the stopped state when it finishes,
 * and an incoming invite broadcast stops both recording and playback.
 */
package com.zalrebex.zangi.services.navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.services.VoiceMessageService;
import com.zalrebex.zangi.utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class VoiceMessageManager implements VoiceMessageService {
    private String tag = VoiceMessageManager.class.getCanonicalName();

    private MediaRecorder recorder;
    /**
     * Stays null until the first recording starts, then holds the newest file path even after that
     * recording stops.
     */
    private String recordPath = null;
    /**
     * Starts empty rather than null because play and playFrom call equals on it.
     */
    private String playingFile = "";
    private String durationText = "0:00";

    private VoiceState recordState = VoiceState.READY;
    private VoiceState playState = VoiceState.STOPED_PLAY;

    private NamedTimer typingTimer;
    private PlaybackTimer progressTimer;
    private MediaPlayer player;
    /**
     * True whenever no recording is running. getRecorder returns null while it is set, and
     * startRecording reports success as its negation.
     */
    private boolean idle = true;
    private boolean paused = false;
    /**
     * Together with player.isPlaying(), paused and stopped decide isPaused and isActivelyPlaying.
     * stopAll sets stopped, so a paused file cannot be resumed after it.
     */
    private boolean stopped = false;
    /**
     * Position in milliseconds that resumePlayback seeks to. pause saves it, and playFrom sets it
     * from a percentage.
     */
    private float seekPosition = 0;
    private Handler handler = null;
    private Context context;

    /**
     * Weak references let the views be collected while the singleton outlives them. Every read
     * checks get() for null.
     */
    private WeakReference<View> progressView = null;
    private WeakReference<TextView> timeView = null;

    /**
     * One entry per 20 ms sample of the current recording, each scaled to the range 0 to
     * maxAmplitude.
     */
    private List<Byte> amplitudes = new ArrayList<>();
    private final byte maxAmplitude = 100;


    private static VoiceMessageManager instance;

    /** The one manager (Engine's record service), made on first use with the application context. */
    public static synchronized VoiceMessageManager getInstance() {
        if (instance == null) {
            instance = new VoiceMessageManager(MainApplication.Companion.getContext());
        }
        return instance;
    }

    public VoiceMessageManager(Context context) {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's looper, and stopRecording
        // posts delayed stops to it.
        handler = new Handler();

        // The receiver stays registered for the manager's lifetime and calls handleInvite whenever
        // that action is broadcast.
        registerInviteReceiver();
    }

    private void registerInviteReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInvite();
            }
        };
        context.registerReceiver(receiver, new IntentFilter("com.pcglobalco.bingotelapp.CALLING_PHONE_NUMBER_FOR_LOGIN"));
    }

    @Override
    public void handleInvite() {
        AppLogger.logDebug(tag, "!!!!!Handle Invite");
        // handleInvite marks the manager idle first, then stops any playback and calls
        // stopRecording with null, which resets the recorder at once instead of after a delay.
        idle = true;
        stopAll();
        stopRecording(null);
    }

    @Override
    public MediaRecorder getRecorder() {
        if (!idle) {
            return recorder;
        } else {
            return null;
        }
    }

    @Override
    public String getRecordPath() {
        return recordPath;
    }

    private void beginRecording() {
        // When the storage directories cannot be made, this returns before touching any state.
        // idle keeps its value, so startRecording returns false if nothing was recording.
        if (!MediaFileUtils.initStorageDirectories())
            return;

        idle = false;
        // Any playback is stopped so the microphone is not recording the speaker.
        stopAll();

        long voiceMsgId = System.currentTimeMillis();

        setRecordState(VoiceState.RECORDING);
        // The millisecond timestamp makes each name unique per recording, for example
        // voice_<millis>.m4a inside the audio record directory.
        String fileName = "voice_" + voiceMsgId + ".m4a";
        recordPath = ChatDataService.audioRecordDir + fileName;
        recorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the format set before
        // the encoder and prepare. The settings give 48 kHz mono AAC at 48 kbps in an MPEG-4
        // container.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioChannels(1);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setOutputFile(recordPath);

        try {
            recorder.prepare();
            // Sampling starts just before recorder.start(). Any exception from an early sample is
            // caught and logged inside the task.
            startAmplitudeSampling();
            recorder.start();
            notifyPlayerState(context, VoiceState.RECORDING);
        } catch (Exception e) {
            // A failed prepare or start resets recordState and idle and releases the recorder.
            e.printStackTrace();
            // Any failure in prepare or start leaves the manager idle and READY, so startRecording
            // returns false.
            resetRecording();
        }
    }

    private void startAmplitudeSampling() {
        // A fresh list makes each recording's waveform start empty.
        amplitudes = new ArrayList<>();
        // A timer is created only when none exists, so a second call while sampling keeps the
        // running timer and its task.
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    if (recorder != null) {
                        try {
                            // The divisor is the reportable maximum over 100, cut to an int. For
                            // example, a maximum of 32000 gives a divisor of 320, and a reading of
                            // 16000 becomes 50. After the byte cast the value is clamped to
                            // 0..100.
                            byte currAmplitude = (byte) (recorder.getMaxAmplitude() / (int) ((VisualizerView.Companion.getMaxReportableAmp() / maxAmplitude)));
                            if (currAmplitude > maxAmplitude) {
                                currAmplitude = maxAmplitude;
                            } else if (currAmplitude < 0) {
                                currAmplitude = 0;
                            }
                            amplitudes.add(currAmplitude);
                        } catch (Exception e) {
                            AppLogger.logError(tag, e.getMessage());
                        }
                    }
                }
            };
            // The first sample comes after 50 ms and then one every 20 ms, about 50 entries per
            // second of recording.
            typingTimer.schedule(task, 50, 20);
        }
    }

    private void stopAmplitudeSampling() {
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer.purge();
            // Nulling the timer lets the next startAmplitudeSampling build a new timer, because a
            // cancelled Timer cannot be scheduled again.
            typingTimer = null;
        }
    }

    @Override
    public byte[] getAmplitudes() {
        // Copies the samples taken so far into an array, so later samples do not change the
        // result.
        byte[] result = new byte[amplitudes.size()];
        for (int i = 0; i < amplitudes.size(); i++) {
            result[i] = amplitudes.get(i);
        }
        return result;
    }

    // Resamples the recorded amplitudes into count buckets; a sample on a bucket
    // boundary is split between the current and the next bucket.
    @Override
    public byte[] getWaveform(int count) {
        byte[] result = new byte[count];

        // part is the number of samples per bucket, and index marks where the current bucket ends.
        double part = ((double) amplitudes.size()) / count;
        // Trace with 5 samples and count 2, where part is 2.5. Samples 0 and 1 add fully. Sample 2
        // adds half and carries half, and bucket 0 becomes (a0+a1+0.5·a2)/2.5. Sample 3 adds onto
        // the carry. At sample 4 the fraction is 0, so bucket 1 becomes (0.5·a2+a3)/2.5. Buckets
        // never reached stay 0.
        double index = part;
        double numPerPart = 0;
        double carry = 0;

        int i = 0;
        int h = 0;
        boolean shouldSave = true;
        while (i < amplitudes.size()) {
            if (shouldSave) {
                numPerPart = carry;
            }
            shouldSave = false;

            if (i < index - 1) { //if not in part
                numPerPart += amplitudes.get(i);
                shouldSave = false;
            } else { //with part
                // The fractional part of index is the share of sample i that belongs to the bucket
                // now closing, and the rest of the sample is carried into the next bucket.
                double leftInCurrentPart = index - (int) index;
                numPerPart += amplitudes.get(i) * leftInCurrentPart;

                double leftInNextPart = 1 - leftInCurrentPart;

                carry = amplitudes.get(i) * leftInNextPart;
                shouldSave = true;

                index += part;
            }

            if (shouldSave) {
                // Dividing by part turns the bucket sum into an average, so inputs in 0..100 stay
                // in 0..100.
                result[h] =  (byte)(numPerPart / part);
                h++;
                numPerPart = 0;
            }

            i++;
        }

        return result;
    }

    @Override
    public synchronized boolean startRecording() {
        Activity from = Engine.getInstance().getActivity();
        if (PermissionHelper.checkPermission(from, 1012, true, null)) {
            beginRecording();
            // Returns false when beginRecording bailed out on storage or reset the manager after a
            // recorder failure.
            return !idle;
        } else {
            return false;
        }
    }

    @Override
    public void setProgressView(View v) {
        this.progressView = new WeakReference<>(v);
    }

    @Override
    public void setTimeView(TextView v) {
        this.timeView = new WeakReference<>(v);
    }

    /**
     * State and idle are reset before the recorder is stopped, so they are cleared even if stop
     * throws. release and nulling still run in that case.
     */
    private void resetRecording() {
        setRecordState(VoiceState.READY);
        idle = true;
        if (recorder != null) {
            try {
                stopAmplitudeSampling();
                recorder.stop();
                // Listeners hear STOP_RECORDING only when recorder.stop() succeeded.
                notifyPlayerState(context, VoiceState.STOP_RECORDING);
            } catch (Exception e) {
                AppLogger.logInfo(tag, e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public synchronized void stopRecording(final Runnable afterStop) {
        if (afterStop != null && handler != null) {
            // Clearing the handler drops any earlier delayed stop, so only the latest callback
            // runs. It runs 200 ms later on the handler's thread, after the recorder is reset.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> stopAndRun(afterStop), 200);
        } else {
            resetRecording();
        }
    }

    private void stopAndRun(Runnable afterRun) {
        resetRecording();
        afterRun.run();
    }

    @Override
    public boolean deleteFile(String path) {
        // Returns false when the file could not be deleted, including when it does not exist.
        return (new File(path)).delete();
    }

    @Override
    public int getDuration(String path) {
        // Returns the length in milliseconds read with a throwaway player. It returns 0 for a null
        // path or when the file cannot be prepared.
        int result = 0;
        if (path != null) {
            MediaPlayer mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepare();
                result = mPlayer.getDuration();
                mPlayer.release();
            } catch (Exception e) {
                AppLogger.logDebug(tag, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public VoiceState getRecordState() {
        return this.recordState;
    }

    @Override
    public VoiceState getPlayState() {
        return this.playState;
    }

    @Override
    public void play(String path, String id, View view) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {

        // Sets up a toggle. Calling again with the same id while it plays pauses it, and calling
        // again while paused resumes it. Any other case, including a different id, ends the old
        // timer and stops and resets the old player before a new one is built.
        if (player != null && progressTimer != null) {
            if (getPlayingFile().equals(id)) {

                if (isActivelyPlaying()) {
                    pause();
                    broadcastPlayState(context, false);
                    return;
                } else if (isPaused()) {
                    resumePlayback(view);
                    return;
                } else {
                    progressTimer.onFinish();
                    progressTimer.cancel();
                    player.stop();
                    player.reset();
                }
            } else {
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
            }
        }

        // A new playback always starts from 0 and shows 0:00 until the first tick.
        seekPosition = 0;
        durationText = "0:00";

        File file = new File(path);

        // A missing file returns without any broadcast, even when an older player was just stopped
        // above.
        if (!file.exists()) {
            return;
        }

        setPlayingFile(id);

        player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            broadcastPlayState(context, false);
            AppLogger.logDebug(tag, e.getMessage());
            return;
        }
        player.setVolume(1.0f, 1.0f);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.prepare();
        player.seekTo((int) seekPosition);

        progressView = new WeakReference<>(view);
        // The timer counts down the file's duration in 33 ms ticks, about 30 view updates per
        // second.
        progressTimer = new PlaybackTimer(player, 33);

        this.setPlayState(VoiceState.IN_PLAY);
        player.start();
        progressTimer.start();

        // On completion the timer is finished at once so the views reset and the stopped state is
        // broadcast.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (progressTimer != null) {
                    progressTimer.onFinish();
                    progressTimer.cancel();
                }
            }

        });

        paused = false;
        stopped = false;
    }

    @Override
    public int getFileState(String filePath) {
        // Returns -1 when no player exists or when filePath is the file being played, and 0 for
        // any other file.
        if (player != null)
            return (playingFile != null && playingFile.equals(filePath)) ? -1 : 0;
        else
            return -1;
    }

    @Override
    public void playFrom(String path, String id, View view, int percent) {
        if (progressTimer == null || player == null) {
            return;
        }

        if (getPlayingFile().equals(id)) {
            if (isPaused()) {
                // Integer math gives the target in milliseconds, for example 8000 ms at 25 percent
                // gives 2000.
                seekPosition = player.getDuration() * percent / 100;
            } else {
                // When the file is stopped rather than paused, pause does nothing and
                // resumePlayback returns early, so only seekPosition changes.
                pause();
                seekPosition = player.getDuration() * percent / 100;
                resumePlayback(view);
            }
        } else {
            // A different file reuses the player. After prepare it is left paused at the chosen
            // position, and broadcastPlayState is sent with true.
            try {
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
                player.setDataSource(path);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();

                stopped = false;
                paused = true;
                seekPosition = player.getDuration() * percent / 100;

                setPlayingFile(id);
                setPlayState(VoiceState.STOPED_PLAY);
                broadcastPlayState(context, true);

                // With paused true and the newly prepared player not playing, isPaused() holds, so
                // this branch is skipped. Playback begins when play() is next called with this id
                // and resumes from seekPosition.
                if (!isPaused()) {
                    pause();
                    resumePlayback(view);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized public boolean isPaused() {
        // True only when pause() set the flag, stopAll has not run since, and the player is not
        // currently playing.
        return (paused && !stopped && !player.isPlaying());
    }

    synchronized private boolean isActivelyPlaying() {
        return (player != null && !paused && !stopped && player.isPlaying());
    }

    @Override
    synchronized public boolean isPlaying() {
        return (player != null && player.isPlaying());
    }

    @Override
    synchronized public void pause() {
        // Acts only on a file that is actively playing, so repeated calls are harmless.
        if (player != null && isActivelyPlaying() && progressTimer != null) {
            paused = true;
            stopped = false;

            // The timer is cancelled, not finished, so the progress view keeps its position while
            // paused.
            progressTimer.cancel();
            try {
                player.pause();
            } catch (IllegalStateException e) {
                AppLogger.logError(tag, e.getMessage());
            }

            // Saving the current position lets resumePlayback continue from the same point.
            seekPosition = player.getCurrentPosition();
            this.setPlayState(VoiceState.PAUSED);
        }
    }

    synchronized private void resumePlayback(View v) {
        if (player == null || !isPaused() || progressTimer == null) {
            return;
        }

        try {
            player.seekTo((int) seekPosition);
            player.start();
        } catch (IllegalStateException e) {
            AppLogger.logError(tag, e.getMessage());
        }

        progressView = new WeakReference<>(v);
        // A fresh timer is needed because the old one was cancelled. It counts the full duration
        // again, and the completion listener ends it when the file finishes.
        progressTimer = new PlaybackTimer(player, 33);

        progressTimer.start();
        this.setPlayState(VoiceState.IN_PLAY);

        paused = false;
        stopped = false;
    }

    @Override
    public String getPlayingFile() {
        return playingFile;
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    @Override
    public void setPlayingFile(String fileNamePath) {
        this.playingFile = fileNamePath;
    }

    @Override
    public void stopAll() {
        // The player is torn down only when it is actively playing and a timer exists. The flags
        // below are reset in every case, so a paused file is also reset to start from 0.
        if (player != null && isActivelyPlaying()) {
            if (progressTimer != null) {
                progressTimer.onFinish();
                progressTimer.cancel();
                progressTimer = null;

                player.stop();
                player.reset();
                player = null;

                setPlayState(VoiceState.STOPED_PLAY);
                broadcastPlayState(context, false);
            }
        }
        paused = false;
        stopped = true;
        seekPosition = 0;
    }

    private void broadcastPlayState(Context context, boolean isPlay) {
        // Listeners get the play flag in a broadcast, and the active conversation is told
        // directly.
        Intent inviteIntent = new Intent("com.pcglobalco.bingotelapp.VOICE_MSG_UPDATE");
        inviteIntent.putExtra("com.pcglobalco.bingotelapp.VOICE_MSG_PLAY_STATE", isPlay);
        context.sendBroadcast(inviteIntent);
        ConversationHolder.activeConversation.onPlayStateChanged();
    }

    private void notifyPlayerState(Context context, VoiceState state) {
        // Only the state is passed to the active conversation; the context parameter is not used.
        ConversationHolder.activeConversation.onRecordStateChanged(state);
    }

    private void setRecordState(VoiceState recordState) {
        this.recordState = recordState;
    }

    public void setPlayState(VoiceState playState) {
        this.playState = playState;
    }

    public enum VoiceState {
        RECORDING, STOP_RECORDING, READY, IN_PLAY, PAUSED, STOPED_PLAY
    }

    /**
     * A countdown over the player's duration that mirrors playback progress into the bound views.
     * The manager also calls onFinish directly before cancelling a timer it replaces.
     */
    private class PlaybackTimer extends CountDownTimer {
        private MediaPlayer player;
        private Boolean finished;

        PlaybackTimer(MediaPlayer player, long frequency) {
            super(player.getDuration(), frequency);
            this.player = player;
            this.finished = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int duration = this.player.getDuration();
            int timeElapsed = this.player.getCurrentPosition();
            // The label shows elapsed time, not time remaining.
            durationText = TimeFormatter.formatElapsedClock(player.getCurrentPosition());

            if (progressView != null && progressView.get() != null) {
                // Only an AudioWaveView also updates the time label. A SeekBar gets just the
                // percentage.
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(toPercent(duration, timeElapsed));
                    if (timeView != null && timeView.get() != null) {
                        AppLogger.logInfo("onTick", durationText);
                        timeView.get().setText(durationText);
                    }
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(toPercent(duration, timeElapsed));
                }
            }
        }

        @Override
        public void onFinish() {
            // When playback ends the label shows the full duration, the state becomes STOPED_PLAY,
            // and the progress view returns to 0.
            durationText = TimeFormatter.formatElapsedClock(player.getDuration());

            VoiceMessageManager.this.setPlayState(VoiceState.STOPED_PLAY);
            broadcastPlayState(context, false);

            if (progressView != null && progressView.get() != null) {
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(0.0f);
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(0);
                }
            }
            finished = false;
        }

        private int toPercent(int duration, int timeElapsed) {
            // A zero duration returns 0 to avoid dividing by zero. Otherwise 1500 ms of 6000 ms
            // gives 25.
            if (duration == 0) {
                return 0;
            }
            int progress = timeElapsed * 100 / duration;
            return progress;
        }

    }
}
