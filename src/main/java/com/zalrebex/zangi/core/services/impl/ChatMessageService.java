package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.AppResources;
import com.zalrebex.AppResources.StringResources;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.ZlMessageType;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.eventbus.DefaultEventBus;
import com.zalrebex.zangi.core.eventbus.EventBus;
import com.zalrebex.zangi.core.eventbus.EventBusSubscriber;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatuses;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroup.GroupState;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.GroupAvatarTransfer;
import com.zalrebex.zangi.core.services.transfer.MessageFileTransfer;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.NetworkInfoProvider;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.Notifications.NotificationId;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.io.FileByteUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance is built lazily through InstanceHolder. The constructor also installs the
 * wrapper callback and fills ChatServiceHolder, so building another instance would run all of
 * those registrations again with a second object.
 */
public class ChatMessageService extends ServiceBase implements EventBusSubscriber, MessageService {
    private static final String TAG = ChatMessageService.class.getCanonicalName();
    /**
     * Answers mute checks and receives notifications, sync requests and refresh signals. The
     * incoming-text path of handleEvent calls it without a null test, so it must be set before
     * chat messages can arrive.
     */
    ChatEventListener listener;
    /**
     * UI-side manager set through setMediaScanner. It may be null: in that case the refresh calls
     * made to it are skipped and getCurrentConversation returns null. It is also the source of the
     * conversation the user has open, which decides notification flags and where
     * current-conversation messages go.
     */
    MessageManager mediaScanner;

    /**
     * Cache of file bytes keyed by path, read through getCachedBytes. clearCache drops the whole
     * map by setting it to null, and after that every lookup returns null instead of failing.
     */
    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    /**
     * Keyed by chat id. doSendMessage passes the whole map to each outgoing message as its
     * sync-profile map. When the server confirms receipt of a message whose chat is a key here,
     * the key is removed and a follow-up store call runs for that chat.
     */
    HashMap<String, String> stringCache = new HashMap<>();

    /**
     * Wait in milliseconds that replaces the last step of the seen and message resend schedules
     * while the app is in the background: 60 000 ms instead of 10 000 ms. The earlier, shorter
     * steps are not affected.
     */
    private int backgroundResendDelay = 60 * 1000;

    /* Thread & service control stuff */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Resender threads. Each is started by its own method and can be woken early by
     * notifyResendThreads, which calls notify on the thread object; that works because each loop
     * waits on itself through synchronized (this). messageResender is set back to null when its
     * loop ends, and that null tells notifyResendThreads to start a fresh loop.
     */
    private Thread messageResender = null;
    private Thread workerThread = null;
    private Thread deliveryThread = null;
    /**
     * Guard for resendSeen. It is true while a seen resend loop runs, so further calls return at
     * once, and the loop clears it once the message is gone or its seen receipt is marked as
     * delivered.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Guard for resendUndelivered in the same way. It is set when a resend loop starts, stays true
     * while the store still reports unsent messages, and is cleared by notifyResendThreads just
     * before it starts a new loop.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set through setPaused. While true, handleEvent treats every incoming message as needing a
     * notification, even when the screen is on and the app is in the foreground.
     */
    private boolean paused = false;
    /**
     * Serializes bitmap decoding, the message save and the scaled-copy write in onTransferComplete
     * and DownloadCallback.onFinished, so two finished downloads never write to the temp directory
     * at the same time.
     */
    private final Object lock = new Object();
    /**
     * In order to ensure group state consistency
     * the groups are checked sequentially, under this lock.
     */
    private final Object groupLock = new Object();
    // Last typing state that was sent to the server
    private boolean typingActive;

    /**
     * This service is registered with the bus in the constructor. startMediaDownload sends
     * animated-image downloads through the bus's download call, and the bus reports back to
     * onTransferComplete.
     */
    private EventBus eventBus = new DefaultEventBus();
    private final String badStatus;
    private final Object monitor;
    private boolean flag;
    private Marker marker;
    private Context context;
    /**
     * The store returned by Engine.getServicesR(), captured once in the constructor. It serves
     * conversation, group and member lookups and updates, while message rows mostly go through
     * getAccountService.
     */
    private DatabaseService conversationService;
    /**
     * Lenient Jackson mapper: unknown properties are ignored, and backslash escapes of any
     * character and raw control characters inside strings are accepted. Server JSON with extra
     * fields or odd escapes therefore still parses instead of landing in the malformed-message
     * branch of handleEvent.
     */
    private ObjectMapper jsonMapper;
    /**
     * Transfer manager for message files. Uploads start through startItemTransfer with an
     * UploadCallback; downloads attach a DownloadCallback through setItemListener; both are keyed
     * by the file transfer id on the message.
     */
    private TransferManager<ZangiMessage, String> messageQueue;
    /**
     * Transfer manager for group avatars, used by uploadGroupAvatar to start uploads and by
     * downloadGroupAvatar to listen for downloads.
     */
    private TransferManager<Conversation, Long> conversationQueue;

    /**
     * Runs once, through InstanceHolder. The mapper is configured before the wrapper callback that
     * leads into handleEvent is installed, and both transfer managers exist before any send or
     * download can ask for them.
     */
    public ChatMessageService() {
        badStatus = "BAD";
        monitor = new Object();
        flag = false;
        marker = new Marker() {};
        // Read from the application at construction, so the application context must already exist
        // when getInstance is first called; the field is kept for broadcasts, string resources and
        // media work.
        context = MainApplication.Companion.getMainContext();
        conversationService = Engine.getInstance().getServicesR();
        jsonMapper = new ObjectMapper();
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // Every incoming server event arrives through this callback, which forwards it unchanged
        // to handleEvent on the thread the wrapper calls it on.
        ZangiWrapper.setMsgCallBack(new MessageEventListener(this));
        messageQueue = new MessageFileTransfer(this);
        conversationQueue = new GroupAvatarTransfer();
        eventBus.register(this);
        // The holder receives this service, the account and configuration services and a weak
        // reference to the context; the weak reference means the holder itself does not keep the
        // context reachable.
        ChatServiceHolder.INSTANCE.register(this);
        ChatServiceHolder.INSTANCE.register(getAccountService());
        ChatServiceHolder.INSTANCE.register(getConfigurationService());
        ChatServiceHolder.INSTANCE.register(new WeakReference<Context>(context));
    }

    /** The store, for the transfer managers that work for this service. */
    @Override
    public DatabaseService getAccountService() {
        return super.getAccountService();
    }

    /**
     * Returns null both for a path that was never cached and after clearCache has set the map to
     * null.
     */
    public byte[] getCachedBytes(String filePath) {
        return (fileBytesCache != null) ? fileBytesCache.get(filePath) : null;
    }

