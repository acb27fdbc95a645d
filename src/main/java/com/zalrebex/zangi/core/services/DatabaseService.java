/*
 * Declares the persistence contract for contacts, numbers, profiles, conversations, messages, chat
 * members, networks, links, giphies, mute statuses, security keys, subscriptions, recents and
 * preferences. Most records are addressed by a jid or number String, and some by Long or String
 * ids. A few methods take an SQLiteDatabase and work on the handle the caller passes in; the rest
 * take none. Some saves and updates return a boolean outcome, while most return nothing. Extending
 * BaseService, it also reports whether it is active or suspended.
 */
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

public interface DatabaseService extends BaseService {
    void clearAll();
    void clearMessages();
    void clearSyncProfileFlags();
    void clearContacts();
    boolean hasCreatedGroupMessage(String jid);
    void deleteAllMessagesOf(String jid);

    List<ZangiContact> getContactsAll();
    List<ZangiContact> loadContacts();
    /**
     * The public modifier here and on getConversationIds changes nothing, because interface
     * methods are public anyway.
     */
    public List<ZangiContact> getContactsByJid(String searchText, int domainId, boolean zangiOnly);
    ZangiContact getContact(String number);

    void deleteContact(ZangiContact contact);
    void saveContacts(Collection<ZangiContact> contacts, boolean checkzangi);
    void saveChatMember(ChatMember chatMember);
    List<ChatMember> getChatMembers(Long conversationId);
    void saveNetwork(VirtualNetwork virtualNetwork);
    void saveNetworks(Collection<VirtualNetwork> virtualNetworks);
    List<VirtualNetwork> getNetworks();


    void saveNumber(ZangiNumber number);
    ZangiNumber getContactNumber(String number);

    void saveProfile(Profile profile,String accountKey);
    void saveProfiles(Collection<Profile> profiles);
    List<Profile> getProfilesOf(String accountKey);
    /**
     * Returns profiles keyed by Long for one account key, along with an isActive flag, whereas
     * getProfilesOf returns a plain list for the same kind of key.
     */
    Map<Long, Profile> getProfilesMap(String accountKey, boolean isActive);
    void deleteContactByJid(String jid);
    void saveUserProfile(Profile profile, String jid);
    void saveMessageText(String oldJid, String newJid);

    int countAllMessages(String jid);
    int countUnread(String jid);
    void saveMessage(ZangiMessage message);
    void deleteMessages(String jid);
    List<ZangiMessage> getMessagesFlag(String jid, boolean withMedia);
    /**
     * Offset and limit are ints that address a page of one jid's messages by position;
     * getMessagesAfter takes the same two plus a long skipId.
     */
    List<ZangiMessage> getMessages(String jid,int offset,int limit);
    List<ZangiMessage> getMessagesAfter(String jid,int offset,int limit,long skipId);
    /**
     * Addresses the conversation by a primitive long row id, while getConversationById takes a
     * boxed Long; returns a boolean outcome.
     */
    boolean updateConversationText(long _id,String bodyOrTmpBody,String bodyOrStmpBody);
    /**
     * Works on the SQLiteDatabase passed in, like getConversations, getMessagesInDatabase and the
     * other handle-taking methods, so a caller can run several of them on one database.
     */
    public List<Long> getConversationIds(String jid,SQLiteDatabase database);
    void updateMessageRead(ZangiMessage message);
    void markMessageRead(ZangiMessage message);
    void markMessageSent(ZangiMessage message);
    void markMessageDeleted(ZangiMessage message);
    void removeMessage(ZangiMessage message);
    void deleteRecent(String jid);
    List<ZangiMessage> getUnsentMessages();
    List<ZangiMessage> getMessagesSent();
    List<ZangiMessage> getMessagesOfType();
    List<ZangiMessage> getMessagesOf(String jid);
    List<ZangiMessage> getMessagesByJid(String jid);
    List<ZangiMessage> getMessagesFrom(String jid);
    List<ZangiMessage> getUnsentMessagesOfType();
    ZangiMessage getLastMessage(String messageId);
    ZangiMessage getMessageByIdFlag(String messageId, boolean value);
    boolean downloadMapImage(ZangiMessage message);

    void updateMessage(ZangiMessage message);
    /**
     * Differs from the overload above only by the SQLiteDatabase argument it runs on.
     */
    void updateMessage(ZangiMessage message,SQLiteDatabase database);
    void saveMessageInDb(ZangiMessage message, SQLiteDatabase database);
    void updateMessageText(String jid, String status);

    /**
     * Refreshes the conversation's preview from a message on the supplied handle.
     */
    void updateConversationForMessage(Conversation conversation, ZangiMessage message,SQLiteDatabase database);
    void saveConversationInDb(Conversation conversation,SQLiteDatabase database);
    void deleteConversation(Conversation conversation);

    void updateConversation(Conversation conversation);
    Conversation getConversationByJid(String jid);


