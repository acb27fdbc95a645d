/*
 * Robolectric test of VoiceMessageService. setUp sets the main context, grants microphone and
 * storage permission and prepares the Engine before fetching its record service. The test then
 * denies the microphone and expects startRecording to refuse while the state stays READY. tearDown
 * stops playback and recording whatever the test left behind.
 */
package com.zalrebex.zangi.services.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.services.VoiceMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


/** Recording from the chat is ChatMediaTest's; without the microphone nothing is recorded. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    private VoiceMessageService voice;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The main context must be set before Engine.prepare runs.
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
    public void noRecordingWithoutTheMicrophone() {
        // The microphone permission granted in setUp is withdrawn only for this test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(voice.startRecording());
        // A refused start leaves the recorder in READY rather than a recording state.
        assertEquals(VoiceMessageManager.VoiceState.READY, voice.getRecordState());
    }
}
