/*
 * Builds the text that chat screens show. searchChats gathers conversations, contacts and stored
 * messages that match a query into one list, split into blocks by MediaType title markers.
 * getMessageText turns system messages (member added, kicked or left, renamed, avatar changed,
 * message deleted, group created or deleted and so on) into localized sentences, and names people
 * through getContactName. setMessageText and setMessageStatusText write that sentence into a
 * TextView, posting to the application's main handler when called from another thread. The current
 * user's name is read once from the configuration service and kept in cachedUsername, and
 * getMessageText compares it with the sender and the message info to choose first-person or
 * third-person wording.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageUtils {

    private static final String LOG_TAG = MessageUtils.class.getCanonicalName();
    /**
     * Filled lazily by getUsername. Because the field is public, setting it back to null makes the
     * next getUsername call read the configuration again.
     */
    public static String cachedUsername = null;

    /**
     * These static strings are resolved once, when the class is first loaded, so the main context
     * must already exist at that point; they keep the text of the locale active at that moment,
     * while getMessageText reads its templates from the Context it is given.
     */
    private static final String youAddedMessage = MainApplication.Companion.getMainContext().getString(R.string.member_you_added);
    private static final String addedYouMessage = MainApplication.Companion.getMainContext().getString(R.string.member_added_you);
    private static final String memberAddedMessage = MainApplication.Companion.getMainContext().getString(R.string.member_added);
    private static final String youKickedMessage = MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked);
    private static final String kickedYouMessage = MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you);
    private static final String memberKickedMessage = MainApplication.Companion.getMainContext().getString(R.string.member_kicked);
    private static final String youLeftMessage = MainApplication.Companion.getMainContext().getString(R.string.member_you_left);
    private static final String memberLeftMessage = MainApplication.Companion.getMainContext().getString(R.string.member_left);
    private static final String youChangedNameMessage = MainApplication.Companion.getMainContext().getString(R.string.you_changed_name);
    private static final String memberChangedNameMessage = MainApplication.Companion.getMainContext().getString(R.string.member_changed_name);
    private static final String deletedMessageText = MainApplication.Companion.getMainContext().getString(R.string.deleted_message);
    private static final String youDeletedMessage = MainApplication.Companion.getMainContext().getString(R.string.you_deleted_dessage);
    private static final String youChangedAvatarMessage = MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar);
    private static final String memberChangedAvatarMessage = MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar);
    private static final String justJoinedMessage = MainApplication.Companion.getMainContext().getString(R.string.just_joined_to);
    private static final String userCreateGroupMessage = MainApplication.Companion.getMainContext().getString(R.string.user_create_group);
    private static final String youCreateGroupMessage = MainApplication.Companion.getMainContext().getString(R.string.you_create_group);

    public MessageUtils() {
    }

    /**
     * Reads the configuration only while the cache is null, so a missing stored value returns the
     * default null and is looked up again on every call until one is found.
     */
    public static String getUsername() {
        if (cachedUsername == null) {
            cachedUsername = Engine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        }
        return cachedUsername;
    }

    /**
     * Returns a mixed list for a search screen: MediaType markers, each followed by the
     * Conversation, contact or message items of its block. Empty text with owner false returns the
     * storage service's conversation objects directly. With owner true, group conversations whose
     * actual members do not include the current user are dropped first. Groups match on display
     * name, and one-to-one chats match on profile name or conversation name; a chat that does not
     * match is parked by number, so that a contact found by the contact search can still bring it
     * in.
     */
    public static List<Object> searchChats(String text, boolean owner) {
        if (TextUtils.isEmpty(text) && !owner) {
            return Engine.getInstance().getStorageService().getConversationObjects();
        }

        List<Object> allList = new ArrayList<Object>();
        List<Conversation> conversationList = Engine.getInstance().getStorageService().getConversations();

        if (owner) {
            // Removal goes through the iterator so that conversationList can be pruned while it is
            // walked, and the name search below runs over this pruned list.
            Iterator<Conversation> iterator = conversationList.iterator();
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();

                ZangiMessage message = conversation.getZangiMessages();
                if (message != null && message.getMsg() != null) {
                    message.getZangiMessageInfo();
                }

                if (owner) {
                    if (getUsername() != null) {
                        // The member is built with the OWNER role only for the contains test, so
                        // whether the user counts as present depends on how ChatMember defines
                        // equality.
                        ChatMember curentChatMember = new ChatMember(getUsername(), MemberRole.OWNER);
                        // keep only groups in which the current user is still a member
                        if (conversation.isGroup() && !conversation.getZangiGroup().getActualMembers().contains(curentChatMember)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        String currentCountry = PhoneUtils.getZipCode();
        List<ZangiMessage> messageList = Engine.getInstance().getStorageService().getMessagesFrom(text);

        Map<String, Conversation> foundNumbersConversations = new HashMap<String, Conversation>();
        List<String> alreadyFoundContactNumbers = new ArrayList<String>();
        List<ZangiContact> allFoundContacts = new ArrayList<ZangiContact>();
        List<Conversation> foundConversations = new ArrayList<Conversation>();

        String textLowerCase = text.toLowerCase();
        // A leading space makes contains hit only the start of a later word. For the query "ann",
        // the name "mary ann" matches through " ann", while "joanna" fails both this test and
        // startsWith.
        String developerTextLowerCase = " " + textLowerCase;

        for (Conversation conversation : conversationList) {
            if(conversation.isGroup()){
                String groupName = conversation.getDisplayName();
                if (!TextUtils.isEmpty(groupName)) {
                    String nameLowerCase = groupName.toLowerCase();
                    if (nameLowerCase.startsWith(textLowerCase) ||
                            nameLowerCase.contains(developerTextLowerCase)) {
                        foundConversations.add(conversation);
                    }
                }
            }else{
                String conversationJid = conversation.getConversationJid();
                // The stripped jid is the key both for the profile lookup and for
                // foundNumbersConversations, which contact numbers are checked against later.
                String jidWithoutPlus = PhoneUtils.stripDomain(conversationJid);


                Profile profile = Engine.getInstance().getProfileService().getProfile(jidWithoutPlus);
                // Without a profile there is no name to test, so the conversation is parked under
                // its number for the contact pass below.
                if (profile == null) {
                    foundNumbersConversations.put(jidWithoutPlus, conversation);
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    String name = profile.getDisplayName();
                    String nameLowerCase = name.toLowerCase();
                    if (nameLowerCase.startsWith(textLowerCase) ||
                            nameLowerCase.contains(developerTextLowerCase)) {
                        foundConversations.add(conversation);
                    } else {
                        // When the profile name misses, the conversation's own name is tried next,
                        // falling back to MessageFileHelper's display name. This test uses plain
                        // contains, so any substring matches, unlike the word-start rule used for
                        // group and profile names. The branch at 143 repeats it for a profile
                        // without a display name.
                        String conversationName = "";
                        if (conversation.getConversationName() != null && !conversation.getConversationName().isEmpty()) {
                            conversationName = conversation.getConversationName().toLowerCase();
                        } else {
                            conversationName = MessageFileHelper.getConversationDisplayName(MainApplication.Companion.getMainContext(), conversation).toLowerCase();
                        }
                        if (conversationName.contains(textLowerCase) || conversationName.contains(developerTextLowerCase)) {
                            foundConversations.add(conversation);
                        } else {
                            foundNumbersConversations.put(jidWithoutPlus, conversation);
                        }
                    }
                } else {
                    String conversationName = "";
                    if (conversation.getConversationName() != null && !conversation.getConversationName().isEmpty()) {
                        conversationName = conversation.getConversationName().toLowerCase();
                    } else {
                        conversationName = MessageFileHelper.getConversationDisplayName(com.zalrebex.zangi.MainApplication.Companion.getMainContext(), conversation).toLowerCase();
                    }
                    if (conversationName.contains(textLowerCase) || conversationName.contains(developerTextLowerCase)) {
                        foundConversations.add(conversation);
                    } else {
                        foundNumbersConversations.put(jidWithoutPlus, conversation);
                    }
                }
            }
        }


        List<ZangiContact> zangiContacts = Engine.getInstance().getContactService().searchContacts(text, 1, true);

        // Each contact is either tied to a parked conversation through one of its numbers or, when
        // none of its numbers is parked, listed among the other contacts.
        for (ZangiContact contact : zangiContacts) {
            boolean isMatch = true;
            List<ZangiNumber> numbers = contact.getNumbers();
            for (ZangiNumber zangiNumber : numbers) {
                String number = zangiNumber.getNumber();
                // Each contact number is normalized with the current country code before it is
                // looked up among the parked keys.
                String strippedNumber = PhoneUtils.stripPlusSign(number, currentCountry, false);
                if (foundNumbersConversations.containsKey(strippedNumber)) {
                    // The check keeps the list free of duplicates, so a number shared by two
                    // contacts yields one conversation entry, and setZangiContact leaves the later
                    // contact on that conversation.
                    if (!alreadyFoundContactNumbers.contains(strippedNumber)) {
                        alreadyFoundContactNumbers.add(strippedNumber);
                    }
                    Conversation conversation = foundNumbersConversations.get(strippedNumber);
                    conversation.setZangiContact(contact);
                    foundNumbersConversations.put(strippedNumber, conversation);
                    isMatch = false;
                }
            }
            if (isMatch) {
                allFoundContacts.add(contact);
            }
        }

        // Only parked conversations reached through a contact number are added here; parked ones
        // that no contact claimed stay out of the result.
        if (!alreadyFoundContactNumbers.isEmpty()) {
            for (String str : alreadyFoundContactNumbers) {
                Conversation conversation = foundNumbersConversations.get(str);
                foundConversations.add(conversation);
            }
        }

        // Both sorts rely on the natural ordering of the element types.
        Collections.sort(foundConversations);
        Collections.sort(allFoundContacts);

        // Blocks come in a fixed order: chats, then other contacts, then messages, and each marker
        // appears only when its block is non-empty. For example, two conversations, no contacts
        // and three messages give TITLE_CHAT_CONTACTS, c1, c2, TITLE_MESSAGES, m1, m2, m3.
        if (!foundConversations.isEmpty()) {
            allList.add(MediaType.TITLE_CHAT_CONTACTS);
            allList.addAll(foundConversations);
        }
        if (!allFoundContacts.isEmpty()) {
            allList.add(MediaType.TITLE_OTHER_CONTACTS);
            allList.addAll(allFoundContacts);
        }
        if (messageList.size() > 0) {
            allList.add(MediaType.TITLE_MESSAGES);
        }

        allList.addAll(messageList);

        return allList;
    }

    /**
     * A null view, or a null text (missing message or context, or an unlisted type), leaves the
     * view unchanged. Android views may only be touched on the UI thread, so from any other thread
     * the update is posted and the text appears later.
     */
    public static void setMessageText(final Context cxt, final TextView tv, final ZangiMessage ms) {

        if (tv == null) {
            return;
        }

        final String text = MessageUtils.getMessageText(cxt, ms);

        if (text == null) {
            return;
        }
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            tv.setText(text);
        } else {
            MainApplication.Companion.getMainHandler().post(() -> setTextOnMain(tv, text));

        }
    }

    /** A group's create/delete entry names who did it; an entry without a sender is the group's own. */
    private static String resolveChatNumber(String chat, String from) {
        return TextUtils.isEmpty(from) ? chat : from;
    }

    /** The chat list's last-message line for a system message (member added, left, ...). */
    public static void setMessageStatusText(Context cxt, TextView tv, ZangiMessage ms) {
        // Follows the same rules as setMessageText, including the hand-off to the main thread.
        setMessageText(cxt, tv, ms);
    }

    /**
     * Body of the posted runnable, which runs on the main thread.
     */
    private static void setTextOnMain(TextView tv, String text) {
        tv.setText(text);
    }

    /**
     * Returns null for a null message or context and for any type the switch does not list, so
     * callers must handle null. Templates come from the given Context's resources and are filled
     * with fromName, the sender's name, and msgInfo, the name of the member carried in the message
     * info.
     */
    public static String getMessageText(Context cxt, ZangiMessage message) {
        String messageText = null;
        if (message == null) {
            return null;
        }
        if (cxt == null) {
            return null;
        }

        // True for every outgoing message and for an incoming one whose sender contains the user
        // name; false only for an incoming message from someone else.
        boolean isMyMessage = message.isIncoming() && !message.getFrom().contains(MessageUtils.getUsername()) ? false : true;

        boolean againstMe = false;
        // Marks a message whose info names the current user, such as the user being added or
        // kicked. It is checked only after isMyMessage is false.
        if (message.getMsgInfo() != null) {
            againstMe = message.getMsgInfo().contains(getUsername()) ? true
                    : false;
        }

        String from = PhoneUtils.toInternationalNumber(message.getFrom());
        String messageFrom = PhoneUtils.toInternationalNumber(message.getMsgInfo());

        // Create and delete entries may carry no sender, in which case resolveChatNumber puts the
        // chat id in its place before the name lookup.
        if (message.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE || message.getMsgType() == ZangiMessage.MessageType.GROUP_DELETED) {
            from = resolveChatNumber(message.getChat(), from);
        }

        // The sender's lookup receives the message email as its fallback name, while the info side
        // gets an empty fallback.
        String fromName = getContactName(from, message.getEmail());
        String msgInfo = getContactName(messageFrom, "");
        switch (message.getMsgType()) {
            case JOIN_ROOM:
                // Three wordings: the user added someone (msgInfo), someone added the user
                // (fromName), or another member added someone (both names).
                if (isMyMessage) {
                    messageText = String.format(cxt.getString(R.string.member_you_added), msgInfo);
                } else if (againstMe) {
                    messageText = String.format(cxt.getString(R.string.member_added_you), fromName);
                } else {
                    messageText = String.format(cxt.getString(R.string.member_added), fromName, msgInfo);
                }
                break;
            case KICK_ROOM:
                // Only this case wraps the formatting in a try block; a failure is logged and
                // leaves messageText null, so nothing is shown.
                try {
                    if (isMyMessage) {
                        messageText = String.format(cxt.getString(R.string.member_you_kicked), msgInfo);
                    } else if (againstMe) {
                        messageText = String.format(cxt.getString(R.string.member_kicked_you), fromName);
                    } else {
                        messageText = String.format(cxt.getString(R.string.member_kicked), fromName, msgInfo);
                    }
                } catch (Exception e) {
                    AppLogger.logError(LOG_TAG, "KICK_ROOM: " + e);
                }
                break;
            case LEAVE_ROOM:
                if (isMyMessage) {
                    messageText = cxt.getString(R.string.member_you_left);
                } else {
                    messageText = String.format(cxt.getString(R.string.member_left), msgInfo);
                }
                break;
            case CHANGE_ROOM:
                if (isMyMessage) {
                    messageText = cxt.getString(R.string.you_changed_name);
                } else {
                    messageText = String.format(cxt.getString(R.string.member_changed_name), fromName);
                }
                break;
            case CHANGE_ROOM_AVATAR:
                if (isMyMessage) {
                    messageText = cxt.getString(R.string.you_changed_avatar);
                } else {
                    messageText = String.format(cxt.getString(R.string.member_changed_avatar), fromName);
                }
                break;
            case DELETED_MSG:
                if (isMyMessage) {
                    messageText = cxt.getString(R.string.you_deleted_dessage);
                } else {
                    messageText = String.format(cxt.getString(R.string.deleted_message), fromName);
                }
                break;

            case MESSAGE_TYPE_CONTACT_JOIN:
                // The message body holds the joined name, and the localized suffix follows after a
                // space.
                messageText = message.getMsg() + " " + cxt.getString(R.string.just_joined_to);
                break;

            case GROUP_CREATE:
                // Ownership here compares the resolved number with Identity's user name rather
                // than with isMyMessage, and an empty Identity name always gives the third-person
                // text.
                if (!TextUtils.isEmpty(Identity.instance.getUsername()) && from.equals(Identity.instance.getUsername())) {
                    messageText = String.format(cxt.getString(R.string.you_create_group), fromName);
                } else {
                    messageText = String.format(cxt.getString(R.string.user_create_group), fromName);
                }
                break;
            case GROUP_DELETED:
                if (!TextUtils.isEmpty(Identity.instance.getUsername()) && from.equals(Identity.instance.getUsername())) {
                    messageText = String.format(cxt.getString(R.string.you_delete_group), fromName);
                } else {
                    messageText = String.format(cxt.getString(R.string.user_delete_group), fromName);
                }
                break;
            case MSG_TYPE_BALANCE:
                // Balance messages show their body as it is.
                messageText = message.getMsg();
                break;
            default:
                // Unlisted types are logged at debug level and yield null, which setMessageText
                // treats as nothing to show.
                messageText = null;
                AppLogger.logDebug(LOG_TAG, "Zangi message type ______________________________________" + message.getMsgType());
                break;
        }
        return messageText;

    }
    /**
     * Resolves a display name for a number that may carry a name after a '|'. It returns the
     * cached contact's name if there is one. Otherwise, when a profile exists, it returns the
     * profile's display name or the part after '|'. When no profile exists, it returns the part
     * after '|', the stored email for the number, or the passed name. If none of these applies, it
     * returns the number in international form. Each profile lookup result is cached, a missing
     * profile as null.
     */
    public static String getContactName(String number, String name) {
        AppLogger.logInfoParts("getContactNameAsync "
                ,"getContactNameAsync ----------------------------------------------------------------------------start");
        Engine.getInstance().getContactService();
        Engine.getInstance().getProfileService();
        // The pipe is escaped because split takes a regex. "12345|Ann" gives the number at index 0
        // and "Ann" at index 1, and text without a pipe gives a one-element array.
        String[] splitedArray = number.split("\\|");

        String num = PhoneUtils.toInternationalNumber(splitedArray[0]);

        AppLogger.logInfoParts("getContactNameAsync ","number : ",number,", num : ", num  );

        ZangiContact found = Engine.getInstance().getContactService().getContactCache().getContactByNumber(num, name);
        if (found != null) {
            AppLogger.logInfoParts("getContactNameAsync "
                    ,"case 4)  name : "+found.getName() );
            return found.getName();
        }
        // Profiles are looked up and cached under the number with every '+' removed.
        String stripedPlus = num.replace("+", "");

        Profile profile = Engine.getInstance().getProfileService().getProfile(stripedPlus);
        if (profile != null) {
            Engine.getInstance().getProfileService().cacheProfile(stripedPlus, profile);
            if (!TextUtils.isEmpty(profile.getDisplayName())) {
                return profile.getDisplayName();
            } else if (splitedArray.length > 1) {
                return splitedArray[1];
            }
        } else {
            Engine.getInstance().getProfileService().cacheProfile(stripedPlus, (Profile) null);

            if (splitedArray.length > 1) {
                return splitedArray[1];
            } else {
                // Only a stored number flagged as having an email supplies that email as the name.
                ZangiNumber zangiNumber = Engine.getInstance().getStorageService().getContactNumber(stripedPlus);
                if (zangiNumber != null && zangiNumber.isHaveEmail()) {
                    return zangiNumber.getEmail();
                } else if (!TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return num;
    }
}
