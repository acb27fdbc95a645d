package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.ZlMessageType;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.interfaces.ChatServiceListener;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.NetworkInfoProvider;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.AppResources.StringResources;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements ChatServiceListener, MessageService {

    private static final String TAG = ChatMessageService.class.getCanonicalName();
    MessageManager mediaScanner;
    ChatEventListener listener;
    HashMap<String, byte[]> fileBytesCache = new HashMap<>();
    HashMap<String, String> stringCache = new HashMap<>();
    private TransferManager<ZangiMessage, String> messageQueue;
    private AtomicBoolean running = new AtomicBoolean(false);
    private Thread workerThread = null;
    private Context context3;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean closed = new AtomicBoolean(false);
    private ObjectMapper jsonMapper;
    private DatabaseService conversationService;
    private boolean paused = false;

    private final Object lock;

    private Callbacks callbacks;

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

    class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private File file;
        private MediaScannerConnection connection;

        public MediaScannerClient(Context context, File file) {
            this.file = file;
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(file.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }

    private interface Callbacks {}

    public enum TransferState {
        COMPRESSING,
        COMPRESSED,
        UPLOADING,
        DOWNLOADING,
        UPLOADED,
        DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED
    }

    private static class InstanceHolder {

        private static final ChatMessageService INSTANCE = new ChatMessageService();
    }

    /**
     * Dispatches a chat event received from the server.
     */
    public void handleEvent(MessageEvent messageEvent) {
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

        if (event.equals(RtmpEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {
            try {
                AppLogger.logInfo(TAG, "MSG -> !!!!!INST Message type = " + messageEvent.getInstMessageType());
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
                    context3.sendBroadcast(intent);

                } else {
                    processGroupEvent(messageEvent);
                    InstantMessage message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });
                    if (message != null && messageEvent.getInstMessageType().equals(ZlMessageType.ZLMessage_COMPOSING)) {
                        HashMap<String, Object> m = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<HashMap<String, Object>>() {
                        });
                        String from = (String) m.get("from");
                        String absoluteFrom = from;
                        int isGroup = 0;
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

                        if (absoluteFrom.equals(Identity.instance.getUsername())) {
                            return;
                        }
                        String email = (String) m.get("email");
                        if (email == null) {
                            email = "";
                        }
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
                handleGroupStateEvent(messageEvent);

            } catch (Exception e) {
                AppLogger.logErrorException(TAG, e.getMessage(), e);
            }
            return;
        } else if (messageEvent.getEventType() == RtmpEventType.RTMP_CHAT_EVENT_E2E_STATE) {
            return;
        }

        ZangiMessage message;
        String from;
        try {
            message = jsonMapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
            });
            from = message.getFrom();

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
                    default:
                        return;
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, "MALFORMED MESSAGE", e);

            AppLogger.logErrorException(TAG, e.getMessage(), e);
            AppLogger.logErrorException(TAG, e.toString(), e);
            String msgId = ZangiMessage.tryToFindMsgId(messageEvent.getMessage());
            String fromTmp = ZangiMessage.tryToFindFrom(messageEvent.getMessage());
            if (msgId != null && fromTmp != null) {
                ZangiMessage zc = new ZangiMessage();
                zc.setMsgId(msgId);
                zc.setFrom(fromTmp);
                sendDeliveryReport(zc);
            }

            return;
        }

        if (messageEvent.getByteData() != null) {
            message.setByteData(messageEvent.getByteData());
        }

        ZangiMessage zc;
        switch (event) {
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
                        String chat = zc.getChat();
                        if (stringCache.containsKey(chat)) {
                            stringCache.remove(chat);
                            if (zc.isGroup()) {
                                Engine.getInstance().getServicesR().syncGroupChat(zc.getChat());
                            } else {
                                Engine.getInstance().getServicesR().syncChat(zc.getFrom(), zc.getEmail());
                            }
                        }
                        notifyChatUpdated(zc);
                    }

                }
                break;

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
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                break;
            case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                zc = new ZangiMessage();
                zc.setMsgId(message.getMsgId());
                zc.setEmail(message.getEmail());

                zc.setFrom(from);

                if (listener.isMuted(message.getChat())) {
                    String seenFrom = message.getFrom();
                    if (message.isGroup() && !seenFrom.contains("/")) {
                        seenFrom = seenFrom + "/" + message.getChat();
                    }
                    if (seenFrom.equals(getUsername())) {
                        sendDeliveryReport(zc);
                    } else {
                        boolean isShowSeen = getAccountService().getBooleanPreference("SHOW_SEEN", true);
                        if (!isShowSeen) {
                            sendDeliveryReport(zc);
                        } else {
                            sendSeenReceipt(seenFrom, message.getMsgId());
                        }
                    }
                } else {
                    sendDeliveryReport(zc);
                }

                if (message.getMsgType() == null) {
                    message.setMsgInfo("");
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                    message.setMsg("This message not supported :(");
                } else if (message.getMsgType() == ZangiMessage.MessageType.OLD_CONTACT) {
                    message.setMsgType(ZangiMessage.MessageType.TXT.toString());
                }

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
                    Identity.instance.getVirtualNetworkLiveData().postValue(virtualNetwork);
                    if (virtualNetwork != null) {
                        VirtualNetworkService.getInstance().applyNetwork(virtualNetwork.getNetworkId(), virtualNetwork.getCallName());
                    }
                    return;
                }
                if (message.getMsgType() == ZangiMessage.MessageType.NETWORK_LEAVE) {
                    getAccountService().clearNetworks();
                    Identity.instance.getVirtualNetworkLiveData().postValue(null);
                    return;
                }
                if (message.getMsgType() == ZangiMessage.MessageType.NETWORK_KICK || zc.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE || message.getMsgType() == ZangiMessage.MessageType.NETWORK_DELETE) {
                    getAccountService().clearNetworks();
                    Identity.instance.getVirtualNetworkLiveData().postValue(null);
                    listener.onSyncRequested();
                    return;
                }
                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    zc.setMsgType("FAKE");
                }

                if (message.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                    return;
                }
                if (message.getMsgType().equals(ZangiMessage.MessageType.MSG_TYPE_BALANCE)) {
                    String msgFrom = message.getFrom();
                    if (!msgFrom.contains("+")) {
                        msgFrom = "+" + msgFrom;
                    }
                    String msg = message.getMsgInfo();
                    String formatedStr = String.format(context3.getString(StringResources.received), msg, msgFrom);
                    message.setMsg(formatedStr);
                }

                if (message.getMsgType().equals(ZangiMessage.MessageType.ENCRYPT_INFO)) {
                    ZangiMessage checkMessage = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                    if (checkMessage != null) {
                        sendDeliveryReport(zc);
                        return;
                    }

                    AppLogger.logInfo(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + false);
                    message.setIncoming(true);
                    prepareMessage(message, CryptType.DO_NOT_DECRYPT);

                    ZangiMessage dbMessage = getAccountService().getMessageByIdFlag(message.getMsg(), true);
                    if (dbMessage != null) {
                        AppLogger.logError(TAG, "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ENCRYPT_INFO  MSG_ID = " + message.getMsgId() + " MESSAGE = " + message.getMsg() + " CRYPTINFO = " + dbMessage.getCryptInfo());
                        String msgInfo = message.getMsgInfo();
                        if (msgInfo != null) {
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
                                                sendFileMessage(dbMessage);
                                            } else {
                                                sendMessage(dbMessage);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        sendDeliveryReport(zc);
                        return;
                    }
                    sendDeliveryReport(zc);
                    return;

                }
                boolean isGroup = ZangiMessage.MessageBaseType.GROUP_CHAT.equals(message.getBaseType());
                String fromNumber = PhoneUtils.stripDomain(message.getFrom());

                ZangiMessage existMessage = getAccountService().getMessageByIdFlag(message.getMsgId(), true);
                boolean isNotification = false;
                if (existMessage != null) {
                    if (existMessage.isFileMessage() && existMessage.getCryptInfo() == CryptType.BAD_FILE_DECRYPT) {

                    } else {
                        return;
                    }
                }

                if (SystemServiceManager.INSTANCE.isDeviceScreenOn() && !Engine.getInstance().isBackgroundMode() && !paused && !CallSession.hasActiveCall()) {
                    isNotification = false;
                } else {
                    isNotification = true;
                }
                if (!isNotification) {
                    if (!message.getFrom().equals(getCurrentConversationJid())) {
                        isNotification = true;
                    }
                }

                if (message.isFileMessage()) {
                    String extra = fromNumber + "/" + message.getMsgId();
                    message.setExtra(extra);
                }

                AppLogger.logInfo(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);

                message.setIncoming(true);

                boolean isNeedToResetE2E = false;
                TreeMap<MessageField, Object> decryptedMessage = null;
                if (AppConstants.isEncryptionEnabled && AppConstants.isFirstLaunch) {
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
                if (existMessage != null) {
                    if (existMessage.isFileMessage()) {
                        if (NetworkInfoProvider.isLowDataUsageEnabled() && !existMessage.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                            onTransferFailed(existMessage);
                            AppLogger.logError(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                        } else {
                            boolean isNotEnoughFreeSpace = hasEnoughFreeSpace(context3, message);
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

                if (message.getRepId() != null && !message.getRepId().isEmpty()) {
                    ZangiMessage messageR = getAccountService().getMessageById(message.getRepId());
                    if (messageR != null) {
                        ZangiMessage fmessage = copyAsReply(messageR);
                        getAccountService().updateMessage(fmessage);
                        message.setReplyMessage(fmessage);
                        message.setRepId(fmessage.getMsgId());
                    }
                }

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

                        ZangiMessage lastMessage = getAccountService().getLastMessage(conv.getConversationJid());
                        if (lastMessage != null && lastMessage.getMsgId().equals(message.getRel())) {
                            notifyChatUpdated(lastMessage);
                        }

                        return;
                    }

                }

                switch (message.getMsgType()) {
                    case IMAGE:
                    case VIDEO:
                        String duration = createLiveDuration(message.getMsgId());
                        message.setLiveDuration(duration);
                        break;
                    case VOICE:
                        if (message.getMsgInfo().getBytes().length < 2) {
                            message.setByteData(PhoneUtils.createEmptyBytes());
                        } else {
                            message.setByteData(PhoneUtils.parseJsonBytes(message.getMsgInfo()));
                        }
                        String voiceDuration = createLiveDuration(message.getMsgId());

                        message.setLiveDuration(voiceDuration);
                        break;
                    case CONTACT:
                        if (message.getContactMessageInfo() != null && message.getContactMessageInfo().size() > 0) {
                            String notSavedNumber = "";
                            for (int i = 0; i < message.getContactMessageInfo().size(); i++) {
                                if (!message.getContactMessageInfo().get(i).getZangi()) {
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
                            if (Engine.getInstance().getServicesR().findContactByNumber(notSavedNumber) == null && notSavedNumber != null && msg != null && !msg.equals("")) {
                                Engine.getInstance().getServicesN().saveContactName(notSavedNumber, msg);
                                Engine.getInstance().getServicesN().requestContactProfile(notSavedNumber);
                            }
                        }
                        break;
                    case FILE:
                        if ((message.getMsg() == null || message.getMsg().equals("")) && message.getZangiFileInfo() != null) {
                            String file = message.getZangiFileInfo().getFileName();
                            message.setMsg(file);
                        }
                        break;
                    default:
                        break;
                }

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

                ZangiMessage zc1 = prepareMessage(message, CryptType.NEED_TO_DECRYPT);

                if (zc1 == null) {
                    AppLogger.logError(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                }

                ZangiMessage messageGroup = processGroupMessage(message);
                ZangiMessage finalMessageGroup = messageGroup;

                MsgNotification not = new MsgNotification();
                String displayNumber = messageGroup.getFrom().equalsIgnoreCase("15550100100") ? "Example Support" : PhoneUtils.toInternationalNumber(messageGroup.getFrom());

                ZangiContact contact = null;
                if (getConnectionService() != null) {
                    contact = getConnectionService().getContactByNumber(displayNumber);
                    if (contact == null) {
                        contact = getConnectionService().getContactByEmail(messageGroup.getEmail());
                    }
                }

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
                    if (NumberUtils.toLong(displayNumber, -1L) == -1L) {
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

                switch (messageGroup.getMsgTypeOrdinal()) {
                    case 1:
                    case 19:
                        if (messageGroup.isGif()) {
                            not.setMessage(context3.getString(StringResources.send_gif_message));
                        } else {
                            not.setMessage(context3.getString(StringResources.send_image_message));
                        }

                        break;
                    case 20:
                    case 2:
                        not.setMessage(context3.getString(StringResources.send_video_message));
                        break;
                    case 4:
                        not.setMessage(context3.getString(StringResources.send_audio_message));
                        break;
                    case 25:
                        not.setMessage(context3.getString(StringResources.contact_message));
                        break;
                    case 5:
                        not.setMessage(context3.getString(StringResources.send_sticker));
                        break;
                    case 6:
                        not.setMessage(context3.getString(StringResources.send_file_message));
                        break;
                    case 3:
                        not.setMessage(context3.getString(StringResources.send_location_message));
                        break;
                    default:
                        break;
                }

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
                    if (!NumberUtils.isEmpty(messageGroup.getMsgInfo())) {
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
                    switch (copy.getMsgType().ordinal()) {
                        case 6:
                            break;
                        case 2:
                        case 1:
                            if (!exists) {
                                if (!NumberUtils.isEmpty(messageGroup.getMsgInfo())) {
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
                    if (NetworkInfoProvider.isLowDataUsageEnabled() && !copy.getMsgType().equals(ZangiMessage.MessageType.VOICE)) {
                        onTransferFailed(copy);
                        AppLogger.logError(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                    } else {
                        boolean isNotEnoughFreeSpace = hasEnoughFreeSpace(context3, messageGroup);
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

                BadgeManager.INSTANCE.refresh();
                listener.onNotification(not, messageGroup);

                break;

        }
    }
}
