/*
 * Represents one chat conversation, either one-to-one or a group, for list display, sorting and
 * group-permission checks. It is built either from a database cursor row or empty and then filled
 * by createSingleChat or createSingleChatWithContact, which set the number, display fields and JID
 * and mark it complete. Group questions such as roles, owner, member counts and edit rights are
 * passed to zangiGroup, and each one falls back to a fixed default when there is no group. The
 * cursor constructor also reads and writes the engine's shared contact cache, keyed by
 * conversation JID. The contact number and the rendered last message are marked transient and
 * ignored by Jackson, so they are rebuilt rather than serialized.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.model.mute.MuteItem
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.MediaItem
import com.zalrebex.zangi.core.util.NumberUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class Conversation : MediaItem, Serializable, Comparable<Conversation> {

    var zangiContact: ZangiContact? = null
    var zangiGroup: ZangiGroup? = null
    private var outgoingSMS: Boolean = false
    /**
     * Keyed members added through the addMember overloads; a second add under the same key
     * replaces the earlier contact.
     */
    private val members: HashMap<String, ZangiContact> = HashMap()
    var displayName: String? = null
    var displayNumber: String? = null
    var displayDate: Date = java.util.Date()
    var displayEmail: String? = null
    var lastMessageId: Long? = null
    var isNew: Boolean = false
    var isSystemMessage: Boolean = false
    var isComplete: Boolean = false
    var currentMute: MuteItem? = null

    var isGroup: Boolean = false
        get() = zangiGroup != null
        set(value) {
            field = value
        }

    var incompleteText: String? = null
        set(value) {
            // Null becomes an empty string, and leading and trailing characters at or below a
            // space (control characters included) are removed, so the cursor constructor never
            // stores a null draft.
            field = value?.trim { it <= ' ' } ?: ""
        }

    var e164number: String? = null
        get() {
            // Filled lazily: when no number has been set, the JID with its domain removed is
            // cached on first read, so later reads skip the stripping.
            if (field == null || field!!.isEmpty()) {
                field = PhoneUtils.stripDomain(conversationJid)
            }
            return field
        }

    var conversationFildId: Long = 0
    var backgroundPath: String? = null
    var lastUpdateDate: Long = 0
    var unreadSmsCount: Int = 0
    var groupId: Long? = null
    var conversationJid: String? = null
    var pinnedDate: Long = 0
    var lastMessage: String? = null
    var isPinned: Boolean = false
    var contactExtId: Long = 0
    var conversationName: String? = null

    @JsonIgnore
    @Transient
    var contactNumber: ZangiNumber? = null

    var isOutgoingSMS: Boolean
        get() = outgoingSMS
        set(value) {
            outgoingSMS = value
        }

    var zangiMessages: ZangiMessage? = null

    @JsonIgnore
    @Transient
    var lastMessageSpanable: Spanned? = null

    val isPersonal: Boolean
        get() = PhoneUtils.getDisplayName() == e164number

    constructor() {
        displayDate = java.util.Date()
        outgoingSMS = false
    }

    /**
     * The group is built before the contact-cache lookup because isGroup reads zangiGroup; that
     * order keeps group conversations from getting a placeholder number.
     */
    constructor(cursor: Cursor) : this() {

        val conversationFildIdIndex = cursor.getColumnIndex("c_conversation_id")
        val incompleteTextIndex = cursor.getColumnIndex("c_incomplete_text")
        val backgroundIndex = cursor.getColumnIndex("c_background")
        val lastMessageIdindex = cursor.getColumnIndex("c_last_message_id")
        val lastUpdateDateIndex = cursor.getColumnIndex("c_last_update_date")
        val groupIdIndex = cursor.getColumnIndex("c_group_id")
        val conversationJidIndex = cursor.getColumnIndex("c_conversation_jid")
        val coversationEmailIndex = cursor.getColumnIndex("c_conversation_email")
        val pinnedIndex = cursor.getColumnIndex("c_conv_pinned")
        val pinnedDate = cursor.getColumnIndex("c_conv_pin_date")

        val outoingSmsIndex = cursor.getColumnIndex("is_outgoing_sms")
        val lastMessateIndex = cursor.getColumnIndex("c_conversation_last_message")

        conversationFildId = cursor.getLong(conversationFildIdIndex)
        incompleteText = cursor.getString(incompleteTextIndex)
        backgroundPath = cursor.getString(backgroundIndex)
        lastMessageId = cursor.getLong(lastMessageIdindex)
        lastUpdateDate = cursor.getLong(lastUpdateDateIndex)
        // getLong returns 0 for a SQL NULL, so a row with no group gives groupId 0 and fails the
        // greater-than-zero check below.
        groupId = cursor.getLong(groupIdIndex)
        conversationJid = cursor.getString(conversationJidIndex)
        displayEmail = cursor.getString(coversationEmailIndex)
        this.pinnedDate = cursor.getLong(pinnedDate)
        this.isOutgoingSMS = cursor.getInt(outoingSmsIndex) > 0
        val lastMes = cursor.getString(lastMessateIndex)
        if (lastMes != null) {
            this.lastMessage = lastMes
            val strBuilder1 = StringBuilder(lastMes)
            // The HTML is parsed with SmileGetterItem as the image getter to resolve inline
            // images; the plain text is kept in lastMessage and the styled form in
            // lastMessageSpanable.
            this.lastMessageSpanable = Html.fromHtml(lastMes, SmileGetterItem(MainApplication.getMainContext().resources, false), null)
            SmileGetterItem.setCentredSpan(strBuilder1, lastMessageSpanable!!)
        } else {
            this.lastMessage = ""
        }
        val currentGroupId = this.groupId
        if (currentGroupId != null && currentGroupId > 0) {
            zangiGroup = ZangiGroup(cursor)
        }

        val isPinnedVal = cursor.getInt(pinnedIndex)
        isPinned = isPinnedVal != 0
        val contactService = Engine.getInstance().servicesI
        val numberMap = contactService.contactCache.numbersByKey
        // The JID must be non-null here; the !! throws for a row without one.
        contactNumber = numberMap[conversationJid!!]
        val contactNumberVal = contactNumber
        if (contactNumberVal != null) {
            // A cached number for this JID is shared, so this conversation is registered on it.
            contactNumberVal.addConversation(this)
        } else if (!isGroup) {
            // When the JID has no cached number and is not a group, a placeholder marked as a
            // Zangi number is stored in the shared cache, so later conversations with the same JID
            // reuse it through the branch above.
            contactNumber = ZangiNumber()
            contactNumber!!.number = conversationJid
            contactNumber!!.email = displayEmail
            contactNumber!!.fullNumber = conversationJid
            contactNumber!!.isZangi = true
            Engine.getInstance().servicesI.contactCache.numbersByKey[conversationJid!!] = contactNumber!!
        }
    }

    /**
     * Every '+' is removed from the number. Example: "+37455123" gives e164number "37455123" and
     * display "+37455123". A value that does not parse as a long, such as "alice", is shown
     * unchanged without a prefix.
     */
    fun createSingleChat(incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        if (NumberUtils.parseLongOrDefault(e164number, -1L) == -1L) {
            displayName = e164number
            displayNumber = displayName
        } else {
            displayName = "+" + e164number
            displayNumber = displayName
        }
        conversationJid = e164number
        isComplete = true
    }

    /**
     * The contact must have a non-null extId. The display email comes from the contact's numbers
     * whose number or fullNumber equals the stripped number; when several of them have an email,
     * the last one wins.
     */
    fun createSingleChatWithContact(contact : ZangiContact, incomingE164number: String) {
        val numberToSet: String = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        e164number = numberToSet
        zangiContact = contact
        contactExtId = contact.extId!!
        displayName = contact.getName()
        displayNumber = "+" + e164number

        val numbers = contact.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (n in numbers) {
                if ((n.number != null && n.number == e164number
                        || n.fullNumber != null && n.fullNumber == e164number)
                        && !TextUtils.isEmpty(n.email)) {
                    displayEmail = n.email
                }
            }
        }
        conversationJid = e164number
        isComplete = true
    }

    fun addMember(member: ZangiContact) {
        // The key is the contact's displayNumber with a fixed domain suffix, so two contacts with
        // the same displayNumber share one slot.
        members[member.displayNumber+"@msg.chatservice.example"] = member
    }

    fun addMember(number: String) {
        val c = Engine.getInstance().servicesI.getContactByNumber(number)
        // An unknown number still becomes a member, as a dummy contact whose name is the number
        // and whose only number is that same number.
        if (c == null) {
            val zc = ZangiContact()
            zc.isDummy = true
            zc.name = number
            val zn = ZangiNumber()
            zn.number = number
            val nList = ArrayList<ZangiNumber>()
            nList.add(zn)
            zc.numbers = nList
            addMember(zc)
        } else {
            addMember(c)
        }
    }

    /**
     * Stores under a key the caller supplies, skipping the suffix added by the single-argument
     * overload.
     */
    fun addMember(key: String, member: ZangiContact) {
        members[key] = member
    }

    override val type: MediaType
        get() = MediaType.CHAT_CONTACTS

    /**
     * A null number, or any non-group conversation, counts as OWNER. In a group, an empty member
     * list or a number with no match gives DELETED; otherwise the role of the first member with
     * that number is returned.
     */
    fun getMemberType(number: String?): MemberRole {
        if (number == null) {
            return MemberRole.OWNER
        }
        if (this.zangiGroup != null) {
            val members = zangiGroup!!.actualMembers

            if (members != null && members.isEmpty()) {
                return MemberRole.DELETED
            }

            for (member in zangiGroup!!.actualMembers) {
                if (member.number == number) {
                    return member.memberType
                }
            }
            return MemberRole.DELETED
        } else {
            return MemberRole.OWNER
        }
    }

    /**
     * The first group member with the OWNER role, or null when there is no group, no member list
     * or no owner.
     */
    val owner: ChatMember?
        get() {
            if (this.zangiGroup != null) {
                val members = zangiGroup!!.actualMembers
                if(members == null) {
                    return null
                }
                for (member in members) {
                    if (member.memberType == MemberRole.OWNER) {
                        return member
                    }
                }
                return null
            } else {
                return null
            }
        }

    val me: ChatMember?
        get() {
            if (zangiGroup != null) {
                return zangiGroup!!.me
            } else {
                return null
            }
        }

    /**
     * Looks up the signed-in user by matching Identity.username against member numbers; a missing
     * group, a null list or no match gives DELETED.
     */
    fun getMyState(): MemberRole {
        if (zangiGroup != null) {
            val members = zangiGroup!!.actualMembers
            if(members == null) {
                return MemberRole.DELETED
            }
            for (member in members) {
                if (member.number == Identity.username) {
                    return member.memberType
                }
            }
        }
        return MemberRole.DELETED
    }

    /**
     * Counts members with the ADMIN role and then adds one to the result. Example: two admins give
     * 3, and a non-group conversation gives 1.
     */
    fun getAdminsCount(): Int {
        var adminsCount = 0
        if (this.zangiGroup != null) {
            val members = zangiGroup!!.actualMembers
            if(members != null) {
                for (member in members) {
                    if (member.memberType == MemberRole.ADMIN) {
                        adminsCount++
                    }

                }
            }
        }
        return ++adminsCount
    }

    /**
     * Returns 0 for a non-group conversation or a null member list.
     */
    fun getMembersCount(): Int {
        var membersCount = 0
        if (this.zangiGroup != null) {
            val members = zangiGroup!!.actualMembers
            if(members == null) {
                return 0
            }
            membersCount = members.size
        }
        return membersCount
    }

    fun getEditNameState(): MemberConfigeState {

        if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // Under ALL_ADMIN, name edits are limited to ONLY_ADMINS; otherwise the group's
            // editName setting is used, falling back to ONLY_ADMINS when it is unset.
            return if (zangiGroup!!.configuration!!.adminState === AdminState.ALL_ADMIN) MemberConfigeState.ONLY_ADMINS else zangiGroup!!.configuration!!.editName ?: MemberConfigeState.ONLY_ADMINS
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun getEditPhotoState(): MemberConfigeState {

        if (zangiGroup != null && zangiGroup!!.configuration != null) {
            return if (zangiGroup!!.configuration!!.adminState === AdminState.ALL_ADMIN) MemberConfigeState.ONLY_ADMINS else zangiGroup!!.configuration!!.editPhoto ?: MemberConfigeState.ONLY_ADMINS
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun getAddMemberState(): MemberConfigeState {

        if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // Unlike the name and photo checks, ALL_ADMIN gives ALL_MEMBERS here, since every
            // member is then an admin who may add members.
            return if (zangiGroup!!.configuration!!.adminState === AdminState.ALL_ADMIN) MemberConfigeState.ALL_MEMBERS else zangiGroup!!.configuration!!.addMember ?: MemberConfigeState.ONLY_ADMINS
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun getAdminState(): AdminState {

        if (zangiGroup != null && zangiGroup!!.configuration != null) {
            // An unset adminState, a missing configuration and a missing group all count as
            // ALL_ADMIN.
            return zangiGroup!!.configuration!!.adminState ?: AdminState.ALL_ADMIN
        }
        return AdminState.ALL_ADMIN
    }

    /**
     * A non-group conversation returns a new empty list; a group returns its actualMembers list
     * itself, not a copy.
     */
    fun getMembers(): List<ChatMember> {
        var members = ArrayList<ChatMember>()
        var membersTmp : List<ChatMember>?
        if (zangiGroup != null) {
            membersTmp = zangiGroup!!.actualMembers
        } else {
            membersTmp = members
        }

        return membersTmp!!
    }

    fun isKicked(): Boolean {
        if (isGroup && zangiGroup != null) {
            return zangiGroup!!.isKicked
        }
        return false
    }

    fun removeMember(memberNumber: String, needUpdate: Boolean) {
        val grp = zangiGroup
        if (grp != null) {
            // A ChatMember with a placeholder MEMBER role is built from the number and passed to
            // the group's removeMember; with needUpdate the changed group is saved through
            // servicesR.updateGroup.
            val member = ChatMember(memberNumber, MemberRole.MEMBER)
            grp.removeMember(member)
            if (needUpdate) {
                Engine.getInstance().servicesR.updateGroup(grp)
            }
        }
    }

    fun changeGroupState(state: ZangiGroup.GroupState, needUpdate: Boolean) {
        val grp = zangiGroup
        grp?.addToStateSet(state)
        if (needUpdate) {
            Engine.getInstance().servicesR.updateGroup(grp)
        }
    }

    fun removeGroupState(state: ZangiGroup.GroupState, needUpdate: Boolean) {
        val grp = zangiGroup
        // With no group, nothing changes and no update is sent.
        if (grp != null) {
            grp.removeFromStateSet(state)
            if (needUpdate) {
                Engine.getInstance().servicesR.updateGroup(grp)
            }
        }
    }

    fun isGroupAvatarExist() : Boolean {
        if (zangiGroup == null) {
            return false
        }
        return zangiGroup!!.isAvatarExist
    }

    fun getConversationGroupName(): String? {
        return zangiGroup?.filedName
    }

    fun getConversationSyncProfile(): Boolean {
        if (!isGroup) {
            // Defaults to true when the conversation has no contact number, or no group in the
            // group case.
            return contactNumber?.isSyncProfile ?: true
        }
        return zangiGroup?.isSyncProfile ?: true
    }

    fun removeGroupAvatar() {
        zangiGroup?.removeAvatar()
    }

    fun getConversationMembersString(additionalText: String, deletedText: String): String {
        if (!isDeletedGroup) {
            // Builds the group member count followed by the given text. Example: 5 members and
            // "members" give "5 members"; a deleted group returns deletedText instead.
            return StringBuilder().append(zangiGroup?.actualMembers?.size.toString()).append(" ").append(additionalText).toString()
        }
        return deletedText
    }

    val isDeletedGroup: Boolean
        get() {
            if (isGroup && zangiGroup != null) {
                return zangiGroup!!.isDeleted
            }
            return false
        }

    override fun toString(): String {
        val builder = StringBuilder("{")
        builder.apply {
            append("\n")
            append(" conversationJid = ")
            append(conversationJid)
            append("\n")
            append(" displayName = ")
            append(displayName)
            append("\n")
            append(" displayEmail = ")
            append(displayEmail)
            append("\n")
            append(" displayNumber = ")
            append(displayNumber)
            append("\n")
            append(" e164number = ")
            append(e164number)
            append("\n")
            append(" groupId = ")
            append(groupId)
            append("\n")
            append(" outgoingSMS = ")
            append(outgoingSMS)
            append("\n")
            append(" }")
        }
        return builder.toString()
    }

    /**
     * Sorts ascending by lastMessageId. Both conversations must have a non-null id, or the !!
     * throws.
     */
    override fun compareTo(other: Conversation): Int {
        val id1 = lastMessageId!!.toLong()
        val id2 = other.lastMessageId!!.toLong()
        return if (id1 < id2) -1 else if (id1 == id2) 0 else 1
    }
}
