package com.zalrebex.zangi.managers

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import com.pcglobalco.bingotelapp.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.contact.cache.ContactCache
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.managers.startup.StartupTasks
import java.io.File

/**
 * Hands the contact a list or a chat picked over to the contact info and send-contact screens
 * (the contact, the recent entry and its position, the shared contact's chat info, the avatar),
 * finds contacts by number, id or jid, and loads the avatar those screens show: the user's
 * profile picture or the phone's contact photo, else the default avatar.
 */
object ContactManager {
    /**
     * This is one selection shared by the screens. reload clears it, but not editMode,
     * contactItem, the avatar or the picked contacts.
     */
    private var contact: ZangiContact? = null
    private var recentContact: RecentChat? = null
    /**
     * -1 means no position has been set.
     */
    private var recentGroupPosition = -1
    private var fromRecent = false
    private var fromConversation = false
    private var contactExtId: Long? = null
    private var editMode = false
    private var conversation: Conversation? = null
    private var chatInfo: ChatInfo? = null
    private var avatarBitmap: Bitmap? = null
    /**
     * Picks keep the order they were made in, and each contact (by equals) is held once.
     */
    private val selectedContacts = LinkedHashSet<ZangiContact>()
    private var contactItem: ContactItem? = null

    /** Loads the stored contacts into the cache the lookups below read. */
    fun init() {
        ContactCache.reload()
    }

    /** Forgets the selection once a screen has taken it; the avatar stays until set again. */
    fun reload() {
        contact = null
        recentContact = null
        recentGroupPosition = -1
        fromRecent = false
        fromConversation = false
        contactExtId = null
        conversation = null
        chatInfo = null
    }

    fun getContact(): ZangiContact? = contact

    fun setContact(contact: ZangiContact?) {
        this.contact = contact
    }

    /** The contact just saved, shown next by the contact info screen. */
    fun saveContact(contact: ZangiContact?) {
        this.contact = contact
    }

    fun updateContact(contact: ZangiContact?) {
        this.contact = contact
    }

    fun getRecentContact(): RecentChat? = recentContact

    fun setRecentGroup(recentGroup: RecentChat?) {
        recentContact = recentGroup
    }

    fun getRecentGroupPosition(): Int = recentGroupPosition

    fun setPosition(position: Int) {
        recentGroupPosition = position
    }

    fun setFromRecent(fromRecent: Boolean) {
        this.fromRecent = fromRecent
    }

    fun setFromConversation(fromConversation: Boolean) {
        this.fromConversation = fromConversation
    }

