/*
 * Models one chat message and moves it between three forms: the JSON map of an incoming packet
 * (string constructor), a database row (Cursor constructor) and an outgoing packet (toJson). The
 * msgInfo string backs three lazily parsed caches: file details, contact cards and system-event
 * details. Related rows such as message info, live duration and the replied-to message come
 * through DAOs, either when the row is read or on the first getter call when only a row id was
 * read. Local file, thumbnail and temp paths are built from ChatDataService directories plus
 * msgId, rel or extra. getFilePath writes its result back into filePath, so later calls and
 * toString see that stored value.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.MediaItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as a MediaItem whose getType always reports ZANGI_MESSAGE, and sorts by compareTo on time
 * and then msgId. Fields marked JsonIgnore stay local; the other fields and getters can reach
 * Jackson.
 */
public class ZangiMessage implements MediaItem, Serializable, Comparable<ZangiMessage> {
    private static final String TAG = "ZangiMessage";
    /**
     * Shape codes 0 to 2 for the aspectRatio field, which stays -1 until a thumbnail step stores
     * the value returned by MediaFileUtils.getBitmapOrientation.
     */
    @JsonIgnore
    public static final int SQUARE = 2;
    @JsonIgnore
    public static final int HORIZONTAL = 1;
    @JsonIgnore
    public static final int VERTICAL = 0;

    private String msgId;
    private String from;
    private String to;
    private String email;
    private String firstName;
    private String lastName;
    private String avatarHash;
    private ZangiNumber number;
    private Long time;
    /**
     * Starts as an empty string, but the JSON constructor can set it to null when the packet has
     * no "msg" key.
     */
    private String msg = "";
    private String alias = "";
    /**
     * Defaults to TXT; both the JSON constructor and getMsgTypeOrdinal fall back to TXT when no
     * type can be resolved.
     */
    private MessageType msgType = MessageType.TXT;
    private String msgInfo;
    private long fileSize;
    private boolean internal;
    private String ext = "";
    private String e2e;
    private ZangiGroup zGroup;
    private int isE2ESupport;
    /**
     * A value of -1 means unset, and toJson leaves the key out. toJson sets it to 1 whenever it
     * sends an encrypted text, info or remote path.
     */
    private int isExistKey = -1;
    private String encryptMessage;
    private int resendCount;
    private boolean reset;
    private String rel;
    private byte[] encryptThumbnailData;
    private String encryptMessageInfo;
    private String encryptFileRemotePath;
    /**
     * Has no initializer in this class. toJson puts an entry here when a profile sync is pending,
     * so the map has to be assigned before toJson runs on such a message.
     */
    HashMap<String, String> sincProfileMaps;
    /**
     * Filled from the cursor only for outgoing rows. When it is empty, getFilePath builds it from
     * the files directory and stores it.
     */
    @JsonIgnore
    private String filePath;

    @JsonIgnore
    private String fileDescription;

    @JsonIgnore
    private boolean incoming;

    @JsonIgnore
    private boolean isGroup;

    private boolean isPersonal;

    /**
     * getFileRemotePath returns extra when this field is null or empty.
     */
    protected String fileRemotePath;

    private boolean blocked;

    /**
     * A boxed Boolean defaulting to false; toJson writes it as the string "true" or "false".
     */
    private Boolean outgoingSMS = false;

    /**
     * Holds the row's "extra" column. For outgoing rows that column also supplies filePath, and
     * for GIFs it names both the gif path and the thumbnail file.
     */
    @JsonIgnore
    private String extra;
    @JsonIgnore
    private String timeString;

    @JsonIgnore
    private long id;

    @JsonIgnore
    private long convId;

    @JsonIgnore
    private String chat;

    @JsonIgnore
    private boolean unread;

    @JsonIgnore
    private boolean seen;

    @JsonIgnore
    private boolean seenDelivered;

    @JsonIgnore
    private boolean delivered;

    @JsonIgnore
    private int fileDuration;

    /**
     * Holds one of the STATUS_* codes below. Negative values mean pending or failed, and zero or
     * higher means delivery progress.
     */
    private int status;

    @JsonIgnore
    private int fileHeight;

    @JsonIgnore
    private int fileWeight;

    @JsonIgnore
    private byte[] img;

    @JsonIgnore
    private boolean showDate;

    @JsonIgnore
    private boolean isFirstInGroup;

    /**
     * Each MESSAGE_TYPE_* and room constant equals a MessageType ordinal, so it can be compared
     * with getMsgTypeOrdinal. Reordering the enum changes all of them.
     */
    public static final int MESSAGE_TYPE_STRICT_INCREMENT = 100;
    public static final int MESSAGE_TYPE_TEXT = MessageType.TXT.ordinal();
    public static final int MESSAGE_TYPE_IMAGE = MessageType.IMAGE.ordinal();
    public static final int MESSAGE_TYPE_VIDEO = MessageType.VIDEO.ordinal();
    public static final int MESSAGE_TYPE_LOCATION = MessageType.LOCATION.ordinal();
    public static final int MESSAGE_TYPE_VOICE = MessageType.VOICE.ordinal();
    public static final int MESSAGE_TYPE_STICKER = MessageType.STICKER.ordinal();
    public static final int MESSAGE_TYPE_FILE = MessageType.FILE.ordinal();

    public static final int GROUP_CREATE = MessageType.GROUP_CREATE.ordinal();
    public static final int JOIN_ROOM = MessageType.JOIN_ROOM.ordinal();
    public static final int LEAVE_ROOM = MessageType.LEAVE_ROOM.ordinal();
    public static final int FAKE = MessageType.FAKE.ordinal();
    public static final int GROUP_CHANGE_AVATAR = MessageType.CHANGE_ROOM_AVATAR.ordinal();
    public static final int GROUP_CHANGE = MessageType.CHANGE_ROOM.ordinal();
    public static final int KICK_ROOM = MessageType.KICK_ROOM.ordinal();
    public static final int SECRET = MessageType.SECRET.ordinal();
    public static final int MESSAGE_TYPE_INFO = MessageType.INFO_TYPE.ordinal();
    public static final int MESSAGE_TYPE_ENCRYPT_INFO = MessageType.ENCRYPT_INFO.ordinal();
    public static final int MESSAGE_TYPE_CRYPT_STATUS = MessageType.CRYPT_STATUS.ordinal();
    public static final int MESSAGE_TYPE_UNREAD = MessageType.UNREAD_INFO.ordinal();
    /**
     * This is not an ordinal. It is the strict code that getMsgStrictType returns for UNREAD_INFO,
     * which becomes 26 when the 100 increment is subtracted.
     */
    public static final int MESSAGE_TYPE_UNREAD_INFO = 126;
    public static final int MESSAGE_TYPE_THUMB_IMAGE = MessageType.THUMB_IMAGE.ordinal();
    public static final int MESSAGE_TYPE_THUMB_VIDEO = MessageType.THUMB_VIDEO.ordinal();
    public static final int MESSAGE_TYPE_SYSTEM = MessageType.SYSTEM.ordinal();
    public static final int EDITE_MSG = MessageType.EDITE_MSG.ordinal();
    public static final int DELETE_MSG = MessageType.DELETE_MSG.ordinal();
    public static final int DELETED_MSG = MessageType.DELETED_MSG.ordinal();
    public static final int CONTACT = MessageType.CONTACT.ordinal();
    public static final int MESSAGE_TYPE_CONTACT_JOIN = MessageType.MESSAGE_TYPE_CONTACT_JOIN.ordinal();
    public static final int MESSAGE_TYPE_AMAZON_LOG = MessageType.MSG_TYPE_AMAZON_LOG.ordinal();
    public static final int MESSAGE_TYPE_BALANCE = MessageType.MSG_TYPE_BALANCE.ordinal();

