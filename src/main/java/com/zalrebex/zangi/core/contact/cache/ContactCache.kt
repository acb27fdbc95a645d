/*
 * Holds a process-wide in-memory index of contacts loaded through the Engine services, so lookups
 * by id, by number key or by email can skip storage. Contacts go in through reload, addContacts or
 * mergeContact; indexNumbers makes all contacts that share a number key point to one ZangiNumber,
 * and createContactWrapper builds the display wrappers. The wrapper sets are TreeSets ordered by
 * ContactWrapper's own comparison, and every mutating path ends in rebuildLists, which copies them
 * into the public list properties. Favorites are tracked in a set and also appear as separate
 * favorite wrappers that applyFavorite swaps in and out.
 */
package com.zalrebex.zangi.core.contact.cache

import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.util.Notifications as NotificationCenter
import com.zalrebex.zangi.core.util.Notifications.NotificationId as NotificationType
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import java.util.Locale
import java.util.TreeSet

object ContactCache {
    /**
     * Set at the end of init; until then applyFavorite uses the contact object it is given instead
     * of resolving the cached instance by extId.
     */
    private var loaded = false

    /**
     * Monitor taken by addContact and mergeContact around their index updates.
     */
    val lock: Any = Any()

    val contacts: ArrayList<ZangiContact> = ArrayList<ZangiContact>()

    /**
     * A contact is appended once per Zangi number in indexNumbers, so this list can hold the same
     * contact several times; the TreeSet below keeps one entry per contact as judged by its
     * comparison.
     */
    private val zangiContacts: MutableList<ZangiContact> = ArrayList<ZangiContact>()

    private val sortedZangiContacts = TreeSet<ZangiContact>()

    val contactsById: HashMap<Long, ZangiContact> =
        HashMap<Long, ZangiContact>()

    /**
     * Maps each number key, and each non-empty fullNumber of an email number, to the contact that
     * was last indexed under it.
     */
    private val contactsByKey: MutableMap<String, ZangiContact> =
        HashMap<String, ZangiContact>()

    /**
     * One shared ZangiNumber per key; indexNumbers swaps contacts' own number objects for these
     * instances.
     */
    val numbersByKey: HashMap<String, ZangiNumber> =
        HashMap<String, ZangiNumber>()

    /**
     * Every contact wrapper, its letter wrapper, favorite wrappers and the marker wrappers added
     * by reload.
     */
    private val wrappers: MutableSet<ContactWrapper> = TreeSet()

    /**
     * Wrappers of Zangi contacts with their letter wrappers, plus favorite wrappers of Zangi
     * contacts and the reload markers.
     */
    private val zangiWrappers: MutableSet<ContactWrapper> = TreeSet()

    /**
     * Only the contact wrappers of Zangi contacts, with no letter, favorite or marker entries.
     */
    private val sortedWrappers: MutableSet<ContactWrapper> = TreeSet()

    private val favoriteContacts = HashSet<ZangiContact>()

    /**
     * Snapshots published by rebuildLists; each rebuild assigns new list objects, so a list a
     * caller already holds does not change.
     */
    var wrapperList: ArrayList<ContactWrapper> = ArrayList()
        private set

    var zangiWrapperList: ArrayList<ContactWrapper> = ArrayList()
        private set

    var sortedWrapperList: ArrayList<ContactWrapper> = ArrayList()
        private set

    fun getSortedZangiContacts(): MutableList<ZangiContact> {
        // Returns a copy, so callers can modify it without touching the sorted set.
        return ArrayList<ZangiContact>(sortedZangiContacts)
    }

