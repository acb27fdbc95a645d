/*
 * Gives the rest of the app one process-wide entry point to its SQLite-backed stores: contacts,
 * profiles, messages, conversations, groups, recents, settings, mute entries, message links, giphy
 * items, end-to-end keys and subscriptions, and virtual networks. A lazily created singleton
 * builds one DAO per store from the application context, and most methods forward to a single DAO
 * call. isActive and isSuspended bracket a user's session. isActive closes a database left open
 * under another account and resets per-user sync state when the signed-in identity changes;
 * isSuspended closes the open databases. The multi-step methods (saving an incoming message,
 * deleting a message or a conversation) keep message rows, link rows, status rows, size totals and
 * the conversation's last-message preview in step with each other.
 */
package com.zalrebex.zangi.core.services.impl;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.style.URLSpan;

import com.zalrebex.AppResources;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;
import com.zalrebex.zangi.core.dataaccess.dao.ChatMemberDao;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseConnections;
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao;
import com.zalrebex.zangi.core.dataaccess.dao.GiphyDao;
import com.zalrebex.zangi.core.dataaccess.dao.GroupDao;
import com.zalrebex.zangi.core.dataaccess.dao.LiveDurationDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageInfoDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageLinkDao;
import com.zalrebex.zangi.core.dataaccess.dao.MessageStatusDao;
import com.zalrebex.zangi.core.dataaccess.dao.MuteDao;
import com.zalrebex.zangi.core.dataaccess.dao.ProfileDao;
import com.zalrebex.zangi.core.dataaccess.dao.RecentDao;
import com.zalrebex.zangi.core.dataaccess.dao.SecurityKeyDAO;
import com.zalrebex.zangi.core.dataaccess.dao.SettingsDao;
import com.zalrebex.zangi.core.dataaccess.dao.VirtualNetworkDao;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.enums.ListSortType;
import com.zalrebex.zangi.core.enums.MediaFilter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.contact.cache.DimensionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Implements DatabaseService on ServiceBase, whose context and getSettingsStore are used by the
 * session hooks and by the fallback write database in updateConversationForMessage.
 */
public class ChatDataService extends ServiceBase implements DatabaseService {

    private static final String TAG = ChatDataService.class.getCanonicalName();
    /**
     * Computed once, when the class loads, from the external storage root. Every directory
     * constant below is built by appending to it, so changing it moves them all. Each derived path
     * ends with a slash so a file name can be appended directly.
     */
    public static final String baseDir = Environment.getExternalStorageDirectory()
            + "/samplemessenger";
    /**
     * downloadMapImage writes its map images here, each named after the message id.
     */
    public static final String tempDir = baseDir + "/.temp/";
    public static final String cacheDir = baseDir
            + "/.cache/";
    public static final String filesDir = baseDir
            + "/Sample Messenger Files/";
    /**
     * Differs from filesDir only by the leading dot on its last folder name.
     */
    public static final String hiddenFilesDir = baseDir
            + "/.Sample Messenger Files/";
    public static final String stickersDir = baseDir
            + "/.stickers/";
    public static final String animationsDir = baseDir
            + "/.animations/";
    public static final String audioRecordDir = baseDir
            + "/.audiorecord/";
    public static final String linkThumbDir = baseDir
            + "/.linktumb/";
    public static final String profilePictureDir = baseDir
            + "/.profilepicture/";
    /**
     * Resolves to the same path as stickersDir, so both constants refer to one directory.
     */
    public static final String stickerCacheDir = baseDir + "/.stickers/";
    public static final String groupChatDir = baseDir + "/.groupchat/";
    public static final String imagesDir = baseDir + "/.images/";
    public static final String backgroundsDir = baseDir + "/.images/.backgrounds/";
    public static final String imageStickersDir = baseDir + "/.images/.stickers/";
    public static final String backgroundThumbsDir = baseDir + "/.images/.backgrounds/.thumbs/";
    /**
     * Nested under baseDir as .images/.backgrounds/.thumbs/.custom/, so it inherits every parent
     * folder above it.
     */
    public static final String customDir = backgroundThumbsDir + ".custom/";

    /**
     * The parent of the app's private files directory, which is the app's own data directory. It
     * is resolved once in the constructor.
     */
    private final String appDataDir;
    private ContactDao contactDao;
    private ProfileDao profileDao;
    private MessageLinkDao linkDao;
    /**
     * Holds the MessageStatusDao that backs the per-user status methods: getMessageStatus,
     * getMessageStatuses, saveMessageStatus and the deleteMessageStatuses helpers.
     */
    private MessageStatusDao messageInfoDao;
    private MessageDao messageDao;
    private ConversationDao conversationDao;
    private GroupDao groupDao;
    private RecentDao recentDao;
    /**
     * SettingsDao key-value store behind setPreference, deleteProfile and the typed preference
     * getters.
     */
    private SettingsDao preferenceDao;
    private ChatMemberDao memberDao;
    /**
     * Holds the MuteDao used by saveStatus, deleteStatus, getContactStatus and getAllStatuses.
     */
    private MuteDao statusDao;
    /**
     * Holds the MessageInfoDao used by saveMessageInfoObject and saveMessageInfoNoCheck.
     */
    private MessageInfoDao statusInfoDao;
    private ConversationSizeDao conversationSizeDao;
    private LiveDurationDao durationDao;
    private GiphyDao giphyDao;
    private SecurityKeyDAO securityKeyDao;
    private End2EndSubscriptionDao subscriptionDao;
    private VirtualNetworkDao networkDao;

