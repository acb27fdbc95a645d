/*
 * Builds a member either from the server's key or from a t_chat_members row. The number, display
 * number and display name are all derived from the jid. Member settings load lazily through
 * MemberConfigurationDao once a configuration id is known, and the display name is looked up in
 * the engine's contact cache on every call. Equality and hashing both go through getNumber, so
 * they agree in sets and maps.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.Serializable;

/**
 * A member of a group chat (table t_chat_members). The server names a member "number" or
 * "number|email"; that key is kept as userJidl and split into the member's jid and e-mail. Two
 * members are the same member when their jids are equal, whatever their roles.
 */
public class ChatMember implements Serializable {

    private long id;
    private String memberJid;
    private String memberEmail;
    private String userJidl;
    private MemberRole memberType;
    private Long groupId;
    private String groupUid;
    /**
     * -1 marks that no configuration is stored; getMemberConfiguration then never queries storage.
     */
    private long configurationId = -1;
    /**
     * Transient, so it is not serialized: a deserialized copy reloads it from the serialized
     * configurationId on first use.
     */
    private transient MemberConfiguration memberConfiguration;

    public ChatMember() {
    }

    public ChatMember(String user, MemberRole memberType) {
        this.userJidl = user;
        this.memberType = memberType;
        int bar = user == null ? -1 : user.indexOf('|');
        if (bar >= 0) {
            memberJid = user.substring(0, bar);
            memberEmail = user.substring(bar + 1);
        } else {
            memberJid = user;
        }
    }

    public ChatMember(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("m_id"));
        memberJid = cursor.getString(cursor.getColumnIndex("m_chatjid"));
        memberEmail = cursor.getString(cursor.getColumnIndex("m_chatemail"));
        userJidl = cursor.getString(cursor.getColumnIndex("m_memberjid"));
        memberType = MemberRole.Companion.valueOf(cursor.getInt(cursor.getColumnIndex("m_memberrole")));
        groupId = cursor.getLong(cursor.getColumnIndex("m_member_group_id"));
        groupUid = cursor.getString(cursor.getColumnIndex("m_member_chat_uid"));
        // Either an absent column (index -1) or a NULL value leaves configurationId at -1.
        int configIdx = cursor.getColumnIndex("m_member_configuration_id");
        if (configIdx >= 0 && !cursor.isNull(configIdx)) {
            configurationId = cursor.getLong(configIdx);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public String getUserJidl() {
        return userJidl;
    }

    public MemberRole getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberRole memberType) {
        this.memberType = memberType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupUid() {
        return groupUid;
    }

    public void setGroupUid(String groupUid) {
        this.groupUid = groupUid;
    }

    /** The member's own settings, read from storage on first use. */
    public MemberConfiguration getMemberConfiguration() {
        // Loads once when an id exists; if the lookup returns null, it is tried again on the next
        // call.
        if (memberConfiguration == null && configurationId != -1) {
            memberConfiguration = MemberConfigurationDao.INSTANCE.getMemberConfigurationById(configurationId);
        }
        return memberConfiguration;
    }

    /** The member's number: the jid without its domain. */
    public String getNumber() {
        return PhoneUtils.stripDomain(memberJid);
    }

    public String getDisplayNumber() {
        return "+" + getNumber();
    }

    /** The saved contact's name for this member, else its number with a plus sign. */
    public String getDisplayName() {
        // The cache lookup runs on every call and passes the member's e-mail along with the
        // number.
        ZangiContact contact = Engine.getInstance().getServicesI().getContactCache().getContactByNumber(getNumber(), memberEmail);
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return getDisplayNumber();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatMember)) {
            return false;
        }
        // Only numbers are compared, not roles, ids or e-mails, so an admin entry and a member
        // entry with the same jid are equal. When getNumber gives null, the member equals only
        // itself.
        String other = ((ChatMember) o).getNumber();
        return getNumber() != null && getNumber().equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the same number that equals compares, so equal members share a hash; a null
        // number hashes to 0.
        return getNumber() == null ? 0 : getNumber().hashCode();
    }
}