    fun reload() {
        // Clears every index except contactsByKey, whose entries are overwritten as numbers are
        // re-indexed.
        ContactCache.contacts.clear()
        ContactCache.zangiContacts.clear()
        ContactCache.sortedZangiContacts.clear()
        ContactCache.contactsById.clear()
        ContactCache.numbersByKey.clear()
        wrappers.clear()
        zangiWrappers.clear()
        sortedWrappers.clear()
        favoriteContacts.clear()
        val contacts = Engine.getInstance().servicesR.loadContacts()
        if (contacts != null) {
            for (contact in contacts) {
                addContact(contact)
            }
        }
        // Marker wrappers for the favorite section, its divider and the invite section go into
        // both wrapper sets after the contacts; their place in the lists comes from the TreeSet
        // ordering.
        val dumb = ContactWrapper()
        dumb.setSubListFavorite()
        wrappers.add(dumb)
        val favoriteDivider = ContactWrapper()
        favoriteDivider.setFavoriteDivider()
        wrappers.add(favoriteDivider)
        zangiWrappers.add(dumb)
        zangiWrappers.add(favoriteDivider)

        val dumbInvite = ContactWrapper()
        dumbInvite.setSubListInvite()
        wrappers.add(dumbInvite)
        zangiWrappers.add(dumbInvite)

        rebuildLists()
    }

    fun getContactCount(): Int {
        return contacts.size
    }

    fun getContactById(id: Long?): ZangiContact? {
        if (id == null) {
            return null
        }

        // On a cache miss the contact is fetched with servicesR.getContactByIdSafe and returned
        // without being stored here.
        var toReturn = contactsById[id]
        if (toReturn == null) {
            toReturn = Engine.getInstance().servicesR.getContactByIdSafe(id)
        }
        return toReturn
    }

    private fun addContact(contactParam: ZangiContact) {
        var contact = contactParam
        // A contact whose extId is already cached replaces the cached one; both end up sharing the
        // union of their numbers. For example, cached numbers A and B plus incoming B and C give
        // both objects the list A, B, C, in HashSet order.
        synchronized(lock) {
            val existingContact = contactsById[contact.extId]
            if (existingContact != null) {
                val numbers = HashSet<ZangiNumber>()
                if (contact.numbers != null) {
                    numbers.addAll(contact.numbers)
                }

                if (existingContact.numbers != null) {
                    numbers.addAll(existingContact.numbers)
                }

                val nums: MutableList<ZangiNumber> = ArrayList<ZangiNumber>(numbers)

                contact.numbers = nums
                existingContact.numbers = nums

                // Unindexes the existing contact before the incoming one is added under the same
                // extId.
                removeContact(existingContact)
            }

            contacts.add(contact)
            contactsById[contact.extId] = contact

            indexNumbers(contact)
            val wrapper = createContactWrapper(contact)

            if (contact.isZangi) indexZangiWrapper(wrapper)

            if (contact.isFavorite) addFavorite(contact)
        }
    }

