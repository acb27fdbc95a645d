package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import com.zalrebex.AppResources;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.config.UrlType;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.interfaces.ChatServiceCallback;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.MessageService;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ChatMessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChatMessageService extends ServiceBase implements ChatServiceCallback, MessageService {
    private final static String TAG= ChatMessageService.class.getCanonicalName();
    private Context context3;

   

    private com.zalrebex.zangi.core.services.DatabaseService conversationService;



    private interface Marker {};

    private TransferManager<ZangiMessage, String> messageQueue;
    private TransferManager<Conversation, Long> conversationQueue;


    @Override
    public void uploadGroupAvatar(final Conversation conversation, final boolean thumbnail) {

        final ZangiGroup group = conversation.getZangiGroup();
        // The pending avatar change is saved before the upload starts, so it stays marked if the
        // transfer fails; onError does not clear it.
        group.addChangeGroupAvatarState();
        conversationService.updateGroup(group);

        AppLogger.logInfo(TAG, "uploading group avatars");


        conversationQueue.upload(conversation,  new TransferListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancel(int transferId) {

            }


            @Override
             public void onComplete(int transferId, String filePath) {
                AppLogger.logInfo("GROUP_CHAT_AVATAR_UPLOAD_LISTENER","uploading group avatars file path ===== " +filePath );
                // The path suffix tells the avatar file apart from other uploaded files; other
                // files are ignored.
                if(filePath.endsWith("avatar.png") || filePath.endsWith("avatar")){
                    	// On a thumbnail upload only the size is set to 100. The change-avatar
                    	// state is kept, and no change message is sent until the full image
                    	// finishes.
                    	if(thumbnail){
                        conversation.getZangiGroup().setAvatarSize(100);
                    }else {
                        AppLogger.logInfo(TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                        conversation.getZangiGroup().removeChangeGroupAvatarState();
                        conversationService.updateGroupAvatar(conversation.getZangiGroup());
                        sendGroupAvatarChange(conversation, conversation.getZangiGroup());
                    }
                }

            }

            @Override
            public void onProgress(int transferId) {

            }

            @Override
            public void onError(int transferId, long errorCode) {

            }
        }, 0);

       
    }

    public void downloadGroupAvatar(final Conversation conversation) {
        conversationQueue.download(conversation, new TransferListener() {


            @Override
            public void onStart() {

            }

            @Override
            public void onCancel(int transferId) {

            }

            @Override
            public void onComplete(int transferId, String filePath) {
                // Downloaded files are routed by their name ending: avatar files notify avatar
                // listeners, image files notify image listeners, and other files are ignored.
                if(filePath.endsWith("avatar.png") || filePath.endsWith("avatar")){
                    notifyAvatarChanged(conversation);
                }else if(filePath.endsWith("image.png") || filePath.endsWith("image")){
                    notifyImageChanged(conversation);
                }
            }

            @Override
            public void onProgress(int transferId) {

            }

            @Override
            public void onError(int transferId, long errorCode) {

            }
        });



    }






    private void sendRoomIntent(Conversation conversation,String action){
        Intent intent = new Intent(action);
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        context3.sendBroadcast(intent);
    }

    private void notifyAvatarChanged(Conversation conversation) {
        Engine.getInstance().getCallback().onAvatarChanged(conversation.getConversationJid());
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        Notifications.instance.postNotification(Notifications.NotificationId.GROUP_AVATAR_CHANGED, intent);
    }
    private void notifyImageChanged(Conversation conversation) {
        Intent intent = new Intent();
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", conversation.getConversationJid());
        Notifications.instance.postNotification(Notifications.NotificationId.GROUP_IMAGE_CHANGED, intent);
    }

    private void sendRoomAction(String roomId,String action){
        Intent intent = new Intent(action);
        intent.putExtra("com.pcglobalco.bingotelapp.GROUP_CHAT_ROOMID", roomId);
        // The room id is sent both as the room id and as the jid.
        intent.putExtra("com.pcglobalco.bingotelapp.c_jid", roomId);
        context3.sendBroadcast(intent);
    }


  private   ZangiMessage processGroupMessage(ZangiMessage message){
        if (message.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            message.getFrom();
            String conversationJid = message.getChat();
            // This is a substring test on the sender, so any sender whose address contains the
            // username counts as this user.
            boolean fromMyself = message.getFrom().contains(getUsername());
            // The conversation is dereferenced without a null check, so a group message for an
            // unknown jid throws here.
            Conversation conversation = conversationService.getConversationByJid(conversationJid);
            String filedName = conversation.getZangiGroup().getFiledName();
            // A group with no name is marked INFO_NEEDED and saved before group info is requested,
            // so the flag survives if the request does not complete.
            if (filedName == null || filedName.equals("")) {
                ZangiGroup group = conversation.getZangiGroup();
                AppLogger.logInfo(TAG, "Group INFO needed gr_name=" +group.getFiledUid());
                group.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                conversationService.updateGroup(group);
                sendGroupInfo(conversation);
            }
            // When this user left (type 9), the leave broadcast and title update happen first. If
            // at most one member remains, processing stops here and the message text is not
            // rewritten.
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

            // The sender is looked up first as a contact by number, then by the external id of a
            // "+"-prefixed number record. If neither matches, profile names are used, then the
            // message email, then the number without the URL prefix.
            ZangiContact contact = Engine.getInstance().getContactService().getContactByNumber(message.getFrom());
            if (contact == null) {
                ZangiNumber number = Engine.getInstance().getNumberService().getNumber("+" + message.getFrom());
                if (number != null && number.getContactExtId() > 0) {
                    contact = Engine.getInstance().getContactService().getContactByExtId(number.getContactExtId());
                }
            }
            String name = "";
            String email = "";
            // set when the member named in the message info is the current user
            boolean targetIsMe = false;
            if (contact != null) {
                name = contact.getDisplayName();
            } else {
                Profile profile = Engine.getInstance().getAccountService().getProfile(message.getFrom());
                if (profile != null) {
                    // Both names must be non-empty to be joined; a last name alone is ignored.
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
            // For type 8 the info may be "number|email". An email after the bar is preferred for
            // the contact lookup, otherwise the first field is looked up as a number.
            if (message.getMsgTypeOrdinal() == 8) {
                String[] first = message.getMsgInfo().split("\\|");
                if (first.length > 1) {
                    newContact = Engine.getInstance().getContactService().getContactByEmail(first[1]);
                } else {
                    newContact = Engine.getInstance().getContactService().getContactByNumber(first[0]);
                }
                if (newContact != null) {
                    // This assumes a matched contact has at least one number; an empty list
                    // throws.
                    ZangiNumber newNumber = newContact.getNumbers().get(0);
                    if (TextUtils.isEmpty(newNumber.getEmail())) {
                        email = newContact.getDisplayName();
                        // targetIsMe stays false whenever a contact matches, even if it is this
                        // user.
                        targetIsMe = false;
                    } else {
                        email = String.valueOf(newNumber.getEmail());
                        targetIsMe = false;
                    }
                } else {
                    String[] tmp = message.getMsgInfo().split("\\|");
                    if (tmp.length > 1) {
                        email = tmp[1];
                        // With no contact, the target counts as this user when the first field or
                        // the "+"-prefixed number contains the username.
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

            if (message.getMsgTypeOrdinal() == 9) {
                if (!fromMyself) {
                    // Removal builds a member from the whole info string with role ADMIN. Whether
                    // that matches a member stored with another role depends on ChatMember
                    // equality.
                    conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
                    if (message.getMsgInfo().contains(Identity.instance.getUsername())) {
                        // The LEAVED state is set when the removed member's info contains the
                        // current username.
                        conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                    }
                    conversationService.updateGroup(conversation.getZangiGroup());
                }
                AppLogger.logInfo(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
                String msg;
                if (fromMyself) {
                    msg = context3.getString(AppResources.StringResources.member_you_left);
                } else {
                    msg = String.format(context3.getString(AppResources.StringResources.member_left), name);
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
                if (mediaScanner!=null)mediaScanner.updateConversationTitle(conversation, "com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                sendRoomIntent(conversation,"com.pcglobalco.bingotelapp.GROUP_CHAT_LEAVE_ROOM");
                RoomManager.INSTANCE.membersChanged(conversation);
            } else if (message.getMsgTypeOrdinal() == 8) {
                // When this user appears in the join info and the account does not yet hold the
                // group, a separate type 7 notification is raised first.
                if (message.getMsgInfo().contains(getUsername()) && !getAccountService().hasGroup(conversation.getConversationJid())) {
                    sendGroupNotification(message,conversation.getConversationJid(),7);
                }
                if (!fromMyself) {
                    // A join from someone else clears LEAVED and DELETED on a kicked conversation,
                    // passing false to each removal.
                    if (conversation.isKicked()) {
                        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
                    }
                    MemberRole role = MemberRole.ADMIN;
                    // New members get ADMIN only when the conversation is ALL_ADMIN, otherwise
                    // MEMBER.
                    if (conversation.getAdminState() != AdminState.ALL_ADMIN) {
                        role = MemberRole.MEMBER;
                    }

                    // Only an exact match of the info with the username fetches the avatar, unlike
                    // the substring tests elsewhere.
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
                    msg = String.format(context3.getString(AppResources.StringResources.member_you_added), email);
                } else {
                    if (targetIsMe) {
                        msg = String.format(context3.getString(AppResources.StringResources.member_added_you), name);
                        // Group info is requested again when another member added this user.
                        sendGroupInfo(conversation);
                    } else {
                        String member_added = context3.getString(AppResources.StringResources.member_added);
                        msg = String.format(member_added, name, email);
                    }
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
            } else if (message.getMsgTypeOrdinal() == 12) {
                if (!fromMyself) {
                    // For type 12 the info is taken as the new group name. It is applied only when
                    // someone else renamed the group.
                    conversation.getZangiGroup().setFiledName(message.getMsgInfo());
                    conversationService.updateGroup(conversation.getZangiGroup());
                }
                AppLogger.logInfo(TAG, "Group CHANGE_ROOM grid=" + conversation.getZangiGroup().getFiledUid());
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
                Notifications.instance.postNotification(Notifications.NotificationId.GROUP_CHANGED, conversation);
                // When no avatar file exists, avatar listeners are still notified after a rename.
                if (!conversation.isGroupAvatarExist()) {
                    notifyAvatarChanged(conversation);
                }
            } else if (message.getMsgTypeOrdinal() == 11) {
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
                if (!fromMyself) {
                    // The local avatar is dropped and listeners told before the new one is
                    // downloaded, so the view can show the empty state in between.
                    conversation.removeGroupAvatar();
                    notifyAvatarChanged(conversation);
                    downloadGroupAvatar(conversation);

                }
                AppLogger.logInfo(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + conversation.getZangiGroup().getFiledName());
                String msg;
                if (fromMyself) {
                    msg = context3.getString(AppResources.StringResources.you_changed_avatar);
                } else {
                    String changed_avatar = context3.getString(AppResources.StringResources.member_changed_avatar);
                    msg = String.format(changed_avatar, name);
                }
                message.setMsg(msg);
                conversationService.updateMessage(message);
            } else if (message.getMsgTypeOrdinal() == 13) {
                if (!fromMyself) {

                    // For type 13 the kick removes the member locally only when someone else sent
                    // it; a self-sent kick only gets its text rewritten.
                    conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
                    if (message.getMsgInfo().contains(Identity.instance.getUsername())) {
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
                    newContact = Engine.getInstance().getContactService().getContactByEmail(first[1]);
                } else {
                    newContact = Engine.getInstance().getContactService().getContactByNumber(first[0]);
                }

                String removedMemberEmail;

                if (newContact != null) {
                    // A matched contact's name is shown; otherwise the email or the "+"-prefixed
                    // number is shown.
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
                    msg = String.format(context3.getString(AppResources.StringResources.member_you_kicked), removedMemberEmail);
                } else if (targetIsMe){
                    msg = String.format(context3.getString(AppResources.StringResources.member_kicked_you), name);
                } else {
                    msg = String.format(context3.getString(AppResources.StringResources.member_kicked),name, removedMemberEmail);
                }

                message.setMsg(msg);
                conversationService.updateMessage(message);
                RoomManager.INSTANCE.membersChanged(conversation);
            } else {
                // Any other group message type revives a kicked conversation by clearing LEAVED
                // and DELETED, passing true to each removal.
                if (conversation.isKicked()) {
                    conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
                    conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
                }
            }

        }
        return  message;
    }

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
        // Only type 7 takes its time from the group id; other types keep the time of the source
        // message.
        if (msgType == 7) {
            time = extractTimestamp(conversationJid, -1L);
        }
        msg.setMsgTypeByInt(msgType);
        msg.setTime(time);
        // The id is built from the time, so two notifications with the same time get the same id.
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
        // With no conversation the role is null, so the listener is still notified; only the OWNER
        // role suppresses it.
        MemberRole memberRole = conversation != null ? conversation.getMemberType(Identity.instance.getUsername()) : null;
        if (memberRole != MemberRole.OWNER) {
            listener.onNotification(msgNotification, msg);
        }
    }

    // Group ids carry a leading timestamp; one longer than the current time is cut by its last five digits.
    private static long extractTimestamp(String conversationJid, long timestamp) {
        // A null or empty jid returns the passed fallback unchanged; sendGroupNotification passes
        // -1.
        if (conversationJid != null && !TextUtils.isEmpty(conversationJid)) {
            // Every "gid" in the jid is removed, not only a leading one, before the prefix is
            // read.
            String groupId = conversationJid.replace("gid", "");
            // The part before the first "-" is parsed as the timestamp. With no "-", indexOf
            // returns -1 and substring throws, and a non-numeric prefix makes parseLong throw.
            String timestampStr = groupId.substring(0, groupId.indexOf("-"));
            timestamp = Long.parseLong(timestampStr);
            String currentTime = String.valueOf(System.currentTimeMillis());
            if (timestampStr.length() > currentTime.length()) {
                // Ids whose numeric prefix has more digits than the current millisecond clock are
                // cut by their last five digits before parsing. A 16-digit prefix such as
                // 1234567890123456 becomes 12345678901.
                timestamp = Long.parseLong(timestampStr.substring(0, timestampStr.length() - 5));
            }
        }
        return timestamp;
    }

    public enum TransferState {
        COMPRESSING,COMPRESSED,UPLOADING,DOWNLOADING,UPLOADED,DOWNLOADED,COMPRESS_FAILED,DOWNLOAD_FAILED,UPLOAD_FAILED;
    }

    HashMap<String,byte[]> fileBytesCache=new HashMap<>();
    HashMap<String,String> stringCache=new HashMap<>();
    MessageManager mediaScanner;
    ChatEventListener listener;

    private AtomicBoolean running = new AtomicBoolean(false);
    private boolean paused = false;

    /**
     * Connects on construction, scans one file once connected, and disconnects when the scan
     * completes.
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
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }
    }


    /**
     * Forwards chat events to the owning service.
     */
    static class MessageEventListener implements ChatMessageCallback {

        private final ChatMessageService service;

        private MessageEventListener(ChatMessageService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent messageEvent) {
            service.handleEvent(messageEvent);
        }
    }
}
