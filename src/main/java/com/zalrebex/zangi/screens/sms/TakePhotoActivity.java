/*
 * Runs one capture round. It creates a new target file, hands its content URI to the system camera
 * activity, and on return turns the written file into an image message, or a file message for
 * video, in whichever conversation is current at that moment. The target path survives recreation
 * of this activity through the saved state, so the camera's result still finds it. Every failure
 * ends with RESULT_CANCELED and nothing is sent.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;

import java.io.File;

/**
 * Takes a photo (or, with the "capture_from_camera" extra "video", a video) with the device's camera app into the
 * app's images folder and sends it to the open chat; the result goes back to the opener with the file's path.
 */
public class TakePhotoActivity extends Activity {
    private static final String TAG = TakePhotoActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult checks for.
     */
    private static final int CAPTURE = 1;
    private static final String FILE_KEY = "capture_file";

    private File file;
    private boolean video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = "video".equals(getIntent().getStringExtra("capture_from_camera"));
        // When the activity is recreated while the camera app is open, only the target path is
        // restored and the camera is not launched a second time; its result still arrives in
        // onActivityResult.
        if (savedInstanceState != null) {
            file = new File(savedInstanceState.getString(FILE_KEY));
            return;
        }
        if (!MediaFileUtils.initStorageDirectories()) {
            // No result is set here, so the opener receives Android's default RESULT_CANCELED.
            finish();
            return;
        }
        // The name comes from the current time in milliseconds, such as IMG_<millis>.jpg or
        // VID_<millis>.mp4; videos also go into the images folder.
        file = new File(ChatDataService.imagesDir, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes through a FileProvider content URI. The authority must name a
        // provider whose paths cover imagesDir, otherwise getUriForFile throws
        // IllegalArgumentException.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.pcglobalco.bingotelapp.provider", file));
        // Passes the caller's quality through; when the caller gives none, 1 requests high
        // quality.
        capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1));
        // Without the write grant, the camera app could not write to the content URI.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(capture, CAPTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (file != null) {
            outState.putString(FILE_KEY, file.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Conversation chat = Engine.getInstance().getMessagingService().getCurrentConversation();
        // A missing or zero-length file counts as a cancel, and so does having no open chat at
        // return time.
        if (requestCode != CAPTURE || resultCode != RESULT_OK || !file.exists() || file.length() == 0 || chat == null) {
            AppLogger.logInfo(TAG, "nothing captured");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ZangiMessage message = video
                ? ChatMessageService.createFileMessage(chat.getConversationJid(), chat.getConversationJid(), file.getPath(), file.getName(), chat.isGroup())
                : ChatMessageService.createImageMessage(chat.getConversationJid(), chat.getConversationJid(), file.getPath(), file.getName(), chat.isGroup());
        Engine.getInstance().getMessagingService().sendFileMessage(message, null);
        setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
        finish();
    }
}