    public static final int GROUP_DELETED = MessageType.GROUP_DELETED.ordinal();
    /*
     * STRICT TYPE INCREMENT 100
    */
    public static final int MESSAGE_TYPE_STRICT_MESSAGE = MESSAGE_TYPE_STRICT_INCREMENT;
    /**
     * Strict codes are offset by 100: event 122, invite 131 and complied 133.
     * getMsgStrictType(true) subtracts the offset, giving 22, 31 and 33.
     */
    public static final int MESSAGE_TYPE_STRICT_EVENT = MESSAGE_TYPE_STRICT_INCREMENT + 22;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_INVITE = MESSAGE_TYPE_STRICT_INCREMENT + 31;
    public static final int MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED = MESSAGE_TYPE_STRICT_INCREMENT + 33;

    /**
     * isInSendingProcess treats -2 and -3 as in progress, and isValidGif rejects -3, -5 and -6.
     */
    public static final int STATUS_NOT_SENT = -1;
    public static final int STATUS_NOT_UPLOADED = -2;
    public static final int STATUS_NOT_DOWNLOADED = -3;
    public static final int STATUS_COMPRESS = -4;
    public static final int STATUS_FAILED = -5;
    public static final int STATUS_FAILED_LOW_DATA = -6;

    public static final int STATUS_UNKNOWN = -10;

    /**
     * STATUS_USER_RECEIVED and STATUS_USER_DELIVERED both equal 3, so a status comparison cannot
     * tell the two apart.
     */
    public static final int STATUS_SENT = 0;
    public static final int STATUS_SERVER_RECIEVED = 1;
    public static final int STATUS_SERVER_DELIVERED = 2;
    public static final int STATUS_USER_RECEIVED = 3;
    public static final int STATUS_USER_DELIVERED = 3;
    public static final int STATUS_VIEWED = 4;

    @JsonIgnore
    private String imageUrl;
    @JsonIgnore
    private CryptType cryptInfo;
    /**
     * -1 until an orientation is stored from a decoded thumbnail or read from the aspect-ratio
     * column.
     */
    @JsonIgnore
    private int aspectRatio = -1;
    /**
     * Holds a rendered text span that only setmSpannedHtml sets. Nothing in this class derives it
     * from msg.
     */
    @JsonIgnore
    private Spanned mSpannedHtml = null;
    @JsonIgnore
    private boolean needToDownload;

    /**
     * Has source retention and no members, so it only marks intended values and nothing checks
     * them at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface bubbleAspectRatio {
    }

    @JsonIgnore
    private boolean isEdited;

    /**
     * getMessageLinks returns this list itself, so callers who change it change the message's
     * links.
     */
    @JsonIgnore
    ArrayList<MessageLink> messageLinks = new ArrayList<MessageLink>();

    @JsonIgnore
    private boolean isNewInGroupMessage;

    @JsonIgnore
    private int mfileTransferId = 0;

    /**
     * The row id of a message-info record still to be loaded by getZangiMessageInfo. -1 means
     * nothing is pending.
     */
    private long zangiMessageInfoColValue = -1;
    private @JsonIgnore
    ZangiMessageInfo zangiMessageInfo;

    /**
     * The row id of a live-duration record still to be loaded by getLiveDuration. -1 means nothing
     * is pending.
     */
    long liveDurationColValue = -1;
    private @JsonIgnore
    LiveDuration liveDuration;

    /**
     * Set only through setRepId. toJson instead sends the rel of replyMessage under the "repId"
     * key.
     */
    private String repId;

    @JsonIgnore
    private ZangiMessage replyMessage;

    @JsonIgnore
    private byte[] byteData;

    @JsonIgnore
    private Bitmap cachedThumb;

    @JsonIgnore
    private int galleryVideoId = -1;

    /**
     * These caches are volatile so the double-checked lazy parsing in their getters publishes a
     * fully built object to other threads.
     */
    @JsonIgnore
    private volatile ZangiFileInfo mZangiFileInfo;
    @JsonIgnore
    private SystemMessageInfo mSystemMessageInfo;
    @JsonIgnore
    private volatile List<ContactMessageInfo> contactMessageInfos;

    /**
     * Serialized under the "type" key through getBaseType. Its JsonValue text is "chat",
     * "groupchat" or a "|syncProfile" variant.
     */
    private MessageBaseType type;

    public ZangiMessage() {

    }

