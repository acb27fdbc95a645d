package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.ZlMessageType;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.listeners.ChatEventListener;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroup.GroupState;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.Notifications.NotificationId;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements
        ChatEventListener, MessageService {

    private static final String TAG = ChatMessageService.class
            .getCanonicalName();
    MessageListener listener;
    HashMap<String, byte[]> fileBytesCache = new HashMap<String, byte[]>();
    HashMap<String, String> stringCache = new HashMap<String, String>();
    private AtomicBoolean running = new AtomicBoolean(false);
    private boolean paused = false;
    private DatabaseService conversationService;

    private ObjectMapper jsonMapper;
    MessageManager mediaScanner;

    /**
     * Forwards chat callbacks to the owning service's handleEvent.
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
     * Scans one file with the system media scanner. It connects on construction, starts the scan
     * once connected, and disconnects when the scan completes, so each instance handles a single
     * file.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private File file;
        private MediaScannerConnection scanner;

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
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }

    public enum TransferState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED
    }

    /**
     * Parses the payload as a group-chat JSON and applies it to the local conversation for that
     * room. Any exception, including a parse failure, is logged and swallowed here, so callers
     * never see the declared IOException from this method.
     */
    private void processGroupEvent(MessageEvent messageEvent)
            throws IOException {

        try {

            ZangiGroupChatJson gc = jsonMapper.readValue(messageEvent.getMessage(),
                    new TypeReference<ZangiGroupChatJson>() {
                    });

            Conversation conversation = conversationService.getConversation(gc
                    .getRoomUid());

            AppLogger.logInfoParts("GROUP ",
                    "processGroupInst, getInstMessageType ",
                    messageEvent.getInstMessageType().name(), ", messageEvent.getMessage()", messageEvent.getMessage());

            // CREATE_INFO is checked before the null/kicked guard below, because it is the only
            // event allowed to create the conversation when none exists yet.
            if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CREATE_INFO)) {
                // No local conversation yet: create it from the room uid, fill it from the payload
                // without posting a change notification, then fetch the avatar.
                if (conversation == null) {
                    conversation = getAccountService()
                            .createGroupConversation(gc.getRoomUid());
                    updateGroupInfo(gc, conversation, false);
                    downloadGroupAvatar(conversation);
                } else {
                    // The conversation already exists, so only the pending GROUP_CREATED flag is
                    // cleared and the conversation and group rows are rewritten.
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




                // This runs on both branches above, so a local "group created" entry is added even
                // when the conversation already existed.
                sendGroupCreatedMessage(gc.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
                Notifications.instance.postNotification(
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
                    // The group state is only persisted when the conversation update reports
                    // success.
                    if (conversationService
                            .updateConversation(conversation)) {
                        conversationService
                                .updateGroupState(filedGroup);
                    }
                }
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_INFO)) {
                // Only INFO posts GROUP_CHANGED from inside updateGroupInfo. The role and member
                // branches below pass false and answer the pending RoomManager request instead.
                updateGroupInfo(gc, conversation, true);
                RoomManager.INSTANCE.infoChanged(conversation);
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CHANGE_ROLE_ALL)) {
                updateGroupInfo(gc, conversation, false);
                RoomManager.INSTANCE.response(conversation, GroupCommand.CHANGE_ROLE_ALL, gc.getRequestId());
            } else if (messageEvent.getInstMessageType().equals(
                    ZlMessageType.ZLChatGroup_CHANGE_ROLE_LEAVE)) {
                // Marks the group as left locally and adds a LEAVE_ROOM entry from the current
                // user. The pending request is answered as CHANGE_ROLE_ALL.
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);

                conversationService.updateGroup(conversation.getZangiGroup());


                sendLeaveRoomMessage(gc.getRoomUid(), Identity.instance.getUsername(), Identity.instance.getEmail());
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
                // Clears the owner list on the parsed payload. After this, only the room uid and
                // request id are read from it.
                ArrayList<ChatMember> members = new ArrayList<ChatMember>();
                gc.setOwners(members);

                // The group is marked DELETED and persisted before the local entry, the
                // RoomManager response and the broadcasts, so listeners already see the new state.
                conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);

                conversationService.updateGroup(conversation.getZangiGroup());

                sendGroupDeletedMessage(gc.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
                RoomManager.INSTANCE.response(conversation, GroupCommand.DELETE, gc.getRequestId());
                if (mediaScanner != null) {
                    mediaScanner.notifyRoomAction(conversation,
                            "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                }
                sendRoomIntent(conversation,
                        "com.pcglobalco.bingotelapp.GROUP_CHAT_KICK_USER");
                Notifications.instance.postNotification(
                        NotificationId.GROUP_KICK, conversation);
                Notifications.instance.postNotification(
                        NotificationId.GROUP_CHANGED, conversation);
            }
        } catch (Exception e) {
            AppLogger.logError("GROUP ",
                    "ERROR - > processGroupInst, getInstMessageType "+messageEvent.getMessage());
            AppLogger.logError("GROUP ",
                    "ERROR - > error message "+e.getMessage());
        }
    }

    /**
     * Builds a local incoming, already delivered and seen group entry that is handed to
     * sendGroupNotification. The id is "msgId" plus the current millis, for example "msgId1234"
     * when the time is 1234.
     */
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

    /**
     * Same shape as sendGroupCreatedMessage, with type GROUP_DELETED and its own notification
     * code.
     */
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

    /**
     * Same shape as sendGroupCreatedMessage, with type LEAVE_ROOM and its own notification code.
     */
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
     * Rebuilds the group from the payload and stores it only if the database update succeeds. It
     * does nothing when the conversation or its jid is null.
     */
    private void updateGroupInfo(ZangiGroupChatJson fgc,
                                 Conversation conversation, Boolean isSendGroupChangedNotification) {
        if (conversation == null|| conversation.getConversationJid() == null) {
            return;
        }
        String groupName = conversation.getConversationGroupName();
        // The new group takes its sync profile, state set and id from the current conversation, so
        // local flags and the row identity are kept.
        ZangiGroup filedGroup = new ZangiGroup(fgc);
        filedGroup.setSyncProfile(conversation.getConversationSyncProfile());
        filedGroup.removeFromStateSet(GroupState.INFO_NEEDED);
        filedGroup.setStateInt(conversation.getZangiGroup().getStateSet());
        filedGroup.setFiledId(conversation.getGroupId());
        // The member configuration is keyed by the conversation jid. When none exists, an empty
        // one is inserted first, so the update below always has a row to write.
        MemberConfiguration mc = MemberConfigurationDao.instance.getMemberConfigurationByGroupId(conversation.getConversationJid());
        if (mc == null) {
            mc = new MemberConfiguration();
            MemberConfigurationDao.instance.insertMemberConfiguration(mc, conversation.getConversationJid());
        }
        mc.setAdminState(AdminState.Companion.valueOf(fgc.getAllAdmins()));
        mc.setAddMember(MemberConfigeState.Companion.valueOf(fgc.getMemberAddMember()));
        mc.setEditName(MemberConfigeState.Companion.valueOf(fgc.getMemberEditName()));
        mc.setEditPhoto(MemberConfigeState.Companion.valueOf(fgc.getMemberEditAvatar()));
        mc.setConversationId(conversation.getConversationJid());
        filedGroup.setConfiguration(mc);
        MemberConfigurationDao.instance.updateMemberConfiguration(mc);

        AppLogger.logInfo(TAG, "Group INFO RECEIVED needed gr_name="
                + filedGroup.getFiledName());
        // If the current user is not in the payload's member list, the user is out of the group. A
        // non-empty name means the user left (LEAVED); an empty or null name means the group was
        // deleted.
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
                Notifications.instance.postNotification(
                        NotificationId.GROUP_CHANGED, conversation);
                // The avatar-changed notification fires only when the group has no avatar of its
                // own and the name differs from the one read before the update.
                if (!conversation.isGroupAvatarExist() && !conversation.getConversationGroupName().equals(groupName)) {
                    notifyAvatarChanged(conversation);
                }
            }
        }
    }

    /**
     * Clears a pending group state flag once the matching event arrives. Every case except
     * CHANGE_ROLE expects a local conversation for the room uid. A missing one throws a
     * NullPointerException to the caller, since nothing here catches it.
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
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                // The flag is removed in memory and then only the state column is written.
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.GROUP_CREATED);
                    conversationService.updateGroupState(filedGroup);
                }
                break;
            case ZLChatGroup_INVITE:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_ADDED);
                    conversationService.updateGroupState(filedGroup);
                }
                break;
            case ZLChatGroup_JOIN:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_ADDED);
                    conversationService.updateGroupState(filedGroup);
                }
                break;
            case ZLChatGroup_LEAVE:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.MEMBER_REMOVED);
                    conversationService.updateGroupState(filedGroup);
                }

                break;
            case ZLChatGroup_CHANGE_GROUP_AVATAR:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeChangeGroupAvatarState();
                    conversationService.updateGroupState(filedGroup);
                }
                break;
            case ZLChatGroup_CHANGENAME:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                filedGroup = conversation.getZangiGroup();
                if (filedGroup != null) {
                    filedGroup.removeFromStateSet(GroupState.NAME_CHANGED);
                    conversationService.updateGroupState(filedGroup);
                }
                break;
            case ZLChatGroup_KICK:
                fgc = jsonMapper.readValue(messageEvent.getMessage(),
                        new TypeReference<ZangiGroupChatJson>() {
                        });
                conversation = conversationService.getConversation(fgc
                        .getRoomUid());
                // Unlike the other cases, the group is not null-checked before its members are
                // read.
                filedGroup = conversation.getZangiGroup();

                List<ChatMember> allMembers = filedGroup.getAllMembers();
                // Only members whose role is DELETED are removed from storage. The others are left
                // as they are.
                for (ChatMember member : allMembers) {
                    if (member.getMemberType() == MemberRole.DELETED) {
                        conversationService.deleteMember(member);
                    }
                }

                break;
            case ZLChatGroup_CHANGE_ROLE:
                // Posted with a null payload; receivers cannot get the conversation from this
                // notification.
                Notifications.instance.postNotification(NotificationId.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a group control message about removing a member. From is the user's email when set,
     * otherwise the username.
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
        // Control messages go out unencrypted so they can be read as group state changes.
        encryptMessage(chatMsg, CryptType.DO_NOT_ENCRYPT);
        sendMessage(chatMsg);
        // The message is sent first and then reported as updated, so local listeners see it after
        // it has been queued.
        onMessageUpdated(chatMsg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendKickMember, msg ", chatMsg.toString());

    }

    /**
     * Same layout as sendKickMemberMessage, but with its own type code for adding a member.
     */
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
     * Announces that the current user is leaving. msgInfo describes the user, not a member: the
     * stripped username, plus "|email" when an email is set.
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
        sendMessage(chatMsg);
        onMessageUpdated(chatMsg);

        AppLogger.logInfoParts("GROUP_SENDING ", "sendLeaveGroup, msg ", chatMsg.toString());
    }

    /**
     * msgInfo carries the new group name taken from the given group. The destination still comes
     * from the conversation's current group uid.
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

}
