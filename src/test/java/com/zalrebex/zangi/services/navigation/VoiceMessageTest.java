package com.zalrebex.zangi.services.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.services.VoiceMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** E6: a voice message is recorded to a file with its waveform and played back on its wave. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    private VoiceMessageService voice;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MainApplication.Companion.setMainContext(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Engine.prepare();
        voice = Engine.getInstance().getRecordService();
    }

    @After
    public void tearDown() {
        voice.stopAll();
        voice.stopRecording(null);
    }

    @Test
    public void recordThenPlayOnTheWave() throws Exception {
        assertTrue(voice.startRecording());
        assertEquals(VoiceMessageManager.VoiceState.RECORDING, voice.getRecordState());
        assertNotNull(voice.getRecorder());
        String path = voice.getRecordPath();
        assertTrue(path.endsWith(".m4a"));
        // the amplitude sampler ticks every 20 ms on a thread of its own
        for (int i = 0; i < 250 && voice.getAmplitudes().length == 0; i++) {
            Thread.sleep(20);
        }
        voice.stopRecording(null);
        assertEquals(VoiceMessageManager.VoiceState.READY, voice.getRecordState());
        assertEquals(null, voice.getRecorder());
        assertTrue(voice.getAmplitudes().length > 0);
        assertEquals(50, voice.getWaveform(50).length);

        // the recorder of the emulated device writes nothing: the recorded bytes are put there for it
        assertTrue(new File(path).createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioWaveView wave = new AudioWaveView(RuntimeEnvironment.getApplication());
        voice.play(path, "msg-1", wave);
        assertEquals(VoiceMessageManager.VoiceState.IN_PLAY, voice.getPlayState());
        assertTrue(voice.isPlaying());
        assertEquals("msg-1", voice.getPlayingFile());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(wave.getProgress() > 0);

        // a second tap on the same message pauses it
        voice.play(path, "msg-1", wave);
        assertEquals(VoiceMessageManager.VoiceState.PAUSED, voice.getPlayState());
        voice.play(path, "msg-1", wave);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(VoiceMessageManager.VoiceState.STOPED_PLAY, voice.getPlayState());
        assertEquals(0f, wave.getProgress(), 0f);
    }

    @Test
    public void noRecordingWithoutTheMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(voice.startRecording());
        assertEquals(VoiceMessageManager.VoiceState.READY, voice.getRecordState());
    }
}