    public void clearCache() {
        fileBytesCache = null;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the service, the first
     * time getInstance reads INSTANCE. Class initialization runs once under the JVM's own lock, so
     * concurrent first calls all get the same object.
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


    /**
     * Does nothing while a call session is active. Otherwise the resend wake-up is queued on the
     * main executor while the group check worker is started from the calling thread; startWorker
     * returns at once unless isActive has set running.
     */
    @Override
    public void startResend() {
        if (CallSession.hasActiveSession()) {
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
        startWorker();
    }

    private void resendPending() {
        notifyResendThreads();
    }


    /**
     * Wakes each existing resender so it retries now instead of after its current wait. The
     * active-call check is repeated here because this runs later on the executor, and a call may
     * have started in between.
     */
    private void notifyResendThreads() {
        if (CallSession.hasActiveSession()) {
            return;
        }
        // An online status left pending by publishOnlineStatus while the connection was down is
        // published first, before the resenders are woken.
        if (getAccountService().getBooleanPreference("DELIVERED_ONLINE_STATUS", Boolean.valueOf(false))) {
            publishOnlineStatus();
        }
        if (deliveryThread != null) {
            // notify requires holding the thread object's monitor. The resend loops wait on that
            // same object, so this ends their current wait early and the next attempt starts right
            // away.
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
        // A null messageResender means no message resend loop is running. closed is cleared first
        // because resendUndelivered returns at once while it is true; without this, a loop that
        // ended could never be restarted.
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

    /**
     * Dispatches a chat event received from the server.
     */
    public void handleEvent(MessageEvent messageEvent) {
        // Events with no type, roster, presence and end events, and end-to-end state events are
        // dropped. Instant-message events and their result events are handled in their own
        // branches, which both return; every other type is parsed as a chat message and handled by
        // the switch further down.
        if (messageEvent == null) {
            return;
        }
        if (messageEvent.getEventType() == null) {
            return;
        }
        if (messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_ROSTER) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE) || messageEvent.getEventType().equals(RtmpEventType.RTMP_CHAT_EVENT_END)) {
            return;
        }
        final RtmpEventType event = messageEvent.getEventType();
        AppLogger.logInfo(TAG, "MSG -> !!!!!Message type = " + event);
        AppLogger.logInfo(TAG, "MSG -> " + System.currentTimeMillis() + " !!!!!MessageEvent from server " + messageEvent.getMessage());

        // Instant messages carry seen receipts, online status, contact-join notices, typing
        // notices and group commands. Any parse or cast failure in this branch is logged and the
        // event is dropped; nothing is rethrown.
        if (event.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                AppLogger.logInfo(TAG, "MSG -> !!!!!INST Message type = " + messageEvent.getInstMessageType());
                // A peer's seen receipt goes to handleSeenMessage, which acknowledges it to the
                // wrapper, posts status notifications and updates the stored message.
                if (messageEvent.getInstMessageType().equals(ZlMessageType.ZLMessage_SEEN)) {
                    InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    AppLogger.logInfo(TAG, "MSG -> " + System.currentTimeMillis() + " msgId = " + message.getMsgId());
                    handleSeenMessage(message);

                } else if (messageEvent.getInstMessageType().equals(ZlMessageType.ZLUser_ONLINESTATUS)) {
                    InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    AppLogger.logInfo(TAG, "requestOnlineStatus -> " + message);
                    if (mediaScanner != null) {
                        mediaScanner.saveInstantMessage(message);
                    }

                    Intent intent = new Intent("com.pcglobalco.bingotelapp.INST_MESSAGES_RECEIVED");
                    intent.putExtra("com.pcglobalco.bingotelapp.INST_MESSAGE_OBJECT", message);
                    context.sendBroadcast(intent);

                } else if (messageEvent.getInstMessageType().equals(ZlMessageType.ZLUser_SHOWJOINPUSH)) {
                    // one of the user's contacts joined: their chat tells it, under the name the server gives
                    InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    generateAndStoreContactJoinMessage(message.getFrom(), message.getAlias() != null ? message.getAlias() : message.getFrom());
                } else {
                    // Every other instant type goes first to processGroupEvent, which acts only on
                    // group command types it knows and logs its own errors. The body is then
                    // parsed again to check for a typing notice.
                    processGroupEvent(messageEvent);
                    InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    if (message != null && messageEvent.getInstMessageType().equals(ZlMessageType.ZLMessage_COMPOSING)) {
                        // The typing body is read again as a plain map to get is_group, groupId
                        // and email, which the code takes from the map and not from the typed
                        // message.
                        HashMap<String, Object> m = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<HashMap<String, Object>>() {
                        });
                        String from = (String) m.get("from");
                        String absoluteFrom = from;
                        int isGroup = 0;
                        // For a group typing notice the chat becomes groupId while the sender
                        // stays in absoluteFrom. is_group must arrive as a JSON integer: Jackson
                        // maps small integers to Integer, and any other form fails the cast, so
                        // the catch drops the event.
                        if (m.get("is_group") != null) {
                            isGroup = (Integer) m.get("is_group");
                            from = (String) m.get("groupId");
                        } else {
                            isGroup = 0;
                        }
                        if (absoluteFrom == null) {
                            return;
                        }
                        final String fromClear = from;

                        // Typing notices echoed back from this user's own account are ignored, so
                        // the user never sees themselves typing.
                        if (absoluteFrom.equals(Identity.INSTANCE.getUsername())) {
                            return;
                        }
                        String email = (String) m.get("email");
                        if (email == null) {
                            email = "";
                        }
                        // Only is_group equal to 1 marks a group; any other value is treated as
                        // one-to-one. The typing manager stores the object and then refreshes
                        // typing indicators.
                        final TypingObject typing = new TypingObject(absoluteFrom, email, fromClear, isGroup == 1 ? true : false);
                        TypingManager.INSTANCE.setTypingObject(typing);

                        TypingManager.INSTANCE.notifyForTyping();
                    }
                }
            } catch (Exception e) {
                AppLogger.logErrorException(TAG, e.getMessage(), e);
            }
            return;
        } else if (event.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
            try {
                AppLogger.logInfo(TAG, "MSG -> !!!!!INST Message type = " + messageEvent.getInstMessageType());
                if (messageEvent.getInstMessageType().equals(ZlMessageType.ZLMessage_SEEN)) {
                    if (messageEvent.getMessage() != null) {
                        InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                        });
                        updateSeenStatus(message);
                    } else {
                        AppLogger.logError(TAG, "RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE -> messageEvent.getMessage() is null");
                    }
                }
                // Runs for every instant result type, not only seen results. It clears the pending
                // state flag that matches the acknowledged command, so GroupCheckThread stops
                // resending that command.
                handleGroupStateEvent(messageEvent);

            } catch (Exception e) {
                AppLogger.logErrorException(TAG, e.getMessage(), e);
            }
            return;
        } else if (messageEvent.getEventType() == RtmpEventType.RTMP_CHAT_EVENT_E2E_STATE) {
            return;
        }

        // From here the event is a chat message or a report about one. Only the plain text event
        // rewrites routing fields below; the other events use just the msgId, status, type and
        // sender taken from the parsed body.
        ZangiMessage message;
        String from;
        try {
            message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
            });
            from = message.getFrom();

            // For group messages the server sends from as "x/y": the part before the slash becomes
            // from and the part after it becomes chat. Example: from "g1/777" ends as from "g1"
            // and chat "777". Sync variants also refresh the sender's profile first and are
            // relabelled as the ordinary base types.
            if (event.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                message.setTo(getUsername());
                switch (message.getBaseType()) {
                    case SINGLE_CHAT_SYNC:
                        Engine.getInstance().getServicesN().updateUserProfile(message.getFirstName(), message.getLastName(), message.getAvatarHash(), message.getFrom());
                        message.setChat(message.getFrom());
                        message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                        break;
                    case GROUP_CHAT_SYNC:
                        if (message.getFrom() != null && message.getFrom().contains("/")) {
                            String groupJid = message.getFrom().split("/")[0];
                            Engine.getInstance().getServicesN().updateUserProfile(message.getFirstName(), message.getLastName(), message.getAvatarHash(), groupJid);
                            message.setChat(message.getFrom().split("/")[1]);
                            message.setFrom(groupJid);
                            message.setGroup(true);
                        }
                        message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                        break;
                    case SINGLE_CHAT:
                        message.setChat(message.getFrom());
                        break;
                    case GROUP_CHAT:
                        if (message.getFrom() != null && message.getFrom().contains("/")) {
                            String groupJid = message.getFrom().split("/")[0];
                            message.setChat(message.getFrom().split("/")[1]);
                            message.setFrom(groupJid);
                            message.setGroup(true);
                        }

                        break;
                    // Any other base type ends handling here, with no delivery reply.
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            // A body that does not parse is still acknowledged when its msgId and sender can be
            // picked out of the raw text, so the sending side gets a delivery reply even though
            // the message itself is dropped.
            AppLogger.logErrorException(TAG, "MALFORMED MESSAGE", e);

            AppLogger.logErrorException(TAG, e.getMessage(), e);
            AppLogger.logErrorException(TAG, e.toString(), e);
            String msgId = ZangiMessage.tryToFindMsgId(messageEvent.getMessage());
            String fromTmp = ZangiMessage.tryToFindFrom(messageEvent.getMessage());
            if (msgId != null && fromTmp != null) {
                ZangiMessage zc = new ZangiMessage();
                zc.setMsgId(msgId);
                zc.setFrom(fromTmp);
                sendDeliveredReply(zc);
            }

            return;
        }

        // Binary data that travels beside the JSON, such as thumbnail bytes, is attached to the
        // parsed message here.
        if (messageEvent.getByteData() != null) {
            message.setByteData(messageEvent.getByteData());
        }

        ZangiMessage zc;
        switch (event) {
            // Server answer to a status check of an outgoing message. Status 1: a stored status
            // below 2 is raised to 2 with the delivered flag set, except ENCRYPT_INFO rows, which
            // are deleted. Status 0: the message is sent again in the background when connected;
            // file messages get the remote path "sender/msgId" rebuilt first, and a file message
            // whose stored status is below -1 is left alone.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                zc = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                if (zc != null) {
                    int status = message.getMsgStatus();
                    AppLogger.logInfo(TAG, "!!!!!Status from server " + status);
                    if (status == 1) {
                        if (zc.getMsgStatus() < 2) {
                            zc.setStatus(2);
                            zc.setDelivered(true);
                            if (message.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                                getAccountService().deleteMessage(zc.getMsgId());
                                return;
                            }
                            getAccountService().updateMessageRead(zc);
                            notifyChatUpdated(zc);
                        }
                    } else if (status == 0) {
                        if (zc.isFileMessage() && zc.getMsgStatus() < -1) {
                        } else {
                            if (zc.isFileMessage()) {
                                zc.setFileRemotePath(zc.getFrom() + "/" + zc.getMsgId());
                            }
                            if (getSignalingService().isConnected()) {
                                sendMessageInBackground(zc);
                            }
                        }
                    }
                }

                break;

            // The server accepted an outgoing message. ENCRYPT_INFO, edit and delete rows are
            // deleted instead of kept, and thumbnail rows are left untouched. Other rows with
            // status up to 2 move to 2, are marked delivered and announced to the UI.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                zc = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                if (zc != null) {
                    if (message.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                        getAccountService().deleteMessage(zc.getMsgId());
                        return;
                    }
                    ZangiMessage zc1 = getAccountService().getMessageByIdFlag(zc.getMsgId(), true);
                    if (zc1 != null && (zc1.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || zc1.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG) || zc1.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO))) {
                        getAccountService().deleteMessage(zc.getMsgId());
                        return;
                    }
                    if (zc.isThumbnailMessage()) {
                        return;
                    }
                    if (zc.getMsgStatus() <= 2) {
                        zc.setStatus(2);
                        zc.setDelivered(true);
                        notifyStatusChanged(zc);
                        getAccountService().updateMessageRead(zc);
                        // If the chat is a key in stringCache, the key is consumed here: for a
                        // group every message of that chat is deleted through the store, and for a
                        // single chat the sender's profile is updated with the message email.
                        String chat = zc.getChat();
                        if (stringCache.containsKey(chat)) {
                            stringCache.remove(chat);
                            if (zc.isGroup()) {
                                Engine.getInstance().getServicesR().deleteAllMessagesOf(zc.getChat());
                            } else {
                                Engine.getInstance().getServicesR().updateUserProfile(zc.getFrom(), zc.getEmail());
                            }
                        }
                        notifyChatUpdated(zc);
                    }

                }
                break;

            // The recipient's device has the message. Edit and delete rows are deleted instead,
            // thumbnail rows are skipped, and other rows with status at or below 1 move to 1.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_RECIEVED:
                zc = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                if (zc != null) {
                    ZangiMessage zc1 = getAccountService().getMessageByIdFlag(zc.getMsgId(), true);
                    if (zc1 != null && (zc1.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || zc1.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG))) {
                        getAccountService().deleteMessage(zc.getMsgId());
                        return;
                    }
                    if (zc.isThumbnailMessage()) {
                        return;
                    }
                    if (zc.getMsgStatus() <= 1) {
                        zc.setStatus(1);
                        notifyStatusChanged(zc);
                        getAccountService().updateMessageRead(zc);
                    }
                }
                break;

            // Answer to a delivery check. For an unknown or outgoing message the wrapper is told
            // that processing of this msgId has ended; a known one-to-one outgoing message then
            // gets status 3, delivered set and unread cleared. Group messages keep their status
            // here.
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                zc = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                if (zc == null || !zc.isIncoming()) {
                    ZangiWrapper.messageProcessEnd(message.getMsgId());
                    if (zc != null) {
                        if (!zc.isGroup()) {
                            zc.setUnread(false);
                            zc.setDelivered(true);
                            zc.setStatus(3);
                            getAccountService().updateMessageRead(zc);
                        }
                    }
                }
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:

                // An ENCRYPT_INFO delivery report only deletes that row and ends processing, so
                // encryption reports never stay in the chat.
                if (message.getMsgType() == ZangiMessage.MessageType.ENCRYPT_INFO) {
                    getAccountService().deleteMessage(message.getMsgId());
                    ZangiWrapper.messageProcessEnd(message.getMsgId());
                    return;
                }
                zc = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                if (zc != null) {
                    if (zc.isThumbnailMessage()) {
                        return;
                    }
                    // Group delivery reports are tracked per member. from is "member/…", and only
                    // the part before the slash is used; reports that come from this user are
                    // ignored. With no status row yet, a status-3 row is saved; with a row holding
                    // neither 3 nor 4, deleteMessageStatus is called with a status-3 row. Example:
                    // a row at 2 triggers the call, a row at 3 or 4 does not.
                    if (zc.isGroup()) {
                        if (message.getFrom() != null && message.getFrom().contains("/")) {
                            String from1 = message.getFrom().substring(0, message.getFrom().indexOf("/"));
                            if (!from1.equals(getUsername())) {
                                MessageStatusInfo messageStatusInfo = getAccountService().getMessageStatus(zc.getMsgId(), from1);
                                if (messageStatusInfo != null) {
                                    boolean isNeedUpdate = messageStatusInfo.getMsgStatus() == 3 || messageStatusInfo.getMsgStatus() == 4 ? false : true;
                                    if (isNeedUpdate) {
                                        getAccountService().deleteMessageStatus(new MessageStatusInfo(zc.getMsgId(), zc.getChat(), from1, 3, System.currentTimeMillis()));
                                    }
                                } else {
                                    getAccountService().saveMessageStatus(new MessageStatusInfo(zc.getMsgId(), zc.getChat(), from1, 3, System.currentTimeMillis()));
                                }
                                zc.setUnread(false);
                                zc.setDelivered(true);
                                // Outgoing group messages move to status 3 and announce the status
                                // change; incoming ones only refresh the chat.
                                if (!zc.isIncoming()) {
                                    zc.setStatus(3);
                                    notifyStatusChanged(zc);
                                } else {
                                    notifyChatUpdated(zc);
                                }
                                getAccountService().updateMessageRead(zc);
                            }
                        }
                    } else {
                        // The report also tells whether the peer supports end-to-end encryption:
                        // isE2ESupport 1 turns the peer's subscription on and any other value
                        // turns it off. The peer is the message's to with its domain stripped.
                        String fromNumber = PhoneUtils.stripDomain(zc.getTo());
                        if (message.getIsE2ESupport() == 1) {
                            CryptManager.INSTANCE.setCryptSubscription(fromNumber, CryptSubscriptionStatus.ON);
                        } else {
                            CryptManager.INSTANCE.setCryptSubscription(fromNumber, CryptSubscriptionStatus.OFF);
                        }

                        zc.setStatus(3);
                        notifyStatusChanged(zc);
                        zc.setUnread(false);
                        zc.setDelivered(true);
                        getAccountService().updateMessageRead(zc);
                    }
                }
                // Reached by every delivery report except thumbnail rows and ENCRYPT_INFO reports,
                // which return earlier after their own handling.
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                break;
            // Incoming chat message. A delivery reply or seen receipt goes out first, before any
            // filtering below, so even messages that are dropped later are acknowledged to the
            // sender.
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                zc = new ZangiMessage();
                zc.setMsgId(message.getMsgId());
                zc.setEmail(message.getEmail());

                zc.setFrom(from);

                // For chats the listener reports as muted, a seen receipt goes out right away
                // instead of a delivery reply, unless the sender is this user or SHOW_SEEN is off.
                // A group sender needs the "from/chat" form, so the chat is appended when from has
                // no slash.
                if (listener.isMuted(message.getChat())) {
                    String seenFrom = message.getFrom();
                    if (message.isGroup() && !seenFrom.contains("/")) {
                        seenFrom = seenFrom + "/" + message.getChat();
                    }
                    if (seenFrom.equals(getUsername())) {
                        sendDeliveredReply(zc);
                    } else {
                        boolean isShowSeen = getAccountService().getBooleanPreference("SHOW_SEEN", true);
                        if (!isShowSeen) {
                            sendDeliveredReply(zc);
                        } else {
                            sendSeenReceipt(seenFrom, message.getMsgId());
                        }
                    }
                } else {
                    sendDeliveredReply(zc);
                }

                // A body with no type is turned into a plain text placeholder; OLD_CONTACT bodies
                // are shown as plain text.
                if (message.getMsgType() == null) {
                    message.setMsgInfo("");
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                    message.setMsg("This message not supported :(");
                } else if (message.getMsgType() == ZangiMessage.MessageType.OLD_CONTACT) {
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                }

                // Network join and update messages carry a network as JSON in msgInfo, parsed with
                // Gson. They are stored and applied but never shown as chat messages; the live
                // data is posted even when nothing was parsed, in which case it receives null.
                if (message.getMsgType() == ZangiMessage.MessageType.NETWORK_JOIN || message.getMsgType() == ZangiMessage.MessageType.NETWORK_UPDATE) {

                    VirtualNetwork virtualNetwork = null;
                    String vnParam = message.getMsgInfo();
                    if (vnParam != null && !vnParam.isEmpty()) {
                        java.lang.reflect.Type contactsListType = new TypeToken<VirtualNetwork>() {
                        }.getType();
                        virtualNetwork = new Gson().fromJson(vnParam, contactsListType);
                    }
                    if (virtualNetwork != null) {
                        getAccountService().saveNetwork(virtualNetwork);
                    }
                    Identity.INSTANCE.getVirtualNetworkLiveData().postValue(virtualNetwork);
                    if (virtualNetwork != null) {
                        VirtualNetworkService.getInstance().applyNetwork(virtualNetwork.getNetworkId(), virtualNetwork.getCallName());
                    }
                    return;
                }
                // Leaving a network clears every stored network and posts null, without showing a
                // message.
                if (message.getMsgType() == ZangiMessage.MessageType.NETWORK_LEAVE) {
                    getAccountService().clearNetworks();
                    Identity.INSTANCE.getVirtualNetworkLiveData().postValue(null);
                    return;
                }
                // Kick and delete clear the networks like a leave and also ask the listener for a
                // full sync.
                if (message.getMsgType() == ZangiMessage.MessageType.NETWORK_KICK || zc.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE || message.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE) {
                    getAccountService().clearNetworks();
                    Identity.INSTANCE.getVirtualNetworkLiveData().postValue(null);
                    listener.onSyncRequested();
                    return;
                }
                // FAKE messages end here; they were already acknowledged above.
                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    zc.setMsgType("FAKE");
                }

                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    return;
                }
                // Balance messages get their text from the received string resource, filled with
                // msgInfo and the sender number; a plus sign is added when the number has none.
                // Example: sender "3741" is shown as "+3741".
                if (message.getMsgType().equals(ZangiMessage.MessageType.MSG_TYPE_BALANCE)) {
                    String msgFrom = message.getFrom();
                    if (!msgFrom.contains("+")) {
                        msgFrom = "+" + msgFrom;
                    }
                    String msg = message.getMsgInfo();
                    String formatedStr = String.format(context.getString(StringResources.received), msg, msgFrom);
                    message.setMsg(formatedStr);
                }

                // ENCRYPT_INFO is a peer's report about a message this user sent, and its msg
                // field holds that message's id. A report that is already stored is only
                // acknowledged.
                if (message.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                    ZangiMessage checkMessage = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                    if (checkMessage != null) {
                        sendDeliveredReply(zc);
                        return;
                    }

                    AppLogger.logInfo(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + false);
                    message.setIncoming(true);
                    // The report is stored as received, without decryption, before the message it
                    // names is looked up.
                    prepareMessage(message, CryptType.DO_NOT_DECRYPT);

                    ZangiMessage dbMessage = getAccountService().getMessageByIdFlag(message.getMsg(), true);
                    if (dbMessage != null) {
                        AppLogger.logError(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ENCRYPT_INFO  MSG_ID = " + message.getMsgId() + " MESSAGE = " + message.getMsg() + " CRYPTINFO = " + dbMessage.getCryptInfo());
                        String msgInfo = message.getMsgInfo();
                        if (msgInfo != null) {
                            // Only "BAD" is acted on. Up to ten times per message, the recipient's
                            // stored key is deleted and then either a key reset is flagged, when
                            // the report asks for one, or the message is re-prepared as
                            // NEED_TO_ENCRYPT_TWICE with status -1 and sent again. Example:
                            // resendCount 9 becomes 10 and the message goes out; at 10 nothing
                            // more is done.
                            switch (msgInfo) {
                                case "BAD":
                                    AppLogger.logError(TAG, "BAD_MESSAGE " + message.getMsg());

                                    if (dbMessage.getResendCount() < 10) {
                                        dbMessage.setResendCount(dbMessage.getResendCount() + 1);

                                        String to = PhoneUtils.stripDomain(dbMessage.getTo());
                                        CryptManager.INSTANCE.deleteSecurityKey(to);
                                        if (message.isReset()) {
                                            CryptManager.INSTANCE.setReset(true, to);
                                        } else {
                                            dbMessage.setCryptInfo(CryptType.NEED_TO_ENCRYPT_TWICE);
                                            dbMessage.setDelivered(false);
                                            dbMessage.setStatus(-1);
                                            storeMessage(dbMessage);
                                            notifyChatUpdated(dbMessage);
                                            if (dbMessage.isFileMessage()) {
                                                sendFileMessage(dbMessage, null);
                                            } else {
                                                sendMessage(dbMessage);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        sendDeliveredReply(zc);
                        return;
                    }
                    sendDeliveredReply(zc);
                    return;

                }
                // isGroup comes from the base type, which the sync variants had already rewritten
                // above.
                boolean isGroup = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(message.getBaseType());
                String fromNumber = PhoneUtils.stripDomain(message.getFrom());

                // A stored message with the same id is a duplicate and is dropped, except a file
                // whose earlier decryption failed; that one goes on so its download can be retried
                // below with the re-sent copy.
                ZangiMessage existMessage = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                boolean isNotification = false;
                if (existMessage != null) {
                    if (existMessage.isFileMessage() && existMessage.getCryptInfo() == CryptType.BAD_FILE_DECRYPT) {

                    } else {
                        return;
                    }
                }

                // A notification is needed unless the screen is on, the app is in the foreground,
                // the service is not paused, no call is active and the message belongs to the open
                // conversation.
                if (SystemServiceManager.INSTANCE.isDeviceScreenOn() && !Engine.getInstance().isBackgroundMode() && !paused && !CallSession.hasActiveSession()) {
                    isNotification = false;
                } else {
                    isNotification = true;
                }
                if (!isNotification) {
                    if (!message.getFrom().equals(getCurrentConversationJid())) {
                        isNotification = true;
                    }
                }

                // Files get the extra "sender/msgId", with the domain stripped from the sender; it
                // is set again below, after decryption.
                if (message.isFileMessage()) {
                    String extra = fromNumber + "/" + message.getMsgId();
                    message.setExtra(extra);
                }

                AppLogger.logInfo(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);

                message.setIncoming(true);

                boolean isNeedToResetE2E = false;
                TreeMap<MessageField, Object> decryptedMessage = null;
                // Decryption runs only when encryption is enabled and isFirstLaunch is set;
                // requestDownload sets that flag from the outcome of its permission request.
                if (AppConstants.isEncryptionEnabled && AppConstants.isFirstLaunch) {
                    // Group, ENCRYPT_INFO and FAKE messages are not decrypted. Text, info,
                    // thumbnail bytes and the file remote path are decrypted together as one map
                    // keyed by MessageField.
                    if (!message.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO) && !message.getMsgType().equals(ZangiMessage.MessageType.FAKE) && !isGroup) {
                        TreeMap<MessageField, Object> map = new TreeMap<>();
                        map.put(MessageField.A_MSG_TEXT, message.getMsg());
                        map.put(MessageField.C_MSG_INFO, message.getMsgInfo());
                        if (message.getByteData() != null)
                            map.put(MessageField.B_MSG_THUMB, message.getByteData());
                        if (message.isFileMessage())
                            map.put(MessageField.D_FILE_MSG_REMOTE_PATH, message.getFileRemotePath());
                        AppLogger.logInfo(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_ARAJ___  MSG_ID = " + message.getMsgId());

                        decryptedMessage = CryptManager.INSTANCE.decrypt(message.getMsgId(), fromNumber, map, message.getIsExistKey(), message.isReset());
                    }
                    // A failed one-to-one decryption, or a reset pending for the sender, sends the
                    // sender an ENCRYPT_INFO "BAD" report naming this msgId, which the sender's
                    // ENCRYPT_INFO branch above answers by resending. Without a pending reset the
                    // incoming message is then dropped; with one, processing continues.
                    if ((decryptedMessage == null && !isGroup)) {
                        isNeedToResetE2E = true;
                        CryptManager.INSTANCE.setReset(false, fromNumber);
                    }
                    boolean isResset = CryptManager.INSTANCE.getResset(fromNumber);
                    if (isNeedToResetE2E || isResset) {
                        // Tell the sender that decryption failed so the message gets re-sent
                        ZangiMessage messageReset = new ZangiMessage();
                        messageReset.setTo(fromNumber);
                        messageReset.setChat(fromNumber);
                        messageReset.setFrom(getUsername());
                        messageReset.setMsg(message.getMsgId());
                        messageReset.setIncoming(false);
                        messageReset.setGroup(false);
                        messageReset.setMsgType(ZangiMessage.MessageType.ENCRYPT_INFO.name());
                        long currentTime = System.currentTimeMillis();
                        messageReset.setTime(currentTime);
                        messageReset.setMsgInfo("BAD");
                        // The report gets its own id, "msgId" plus the current milliseconds, the
                        // same scheme the create methods use.
                        messageReset.setMsgId("msgId" + String.valueOf(currentTime));
                        messageReset.setReset(isResset);
                        AppLogger.logError(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = " + messageReset.getMsgId() + " MESSAGE = " + messageReset.getMsg());
                        encryptMessage(messageReset, CryptType.DO_NOT_DECRYPT);
                        CryptManager.INSTANCE.setReset(false, fromNumber);
                        sendMessage(messageReset);
                        if (!isResset) {
                            return;
                        }

                    }
                    // The decrypted fields are copied back onto the message and replace the
                    // encrypted values.
                    if (!isGroup) {
                        String msg = (String) decryptedMessage.get(MessageField.A_MSG_TEXT);
                        message.setMsg(msg);
                        String msgInfo = (String) decryptedMessage.get(MessageField.C_MSG_INFO);
                        message.setMsgInfo(msgInfo);
                        if (message.isFileMessage()) {
                            String fileRemotePath = (String) decryptedMessage.get(MessageField.D_FILE_MSG_REMOTE_PATH);
                            message.setFileRemotePath(fileRemotePath);
                        }
                        byte[] byteData = (byte[]) decryptedMessage.get(MessageField.B_MSG_THUMB);
                        message.setByteData(byteData);
                    }
                }
                // A stored file whose decryption had failed gets its download retried here.
                // Low-data mode stops it for anything but voice and marks it -6; when
                // hasEnoughFreeSpace returns false the user is told storage is short and it is
                // marked -5.
                if (existMessage != null) {
                    if (existMessage.isFileMessage()) {
                        if (NetworkInfoProvider.isLowDataUsageEnabled() && !existMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                            onTransferFailed(existMessage);
                            AppLogger.logError(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                        } else {
                            boolean isNotEnoughFreeSpace = hasEnoughFreeSpace(context, message);
                            if (!isNotEnoughFreeSpace) {
                                getDownloadNotifier().notifyNotEnoughSpace();
                                onDownloadFailed(message);
                            } else {
                                requestDownload(existMessage);
                            }
                        }
                    }
                    return;
                }
                // GIFs keep their remote path as the extra; other files use "sender/msgId".
                String fromNumber1 = PhoneUtils.stripDomain(message.getFrom());
                if (message.isFileMessage()) {
                    if (message.isGif()) {
                        message.setExtra(message.getFileRemotePath());
                    } else {
                        String extra = fromNumber1 + "/" + message.getMsgId();
                        message.setExtra(extra);
                    }
                }

                AppLogger.logInfo(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + message.getMsgId());
                message.setUnread(true);
                String chat = null;

                // Group messages without a sender or sent from this user's own account are
                // dropped, and ordinal-9 messages are dropped when the group conversation is not
                // known locally.
                if (isGroup) {
                    chat = message.getChat();
                    if (message.getFrom() == null) {
                        return;
                    }
                    if (message.getFrom().contains(getUsername())) {
                        return;
                    }
                    Conversation conversation = conversationService.findConversation(chat);
                    if (message.getMsgTypeOrdinal() == 9) {
                        if (conversation == null) {
                            return;
                        }
                    }
                }
                message.setGroup(isGroup);

                // A reply names the quoted message through repId. That message is copied into a
                // new stored row with its own id by copyAsReply, and this message then points to
                // the copy.
                if (message.getRepId() != null && !message.getRepId().isEmpty()) {
                    ZangiMessage messageR = getAccountService().getMessageById(message.getRepId());
                    if (messageR != null) {
                        ZangiMessage fmessage = copyAsReply(messageR);
                        getAccountService().updateMessage(fmessage);
                        message.setReplyMessage(fmessage);
                        message.setRepId(fmessage.getMsgId());
                    }
                }

                // Edits and deletes name their target through rel and change that stored message
                // instead of adding a new one. Both are dropped when the target or its
                // conversation is missing.
                if (message.getRel() != null) {
                    if (message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG) || message.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG)) {
                        ZangiMessage editMessage = getAccountService().getMessageById(message.getRel());
                        if (editMessage == null) {
                            return;
                        }

                        Conversation conv = getAccountService().findConversation(editMessage.getChat());
                        if (conv == null) {
                            return;
                        }
                        if (message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                            // An edit replaces the text, clears extra and image URL, deletes
                            // stored links, and resets width, link width, link and smile flags to
                            // -1, the same starting values new messages get below.
                            editMessage.setEdited(true);
                            editMessage.setMsg(message.getMsg());
                            editMessage.setExtra(null);
                            editMessage.setImageUrl(null);
                            getAccountService().deleteMessageLink(message.getRel());
                            if (editMessage.getZangiMessageInfo() != null) {
                                editMessage.getZangiMessageInfo().setWidth(-1);
                                editMessage.getZangiMessageInfo().setlWidth(-1);
                                editMessage.getZangiMessageInfo().setHasLink(-1);
                                editMessage.getZangiMessageInfo().setHasSmile(-1);
                                getAccountService().saveMessageInfoNoCheck(editMessage.getZangiMessageInfo());

                            }
                            getAccountService().markMessageRead(editMessage);
                            if (mediaScanner != null) {
                                mediaScanner.markAsDelivered(editMessage);
                            }

                            getAccountService().saveMessageLinks(editMessage);
                        } else {
                            // A delete turns the target into ordinal 24 with empty text and the
                            // sender's msgInfo; deleting an already deleted message is ignored.
                            if (ZangiMessage.MessageType.DELETED_MSG.equals(editMessage.getMsgType())) {
                                return;
                            }

                            editMessage.setMsgTypeByInt(24);
                            editMessage.setMsgInfo(message.getMsgInfo());
                            editMessage.setMsg("");
                            getAccountService().markMessageRead(editMessage);
                            if (mediaScanner != null) {
                                mediaScanner.removeChat(editMessage.getMsgId());
                            }
                        }

                        // The chat list is refreshed only when the changed message is the
                        // conversation's last one.
                        ZangiMessage lastMessage = getAccountService().getLastMessage(conv.getConversationJid());
                        if (lastMessage != null && lastMessage.getMsgId().equals(message.getRel())) {
                            notifyChatUpdated(lastMessage);
                        }

                        return;
                    }

                }

                // Per-type setup before storing. Images and videos get a stored live duration that
                // starts now. Voice notes get bytes decoded from msgInfo by
                // PhoneUtils.parseJsonBytes, or empty bytes when msgInfo is shorter than two
                // bytes.
                switch (message.getMsgType()) {
                    case IMAGE:
                    case VIDEO:
                        LiveDuration duration = createLiveDuration(message.getMsgId());
                        message.setLiveDuration(duration);
                        break;
                    case VOICE:
                        if (message.getMsgInfo().getBytes().length < 2) {
                            message.setByteData(PhoneUtils.createEmptyBytes());
                        } else {
                            message.setByteData(PhoneUtils.parseJsonBytes(message.getMsgInfo()));
                        }
                        LiveDuration voiceDuration = createLiveDuration(message.getMsgId());

                        message.setLiveDuration(voiceDuration);
                        break;
                    // Contact cards: the first entry whose Boolean flag is TRUE is preferred,
                    // using its full number or else its number; without one, the first entry's
                    // full number and then its number are tried. When the text does not contain
                    // that number, the number is not yet a contact and the text is not empty, the
                    // text is saved as its name and the profile is requested. Example: text "Ann"
                    // with "+1555" saves "Ann"; text "+1555" saves nothing.
                    case CONTACT:
                        if (message.getContactMessageInfo() != null && message.getContactMessageInfo().size() > 0) {
                            String notSavedNumber = "";
                            for (int i = 0; i < message.getContactMessageInfo().size(); i++) {
                                if (!Boolean.TRUE.equals(message.getContactMessageInfo().get(i).getZangi())) {
                                    continue;
                                }
                                notSavedNumber = message.getContactMessageInfo().get(i).getFullNumber();
                                if (notSavedNumber == null || notSavedNumber.equals("")) {
                                    notSavedNumber = message.getContactMessageInfo().get(i).getNumber();
                                }
                                break;
                            }
                            if (notSavedNumber == null || notSavedNumber.equals("")) {
                                notSavedNumber = message.getContactMessageInfo().get(0).getFullNumber();
                            }
                            if (notSavedNumber == null || notSavedNumber.equals("")) {
                                notSavedNumber = message.getContactMessageInfo().get(0).getNumber();
                            }
                            String msg = message.getMsg();
                            boolean falg = false;
                            if (notSavedNumber != null) {
                                falg = msg.contains(notSavedNumber);
                            }
                            if (falg) {
                                msg = null;
                            }
                            if (Engine.getInstance().getServicesR().getContact(notSavedNumber) == null && notSavedNumber != null && msg != null && !msg.equals("")) {
                                Engine.getInstance().getServicesN().saveContactName(notSavedNumber, msg);
                                Engine.getInstance().getServicesN().requestProfile(notSavedNumber);
                            }
                        }
                        break;
                    // Files with no text show their file name instead.
                    case FILE:
                        if ((message.getMsg() == null || message.getMsg().equals("")) && message.getZangiFileInfo() != null) {
                            String file = message.getZangiFileInfo().getFileName();
                            message.setMsg(file);
                        }
                        break;
                    default:
                        break;
                }

                // Message info starts with hasSmile from an emoji scan of the text and -1 for link
                // and both widths, and it is stored before the message itself.
                ZangiMessageInfo messageInfo = new ZangiMessageInfo();
                StringBuilder emptyBuilder = new StringBuilder();

                Boolean hasSmile = SmileGetterItem.Companion.parseEmojisResult(message.getMsg(), emptyBuilder);
                messageInfo.setMsgId(message.getMsgId());
                if (hasSmile) {
                    messageInfo.setHasSmile(1);
                } else {
                    messageInfo.setHasSmile(0);
                }
                messageInfo.setHasLink(-1);
                messageInfo.setlWidth(-1);
                messageInfo.setWidth(-1);

                getAccountService().saveMessageInfoObject(messageInfo);

                message.setZangiMessageInfo(messageInfo);

                // prepareMessage sets to, the crypt type and a time adjusted by the network delta,
                // then stores the message; it returns null when msgId is null.
                Conversation zc1 = prepareMessage(message, CryptType.NEED_TO_DECRYPT);

                if (zc1 == null) {
                    AppLogger.logError(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                }

                // Group system messages get their display text and side effects here; other
                // messages come back unchanged.
                ZangiMessage messageGroup = processGroupMessage(message);
                ZangiMessage finalMessageGroup = messageGroup;

                MsgNotification not = new MsgNotification();
                // One fixed sender number is shown under a fixed label; every other sender is
                // formatted as an international number. The contact is looked up by that number
                // first, then by email.
                String displayNumber = messageGroup.getFrom().equalsIgnoreCase("15550100100") ? "Example Support" : PhoneUtils.toInternationalNumber(messageGroup.getFrom());

                ZangiContact contact = null;
                if (getConnectionService() != null) {
                    contact = getConnectionService().getContactByNumber(displayNumber);
                    if (contact == null) {
                        contact = getConnectionService().getContactByEmail(messageGroup.getEmail());
                    }
                }

                // Group notifications use the conversation's name and ids; when the conversation
                // is missing these are empty strings.
                if (messageGroup.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                    Conversation conv = getAccountService().findConversation(messageGroup.getChat());
                    not.setGroup(true);
                    if (conv != null) {
                        not.setDisplayName(conv.getDisplayName());
                        not.setJid(conv.getConversationJid());
                        not.setDisplayNumber(conv.getDisplayNumber());
                    } else {
                        not.setDisplayName("");
                        not.setJid("");
                        not.setDisplayNumber("");
                    }
                } else {
                    not.setGroup(false);
                    not.setJid(messageGroup.getFrom());
                    // A display number that does not parse as a number is shown as it is;
                    // otherwise the contact name, then the email, then the number is used.
                    if (NumberUtils.parseLongOrDefault(displayNumber, -1L) == -1L) {
                        not.setDisplayName(displayNumber);
                    } else {
                        not.setDisplayName(contact != null && !TextUtils.isEmpty(contact.getName()) ? contact.getName() : !TextUtils.isEmpty(messageGroup.getEmail()) == true ? messageGroup.getEmail() : displayNumber);
                        not.setDisplayEmail(messageGroup.getEmail());
                    }
                    not.setDisplayNumber(displayNumber);
                }
                not.setDisplayEmail(messageGroup.getEmail());
                not.setDisplayNumber(displayNumber);
                not.setMessage(messageGroup.getMsg());

                // Media messages show a fixed phrase instead of their text, chosen by type
                // ordinal: 1 and 19 image or GIF, 2 and 20 video, 4 audio, 25 contact, 5 sticker,
                // 6 file, 3 location.
                switch (messageGroup.getMsgTypeOrdinal()) {
                    case 1:
                    case 19:
                        if (messageGroup.isGif()) {
                            not.setMessage(context.getString(StringResources.send_gif_message));
                        } else {
                            not.setMessage(context.getString(StringResources.send_image_message));
                        }

                        break;
                    case 20:
                    case 2:
                        not.setMessage(context.getString(StringResources.send_video_message));
                        break;
                    case 4:
                        not.setMessage(context.getString(StringResources.send_audio_message));
                        break;
                    case 25:
                        not.setMessage(context.getString(StringResources.contact_message));
                        break;
                    case 5:
                        not.setMessage(context.getString(StringResources.send_sticker));
                        break;
                    case 6:
                        not.setMessage(context.getString(StringResources.send_file_message));
                        break;
                    case 3:
                        not.setMessage(context.getString(StringResources.send_location_message));
                        break;
                    default:
                        break;
                }

                // Location messages download their map image on the executor and only then tell
                // the UI, so the download does not run on the event thread.
                if (messageGroup.getMsgTypeOrdinal() == 3) {
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            getAccountService().downloadMapImage(finalMessageGroup);
                            notifyMessageReceived(finalMessageGroup);
                        }
                    };

                    MainApplication.Companion.getExecutor().execute(task);
                } else if (messageGroup.isThumbnailMessage()) {
                    ZangiMessage mess = getAccountService().getMessageById(messageGroup.getRel());
                    if (mess != null) {
                        getAccountService().deleteMessage(messageGroup.getMsgId());

                        return;

                    }
                    if (!NumberUtils.isNullOrEmpty(messageGroup.getMsgInfo())) {
                        messageGroup.createThumbnailFromBase64(messageGroup.getMsgInfo(), messageGroup);
                    } else {
                        messageGroup.createThumbnailFromByteData(messageGroup.getByteData(), messageGroup);
                    }

                    notifyMessageReceived(messageGroup);
                } else if (messageGroup.isFileMessage()) {
                    ZangiMessage copy = new ZangiMessage();
                    copy.setFrom(messageGroup.getFrom());
                    copy.setTo(messageGroup.getTo());
                    copy.setEmail(messageGroup.getEmail());
                    copy.setMsgId(messageGroup.getMsgId());
                    copy.setRel(messageGroup.getRel());
                    copy.setChat(messageGroup.getChat());
                    copy.setIncoming(messageGroup.isIncoming());
                    copy.setTime(messageGroup.getTime());
                    copy.setMsg(messageGroup.getMsg());
                    copy.setByteData(messageGroup.getByteData());
                    copy.setMsgTypeByInt(messageGroup.getMsgTypeOrdinal());
                    copy.setMsgInfo(messageGroup.getMsgInfo());
                    copy.setFileSize(messageGroup.getFileSize());
                    copy.setStatus(-3);
                    copy.setUnread(messageGroup.isUnread());
                    copy.setExtra(messageGroup.getExtra());
                    copy.setReplyMessage(messageGroup.getReplyMessage());
                    copy.setIsExistKey(messageGroup.getIsExistKey());

                    if (messageGroup.getExt() != null) {
                        copy.setExt(messageGroup.getExt());
                        copy.setFileRemotePath(messageGroup.getFileRemotePath());
                    }
                    copy.setLiveDuration(messageGroup.getLiveDuration());

                    copy.setZangiMessageInfo(messageGroup.getZangiMessageInfo());

                    Boolean exists = false;
                    ZangiMessage tmpMessage = findThumbnail(copy);
                    if (tmpMessage != null) {
                        exists = true;
                        getAccountService().deleteMessage(tmpMessage.getMsgId());
                    }
                    // Ordinal 6 needs no thumbnail; ordinals 1 and 2 build one from msgInfo or the
                    // byte data, but only when no thumbnail row existed.
                    switch (copy.getMsgType().ordinal()) {
                        case 6:
                            break;
                        case 2:
                        case 1:
                            if (!exists) {
                                if (!NumberUtils.isNullOrEmpty(messageGroup.getMsgInfo())) {
                                    copy.createThumbnailFromBase64(messageGroup.getMsgInfo(), messageGroup);
                                    copy.setAspectRatio(messageGroup.getAspectRatio());
                                } else {
                                    copy.createThumbnailFromByteData(messageGroup.getByteData(), messageGroup);
                                    copy.setAspectRatio(messageGroup.getAspectRatio());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    getAccountService().updateMessageRead(copy);
                    if (!exists) {
                        notifyMessageReceived(copy);
                    } else {
                        notifyMessageIdChanged(tmpMessage, copy);
                    }

                    AppLogger.logInfo(TAG, "!!!!!Network type" + Engine.getInstance().getServicesM().getNetworkType());
                    // Low-data mode skips the automatic download for everything but voice and
                    // marks the copy -6 through onTransferFailed.
                    if (NetworkInfoProvider.isLowDataUsageEnabled() && !copy.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                        onTransferFailed(copy);
                        AppLogger.logError(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                    } else {
                        boolean isNotEnoughFreeSpace = hasEnoughFreeSpace(context, messageGroup);
                        if (!isNotEnoughFreeSpace) {
                            getDownloadNotifier().notifyNotEnoughSpace();
                            onDownloadFailed(messageGroup);
                        } else {
                            requestDownload(copy);
                        }
                    }
                } else {
                    notifyMessageReceived(messageGroup);
                }

                // The badge and the listener notification come last, after the message is stored
                // and shown.
                BadgeManager.INSTANCE.refresh();
                listener.onNotification(not, messageGroup);

                break;

        }
    }

    /**
     * Hands the message to MessagingService.deliverMessage; here it stores a message that is being
     * re-sent after a BAD encryption report.
     */
    private void storeMessage(ZangiMessage message) {
        MessagingService.INSTANCE.deliverMessage(message);
    }

    /**
     * Each send gets its own short-lived thread, so callers on the event thread or the UI never
     * wait for the wrapper.
     */
    private void sendMessageInBackground(ZangiMessage message) {
        new Thread(() -> doSendMessage(message), "sendMessageBytes Thread").start();
    }

    /**
     * Fills the routing fields from the stored conversation and passes the JSON plus optional
     * binary data to the wrapper. The conversation must exist: a message whose conversation is
     * gone is deleted and the error is logged, not thrown.
     */
    private void doSendMessage(ZangiMessage message) {
        try {
            Long convId = message.getConvId();
            Conversation conversation = this.conversationService.getConversationById(convId);
            if (conversation == null) {
                Engine.getInstance().getServicesR().deleteMessage(message.getMsgId());
                throw new Exception("NO SUCH CONVERSATION id=" + convId);
            }
            if (!conversation.isGroup()) {
                // One-to-one messages take their contact number from the store, saving the
                // conversation's number first when the store does not have it.
                ZangiNumber number = this.conversationService.getContactNumber(conversation.getContactNumber().getNumber());
                if (number == null) {
                    this.conversationService.saveNumber(conversation.getContactNumber());
                    message.setNumber(conversation.getContactNumber());
                } else {
                    message.setNumber(number);
                }
                message.setSincProfileMaps(this.stringCache);
                StringBuilder builder = new StringBuilder();
                builder.append("OutGoing Message Contact =====");
                builder.append(conversation.getContactNumber().getNumber());
                AppLogger.logInfo("ssssssssssss", builder.toString());
                message.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
            } else {
                message.setzGroup(conversation.getZangiGroup());
                message.setSincProfileMaps(this.stringCache);
                message.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
            }
            // to becomes the conversation id with its domain stripped, so whatever to the caller
            // had set is overwritten.
            message.setTo(PhoneUtils.stripDomain(conversation.getConversationJid()));
            message.setEmail(this.getSettingsStore().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
            // Attached bytes: an encrypted thumbnail wins. Otherwise, with sendMediaBytes on, the
            // raw bytes or the GIF thumbnail are sent; with it off, a GIF carries a base64
            // thumbnail in msgInfo instead.
            byte[] attachedBytes = null;
            if (message.getEncryptThumbnailData() != null) {
                attachedBytes = message.getEncryptThumbnailData();
            } else if (AppConstants.sendMediaBytes) {
                if (!message.isGif()) {
                    attachedBytes = message.getByteData();
                } else {
                    attachedBytes = message.getGifThumb();
                }
            } else if (message.isGif()) {
                message.setMsgInfo(MediaFileUtils.getBase64Thumbnail(message));
            }
            // The JSON is sent as UTF-8 bytes; outgoing SMS go through sendOutSms without any
            // attached bytes.
            byte[] jsonBytes = message.toJson().getBytes(Charset.forName("UTF-8"));
            if (!message.isOutgoingSMS()) {
                ZangiWrapper.sendMessage(jsonBytes, attachedBytes);
                StringBuilder builder = new StringBuilder();
                builder.append("MSG -> send");
                builder.append(message.getMsgId());
                AppLogger.logInfo(TAG, builder.toString());
            } else {
                ZangiWrapper.sendOutSms(jsonBytes);
                StringBuilder builder = new StringBuilder();
                builder.append("isOutgoinSMS ");
                builder.append(message.isOutgoingSMS());
                AppLogger.logInfo(TAG, builder.toString());
            }
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("CANT SENT MESSAGE");
            builder.append(e.getMessage());
            builder.append("  ");
            builder.append(e.toString());
            AppLogger.logError(TAG, builder.toString());
        }
    }

    /**
     * Handles a peer's seen receipt. The wrapper acknowledgement and both status notifications are
     * posted before the stored message is looked up, so they go out even for unknown messages; the
     * posted map stays empty when the receipt comes from this user's own account.
     */
    private void handleSeenMessage(InstantMessage instantMessage) {
        ZangiWrapper.messageSeenAck(instantMessage.getMsgId());
        HashMap statusMap = new HashMap<>();
        if ((Identity.INSTANCE.getUsername() != null) && !instantMessage.getFrom().contains(Identity.INSTANCE.getUsername())) {
            statusMap.put("msgId", instantMessage.getMsgId());
            statusMap.put("seen", true);
        }
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED, statusMap);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED_LIST, statusMap);
        ZangiMessage message = this.getAccountService().getMessageByIdFlag(instantMessage.getMsgId(), true);
        String sender = "";
        String from = instantMessage.getFrom();
        if (from != null) {
            // from may be "reader/…"; only the part before the slash names the reader.
            sender = from.split("/")[0];
        }
        if (message == null) {
            return;
        }
        // A reader other than this user raises a status below 3 to 3 and marks the message
        // delivered.
        if (!TextUtils.isEmpty(sender) && !this.getUsername().equals(sender) && (message.getMsgStatus() < 3)) {
            message.setStatus(3);
            message.setDelivered(true);
            this.getAccountService().updateMessage(message);
        }
        // With SHOW_SEEN off nothing past the status update is recorded.
        if (!this.getAccountService().getBooleanPreference("SHOW_SEEN", Boolean.valueOf(true))) {
            return;
        }
        // Group reads are kept per member: with no row a status-4 row is saved, and with a row not
        // at 4 deleteMessageStatus is called with a status-4 row. Reads by this user are skipped.
        if (message.isGroup() && (instantMessage.getFrom() != null)) {
            if (this.getUsername().equals(sender)) {
                return;
            }
            MessageStatusInfo statusInfo = this.getAccountService().getMessageStatus(message.getMsgId(), sender);
            if (statusInfo == null) {
                this.getAccountService().saveMessageStatus(new MessageStatusInfo(message.getMsgId(), message.getChat(), sender, 4, System.currentTimeMillis()));
            } else if (statusInfo.getMsgStatus() != 4) {
                this.getAccountService().deleteMessageStatus(new MessageStatusInfo(message.getMsgId(), message.getChat(), sender, 4, System.currentTimeMillis()));
            }
        }
        // Messages already marked seen stop here, so the encryption flag and the seen record are
        // written only once per message.
        if (message.isSeen()) {
            return;
        }
        if (!message.isGroup()) {
            String number = PhoneUtils.stripDomain(message.getTo());
            // For one-to-one chats the receipt also tells whether the peer supports end-to-end
            // encryption: isE2ESupport 1 turns it on, anything else off.
            if (instantMessage.getIsE2ESupport() != 1) {
                CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.OFF);
            } else {
                CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.ON);
            }
        }
        this.getAccountService().saveMessageText(message.getFrom(), message.getMsgId());
        message.setSeen(true);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("notifyMessageStatusChanged with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.retryMessage(message);
        }
    }

    /**
     * Applies the server's confirmation of a seen receipt, only when SHOW_SEEN is on, the message
     * is stored and both from and msgId are present.
     */
    private void updateSeenStatus(InstantMessage instantMessage) {
        if (this.getAccountService().getBooleanPreference("SHOW_SEEN", Boolean.valueOf(true))) {
            ZangiMessage message = this.getAccountService().getMessageByIdFlag(instantMessage.getMsgId(), true);
            if (message != null) {
                String from = instantMessage.getFrom();
                String msgId = instantMessage.getMsgId();
                if ((from != null) && (msgId != null)) {
                    this.getAccountService().updateMessageText(from, msgId);
                    this.notifyStatusChanged(message);
                }
            }
        }
    }

    /**
     * Writes status -3 before the transfer starts; GIFs also get transfer id 1 and later go
     * through the event bus, other files through the message transfer manager.
     */
    private void startDownload(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("Start downloading ");
        builder.append(message.getMsgId());
        AppLogger.logInfo(TAG, builder.toString());
        message.setStatus(-3);
        if (message.isGif()) {
            message.setFileTransferId(1);
        }
        this.getAccountService().updateMessage(message);
        this.downloadMessageFile(message);
    }

    /**
     * The download starts only when the permission request with code 1007 succeeds, either at once
     * when requestPermissionWithDialog returns true or later in its callback; a refusal marks the
     * message -5. isFirstLaunch is set to the outcome, and handleEvent and DownloadCallback use
     * that flag to decide on decryption.
     */
    @Override
    public void requestDownload(ZangiMessage message) {
        if (PermissionHelper.requestPermissionWithDialog(Engine.getInstance().getSecondaryActivity(), 1007, true, new PermissionHelper.PermissionCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> results, boolean granted) {
                AppConstants.isFirstLaunch = granted;
                if (granted) {
                    startDownload(message);
                } else {
                    onDownloadFailed(message);
                }
            }
        })) {
            AppConstants.isFirstLaunch = true;
            this.startDownload(message);
        } else {
            AppConstants.isFirstLaunch = false;
            this.onDownloadFailed(message);
        }
    }

    /**
     * Posts CONVERSATION_CHANGED for the message's chat with the position-update extra, then hands
     * the message to the manager.
     */
    private void notifyMessageReceived(ZangiMessage message) {
        if (message != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage=");
            builder.append(message);
            AppLogger.logInfo(TAG, builder.toString());
        }
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
        intent.putExtra("com.pcglobalco.bingotelapp.c_update_position", true);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!receivedMessage presenter=");
            builder.append(message);
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.deleteMessage(message);
        }
    }

    /**
     * Posts chat, id, numeric status and seen flag to both status notification ids, then asks the
     * manager to refresh the row through retryMessage.
     */
    private void notifyStatusChanged(ZangiMessage message) {
        HashMap statusMap = new HashMap<>();
        statusMap.put("jid", message.getChat());
        statusMap.put("msgId", message.getMsgId());
        statusMap.put("status", Integer.valueOf(message.getMsgStatus()));
        statusMap.put("seen", Boolean.valueOf(message.isSeen()));
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED, statusMap);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.MESSAGE_STATUS_CHANGED_LIST, statusMap);
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("notifyMessageStatusChanged with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.retryMessage(message);
        }
    }

    /**
     * Refreshes the row through the manager's markAsFailed call, then posts CONVERSATION_CHANGED
     * for the chat, without the position-update extra that notifyMessageReceived adds.
     */
    private void notifyChatUpdated(ZangiMessage message) {
        if (this.mediaScanner != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("presenter get message with id -> ");
            builder.append(message.getMsgId());
            AppLogger.logInfo(TAG, builder.toString());
            this.mediaScanner.markAsFailed(message);
        }
        AppLogger.logInfo(TAG, "aspect updateChat ");
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
    }

    /**
     * Lets the manager replace a temporary row's id with the id of the message that took its
     * place.
     */
    private void notifyMessageIdChanged(ZangiMessage message, ZangiMessage newMessage) {
        if (this.mediaScanner != null) {
            this.mediaScanner.updateContact(message.getChat(), message.getMsgId(), newMessage.getMsgId());
        }
    }

    /**
     * Publishes the new transfer id of a message through CREATE_TRANSFER_ID and to the manager, so
     * progress views can be tied to it.
     */
    private void notifyTransferIdCreated(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("tarnsferIdCreated msgId = ");
        builder.append(message.getMsgId());
        builder.append("relId = ");
        builder.append(message.getRel());
        AppLogger.logDebug(TAG, builder.toString());
        Intent intent = new Intent();
        intent.putExtra("msgId", message.getMsgId());
        intent.putExtra("trId", message.getFileTransferId());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.CREATE_TRANSFER_ID, intent);
        if (this.mediaScanner != null) {
            this.mediaScanner.updateStatus(message.getChat(), message.getMsgId(), message.getRepId(), message.getFileTransferId());
        }
    }

    /**
     * The same chat-changed intent goes out both as a system broadcast and through Notifications.
     */
    @Override
    public void onMessageUpdated(ZangiMessage message) {
        if ((message != null) && (this.mediaScanner != null)) {
            this.mediaScanner.markAsRead(message);
        }
        if (message != null) {
            Intent intent = new Intent();
            intent.putExtra("com.pcglobalco.bingotelapp.c_jid", message.getChat());
            intent.putExtra("com.pcglobalco.bingotelapp.c_update_position", true);
            this.context.sendBroadcast(intent);
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, intent);
        }
    }

    /**
     * Writes status -5 and refreshes the chat. onTransferFailed does the same with -6;
     * UploadCallback also calls this for cancelled or failed uploads.
     */
    public void onDownloadFailed(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("File loading fail ");
        builder.append(message.getMsgId());
        AppLogger.logError(TAG, builder.toString());
        message.setStatus(-5);
        this.getAccountService().updateMessage(message);
        this.notifyChatUpdated(message);
    }

    public void onTransferFailed(ZangiMessage message) {
        StringBuilder builder = new StringBuilder();
        builder.append("File loading fail ");
        builder.append(message.getMsgId());
        AppLogger.logError(TAG, builder.toString());
        message.setStatus(-6);
        this.getAccountService().updateMessage(message);
        this.notifyChatUpdated(message);
    }

    /**
     * Returns null when no manager is attached or the open conversation has no id; otherwise
     * builds and sends through createOutgoingMessage.
     */
    @Override
    public ZangiMessage createMessageInCurrentConversation(String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
        if (this.mediaScanner != null) {
            Conversation conversation = this.mediaScanner.getCurrentConversation();
            if (conversation != null) {
                if (conversation.getConversationJid() != null) {
                    return this.createOutgoingMessage(conversation.getConversationJid(), msgInfo, isGroup, text, replyMessage);
                }
            }
        }
        return null;
    }

    /**
     * Builds an ordinal-3 message whose msgId is "msgId" plus the current milliseconds (time 1234
     * gives "msgId1234"), prepares it, and sends it unless it is addressed to this user.
     */
    @Override
    public ZangiMessage createOutgoingMessage(String jid, String msgInfo, boolean isGroup, String text, ZangiMessage replyMessage) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(this.getUsername());
        message.setPersonal(jid.equals(this.getUsername()));
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(text);
        message.setMsgInfo(msgInfo);
        message.setMsgTypeByInt(3);
        long currentTime = System.currentTimeMillis();
        message.setTime(currentTime);
        message.setMsgId(new StringBuilder().append("msgId").append(String.valueOf(currentTime)).toString());
        message.setAspectRatio(1);
        if (replyMessage != null) {
            // The quoted message is stored as a fresh copy, and the new message refers to the
            // copy's id.
            ZangiMessage replyCopy = this.copyAsReply(replyMessage);
            this.getAccountService().updateMessage(replyCopy);
            message.setRepId(replyCopy.getMsgId());
            message.setReplyMessage(replyCopy);
        }
        this.encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            this.sendMessage(message);
        }
        // The save runs on the executor after the send has started, and only when the notification
        // service is connected; the UI is updated in both cases.
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (getNotificationService().isConnected()) {
                    getAccountService().saveMessage(message);
                }
                onMessageUpdated(message);
            }
        });
        return message;
    }

    /**
     * A stop signal is sent only when the last signal sent was a start, so repeated stops cost
     * nothing. Nothing is sent while disconnected, for a null jid or with SHOW_TYPING off, and
     * typingActive changes only when a signal actually goes out.
     */
    @Override
    public void sendTypingStatus(boolean typing, String jid, int typingType) {
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!typing && !typingActive) {
                    return;
                }
                if (!getNotificationService().isConnected()) {
                    AppLogger.logInfo(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }
                AppLogger.logInfo(TAG, "Send typing to " + jid + typing);
                if (jid != null && getAccountService().getBooleanPreference("SHOW_TYPING", Boolean.valueOf(true))) {
                    typingActive = typing;
                    ZangiWrapper.sendTyping(new InstMessageRequestTyping(jid, typingType, Identity.INSTANCE.getEmail())
                            .toJsonString(), typing);
                }
            }
        });
    }

    /**
     * An empty jid passes the connection check but is skipped on the executor; ids containing
     * "gid" are never asked about. The request body lists just the given jid.
     */
    @Override
    public void requestOnlineStatus(String jid) {
        if (jid == null) {
            return;
        }
        if (!TextUtils.isEmpty(jid) && !this.getNotificationService().isConnected()) {
            return;
        }
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (jid.length() != 0 && !jid.contains("gid")) {
                    String currentNumber = PhoneUtils.stripDomain(getCurrentConversationJid());
                    new ArrayList<>().add(currentNumber);
                    try {
                        ZangiWrapper.requestUserStatus(jsonMapper.writeValueAsString(new InstMessageRequestStatuses(java.util.Collections.singletonList(jid))));
                        AppLogger.logInfo(TAG, "requestOnlineStatus -> " + jid);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * While disconnected the request is only remembered by setting DELIVERED_ONLINE_STATUS to
     * true, which notifyResendThreads picks up later. When connected, the SHOW_ONLINE_STATUS
     * preference, defaulting to the settings-store value, is sent and the pending flag cleared.
     */
    @Override
    public void publishOnlineStatus() {
        if (!this.getNotificationService().isConnected()) {
            this.getAccountService().setPreference("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        } else {
            MainApplication.Companion.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String statusJson = null;
                    try {
                        statusJson = jsonMapper.writeValueAsString(new OnlineStatus(getAccountService()
                                .getBooleanPreference("SHOW_ONLINE_STATUS", Boolean.valueOf(getSettingsStore().getBoolean("SHOW_ONLINE_STATUS", true)))));
                        getAccountService().setPreference("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                    } catch (Exception e) {
                        AppLogger.logError(TAG, e.getMessage(), e);
                    }
                    ZangiWrapper.sendUserStatus(statusJson);
                }
            });
            return;
        }
    }

    /**
     * Runs on AsyncTask's shared thread pool; a null jid does nothing.
     */
    @Override
    public void markConversationSeen(String jid, boolean onlyLast) {
        if (jid != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> markSeenInConversation(jid, onlyLast));
        }
    }

    /**
     * With onlyLast set, one receipt goes out for the last message of the chat in store order;
     * otherwise one goes out for each message. SHOW_SEEN off disables both, and group senders are
     * written as "from/chat".
     */
    private void markSeenInConversation(String jid, boolean onlyLast) {
        if (!this.getAccountService().getBooleanPreference("SHOW_SEEN", Boolean.valueOf(true))) {
            return;
        }
        List<ZangiMessage> messages = this.getAccountService().getMessagesByJid(jid);
        if (onlyLast) {
            if (messages.size() > 0) {
                ZangiMessage lastMessage = messages.get(messages.size() - 1);
                String from = lastMessage.getFrom();
                if (lastMessage.isGroup()) {
                    if (!from.contains("/")) {
                        from = new StringBuilder().append(from).append("/").append(lastMessage.getChat()).toString();
                    }
                }
                this.sendSeenReceipt(from, lastMessage.getMsgId());
            }
            return;
        }
        for (ZangiMessage message : messages) {
            String from = message.getFrom();
            if (message.isGroup()) {
                if (!from.contains("/")) {
                    from = new StringBuilder().append(from).append("/").append(message.getChat()).toString();
                }
            }
            this.sendSeenReceipt(from, message.getMsgId());
        }
    }

    /**
     * Returns true when the wrapper reports a positive result. In both cases resendSeen is called,
     * which keeps retrying until the stored message reports its seen receipt delivered.
     */
    @Override
    public boolean sendSeenReceipt(String from, String msgId) {
        boolean sent = false;
        if (!this.getNotificationService().isConnected()) {
            return false;
        }
        MessageSeen seen = new MessageSeen();
        seen.setFrom(from);
        seen.setMsgId(msgId);
        String seenJson;
        try {
            seenJson = this.jsonMapper.writeValueAsString(seen);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage(), e);
            return false;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("!!!!!send message seen to=");
        builder.append(from);
        AppLogger.logInfo(TAG, builder.toString());
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append("SEEN -> ");
        timeBuilder.append(System.currentTimeMillis());
        timeBuilder.append(" msgId = ");
        timeBuilder.append(msgId);
        AppLogger.logInfo(TAG, timeBuilder.toString());
        if (ZangiWrapper.sendMessageSeen(seenJson) > 0) {
            sent = true;
        }
        this.resendSeen(from, msgId);
        return sent;
    }

    @Override
    public Bitmap blurImage(Bitmap bitmap, int radius) {
        // The wrapper blurs the pixels using the bitmap's width, height and row stride; the same
        // bitmap object is returned.
        ZangiWrapper.blurBitmap(bitmap, radius, 1, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        AppLogger.logInfo(TAG, "ejrgkhegij");
        return bitmap;
    }

    /**
     * Nothing happens when the chat has no stored messages or a seen resend loop already runs. One
     * loop serves one message, so a receipt for another message sent while busy gets no retries.
     */
    public void resendSeen(final String from, final String msgId) {
        if (getAccountService().getMessagesOf(from).isEmpty()) {
            return;
        }
        if (busy.get()) return;
        busy.set(true);

        // Retry delays in ms; the last one keeps repeating
        final ArrayList<Integer> seenList = new ArrayList<Integer>();
        seenList.add(1000);
        seenList.add(3000);
        seenList.add(5000);
        seenList.add(10000);

        // Waits 1 s, 3 s, 5 s and then 10 s between attempts and stays at 10 s, or at
        // backgroundResendDelay while the app is in the background. It stops when the message is
        // gone, its seen receipt is marked delivered, or running is cleared.
        deliveryThread = new Thread("Seen Resender Thread") {
            int count = 0;

            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                AppLogger.logInfo(TAG, "!!!!!Seen resending " + busy);
                while (busy.get() && running.get()) {
                    try {
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() &&
                                    count == (seenList.size() - 1)) {
                                wait(backgroundResendDelay);
                            } else {
                                wait(seenList.get(count));
                            }
                        }

                        // count stops at the last index, so the final delay repeats. Example:
                        // attempts come 1 s, 4 s, 9 s and 19 s after the start, then every 10 s.
                        if (busy.get() && count < (seenList.size() - 1)) {
                            count++;
                        }
                        // While disconnected the schedule goes on but nothing is sent.
                        if (!getNotificationService().isConnected()) {
                            AppLogger.logInfo(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }

                        List<ZangiMessage> list = getAccountService().getMessagesOf(from);

                        ZangiMessage zmsg = null;
                        for (ZangiMessage m : list) {
                            if (m.getMsgId().equals(msgId)) {
                                zmsg = m;
                            }
                        }
                        // Clearing busy ends the loop at its next condition check.
                        if (zmsg == null) {
                            busy.set(false);
                            continue;
                        }
                        if (zmsg.isSeenDelivered()) {
                            busy.set(false);
                            continue;
                        }
                        MessageSeen seen = new MessageSeen();
                        seen.setFrom(from);
                        seen.setMsgId(zmsg.getMsgId());

                        String notificationBody = null;
                        try {
                            notificationBody = jsonMapper.writeValueAsString(seen);
                        } catch (Exception e) {
                            AppLogger.logErrorException(TAG, e.getMessage(), e);
                            return;
                        }

                        AppLogger.logInfo(TAG, "!!!!!Seen resending time" + seenList.get(count));
                        AppLogger.logInfo(TAG, "SEEN -> "+System.currentTimeMillis()+" msgId = "+zmsg.getMsgId());

                        ZangiWrapper.sendMessageSeen(notificationBody);
                    } catch (Exception ex) {
                        AppLogger.logErrorException(TAG, ex.getMessage(), ex);
                    }
                }
            }
        };
        try {
            deliveryThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one background loop that re-sends every message the store reports as unsent, on the
     * same 1-3-5-10 s schedule. It does nothing when that list is empty or a loop is already
     * running.
     */
    public void resendUndelivered() {
        List<ZangiMessage> undeliveredList = getAccountService().getUnsentMessages();
        AppLogger.logInfo(TAG, "!!!!!Is resending check count " + undeliveredList.size());
        if(undeliveredList.isEmpty()){
            return;
        }
        if (closed.get()) return;
        closed.set(true);
        // Retry delays in ms; the last one keeps repeating
        final ArrayList<Integer> seenList = new ArrayList<Integer>();
        seenList.add(1000);
        seenList.add(3000);
        seenList.add(5000);
        seenList.add(10000);
        messageResender = new Thread("Message Resender Thread") {
            int count = 0;

            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                AppLogger.logInfo(TAG, "!!!!!Is resending " + closed);
                while (closed.get() && running.get()) {
                    try {
                        AppLogger.logInfo(TAG, "!!!!!resending time" + seenList.get(count));
                        synchronized (this) {
                            if (SystemServiceManager.INSTANCE.isAppInBackground() &&
                                    count == (seenList.size() - 1)) {
                                wait(backgroundResendDelay);
                            } else {
                                wait(seenList.get(count));
                            }
                        }
                        if (closed.get() && count < (seenList.size() - 1)) {
                            count++;
                        }
                        if (!getNotificationService().isConnected()) {
                            AppLogger.logInfo(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }

                        // Each pass waits 500 ms before a file and 50 ms before any other message,
                        // then sends it again if still connected.
                        List<ZangiMessage> undeliveredList = getAccountService().getUnsentMessages();
                        for (ZangiMessage msg : undeliveredList) {
                            if (msg.isFileMessage()) {
                                synchronized (this) {
                                    wait(500);
                                }
                            } else {
                                synchronized (this) {
                                    wait(50);
                                }
                            }
                            if (!getNotificationService().isConnected()) continue;
                            // Messages younger than 500 ms are skipped, so a send that has just
                            // started is not doubled. Example: a message stamped 200 ms ago waits
                            // for the next pass; one 2 s old is sent again.
                            if (Math.abs(System.currentTimeMillis() - msg.getTime()) > 500)
                                sendMessageInBackground(msg);
                        }

                        // The loop ends once a pass starts with an empty unsent list.
                        closed.set(!undeliveredList.isEmpty());

                        if (!closed.get()) {
                            AppLogger.logInfo(TAG, "!!!!!resending no undelivered items");
                        }
                    } catch (Exception ex) {
                        AppLogger.logErrorException(TAG, ex.getMessage(), ex);
                    }
                }
                // Clearing the field lets notifyResendThreads start a new loop later.
                messageResender = null;
            }
        };
        messageResender.start();
    }

    /**
     * Two seconds after the service starts, unsent file messages left at status -4 or -1 are
     * marked -5 through onDownloadFailed.
     */
    private void startReworkMessageFiles() {
        new Thread("message files Rework Thread") {
            @Override
            public void run() {
                this.setPriority(Thread.MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException ex) {
                        AppLogger.logError(TAG, this.getName() + "InterruptedException " + ex.toString());
                    }
                }
                List<ZangiMessage> undeliveredFiles = getAccountService().getUnsentMessagesOfType();
                AppLogger.logInfoParts(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undeliveredFiles.size());

                for (ZangiMessage item : undeliveredFiles) {
                    if (item.isFileMessage()) {
                        if (item.getMsgStatus() == -4) {
                            onDownloadFailed(item);
                            AppLogger.logInfoParts(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                            continue;
                        }
                        if (item.getMsgStatus() == -1) {
                            onDownloadFailed(item);
                            continue;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Server time is shifted by Engine's network time delta; a missing or non-positive time is
     * replaced by now. Example: server time 1000 with delta 50 is stored as 1050. The store then
     * returns the conversation the message joined.
     */
    private Conversation prepareMessage(ZangiMessage zangiMessage, CryptType cryptType) {
        if (zangiMessage.getMsgId() == null) {
            return null;
        }
        zangiMessage.setTo(getUsername());
        zangiMessage.setCryptInfo(cryptType);
        if (zangiMessage.getTime() != null && zangiMessage.getTime() > 0) {
            zangiMessage.setTime(zangiMessage.getTime() + Engine.getNetworkTimeDelta());
        } else {
            zangiMessage.setTime(System.currentTimeMillis());
        }
        Conversation conv = getAccountService().saveIncomingMessage(zangiMessage);
        return conv;
    }

    /**
     * The send paths in this service call this before sendMessage or uploadMessage; the work
     * itself happens in MessagingService.prepareOutgoing.
     */
    @Override
    public void encryptMessage(ZangiMessage zangiMessage, final CryptType cryptType) {
        MessagingService.INSTANCE.prepareOutgoing(zangiMessage, cryptType);
    }

    /**
     * Sends a picked file. Ordinal 1 is compressed and gets thumbnails, ordinal 2 gets thumbnails,
     * and any failure marks the message -5. When storage is short the manager is cleared and
     * nothing is sent.
     */
    @Override
    public void sendFile(final ZangiMessage fileMessage, ZangiMessage replyMessage) {
        if (hasEnoughFreeSpace(context, fileMessage) == false) {
            if (getMediaScanner() != null) {
                getMediaScanner().clearAll();
            }
            return;
        }
        fileMessage.setFrom(getUsername());
        try {
            String filePath = fileMessage.getFilePath();
            if (fileMessage.getMsgTypeOrdinal() == 1) {
                String id = fileMessage.getMsgId() + fileMessage.getFileName();
                MediaFileUtils.compressMessageImage(context, fileMessage, id);
                fileMessage.createThumbnails(context);
            }
            if (fileMessage.getMsgTypeOrdinal() == 2) {
                fileMessage.createThumbnails(context);
            }

            File temp = new File(fileMessage.getTmpFilePath());
            // File.length returns 0 for a missing file, so a file that was not compressed falls
            // back to the original path.
            long fileSize = temp.length();

            if (fileSize == 0) {
                temp = new File(filePath);
                fileSize = temp.length();
            }

            fileMessage.setFileSize(fileSize);
            fileMessage.setExtra(filePath);

            StringBuilder sb = new StringBuilder();
            sb.append(fileMessage.getFrom()).append("/").append(fileMessage.getMsgId());
            // The remote path is "sender/msgId", the same form the receiving side rebuilds.
            fileMessage.setFileRemotePath(sb.toString());

            String fileInfo = MediaFileUtils.getBase64Thumbnail(fileMessage);
            if (fileInfo == null) throw new FileNotFoundException("Couldnt find message file to make thumb");

            // With isTabBarHidden set the thumbnail is left out of msgInfo.
            if (AppConstants.isTabBarHidden) {
                fileMessage.setMsgInfo("");
            } else {
                fileMessage.setMsgInfo(fileInfo);
            }

            fileMessage.setMsg(fileMessage.getFileDescription());
            fileMessage.setPersonal(fileMessage.getTo().equals(fileMessage.getFrom()));

            if (replyMessage != null) {
                ZangiMessage zangiMessage1 = copyAsReply(replyMessage);
                getAccountService().updateMessage(zangiMessage1);
                fileMessage.setRepId(zangiMessage1.getMsgId());
                fileMessage.setReplyMessage(zangiMessage1);
            }
            // Messages to oneself are only stored through encryptMessage and shown. They are never
            // uploaded.
            if (fileMessage.isPersonal()) {
                fileMessage.setTime(System.currentTimeMillis());
                this.encryptMessage(fileMessage, CryptType.NEED_TO_ENCRYPT);
                onMessageUpdated(fileMessage);
                return;
            } else {
                // Status -2 marks an upload about to start; images and videos also get a live
                // duration here.
                fileMessage.setStatus(-2);
                switch (fileMessage.getMsgType()) {
                    case VIDEO:
                    case IMAGE:
                        fileMessage.setLiveDuration(createLiveDuration(fileMessage.getMsgId()));
                        break;
                    default:
                        break;
                }
            }
            // A new message is prepared through encryptMessage with a fresh time; one already
            // stored is only updated.
            ZangiMessage tempMessage = getAccountService().getMessageByIdFlag(fileMessage.getMsgId(), true);
            if (tempMessage == null) {
                fileMessage.setTime(System.currentTimeMillis());
                this.encryptMessage(fileMessage, CryptType.NEED_TO_ENCRYPT);
            } else {
                getAccountService().updateMessage(fileMessage);
            }
            onMessageUpdated(fileMessage);
            uploadMessage(fileMessage);

        } catch (Exception ex) {
            onDownloadFailed(fileMessage);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + ex.getMessage());
        }
    }

    /**
     * Returns -1 on every path, so callers cannot learn the result from it. With end-to-end on,
     * one-to-one non-file messages go through dispatchMessage; all others are sent now when
     * connected, and resendUndelivered is then called so unsent rows are retried.
     */
    @Override
    public int sendMessage(ZangiMessage zangiMessage) {
        if (zangiMessage.getTo() == null || zangiMessage.getTo().length() == 0) {
            return -1;
        }

        AppLogger.logInfo(TAG, "!!!!!Sending sendMessagePacket MSG ID" + zangiMessage.getMsgId());
        if (AppConstants.E2E_SUPPORTED && AppConstants.E2E_ENABLED) {
            if (!zangiMessage.isGroup() && !zangiMessage.isFileMessage()) {
                dispatchMessage(zangiMessage, null);
                return -1;
            }
        }

        if (getNotificationService().isConnected()) {
            sendMessageInBackground(zangiMessage);
        }
        resendUndelivered();
        return -1;
    }

    /**
     * Unless the crypt type is DO_NOT_ENCRYPT or DO_NOT_DECRYPT, text, info, remote path and
     * thumbnail bytes are encrypted through MessagingService before sending. GIFs use their GIF
     * thumbnail as the bytes.
     */
    private void dispatchMessage(final ZangiMessage message, Marker marker) {
        if (message == null) return;
        byte[] fileData = message.getByteData();

        if (message.isGif()) {
            fileData = message.getGifThumb();
        }
        if ((message.getCryptInfo() != CryptType.DO_NOT_ENCRYPT) && message.getCryptInfo() != CryptType.DO_NOT_DECRYPT)
        {
            MessagingService.INSTANCE.sendEncryptedMessage(message, null, message.getMsg(), message.getMsgInfo(),
                    message.getFileRemotePath(), fileData, encryptedSent -> {

                        // The send runs in the callback, after encryption has finished.
                        sendMessageInBackground(message);
                        resendUndelivered();
                        return kotlin.Unit.INSTANCE;
                    });

        } else {
            sendMessageInBackground(message);
            resendUndelivered();
        }
    }

    /**
     * Builds an ordinal-0 text message. When info is given, hasSmile and hasLink default to 1 if
     * missing and both widths start at -1. The message is prepared, sent unless it is addressed to
     * this user, and shown.
     */
    @Override
    public ZangiMessage createOutgoingMessage(String contactId, String msg, String email, boolean group, Map<String, Integer> info, ZangiMessage zangiMessage, Boolean isOutgoingSms) {
        ZangiMessage zangiMessage1 = new ZangiMessage();
        zangiMessage1.setIsOutgoingSMS(isOutgoingSms);
        zangiMessage1.setTo(contactId);

        zangiMessage1.setChat(contactId);
        zangiMessage1.setEmail(email);
        zangiMessage1.setFrom(getUsername());

        zangiMessage1.setPersonal(contactId.equals(getUsername()));
        zangiMessage1.setMsg(msg);
        zangiMessage1.setIncoming(false);
        zangiMessage1.setGroup(group);
        zangiMessage1.setMsgTypeByInt(0);

        long time = System.currentTimeMillis();
        zangiMessage1.setTime(time);
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage1.setMsgId(msgId);

        if (info != null) {
            ZangiMessageInfo mi = new ZangiMessageInfo();

            mi.setMsgId(zangiMessage1.getMsgId());

            if (info.containsKey("hasSmile")) {
                mi.setHasSmile(info.get("hasSmile"));
            } else {
                mi.setHasSmile(1);
            }

            if (info.containsKey("hasLink")) {
                mi.setHasLink(info.get("hasLink"));
            } else {
                mi.setHasLink(1);
            }

            mi.setWidth(-1);
            mi.setlWidth(-1);

            getAccountService().saveMessageInfoObject(mi);
            zangiMessage1.setZangiMessageInfo(mi);
        }
        if (zangiMessage != null) {
            ZangiMessage zangiMessage1Copy = copyAsReply(zangiMessage);
            getAccountService().updateMessage(zangiMessage1Copy);
            zangiMessage1.setRepId(zangiMessage1Copy.getMsgId());
            zangiMessage1.setReplyMessage(zangiMessage1Copy);
        }
        encryptMessage(zangiMessage1, CryptType.NEED_TO_ENCRYPT);
        if (!zangiMessage1.isPersonal()) {
            sendMessage(zangiMessage1);
        }
        onMessageUpdated(zangiMessage1);
        return zangiMessage1;
    }

    /**
     * Builds the stored copy of a quoted message: the id is "msgId" plus milliseconds+1,
     * conversation -1, no chat, rel points at the original, status 4 and delivered. For ordinal 1
     * the extra is the local file path, but GIFs keep their extra. Example: at millis 5000 the
     * copy gets "msgId5001", unlike "msgId5000" built in the same millisecond.
     */
    ZangiMessage copyAsReply(ZangiMessage zangiMessage) {
        ZangiMessage zangiMessage1 = new ZangiMessage();
        zangiMessage1.setMsg(zangiMessage.getMsg());
        zangiMessage1.setMsgId("msgId" + String.valueOf(System.currentTimeMillis() + 1));
        zangiMessage1.setConvId(-1L);
        zangiMessage1.setIncoming(zangiMessage.isIncoming());
        zangiMessage1.setChat(null);
        zangiMessage1.setRel(zangiMessage.getMsgId());
        zangiMessage1.setMsgInfo(zangiMessage.getMsgInfo());
        zangiMessage1.setReplyMessage(zangiMessage.getReplyMessage());
        zangiMessage1.setAspectRatio(zangiMessage.getAspectRatio());

        zangiMessage1.setByteData(zangiMessage.getByteData());
        zangiMessage1.setDelivered(true);
        zangiMessage1.setExt(zangiMessage.getExt());
        zangiMessage1.setFileDescription(zangiMessage.getFileDescription());
        if (zangiMessage.getMsgTypeOrdinal() == 1) {
            if (zangiMessage.isGif()) {
                zangiMessage1.setExtra(zangiMessage.getExtra());
            } else {
                zangiMessage1.setExtra(zangiMessage.getFilePath());
            }
        } else {
            zangiMessage1.setExtra(zangiMessage.getExtra());
        }
        zangiMessage1.setStatus(4);
        zangiMessage1.setFilePath(zangiMessage.getFilePath());
        zangiMessage1.setEdited(zangiMessage.isEdited());
        zangiMessage1.setImageUrl(zangiMessage.getImageUrl());
        zangiMessage1.setFileRemotePath(zangiMessage.getFileRemotePath());
        zangiMessage1.setZangiMessageInfo(zangiMessage.getZangiMessageInfo());

        zangiMessage1.setZangiFileInfo(zangiMessage.getZangiFileInfo());
        zangiMessage1.setTime(zangiMessage.getTime());
        zangiMessage1.setFrom(zangiMessage.getFrom());
        zangiMessage1.setMsgTypeByInt(zangiMessage.getMsgTypeOrdinal());
        return zangiMessage1;
    }

    /**
     * Sends an ordinal-5 message whose content travels in msgInfo, not in msg.
     */
    @Override
    public ZangiMessage createReplyMessage(String contactId, String msg, boolean group, ZangiMessage zangiMessage) {
        ZangiMessage zangiMessage1 = new ZangiMessage();

        zangiMessage1.setTo(contactId);
        zangiMessage1.setChat(contactId);
        zangiMessage1.setFrom(getUsername());

        zangiMessage1.setPersonal(contactId.equals(getUsername()));
        zangiMessage1.setMsgInfo(msg);
        zangiMessage1.setIncoming(false);
        zangiMessage1.setGroup(group);
        zangiMessage1.setMsgTypeByInt(5);

        long time = System.currentTimeMillis();
        zangiMessage1.setTime(time);
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage1.setMsgId(msgId);
        if (zangiMessage != null) {
            ZangiMessage zangiMessage1Copy = copyAsReply(zangiMessage);
            getAccountService().updateMessage(zangiMessage1Copy);
            // repId is the copy's msgId, as in createOutgoingMessage.
            zangiMessage1.setRepId(zangiMessage1Copy.getMsgId());
            zangiMessage1.setReplyMessage(zangiMessage1Copy);
        }
        encryptMessage(zangiMessage1, CryptType.NEED_TO_ENCRYPT);
        if (!zangiMessage1.isPersonal()) {
            sendMessage(zangiMessage1);
        }
        onMessageUpdated(zangiMessage1);
        return zangiMessage1;
    }

    @Override
    public ZangiMessage createContactMessage(String contactId, ZangiMessage message, List<ContactMessageInfo> contacts,
            String text, boolean isGroup, ZangiMessage replyMessage) {
        return MessagingService.INSTANCE.createContactMessage(contactId, message, contacts, text, isGroup, replyMessage);
    }

    /**
     * Does nothing without a manager or an open conversation with an id; name becomes the msgInfo
     * of an ordinal-5 message.
     */
    @Override
    public void sendToCurrentConversation(String name, boolean isGroup, ZangiMessage replyMessage) {
        if (mediaScanner == null) {
            return;
        }
        Conversation currentConversation = this.mediaScanner.getCurrentConversation();
        if (currentConversation == null) {
            return;
        }
        if (currentConversation.getConversationJid() != null) {
            createReplyMessage(currentConversation.getConversationJid(), name, isGroup, replyMessage);
        }

    }

    /**
     * Ordinal 29, prepared as DO_NOT_ENCRYPT; welcome goes into msgInfo.
     */
    @Override
    public void sendSystemMessage(String contactId, final String msg, String welcome) {
        ZangiMessage zangiMessage = new ZangiMessage();
        zangiMessage.setTo(contactId);
        zangiMessage.setMsgInfo(welcome);
        zangiMessage.setChat(contactId);
        zangiMessage.setFrom(getUsername());
        zangiMessage.setPersonal(contactId.equals(getUsername()));
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(false);
        zangiMessage.setMsgTypeByInt(29);
        zangiMessage.setMsg(msg);
        long time = System.currentTimeMillis();
        zangiMessage.setTime(time);
        String msgId = new StringBuilder().append("msgId").append(time).toString();
        zangiMessage.setMsgId(msgId);
        encryptMessage(zangiMessage, CryptType.DO_NOT_ENCRYPT);
        if (!zangiMessage.isPersonal()) {
            sendMessage(zangiMessage);
        }
        onMessageUpdated(zangiMessage);
    }

    /**
     * Builds an ordinal-28 message without sending it; from is not set here, and the file send
     * methods fill it with this user. sendFileChecked uploads ordinal 28 without storing it first.
     */
    public static ZangiMessage createTypedMessage(String filePath, String msg, String receiver, boolean isGroup, String msgInfo) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsg(msg);
        zangiMessage.setMsgInfo(msgInfo);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(28);
        return zangiMessage;
    }

    /**
     * Builds an ordinal-6 attachment without sending it.
     */
    public static ZangiMessage createAttachmentMessage(String filePath, String msg, String receiver, String email, boolean isGroup, String msgInfo) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();
        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setEmail(email);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(filePath);
        zangiMessage.setTime(time);
        zangiMessage.setMsg(msg);
        zangiMessage.setMsgInfo(msgInfo);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        int extraData = 6;
        zangiMessage.setMsgTypeByInt(extraData);
        return zangiMessage;
    }

    /**
     * Ordinal 1. chat is set to receiver, and the thumb argument becomes the file path.
     */
    public static ZangiMessage createImageMessage(String receiver, String chat, String thumb, String imgName,
                                                  boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();

        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(thumb);
        zangiMessage.setTime(time);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        int extraData = 1;
        zangiMessage.setMsgTypeByInt(extraData);
        zangiMessage.setFileDescription(imgName);
        return zangiMessage;
    }

    /**
     * Same as createImageMessage, but with ordinal 2.
     */
    public static ZangiMessage createFileMessage(String receiver, String chat, String thumb, String imgName,
                                                 boolean isGroup) {
        ZangiMessage zangiMessage = new ZangiMessage();
        long time = System.currentTimeMillis();

        zangiMessage.setTo(receiver);
        zangiMessage.setChat(receiver);
        zangiMessage.setIncoming(false);
        zangiMessage.setGroup(isGroup);
        zangiMessage.setFilePath(thumb);
        zangiMessage.setTime(time);
        String msgId = "msgId" + String.valueOf(time);
        zangiMessage.setMsgId(msgId);
        zangiMessage.setMsgTypeByInt(2);
        zangiMessage.setFileDescription(imgName);
        return zangiMessage;
    }

    /**
     * Used for ordinal 4, which gets a live duration and an empty file, and for re-sending files
     * after a BAD report. There is no storage check or compression here; uploadMessage writes
     * status -2 itself before the field is set again afterwards.
     */
    @Override
    public void sendFileMessage(ZangiMessage message, ZangiMessage replyMessage) {
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            if (message.getMsgTypeOrdinal() == 4) {
                message.setLiveDuration(createLiveDuration(message.getMsgId()));
                MediaFileUtils.createEmptyFile(message.getMsgId()+message.getFileName(), true);
            }
            message.setFileSize(new File(filePath).length());
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (replyMessage != null) {
                ZangiMessage localReplyMessage = copyAsReply(replyMessage);
                getChatDataService().updateMessage(localReplyMessage);

                message.setRepId(localReplyMessage.getMsgId());
                message.setReplyMessage(localReplyMessage);
            }
            ZangiMessage messageByIdFlag = getChatDataService().getMessageByIdFlag(message.getMsgId(), true);
            if (messageByIdFlag == null) {
                long time = System.currentTimeMillis();
                message.setTime(time);
                encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
            } else {
                getChatDataService().updateMessageRead(message);
            }
            onMessageUpdated(message);
            if (!message.isPersonal()) {
                uploadMessage(message);
                message.setStatus(-2);
            }
        } catch (Exception e) {
            onDownloadFailed(message);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Missing or empty files are skipped quietly, and short storage clears the manager, which must
     * be attached. Ordinal-28 messages are uploaded without being stored or shown first.
     */
    @Override
    public void sendFileChecked(ZangiMessage message, ZangiMessage replyMessage) {
        long fileSize = new File(message.getFilePath()).length();
        if (fileSize == 0) {
            return;
        }
        if (!hasEnoughFreeSpace(context, message)) {
            getMediaScanner().clearAll();
            return;
        }
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            message.setFileSize(fileSize);
            message.setExtra(filePath);
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            message.setPersonal(message.getFrom().equals(message.getTo()));
            if (replyMessage != null) {
                ZangiMessage localReplyMessage = copyAsReply(replyMessage);
                getChatDataService().updateMessage(localReplyMessage);

                message.setRepId(localReplyMessage.getMsgId());
                message.setReplyMessage(localReplyMessage);
            }
            if (message.getMsgType().ordinal() != 28) {
                ZangiMessage messageByIdFlag = getChatDataService().getMessageByIdFlag(message.getMsgId(), true);
                if (messageByIdFlag == null) {
                    long time = System.currentTimeMillis();
                    message.setTime(time);
                    encryptMessage(message, CryptType.NEED_TO_ENCRYPT);
                } else {
                    getChatDataService().updateMessageRead(message);
                }
                onMessageUpdated(message);
            }
            if (!message.isPersonal()) {
                message.setStatus(-2);
                uploadMessage(message);
            }
        } catch (Exception e) {
            onDownloadFailed(message);
            AppLogger.logError(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    // at least 10 MB must stay free after the file is stored
    private boolean hasEnoughFreeSpace(Context context, ZangiMessage message) {
        long fileSize = new File(message.getFilePath()).length();
        long availableStorage = MediaFileUtils.getAvailableStorageBytes();
        // Example: 50 MB free and a 30 MB file leave 20 MB, above the 10 MB limit, so true; a 45
        // MB file gives false.
        final long limit = 10 * 1024 * 1024;
        return availableStorage - fileSize > limit;
    }

    /**
     * The start is the current time in whole seconds; the row is stored before it is returned.
     */
    private LiveDuration createLiveDuration(String messageId) {
        long currentTimeInSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LiveDuration liveDuration = new LiveDuration(currentTimeInSec, messageId);
        getChatDataService().saveLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * A message's rel names its thumbnail row; any other message under that id is not treated as
     * one.
     */
    private ZangiMessage findThumbnail(ZangiMessage message) {
        if (null == message) return null;
        ZangiMessage thumbMessage = getChatDataService().getMessageById(message.getRel());
        if (thumbMessage != null && thumbMessage.isThumbnailMessage()) {
            return thumbMessage;
        }
        return null;
    }

    /**
     * Status -2 is written to the store before the transfer starts; UploadCallback finishes the
     * message.
     */
    @Override
    public void uploadMessage(ZangiMessage message) {
        String msgId = message.getMsgId();

        AppLogger.logInfo(TAG, "Start uploading " + msgId);

        message.setStatus(-2);
        getChatDataService().updateMessageRead(message);
        messageQueue.startItemTransfer(message, new UploadCallback(message), message.getFileTransferId());
    }

    /**
     * After a thumbnail row's upload, that row becomes the real media message. The ids swap: the
     * new msgId is the old rel, and rel keeps the thumbnail id. The row is then re-typed, set to
     * -1, prepared and sent, the UI moves the bubble to the new id, and the thumbnail id is
     * deleted. A row deleted in the meantime is left alone.
     */
    public void finishCompressedMessage(ZangiMessage message) {
        String tmpFilePath = message.getTmpFilePath();
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        String rel = message.getRel();
        String msgId = message.getMsgId();
        ZangiMessage thumb = getChatDataService().getMessageById(msgId);

        ZangiMessage.MessageType msgType = thumb.getMsgType();
        if (msgType.equals(ZangiMessage.MessageType.DELETED_MSG)) {
            return;
        }
        if (thumb.isGroup())
            thumb.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        else
            thumb.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        // the thumbnail message is turned into the full media message
        thumb.setRel(thumb.getMsgId());
        thumb.setMsgId(rel);
        thumb.setDelivered(false);
        thumb.setStatus(-1);

        // THUMB_IMAGE turns into IMAGE; any other thumbnail type turns into VIDEO.
        thumb.setMsgTypeByInt(msgType.equals(ZangiMessage.MessageType.THUMB_IMAGE) ? ZangiMessage.MessageType.IMAGE.ordinal() : ZangiMessage.MessageType.VIDEO.ordinal());

        encryptMessage(thumb, CryptType.NEED_TO_ENCRYPT);
        sendMessage(thumb);
        if (mediaScanner != null) {
            mediaScanner.updateContact(thumb.getChat(), msgId, rel);
        }
        getChatDataService().deleteMessage(msgId);
    }

    /**
     * Forwards compression progress to the manager and posts MEDIA_FILE_COMPRESS; without a
     * manager nothing is posted.
     */
    @Override
    public void onServerResponse(final TransferState state, final int i, final String msgId) {
        if (mediaScanner != null) {
            mediaScanner.onServerResponse(state, i, msgId);
            Intent data = new Intent();
            int progress = i;
            data.putExtra("progress", progress);
            data.putExtra("msgId", msgId);
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.MEDIA_FILE_COMPRESS, data);
        }
    }

    @Override
    public void onRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (mediaScanner != null) {
            mediaScanner.onRegistrationEvent(args);
        }
    }

    /**
     * Sends the message's confirm JSON as a delivery reply; failures are only logged.
     */
    public void sendDeliveredReply(ZangiMessage message) {
        try {
            AppLogger.logInfo(TAG, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());

        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Starts the service: sets running, posts the login action, activates the file transfer
     * manager, starts the message resender and the file recheck, and reports true.
     */
    @Override
    public boolean isActive() {
        running.set(true);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.SEND_LOGIN_ACTION, (Object) null);
        messageQueue.isActive();
        resendUndelivered();
        startReworkMessageFiles();
        AppLogger.logInfo(TAG, "Messaging Service started");
        return true;
    }

    /**
     * Clears running, which ends the resend loops after their current wait; it reports true
     * whether or not the service was running.
     */
    @Override
    public synchronized boolean isSuspended() {
        if (!running.get()) {
            return true;
        }
        AppLogger.logInfo(TAG, "MessagingService stopping");
        running.set(false);
        return true;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    private String getCurrentConversationJid() {
        if (mediaScanner == null) return null;
        Conversation currentConversation = mediaScanner.getCurrentConversation();
        if (null != currentConversation) {
            return currentConversation.getConversationJid();
        }
        return null;
    }

    @Override
    public Conversation getCurrentConversation() {
        if (mediaScanner == null) return null;
        return mediaScanner.getCurrentConversation();
    }

    /**
     * Read from the settings store on each call; null when the setting is absent.
     */
    private String getUsername() {
        return getSettingsStore().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    private String getUserEmail() {
        return getSettingsStore().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    /**
     * Only a transfer the manager still reports as active counts; its id is cleared on the message
     * object, which is not saved here.
     */
    @Override
    public boolean cancelTransfer(ZangiMessage message) {
        if (message != null) {
            if (messageQueue.isTransferring(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }

    /**
     * GIFs are fetched through the event bus from their remote path; other files by attaching a
     * DownloadCallback to the transfer manager.
     */
    private void downloadMessageFile(ZangiMessage message) {
        if (message.isGif()) {
            startMediaDownload(message);
            return;
        }
        messageQueue.setItemListener(message, new DownloadCallback(message));
    }

    /**
     * Without a remote path the GIF is marked -5, its transfer id cleared, and the chat refreshed.
     */
    private void startMediaDownload(ZangiMessage message) {
        if (null != message.getFileRemotePath()) {
            eventBus.download(message.getFileRemotePath(), message);
        } else {
            message.setStatus(-5);
            message.setFileTransferId(0);

            getChatDataService().updateMessageRead(message);
            notifyChatUpdated(message);
        }
    }

    /**
     * Completion of an event-bus download. A message deleted in the meantime, or already at -5,
     * has its GIF files removed and processing stops. Otherwise the path and aspect ratio are
     * saved, a scaled copy is written to the temp directory, and the status becomes 3, or -5 when
     * the file does not check as valid.
     */
    @Override
    public void onTransferComplete(String filePath, Object arg) {
        ZangiMessage arg2 = (ZangiMessage) arg;
        ZangiMessage messageDelete = getChatDataService().getMessageById(arg2.getMsgId());
        if (messageDelete == null || messageDelete.getMsgStatus() == -5) {
            if (messageDelete != null) {
                MessagingService.INSTANCE.deleteGifFiles(messageDelete.getExtra(), false);
            }
            return;
        }
        arg2.setFilePath(filePath);
        Bitmap bitmap = null;
        try {
            synchronized (lock) {
                bitmap = MediaFileUtils.decodeScaledBitmap(arg2.getThumbPath(), MediaFileUtils.getChatImageWidth());
                int aspectRatio = MediaFileUtils.getBitmapOrientation(bitmap);
                // getBitmapOrientation returns -1 when no ratio can be read; the old ratio then
                // stays.
                if (aspectRatio != -1) {
                    arg2.setAspectRatio(aspectRatio);
                }
                getChatDataService().saveMessage(arg2);
                String path = ChatDataService.tempDir + arg2.getFileName();
                MediaFileUtils.saveBitmapFile(path, bitmap);
            }
        } catch (IOException e) {
            AppLogger.logError(TAG, "IOException = " + e.toString());
        }
        arg2.setFileDuration(0);
        if (listener != null) {
            listener.onTypingChanged(arg2.getMsgId());
        }

        ConversationSize.recalculate(arg2, true);

        if (!arg2.isValidFile()) {
            AppLogger.logError(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
            arg2.setStatus(-5);
        } else {
            arg2.setStatus(3);
            arg2.setFileTransferId(0);

        }
        getChatDataService().updateMessageRead(arg2);
        notifyChatUpdated(arg2);
    }

    @Override
    public void setTransferListener(ZangiMessage message, TransferListener listener) {
        messageQueue.setListener(message.getFileTransferId(), listener);
    }

    /**
     * Only the three compression states reach onServerResponse. The first argument becomes
     * onServerResponse's progress value and message becomes its msgId.
     */
    public void dispatchCompressState(int msgId, TransferState state, String message, int progress) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                onServerResponse(state, msgId, message);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new GroupCheckThread on each call; threads that overlap wait for each other on
     * groupLock.
     */
    public void startWorker() {
        if (!running.get()) return;
        GroupCheckThread worker = new GroupCheckThread();
        worker.start();
    }

    @Override
    public void sendGroupInfoForJid(String conversationJid) {
        if (conversationJid == null) return;
        Conversation z = getChatDataService().findConversation(conversationJid);
        sendGroupInfo(z);
    }

    /**
     * Asks the server for group info for a conversation that has a group; anything else is
     * ignored.
     */
    private void sendGroupInfo(Conversation z) {
        if (z == null || z.getZangiGroup() == null) return;
        String json = ZangiGroup.toGroupInfoJsonObj(z.getZangiGroup()).toJsonString();
        if (json != null) {
            AppLogger.logInfoParts("GROUP_SENDING ", "sendChatGroupINFOJson, json ", json);
            ZangiWrapper.sendChatGroupINFO(json);
        }
    }

    /**
     * Marks GROUP_CREATED as pending before sending the create command, so GroupCheckThread
     * resends it until the server's reply clears the flag in processGroupEvent or
     * handleGroupStateEvent.
     */
    @Override
    public void createGroup(Conversation conversation) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (zangiGroup == null) {
            return;
        }
        zangiGroup.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
        conversationService.updateGroup(zangiGroup);
        conversation.setZangiGroup(zangiGroup);
        sendGroupCreate(conversation);
        AppLogger.logInfo("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getConversationJid());
        conversationService.saveConversation(conversation);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_CREATED");
        }
        sendRoomAction(zangiGroup.getFiledUid(), "com.pcglobalco.bingotelapp.GROUP_CHAT_CREATED");
    }

    private void sendGroupCreate(Conversation zangiConversation) {
        ZangiGroup zangiGroup = zangiConversation.getZangiGroup();
        String json = ZangiGroup.toJsonObjForCreateGroup(zangiGroup).toJsonString();
        AppLogger.logInfoParts("GROUP ", "sendGroupCreateJson : ", json, ", zangiConversation: " + zangiConversation);
        ZangiWrapper.sendCreateGroup(json);
    }

    /**
     * Removes this user locally and marks LEAVED before telling the group. With clear, the leave
     * message is sent and the conversation is deleted right after; without it, a leave-room
     * broadcast goes out first.
     */
    @Override
    public void leaveGroup(Conversation conversation, boolean clear) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();

        if (zangiGroup != null) {
            zangiGroup.removeMember(new ChatMember(getUsername(), MemberRole.MEMBER));
            conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            conversationService.updateGroup(zangiGroup);
            if (clear) {
                sendLeaveGroupMessage(conversation);
                getChatDataService().deleteConversation(conversation);
            } else {
                sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                sendLeaveGroupMessage(conversation);
            }
        }
        if (mediaScanner != null) {
            mediaScanner.setMembers(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
        }
    }

    /**
     * For each message an ordinal-23 notice is sent with rel naming it and this user in msgInfo,
     * and the local row turns into ordinal 24 with empty text. The chat list refreshes when the
     * chat has no last message or the deleted one is the last. The manager must have a current
     * conversation.
     */
    @Override
    public void sendDeletionNotices(List<ZangiMessage> delete) {
        if (mediaScanner == null)
            return;
        Conversation conversation = mediaScanner.getCurrentConversation();
        ZangiMessage lastMsg = getChatDataService().getLastMessage(conversation.getConversationJid());

        for (ZangiMessage item : delete) {
            // a file still being sent is skipped unless its transfer could be cancelled
            if (item.isFileMessage() && item.isInSendingProcess() && !cancelTransfer(item))
                continue;
            ZangiMessage message = new ZangiMessage();
            message.setTo(item.getChat());
            message.setChat(item.getChat());
            message.setFrom(item.getFrom());
            message.setIncoming(false);
            message.setGroup(item.isGroup());
            message.setMsgTypeByInt(23);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            message.setRel(item.getMsgId());
            message.setMsgId("msgId" + String.valueOf(System.currentTimeMillis()));
            message.setTime(item.getTime());
            message.setConvId(item.getConvId());

            encryptMessage(message, CryptType.DO_NOT_ENCRYPT);
            sendMessage(message);

            item.setMsgTypeByInt(24);
            item.setMsgInfo(getUsername());
            item.setMsg("");
            getInstance().getChatDataService().markMessageRead(item);
            if (mediaScanner != null) {
                mediaScanner.removeChat(item.getMsgId());
            }

            if (lastMsg == null || lastMsg.getId() == item.getId()) {
                notifyChatUpdated(item);
            }
        }
    }

    /**
     * Leave command for a group whose MEMBER_REMOVED flag is still pending; sent by
     * GroupCheckThread.
     */
    private void sendLeaveGroup(Conversation conversation) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String jsonStr = ZangiGroupChatJson.toJsonString(json);
        AppLogger.logInfoParts("GROUP ", "sendLeaveGroup Json : ", jsonStr, ", conversation: " + conversation);
        ZangiWrapper.sendLeaveFromGroup(jsonStr);
    }

    /**
     * With no member or no group only the UI is refreshed. Otherwise the member is removed and
     * stored before the ordinal-13 notice goes to the group.
     */
    @Override
    public void kickMember(final Conversation conversation, final ChatMember member) {
        if (conversation == null)
            return;
        final ZangiGroup zangiGroup = conversation.getZangiGroup();
        if ((member == null) || (zangiGroup == null)) {
            if (mediaScanner != null) {
                mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
            }
            sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
            return;
        }
        zangiGroup.removeMember(member);
        conversationService.updateGroup(zangiGroup);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
        }
        sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
        sendKickMemberMessage(conversation, member);
    }

    /**
     * Reloads the conversation by its stored id and changes that copy's group; the passed
     * conversation is only used for the UI calls and the notice.
     */
    @Override
    public void addMember(Conversation conversation, ChatMember member) {
        if (conversation == null)
            return;
        Conversation conversationById = conversationService.getConversationById(Long.valueOf(conversation.getConversationFildId()));
        ZangiGroup zangiGroup = conversationById.getZangiGroup();
        zangiGroup.addMember(member);
        conversationService.updateGroup(zangiGroup);
        if (mediaScanner != null) {
            mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
        }
        sendRoomIntent(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
        sendAddMemberMessage(conversation, member);
    }

    /**
     * Sends the whole group JSON as an invite; GroupCheckThread sends it while MEMBER_ADDED is
     * pending.
     */
    private void sendInviteMembers(ZangiGroup z) {
        ZangiGroupChatJson json = ZangiGroup.toJsonObj(z);
        String jsonStr = ZangiGroupChatJson.toJsonString(json);
        ZangiWrapper.sendInviteMembersToJoinGroup(jsonStr);
    }

    /**
     * Stores the new name and tells the UI before the ordinal-12 notice goes to the members.
     */
    @Override
    public void changeGroupName(Conversation conversation, String newName) {
        if (conversation == null)
            return;
        ZangiGroup zangiGroup = conversation.getZangiGroup();
        if (zangiGroup == null) {
            return;
        }

        zangiGroup.setFiledName(newName);
        AppLogger.logInfo(TAG, "Group CHANGE_ROOM grid=" + zangiGroup.getFiledUid());
        conversationService.updateGroup(zangiGroup);
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.GROUP_CHANGED, conversation);
        sendChangeGroupMessage(conversation, zangiGroup);
    }

    private void sendChangeGroupName(Conversation conversation) {
        ZangiGroupChatJson groupChat = new ZangiGroupChatJson();
        groupChat.setRoomUid(conversation.getZangiGroup().getFiledUid());
        groupChat.setTitle(conversation.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(groupChat));
    }

    /**
     * Marks the avatar change as pending and stores it before uploading. When an avatar file
     * finishes, a thumbnail upload only records size 100, while a full upload clears the pending
     * flag, saves the group and sends the ordinal-11 notice.
     */
    @Override
    public void uploadGroupAvatar(final Conversation conversation, final boolean thumbnail) {

        final ZangiGroup group = conversation.getZangiGroup();
        group.addChangeGroupAvatarState();
        conversationService.updateGroup(group);

        AppLogger.logInfo(TAG, "uploading group avatars");


        conversationQueue.startItemTransfer(conversation,  new TransferListener() {
            @Override
            public void onAllDone() {

            }

            @Override
            public void onCancelled(int transferId) {

            }


            @Override
             public void onFinished(int transferId, String filePath) {
                AppLogger.logInfo("GROUP_CHAT_AVATAR_UPLOAD_LISTENER","uploading group avatars file path ===== " +filePath );
                if(filePath.endsWith("avatar.png") || filePath.endsWith("avatar")){
                    	if(thumbnail){
                        conversation.getZangiGroup().setAvatarSize(100);
                    }else {
                        AppLogger.logInfo(TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                        conversation.getZangiGroup().removeChangeGroupAvatarState();
                        conversationService.saveGroup(conversation.getZangiGroup());
                        sendGroupAvatarChange(conversation, conversation.getZangiGroup());
                    }
                }

            }

            @Override
            public void onStarted(int transferId) {

            }

            @Override
            public void onProgress(int transferId, long errorCode) {

            }
        }, 0);

       
    }

    /**
     * Attaches a listener that picks the notice by file name: avatar.png or avatar means an avatar
     * change, image.png or image an image change.
     */
    public void downloadGroupAvatar(final Conversation conversation) {
        conversationQueue.setItemListener(conversation, new TransferListener() {


            @Override
            public void onAllDone() {

            }

            @Override
            public void onCancelled(int transferId) {

            }

            @Override
            public void onFinished(int transferId, String filePath) {
                if(filePath.endsWith("avatar.png") || filePath.endsWith("avatar")){
                    notifyAvatarChanged(conversation);
                }else if(filePath.endsWith("image.png") || filePath.endsWith("image")){
                    notifyImageChanged(conversation);
                }
            }

            @Override
            public void onStarted(int transferId) {

            }

            @Override
            public void onProgress(int transferId, long errorCode) {

            }
        });



    }






    /**
     * System broadcast of the given action with the room id and the chat id.
     */
    private void sendRoomIntent(Conversation conversation,String action){
        Intent intent = new Intent(action);
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        context.sendBroadcast(intent);
    }

    /**
     * Engine's callback gets the conversation id before GROUP_AVATAR_CHANGED is posted.
     */
    private void notifyAvatarChanged(Conversation conversation) {
        Engine.getInstance().getCallback().onResult(conversation.getConversationJid());
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.GROUP_AVATAR_CHANGED, intent);
    }
    private void notifyImageChanged(Conversation conversation) {
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.GROUP_IMAGE_CHANGED, intent);
    }

    /**
     * Like sendRoomIntent for callers that only have the room id, which fills both extras.
     */
    private void sendRoomAction(String roomId,String action){
        Intent intent = new Intent(action);
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", roomId);
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", roomId);
        context.sendBroadcast(intent);
    }


  /**
   * Applies a group system message to local state and rewrites its text for display; the group
   * conversation must exist. A group with no name is flagged INFO_NEEDED and info is requested.
   * The sender's name is taken from the contact, then the profile's first and last name, then its
   * first name, then the email or "+number" with the server prefix removed.
   */
  private   ZangiMessage processGroupMessage(ZangiMessage message){
        if (message.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            message.getFrom();
            String conversationJid = message.getChat();
            boolean fromMyself = message.getFrom().contains(getUsername());
            Conversation conversation = conversationService.getConversationByJid(conversationJid);
            String filedName = conversation.getZangiGroup().getFiledName();
            if (filedName == null || filedName.equals("")) {
                ZangiGroup group = conversation.getZangiGroup();
                AppLogger.logInfo(TAG, "Group INFO needed gr_name=" +group.getFiledUid());
                group.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                conversationService.updateGroup(group);
                sendGroupInfo(conversation);
            }
            // A leave by this user sends the room-leave broadcast and stops when at most one
            // member remains. A text message from this user returns untouched.
            if (fromMyself && message.getMsgTypeOrdinal() == 9) {
                sendRoomAction(conversationJid,"com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                Conversation conversation1 =  conversationService.getConversationByJid(conversationJid);
                if (mediaScanner!=null)mediaScanner.updateConversationTitle(conversation1,"com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");

                if (conversation1.getZangiGroup().getAllMembers().size() <= 1) {
                    return message;
                }

            } else if (fromMyself && message.getMsgTypeOrdinal() == 0) {
                return  message;
            }

            ZangiContact contact = Engine.getInstance().getServicesI().getContactByNumber(message.getFrom());
            if (contact == null) {
                ZangiNumber number = Engine.getInstance().getServicesR().getContactNumber("+" + message.getFrom());
                if (number != null && number.getContactExtId() > 0) {
                    contact = Engine.getInstance().getServicesR().getContactByLongId(number.getContactExtId());
                }
            }
            String name = "";
            String email = "";
            // set when the member named in the message info is the current user
            boolean targetIsMe = false;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                Profile profile = Engine.getInstance().getServicesR().getProfile(message.getFrom());
                if (profile != null) {
                    if (!NumberUtils.isNullOrEmpty(profile.getFirstName()) && !NumberUtils.isNullOrEmpty(profile.getLastName())) {
                        name = profile.getFirstName() + " " + profile.getLastName();
                    } else if (!NumberUtils.isNullOrEmpty(profile.getFirstName())) {
                        name = profile.getFirstName();
                    } else {
                        if(TextUtils.isEmpty(message.getEmail())){
                            name = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()), "");
                        }else {
                            name = message.getEmail();
                        }
                    }
                } else {
                    if(TextUtils.isEmpty(message.getEmail())){
                        name = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()), "");
                    }else {
                        name = message.getEmail();
                    }
                }
            }

            ZangiContact newContact = null;
            if (message.getMsgTypeOrdinal() == 8) {
                String[] first = message.getMsgInfo().split("\\|");
                if (first.length > 1) {
                    newContact = Engine.getInstance().getServicesI().getContactByEmail(first[1]);
                } else {
                    newContact = Engine.getInstance().getServicesI().getContactByNumber(first[0]);
                }
                if (newContact != null) {
                    ZangiNumber newNumber = newContact.getNumbers().get(0);
                    if (TextUtils.isEmpty(newNumber.getEmail())) {
                        email = newContact.getDisplayName();
                        targetIsMe = false;
                    } else {
                        email = String.valueOf(newNumber.getEmail());
                        targetIsMe = false;
                    }
                } else {
                    String[] tmp = message.getMsgInfo().split("\\|");
                    if (tmp.length > 1) {
                        email = tmp[1];
                        if (tmp[0].contains(getUsername())) {
                            targetIsMe = true;
                        } else {
                            targetIsMe = false;
                        }
                    } else {
                        email = "+" + tmp[0];
                        if (email.contains(getUsername())) {
                            targetIsMe = true;
                        } else {
                            targetIsMe = false;
                        }
                    }
                }
            }

            // Ordinal 9, a member left. A leave by someone else removes that member and marks
            // LEAVED when it was this user; the text uses member_you_left or member_left.
            if (message.getMsgTypeOrdinal() == 9) {
                if (!fromMyself) {
                    conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
                    if (message.getMsgInfo().contains(Identity.INSTANCE.getUsername())) {
                        conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                    }
                    conversationService.updateGroup(conversation.getZangiGroup());
                }
                AppLogger.logInfo(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
                String msg;
                if (fromMyself) {
                    msg = context.getString(AppResources.StringResources.member_you_left);
                } else {
                    msg = String.format(context.getString(AppResources.StringResources.member_left), name);
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
                if (mediaScanner!=null)mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                sendRoomIntent(conversation,"com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                RoomManager.INSTANCE.membersChanged(conversation);
            } else if (message.getMsgTypeOrdinal() == 8) {
                if (message.getMsgInfo().contains(getUsername()) && !getAccountService().hasCreatedGroupMessage(conversation.getConversationJid())) {
                    sendGroupNotification(message,conversation.getConversationJid(),7);
                }
                if (!fromMyself) {
                    if (conversation.isKicked()) {
                        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
                    }
                    MemberRole role = MemberRole.ADMIN;
                    if (conversation.getAdminState() != AdminState.ALL_ADMIN) {
                        role = MemberRole.MEMBER;
                    }

                    if (message.getMsgInfo().equals(getUsername()))  {
                        downloadGroupAvatar(conversation);
                    }
                    conversation.getZangiGroup().addMember(new ChatMember(message.getMsgInfo(), role));
                    conversationService.updateGroup(conversation.getZangiGroup());
                    if (mediaScanner!=null)mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
                    sendRoomIntent(conversation,"com.pcglobalco.bingotelapp.GROUP_CHAT_JOIN_ROOM");
                    RoomManager.INSTANCE.membersChanged(conversation);

                }
                AppLogger.logInfo(TAG, "Group JOIN room needed gr_name=" +conversation.getZangiGroup().getFiledName());
                String msg;
                if (fromMyself) {
                    msg = String.format(context.getString(AppResources.StringResources.member_you_added), email);
                } else {
                    if (targetIsMe) {
                        msg = String.format(context.getString(AppResources.StringResources.member_added_you), name);
                        sendGroupInfo(conversation);
                    } else {
                        String member_added = context.getString(AppResources.StringResources.member_added);
                        msg = String.format(member_added, name, email);
                    }
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
            } else if (message.getMsgTypeOrdinal() == 12) {
                if (!fromMyself) {
                    conversation.getZangiGroup().setFiledName(message.getMsgInfo());
                    conversationService.updateGroup(conversation.getZangiGroup());
                }
                AppLogger.logInfo(TAG, "Group CHANGE_ROOM grid=" + conversation.getZangiGroup().getFiledUid());
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
                Notifications.INSTANCE.postNotification(Notifications.NotificationId.GROUP_CHANGED, conversation);
                if (!conversation.isGroupAvatarExist()) {
                    notifyAvatarChanged(conversation);
                }
            } else if (message.getMsgTypeOrdinal() == 11) {
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
                if (!fromMyself) {
                    conversation.removeGroupAvatar();
                    notifyAvatarChanged(conversation);
                    downloadGroupAvatar(conversation);

                }
                AppLogger.logInfo(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + conversation.getZangiGroup().getFiledName());
                String msg;
                if (fromMyself) {
                    msg = context.getString(AppResources.StringResources.you_changed_avatar);
                } else {
                    String changed_avatar = context.getString(AppResources.StringResources.member_changed_avatar);
                    msg = String.format(changed_avatar, name);
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
            } else if (message.getMsgTypeOrdinal() == 13) {
                if (!fromMyself) {

                    conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
                    if (message.getMsgInfo().contains(Identity.INSTANCE.getUsername())) {
                        conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                    }
                    conversationService.updateGroup(conversation.getZangiGroup());
                    if (mediaScanner!=null)mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                    sendRoomIntent(conversation,"com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                }
                AppLogger.logInfo(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
                String msg;


                String[] first = message.getMsgInfo().split("\\|");
                if (first.length > 1) {
                    newContact = Engine.getInstance().getServicesI().getContactByEmail(first[1]);
                } else {
                    newContact = Engine.getInstance().getServicesI().getContactByNumber(first[0]);
                }

                String removedMemberEmail;

                if (newContact != null) {
                    removedMemberEmail = newContact.getName();
                } else if (first.length > 1) {
                    removedMemberEmail = first[1];
                    if (first[0].contains(getUsername())) {
                        targetIsMe = true;
                    }
                } else {
                    removedMemberEmail = "+" + first[0];
                    if (removedMemberEmail.contains(getUsername())) {
                        targetIsMe = true;
                    }
                }

                if (fromMyself) {
                    msg = String.format(context.getString(AppResources.StringResources.member_you_kicked), removedMemberEmail);
                } else if (targetIsMe){
                    msg = String.format(context.getString(AppResources.StringResources.member_kicked_you), name);
                } else {
                    msg = String.format(context.getString(AppResources.StringResources.member_kicked),name, removedMemberEmail);
                }

                message.setMsg(msg);
                conversationService.updateMessage(message);
                RoomManager.INSTANCE.membersChanged(conversation);
            } else {
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
            }

        }
        return  message;
    }

    /**
     * Builds a local incoming group row from another message and stores it; nothing is sent. For
     * type 7 the time comes from the group id through extractTimestamp, and the id is "msgId" plus
     * that time. Group owners get no notification.
     */
    private void sendGroupNotification(ZangiMessage message,String conversationJid,int msgType) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(getUsername());
        msg.setChat(conversationJid);
        msg.setFrom(message.getFrom());
        msg.setEmail(message.getEmail());
        msg.setMsgInfo(message.getMsgInfo());
        msg.setIncoming(true);
        msg.setGroup(true);
        long time = message.getTime();
        if (msgType == 7) {
            time = extractTimestamp(conversationJid, -1L);
        }
        msg.setMsgTypeByInt(msgType);
        msg.setTime(time);
        msg.setMsgId("msgId" + msg.getTime());
        Conversation conversation = prepareMessage(msg,CryptType.DO_NOT_DECRYPT);
        onMessageUpdated(msg);
        MsgNotification msgNotification = new MsgNotification();
        msgNotification.setGroup(true);
        if (conversation != null) {
            if (conversation.getZangiGroup() != null) {
                msgNotification.setDisplayName(conversation.getZangiGroup().getFiledName());
            }
            msgNotification.setJid(conversation.getConversationJid());
        } else {
            msgNotification.setDisplayName("");
            msgNotification.setJid("");
        }
        msgNotification.setDisplayEmail(msg.getEmail());
        msgNotification.setDisplayNumber(PhoneUtils.toInternationalNumber(msg.getFrom()));
        msgNotification.setMessage(msg.getMsg());
        MemberRole memberRole = conversation != null ? conversation.getMemberType(Identity.INSTANCE.getUsername()) : null;
        if (memberRole != MemberRole.OWNER) {
            listener.onNotification(msgNotification, msg);
        }
    }

    // Group ids carry a leading timestamp; one longer than the current time is cut by its last five digits.
    private static long extractTimestamp(String conversationJid, long timestamp) {
        if (conversationJid != null && !TextUtils.isEmpty(conversationJid)) {
            // Example: "gid1234-x" gives 1234; "gid123456789012345678-x", with more digits than
            // the current milliseconds, drops five digits and gives 1234567890123. An id without
            // "-" makes substring throw.
            String groupId = conversationJid.replace("gid", "");
            String timestampStr = groupId.substring(0, groupId.indexOf("-"));
            timestamp = Long.parseLong(timestampStr);
            String currentTime = String.valueOf(System.currentTimeMillis());
            if (timestampStr.length() > currentTime.length()) {
                timestamp = Long.parseLong(timestampStr.substring(0, timestampStr.length() - 5));
            }
        }
        return timestamp;
    }

    /**
     * Handles group command events. CREATE_INFO stores the group, fetching the conversation by id
     * and its avatar when it was not found, and adds a group-created row. Every other type is
     * ignored when the conversation is missing or kicked, except CREATE. Errors are logged, not
     * thrown, so handleEvent can still look for a typing notice afterwards.
     */
    private void processGroupEvent(MessageEvent messageEvent)
            throws IOException {

        try {

            ZangiGroupChatJson gc = jsonMapper.readValue(messageEvent.getMessage(),
                    new TypeReference<ZangiGroupChatJson>() {
                    });

            Conversation conversation = conversationService.findConversation(gc
                    .getRoomUid());

            AppLogger.logInfoParts("GROUP ",
                    "processGroupInst, getInstMessageType ",
                    messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()", messageEvent.getMessage());

            if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CREATE_INFO)) {
                if (conversation == null) {
                    conversation = getAccountService()
                            .getConversationByJid(gc.getRoomUid());
                    updateGroupInfo(gc, conversation, false);
                    downloadGroupAvatar(conversation);
                } else {
                    ZangiGroup filedGroup = conversation.getZangiGroup();
                    if (filedGroup != null) {
                        filedGroup.removeFromStateSet(GroupState.GROUP_CREATED);
                        AppLogger.logInfo(TAG,
                                "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name="
                                        + filedGroup.getFiledName());
                        conversation.setZangiGroup(filedGroup);
                        conversationService
                                .updateConversation(conversation);
                        conversationService.updateGroup(filedGroup);
                    }
                }




                sendGroupCreatedMessage(gc.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
                Notifications.INSTANCE.postNotification(
                        NotificationId.GROUP_CHANGED, conversation);

            } else if (conversation == null
                    || (conversation.isKicked() && !messageEvent
                    .getInstMessageType().equals(
                            ZlMessageType.ZLChatGroup_CREATE))) {
                return;
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CREATE)) {
                ZangiGroup filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.GROUP_CREATED);
                    AppLogger
                            .logInfo(TAG,
                                    "Group CREATE RECEIVED needed gr_name="
                                            + filedGroup.getFiledName());
                    conversation.setZangiGroup(filedGroup);
                    // The group is saved only when saving the conversation reports success.
                    if (conversationService
                            .saveConversation(conversation)) {
                        conversationService
                                .saveGroup(filedGroup);
                    }
                }
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_INFO)) {
                updateGroupInfo(gc, conversation, true);
                RoomManager.INSTANCE.infoChanged(conversation);
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CHANGE_ROLE_ALL)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CHANGE_ROLE_LEAVE)) {
                // CHANGE_ROLE_LEAVE: this user leaves, a local leave row is added, and the reply
                // uses CHANGE_ROLE_ALL.
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);

                conversationService.updateGroup(conversation.getZangiGroup());


                sendLeaveRoomMessage(gc.getRoomUid(), Identity.INSTANCE.getUsername(), Identity.INSTANCE.getEmail());
                RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CHANGE_ROLE)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_MEMBER_ADD_MEMBER)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_ADD, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_MEMBER_EDIT_AVATAR)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_EDIT_AVATAR, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_MEMBER_EDIT_NAME)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.MEMBER_EDIT_NAME, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_DELETE_ROOM)) {
                // Room deletion marks DELETED, adds a group-deleted row and notifies the UI as it
                // does for a kick.
                ArrayList<String> members = new ArrayList<String>();
                gc.setOwners(members);

                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);

                conversationService.updateGroup(conversation.getZangiGroup());

                sendGroupDeletedMessage(gc.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
                RoomManager.INSTANCE.response(conversation, GroupCommand.DELETE, gc.getRequestId());
                if (mediaScanner != null) {
                    mediaScanner.updateConversationTitle(conversation,
                            "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                }
                sendRoomIntent(conversation,
                        "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                Notifications.INSTANCE.postNotification(
                        NotificationId.GROUP_KICK, conversation);
                Notifications.INSTANCE.postNotification(
                        NotificationId.GROUP_CHANGED, conversation);
            }
        } catch (Exception e) {
            AppLogger.logError("GROUP ",
                    "ERROR - > processGroupInst, getInstMessageType "+messageEvent.getMessage());
            AppLogger.logError("GROUP ",
                    "ERROR - > error message "+e.getMessage());
        }
    }

    private void sendGroupCreatedMessage(String to, String from, String email) {
        ZangiMessage message = new ZangiMessage();
        long time = System.currentTimeMillis();
        message.setMsgId("msgId" + time);
        message.setTime(time);
        message.setEmail(email);
        message.setMsgType(ZangiMessage.MessageType.GROUP_CREATE.toString());
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setDelivered(true);
        message.setSeen(true);
        message.setFrom(from);
        message.setChat(to);
        sendGroupNotification(message, to, 7);
    }

    private void sendGroupDeletedMessage(String to, String from, String email) {
        ZangiMessage message = new ZangiMessage();
        long time = System.currentTimeMillis();
        message.setMsgId("msgId" + time);
        message.setTime(time);
        message.setEmail(email);
        message.setMsgType(ZangiMessage.MessageType.GROUP_DELETED.toString());
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setDelivered(true);
        message.setSeen(true);
        message.setFrom(from);
        message.setChat(to);
        sendGroupNotification(message, to, 35);
    }

    private void sendLeaveRoomMessage(String to, String from, String email) {
        ZangiMessage message = new ZangiMessage();
        long time = System.currentTimeMillis();
        message.setMsgId("msgId" + time);
        message.setTime(time);
        message.setEmail(email);
        message.setMsgType(ZangiMessage.MessageType.LEAVE_ROOM.toString());
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setDelivered(true);
        message.setSeen(true);
        message.setFrom(from);
        message.setChat(to);
        sendGroupNotification(message, to, 9);
    }

    /**
     * Rebuilds the group from the server payload while keeping the local sync profile, state flags
     * and id, and stores the permissions in the member configuration, creating it the first time.
     * If the payload no longer contains this user, the stored group is marked LEAVED when the new
     * name is set and DELETED otherwise.
     */
    private void updateGroupInfo(ZangiGroupChatJson fgc,
                                 Conversation conversation, Boolean isSendGroupChangedNotification) {
        if (conversation == null|| conversation.getConversationJid() == null) {
            return;
        }
        String groupName = conversation.getConversationGroupName();
        ZangiGroup filedGroup = new ZangiGroup(fgc);
        filedGroup.setSyncProfile(conversation.getConversationSyncProfile());
        filedGroup.removeFromStateSet(GroupState.INFO_NEEDED);
        filedGroup.setStateInt(conversation.getZangiGroup().getStateSet());
        filedGroup.setFiledId(conversation.getGroupId());
        MemberConfiguration mc = MemberConfigurationDao.INSTANCE.getMemberConfigurationByGroupId(conversation.getConversationJid());
        if (mc == null) {
            mc = new MemberConfiguration();
            MemberConfigurationDao.INSTANCE.insertMemberConfiguration(mc, conversation.getConversationJid());
        }
        mc.setAdminState(AdminState.Companion.valueOf(fgc.getAllAdmins()));
        mc.setAddMember(MemberConfigeState.Companion.valueOf(fgc.getMemberAddMember()));
        mc.setEditName(MemberConfigeState.Companion.valueOf(fgc.getMemberEditName()));
        mc.setEditPhoto(MemberConfigeState.Companion.valueOf(fgc.getMemberEditAvatar()));
        mc.setConversationId(conversation.getConversationJid());
        filedGroup.setConfiguration(mc);
        MemberConfigurationDao.INSTANCE.updateMemberConfiguration(mc);

        AppLogger.logInfo(TAG, "Group INFO RECEIVED needed gr_name="
                + filedGroup.getFiledName());
        if (filedGroup.getMe() == null) {

            if (filedGroup.getFiledName() != null && !filedGroup.getFiledName().equals("")) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            } else {
                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
            }

            conversationService.updateGroup(conversation.getZangiGroup());
        } else  if (conversationService.updateGroup(filedGroup)) {
            conversation.setZangiGroup(filedGroup);
            if (isSendGroupChangedNotification) {
                Notifications.INSTANCE.postNotification(
                        NotificationId.GROUP_CHANGED, conversation);
                // An avatar refresh is posted when the group has no avatar of its own and its name
                // has changed.
                if (!conversation.isGroupAvatarExist() && !conversation.getConversationGroupName().equals(groupName)) {
                    notifyAvatarChanged(conversation);
                }
            }
        }
    }

    /**
     * Server acknowledgements of this user's group commands; each clears the flag GroupCheckThread
     * would otherwise resend: CREATE clears GROUP_CREATED, INVITE and JOIN clear MEMBER_ADDED,
     * LEAVE clears MEMBER_REMOVED, the avatar case its avatar state, CHANGENAME clears
     * NAME_CHANGED. The conversation must exist; otherwise the exception reaches handleEvent's
     * catch.
     */
    private void handleGroupStateEvent(MessageEvent messageEvent)
            throws IOException {

        AppLogger.logInfoParts("GROUP ", "getInstMessageType ",
                messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()", messageEvent.getMessage());
        ZangiGroupChatJson fgc;
        Conversation conversation;
        ZangiGroup filedGroup;
        switch (messageEvent.getInstMessageType()) {
            case ZLChatGroup_CREATE:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.GROUP_CREATED);
                    conversationService.saveGroup(filedGroup);
                }
                break;
            case ZLChatGroup_INVITE:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_ADDED);
                    conversationService.saveGroup(filedGroup);
                }
                break;
            case ZLChatGroup_JOIN:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_ADDED);
                    conversationService.saveGroup(filedGroup);
                }
                break;
            case ZLChatGroup_LEAVE:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_REMOVED);
                    conversationService.saveGroup(filedGroup);
                }

                break;
            case ZLChatGroup_CHANGE_GROUP_AVATAR:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeChangeGroupAvatarState();
                    conversationService.saveGroup(filedGroup);
                }
                break;
            case ZLChatGroup_CHANGENAME:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.NAME_CHANGED);
                    conversationService.saveGroup(filedGroup);
                }
                break;
            case ZLChatGroup_KICK:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.findConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();

                // KICK stores each member whose role is DELETED.
                List<ChatMember> allMembers = filedGroup.getAllMembers();
                for (ChatMember member : allMembers) {
                    if (member.getMemberType() == MemberRole.DELETED) {
                        conversationService.saveChatMember(member);
                    }
                }

                break;
            case ZLChatGroup_CHANGE_ROLE:
                Notifications.INSTANCE.postNotification(NotificationId.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null);
                break;
            default:
                break;
        }
    }

    /**
     * Notice to the group whose msgInfo is "number|email" or just the number, the form
     * processGroupMessage parses on receipt. The sender is the user's email when set, otherwise
     * the username.
     */
    private void sendKickMemberMessage(Conversation conversation, ChatMember member)  {
        ZangiMessage chatMsg = new ZangiMessage();
        chatMsg.setTo(conversation.getZangiGroup().getFiledUid());
        chatMsg.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(this.getUserEmail())) {
            chatMsg.setFrom(this.getUsername());
        } else {
            chatMsg.setFrom(this.getUserEmail());
        }
        final String id = PhoneUtils.stripDomain(member.getMemberJid());
        chatMsg.setMsgInfo(!TextUtils.isEmpty(member.getMemberEmail()) ? id+"|"+member.getMemberEmail() : id);
        chatMsg.setIncoming(false);
        chatMsg.setGroup(true);
        chatMsg.setMsgTypeByInt(13);
        long time = System.currentTimeMillis();
        chatMsg.setTime(time);
        chatMsg.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(chatMsg, CryptType.DO_NOT_ENCRYPT);
        sendMessage(chatMsg);
        onMessageUpdated(chatMsg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendKickMember, msg ", chatMsg.toString());

    }

    private void sendAddMemberMessage(Conversation conversation, ChatMember member)  {
        ZangiMessage chatMsg = new ZangiMessage();
        chatMsg.setTo(conversation.getZangiGroup().getFiledUid());
        chatMsg.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(this.getUserEmail())) {
            chatMsg.setFrom(this.getUsername());
        } else {
            chatMsg.setFrom(this.getUserEmail());
        }

        final String id = PhoneUtils.stripDomain(member.getMemberJid());
        chatMsg.setMsgInfo(!TextUtils.isEmpty(member.getMemberEmail()) ? id+"|"+member.getMemberEmail() : id);
        chatMsg.setIncoming(false);
        chatMsg.setGroup(true);
        chatMsg.setMsgTypeByInt(8);
        long time = System.currentTimeMillis();
        chatMsg.setTime(time);
        chatMsg.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(chatMsg, CryptType.DO_NOT_ENCRYPT);
        sendMessage(chatMsg);
        onMessageUpdated(chatMsg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendAddMember, msg ", chatMsg.toString());

    }

    /**
     * msgInfo names this user as "number|email" or just the number.
     */
    private void sendLeaveGroupMessage(Conversation conversation) {
        ZangiMessage chatMsg = new ZangiMessage();
        chatMsg.setTo(conversation.getZangiGroup().getFiledUid());
        chatMsg.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(this.getUserEmail())) {
            chatMsg.setFrom(this.getUsername());
        } else {
            chatMsg.setFrom(this.getUserEmail());
        }
        final String id = PhoneUtils.stripDomain(getUsername());
        chatMsg.setMsgInfo(!TextUtils.isEmpty(getUserEmail()) ? id+"|"+getUserEmail() : id);
        chatMsg.setIncoming(false);
        chatMsg.setGroup(true);
        chatMsg.setMsgTypeByInt(9);
        long time = System.currentTimeMillis();
        chatMsg.setTime(time);
        chatMsg.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(chatMsg, CryptType.DO_NOT_ENCRYPT);
        // Sent on this thread, not sendMessage's own: leaving with the history cleared deletes the
        // conversation right after, and the send reads it (a send that came later was lost).
        if (getNotificationService().isConnected()) {
            doSendMessage(chatMsg);
        }
        resendUndelivered();
        onMessageUpdated(chatMsg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendLeaveGroup, msg ", chatMsg.toString());
    }

    /**
     * Ordinal 12 carrying the new name in msgInfo.
     */
    private void sendChangeGroupMessage(Conversation conversation, ZangiGroup group) {
        ZangiMessage chatMsg = new ZangiMessage();
        chatMsg.setTo(conversation.getZangiGroup().getFiledUid());
        chatMsg.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(this.getUserEmail())) {
            chatMsg.setFrom(this.getUsername());
        } else {
            chatMsg.setFrom(this.getUserEmail());
        }
        chatMsg.setMsgInfo(group.getFiledName());
        chatMsg.setIncoming(false);
        chatMsg.setGroup(true);
        chatMsg.setMsgTypeByInt(12);
        long time = System.currentTimeMillis();
        chatMsg.setTime(time);
        chatMsg.setMsgId("msgId" + String.valueOf(time));
        encryptMessage(chatMsg, CryptType.DO_NOT_ENCRYPT);
        sendMessage(chatMsg);
        onMessageUpdated(chatMsg);


        AppLogger.logInfoParts("GROUP_SENDING ", "sendChangeGroup, msg ", chatMsg.toString());

    }

    /**
     * Ordinal 11 carrying this user's number in msgInfo.
     */
    private void sendGroupAvatarChange(Conversation conv, ZangiGroup group) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(conv.getZangiGroup().getFiledUid());
        msg.setChat(conv.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            msg.setFrom(getUsername());
        } else {
            msg.setFrom(getUserEmail());
        }

        String msgInfo = PhoneUtils.stripDomain(getUsername());
        msg.setMsgInfo(msgInfo);

        msg.setIncoming(false);
        msg.setGroup(true);
        msg.setMsgTypeByInt(11);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        encryptMessage(msg, CryptType.DO_NOT_ENCRYPT);

        sendMessage(msg);

        onMessageUpdated(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", msg.toString());
    }

    /* Management tasks */
    /* Checks for the groups changes that needs to propagate */
    private class GroupCheckThread extends Thread {

        /**
         * For each conversation that is not kicked, resends one command per pending state flag and
         * pauses 200 ms before each. The registration check only logs: the scan runs even when
         * offline, and the flags stay set until the server's reply clears them.
         */
        @Override
        public void run() {
            if (!getNotificationService().isRegistered() || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                AppLogger.logInfo(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
            }
            AppLogger.logDebug(TAG, "GroupCheckThread check start");

            synchronized (groupLock) {
                /**
                 * We are locking the thread here, in order to keep group changes consistent
                 *
                 */
                AppLogger.logDebug(TAG, "GroupCheckThread locked state");
                List<Conversation> groupList = conversationService.getConversationsList();
                if(groupList == null) return;
                for (Conversation g : groupList) {
                    if(g.isKicked()) continue;
                    for (ZangiGroup.GroupState gstate : g.getZangiGroup().getStateSet()) {
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (InterruptedException e) {
                                AppLogger.logError(TAG, e.getMessage());
                            }
                        }
                        switch (gstate) {
                            case INFO_NEEDED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group INFO needed g_name=" + g.getZangiGroup().getFiledName());
                                sendGroupInfo(g);
                                break;
                            case GROUP_CREATED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group CREATE needed g_name=" + g.getZangiGroup().getFiledName());
                                sendGroupCreate(g);
                                break;
                            case MEMBER_ADDED:
                                // Send invite
                                AppLogger.logDebug(TAG, "GroupCheckThread group JOIN needed g_name=" + g.getZangiGroup().getFiledName());
                                sendInviteMembers(g.getZangiGroup());
                                break;
                            case MEMBER_REMOVED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group LEAVE needed g_name=" + g.getZangiGroup().getFiledName());
                                sendLeaveGroup(g);
                                break;
                            case NAME_CHANGED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                sendChangeGroupName(g);
                                break;
                            case AVATAR_CHANGED:
                                AppLogger.logDebug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                uploadGroupAvatar(g, false);
                                break;
                            case AVATAR_CHANGED_FIRST_TIME:
                                AppLogger.logDebug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + g.getZangiGroup().getFiledName());
                                uploadGroupAvatar(g, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a local incoming ordinal-0 text holding the bonus from the system message info;
     * nothing is sent.
     */
    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage sm) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(sm.getChat());
        msg.setChat(sm.getChat());
        msg.setFrom(sm.getFrom());
        msg.setPersonal(false);

        Resources r = context.getResources();
        String text = String.format(r.getString(AppResources.StringResources.invite_result_text), sm.getSystemMessageInfo().getBonus());
        msg.setMsg(text);

        msg.setIncoming(true);
        msg.setGroup(false);
        msg.setMsgTypeByInt(0);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        prepareMessage(msg, CryptType.DO_NOT_DECRYPT);

        onMessageUpdated(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", msg.toString());
    }

    /**
     * Stores a local ordinal-26 row in the contact's own chat, with the display name as its text;
     * nothing is sent.
     */
    @Override
    public void generateAndStoreContactJoinMessage(String contact, String name) {
        ZangiMessage msg = new ZangiMessage();
        msg.setTo(contact);
        msg.setChat(contact);
        msg.setFrom(contact);

        msg.setPersonal(false);
        msg.setMsgInfo("");

        msg.setMsg(name);

        msg.setIncoming(true);
        msg.setGroup(false);
        msg.setMsgTypeByInt(26);
        long time = System.currentTimeMillis();
        msg.setTime(time);
        msg.setMsgId("msgId" + String.valueOf(time));

        getAccountService().saveIncomingMessage(msg);
        notifyMessageReceived(msg);

        AppLogger.logInfoParts("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", msg.toString());
    }

    @Override
    public void updateConversation(String to) {
        if (mediaScanner != null) {
            mediaScanner.removeConversation(to);
        }
    }

    @Override
    public void updateMessageState(boolean fromDisconnect, ZangiMessage msg) {
        if(mediaScanner != null && msg != null) {
            mediaScanner.updateMessageState(fromDisconnect, msg);
        }
    }

    @Override
    public void sendGifMessage(GiphyResult gifUrl, String to, Boolean isGroup, Boolean isMute, ZangiMessage msg) {
        MessagingService.INSTANCE.sendGifMessage(gifUrl, to, isGroup, isMute, msg);
    }

    @Override
    public void downloadGiphy(GiphyResult giphyResult) {
        MessagingService.INSTANCE.downloadGiphy(giphyResult);
    }

    @Override
    public void saveGiphy(GiphyResult giphyResult) {
        MessagingService.INSTANCE.saveGiphy(giphyResult);
    }

    /**
     * These pass the request straight to the wrapper.
     */
    @Override
    public void changeRoles(String contactNumber) {
        ZangiWrapper.changeRoles(contactNumber);
    }

    @Override
    public void sendChangeRoleAndLeave(String gId) {
        ZangiWrapper.sendChangeRoleAndLeave(gId);
    }

    @Override
    public void deleteSuperGroup(String chat) {
        ZangiWrapper.sendDeleteSupperGroup(chat);
    }

    /**
     * Finishes one incoming file: records the transfer id, decrypts when needed, reads aspect
     * ratio, duration or size by type, then sets status 3 and triggers a gallery scan.
     */
    private class DownloadCallback implements TransferListener {

        ZangiMessage message;

        DownloadCallback(ZangiMessage m) {
            message = m;
        }

        /**
         * The transfer id is saved for this msgId and put on the message, and the UI learns of the
         * new id.
         */
        @Override
        public void onStarted(int fileTransferId) {
            conversationService.saveMessageCount(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);

            notifyChatUpdated(message);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onCancelled(int fileTransferId) {
            onDownloadFailed(message);
        }

        @Override
        public void onFinished(int fileTransferId, String ftPath) {
            // An invalid file is marked with status -5 and the chat is refreshed, and processing
            // stops there.
            if(!message.isValidFile()) {
                AppLogger.logError(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-5);
                getAccountService().updateMessage(message);
                notifyChatUpdated(message);
                return;
            }

            // One-to-one files are decrypted in place when encryption applies. A failure marks
            // BAD_FILE_DECRYPT and sends a BAD report, and that mark lets the duplicate check in
            // handleEvent pass the re-sent copy through to a new download.
            if (AppConstants.isEncryptionEnabled && AppConstants.isFirstLaunch && !message.isGroup()) {
                String to = PhoneUtils.stripDomain(message.getFrom());
                String filePath = message.getFilePath();
                byte[] file = FileByteUtils.readBytes(filePath);
                TreeMap<MessageField, Object> fieldsMap = new TreeMap<MessageField, Object>();
                fieldsMap.put(MessageField.E_FILE, file);
                TreeMap<MessageField, Object> mapE = CryptManager.INSTANCE.decrypt(message.getMsgId(), to, fieldsMap, message.getIsExistKey(), message.isReset());
                boolean isDecryptionFailed = mapE == null;
                if (isDecryptionFailed) {
                    CryptManager.INSTANCE.setReset(false, to);
                }
                boolean isReset = CryptManager.INSTANCE.getResset(to);
                if (isDecryptionFailed || isReset) {
                    message.setCryptInfo(CryptType.BAD_FILE_DECRYPT);
                    getAccountService().updateMessage(message);
                    ZangiMessage msg = new ZangiMessage();
                    msg.setTo(to);
                    msg.setChat(to);
                    msg.setFrom(getUsername());
                    msg.setMsg(message.getMsgId());

                    msg.setIncoming(false);
                    msg.setGroup(false);
                    msg.setMsgType(ZangiMessage.MessageType.ENCRYPT_INFO.name());
                    long time = System.currentTimeMillis();
                    msg.setTime(time);
                    msg.setMsgInfo("BAD");
                    msg.setMsgId("msgId" + String.valueOf(time));
                    msg.setReset(isReset);
                    AppLogger.logError(TAG , "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = " + msg.getMsgId() + " MESSAGE = " + msg.getMsg());
                    encryptMessage(msg, CryptType.DO_NOT_DECRYPT);
                    CryptManager.INSTANCE.setReset(false, to);
                    sendMessage(msg);

                    if (!isReset) {
                        return;
                    }
                }
                // The decrypted bytes overwrite the file at the message's current path, before
                // that path is replaced with ftPath.
                FileByteUtils.writeBytes(message.getFilePath(), (byte[]) mapE.get(MessageField.E_FILE));
            }
            /**
             *
             * We got a file and need to update it's info
             *
             */
            message.setFilePath(ftPath);
            // Images get their aspect ratio from a scaled bitmap, and a compact copy is written to
            // the temp directory under lock.
            if(message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    synchronized(lock) {
                        Bitmap bitmap = MediaFileUtils.decodeScaledBitmap(message.getFilePath(), MediaFileUtils.getChatImageWidth());
                        int orientation = MediaFileUtils.getBitmapOrientation(bitmap);
                        if(orientation != -1) {
                            message.setAspectRatio(orientation);
                        }
                        getAccountService().saveMessage(message);
                        String compactImageLink = ChatDataService.tempDir + message.getFileName();
                        MediaFileUtils.saveBitmapFile(compactImageLink, bitmap);
                    }
                } catch (IOException e) {
                    AppLogger.logError(TAG, "IOException = " + e.toString());
                }
                message.setFileDuration(0);
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
            } else if(message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                int duration = 0;
                try {
                    String compactImageLink = message.getThumbPath();
                    Bitmap bmp = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap bitmap = MediaFileUtils.scaleBitmapToMax(bmp, MediaFileUtils.getChatImageWidth(), context);
                    int orientation = MediaFileUtils.getBitmapOrientation(bitmap);
                    if(orientation != -1) {
                        message.setAspectRatio(orientation);
                    }
                    getAccountService().saveMessage(message);
                    MediaFileUtils.saveBitmapFile(compactImageLink, bitmap);

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        MediaScannerConnection.scanFile(context, new String[]{ChatDataService.filesDir}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Intent intent = new Intent();
                                switch (message.getMsgType()) {
                                    case VIDEO:
                                        intent.putExtra("imageAndVideo", true);
                                        break;
                                    default:
                                        break;
                                }
                                Notifications.INSTANCE.postNotification(Notifications.NotificationId.UPDATE_GALLERY, intent);
                            }
                        });
                    }
                } catch (Exception ex) {
                    AppLogger.logError(TAG, ex.toString());
                }
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(message.getFilePath()));
                if (mediaPlayer != null) {
                    duration = mediaPlayer.getDuration();
                    mediaPlayer.release();
                }
                message.setFileDuration(duration);
                if (listener != null) {
                    listener.onTypingChanged(message.getMsgId());
                }
                if(mediaScanner != null) {
                    mediaScanner.onMessageUpdated(message);
                }
            } else if (message.getMsgType() == ZangiMessage.MessageType.FILE) {
                message.setFileDuration(0);
                if (message.getFileSize() == 0) {
                    if(message.getFilePath() != null) {
                        File file = new File(message.getFilePath());
                        message.setFileSize(file.length());
                    }
                }
            } else {
                if (message.getMsgType() == ZangiMessage.MessageType.VOICE && message.getFileSize() == 0) {
                    if(message.getFilePath() != null) {
                        File file = new File(message.getFilePath());
                        message.setFileSize(file.length());
                    }
                }
            }
            // message type ordinals whose downloads count into the conversation size
            switch (message.getMsgType().ordinal()) {
                case 1:
                case 2:
                case 4:
                case 6:
                    ConversationSize.recalculate(message, true);
                    break;
                default:
                    break;
            }
            message.setStatus(3);
            getAccountService().updateMessage(message);
            notifyChatUpdated(message);
            // notify media scanner to show files in Gallery
            File mediaFile = new File(message.getFilePath());
            // The scanner connects on its own and disconnects when the scan completes; no
            // reference is kept.
            new MediaScanner(context, mediaFile);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.FILE_DOWNLOAD_COMPLETE, intent);
        }

        @Override
        public void onProgress(int fileTransferId, long progress) {

        }

        /**
         * Treated as a failure: status -5 is stored without refreshing the UI.
         */
        @Override
        public void onAllDone() {
            message.setStatus(-5);
            getAccountService().updateMessage(message);
        }

    }

    /**
     * Finishes one outgoing file: on success it deletes the key file and temp files, then re-reads
     * the stored message, sets its remote path and status -1, and sends the message body.
     */
    private class UploadCallback implements TransferListener {
        ZangiMessage message;

        UploadCallback(ZangiMessage m) {
            message = m;
        }

        @Override
        public void onStarted(int fileTransferId) {
            conversationService.saveMessageCount(message.getMsgId(), fileTransferId);
            message.setFileTransferId(fileTransferId);
            notifyTransferIdCreated(message);
        }

        @Override
        public void onFinished(int fileTransferId, String ftPath) {
            ZangiMessage.MessageType t = message.getMsgType();
            // The key file named by MessagingService.buildKey is removed once the upload has
            // succeeded.
            File encryptionKeyFile = new File(MessagingService.INSTANCE.buildKey(message.getMsgId()));
            if (encryptionKeyFile.exists()) {
                encryptionKeyFile.delete();
            }
            switch (t) {
                case IMAGE:
                case VIDEO:
                    String filePath = message.getTmpFilePath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    ConversationSize.recalculate(message, true);
                    break;
                case VOICE:
                    ConversationSize.recalculate(message, true);
                    break;
                case FILE:
                    ConversationSize.recalculate(message, true);
                    break;
                // Thumbnail rows go through finishCompressedMessage, which sends the real media
                // message itself.
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                    finishCompressedMessage(message);
                    return;
                // The log is no chat message: it was never stored, so there is nothing to send.
                case MSG_TYPE_AMAZON_LOG:
                    Intent intent = new Intent("log_upload_intent_filter");
                    context.sendBroadcast(intent);
                    return;
                default:
                    break;
            }

            // The stored row is re-read so the send uses its current fields; it must still exist.
            ZangiMessage msg = Engine.getInstance().getServicesR().getMessageById(message.getMsgId());
            msg.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());

            msg.setStatus(-1);
            getAccountService().updateMessage(msg);

            notifyChatUpdated(msg);
            sendMessage(msg);

            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, intent);
        }

        @Override
        public void onProgress(int fileTransferId, long progress) {
            // progress is passed as the first argument of dispatchCompressState with UPLOADING,
            // for which it takes no action; the progress notification below is what the UI
            // receives.
            dispatchCompressState((int)progress, TransferState.UPLOADING, message.getMsgId(), message.getMsgTypeOrdinal());
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", message.getMsgId());
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, intent);
        }

        @Override
        public void onCancelled(int fileTransferId) {
            // Cancelled and failed uploads both mark the message -5 and post the upload-failed
            // notification.
            onDownloadFailed(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_FAILD, intent);
        }

        @Override
        public void onAllDone() {
            onDownloadFailed(message);
            Intent intent = new Intent();
            intent.putExtra("msgId", message.getMsgId());
            Notifications.INSTANCE.postNotification(Notifications.NotificationId.MEDIA_FILE_UPLOADING_FAILD, intent);
        }
    }

    /**
     * Bridges the wrapper callback to handleEvent.
     */
    static class MessageEventListener implements ChatMessageCallback {
        private final ChatMessageService service;

        private MessageEventListener(ChatMessageService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.handleEvent(event);
        }
    }

    /**
     * Connects to the system media scanner, scans one file, then disconnects in onScanCompleted.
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
            scanner.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri s) {
            scanner.disconnect();
        }
    }

    private interface Marker {
    }

    /**
     * Of these states, dispatchCompressState forwards only the three compression states.
     */
    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING,
        UPLOADED, DOWNLOADED, COMPRESS_FAILED,
        DOWNLOAD_FAILED, UPLOAD_FAILED
    }

}
