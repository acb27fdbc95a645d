package com.zalrebex.zangi.core.services;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.endtoend.SecurityKey;
import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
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
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Persistence layer for contacts, profiles, messages, conversations, mutes, recents, stickers and
 * keys. Several methods take an SQLiteDatabase so the caller can run them on the handle it already
 * holds.
 */
public interface DatabaseService extends BaseService {
    void clearAll();
    /**
     * Separate from clearAll, clearCache and trimDatabase, which each clear a different scope.
     */
    void resetDatabase();
    void trimDatabase();
    void clearCache();
    boolean isBlocked(String jid);
    void removeBlockedJid(String jid);

    List<ZangiContact> getAllContacts();
    List<ZangiContact> getFavoriteContacts();
    /**
     * Filters contacts by search text and domain id; zangiOnly limits the result to zangi
     * contacts.
     */
    public List<ZangiContact> getContacts(String searchText, int domainId, boolean zangiOnly);
    ZangiContact getContactByNumber(String number);

    void saveContact(ZangiContact contact);
    /**
     * The checkzangi flag is passed along with the batch of contacts being saved.
     */
    void saveContacts(Collection<ZangiContact> contacts, boolean checkzangi);
    void saveChatMember(ChatMember chatMember);
    List<ChatMember> getChatMembers(Long conversationId);
    void saveVirtualNetwork(VirtualNetwork virtualNetwork);
    void saveVirtualNetworks(Collection<VirtualNetwork> virtualNetworks);
    List<VirtualNetwork> getVirtualNetworks();


    void saveNumber(ZangiNumber number);
    ZangiNumber getNumber(String number);

    void saveProfile(Profile profile,String accountKey);
    void saveProfiles(Collection<Profile> profiles);
    List<Profile> getProfiles(String accountKey);
    /**
     * Profiles are returned in a map keyed by a Long id; isActive narrows which ones are included.
     */
    Map<Long, Profile> getProfilesMap(String accountKey, boolean isActive);
    void deleteProfile(String jid);
    void updateProfile(Profile profile, String jid);
    /**
     * Changes a jid from the old value to the new one.
     */
    void renameJid(String oldJid, String newJid);

    int getMessageCount(String jid);
    int getUnreadCount(String jid);
    void deleteMessage(ZangiMessage message);
    void deleteMessages(String jid);
    List<ZangiMessage> getMessages(String jid, boolean withMedia);
    /**
     * Paged read: offset counts rows to skip and limit caps the count, so offset 20 with limit 20
     * gives the second page of 20.
     */
    List<ZangiMessage> getMessages(String jid,int offset,int limit);
    /**
     * Same paging, but also leaves out the message whose id equals skipId.
     */
    List<ZangiMessage> getMessages(String jid,int offset,int limit,long skipId);
    /**
     * Returns whether the text update for the row with this _id took effect.
     */
    boolean updateMessageText(long _id,String bodyOrTmpBody,String bodyOrStmpBody);
    /**
     * Runs on the given database handle, which lets it take part in the caller's open work on that
     * handle.
     */
    public List<Long> getIds(String jid,SQLiteDatabase database);
    /**
     * Each mark method moves one message to the named state.
     */
    void markMessageFailed(ZangiMessage message);
    void markMessageSent(ZangiMessage message);
    void markMessageDelivered(ZangiMessage message);
    void markMessageRetry(ZangiMessage message);
    void markMessageRead(ZangiMessage message);
    void markConversationRead(String jid);
    List<ZangiMessage> getPendingMessages();
    List<ZangiMessage> getSendingMessages();
    List<ZangiMessage> getFailedMessages();
    List<ZangiMessage> getUndeliveredMessages(String jid);
    List<ZangiMessage> getUnreadMessages(String jid);
    List<ZangiMessage> getMessages(String jid);
    List<ZangiMessage> getUnreadMessages();
    ZangiMessage findMessage(String messageId);
    /**
     * The boolean flag changes how the message is looked up, compared with the single-argument
     * form.
     */
    ZangiMessage findMessage(String messageId, boolean value);
    boolean hasMessage(ZangiMessage message);

    void saveMessage(ZangiMessage message);
    /**
     * The overloads that take an SQLiteDatabase run on the supplied handle; the ones without it
     * manage their own access.
     */
    void updateMessage(ZangiMessage message,SQLiteDatabase database);
    void saveMessage(ZangiMessage message, SQLiteDatabase database);
    void updateStatus(String jid, String status);

    /**
     * Saves the conversation together with a message on the supplied handle.
     */
    void saveConversation(Conversation conversation, ZangiMessage message,SQLiteDatabase database);
    void saveConversation(Conversation conversation,SQLiteDatabase database);
    void saveConversation(Conversation conversation);

    void updateConversation(Conversation conversation);
    Conversation getConversation(String jid);


    void deleteConversation(String jid);
    void clearConversations();
    void updateTitle(String jid,String title);
    void updateCount(String jid,int count);
    void updateName(String jid,String name);
    Conversation findConversation(String jid);
    /**
     * Returns whether the update took effect; fromRemote tells a change from the server apart from
     * a local one.
     */
    boolean updateConversation(Conversation conversation,boolean fromRemote);
    List<Conversation> getConversations(SQLiteDatabase database);
    List<Conversation> getAllConversations();
    /**
     * Unlike getAllConversations, this declares a concrete ArrayList return type.
     */
    ArrayList<Conversation> getConversationList();
    Conversation getConversationByMessage(ZangiMessage message);

