package com.zalrebex.zangi.core.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppLogger;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * A file message sent from the chat: its bytes go (end-to-end encrypted) to the server's blob store
 * through a signed URL, and the peer's app, given the message by the server, downloads and opens the
 * same bytes. Sender and peer take turns on this one phone, since the engine stand-in carries one user.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private static final String PEER = "37491000002";

    @Before
    public void setUp() {
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());
        EngineStandIn.reset();
        StandInServer.reset();
        // the phone's shared storage, where received files are saved: mounted, 200 MB free, writable
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 50,000 available blocks at Robolectric's default 4 KB block size come to about 200 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /** Signs number in on this phone (after whoever was signed in) and starts the engine as MainApp does. */
    private static Engine signIn(String number) throws InterruptedException {
        if (Engine.getInstance() != null) {
            Engine.getInstance().stopServices();
            SignedInEngine.uninstall();
            EngineStandIn.reset();
        }
        SignedInEngine.install(number);
        ZangiHttpService http = ZangiHttpService.getInstance();
        SignedInEngine.onServer(number);
        Engine engine = SignedInEngine.register();
        // registered, the app puts its end-to-end keys on the server
        assertTrue(SignedInEngine.within(5000, () -> http.getCryptKey(number).isOk()));
        return engine;
    }

    private static String sent(String msgId) {
        for (String json : EngineStandIn.sentMessages()) {
            if (json.contains(msgId)) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void aSentFileIsUploadedAndThePeerDownloadsTheSameBytes() throws Exception {
        byte[] bytes = new byte[10000];
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(bytes);
        // The peer signs in first so its account and keys exist before the sender sends.
        signIn(PEER); // the peer has an account and its keys on the server
        Engine engine = signIn(SignedInEngine.ME);
        File file = new File(engine.getContext().getCacheDir(), "report.pdf");
        Files.write(file.toPath(), bytes);

        // as the chat sends a picked document: its file info as JSON in msgInfo
        ZangiFileInfo info = new ZangiFileInfo();
        info.setFileName("report");
        info.setFileType("pdf");
        info.setFileSize(file.length());
        info.setFilePath(file.getPath());
        ZangiMessage message = ChatMessageService.createAttachmentMessage(file.getPath(), info.getFullFileName(), PEER, "",
                false, new ObjectMapper().writeValueAsString(info));
        engine.getMessagingService().sendFileMessage(message, null);
        // the message goes to the peer once its file is uploaded
        assertTrue(SignedInEngine.within(10000, () -> sent(message.getMsgId()) != null));
        // The peer receives the message as relayed, with ME as its sender.
        JSONObject relayed = new JSONObject(sent(message.getMsgId())).put("from", SignedInEngine.ME);

        engine = signIn(PEER);
        EngineStandIn.receiveJson(relayed.toString(), null);
        DatabaseService storage = engine.getStorageService();
        assertTrue(SignedInEngine.within(10000, () -> {
            ZangiMessage got = storage.getMessageById(message.getMsgId());
            return got != null && got.getMsgStatus() == 3;
        }));
        ZangiMessage got = storage.getMessageById(message.getMsgId());
        assertNotNull(got.getFilePath());
        assertArrayEquals(bytes, Files.readAllBytes(new File(got.getFilePath()).toPath()));
    }

    /**
     * K4: the day's diagnostic log goes up as a hidden message (type 28) to the log bucket; the app
     * hears of the finished upload by broadcast, and no chat stores or sends it. Nothing in the app
     * builds this message yet (the screen that did is not in the sources), so the test sends it.
     */
    @Test
    public void theDiagnosticLogIsUploadedAsAHiddenMessage() throws Exception {
        Engine engine = signIn(SignedInEngine.ME);
        // Switched off again at once, so later logging does not go to the file being uploaded.
        AppLogger.writeToFile = true;
        AppLogger.writeToLogFile("FileTransferTest", "diagnostics");
        AppLogger.writeToFile = false;

        ZangiMessage log = ChatMessageService.createTypedMessage(AppLogger.getLogFilePath(), "", PEER, false, "");
        engine.getMessagingService().sendFileChecked(log, null);
        assertTrue(SignedInEngine.within(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(sent -> "log_upload_intent_filter".equals(sent.getAction()))));
        // A hidden message is neither stored nor sent as a chat message.
        assertNull(engine.getStorageService().getMessageById(log.getMsgId()));
        assertNull(sent(log.getMsgId()));
    }
}