    /**
     * Builds every DAO with the application context taken from MainApplication. Because only the
     * holder class calls this constructor, it runs once per process. The storage directories are
     * set up last, after all DAOs exist.
     */
    public ChatDataService() {
        appDataDir = MainApplication.Companion.getContext().getFilesDir().getParent();
        contactDao = new ContactDao(MainApplication.Companion.getContext());
        profileDao = new ProfileDao(MainApplication.Companion.getContext());
        linkDao = new MessageLinkDao(MainApplication.Companion.getContext());
        messageInfoDao = new MessageStatusDao(MainApplication.Companion.getContext());
        messageDao = new MessageDao(MainApplication.Companion.getContext());
        conversationDao = new ConversationDao(MainApplication.Companion.getContext());
        groupDao = new GroupDao(MainApplication.Companion.getContext());
        recentDao = new RecentDao(MainApplication.Companion.getContext());
        preferenceDao = new SettingsDao(MainApplication.Companion.getContext());
        memberDao = new ChatMemberDao(MainApplication.Companion.getContext());
        statusDao = new MuteDao(MainApplication.Companion.getContext());
        statusInfoDao = new MessageInfoDao(MainApplication.Companion.getContext());
        conversationSizeDao = new ConversationSizeDao(MainApplication.Companion.getContext());
        durationDao = new LiveDurationDao(MainApplication.Companion.getContext());
        giphyDao = new GiphyDao(MainApplication.Companion.getContext());
        securityKeyDao = new SecurityKeyDAO(MainApplication.Companion.getContext());
        subscriptionDao = new End2EndSubscriptionDao(MainApplication.Companion.getContext());
        networkDao = new VirtualNetworkDao(MainApplication.Companion.getContext());
        MediaFileUtils.initStorageDirectories();
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, only when
     * getInstance first touches it. Class initialization guarantees a single instance even if
     * several threads call getInstance at once.
     */
    private static class InstanceHolder {
        private final static ChatDataService instance = new ChatDataService();
    }

    public static ChatDataService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Session start hook; it returns true on every path.
     */
    @Override
    public boolean isActive() {
        // An empty default means a missing display name is compared as "" against the stored
        // identity.
        String newId = PhoneUtils.getDisplayNameOrDefault("");
        // A late call after the last stop (an engine event or a file thread of the user signed in
        // before) may have opened that user's database again; it is closed so this user's opens.
        ZangiDatabaseHelper helper = ZangiDatabaseHelper.DatabaseHolder.getInstance(context);
        // The expected file name is the display name, or "zangi" when there is none, plus ".db".
        // For example, user1 expects user1.db. A helper named anything else is closed together
        // with the group databases.
        if (helper != null && !helper.getDatabaseName().equals(PhoneUtils.getDisplayNameOrDefault("zangi") + ".db")) {
            helper.close();
            DatabaseConnections.closeGroupDbs();
        }
        // Reads the identity recorded by the previous start, or "" when none was stored. A first
        // start with a non-empty display name therefore always takes the reset branch below.
        String lastId = getSettingsStore().getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                "");
        // A different identity zeroes the stored badge count and clears both the syncDone and
        // syncing flags. It then records the new identity, so the next start by the same user
        // skips this reset.
        if (!newId.equals(lastId)) {
            BadgeManager.INSTANCE.setStoredCount(0);
            getSettingsStore().putBoolean(AppConstants.syncDoneKey, false, true);
            getSettingsStore().putBoolean(AppConstants.syncingKey, false, true);
            getSettingsStore().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                    newId, true);
        } else {
            // Same user: only the syncing flag is cleared, so a syncing flag left set by an
            // earlier session does not carry over, while syncDone keeps its value.
            getSettingsStore().putBoolean(AppConstants.syncingKey, false, true);
        }
        AppLogger.logDebug(TAG, "starting...");
        return true;
    }

    @Override
    public boolean isSuspended() {
        // Closes the shared helper and the group connections only when a helper instance exists;
        // returns true on every path.
        AppLogger.logDebug(TAG, "stopping...");
        if (ZangiDatabaseHelper.DatabaseHolder.getInstance(context) != null) {
            ZangiDatabaseHelper.DatabaseHolder.getInstance(context).close();
            DatabaseConnections.closeGroupDbs();
        }
        return true;
    }

    @Override
    public void deleteAllMessagesOf(String conversationJid) {
        groupDao.setSyncProfileFlagByUid(conversationJid);
    }

    @Override
    public void clearMessages() {
        groupDao.resetSyncProfiles();
    }

    @Override
    public void updateUserProfile(String e164Number, String displayName) {
        contactDao.markNumbersSynced(e164Number, displayName);
    }

    @Override
    public void clearSyncProfileFlags() {
        contactDao.clearSyncProfileFlags();
    }

    @Override
    public List<ZangiContact> loadContacts() {
        return contactDao.getAllContacts();
    }

    @Override
    public TreeSet<ZangiContact> getContactsTree(int count) {
        return contactDao.getContactsByZangiFlag(count);
    }

    @Override
    public List<ZangiContact> getContactsAll() {
        return contactDao.getZangiContacts();
    }

    @Override
    public List<ZangiContact> getContactsByJid(String e164Number, int limit, boolean flag) {
        return contactDao.searchContacts(e164Number, limit, flag);
    }

    public TreeSet<ZangiContact> getContactsByType(ContactFilter filter) {
        return contactDao.getFavoriteContacts(filter);
    }

    @Override
    public int countContacts() {
        return contactDao.countContacts();
    }

    @Override
    public ZangiContact getContact(String userId) {
        return contactDao.findByE164Number(userId);
    }

    @Override
    public ZangiContact getContactByLongId(Long contactId) {
        return contactDao.findById(contactId);
    }

    @Override
    public ZangiContact getContactByIdSafe(Long contactId) {
        return contactDao.findByExtId(contactId);
    }

    @Override
    public void saveContacts(Collection<ZangiContact> contacts, boolean params) {
        contactDao.saveContacts(contacts, params);
    }

    @Override
    public void saveContactFlag(ZangiContact contact, boolean params) {
        contactDao.updateContact(contact, params);
    }

    @Override
    public void saveNumber(ZangiNumber number) {
        contactDao.insertNumber(number);
    }

    @Override
    public void updateNumber(ZangiNumber number) {
        contactDao.updateNumber(number);
    }

    @Override
    public void saveContactWithType(ZangiContact contact, int number) {
        contactDao.updateFavorite(contact, number);
    }

    @Override
    public ZangiNumber getContactNumber(String e164Number) {
        return contactDao.findNumber(e164Number);
    }

    @Override
    public void deleteContactByJid(String e164Number) {
        contactDao.deleteNumber(e164Number);
    }

    @Override
    public void deleteContact(ZangiContact contact) {
        contactDao.deleteContact(contact);
    }

    @Override
    public void deleteByLongId(Long contactId) {
        contactDao.deleteByExtId(contactId);
    }

    @Override
    public void clearContacts() {
        contactDao.deleteAll();
    }

    @Override
    public void saveMessageInfoObject(ZangiMessageInfo statusInfo) {
        statusInfoDao.insert(statusInfo);
    }

    @Override
    public void saveMessageInfoNoCheck(ZangiMessageInfo statusInfo) {
        statusInfoDao.update(statusInfo, false);
    }

    @Override
    public ConversationSize getConversationSize(String conversationFileId) {
        return conversationSizeDao.getByJid(conversationFileId);
    }

    @Override
    public void saveMessage(ZangiMessage message) {
        messageDao.updateAspectRatio(message);
    }

    @Override
    public void saveLiveDuration(LiveDuration duration) {
        durationDao.saveDuration(duration);
    }

    @Override
    public void saveMessageText(String text, String msgId) {
        messageDao.markSeen(text, msgId);
    }

    @Override
    public void updateMessageText(String text, String msgId) {
        messageDao.markSeenDelivered(text, msgId);
    }

    @Override
    public List<ZangiMessage> getMessagesOf(String msgId) {
        return messageDao.getUnseenDeliveredMessages(msgId);
    }

    @Override
    public List<ZangiMessage> getMessagesByJid(String e164Number) {
        return messageDao.getUnreadIncomingMessages(e164Number);
    }

    /**
     * Marks the chat read before refreshing the badge, so the refresh sees the updated unread
     * state. The broadcast then names this conversation.
     */
    @Override
    public void deleteMessages(String conversationId) {
        messageDao.markChatAsRead(conversationId);
        BadgeManager.INSTANCE.refresh();
        BadgeManager.INSTANCE.sendBadgeBroadcast(conversationId);
    }

    @Override
    public int countAllMessageRows() {
        return messageDao.getUnreadIncomingCount();
    }

    /**
     * Removes links, conversations, size totals and groups, and removes every message row last
     * through deleteOrphanMessages. Contacts, recents, settings, mute entries, message status rows
     * and security keys are not touched here.
     */
    @Override
    public void clearAll() {
        linkDao.deleteAllLinks();
        conversationDao.deleteAllConversations();
        conversationSizeDao.deleteAll();
        groupDao.deleteAllGroups();
        deleteOrphanMessages();
    }

    @Override
    public List<ZangiMessage> getUnsentMessages() {
        return messageDao.getPendingMessages();
    }

    @Override
    public List<ZangiMessage> getMessagesSent() {
        return messageDao.getUndeliveredIncoming();
    }

    @Override
    public List<ZangiMessage> getMessages(String conversationId, int limit, int limin) {
        // Logs the jid at info level on every page load.
        AppLogger.logInfo(TAG, "!!!!!getMessages jid = " + conversationId);
        return messageDao.getMessagesWithLimit(conversationId, limit, limin);
    }

    @Override
    public boolean hasCreatedGroupMessage(String conversationId) {
        AppLogger.logInfo(TAG, "!!!!!hasCreatedGroupMessage jid = " + conversationId);
        return messageDao.hasSpecialMessage(conversationId);
    }

    @Override
    public List<ZangiMessage> getMessagesAfter(String conversationId, int limit, int limin, long id) {
        AppLogger.logInfo(TAG, "!!!!!getMessages jid = " + conversationId + " msgId = " + id);
        return messageDao.getMessagesBefore(conversationId, limit, limin, id);
    }

    @Override
    public List<ZangiMessage> getMessagesFrom(String fileTransferId) {
        return messageDao.searchMessagesByText(fileTransferId);
    }

    @Override
    public List<ZangiMessage> getMessagesByType(String type, String conversationJid, ListSortType sort) {
        return messageDao.searchMessagesSorted(type, conversationJid, sort);
    }

    @Override
    public List<ZangiMessage> getMessagesFlag(String jid, boolean flag) {
        return messageDao.getChatMedia(jid, flag);
    }

    @Override
    public List<ZangiMessage> getMessagesOfType() {
        return messageDao.getFailedMessages();
    }

    @Override
    public List<ZangiMessage> getUnsentMessagesOfType() {
        return messageDao.getMediaMessages();
    }

    @Override
    public ArrayList<Giphy> getGiphies() {
        return giphyDao.getAllGiphy();
    }

    @Override
    public Giphy getGiphy(String name) {
        return giphyDao.getGiphyById(name);
    }

    @Override
    public List<ZangiMessage> getMessagesByStatus(String conversationJid, String sort, MediaFilter filter) {
        return messageDao.getMessagesByFilter(conversationJid, sort, filter);
    }

    @Override
    public int countUnread(String fileId) {
        return messageDao.countMessagesForChat(fileId);
    }

    @Override
    public int countAllMessages(String filePath) {
        return messageDao.countChatFiles(filePath);
    }

    @Override
    public boolean saveRecent(RecentItem item) {
        return recentDao.insertRecent(item);
    }

    @Override
    public void deleteRecent(String fileId) {
        recentDao.deleteRecent(fileId);
    }

    @Override
    public void clearRecents() {
        recentDao.deleteAllRecents();
    }

    @Override
    public List<RecentItem> getRecents() {
        return recentDao.getRecents();
    }

    @Override
    public List<RecentItem> getRecentsList() {
        return recentDao.getMissedCalls();
    }

    @Override
    public RecentItem getRecent(String filePath) {
        return recentDao.getRecentByE164Number(filePath);
    }

    public void saveRecentForId(Long id, String displayName) {
        recentDao.updateNetworkCallName(id, displayName);
    }

    /**
     * Returns false without any network access when this message's image already exists in
     * tempDir, and also on any FileNotFoundException or IOException. It returns true only after a
     * new file has been written.
     */
    @Override
    public boolean downloadMapImage(ZangiMessage message) {
        // The image is keyed by msgId: msgId m1 gives baseDir + "/.temp/m1.png".
        String imagePath = tempDir + message.getMsgId() + ".png";
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            return false;
        }
        try {
            // msgInfo holds the latitude and longitude joined by its last '*'. For example,
            // "40.18*44.51" yields the markers value "40.18,44.51". Zoom is fixed at 19, the image
            // size comes from the screen density, and the API key comes from a string resource.
            String urlString = "http://maps.googleapis.com/maps/api/staticmap?markers="
                    + message.getMsgInfo().substring(0, message.getMsgInfo().lastIndexOf("*")) + ","
                    + message.getMsgInfo().substring(message.getMsgInfo().lastIndexOf("*") + 1) + "&zoom=" +
                    "19" + "&size="
                    + PhoneUtils.getDensityImageSize(MainApplication.Companion.getContext()) + "&sensor=false&key="
                    + MainApplication.Companion.getContext().getString(AppResources.StringResources.map_key);

            URL url = new URL(urlString);
            URLConnection ucon = url.openConnection();

            // The whole response is buffered in memory in reads of up to 16384 bytes before
            // anything is written, so a failure while reading leaves no file behind.
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int len = 0;
            while ((len = ucon.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                outstream.write(buffer, 0, len);
            }
            outstream.flush();

            imageFile.createNewFile();
            FileOutputStream fOutputStream = new FileOutputStream(imagePath);
            fOutputStream.write(outstream.toByteArray());
            fOutputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            AppLogger.logWarning(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            AppLogger.logWarning(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public void updateMessageRead(ZangiMessage message) {
        messageDao.updateMessage(message);
    }

    @Override
    public void markMessageRead(ZangiMessage message) {
        messageDao.updateFullMessage(message);
    }

    @Override
    public void markMessageSent(ZangiMessage message) {
        messageDao.updateMessageStatus(message);
    }

    @Override
    public void markMessageDeleted(ZangiMessage message) {
        messageDao.updateImageUrl(message);
    }

    @Override
    public void removeMessage(ZangiMessage message) {
        messageDao.updateExtra(message);
    }

    @Override
    public void saveMessageCount(String msgId, int count) {
        messageDao.updateFileTransferId(msgId, count);
    }

    @Override
    public int countMessagesOf(String msgId) {
        return messageDao.getUnreadCountForChat(msgId);
    }

    @Override
    public List<String> getMessageIds(String msgId) {
        return messageDao.getUnreadPreviews(msgId);
    }

    /**
     * Upsert: a key whose stored value is non-null is updated; otherwise a new row is inserted.
     */
    @Override
    public void setPreference(String key, String value) {
        String value1 = preferenceDao.getSettingValue(key);
        if (value1 != null) {
            preferenceDao.updateSetting(key, value);
        } else {
            preferenceDao.insertSetting(key, value);
        }
    }

    /**
     * Only a case-insensitive "true" gives true. Any other stored text, such as "yes" or "1",
     * gives false rather than the default; the default applies only when no value is stored.
     */
    @Override
    public Boolean getBooleanPreference(String key, Boolean defaultValue) {
        String value = preferenceDao.getSettingValue(key);
        if(value == null){
            return defaultValue;
        } else {
            return Boolean.parseBoolean(value);
        }
    }

    @Override
    public void deleteProfile(String userId) {
        preferenceDao.deleteSetting(userId);
    }

    @Override
    public String getPreference(String key, String defaultValue) {
        String value = preferenceDao.getSettingValue(key);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Falls back to defaultValue when the key is missing (parseLong(null) throws
     * NumberFormatException), when the text is not a number, and when the value is zero or
     * negative. For example, "15" gives 15, while "0" or "-3" gives the default.
     */
    @Override
    public long getLongPreference(String key, long defaultValue) {
        long value;
        try {
            value = Long.parseLong(preferenceDao.getSettingValue(key));
        } catch (Exception e) {
            return defaultValue;
        }
        if (value > 0) {
            return value;
        } else {
            return defaultValue;
        }
    }

    @Override
    public Profile getProfile(String id) {
        return profileDao.findById(id);
    }

    @Override
    public void saveProfile(Profile profile, String name) {
        profileDao.update(profile, name);
    }

    @Override
    public void saveUserProfile(Profile profile, String name) {
        AppLogger.logDebug(TAG, "PROF_ILE saveUserProfileValues = " + name);
        profileDao.insert3(profile, name);
    }

    @Override
    public void saveProfiles(Collection<Profile> profiles) {
        profileDao.insertAll(profiles);
    }

    @Override
    public int countProfiles(String uid) {
        return profileDao.delete(uid);
    }

    @Override
    public List<Profile> getProfiles() {
        return profileDao.getAll();
    }

    @Override
    public Map<Long, Profile> getProfilesMap(String searchPattern, boolean flag) {
        return profileDao.searchByName(searchPattern, flag);
    }

    @Override
    public List<Profile> getProfilesOf(String returnField) {
        return profileDao.searchByNumber(returnField);
    }

    /**
     * The load, the insert and the conversation update all use the caller's db, so they share one
     * connection. When no conversation can be loaded for the message's chat, nothing is stored.
     */
    @Override
    public void saveMessageInDb(ZangiMessage message, SQLiteDatabase db) {
        Conversation cm = conversationDao.loadConversationWithDb(message.getChat(), message.isGroup(), db);
        if (cm != null) {
            messageDao.insertMessage(cm, message, db);
            updateConversationForMessage(cm, message, db);
        }
    }

    @Override
    public void updateConversationForMessage(Conversation conversation, ZangiMessage message, SQLiteDatabase db) {
        // A null db falls back to the group write database. deleteMessage and deleteMessageForAll
        // rely on this by passing null.
        db = db == null ? DatabaseConnections.getGroupWriteDb(context) : db;
        // messages of the message type with ordinal 16 do not update the conversation
        if (message != null && message.getMsgType().ordinal() == 16) {
            return;
        }
        // With a null message, for example after the last message of a chat is removed, the
        // preview resets to id 0 and null text, while the last update date keeps its old value.
        long lastMsgId = 0;
        String lastMsg = null;
        if (message != null) {
            StringBuilder msgSb = new StringBuilder();
            // The stored preview is the emoji-parsed form of the text built by parseEmojisResult,
            // not the raw message text.
            SmileGetterItem.Companion.parseEmojisResult(message.getMsg(), msgSb);
            lastMsg = msgSb.toString();
            lastMsgId = message.getId();
            conversation.setLastUpdateDate(message.getTime());
        }
        conversation.setLastMessageId(lastMsgId);
        conversation.setLastMessage(lastMsg);
        conversationDao.updateConversationFields(conversation, db);
    }

    @Override
    public List<ZangiMessage> getMessagesInDatabase(SQLiteDatabase db) {
        return messageDao.getConversationHistory(db);
    }

    @Override
    public ArrayList<Conversation> getConversations() {
        return conversationDao.loadAllConversations();
    }

    @Override
    public List<Object> getConversationObjects() {
        return conversationDao.getAllConversationsWithUnreadCounts();
    }

    @Override
    public List<String> getConversationJids() {
        return conversationDao.getConversationJids();
    }

    /**
     * Hands out this service's own DAO instance, so callers work with the same ConversationSizeDao
     * the service uses.
     */
    @Override
    public ConversationSizeDao getConversationSizeDao() {
        return conversationSizeDao;
    }

    @Override
    public Conversation findConversation(String folder) {
        return conversationDao.getConversationByJid(folder);
    }

    @Override
    public Conversation getConversationByJid(String jid) {
        // a chat not stored yet is stored as a group only when its jid is a group's ("gid..."); a peer's chat stays single
        return conversationDao.loadConversation(jid, null, jid != null && jid.contains("gid"));
    }

    @Override
    public boolean updateGroup(ZangiGroup group) {
        // A null group is rejected with false before the DAO is reached.
        if (group == null) {
            return false;
        } else {
            return groupDao.updateGroup(group);
        }
    }

    @Override
    public boolean saveGroup(ZangiGroup group) {
        return groupDao.updateGroupRecord(group);
    }

    @Override
    public boolean saveConversation(Conversation convRec) {
        return conversationDao.updateConversation(convRec);
    }

    @Override
    public boolean updateConversationText(long convId, String text, String sortField) {
        return conversationDao.updateIncompleteText(convId, text, sortField);
    }

    @Override
    public boolean saveConversationFlag(Conversation convRec, boolean flag) {
        return this.conversationDao.updatePinned(convRec, Boolean.valueOf(flag));
    }

    @Override
    public void saveChatMember(ChatMember member) {
        memberDao.deleteMember(member);
    }

    @Override
    public List<ZangiMessage> getAllMessages() {
        return messageDao.getAllMessages();
    }

    @Override
    public ZangiMessage getLastMessage(String phoneNumberE164) {
        return messageDao.getLastMessage(phoneNumberE164);
    }

    @Override
    public List<Conversation> getConversationsList() {
        return conversationDao.getGroupConversations();
    }

    @Override
    public Conversation getConversationById(Long id) {
        return conversationDao.getConversationById(id);
    }

    /**
     * For group chats, the member rows and the group row are removed first, using the
     * conversation's group id. Messages, the conversation row, its size record, links and status
     * rows are then removed by jid. Listeners are notified last, once the data is gone.
     */
    @Override
    public void deleteConversation(Conversation conversation) {
        if (conversation.isGroup()) {
            memberDao.deleteMembersByGroupId(conversation.getGroupId());
            groupDao.deleteGroupById(conversation.getGroupId());
        }
        deleteMessagesOf(conversation.getConversationJid());
        conversationDao.deleteConversation(conversation.getConversationJid());
        conversationSizeDao.delete(conversationSizeDao
                .getByJid(conversation.getConversationJid()));
        deleteLinks(conversation.getConversationJid());
        deleteMessageStatusesByJid(conversation.getConversationJid());
        Notifications.INSTANCE.postNotification(Notifications.NotificationId.CONVERSATION_DELETED,
                conversation.getConversationJid());
    }

    @Override
    public MessageLink getMessageLink(String uri) {
        return linkDao.getLinkByUri(uri);
    }

    @Override
    public void deleteMessageLink(String id) {
        linkDao.deleteLinksByMsgId(id);
    }

    public void deleteLinks(String id) {
        linkDao.deleteLinksByConvJid(id);
    }

    public void saveLink(MessageLink link) {
        linkDao.insertLink(link);
    }

    @Override
    public void updateLink(MessageLink link) {
        linkDao.updateLink(link);
    }

    @Override
    public boolean saveStatus(MuteItem status) {
        return statusDao.saveMute(status);
    }

    @Override
    public boolean deleteStatus(MuteItem status) {
        return statusDao.deleteMute(status);
    }

    @Override
    public MuteItem getContactStatus(String strId) {
        return statusDao.getByStrId(strId);
    }

    @Override
    public List<MuteItem> getAllStatuses() {
        return statusDao.listAll();
    }

    @Override
    public MessageStatusInfo getMessageStatus(String msgId, String value) {
        return messageInfoDao.getByMsgAndUser(msgId, value);
    }

    @Override
    public List<MessageStatusInfo> getMessageStatuses(String msgid, int msgType) {
        return messageInfoDao.listByMsgAndStatus(msgid, msgType);
    }

    @Override
    public void saveMessageStatus(MessageStatusInfo statusInfo) {
        messageInfoDao.addStatus(statusInfo);
    }

    @Override
    public void deleteMessageStatus(MessageStatusInfo statusInfo) {
        messageInfoDao.updateStatus(statusInfo);
    }

    public void deleteMessageStatusesOf(String msgid) {
        messageInfoDao.deleteByMsgId(msgid);
    }

    public void deleteMessageStatusesByJid(String jid) {
        messageInfoDao.deleteByConvJid(jid);
    }

    @Override
    public void deleteGiphy(String id) {
        giphyDao.deleteGiphyById(id);
    }

    @Override
    public void saveGiphy(Giphy giphy) {
        giphyDao.saveGiphy(giphy);
    }

    @Override
    public void updateGiphy(Giphy giphy) {
        giphyDao.updateGiphy(giphy, false);
    }

    @Override
    public List<Conversation> getConversations(SQLiteDatabase db) {
        return conversationDao.getAllConversationsFromDb(db);
    }

    @Override
    public void saveConversationInDb(Conversation addedRec, SQLiteDatabase db) {
        conversationDao.updateConversationInDb(addedRec, db);
    }

    @Override
    public List<ZangiMessage> getMessagesByConvId(long convId, SQLiteDatabase db) {
        return messageDao.getMessagesByConversation(convId, db);
    }

    @Override
    public void updateMessage(ZangiMessage dbMessage, SQLiteDatabase db) {
        messageDao.updateMessageContacts(dbMessage, db);
    }

    @Override
    public List<Long> getConversationIds(String jid, SQLiteDatabase db) {
        return conversationDao.getConversationIds(jid, db);
    }

    public void deleteOrphanMessages() {
        messageDao.deleteAllMessages();
    }

    @Override
    public void deleteMessage(final String msgId) {
        // An unknown msgId does nothing. When the message replies to another one, the replied-to
        // message's links, status rows and message row are deleted along with it.
        ZangiMessage message = getMessageById(msgId);
        if (message != null) {
            if (message.getReplyMessage() != null){
                String repMsgId = message.getReplyMessage().getMsgId();
                deleteMessageLink(repMsgId);
                deleteMessageStatusesOf(repMsgId);
                messageDao.deleteMessageByMsgId(repMsgId);
            }
            deleteMessageLink(msgId);
            deleteMessageStatusesOf(msgId);
            // Only image, video, file and voice messages adjust the conversation's size total.
            // This happens while the message object is still in hand, before its row is deleted.
            switch (message.getMsgType()) {
                case IMAGE:
                case VIDEO:
                case FILE:
                case VOICE:
                    ConversationSize.recalculate(message, false);
                    break;
                default:
                    break;
            }

            messageDao.deleteMessageByMsgId(msgId);
            Conversation conv = getConversationById(message.getConvId());
            if (conv != null) {
                // The preview is rebuilt only when the removed message was the conversation's last
                // one. For example, deleting id 42 from a chat whose last id is 42 promotes the
                // newest remaining message, or resets the preview when none remain. Passing a null
                // db makes the update use the group write database.
                if (message.getId() == conv.getLastMessageId()) {
                    ZangiMessage msg = getLastMessage(conv
                            .getConversationJid());
                    updateConversationForMessage(conv, msg, null);
                }
            }
        }
    }

    @Override
    public void deleteMessageForAll(String msgId, boolean closed) {
        ZangiMessage message = getMessageById(msgId);
        // Returns early for an unknown msgId, and gif messages are left in place. Otherwise the
        // cleanup matches deleteMessage, except that a replied-to message is not deleted.
        if(message == null || message.isGif()) {
            return;
        }
        deleteMessageLink(msgId);
        deleteMessageStatusesOf(msgId);
        switch (message.getMsgType()) {
            case IMAGE:
            case VIDEO:
            case FILE:
            case VOICE:
                ConversationSize.recalculate(message, false);
                break;
            default:
                break;
        }
        messageDao.deleteMessageByMsgId(msgId);
        Conversation conv = getConversationById(message.getConvId());
        if (conv != null) {
            // Same last-message check as in deleteMessage: the preview moves to the newest
            // remaining message, or resets when the chat is empty.
            if (message.getId() == conv.getLastMessageId()) {
                ZangiMessage msg = getLastMessage(conv
                        .getConversationJid());
                updateConversationForMessage(conv, msg, null);
            }
        }
    }

    @Override
    public List<String> getMessageJidList(int i) {
        return messageDao.getMsgIdsByType(i);
    }

    @Override
    public List<String> getMessageIdsOf(String conversationJid, int type) {
        return messageDao.getMsgIdsByChatAndType(conversationJid, type);
    }

    @Override
    public ZangiMessage getMessageById(String msgId) {
        return messageDao.getMessageByMsgId(msgId);
    }

    @Override
    public ZangiMessage getMessageByIdFlag(String msgId, boolean flag) {
        return messageDao.findMessageByMsgId(msgId, flag);
    }

    @Override
    public ZangiMessage getMessageByMsgId(String extra) {
        return messageDao.getMessageByExtra(extra);
    }

    public void deleteMessagesOf(String conversationJid) {
        messageDao.deleteChatMessages(conversationJid);
    }

    @Override
    public Conversation saveIncomingMessage(ZangiMessage message) {
        Conversation cm;
        // The group-chat base type decides whether a conversation that does not exist yet is
        // loaded as a group. The method returns the conversation, or null when none could be
        // loaded, in which case nothing is stored.
        boolean isGroup = message.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT;
        cm = this.conversationDao.loadConversation(message.getChat(), message.getEmail(), isGroup);
        if (cm != null) {
            // The outgoing-SMS flag is copied onto the conversation before the conversation is
            // passed to insertMessage.
            cm.setOutgoingSMS(message.isOutgoingSMS());
            messageDao.insertMessage(cm, message);
            // convId is set on the message after the insert, so the caller's message object ends
            // up tied to its conversation row.
            message.setConvId(cm.getConversationFildId());
            // Delete, encryption-info and edit messages are stored but never become the
            // conversation preview or change its last update date.
            if (!(message.getMsgType().equals(ZangiMessage.MessageType.DELETE_MSG)) && !(message.getMsgType()
                .equals(ZangiMessage.MessageType.ENCRYPT_INFO))
                    && !message.getMsgType().equals(ZangiMessage.MessageType.EDITE_MSG)) {
                updateConversationForMessage(cm, message, null);
            }
            // Link rows are extracted for every stored message, including those three types.
            saveMessageLinks(message);
        }
        return cm;
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        // Unlike saveIncomingMessage, this does no conversation lookup and no preview update; it
        // only stores the message and extracts links from its text.
        messageDao.addMessage(message);
        saveMessageLinks(message);
    }

    @Override
    public void saveMessageLinks(ZangiMessage message) {
        // Each URL span in the text becomes one link row whose image name is msgId plus the span
        // index. For example, msgId "m7" with two URLs gives "m70" and "m71". A null span array
        // saves nothing.
        URLSpan[] spans = DimensionUtils.getUrlSpans(message.getMsg());
        if (spans != null) {
            for (int i = 0; i < spans.length; i++) {
                URLSpan span = spans[i];
                MessageLink link = new MessageLink(message.getMsgId(),
                        span.getURL());
                link.setImageName(message.getMsgId() + i);
                saveLink(link);
            }
        }
    }

    @Override
    public SecurityKey getSecurityKey(String uid) {
        return securityKeyDao.getSecurityKey(uid);
    }

    @Override
    public void setSecurityKey(SecurityKey securityKey) {
        securityKeyDao.setSecurityKey(securityKey);
    }

    @Override
    public void deleteSecurityKey(String subscribeId) {
        // Logs which subscriber's key is being removed before the DAO call.
        AppLogger.logDebug(TAG, "END2END -> deleteSecurityKey of user " + subscribeId);
        securityKeyDao.deleteSecurityKey(subscribeId);
    }

    @Override
    public UserSubscription getUserSubscription(String stateKey) {
        return subscriptionDao.getUserSubscription(stateKey);
    }

    @Override
    public CryptStatusInfo setUserSubscription(UserSubscription userSubscription) {
        return subscriptionDao.setUserSubscription(userSubscription);
    }

    @Override
    public void updateConversation(Conversation conv) {
        conversationDao.updateLastMessage(conv);
    }

    @Override
    public void saveNetwork(VirtualNetwork network) {
        networkDao.saveVirtualNetwork(network);
    }

    @Override
    public void saveNetworks(Collection<VirtualNetwork> networks) {
        networkDao.insertAll(networks);
    }

    @Override
    public void clearNetworks() {
        networkDao.deleteAllVirtualNetworks();
    }

    @Override
    public List<VirtualNetwork> getNetworks() {
        return networkDao.getAllVirtualNetworks();
    }

	@Override
	public void clearFreshConversations() {
		conversationDao.loadAllConversations();
		
	}

	@Override
	public List<ChatMember> getChatMembers(Long groupId) {
		return memberDao.getMembersByGroupId(groupId);
	}

}
