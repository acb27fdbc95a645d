/*
 * Models a group chat that can be built three ways: from a database cursor row, from a server
 * group JSON, or by createGroupChat for a new group. It can be turned back into three JSON shapes
 * for sending. Pending sync work is held as an EnumSet of GroupState, which is stored as an int
 * bit mask through encode and decode (getFiledState and the private setFiledState). The member
 * list and the member configuration are loaded lazily on first access, from the services and the
 * DAO keyed by filedId and configId, and at most once per instance. The avatar lives as a file
 * under the group chat directory, named by the group uid.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class ZangiGroup implements Serializable {
    private final static String TAG = ZangiGroup.class.getCanonicalName();

    /**
     * Stays -1 unless the cursor constructor or setFiledId sets it; getAllMembers loads members
     * from storage only when it is not -1.
     */
    private long filedId = -1L;
    private String filedName = "";
    private String filedUid;
    private String filedStatus = "";
    private String members;
    private String avatar;
    private int filedType;
    /**
     * Used as a one-shot flag rather than an id: 0 until getAllMembers has tried a lazy load, then
     * -1 so that load is never tried again.
     */
    private long allMembersId = 0L;
    private long avatarSize;

    private Conversation conversation;
    private ChatMember chatMemberses;
    @JsonIgnore
    private List<ChatMember> membersAll = new ArrayList<>();

    public enum GroupState {
        SYNCED(0),
        INFO_NEEDED(1),
        GROUP_CREATED(2),
        MEMBER_ADDED(3),
        MEMBER_REMOVED(4),
        NAME_CHANGED(5),
        AVATAR_CHANGED(6),
        LEAVED(7),
        AVATAR_CHANGED_FIRST_TIME(8),
        DELETED(9);

        /**
         * Each constant's value equals its ordinal (0 to 9), so indexing values() by ordinal and
         * by value give the same constant.
         */
        private static GroupState allValues[] = GroupState.values();
        private final int value;

        GroupState(int val) {
            this.value = val;
        }

        public static GroupState fromOrdinal(int ordinal) {
            return allValues[ordinal];
        }

        public int getOrdinal() {
            return this.value;
        }
    }

    public ZangiGroup() {
    }

    /**
     * Holds the pending GroupState flags; it is persisted as the bit mask from getFiledState and
     * read back in the cursor constructor.
     */
    private EnumSet<GroupState> stateInt = EnumSet.noneOf(GroupState.class);
    /**
     * Id of the MemberConfiguration row that getConfiguration loads on first call; it is set to -1
     * once loaded so the DAO is hit only once.
     */
    private long configId = 0L;
    private MemberConfiguration configuration;
    private Boolean syncProfile;

    public boolean isSyncProfile() {
        // The field is a nullable Boolean and only the cursor constructor or the setter assigns
        // it, so a group built from JSON reports false.
        return syncProfile == null ? false : syncProfile;
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    // Packs the set into a bit mask, one bit per ordinal.
    @JsonIgnore
    public static <E extends Enum<E>> int encode(EnumSet<E> e) {
        int v = 0;
        for (E s : e) {
            // Example: {SYNCED, MEMBER_ADDED} has ordinals 0 and 3, giving 1 | 8 = 9; the 10
            // GroupState constants use bits 0 to 9, so the mask fits in an int.
            v |= 1 << s.ordinal();
        }
        return v;
    }

    // Rebuilds the set from a bit mask made by encode.
    @JsonIgnore
    private static <E extends Enum<E>> EnumSet<E> decode(int v, Class<E> c) {
        try {
            E[] vals = (E[]) c.getMethod("values").invoke(null);
            EnumSet<E> set = EnumSet.noneOf(c);
            // Peels off one set bit per pass, lowest first: for 9, trailing zeros 0 adds SYNCED
            // and leaves 8, then trailing zeros 3 adds MEMBER_ADDED and leaves 0.
            while (v != 0) {
                int n = Integer.numberOfTrailingZeros(v);
                v &= ~Integer.lowestOneBit(v);
                set.add(vals[n]);
            }
            return set;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @JsonIgnore
    public long getAvatarSize() {
        return avatarSize;
    }

    @JsonIgnore
    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    @JsonIgnore
    public Long getFiledId() {
        return filedId;
    }

    @JsonIgnore
    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    @JsonIgnore
    public String getFiledName() {
        return filedName;
    }

    @JsonIgnore
    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    @JsonIgnore
    public String getFiledUid() {
        return filedUid;
    }

    @JsonIgnore
    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    @JsonIgnore
    public int getFiledState() {
        // Turns the live state set into the bit mask used for storage; the cursor constructor
        // decodes the same value back through setFiledState.
        return encode(stateInt);
    }

    @JsonIgnore
    private void setFiledState(int filedState) {
        this.stateInt = decode(filedState, GroupState.class);
    }

    @JsonIgnore
    public void setStateInt(EnumSet<GroupState> state) {
        this.stateInt = state;
    }

    @JsonIgnore
    public EnumSet<GroupState> getStateSet() {
        return this.stateInt;
    }
    @JsonIgnore
    public synchronized void addToStateSet(GroupState state) {
        this.stateInt.add(state);
    }

    @JsonIgnore
    public synchronized void removeFromStateSet(GroupState state) {
        this.stateInt.remove(state);
    }

    /**
     * Takes the same lock as addToStateSet and removeFromStateSet, so the scan does not run while
     * another thread changes the set through those methods.
     */
    @JsonIgnore
    public boolean isStateExist(GroupState state) {
        synchronized(this) {
            for (GroupState currState : this.getStateSet()) {
                if (currState == state) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public String getFiledStatus() {
        return filedStatus;
    }

    @JsonIgnore
    public void setFiledStatus(String filedStatus) {
        this.filedStatus = filedStatus;
    }

    @JsonIgnore
    public String getMembers() {
        return members;
    }

    @JsonIgnore
    public void setMembers(String members) {
        this.members = members;
    }

    @JsonIgnore
    public String getAvatar() {
        return avatar;
    }

    @JsonIgnore
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @JsonIgnore
    public int getFiledType() {
        return filedType;
    }

    @JsonIgnore
    private void setFiledType(int filedType) {
        this.filedType = filedType;
    }

    /**
     * Empty user strings are skipped, and members, admins and owners are appended in that order
     * with their roles; filedId stays -1 here, so the getAllMembers call only flips its load flag
     * and never reads storage.
     */
    public ZangiGroup(ZangiGroupChatJson json) {
        if (json != null) {
            this.filedUid = json.getRoomUid();
            this.filedName = json.getTitle();
            this.filedStatus = json.getDescription();
            this.avatarSize = json.getAvatarSize();
            for (String user : json.getMembers()) {
                if (user.length() > 0) {
                    getAllMembers().add(new ChatMember(user, MemberRole.MEMBER));
                }
            }

            for (String user : json.getAdmins()) {
                if (user.length() > 0) {
                    getAllMembers().add(new ChatMember(user, MemberRole.ADMIN));
                }
            }

            for (String user : json.getOwners()) {
                if (user.length() > 0) {
                    getAllMembers().add(new ChatMember(user, MemberRole.OWNER));
                }
            }
        }
    }

    /**
     * Reads by the g_ column names; each column must be in the cursor's projection, and the cursor
     * must already be positioned on a row.
     */
    public ZangiGroup(Cursor c) {
        int filedIDIdx = c.getColumnIndex("g_group_id");
        int filedNameIdx = c.getColumnIndex("g_name");
        int filedUidIdx = c.getColumnIndex("g_uid");
        int filedStateIdx = c.getColumnIndex("g_state");
        int filedStatusIdx = c.getColumnIndex("g_status");
        int filedMembersIdx = c.getColumnIndex("g_members");
        int filedAvatarIdx = c.getColumnIndex("g_avatar");
        int filedTypeIdx = c.getColumnIndex("g_type");
        int configIdIdx = c.getColumnIndex("g_configuration_id");
        int syncProfileIdx = c.getColumnIndex("g_syncProfile");
        this.setFiledId(c.getLong(filedIDIdx));
        this.setFiledName(c.getString(filedNameIdx));
        this.setFiledUid(c.getString(filedUidIdx));
        this.setFiledState(c.getInt(filedStateIdx));
        this.setFiledStatus(c.getString(filedStatusIdx));
        this.setMembers(c.getString(filedMembersIdx));
        this.setAvatar(c.getString(filedAvatarIdx));
        this.setFiledType(c.getInt(filedTypeIdx));
        // Only a stored value of exactly 1 counts as true; any other number gives false.
        this.setSyncProfile(c.getInt(syncProfileIdx) == 1);

        // Assigned straight to the field so getConfiguration can load the configuration later, on
        // demand.
        this.configId = c.getLong(configIdIdx);
    }

    @JsonIgnore
    public Conversation getConversation() {
        return conversation;
    }

    @JsonIgnore
    public List<ChatMember> getAllMembers() {
        // A non-empty cached list is returned as is. Otherwise, on the first call only, the list
        // is loaded from storage when filedId is known, and the flag is set to -1 either way;
        // later calls then return whatever membersAll holds, even if it is empty.
        if (allMembersId != -1) {
            if (membersAll != null && membersAll.size() != 0) {
                return membersAll;
            }
            synchronized (this) {
                if (filedId != -1) {
                    membersAll = Engine.getInstance().getServicesR().getChatMembers(filedId);
                }
                allMembersId = -1;
            }
        }
        return membersAll;
    }

    @JsonIgnore
    public List<ChatMember> getActualMembers() {
        // Builds a new list on each call from every member whose role is not DELETED; changes to
        // it do not reach the cached list.
        List<ChatMember> actualMembers = new ArrayList<>();
        for (ChatMember chatMember : getAllMembers()) {
            if (chatMember.getMemberType() != MemberRole.DELETED) {
                actualMembers.add(chatMember);
            }
        }

        return actualMembers;
    }

    @JsonIgnore
    public void setActualMembers(List<ChatMember> actualMembers) {
        this.membersAll = actualMembers;
    }

    @JsonIgnore
    public void setAllMembers(List<ChatMember> allMembers) {
        this.membersAll = allMembers;
    }

    @JsonIgnore
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @JsonIgnore
    public void setGroupChatMember(ChatMember chatMembers) {
        this.chatMemberses = chatMembers;
    }

    @JsonIgnore
    public void addMember(ChatMember member) {
        // The duplicate check depends on ChatMember.equals; the member is only added if no equal
        // entry is already in the list.
        if (!getAllMembers().contains(member)) {
            getAllMembers().add(member);
        }
    }

    @JsonIgnore
    public void createGroupChat(List<ZangiNumber> contacts, String title, String status) {
        String me = PhoneUtils.getDisplayNameOrDefault(null);
        String zip = PhoneUtils.getZipCodeOrDefault(null);

        if (me != null) {
            // The uid is "gid", the current time in milliseconds, "-" and the user's display name.
            // If the name is null, the uid is left unchanged and the contacts below are tagged
            // with that unchanged value.
            this.filedUid = "gid" + System.currentTimeMillis() + "-" + me;
            ChatMember chatMember = new ChatMember(me, MemberRole.OWNER);
            chatMember.setGroupUid(this.filedUid);
            // The owner is added directly, without the duplicate check in addMember, and is always
            // first when the list started empty.
            getAllMembers().add(chatMember);
        } else {
            AppLogger.logError(TAG, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }

        this.setFiledName(title);
        this.setFiledStatus(status);

        for (ZangiNumber contact : contacts) {
            // The E.164 form is preferred; otherwise the raw number is passed through
            // stripPlusSign with the user's zip code, and the contact is skipped if that returns
            // null.
            if (contact.getE164Number() != null) {
                ChatMember chatMember = new ChatMember(contact.getE164Number(), MemberRole.ADMIN);
                chatMember.setGroupUid(this.filedUid);
                addMember(chatMember);
            } else {
                final String participant = PhoneUtils.stripPlusSign(contact.getNumber(), zip, false);
                if (participant != null) {
                    ChatMember chatMember = new ChatMember(participant, MemberRole.ADMIN);
                    chatMember.setGroupUid(this.filedUid);
                    addMember(chatMember);
                }
            }
        }
    }

    @JsonIgnore
    private boolean containsMember(ChatMember obj) {
        return obj != null && getAllMembers().contains(obj);
    }

    @JsonIgnore
    public boolean containsMember(String member) {
        // Wraps the string in a MEMBER-role ChatMember so the lookup uses the same equals as the
        // stored entries.
        return member != null && containsMember(new ChatMember(member, MemberRole.MEMBER));
    }

    @JsonIgnore
    public static ZangiGroupChatJson toJsonObj(ZangiGroup zangiGroup) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();

        // A null name is sent as "Group" and a null status as an empty description; the other two
        // builders below use the same defaults.
        String title = zangiGroup.getFiledName() == null ? "Group" : zangiGroup.getFiledName();
        json.setTitle(title);
        String description = zangiGroup.getFiledStatus() == null ? "" : zangiGroup.getFiledStatus();
        json.setDescription(description);
        json.setType(zangiGroup.getFiledType());
        json.setRoomUid(zangiGroup.getFiledUid());
        json.setAvatarSize(zangiGroup.getAvatarSize());
        String email = Engine.getInstance().getServicesH().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");
        json.setEmail(email);
        // The request always carries the ADMIN role ordinal, whatever the members' roles are.
        json.setRole(MemberRole.ADMIN.ordinal());
        for (ChatMember chatMember : zangiGroup.getAllMembers()) {

            // Owners go to the owners list and every other role goes to the members list, with the
            // domain stripped from each jid.
            if (chatMember.getMemberType() == MemberRole.OWNER) {
                json.getOwners().add(PhoneUtils.stripDomain(chatMember.getMemberJid()));
            } else {
                json.getMembers().add(PhoneUtils.stripDomain(chatMember.getMemberJid()));
            }
        }

        return json;
    }

    @JsonIgnore
    public static SendCreateGroupJson toJsonObjForCreateGroup(ZangiGroup zangiGroup) {
        SendCreateGroupJson json = new SendCreateGroupJson();
        String title = zangiGroup.getFiledName() == null ? "Group" : zangiGroup.getFiledName();
        json.setTitle(title);
        String description = zangiGroup.getFiledStatus() == null ? "" : zangiGroup.getFiledStatus();
        json.setDescription(description);
        json.setType(zangiGroup.getFiledType());
        json.setRoomUid(zangiGroup.getFiledUid());
        json.setAvatarSize(zangiGroup.getAvatarSize());
        String email = Engine.getInstance().getServicesH().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");
        json.setEmail(email);
        // Only ADMIN and MEMBER entries are sent, into their matching lists; owners and deleted
        // members are left out of this payload.
        for (ChatMember chatMember : zangiGroup.getAllMembers()) {
            if (chatMember.getMemberType() == MemberRole.ADMIN) {
                json.getAdmins().add(PhoneUtils.stripDomain(chatMember.getMemberJid()));
            } else if (chatMember.getMemberType() == MemberRole.MEMBER) {
                json.getMembers().add(PhoneUtils.stripDomain(chatMember.getMemberJid()));
            }
        }

        return json;
    }

    @JsonIgnore
    public static GroupInfoJson toGroupInfoJsonObj(ZangiGroup zangiGroup) {
        GroupInfoJson json = new GroupInfoJson();
        String title = zangiGroup.getFiledName() == null ? "Group" : zangiGroup.getFiledName();
        json.setTitle(title);
        String description = zangiGroup.getFiledStatus() == null ? "" : zangiGroup.getFiledStatus();
        json.setDescription(description);
        json.setType(zangiGroup.getFiledType());
        json.setRoomUid(zangiGroup.getFiledUid());
        json.setAvatarSize(zangiGroup.getAvatarSize());
        String email = Engine.getInstance().getServicesH().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");
        json.setEmail(email);
        for (ChatMember chatMember : zangiGroup.getAllMembers()) {
            json.getMembers().add(getMemberKey(PhoneUtils.stripDomain(chatMember.getMemberJid())));
            json.getOwners().add(getMemberKey(PhoneUtils.stripDomain(chatMember.getMemberJid())));
        }

        return json;
    }

    @JsonIgnore
    public void removeMember(ChatMember removedMember) {
        // Removes every entry equal to the argument, not just the first, and uses the iterator so
        // that removing during the loop is allowed.
        for (ListIterator iterator = getAllMembers().listIterator(); iterator.hasNext(); ) {
            ChatMember currMember = (ChatMember) iterator.next();
            if (currMember.equals(removedMember)) {
                iterator.remove();
            }
        }
    }

    // Appends "|email" to the user name when an e-mail is known for it.
    @JsonIgnore
    private static String getMemberKey(String memberUserName) {
        // The contact is looked up with a leading "+". If found, its e-mail is appended when not
        // empty. If not found, the name is compared with the user's own username, and the user's
        // stored e-mail is appended when they match.
        ZangiNumber nb = Engine.getInstance().getServicesR().getContactNumber("+" + memberUserName);
        if (nb != null) {
            if (!TextUtils.isEmpty(nb.getEmail())) {
                memberUserName += "|" + nb.getEmail();
            }
        } else {
            String me = Engine.getInstance().getServicesH().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            String email = Engine.getInstance().getServicesH().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");

            if (me.equals(memberUserName) && !TextUtils.isEmpty(email)) {
                memberUserName += "|" + email;
            }
        }

        return memberUserName;
    }


    public MemberConfiguration getConfiguration() {
        // Loads at most once: after the first load configId is -1, so a null result stays null on
        // later calls until setConfiguration is used.
        if (this.configuration == null && configId != -1) {
            synchronized (this) {
                this.configuration = MemberConfigurationDao.INSTANCE.getMemberConfigurationById(configId);
                configId = -1;
            }
        }
        return this.configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    @JsonIgnore
    public ChatMember getMe() {

        if (this.getActualMembers() == null) {
            return null;
        }

        // Scans only non-DELETED members and matches on the number against the logged-in username;
        // null means the user is not an active member.
        for (ChatMember currMember : this.getActualMembers()) {
            if (currMember.getNumber().equals(Identity.INSTANCE.getUsername())) {
                return currMember;
            }
        }
        return null;
    }


    @JsonIgnore
    public void addChangeGroupAvatarState() {
        // While GROUP_CREATED is still pending, an avatar change is marked
        // AVATAR_CHANGED_FIRST_TIME rather than AVATAR_CHANGED.
        if (this.isStateExist(GroupState.GROUP_CREATED)) {
            this.addToStateSet(GroupState.AVATAR_CHANGED_FIRST_TIME);
        } else {
            this.addToStateSet(GroupState.AVATAR_CHANGED);
        }
    }

    @JsonIgnore
    public void removeChangeGroupAvatarState() {
        this.removeFromStateSet(GroupState.AVATAR_CHANGED_FIRST_TIME);
        this.removeFromStateSet(GroupState.AVATAR_CHANGED);
    }

    @JsonIgnore
    public MemberRole getDefaultMemberRole() {
        MemberConfiguration conf = getConfiguration();
        if (conf == null) {
            return MemberRole.MEMBER;
        }
        AdminState adminState = conf.getAdminState();
        if (adminState == AdminState.ALL_ADMIN) {
            return MemberRole.ADMIN;
        }

        return MemberRole.MEMBER;
    }

    @JsonIgnore
    public String getAvatarDir() {
        // Returns the path of the avatar file itself, not a directory, so it depends on filedUid
        // being set.
        return ChatDataService.groupChatDir + filedUid + "/avatar.png";
    }

    @JsonIgnore
    public void removeAvatar() {
        // The delete result is ignored, so the file may still exist afterwards.
        File ava = new File(this.getAvatarDir());
        if (ava.exists()) {
            ava.delete();
        }
    }

    @JsonIgnore
    public Boolean isKicked() {
        // A group that has been left or deleted both count as kicked; isDeleted checks only
        // DELETED.
        return isStateExist(GroupState.LEAVED) || isStateExist(GroupState.DELETED);
    }

    @JsonIgnore
    public Boolean isDeleted() {
        return isStateExist(GroupState.DELETED);
    }

    @JsonIgnore
    public Boolean isAvatarExist() {
        File ava = new File(this.getAvatarDir());
        return ava.exists();
    }
}
