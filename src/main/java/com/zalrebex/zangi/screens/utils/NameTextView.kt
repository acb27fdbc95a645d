/*
 * Shows a readable label for a phone number, trying in turn a fixed string for the signed-in user,
 * a cached contact's name, a profile display name, the email, and finally the number with a
 * leading plus. Callers set number and email and then call invalidateName. While the view is
 * attached it runs that resolution again whenever the contact list or a profile changes, and it
 * stops listening once detached.
 */
package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R

class NameTextView(context: Context) : TextView(context) {

    var email:  String? = null
    var profile:  String? = null
    var number: String? = null
    private var extId: Long? = null


    /**
     * Each call starts from an empty label so a name from an earlier number cannot survive, and
     * each later step runs only while the label is still empty.
     */
    fun invalidateName() {
        text = ""
        if (number == null) {
           text = ""
        }

        // Matching the signed-in user's name skips every lookup and leaves extId unchanged.
        if (number == Identity.username) {
            setText(R.string.you)
            return
        }
        val cs = Engine.getInstance().getContactService()
        // The cache is searched with both the number and the email.
        val contact =  cs.getContactCache().getContactByNumber(number, email)
        if (contact != null) {
            text = contact.name
            extId = contact.extId
        }
        if (text == null || text == "") {
            // A profile is first looked up, then fetched, both keyed by the plus-prefixed form of
            // the number. The fetch runs in the background, and the profile change it announces
            // resolves the label again.
            var profile = Engine.getInstance().getServicesN().getProfile(MediaUtils.toPlusNumber(number))
            if (profile == null) {
                Engine.getInstance().getServicesN().requestProfile(MediaUtils.toPlusNumber(number))
            }
            if (profile != null && !profile.displayName.isNullOrEmpty()) {
                text = profile.displayName
            }
        }
        // When neither a contact nor a profile gives a name, the email is preferred over the raw
        // number.
        if (text == null || text == "") {
            if (!email.isNullOrEmpty()) {
                text = email
            } else {
                text = "+" + number
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observers are registered under this view, so the matching removal on detach stops
        // refreshes for a view that is off screen.
        Notifications.addObservers(this, { invalidateName() }, Notifications.NotificationId.CONTACT_LIST_CHANGED, Notifications.NotificationId.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Notifications.removeObserverFromAll(this)
    }

}