    fun indexNumbers(contact: ZangiContact) {
        if (contact.numbers != null) {
            var i = 0
            for (number in contact.numbers) {
                val key = number.key
                var toStore = numbersByKey[key]
                if (toStore != null) {
                    // Replaces the entry in place, so two contacts with the same key end up
                    // holding the same ZangiNumber, which records both of them through addContact.
                    contact.numbers[i] = toStore
                } else toStore = number!!

                if (key != null) {
                    toStore.addContact(contact) //multi-numbering
                    contactsByKey[key] = contact
                    numbersByKey[key] = toStore
                }

                if (toStore.isZangi) {
                    zangiContacts.add(contact)
                    sortedZangiContacts.add(contact)
                }

                // An email number with a non-empty fullNumber is also indexed under that
                // fullNumber, reusing any number already stored there.
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    val fullNumberKey = number.fullNumber
                    val toStoreEmailContatc = numbersByKey[fullNumberKey] ?: number
                    if (fullNumberKey != null) {
                        contactsByKey[fullNumberKey] = contact
                        numbersByKey[fullNumberKey] = toStoreEmailContatc
                    }
                }
                i++
            }
        }
    }

    private fun createContactWrapper(contact: ZangiContact): ContactWrapper {
        val wrapper = ContactWrapper()
        wrapper.contactObj = contact
        wrappers.add(wrapper)

        // The section initial is the first character of realName, lowercased and then uppercased,
        // so "émile" gives "É"; an empty name gives an empty sectionType.
        var initial = ""
        if (!TextUtils.isEmpty(wrapper.realName)) {
            val firstLatter = wrapper.realName[0]
            initial = firstLatter.toString().lowercase(Locale.getDefault())
        }

        // Each contact gets its own letter wrapper, which lists the contact wrapper and is linked
        // back from it.
        val letterContactWrapper = ContactWrapper()
        letterContactWrapper.sectionType = initial.uppercase(Locale.getDefault())
        wrapper.setLetterContactWrapper(letterContactWrapper)
        letterContactWrapper.getContactWrappers().add(wrapper)
        wrappers.add(letterContactWrapper)

        return wrapper
    }

    private fun replaceContact(contact: ZangiContact) {
        removeWrapper(contact)
        val wrapper = createContactWrapper(contact)

        if (contact.isZangi) indexZangiWrapper(wrapper)
    }

    private fun removeWrapper(contact: ZangiContact) {
        // Only the first wrapper whose contact has a matching extId is removed; returning right
        // after the removal keeps the loop from going on over a set it has just modified.
        for (wrapper in wrappers) if (wrapper.contactObj?.extId == contact.extId) {
            wrappers.remove(wrapper)
            zangiWrappers.remove(wrapper)
            sortedWrappers.remove(wrapper)

            wrapper.letterContactWrapper?.contactWrappers?.remove(wrapper)
            // A letter wrapper left with no contacts is dropped from the Zangi and sorted sets
            // when internalContactWrappersSize is 0, and from wrappers when its contactWrappers
            // list is empty.
            if (wrapper.letterContactWrapper != null && wrapper.letterContactWrapper!!.internalContactWrappersSize == 0) {
                zangiWrappers.remove(wrapper.letterContactWrapper!!)
                sortedWrappers.remove(wrapper.letterContactWrapper!!)
            }
            if (wrapper.letterContactWrapper?.contactWrappers?.size == 0) {
                wrappers.remove(wrapper.letterContactWrapper!!)
            }
            return
        }
    }

    private fun indexZangiWrapper(wrapper: ContactWrapper) {
        zangiWrappers.add(wrapper) //add ContactWrapper
        sortedWrappers.add(wrapper)
        zangiWrappers.add(wrapper.letterContactWrapper!!) //add Letter ContatcWrapper
    }

    fun mergeContact(contact: ZangiContact, oldContact: ZangiContact) {
        synchronized(lock) {
            // unindex the old contact's numbers
            zangiContacts.remove(oldContact)
            sortedZangiContacts.remove(oldContact)
            val conversations: MutableList<Conversation?> = ArrayList<Conversation?>()
            for (number in oldContact.numbers) {
                val key = number.key
                if (key != null) {
                    numbersByKey.remove(key)
                    contactsByKey.remove(key)
                }
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    numbersByKey.remove(number.fullNumber)
                    contactsByKey.remove(number.fullNumber)
                }

                if (number.conversations != null) {
                    if (number.conversations.size > 0) {
                        // Each conversation on the old numbers is detached (name and number
                        // cleared) and collected so it can be reattached after the new numbers are
                        // indexed.
                        for (conversation in number.conversations) {
                            conversation.conversationName = null
                            conversations.add(conversation)
                            conversation.contactNumber = null
                        }
                    }
                }
                number.conversations.clear()
                number.removeContact(oldContact)
            }

            // copy the new contact's data
            oldContact.firstName = contact.firstName
            oldContact.lastName = contact.lastName
            oldContact.group = contact.group
            oldContact.status = contact.status
            oldContact.version = contact.version
            oldContact.imageUri = contact.imageUri
            oldContact.displayNumber = contact.displayNumber
            oldContact.name = contact.name
            oldContact.isNumberSearch = contact.isNumberSearch
            oldContact.isFavorite = contact.isFavorite
            oldContact.isAddGroup = contact.isAddGroup
            oldContact.isDummy = contact.isDummy
            oldContact.group = contact.group
            oldContact.modifiedDate = contact.modifiedDate
            oldContact.middleName = contact.middleName
            oldContact.suffix = contact.suffix
            oldContact.prefix = contact.prefix
            oldContact.isZangi = contact.isZangi
            // oldContact now holds the same list object as contact, so the shared-number swaps
            // below apply to both.
            oldContact.numbers = contact.numbers

            if (contact.numbers != null) {
                var i = 0
                for (number in contact.numbers) {
                    if (number.fullNumber != null) {
                        oldContact.setPpUriSuffix(number.fullNumber)
                    }

                    var toStore: ZangiNumber? = null
                    val key = number.key
                    toStore = numbersByKey[key]

                    if (toStore != null) {
                        contact.numbers[i] = toStore
                    } else toStore = number!!

                    if (key != null) {
                        toStore.addContact(contact) //multi-numbering
                        contactsByKey[key] = contact
                        numbersByKey[key] = toStore
                    }

                    if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                        val key1 = number.fullNumber
                        contactsByKey[key1] = contact
                        numbersByKey[key1] = toStore!!
                    }

                    if (toStore!!.isZangi) {
                        zangiContacts.add(contact)
                        sortedZangiContacts.add(contact)
                    }
                    i++
                }
            }

            // relink conversations
            for (conversation in conversations) {
                // A conversation is attached to the first new number whose fullNumber equals its
                // conversationJid; a conversation with no match stays detached.
                for (number in oldContact.numbers) {
                    if (conversation!!.conversationJid == number.fullNumber) {
                        conversation.contactNumber = number
                        number.conversations.add(conversation)
                        break
                    }
                }
            }
            // Rebuilds the wrappers from the updated fields, then re-applies the favorite flag
            // without writing to storage or posting a notification.
            replaceContact(oldContact)
            applyFavorite(oldContact, oldContact.isFavorite, false, false)
        }
    }

    init {
        // The cache is filled at first access only when the servicesH "continue" flag is true;
        // otherwise it stays empty until reload is called.
        if (Engine.getInstance().servicesH.getBoolean("continue", false)) reload()
        loaded = true
    }

    fun getContactByNumber(contact: String?, emailId: String?): ZangiContact? {
        var toReturn: ZangiContact? = null
        if (contact != null && contact != "") {
            toReturn = contactsByKey[contact]
        }
        // Falls back to the email key when the number key finds nothing. On an email hit with a
        // non-empty number, numbers with that email and no fullNumber receive the number, are
        // marked Zangi and saved, and the number is mapped to the contact so later lookups hit
        // directly.
        if (toReturn == null) {
            if (emailId != null && emailId != "") {
                toReturn = contactsByKey[emailId]

                //update contact
                if (toReturn != null && contact != null && contact != "") {
                    for (zangiNumber in toReturn.numbers) {
                        if ((zangiNumber.email == emailId) && (zangiNumber.fullNumber == null || zangiNumber.fullNumber == "")) {
                            zangiNumber.setFullNumber(contact)
                            zangiNumber.isZangi = true

                            Engine.getInstance().servicesR.updateNumber(zangiNumber)
                        }
                    }

                    contactsByKey[contact] = toReturn
                    Engine.getInstance().servicesI.updateContact(toReturn, false)
                }
            }
        }

        return toReturn
    }

    private fun addOrMergeContact(contact: ZangiContact) {
        // Same extId as a cached contact means merge into the cached instance; otherwise the
        // contact is added fresh.
        val existingContact = contactsById[contact.extId]
        if (existingContact == null) {
            addContact(contact)
        } else {
            mergeContact(contact, existingContact)
        }
    }

    fun addContacts(contacts: List<ZangiContact>) {
        for (contact in contacts) {
            addOrMergeContact(contact)
        }
        // Lists are republished once, after the whole batch.
        rebuildLists()
    }

    fun removeContacts(contacts: List<ZangiContact>) {
        // An empty batch returns before rebuildLists, so the published lists are left unchanged.
        if (contacts.isEmpty()) {
            return
        }

        for (contact in contacts) {
            removeContact(contact)
            removeWrapper(contact)
        }
        rebuildLists()
    }

    private fun removeContact(contactParam: ZangiContact) {
        var contact: ZangiContact? = contactParam
        // Resolves the cached instance by extId, with the storage fallback of getContactById; when
        // nothing is found nothing is unindexed.
        contact = getContactById(contact!!.extId)
        if (contact != null) {
            for (number in contact.numbers) {
                val key = number.key
                if (key != null) {
                    numbersByKey.remove(key)
                    contactsByKey.remove(key)
                }
                if (number.isHaveEmail && number.fullNumber != null && number.fullNumber != "") {
                    numbersByKey.remove(number.fullNumber)
                    contactsByKey.remove(number.fullNumber)
                }
                number.conversations.clear()
                number.removeContact(contactParam)
            }

            contacts.remove(contact)
            zangiContacts.remove(contact)
            sortedZangiContacts.remove(contact)
            // Drops any favorite wrapper for the contact without a storage write or a
            // notification.
            applyFavorite(contact, false, false, false)
            contactsById.remove(contact.extId)

        }
    }

    fun addFavorite(contact: ZangiContact) {
        // Two separate wrapper objects are used: one goes into wrappers, and a second one into
        // zangiWrappers only for Zangi contacts.
        var cw = ContactWrapper()
        cw.favoriteObj = contact
        wrappers.add(cw)
        favoriteContacts.add(contact)
        if (contact.isZangi) {
            cw = ContactWrapper()
            cw.favoriteObj = contact
            zangiWrappers.add(cw)
        }
    }

    fun setFavorites(contacts: List<ZangiContact>) {
        // Removing the new favorites first leaves only the ones to unset. For example, current
        // favorites A and B with a new list of B and C unsets A, then sets B and C, and posts the
        // ids of B and C.
        favoriteContacts.removeAll(contacts)
        val previousFavorites = ArrayList<ZangiContact>(favoriteContacts)
        for (c in previousFavorites) {
            applyFavorite(c, false, true, true)
        }
        favoriteContacts.clear()

        val ids = ArrayList<Int>()
        for (f in contacts) {
            applyFavorite(f, true, true, true)
            // extId is narrowed to Int for the notification payload.
            ids.add(f.extId.toInt())
        }
        rebuildLists()
        NotificationCenter.postNotification(NotificationType.ADD_FAVORITE, ids)
    }

    fun setFavorite(contact: ZangiContact, isFavorite: Boolean) {
        val ids = ArrayList<Int>()

        // With notify set, applyFavorite already posts ADD_FAVORITE for this id, and the post
        // below sends the same id list again.
        applyFavorite(contact, isFavorite, true, true)
        ids.add(contact.extId.toInt())

        rebuildLists()

        NotificationCenter.postNotification(NotificationType.ADD_FAVORITE, ids)
    }

    private fun applyFavorite(contact: ZangiContact, isFavorite: Boolean, notify: Boolean, withDb: Boolean) {
        var contact = contact
        if (loaded) {
            // Once loaded, the cached instance with this extId is the one changed; if none is
            // found the call returns with no effect.
            contact = getContactById(contact.extId) ?: return
        }

        contact.isFavorite = isFavorite
        for (cw in wrappers) {
            // Only the first favorite wrapper for the contact is removed; the break keeps the loop
            // from going on over the modified set.
            if (cw.favoriteObj == contact) {
                wrappers.remove(cw)
                zangiWrappers.remove(cw)
                break
            }
        }

        favoriteContacts.remove(contact)
        if (isFavorite) addFavorite(contact)

        if (withDb) {
            // Favorite state is stored as type 1 for a favorite and 0 otherwise.
            Engine.getInstance().servicesR.saveContactWithType(contact, if (isFavorite) 1 else 0)
        }

        if (notify) {
            val ids = ArrayList<Int>()
            ids.add(contact.extId.toInt())
            NotificationCenter.postNotification(NotificationType.ADD_FAVORITE, ids)
        }
    }

    fun findContactById(id: Long): ZangiContact? {
        // Matches on id rather than extId, only among cached contacts, with no storage fallback.
        for (contact in contacts) {
            if (contact.id == null) continue
            if (contact.id == id) {
                return contact
            }
        }
        return null
    }

    fun rebuildLists() {
        // Copying the TreeSets yields lists in their sorted order.
        ContactCache.wrapperList = ArrayList<ContactWrapper>(wrappers)
        ContactCache.zangiWrapperList = ArrayList<ContactWrapper>(zangiWrappers)
        ContactCache.sortedWrapperList = ArrayList<ContactWrapper>(sortedWrappers)
    }
}
