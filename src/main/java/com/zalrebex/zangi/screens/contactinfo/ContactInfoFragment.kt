/*
 * Defines what a background contact-info load reports back to the screen: a progress toggle and a
 * render of the resolved data.
 */
package com.zalrebex.zangi.screens.contactinfo

import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat

interface ContactInfoFragment {
    fun showContactInfo(contact: ZangiContact?, chatInfo: ChatInfo?, recent: RecentChat?, recentList: List<RecentChat>?, profileFound: Boolean)

    fun showProgress(show: Boolean)
}