    /**
     * Builds an incoming message from a packet's JSON, with the recipient passed in separately
     * because the packet's own "to" is not read.
     */
    public ZangiMessage(String json, String to) {
        try {
            // Reads into an untyped map, so the casts below depend on the sender's formats. time
            // and fileSize must be strings, internal and blocked booleans, and isExistKey an
            // integer. A mismatch throws ClassCastException, which the catch at the end absorbs,
            // so fields after it stay unset.
            HashMap<String, Object> params = new ObjectMapper().readValue(json, HashMap.class);
            if (params.containsKey("type")) {
                type = MessageBaseType.fromString((String) params.get("type"));
            }
            if (type != null) {
                // Group senders come as "room/member": "r1/u1" gives from "r1" and chat "u1". With
                // no slash, index 1 throws, and the catch leaves the remaining fields unset.
                if (type.ordinal() == MessageBaseType.GROUP_CHAT.ordinal()) {
                    String selectedJID[] = ((String) params.get("from")).split("/");
                    from = selectedJID[0];
                    chat = selectedJID[1];
                } else if (type.ordinal() == MessageBaseType.SINGLE_CHAT.ordinal()) {
                    from = (String) params.get("from");
                    chat = from;
                }
            } else {
                from = (String) params.get("from");
                chat = from;
            }
            // Packets without a time are stamped with the local clock in milliseconds.
            if (params.containsKey("time"))
                time = Long.valueOf((String) params.get("time"));
            else
                time = System.currentTimeMillis();
            if (params.containsKey("internal")) {
                internal = (Boolean) params.get("internal");
            }
            if (params.containsKey("email"))
                email = (String) params.get("email");
            if (params.containsKey("isExistKey"))
                isExistKey = (Integer) params.get("isExistKey");
            if (params.containsKey("blocked")) {
                blocked = (Boolean) params.get("blocked");
            }
            // The fileSize key is only parsed when its value is not null.
            if (params.get("fileSize") != null) {
                fileSize = Long.valueOf((String) params.get("fileSize"));
            }
            msgType = MessageType.fromString((String) params.get("msgType"));
            msg = (String) params.get("msg");
            // An unknown or missing msgType becomes TXT, and its msg is replaced by the fixed
            // update notice.
            if (msgType == null) {
                msgType = MessageType.TXT;
                msg = "You have received unsupported message, please update app";
            }
            msgId = (String) params.get("msgId");
            msgInfo = (String) params.get("msgInfo");
            alias = (String) params.get("alias");
            this.fileRemotePath = (String) params.get("fileRemotePath");
            this.to = to;
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds a message from a query row that may contain any subset of the known columns.
     * getColumnIndex returns -1 for absent columns, and each block below skips those.
     */
    public ZangiMessage(Cursor cursor) {
        final ZangiMessage zangiMessage = this;
        int idIndex = cursor.getColumnIndex("message_id");
        int dateIndex = cursor.getColumnIndex("date");
        int chatWithIndex = cursor.getColumnIndex("chatWith");
        int msgFromIndex = cursor.getColumnIndex("msgFrom");
        int msgToIndex = cursor.getColumnIndex("msgTo");
        int mesgIndex = cursor.getColumnIndex("message_msg");
        int msgExtra = cursor.getColumnIndex("extra");
        int ext = cursor.getColumnIndex("ext");
        int info = cursor.getColumnIndex("info");
        int statusIndex = cursor.getColumnIndex("type");
        int fileSizeIndex = cursor.getColumnIndex("file_size");
        int fileDurationIndex = cursor.getColumnIndex("file_duration");
        int msgId = cursor.getColumnIndex("msgId");
        int rel = cursor.getColumnIndex("relID");
        int isDelivered = cursor.getColumnIndex("isDelivered");
        int isUnread = cursor.getColumnIndex("isUnread");
        int statusCol = cursor.getColumnIndex("status");
        int incomingCol = cursor.getColumnIndex("isIncoming");
        int isGroupCol = cursor.getColumnIndex("isGroup");
        int isSeenCol = cursor.getColumnIndex("seen");
        int isSeenDeliveredCol = cursor.getColumnIndex("seenDelivered");
        int convIdCol = cursor.getColumnIndex("conv_id");
        int messageFileTransferIdCol = cursor.getColumnIndex("msg_file_transfer_id");
        int messageEditCol = cursor.getColumnIndex("message_edit");
        int messageByteDataCol = cursor.getColumnIndex("msg_byte_data");
        int messageZangiMessageInfoCol = cursor.getColumnIndex("msg_calulation_info");
        int messageReplyZangiMessageCol = cursor.getColumnIndex("reply_message_id");
        int messageLiveDurationCol = cursor.getColumnIndex("msg_Live_duration");
        int messageInfoJoinCol = cursor.getColumnIndex("messageInfo_id");
        int messageLiveDurationJoinCol = cursor.getColumnIndex("message_live_duration_id");
        int messageNeedToDownloadCol = cursor.getColumnIndex("need_to_download");
        int aspectRatioCol = cursor.getColumnIndex("table_message_aspect_ratio");
        int imageUrl = cursor.getColumnIndex("table_message_image_url");
        int isOutgoingCol = cursor.getColumnIndex("table_message_is_outgoing_sms");
        int emailCol = cursor.getColumnIndex("table_message_email");
        int encryptThumbnailDataCol = cursor.getColumnIndex("table_message_encrypt_thumb");
        int encryptMessageInfoCol = cursor.getColumnIndex("table_message_encrypt_info");
        int encryptFileRemotePathCol = cursor.getColumnIndex("table_message_remote_path");
        int encryptMessageCol = cursor.getColumnIndex("table_message_encrypt_message");
        int e2eEncryptInfoCol = cursor.getColumnIndex("e2e_encrypt_info");
        int resendCountCol = cursor.getColumnIndex("table_message_resend_count");
        int resetCol = cursor.getColumnIndex("table_message_reset");
        int isExistKeyCol = cursor.getColumnIndex("table_message_exist_key");

        // The "type" column stores the MessageType ordinal. setMsgTypeByInt indexes values(), so
        // it must be 0 to 35 or an ArrayIndexOutOfBoundsException is thrown.
        int type = cursor.getInt(statusIndex);
        // For outgoing rows, where isIncoming is 0, the extra column carries the local file path,
        // so filePath is set before the other fields.
        if (cursor.getInt(incomingCol) == 0 && (msgExtra > -1)) {
            setFilePath(cursor.getString(msgExtra));
        }
        setMsgTypeByInt(type);

        if (idIndex > -1) {
            long id = cursor.getLong(idIndex);
            setId(id);
        }
        if (dateIndex > -1) {
            Long l = cursor.getLong(dateIndex);
            setTime(l);
        }
        if (chatWithIndex > -1) {
            String s = cursor.getString(chatWithIndex);
            setChat(s);
        }
        if (msgFromIndex > -1) {
            String s = cursor.getString(msgFromIndex);
            setFrom(s);
        }
        if (msgToIndex > -1) {
            String s = cursor.getString(msgToIndex);
            setTo(s);
        }
        if (mesgIndex > -1) {
            String s = cursor.getString(mesgIndex);
            setMsg(s);
        }
        if (msgExtra > -1) {
            String status = cursor.getString(msgExtra);
            setExtra(status);
        }
        if (ext > -1) {
            String status = cursor.getString(ext);
            setExt(status);
        }
        if (info > -1) {
            String s = cursor.getString(info);
            setMsgInfo(s);
        }
        // msgId has to be set before the message-info block below, because that block resets a
        // record that has no msgId to this value.
        if (msgId > -1) {
            String s = cursor.getString(msgId);
            setMsgId(s);
        }
        if (rel > -1) {
            String s = cursor.getString(rel);
            setRel(s);
        }
        if (fileDurationIndex > -1) {
            int fileDuration = cursor.getInt(fileDurationIndex);
            setFileDuration(fileDuration);
        }
        if (isDelivered > -1) {
            setDelivered(1 == cursor.getInt(isDelivered));
        }
        if (isUnread > -1) {
            setUnread(1 == cursor.getInt(isUnread));
        }
        if (messageNeedToDownloadCol > -1) {
            setNeedToDownload(1 == cursor.getInt(messageNeedToDownloadCol));
        }
        if (statusCol > -1) {
            setStatus(cursor.getInt(statusCol));
        }
        if (fileSizeIndex > -1) {
            setFileSize(cursor.getLong(fileSizeIndex));
        }
        if (incomingCol > -1) {
            setIncoming(1 == cursor.getInt(incomingCol));
        }
        if (isGroupCol > -1) {
            setGroup(1 == cursor.getInt(isGroupCol));
        }
        if (isSeenCol > -1) {
            setSeen(1 == cursor.getInt(isSeenCol));
        }
        if (isSeenDeliveredCol > -1) {
            setSeenDelivered(1 == cursor.getInt(isSeenDeliveredCol));
        }
        if (convIdCol > -1) {
            setConvId(cursor.getLong(convIdCol));
        }
        if (messageFileTransferIdCol > -1) {
            setFileTransferId(cursor.getInt(messageFileTransferIdCol));
        }
        if (messageEditCol > -1) {
            setEdited(1 == cursor.getInt(messageEditCol));
        }
        if (messageByteDataCol > -1) {
            setByteData(cursor.getBlob(messageByteDataCol));
        }
        if (aspectRatioCol > -1) {
            setAspectRatio(cursor.getInt(aspectRatioCol));
        }
        if (imageUrl > -1) {
            setImageUrl(cursor.getString(imageUrl));
        }
        if (isOutgoingCol > -1) {
            setIsOutgoingSMS(cursor.getInt(isOutgoingCol) > 0);
        }
        if (emailCol > -1) {
            setEmail(cursor.getString(emailCol));
        }
        if (encryptThumbnailDataCol > -1) {
            setEncryptThumbnailData(cursor.getBlob(encryptThumbnailDataCol));
        }
        if (encryptMessageInfoCol > -1) {
            setEncryptMessageInfo(cursor.getString(encryptMessageInfoCol));
        }
        if (encryptFileRemotePathCol > -1) {
            setEncryptFileRemotePath(cursor.getString(encryptFileRemotePathCol));
        }
        if (encryptMessageCol > -1) {
            setEncryptMessage(cursor.getString(encryptMessageCol));
        }
        // setCryptInfo maps -1 to a default based on incoming, so it has to run after setIncoming
        // above.
        if (e2eEncryptInfoCol > -1) {
            setCryptInfo(cursor.getInt(e2eEncryptInfoCol));
        }
        if (resendCountCol > -1) {
            setResendCount(cursor.getInt(resendCountCol));
        }
        if (resetCol > -1) {
            setReset(cursor.getInt(resetCol) > 0);
        }
        if (isExistKeyCol > -1) {
            setIsExistKey(cursor.getInt(isExistKeyCol));
        }

        // When the query joined the info table, the record is read from this same row and nothing
        // stays pending. Otherwise the stored row id is kept for getZangiMessageInfo to load
        // later.
        if (messageZangiMessageInfoCol > -1 && messageInfoJoinCol > -1) {
            zangiMessageInfoColValue = -1;
            MessageInfoDao zangiMessageInfoDao = new MessageInfoDao(MainApplication.Companion.getMainContext());
            ZangiMessageInfo info1 = zangiMessageInfoDao.cursorToInfo(cursor);
            // A joined row with no info match yields a record without msgId, which is reset to
            // this message's id.
            if (info1.getMsgId() == null) {
                info1.reset(getMsgId());
            }
            setZangiMessageInfo(info1);
        } else {
            zangiMessageInfoColValue = cursor.getLong(messageZangiMessageInfoCol);
        }
        // The replied-to message is fetched with a separate query for each row that has this
        // column, and that fetch builds another ZangiMessage from its own row.
        if (messageReplyZangiMessageCol > -1) {
            MessageDao messageDao = new MessageDao(MainApplication.Companion.getMainContext());
            long id = cursor.getLong(messageReplyZangiMessageCol);
            ZangiMessage replyMessage = messageDao.getMessageById(id);
            setReplyMessage(replyMessage);
        }

        // Uses the same join-or-defer rule as message info. A null from fromCursor leaves
        // liveDuration unset while still clearing the pending id.
        if (messageLiveDurationCol > -1 && messageLiveDurationJoinCol > -1) {
            LiveDurationDao liveDurationDao = new LiveDurationDao(MainApplication.Companion.getMainContext());
            LiveDuration liveDuration = liveDurationDao.fromCursor(cursor);
            if (liveDuration != null) {
                setLiveDuration(liveDuration);
            }
            liveDurationColValue = -1;
        } else {
            liveDurationColValue = cursor.getLong(messageLiveDurationCol);
        }

        // Contact messages parse their card list on the main executor so a later
        // getContactMessageInfo call finds it cached. The double-checked lock keeps a concurrent
        // caller from parsing it twice.
        if (type == CONTACT && msgInfo != null) {
            MainApplication.Companion.getMainExecutor().execute(() -> zangiMessage.getContactMessageInfo());
        }
    }

    @JsonIgnore
    public boolean isFirstInGroup() {
        return isFirstInGroup;
    }

    @JsonIgnore
    public void setFirstInGroup(boolean isFirstInGroup) {
        this.isFirstInGroup = isFirstInGroup;
    }

    public int getIsE2ESupport() {
        return isE2ESupport;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setIsE2ESupport(int isE2ESupport) {
        this.isE2ESupport = isE2ESupport;
    }

    public HashMap<String, String> getSincProfileMaps() {
        return sincProfileMaps;
    }

    public void setSincProfileMaps(HashMap<String, String> sincProfileMaps) {
        this.sincProfileMaps = sincProfileMaps;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public ZangiNumber getNumber() {
        return number;
    }

    public void setNumber(ZangiNumber number) {
        this.number = number;
    }

    @JsonIgnore
    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /**
     * Queries the DAO at most once per object, because the pending id is cleared after the load. A
     * missing record, or one without msgId, is replaced by a fresh info reset to this message's
     * id.
     */
    public ZangiMessageInfo getZangiMessageInfo() {
        // loads the info lazily when only its row id was read from the cursor
        if (zangiMessageInfoColValue != -1) {
            MessageInfoDao zangiMessageInfoDao = new MessageInfoDao(MainApplication.Companion.getMainContext());
            ZangiMessageInfo info = zangiMessageInfoDao.findById(zangiMessageInfoColValue);
            if (info == null || info.getMsgId() == null) {
                info = new ZangiMessageInfo();
                info.reset(getMsgId());
            }
            setZangiMessageInfo(info);
            zangiMessageInfoColValue = -1;
        }
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }

    @JsonIgnore
    public LiveDuration getLiveDuration() {
        // loads the live duration lazily when only its row id was read from the cursor
        if (liveDurationColValue != -1) {
            LiveDurationDao liveDurationDao = new LiveDurationDao(MainApplication.Companion.getMainContext());
            LiveDuration duration = liveDurationDao.getById(liveDurationColValue);
            if (duration != null) {
                setLiveDuration(duration);
            }
            liveDurationColValue = -1;
        }
        return liveDuration;
    }

    @JsonIgnore
    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    @JsonIgnore
    public String getTimeString() {
        return timeString;
    }

    public ZangiGroup getzGroup() {
        return zGroup;
    }

    public void setzGroup(ZangiGroup zGroup) {
        this.zGroup = zGroup;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    @JsonIgnore
    public int getMsgStatus() {
        return status;
    }

    @JsonIgnore
    public void setmSpannedHtml(Spanned mSpannedHtml) {
        this.mSpannedHtml = mSpannedHtml;
    }

    @JsonIgnore
    public Spanned getSpanned() {
        return mSpannedHtml;
    }

    /**
     * RECIEVED STATUS = 1;
     * SENT STATUS = 0;
     * unsuccessfully send = -1
     */

    @Override
    public int compareTo(ZangiMessage another) {
        int result = this.getTime().compareTo(another.getTime());
        if (result == 0) {
            result = this.getMsgId().compareTo(another.getMsgId());
        }

        return result;
    }

    /**
     * Appends without any duplicate check, so adding the same link twice keeps both entries.
     */
    @JsonIgnore
    public void addLink(MessageLink link) {
        messageLinks.add(link);
    }

    @JsonIgnore
    public ArrayList<MessageLink> getMessageLinks() {
        return messageLinks;
    }

    @JsonIgnore
    public void setFileTransferId(int transId) {
        mfileTransferId = transId;
    }

    @JsonIgnore
    public int getFileTransferId() {
        return mfileTransferId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String id) {
        this.msgId = id;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public byte[] getImg() {
        return img;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @JsonIgnore
    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    @JsonIgnore
    public int getFileDuration() {
        return fileDuration;
    }


    /**
     * Builds the outgoing packet as a JSON object string. It has side effects: it can set
     * isExistKey to 1 and add an entry to sincProfileMaps.
     */
    public String toJson() {
        final HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("to", to);
        params.put("email", email);
        // With encryption on, an encrypted text is sent in place of the plain one and marks
        // isExistKey. A null plain msg is sent as an empty string.
        if (AppConstants.isEncryptionEnabled) {
            if (encryptMessage != null) {
                params.put("msg", encryptMessage);
                isExistKey = 1;
            } else if (msg != null) {
                params.put("msg", msg);
            } else {
                params.put("msg", "");
            }
        } else {
            params.put("msg", msg);
        }
        // A null time fails when it is unboxed, and the caught exception leaves the "time" key
        // out.
        try {
            params.put("time", Long.toString(time));
        } catch (Exception e) {

        }
        params.put("msgId", msgId);
        // A null msgType throws here, and the "msgType" key is then left out.
        try {
            params.put("msgType", this.msgType.toString());
        } catch (Exception e) {

        }
        params.put("fileSize", Long.toString(fileSize));
        params.put("outgoingSMS", Boolean.toString(outgoingSMS));
        params.put("ext", ext);
        // The encrypted info is sent only when a plain msgInfo exists; with no plain msgInfo the
        // key is an empty string.
        if (msgInfo != null) {
            if (encryptMessageInfo != null) {
                params.put("msgInfo", encryptMessageInfo);
                isExistKey = 1;
            } else {
                params.put("msgInfo", msgInfo);
            }
        } else {
            params.put("msgInfo", "");
        }
        // A group join carries the sender's role as a MemberRole ordinal: ADMIN when the
        // conversation is ALL_ADMIN, MEMBER otherwise. No role is sent when the conversation is
        // not found.
        if (msgType == MessageType.JOIN_ROOM && isGroup) {
            Conversation conversation = Engine.getInstance().getServicesR().findConversation(to);
            if (conversation != null) {
                if (conversation.getAdminState() == AdminState.ALL_ADMIN) {
                    params.put("role", MemberRole.ADMIN.ordinal());
                } else {
                    params.put("role", MemberRole.MEMBER.ordinal());
                }
            }
        }
        // Picks the remote path in this order: encrypted, plain, extra, empty string. Only the
        // encrypted choice marks isExistKey.
        if (encryptFileRemotePath != null) {
            params.put("fileRemotePath", encryptFileRemotePath);
            isExistKey = 1;
        } else if (fileRemotePath != null) {
            params.put("fileRemotePath", fileRemotePath);
        } else if (extra != null) {
            params.put("fileRemotePath", extra);
        } else {
            params.put("fileRemotePath", "");
        }

        String type =  (isGroup ? MessageBaseType.GROUP_CHAT.toString() : MessageBaseType.SINGLE_CHAT.toString());
        if (isGroup) {
            // When the group has not synced this user's profile, the packet carries the current
            // profile's avatar hash and names, with nulls sent as "". The msgId is recorded under
            // the group uid, and the type becomes "groupchat|syncProfile", the text of
            // GROUP_CHAT_SYNC.
            if (zGroup != null && !zGroup.isSyncProfile()) {
                sincProfileMaps.put(zGroup.getFiledUid(), getMsgId());
                Profile profile = Engine.getInstance().getServicesN().getCurrentProfile();
                String avatarHash = profile.getImg();
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                params.put("avatarHash", avatarHash == null ? "" : avatarHash);
                params.put("firstName", firstName == null ? "" : firstName);
                params.put("lastName", lastName == null ? "" : lastName);
                type += "|syncProfile";
            }
        } else {
            // The single-chat case applies the same profile-sync rule, keyed by the peer's number,
            // and produces "chat|syncProfile".
            if (number != null && !number.isSyncProfile()) {
                sincProfileMaps.put(number.getNumber(), getMsgId());
                Profile profile = Engine.getInstance().getServicesN().getCurrentProfile();
                String avatarHash = profile.getImg();
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();
                params.put("avatarHash", avatarHash == null ? "" : avatarHash);
                params.put("firstName", firstName == null ? "" : firstName);
                params.put("lastName", lastName == null ? "" : lastName);
                type += "|syncProfile";
            }
        }

        params.put("type", type);

        if (getRel() != null) {
            params.put("rel", rel);
        }

        // The reply is referenced by the rel of the replied-to message, not by the repId field.
        if (replyMessage != null) {
            params.put("repId", replyMessage.getRel());
        }

        params.put("reset", isReset());

        // The default -1 leaves this key out unless one of the encrypted branches above set it to
        // 1.
        if (isExistKey >= 0) {
            params.put("isExistKey", isExistKey);
        }

        return new JSONObject(params).toString();
    }

    /**
     * Produces the delivery confirmation for this message: its msgId, addressed back to its
     * sender.
     */
    public String toConfirmJson() throws IOException {
        final MsgConfirmation msgConf = new MsgConfirmation(this);

        ObjectMapper mapper = new ObjectMapper();
        // This is a parser feature, so it has no effect on the serialization done here.
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        return mapper.writeValueAsString(msgConf);
    }

    /**
     * A non-static inner class. getFrom() in its constructor resolves to the enclosing
     * ZangiMessage, so "to" is the enclosing message's sender while msgId comes from the argument.
     * toConfirmJson passes this, so both values come from the same message.
     */
    public class MsgConfirmation {

        private String msgId;
        private String to;

        public MsgConfirmation(ZangiMessage msg) {
            this.msgId = msg.getMsgId();
            this.to = getFrom();
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @JsonIgnore
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @JsonIgnore
    public String getExtra() {
        return extra;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    /**
     * Text that matches no MessageType leaves msgType null. getMsgTypeOrdinal later treats null as
     * TXT and stores TXT.
     */
    public void setMsgType(String msgType) {
        this.msgType = MessageType.fromString(msgType);
    }

    /**
     * Repairs a null type to TXT and stores it, so after this call msgType is never null.
     */
    @JsonIgnore
    public int getMsgTypeOrdinal() {
        if (msgType == null) {
            msgType = MessageType.TXT;
        }
        return msgType.ordinal();
    }

    public void setMsgTypeByInt(int value) {
        this.msgType = MessageType.values()[value];
    }

    @JsonIgnore
    public boolean isGroup() {
        return isGroup;
    }

    @JsonIgnore
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    @JsonIgnore
    public String getAliasJid() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * True for the six types that carry a file, including the thumbnail variants. LOCATION and
     * STICKER are not included.
     */
    @JsonIgnore
    public boolean isFileMessage() {
        return (MessageType.IMAGE.equals(msgType)
                || MessageType.VIDEO.equals(msgType)
                || MessageType.THUMB_IMAGE.equals(msgType)
                || MessageType.THUMB_VIDEO.equals(msgType)
                || MessageType.VOICE.equals(msgType)
                || MessageType.FILE.equals(msgType))
                ? true : false;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Reports the internal flag read from the packet's "internal" key.
     */
    @JsonIgnore
    public boolean isZangi() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @JsonIgnore
    public boolean isBlock() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public void setType(MessageBaseType type) {
        this.type = type;
    }

    @JsonIgnore
    public boolean isShowDate() {
        return showDate;
    }

    @JsonIgnore
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @JsonIgnore
    public boolean isSeen() {
        return seen;
    }

    @JsonIgnore
    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @JsonIgnore
    public boolean isSeenDelivered() {
        return seenDelivered;
    }

    @JsonIgnore
    public void setSeenDelivered(boolean seenDelivered) {
        this.seenDelivered = seenDelivered;
    }

    @JsonIgnore
    @Override
    public MediaType getType() {
        return MediaType.ZANGI_MESSAGE;
    }

    /**
     * Both the getter and the setter are bound to the JSON "type" key, so Jackson reads and writes
     * the base type through them and not through the MediaItem getType above.
     */
    @JsonProperty("type")
    public MessageBaseType getBaseType() {
        return type;
    }

    @JsonProperty("type")
    public void setBaseType(MessageBaseType type) {
        this.type = type;
    }

    /**
     * Maps msgType to a bubble layout code. Chat content types give 100, room and event types give
     * 122, UNREAD_INFO gives 126 and MSG_TYPE_BALANCE gives its ordinal 29. With isIncrement the
     * 100 offset is subtracted, so a text message gives 0 and a join gives 22. Unlisted types
     * return -1, and the offset is not subtracted from that.
     */
    @JsonIgnore
    public int getMsgStrictType(boolean isIncrement) {
        int result = -1;
        switch (msgType) {
            case GROUP_CREATE:
            case GROUP_DELETED: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case JOIN_ROOM: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case LEAVE_ROOM: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case CHANGE_ROOM_AVATAR: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case CHANGE_ROOM: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case KICK_ROOM: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case DELETED_MSG: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case CONTACT: {
                result = MESSAGE_TYPE_STRICT_MESSAGE;
                break;
            }
            case UNREAD_INFO: {
                result = ZangiMessage.MESSAGE_TYPE_UNREAD_INFO;
                break;
            }
            case MESSAGE_TYPE_CONTACT_JOIN: {
                result = MESSAGE_TYPE_STRICT_EVENT;
                break;
            }
            case IMAGE:
            case VIDEO:
            case TXT:
            case LOCATION:
            case VOICE:
            case THUMB_IMAGE:
            case THUMB_VIDEO:
            case STICKER:
            case FILE: {
                result = MESSAGE_TYPE_STRICT_MESSAGE;
                break;
            }
            case MSG_TYPE_BALANCE: {
                result = MESSAGE_TYPE_BALANCE;
                break;
            }
            // A SYSTEM type is resolved from the parsed system info. A missing info, a missing
            // enum type or an unlisted enum type returns -1 with no subtraction.
            case SYSTEM: {
                SystemMessageInfo systemMessageInfo = getSystemMessageInfo();
                if (systemMessageInfo != null) {
                    if (systemMessageInfo.getEnumType() != null) {
                        switch (systemMessageInfo.getEnumType()) {
                            case INVITE: {
                                result = MESSAGE_TYPE_STRICT_SYSTEM_INVITE;
                                break;
                            }
                            case INVITE_RESPONSE: {
                                result = MESSAGE_TYPE_STRICT_EVENT;
                                break;
                            }
                            case COMPLIED: {
                                result = MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED;
                                break;
                            }
                            default: {
                                return result;
                            }
                        }
                        // This break leaves the outer switch, so INVITE, INVITE_RESPONSE and
                        // COMPLIED still get the subtraction below: INVITE gives 131, or 31 with
                        // isIncrement.
                        break;
                    }
                }
                return result;
            }
            default:
                return result;
        }
        return isIncrement ? result - MESSAGE_TYPE_STRICT_INCREMENT : result;
    }

    @JsonIgnore
    public void setCryptInfo(int index) {
        if (index != -1) {
            cryptInfo = CryptType.values()[index];
        } else {
            if (isIncoming()) {
                cryptInfo = CryptType.DECRYPTED_OK;
            } else {
                cryptInfo = CryptType.ENCRYPTED_OK;
            }
        }
    }

    @JsonIgnore
    public void setCryptInfo(CryptType cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    /**
     * A message with no crypt state reports DO_NOT_ENCRYPT and stores it.
     */
    @JsonIgnore
    public CryptType getCryptInfo() {
        if (cryptInfo == null) {
            cryptInfo = CryptType.DO_NOT_ENCRYPT;
        }
        return cryptInfo;
    }

    @JsonIgnore
    public long getConvId() {
        return convId;
    }

    @JsonIgnore
    public void setConvId(long convId) {
        this.convId = convId;
    }

    @JsonIgnore
    public String getFileDescription() {
        return fileDescription;
    }

    @JsonIgnore
    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /**
     * Builds the local path and caches it in filePath. Video, image and voice add .mp4, .gif or
     * .jpg, and .m4a. For example, an image with msgId "m7" and no ext gives the files directory
     * plus "m7.jpg".
     */
    @JsonIgnore
    public String getFilePath() {
        String extension = "";
        if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            extension = ".mp4";
        } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
            if (isGif()) {
                extension = ".gif";
            } else {
                extension = ".jpg";
            }
        } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
            extension = ".m4a";
        }
        if (filePath == null || filePath.equals("")) {
            if (!TextUtils.isEmpty(extension)) {
                filePath = ChatDataService.filesDir + getMsgId() + extension;
            } else {
                // Only PDF files keep their own name, fileName plus "." plus fileType. Other file
                // types are named by msgId with no extension.
                if (getZangiFileInfo() != null && getZangiFileInfo().getFileType() != null && getZangiFileInfo().getFileType().toLowerCase().contains("pdf")) {
                    String namedPath = ChatDataService.filesDir + getZangiFileInfo().getFileName() + "." + getZangiFileInfo().getFileType();
                    // The named path is used only if it resolves inside the files directory. A
                    // name such as "../x" resolves outside, so the msgId path is used.
                    if (isInsideDir(String.valueOf(ChatDataService.filesDir), namedPath)) {
                        filePath = namedPath;
                    } else {
                        filePath = ChatDataService.filesDir + getMsgId() + extension;
                    }
                } else {
                    filePath = ChatDataService.filesDir + getMsgId() + extension;
                }
            }
        }
        // A GIF's path always comes from its extra key and replaces the cached path on every call.
        if (isGif()) {
            // getFileRemotePath returns extra when the remote path is empty, so this is true only
            // when extra is null and fileRemotePath is null or empty. Both are then copied from
            // the stored message.
            if (getExtra() == null && getFileRemotePath() == null) {
                ZangiMessage msg = Engine.getInstance().getServicesR().getMessageById(msgId);
                this.extra = msg.getExtra();
                this.fileRemotePath = msg.getFileRemotePath();
            }
            try {
                // If gifPath throws, the path built above is kept.
                this.filePath = Giphy.Companion.gifPath(getExtra());
            } catch (Exception ignore) {
            }
        }
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Resolves both paths canonically, so "." and ".." parts are settled before the prefix test.
     * IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that base "/a/files" does not match "/a/files2/x",
            // while "/a/files/x" matches.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @JsonIgnore
    public int getFileHeight() {
        return fileHeight;
    }

    public void setFileHeight(int fileHeight) {
        this.fileHeight = fileHeight;
    }

    @JsonIgnore
    public int getFileWeight() {
        return fileWeight;
    }

    public void setFileWeight(int fileWeight) {
        this.fileWeight = fileWeight;
    }

    /**
     * Returns the saved thumbnail when one exists. Otherwise it decodes one from the local image
     * or video, scaled to the chat image width, and writes it to the thumbnail path. It returns
     * null when the source file is missing.
     */
    @JsonIgnore
    public Bitmap getThumbnail(Context context) {
        Bitmap bitmap = null;
        try {
            File file = new File(getThumbPath());
            if (file.exists()) {
                return (Bitmap) BitmapFactory.decodeFile(file.getPath());
            }

            File fileSource = new File(getFilePath());
            if (fileSource.exists()) {
                if (getMsgTypeOrdinal() == MESSAGE_TYPE_IMAGE) {
                    int width = MediaFileUtils.getChatImageWidth();
                    bitmap = MediaFileUtils.decodeScaledBitmap(getFilePath(), width);
                } else if (getMsgTypeOrdinal() == MESSAGE_TYPE_VIDEO) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    bitmap = MediaFileUtils.scaleBitmapToMax(bitmap, MediaFileUtils.getChatImageWidth(), context);
                }
                MediaFileUtils.writeBitmapToFile(getThumbPath(), bitmap, false);
            } else {
                return null;
            }
        } catch (Exception ignored) {

        }
        return bitmap;
    }

    /**
     * A non-empty ext marks a GIF message, whatever its msgType.
     */
    @JsonIgnore
    public boolean isGif() {
        return ext != null && !ext.isEmpty();
    }

    /**
     * Reads the whole GIF thumbnail named by extra into memory.
     */
    @JsonIgnore
    public byte[] getGifThumb() {
        String wow = ChatDataService.baseDir + extra + ".jpg";
        File file2 = new File(wow);
        // File.length() is 0 for a missing file, so a missing thumbnail yields an empty array
        // after the exception is printed.
        byte[] bFile = new byte[(int) file2.length()];
        try {
            //convert file into array of bytes
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file2));
            bis.read(bFile, 0, bFile.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bFile;
    }

    /**
     * A GIF counts as usable unless its status is not downloaded, failed or failed for low data.
     */
    @JsonIgnore
    public boolean isValidGif() {
        return ext != null
                && !ext.isEmpty()
                && status != STATUS_FAILED
                && status != STATUS_NOT_DOWNLOADED
                && status != STATUS_FAILED_LOW_DATA;
    }

    /**
     * Thumbnail messages are keyed by rel and others by msgId, each followed by the file name. For
     * example, msgId "m7" with file "m7.jpg" gives the base directory plus "m7m7.jpg".
     */
    @JsonIgnore
    public String getTmpFilePath() {
        if (isThumbnailMessage()) {
            return ChatDataService.baseDir + getRel() + getFileName();
        }
        return ChatDataService.baseDir + getMsgId() + getFileName();
    }

    /**
     * Takes the part after the last "/". A path with no slash is returned whole, since lastIndexOf
     * gives -1.
     */
    @JsonIgnore
    public String getFileName() {
        return getFilePath().substring(getFilePath().lastIndexOf("/") + 1);
    }

    /**
     * Thumbnail messages share the thumbnail of their rel message, GIFs use their extra key, and
     * all others use msgId, always with .jpg in the base directory.
     */
    @JsonIgnore
    public String getThumbPath() {
        if (isThumbnailMessage()) {
            return ChatDataService.baseDir + getRel() + ".jpg";
        } else if (isGif()) {
            return ChatDataService.baseDir + getExtra() + ".jpg";
        }
        return ChatDataService.baseDir + getMsgId() + ".jpg";
    }

    /**
     * Returns the same path as getThumbPath, so a video's screen image and its thumbnail are one
     * file.
     */
    @JsonIgnore
    public String getVideoScreenPath() {
        return getThumbPath();
    }

    @JsonIgnore
    public Bitmap getCachedThumb() {
        return cachedThumb;
    }

    @JsonIgnore
    public void setCachedThumb(Bitmap cachedThumb) {
        this.cachedThumb = cachedThumb;
    }

    @JsonIgnore
    public void setGalleryVideoId(int id) {
        this.galleryVideoId = id;
    }


    /**
     * Writes a thumbnail decoded from base64 image data, stores the bitmap's orientation on msg
     * and saves msg. It returns false only when an IOException is raised.
     */
    public boolean createThumbnailFromBase64(String base64, ZangiMessage msg) {
        String dirPath = getThumbPath();
        Bitmap bmp = null;
        File baseFile = new File(dirPath);
        // An existing non-empty thumbnail counts as success, and nothing is decoded or saved.
        if (baseFile.exists() && baseFile.length() > 0) {

            return true;
        }

        // Null or empty data also returns true without writing anything, so a true result does not
        // always mean a file now exists.
        if (base64 != null && base64.length() > 0) {
            try {
                byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
                final int orientation = MediaFileUtils.getBitmapOrientation(bmp);
                if (orientation != -1) {
                    msg.setAspectRatio(orientation);
                }
                // The message is saved before the file is written, so a failed write still leaves
                // the new aspect ratio stored.
                Engine.getInstance().getServicesR().saveMessage(msg);
                MediaFileUtils.saveBitmapFile(dirPath, bmp);
            } catch (IOException e) {
                AppLogger.logError(TAG, e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the base64 variant, it always decodes the data and saves msg, and it writes the file
     * only when the thumbnail is missing or empty. IOException is only logged.
     */
    public void createThumbnailFromByteData(byte[] byteData, ZangiMessage msg) {
        String dirPath = getThumbPath();
        Bitmap bmp = null;
        File baseFile = new File(dirPath);

        if (byteData != null && byteData.length > 0) {
            try {
                bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteData));
                final int orientation = MediaFileUtils.getBitmapOrientation(bmp);
                if (orientation != -1) {
                    msg.setAspectRatio(orientation);
                }
                Engine.getInstance().getServicesR().saveMessage(msg);
                if (!baseFile.exists() || baseFile.length() <= 0) {
                    MediaFileUtils.saveBitmapFile(dirPath, bmp);
                }
            } catch (IOException e) {
                AppLogger.logError(TAG, e.getMessage());

            }
        }
    }

    /**
     * Creates the thumbnail once for a message whose local file exists, and does nothing if the
     * thumbnail already exists or the file is missing. It tries base64 data in msgInfo first, then
     * decodes from the file itself.
     */
    public void createThumbnails(Context context) {
        int orientation;
        String dirPath = getThumbPath();
        File baseFile = new File(dirPath);
        if (baseFile.exists() && baseFile.length() > 0) {

            return;
        }

        File fileBaseForCheck = new File(getFilePath());
        if (!fileBaseForCheck.exists()) {

            return;
        }

        Bitmap bmp = null;
        // An empty branch: a successful base64 decode has already written the thumbnail and saved
        // the message.
        if (getMsgInfo() != null && getMsgInfo().length() > 0 && createThumbnailFromBase64(getMsgInfo(), this)) {

        } else {

            try {
                if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
                    int width = MediaFileUtils.getChatImageWidth();
                    bmp = MediaFileUtils.decodeSampledBitmap(getFilePath(), width);

                    MediaFileUtils.saveBitmapFile(dirPath, bmp);
                } else if (getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
                    if (cachedThumb == null) {
                        Bitmap bitmap = null;
                        // Videos picked from the gallery use the MediaStore mini thumbnail of that
                        // id. Others are decoded from the file.
                        if (galleryVideoId != -1) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // These decode options are only set below Lollipop.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                options.inPurgeable = true;
                                options.inInputShareable = true;
                            }
                            options.inDither = false;
                            bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), galleryVideoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
                        } else {
                            bitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        }
                        bitmap = MediaFileUtils.scaleBitmapToMax(bitmap, MediaFileUtils.getChatImageWidth(), context);
                        MediaFileUtils.saveBitmapFile(dirPath, bitmap);
                        // Because getVideoScreenPath returns the thumbnail path, this file was
                        // just written above. The second full-size decode runs only when that save
                        // left no file.
                        dirPath = getVideoScreenPath();
                        File videoScreen = new File(dirPath);
                        if (!videoScreen.exists()) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                            MediaFileUtils.saveBitmapFile(dirPath, bitmap);
                        }
                        bmp = bitmap;
                    } else {
                        bmp = cachedThumb;
                        MediaFileUtils.saveBitmapFile(dirPath, bmp);
                    }
                }

                // Only a decoded bitmap updates the aspect ratio and triggers a save of this
                // message.
                if (bmp != null) {
                    orientation = MediaFileUtils.getBitmapOrientation(bmp);
                    if (orientation != -1) {
                        setAspectRatio(orientation);
                    }
                    Engine.getInstance().getServicesR().saveMessage(this);
                }
            } catch (Exception e) {
                AppLogger.logErrorException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Falls back to extra, so an empty remote path and a null extra give null.
     */
    public String getFileRemotePath() {
        if (fileRemotePath == null || fileRemotePath.length() == 0) {

            return getExtra();
        }
        return fileRemotePath;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public byte[] getByteData() {
        return byteData;
    }

    /**
     * Parses msgInfo into file details once, with double-checked locking on the class lock. A null
     * msgInfo returns null and leaves the cache empty, so later calls try again. A parse failure
     * caches an empty ZangiFileInfo.
     */
    @JsonIgnore
    public ZangiFileInfo getZangiFileInfo() {
        ZangiFileInfo fileInfo = mZangiFileInfo;
        if (fileInfo == null) {
            synchronized (ZangiMessage.class) {
                fileInfo = mZangiFileInfo;
                if (fileInfo == null) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        if (getMsgInfo() != null) {
                            fileInfo = mapper.readValue(getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                            });
                            mZangiFileInfo = fileInfo;
                        }
                    } catch (IOException e) {
                        mZangiFileInfo = new ZangiFileInfo();
                        AppLogger.logError("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return fileInfo;
    }

    /**
     * Parses msgInfo as a list of contact cards once, with double-checked locking on this object.
     * The parser allows unknown fields, backslash escapes and raw control characters. A parse
     * failure caches an empty list, while a null msgInfo leaves the cache null.
     */
    @JsonIgnore
    public List<ContactMessageInfo> getContactMessageInfo() {
        if (contactMessageInfos == null) {
            synchronized (this) {
                if (contactMessageInfos == null) {
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
                    try {
                        if (getMsgInfo() != null) {
                            contactMessageInfos = mapper.readValue(getMsgInfo(), new TypeReference<List<ContactMessageInfo>>() {
                            });
                        }
                    } catch (IOException e) {
                        contactMessageInfos = new ArrayList<>();
                        AppLogger.logError("ZangiMessageFile", e.toString());
                    }
                }
            }
        }
        return contactMessageInfos;
    }

    @JsonIgnore
    public void setZangiFileInfo(ZangiFileInfo mZangiFileInfo) {
        this.mZangiFileInfo = mZangiFileInfo;
    }

    /**
     * Parses msgInfo into system-event details under the class lock. A failure is only logged and
     * leaves the cache null, so each later call parses again.
     */
    @JsonIgnore
    public SystemMessageInfo getSystemMessageInfo() {
        if (mSystemMessageInfo == null) {
            synchronized (ZangiMessage.class) {
                try {
                    if (getMsgInfo() != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        mSystemMessageInfo = mapper.readValue(getMsgInfo(), new TypeReference<SystemMessageInfo>() {
                        });
                    }
                } catch (IOException e) {
                    AppLogger.logDebug(TAG, "getSystemMessageInfo e = " + e.toString());
                }

            }
        }
        return mSystemMessageInfo;
    }

    @JsonIgnore
    public boolean isEdited() {
        return isEdited;
    }

    @JsonIgnore
    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    @JsonIgnore
    public boolean isNewInGroupMessage() {
        return isNewInGroupMessage;
    }

    @JsonIgnore
    public void setNewInGroupMessage(boolean isNewInGroupMessage) {
        this.isNewInGroupMessage = isNewInGroupMessage;
    }

    /**
     * Requires the local file to be at least fileSize bytes. A fileSize of 0 accepts any existing
     * file.
     */
    @JsonIgnore
    public boolean isValidFile() {
        File file = new File(getFilePath());
        return file.exists() && (file.length() >= getFileSize());
    }

    /**
     * Lists the room events, unread marker and deleted notice, which are shown as info lines, not
     * as chat bubbles.
     */
    @JsonIgnore
    public boolean isInfoMessage() {
        switch (getMsgType()) {
            case JOIN_ROOM:
            case LEAVE_ROOM:
            case CHANGE_ROOM:
            case UNREAD_INFO:
            case CHANGE_ROOM_AVATAR:
            case KICK_ROOM:
            case DELETED_MSG:
            case GROUP_CREATE:
            case GROUP_DELETED:
                return true;
            default:
                break;
        }
        return false;

    }

    @JsonIgnore
    public boolean isThumbnailMessage() {
        return msgType.equals(MessageType.THUMB_IMAGE) || msgType.equals(MessageType.THUMB_VIDEO);
    }

    @JsonIgnore
    public boolean isVideoMessage() {
        return msgType.equals(MessageType.VIDEO) || msgType.equals(MessageType.THUMB_VIDEO);
    }

    @JsonIgnore
    public boolean isImageMessage() {
        return msgType.equals(MessageType.IMAGE) || msgType.equals(MessageType.THUMB_IMAGE);
    }

    /**
     * Pending upload or pending download both count as in progress.
     */
    @JsonIgnore
    public boolean isInSendingProcess() {
        return status == STATUS_NOT_UPLOADED || status == STATUS_NOT_DOWNLOADED;
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean personal) {
        isPersonal = personal;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isNeedToDownload() {
        return needToDownload;
    }

    public void setNeedToDownload(boolean isNeedToDownload) {
        this.needToDownload = isNeedToDownload;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getRepId() {
        return repId;
    }

    public void setRepId(String repId) {
        this.repId = repId;
    }

    public byte[] getEncryptThumbnailData() {
        return encryptThumbnailData;
    }

    public void setEncryptThumbnailData(byte[] encryptThumbnailData) {
        this.encryptThumbnailData = encryptThumbnailData;
    }

    public String getEncryptMessageInfo() {
        return encryptMessageInfo;
    }

    public void setEncryptMessageInfo(String encryptMessageInfo) {
        this.encryptMessageInfo = encryptMessageInfo;
    }

    public String getEncryptFileRemotePath() {
        return encryptFileRemotePath;
    }

    public void setEncryptFileRemotePath(String encryptFileRemotePath) {
        this.encryptFileRemotePath = encryptFileRemotePath;
    }

    public void setIsOutgoingSMS(boolean bool) {
        outgoingSMS = bool;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public String getE2e() {
        return e2e;
    }

    public void setE2e(String e2e) {
        this.e2e = e2e;
    }

    public int getIsExistKey() {
        return isExistKey;
    }

    public void setIsExistKey(int isExistKey) {
        this.isExistKey = isExistKey;
    }

    public int getResendCount() {
        return resendCount;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public String getEncryptMessage() {
        return encryptMessage;
    }

    public void setEncryptMessage(String encryptMessage) {
        this.encryptMessage = encryptMessage;
    }

    /**
     * Calls getFilePath, so printing a message can store a path, and for GIFs can query the stored
     * message.
     */
    @Override
    public String toString() {
        return "\nZangiMessage object {"
                + "\n from    = " + from
                + "\n to      = " + to
                + "\n email   = " + email
                + "\n msg     = " + msg
                + "\n msgInfo = " + msgInfo
                + "\n type    = " + msgType
                + "\n chat    = " + chat
                + "\n filePath    = " + getFilePath()
                + "\n outgoingSMS    = " + outgoingSMS
                + "\n }\n";
    }

    /**
     * Extracts one key without building a message. Malformed JSON or a non-string value is logged
     * and returns null.
     */
    public static String tryToFindMsgId(String jsonString) {
        String result = null;
        try {
            HashMap<String, Object> params = new ObjectMapper().readValue(jsonString, HashMap.class);
            result = (String) params.get("msgId");
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }

        return result;
    }

    public static String tryToFindFrom(String jsonString) {
        String result = null;
        try {
            HashMap<String, Object> params = new ObjectMapper().readValue(jsonString, HashMap.class);
            result = (String) params.get("from");
        } catch (Exception e) {
            AppLogger.logErrorException(TAG, e.getMessage(), e);
        }

        return result;
    }

    /**
     * Chooses by the argument, not by this message's isGroup field.
     */
    @JsonIgnore
    public String getPictureBucket(boolean isGroup) {
        return isGroup ? "samplegroupfiletransfer" : "samplefiletransfer";
    }

    /**
     * Ordinals are stored in the database type column and mirrored by the int constants above, so
     * new types must go at the end. Each text is the wire name.
     */
    public static enum MessageType implements Serializable {
        TXT("TXT"),                                                 // 0
        IMAGE("IMAGE"),                                             // 1
        VIDEO("VIDEO"),                                             // 2
        LOCATION("LOCATION"),                                       // 3
        VOICE("VOICE"),                                             // 4
        STICKER("STICKER"),                                         // 5
        FILE("FILE"),                                               // 6
        GROUP_CREATE("GROUP_CREATE"),                               // 7
        JOIN_ROOM("JOIN_ROOM"),                                     // 8
        LEAVE_ROOM("LEAVE_ROOM"),                                   // 9
        FAKE("FAKE"),                                               // 10
        CHANGE_ROOM_AVATAR("CHANGE_ROOM_AVATAR"),                   // 11
        CHANGE_ROOM("CHANGE_ROOM"),                                 // 12
        KICK_ROOM("KICK_ROOM"),                                     // 13
        SECRET("SECRET"),                                           // 14
        INFO_TYPE("INFO_TYPE"),                                     // 15
        ENCRYPT_INFO("ENCRYPT_INFO"),                               // 16
        CRYPT_STATUS("CRYPT_STATUS"),                               // 17
        UNREAD_INFO("UNREAD_INFO"),                                 // 18
        THUMB_IMAGE("THUMB_IMAGE"),                                 // 19
        THUMB_VIDEO("THUMB_VIDEO"),                                   // 20
        SYSTEM("SYSTEM"),                                            // 21
        EDITE_MSG("EDITE_MSG"),                                      // 22
        DELETE_MSG("DELETE_MSG"),                                      // 23
        DELETED_MSG("DELETED_MSG"),                                      // 24
        /**
         * The wire name for CONTACT is "CONTACT_WITH_INFO", while the plain "CONTACT" name maps to
         * OLD_CONTACT.
         */
        CONTACT("CONTACT_WITH_INFO"),                                      // 25
        MESSAGE_TYPE_CONTACT_JOIN("MESSAGE_TYPE_CONTACT_JOIN"),      // 26
        OLD_CONTACT("CONTACT"),                                    //27
        MSG_TYPE_AMAZON_LOG("MESSAGE_TYPE_AMAZON_LOG"),                     //28
        MSG_TYPE_BALANCE("BALANCE_TYPE"),                            //29
        NETWORK_JOIN("NETWORK_JOIN"),                            //30
        NETWORK_LEAVE("NETWORK_LEAVE"),                            //31
        NETWORK_KICK("NETWORK_KICK"),                            //32
        NETWORK_UPDATE("NETWORK_UPDATE"),                            //33
        NETWORK_DELETE("NETWORK_DELETE"),                              //34
        GROUP_DELETED("GROUP_DELETED");    //35
        private String text;

        MessageType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Matches wire names without regard to case and returns null for null or unknown text, so
         * callers pick their own fallback.
         */
        public static MessageType fromString(String text) {
            if (text != null) {
                for (MessageType b : MessageType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Packet type names. The sync variants are the names that toJson builds by appending
     * "|syncProfile".
     */
    public static enum MessageBaseType implements Serializable {

        SINGLE_CHAT("chat"),
        SINGLE_CHAT_SYNC("chat|syncProfile"),
        GROUP_CHAT("groupchat"),
        GROUP_CHAT_SYNC("groupchat|syncProfile");

        private String text;

        MessageBaseType(String text) {
            this.text = text;
        }


        @Override
        public String toString() {
            return text;
        }

        /**
         * Makes Jackson write and read the enum as its wire text, such as "groupchat", in place of
         * the constant name.
         */
        @JsonValue
        public String getName() {
            return text;
        }

        public static MessageBaseType fromString(String text) {
            if (text != null) {
                for (MessageBaseType b : MessageBaseType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }

}
