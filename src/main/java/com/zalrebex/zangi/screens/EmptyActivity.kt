/*
 * This activity is a full-screen container that opens a conversation through ConversationHolder.
 * The choice comes from, in order, a pending conversation object, a MsgNotification or jid in the
 * intent extras, or nothing. Its back handling returns to HomeActivity when the chat is the only
 * content being closed.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.ChatFragment
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {
    companion object {
        private var sInstance: WeakReference<EmptyActivity>? = null

        val instance: WeakReference<EmptyActivity>?
            get() = sInstance
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The transition is applied before super.onCreate so the opening animation replaces the
        // default one.
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)
        val frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        // This id is the container that every openConversation call below places its fragment
        // into.
        frameLayout.setId(R.id.drawer_layout)
        var jid: String? = null
        if (ConversationHolder.conversation != null) {
            ConversationHolder.openConversation(ConversationHolder.conversation, this, R.id.drawer_layout)
            // Clearing the pending conversation after use stops a later EmptyActivity from
            // reopening it.
            ConversationHolder.conversation = null
        } else {
            val intent = intent
            val extras = intent.extras
            var notification: MsgNotification? = null
            if (extras != null) {
                // The safe cast yields null when the extra is missing or is another Parcelable
                // type.
                notification = extras.getParcelable<Parcelable>(AppConstants.unreadMsgAction) as? MsgNotification
                jid = extras.getString("com.pcglobalco.bingotelapp.c_jid", null)
            }

            if (notification != null) {
                // A notification's jid takes precedence over the plain string extra.
                jid = notification.jid
            }

            // With a notification, its group flag and display fields are passed along. With only a
            // jid, the group flag is false and the display fields are null. With neither,
            // openConversation receives null.
            if (jid != null) {
                if (notification != null) {
                    ConversationHolder.openConversation(jid, this, notification.isGroup, notification.displayNumber, notification.displayName, R.id.drawer_layout)
                } else
                    ConversationHolder.openConversation(jid, this, false, null, null, R.id.drawer_layout)
            } else
                ConversationHolder.openConversation(null, this, R.id.drawer_layout)
        }

    }

    override fun onBackPressed() {
        // With more than one back-stack entry, only the top fragment is popped.
        if (this.supportFragmentManager.backStackEntryCount > 1)
            super.onBackPressed()
        else {

            // A lone ChatFragment, or a ChatFragment behind an "ImageCache" fragment, means
            // leaving would end on nothing, so HomeActivity is started first. In every case the
            // activity then finishes.
            if (this.supportFragmentManager.fragments.size == 1) {
                if (this.supportFragmentManager.fragments[0] is ChatFragment)
                    startActivity(Intent(this, HomeActivity::class.java))
            } else if (this.supportFragmentManager.fragments.size == 2) {
                val tag = this.supportFragmentManager.fragments[0].getTag()
                if (tag == "ImageCache") {
                    if (this.supportFragmentManager.fragments[1] is ChatFragment)
                        startActivity(Intent(this, HomeActivity::class.java))
                }
            }
            finish()
        }

    }
}
