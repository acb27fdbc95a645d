/*
 * Works out, off the main thread, which contact, recent chat and recent list a contact info screen
 * should show, then hands them to the fragment. doInBackground either turns a deleted contact into
 * a recent entry, or refreshes the contact from the cache and by number. Both paths load the
 * recent chats. onPostExecute renders the result and, when allowed, fetches a remote profile and
 * renders again with profileFound set.
 */
package com.zalrebex.zangi.screens.contactinfo.presenter

import android.os.AsyncTask
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.services.Callback
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment

class ContactInfoTask(
        private val fragment: ContactInfoFragment,
        private var contact: ZangiContact?,
        private var profile: ChatInfo?,
        private var recent: RecentChat?,
        private val lookupExtId: Boolean,
        private var profileFound: Boolean,
        private val fetchProfile: Boolean,
        private val deleted: Boolean
) : AsyncTask<Void, Void, Void>() {

    private var phoneNumber: String? = null
    private var recentList: List<RecentChat>? = null

    override fun doInBackground(vararg params: Void?): Void? {
        if (deleted && contact != null) {
            AppLogger.logInfo("TTTTTTTT", "deleted")
            // A deleted contact is replaced by a recent entry built from the profile of its first number
            val numbers = contact?.numbers
            // Every path through this branch sets contact to null and leaves phoneNumber null, so
            // onPostExecute starts no profile fetch.
            if (numbers != null && numbers.isNotEmpty()) {
                val number = numbers[0].number
                if (!number.isNullOrEmpty()) {
                    val p = ProfileManager.getInstance().getProfile(number)
                    if (p != null) {
                        val recentChat = RecentChat()
                        recentChat.photoUrl = p.displayName
                        recentChat.key = number
                        recentChat.lastUpdate = System.currentTimeMillis()
                        recent = recentChat
                        profileFound = true
                        contact = null
                    } else {
                        contact = null
                    }
                } else {
                    contact = null
                }
            } else {
                contact = null
            }
        } else {
            // The elvis binds tighter than the comparison, so a null contact or a null extId
            // becomes -1 and skips the lookup. An extId of 0 also skips it.
            if (contact?.extId ?: -1L > 0 && lookupExtId) {
                contact = Engine.getInstance()
                        .contactService
                        .contactCache
                        .getContactById(contact?.extId)
            }
            // If this lookup yields null, the number-based search below runs.
            if (profileFound && contact != null) {
                contact = Engine.getInstance()
                        .contactService
                        .contactCache
                        .getContactById(contact?.extId)
            }
            if (recent != null && !TextUtils.isEmpty(recent?.key)) {
                // For example, a key of "+123" gives phoneNumber "123", which onPostExecute uses
                // for the profile fetch.
                phoneNumber = recent?.key?.replace("+", "")
                if (contact == null) {
                    // A non-empty description is preferred as the number to match. Otherwise the
                    // raw key is used, with its plus sign kept.
                    if (!TextUtils.isEmpty(recent?.description)) {
                        contact = ContactManager.getContactByNumber(recent?.description)
                    } else {
                        contact = Engine.getInstance()
                                .contactService
                                .getContactByNumber(recent?.key)
                    }
                }
            }
        }
        recentList = Engine.getInstance()
                .recentService
                .getRecentChats(false)
        return null
    }

    override fun onPostExecute(result: Void?) {
        // Runs on the main thread, and the progress call comes before the first render.
        fragment.showProgress(true)
        fragment.showContactInfo(contact, profile, recent, recentList, profileFound)
        if (!TextUtils.isEmpty(phoneNumber) && fetchProfile) {
            // The callback renders the same resolved values again, with profileFound forced to
            // true.
            ProfileManager.ProfileFetchTask(phoneNumber, object : Callback {
                override fun onComplete() {
                    fragment.showContactInfo(contact, profile, recent, recentList, true)
                }
            }).executeOnExecutor(MainApplication.getExecutor())
        }
    }
}
