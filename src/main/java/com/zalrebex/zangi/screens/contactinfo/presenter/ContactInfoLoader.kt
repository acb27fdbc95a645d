/*
 * Starts background loads of contact info for a screen. Each call builds a new task from the
 * values captured at construction plus the current flags, then runs it on the shared application
 * executor. The constructor starts the first load right away, and the reload methods start later
 * ones.
 */
package com.zalrebex.zangi.screens.contactinfo.presenter

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment

class ContactInfoLoader(private val fragment: ContactInfoFragment,
                        private var contact: ZangiContact?,
                        private var profile: ChatInfo?,
                        private var recentItem: RecentChat?,
                        private var profileFound: Boolean
){
    private var extIdLookup: Boolean = false
    private var deleted: Boolean = false
    /**
     * Passed as the task's fetchProfile argument, so only the load started in init can trigger a
     * remote profile fetch.
     */
    private var firstLoad: Boolean = false

    init {
        firstLoad = true
        ContactInfoTask(fragment, contact, profile, recentItem, profileFound, extIdLookup, firstLoad, deleted)
                .executeOnExecutor(MainApplication.getExecutor())
    }

    fun reload(lookup: Boolean) {
        firstLoad = false
        extIdLookup = lookup
        // contact, profile and recentItem are never reassigned here, so every reload starts again
        // from the constructor's values.
        ContactInfoTask(fragment, contact, profile, recentItem, profileFound, extIdLookup, firstLoad, deleted)
                .executeOnExecutor(MainApplication.getExecutor())
    }

    fun reloadDeleted(lookup: Boolean, deletd:Boolean) {
        firstLoad = false
        extIdLookup = lookup
        deleted = deletd
        ContactInfoTask(fragment, contact, profile, recentItem, profileFound, extIdLookup, firstLoad, deleted)
                .executeOnExecutor(MainApplication.getExecutor())
    }
}
