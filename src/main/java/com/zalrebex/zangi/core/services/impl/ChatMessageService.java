package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.eventbus.DefaultEventBus;
import com.zalrebex.zangi.core.eventbus.EventBus;
import com.zalrebex.zangi.core.eventbus.EventBusSubscriber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.GroupAvatarTransfer;
import com.zalrebex.zangi.core.services.transfer.MessageFileTransfer;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements EventBusSubscriber, MessageService {
    private static final String TAG = ChatMessageService.class.getCanonicalName();
    ChatEventListener listener;
    MessageManager mediaScanner;

    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();

    /**
     * 60 * 1000 = 60000 ms, one minute.
     */
    private int backgroundResendDelay = 60 * 1000;

    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread messageResender = null;
    private Thread workerThread = null;
    private Thread deliveryThread = null;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private boolean paused = false;
    private final Object lock = new Object();

    private EventBus eventBus = new DefaultEventBus();
    private final String badStatus;
    private final Object monitor;
    private boolean flag;
    private Marker marker;
    private Context context;
    private DatabaseService databaseService;
    private ObjectMapper objectMapper;
    private TransferManager<ZangiMessage, String> messageTransferManager;
    private TransferManager<Conversation, Long> conversationTransferManager;

    public ChatMessageService() {
        badStatus = "BAD";
        monitor = new Object();
        flag = false;
        marker = new Marker() {};
        context = MainApplication.Companion.getMainContext();
        databaseService = Engine.getInstance().getDatabaseService();
        objectMapper = new ObjectMapper();
        // Parsing is lenient: a backslash may escape any character, and raw control characters
        // inside strings are accepted.
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        // Unknown JSON fields are ignored rather than failing the whole message.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // The native layer delivers every message event through this callback, which holds a
        // strong reference to this service.
        ZangiWrapper.setMsgCallBack(new MsgCallback(this));
        messageTransferManager = new MessageFileTransfer(this);
        conversationTransferManager = new GroupAvatarTransfer();
        eventBus.register(this);
        ChatServiceHolder.INSTANCE.register(this);
        ChatServiceHolder.INSTANCE.register(getAccountService());
        ChatServiceHolder.INSTANCE.register(getConfigurationService());
        // A weak reference, so the registry does not keep the context alive.
        ChatServiceHolder.INSTANCE.register(new WeakReference<Context>(context));
    }

    public byte[] getCachedBytes(String filePath) {
        // Once clearCache has run, the map is null and every lookup returns null; nothing shown
        // recreates it.
        return (fileBytesCache != null) ? fileBytesCache.get(filePath) : null;
    }

    public void clearCache() {
        // After this, getCachedBytes returns null for every path.
        fileBytesCache = null;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the constructor runs once,
     * lazily, and JVM class initialisation makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final ChatMessageService INSTANCE = new ChatMessageService();
    }

    public static ChatMessageService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void setListener(ChatEventListener chatMessageService) {
        this.listener = chatMessageService;
    }

    @Override
    public ChatEventListener getListener() {
        return this.listener;
    }

    @Override
    public void setMediaScanner(MessageManager scanner) {
        this.mediaScanner = scanner;
    }

    @Override
    public MessageManager getMediaScanner() {
        return this.mediaScanner;
    }


    @Override
    public void startResend() {
        // No resend happens during an active call, and the worker is not started either.
        if (CallSession.isCallActive()) {
            return;
        }

        ChatMessageService chatMessageService = this;
        // Resending runs on the background executor
        MainApplication.Companion.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                chatMessageService.resendPending();
            }
        });
        // This runs on the calling thread, so the worker may start before the queued resend
        // executes.
        startWorker();
    }

    private void resendPending() {
        notifyResendThreads();
    }


    /**
     * Wakes any resend thread waiting on its own Thread object, or starts resending if there is no
     * resender. It does nothing while a call is active.
     */
    private void notifyResendThreads() {
        if (CallSession.isCallActive()) {
            return;
        }
        // If the account flag is set, online status is published before the threads are woken.
        if (getAccountService().getBoolean("DELIVERED_ONLINE_STATUS", Boolean.valueOf(false))) {
            publishOnlineStatus();
        }
        if (deliveryThread != null) {
            // notify must be called while holding the target's monitor, or it throws
            // IllegalMonitorStateException.
            synchronized (deliveryThread) {
                deliveryThread.notify();
            }
            AppLogger.logInfo(TAG, "resend threads notified");
        }
        if (workerThread != null) {
            synchronized (workerThread) {
                workerThread.notify();
            }
            AppLogger.logInfo(TAG, "resend threads notified");
        }
        if (messageResender != null) {
            synchronized (messageResender) {
                messageResender.notify();
            }
            AppLogger.logInfo(TAG, "resend threads notified");
        } else {
            // No resender thread yet: start resending undelivered messages
            closed.set(false);
            resendUndelivered();
        }
    }

    static class MsgCallback implements ChatMessageCallback {
        private final ChatMessageService service;

        private MsgCallback(ChatMessageService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.handleEvent(event);
        }
    }

    /**
     * Connects as soon as it is built and disconnects only after onScanCompleted, so each instance
     * handles exactly one file.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private File file;

        public MediaScanner(Context context, File file) {
            this.file = file;
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri s) {
            scanner.disconnect();
        }
    }

    private interface Marker {
    }

    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING,
        UPLOADED, DOWNLOADED, COMPRESS_FAILED,
        DOWNLOAD_FAILED, UPLOAD_FAILED
    }

}