    void deleteProfile(String jid);
    void clearFreshConversations();
    void setPreference(String jid,String title);
    void saveMessageCount(String jid,int count);
    void updateUserProfile(String jid,String name);
    Conversation findConversation(String jid);
    /**
     * One of the saves that return a boolean outcome, alongside saveConversation, saveGroup,
     * updateGroup, saveStatus, deleteStatus and saveRecent.
     */
    boolean saveConversationFlag(Conversation conversation,boolean fromRemote);
    List<Conversation> getConversations(SQLiteDatabase database);
    List<Conversation> getConversationsList();
    /**
     * Unlike getConversationsList, this declares a concrete ArrayList return type.
     */
    ArrayList<Conversation> getConversations();
    Conversation saveIncomingMessage(ZangiMessage message);

    List<Profile> getProfiles();

    void setSecurityKey(SecurityKey key);
    SecurityKey getSecurityKey(String jid);
    void deleteMessageLink(String jid);

    void saveGiphy(Giphy giphy);
    Giphy getGiphy(String id);
    void deleteGiphy(String id);
    void updateGiphy(Giphy giphy);
    ArrayList<Giphy> getGiphies();

    void saveLiveDuration(LiveDuration liveDuration);

    void saveMessageInfoNoCheck(ZangiMessageInfo messageInfo);
    void saveMessageInfoObject(ZangiMessageInfo messageInfo);

    boolean saveStatus(MuteItem item);
    boolean deleteStatus(MuteItem item);
    MuteItem getContactStatus(String jid);
    void deleteMessage(String jid);
    List<MuteItem> getAllStatuses();

    UserSubscription getUserSubscription(String value);
    /**
     * Each preference getter takes a key and a default of its own type. getBooleanPreference uses
     * boxed Boolean, so unboxing a null result into a boolean throws NullPointerException.
     */
    String getPreference(String key,String defValue);
    long getLongPreference(String key,long defValue);
    Boolean getBooleanPreference(String key,Boolean defValue);
    List<MessageStatusInfo> getMessageStatuses(String srcMsgId, int mode);
    void saveMessageStatus(MessageStatusInfo messageStatusInfo);
    void deleteMessageStatus(MessageStatusInfo messageStatusInfo);
    MessageStatusInfo getMessageStatus(String srcMsgId, String status);

    boolean saveConversation(Conversation conversation);
    boolean saveGroup(ZangiGroup group);
    boolean updateGroup(ZangiGroup group);
    List<String> getMessageIdsOf(String requestMessage, int numsCount);
    List<String> getMessageJidList(int typeFilter);
    void updateLink(MessageLink messageLink);
    List<ZangiMessage> getMessagesInDatabase(SQLiteDatabase database);
    MessageLink getMessageLink(String link);
    List<String> getConversationJids();
    List<String> getMessageIds(String filter);
    /**
     * A TreeSet keeps the contacts sorted and drops any that compare equal, so ZangiContact has to
     * be Comparable or the set has to be built with a comparator.
     */
    TreeSet<ZangiContact> getContactsTree(int filter);
    int countMessagesOf(String query);
    /**
     * Reads a conversation's messages on the supplied handle.
     */
    List<ZangiMessage> getMessagesByConvId(long timestamp,SQLiteDatabase database);
    /**
     * Look a contact up by its id or by its external id.
     */
    ZangiContact getContactByLongId(Long contactId);
    ZangiContact getContactByIdSafe(Long id);

    ConversationSize getConversationSize(String key);
    /**
     * Gives callers the ConversationSizeDao for direct access, next to getConversationSize, which
     * looks up one size by a String key.
     */
    ConversationSizeDao getConversationSizeDao();

    //recents
    boolean saveRecent(RecentItem recentItem);
    int countProfiles(String jid);
    void clearRecents();
    void deleteSecurityKey(String jid);
    RecentItem getRecent(String jid);
    /**
     * getRecentsList holds only the missed calls.
     */
    List<RecentItem> getRecents();
    List<RecentItem> getRecentsList();

    List<ZangiMessage> getMessagesByType(String value, String text, ListSortType sortType);
    List<ZangiMessage> getMessagesByStatus(String jid,String str,MediaFilter filter);
    void saveContactFlag(ZangiContact contact, boolean isChange);
    void saveMessageLinks(ZangiMessage message);
    Conversation getConversationById(Long id);
    ZangiMessage getMessageByMsgId(String key);
    void clearNetworks();
    /**
     * The elements are typed Object, so callers must check and cast each one.
     */
    List<Object> getConversationObjects();
    /**
     * Sets the contact's favorite flag (1 or 0).
     */
    void saveContactWithType(ZangiContact contact, int unreadCount);
    List<ZangiMessage> getAllMessages();
    /**
     * Stores a user subscription and returns its end-to-end status.
     */
    CryptStatusInfo setUserSubscription(UserSubscription subscription);
    ZangiMessage getMessageById(String id);
    void deleteMessageForAll(String jid, boolean status);
    void updateNumber(ZangiNumber number);
    void deleteByLongId(Long contactId);
    int countContacts();
    Profile getProfile(String value);
    int countAllMessageRows();

    void saveLink(MessageLink link);
}