    fun setContactExtId(extId: Long?) {
        contactExtId = extId
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun getConversation(): Conversation? = conversation

    /** The chat whose info screen opens next (its mute and wallpaper rows act on it). */
    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun getChatInfo(): ChatInfo? = chatInfo

    fun setChatInfo(chatInfo: ChatInfo?) {
        this.chatInfo = chatInfo
    }

    fun getAvatarBitmap(): Bitmap? = avatarBitmap

    /** Whether the contact info screen was opened from the recent calls (it then shows the shared call history). */
    fun isFromRecent(): Boolean = fromRecent

    fun setAvatar(bitmap: Bitmap?) {
        avatarBitmap = bitmap
    }

    /** The picture chosen for the contact just saved. */
    fun saveAvatar(bitmap: Bitmap) {
        setAvatar(bitmap)
    }

    fun getContactItem(): ContactItem? = contactItem

    fun setContactItem(contactItem: ContactItem?) {
        this.contactItem = contactItem
    }

    /** Ticks the list item, or unticks it when it is ticked already. */
    fun updateSelection(item: ContactItem) {
        item.isChecked = !item.isChecked
    }

    /** Adds the contact to the picked ones, or takes it out when it is picked already. */
    fun updateSelection(contact: ZangiContact?) {
        if (contact == null) return
        // remove returns false when the contact was not picked, so one call toggles it either way.
        if (!selectedContacts.remove(contact)) {
            selectedContacts.add(contact)
        }
    }

    fun getContactByNumber(number: String?): ZangiContact? {
        // An empty number is not looked up; it returns null, as an unknown number would.
        if (number.isNullOrEmpty()) return null
        return Engine.getInstance().servicesI.getContactByNumber(number)
    }

    /** A cached contact by number or e-mail. */
    fun getContact(number: String?): ZangiContact? {
        if (number.isNullOrEmpty()) return null
        // An "@" marks an e-mail, which is looked up as is. A number loses every "+" first, so
        // "+1234" is looked up as "1234".
        return if (number.contains("@")) ContactCache.getContactByNumber(null, number) else ContactCache.getContactByNumber(number.replace("+", ""), null)
    }

    /** The phone contact with its numbers marked as users of the app or not. */
    fun getContactByExtId(extId: Long?): ZangiContact? {
        return Engine.getInstance().servicesI.getContactWithDetails(extId)
    }

    fun getContactById(id: Long): ZangiContact? = ContactCache.getContactById(id)

    /**
     * A jid goes through the number lookup unchanged.
     */
    fun getContactByJid(jid: String?): ZangiContact? = getContactByNumber(jid)

    /** The phone's photo of the contact, scaled down to about the given height; null without one. */
    fun getAvatar(extId: Long?, height: Int, context: Context?): Bitmap? {
        // Without an id or a context there is nothing to read.
        if (extId == null || context == null) return null
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
        val bytes = try {
            // true asks for the high-resolution photo when there is one. A contact without a photo
            // gives a null stream.
            ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)?.use { it.readBytes() }
        } catch (e: SecurityException) {
            null
        } ?: return null
        val options = BitmapFactory.Options()
        // The first pass reads only the size, so the full picture is not decoded just to measure
        // it.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        options.inSampleSize = 1
        // Doubles the sample size while the result stays at least height rows. A 1000-row photo
        // with height 200 gets 4, giving 250 rows. A height of 0 or less keeps the full size.
        while (height > 0 && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2
        }
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /** The profile picture stored for a number or profile key, if any. */
    private fun profilePicture(key: String?): Bitmap? {
        if (key.isNullOrEmpty()) return null
        // Each key has its own folder holding avatar.png.
        val file = File(ChatDataService.profilePictureDir + key + "/avatar.png")
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    /**
     * The contact's avatar, whether it is a photo (shown full screen) rather than the default
     * picture, and the name to show.
     */
    fun loadContactAvatar(contact: ZangiContact?, key: String?, width: Int, height: Int, context: Context): Triple<Bitmap?, Boolean?, String?> {
        // Preference order: the contact's own profile picture, then the one stored under key, then
        // the phone's photo.
        val photo = profilePicture(contact?.ppUriSuffix) ?: profilePicture(key) ?: getAvatar(contact?.extId, height, context)
        // name wins over displayName; both are null without a contact.
        val name = contact?.name ?: contact?.displayName
        // The flag is true only for a found photo; the default avatar comes with false.
        return if (photo != null) Triple(photo, true, name) else Triple(defaultAvatar(context), false, name)
    }

    fun loadRecentAvatar(recent: RecentChat?, key: String?, width: Int, height: Int, context: Context): Triple<Bitmap?, Boolean?, String?> {
        // A known contact takes the contact path. Otherwise only a picture stored under key is
        // tried, named by the recent entry or else by the key.
        val contact = getContactByNumber(key)
        if (contact != null) return loadContactAvatar(contact, key, width, height, context)
        val photo = profilePicture(key)
        val name = recent?.name ?: key
        return if (photo != null) Triple(photo, true, name) else Triple(defaultAvatar(context), false, name)
    }

    fun loadChatAvatar(chatInfo: ChatInfo?, number: String?, width: Int, height: Int, context: Context): Triple<Bitmap?, Boolean?, String?> {
        val contact = getContactByNumber(number)
        // This works like loadRecentAvatar, with the chat's name as the fallback.
        if (contact != null) return loadContactAvatar(contact, number, width, height, context)
        val photo = profilePicture(number)
        val name = chatInfo?.name ?: number
        return if (photo != null) Triple(photo, true, name) else Triple(defaultAvatar(context), false, name)
    }

    fun fetchAvatar(contact: ZangiContact?, key: String?, width: Float, height: Int?, context: Context): Pair<Bitmap?, Boolean?> {
        // A missing height becomes 0, so a phone photo is decoded at full size.
        val avatar = loadContactAvatar(contact, key, width.toInt(), height ?: 0, context)
        return Pair(avatar.first, avatar.second)
    }

    /**
     * The bitmap is shared through StartupTasks' cache, so callers must not recycle or change it.
     */
    private fun defaultAvatar(context: Context): Bitmap? = StartupTasks.decodeResource(context, R.drawable.ic_default_contact_avatar_big)
}
