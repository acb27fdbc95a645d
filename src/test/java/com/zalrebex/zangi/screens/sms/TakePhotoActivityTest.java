package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.FileTransferMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

/**
 * The camera from the open chat (a class of its own: the app's storage folder, fixed when it is first
 * used, must lie under this test's storage root for the file provider to hand it to the camera).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoActivityTest {

    private static final String PEER = "37491000002";

    @Before
    public void setUp() {
        // Shared setup and teardown from ChatMediaTest keep the storage folder under this test's
        // storage root.
        ChatMediaTest.standIns();
    }

    @After
    public void tearDown() {
        ChatMediaTest.close();
    }

    /** The take-photo button opens the camera; its photo goes to the chat and is uploaded. */
    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        ChatMediaTest.signIn(PEER);
        ChatMediaTest.signIn(SignedInEngine.ME);
        ChatFragment chat = ChatMediaTest.openChatWith(PEER);
        Activity host = chat.requireActivity();
        // Granting the camera permission up front keeps a permission request from taking the place
        // of the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        chat.bottomSheet.onFileTransferMenuButtonClick(FileTransferMenu.FileTransferMenuAction.TAKE_PHOTO);
        // Robolectric records the activity started for a result without running it, so the test
        // builds TakePhotoActivity from that recorded intent.
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(TakePhotoActivity.class.getName(), open.intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<TakePhotoActivity> camera = Robolectric.buildActivity(TakePhotoActivity.class, open.intent).setup();
        // TakePhotoActivity in turn asks a camera app for a capture into a file provider URI.
        ShadowActivity.IntentForResult capture = shadowOf(camera.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes its picture where it is told
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture must be written before the result is delivered, since the activity reads it
        // from that URI.
        try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data; the photo is found only through the output URI.
        shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertTrue(camera.get().isFinishing());
        // The long wait covers saving, sending and uploading the photo.
        assertTrue(SignedInEngine.within(30000, () -> ChatMediaTest.lastSent(PEER) != null));
        assertEquals(ZangiMessage.MessageType.IMAGE, ChatMediaTest.lastSent(PEER).getMsgType());
    }

}