    List<Profile> getProfiles();

    void saveSecurityKey(SecurityKey key);
    SecurityKey getSecurityKey(String jid);
    void deleteSecurityKey(String jid);

    void saveGiphy(Giphy giphy);
    Giphy getGiphy(String id);
    void deleteGiphy(String id);
    void updateGiphy(Giphy giphy);
    ArrayList<Giphy> getGiphies();

    void saveLiveDuration(LiveDuration liveDuration);

    void updateMessageInfo(ZangiMessageInfo messageInfo);
    void saveMessageInfo(ZangiMessageInfo messageInfo);

    /**
     * Both return whether the mute row was written.
     */
    boolean saveMute(MuteItem item);
    boolean updateMute(MuteItem item);
    MuteItem getMuteItem(String jid);
    void deleteMuteItem(String jid);
    List<MuteItem> getMuteItems();

    UserSubscription getUserSubscription(String value);
    String getStringValue(String key,String defValue);
    long getLongValue(String key,long defValue);
    /**
     * Boxed Boolean, so the default and the result may be null.
     */
    Boolean getBooleanValue(String key,Boolean defValue);
    /**
     * Returns the status rows for a source message id, filtered by mode.
     */
    List<MessageStatusInfo> getMessageStatuses(String srcMsgId, int mode);
    void saveMessageStatus(MessageStatusInfo messageStatusInfo);
    void updateMessageStatus(MessageStatusInfo messageStatusInfo);
    MessageStatusInfo getMessageStatus(String srcMsgId, String status);

    boolean hasConversation(Conversation conversation);
    boolean updateGroup(ZangiGroup group);
    boolean saveGroup(ZangiGroup group);
    /**
     * numsCount caps how many numbers are returned.
     */
    List<String> getNumbers(String requestMessage, int numsCount);
    List<String> getKeys(int typeFilter);
    void saveMessageLink(MessageLink messageLink);
    List<ZangiMessage> getMessages(SQLiteDatabase database);
    MessageLink getMessageLink(String link);
    List<String> getAllJids();
    List<String> getJids(String filter);
    /**
     * Returned as a TreeSet, so entries are ordered by their comparator and duplicates under that
     * ordering collapse into one.
     */
    TreeSet<ZangiContact> getSortedContacts(int filter);
    int getSize(String query);
    /**
     * Reads messages by timestamp on the supplied handle.
     */
    List<ZangiMessage> getMessagesById(long timestamp,SQLiteDatabase database);
    /**
     * getContactById and findContactById both take a Long id.
     */
    ZangiContact getContactById(Long contactId);
    ZangiContact findContactById(Long id);

    ConversationSize getConversationSize(String key);
    ConversationSizeDao getConversationSizeDao();

    //recents
    boolean saveRecentItem(RecentItem recentItem);
    int getRecentCount(String jid);
    void clearRecents();
    void deleteRecentItem(String jid);
    RecentItem getRecentItem(String jid);
    /**
     * Pinned items are read separately from the full recent list.
     */
    List<RecentItem> getPinnedItems();
    List<RecentItem> getRecentItems();

    /**
     * The search overloads differ in their last argument: a sort order or a media filter.
     */
    List<ZangiMessage> getMessages(String value, String text, ListSortType sortType);
    List<ZangiMessage> getMessages(String jid,String str,MediaFilter filter);
    void saveContact(ZangiContact contact, boolean isChange);
    void updateMessage(ZangiMessage message);
    Conversation getConversationById(Long id);
    ZangiMessage getMessageByKey(String key);
    void clearMessageKeys();
    List<Object> getObjects();
    /**
     * Overload that stores a contact together with an unread count.
     */
    void saveContact(ZangiContact contact, int unreadCount);
    List<ZangiMessage> getAllMessages();
    /**
     * Derives the end-to-end status from a user subscription.
     */
    CryptStatusInfo getEndToEndInfo(UserSubscription subscription);
    ZangiMessage getMessageById(String id);
    void updateFlag(String jid, boolean status);
    void updateNumber(ZangiNumber number);
    void deleteContact(Long contactId);
    int getStoredCount();
    Profile getProfile(String value);
    int getCount();

    // Called by the models, the cache and the schema upgrade.
    void deleteLiveDuration(String msgId);
    List<ZangiMessage> getAllFileMessages();
    ZangiNumber getContactNumber(String number);
    ZangiContact getContactByExtId(Long extId);
    List<ZangiContact> loadContacts();
    List<ZangiContact> getContactsList();
    List<ZangiContact> searchContacts(String query, int filter, boolean byName);
    void updateFavorite(ZangiContact contact, int favorite);
    List<VirtualNetwork> virtualNetworks();
    List<String> getConversationJids();
    void refreshConversation(Conversation conversation);
    void saveLink(MessageLink link);
    void putSetting(String key, String value);
    List<Long> getConversationIds(String jid, SQLiteDatabase database);
    List<ZangiMessage> getMessagesByConversationId(long conversationId, SQLiteDatabase database);
    List<ZangiMessage> getOldMessages(SQLiteDatabase database);
    void insertMessage(ZangiMessage message, SQLiteDatabase database);
    void updateConversation(Conversation conversation, SQLiteDatabase database);
}
