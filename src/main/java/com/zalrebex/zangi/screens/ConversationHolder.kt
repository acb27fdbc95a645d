package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.screens.sms.ChatFragment
import java.lang.ref.WeakReference

/**
 * Opens chats and keeps the one on screen: the chat screen (ChatFragment) is placed into the given
 * activity's container, or into EmptyActivity when no activity is given.
 */
object ConversationHolder {

    /**
     * Lets Java callers reach the object as ConversationHolder.instance.
     */
    @JvmField
    val instance = this

    /**
     * Lets Java callers reach ActiveConversation as a field.
     */
    @JvmField
    val activeConversation = ActiveConversation

    /** The activity hosting the open chat. */
    @JvmStatic
    var activityRef: WeakReference<FragmentActivity>? = null

    /** A chat prepared for EmptyActivity to open when it starts. */
    @JvmStatic
    var conversation: Conversation? = null

    /** The message a contact card sent from the chat answers. */
    @JvmStatic
    var message: ZangiMessage? = null

    private var forwardTransferListener: WeakReference<Any>? = null

    @JvmStatic
    fun getActivityReference(): WeakReference<FragmentActivity>? = activityRef

    @JvmStatic
    fun getActiveConversation(): Conversation? = ActiveConversation.getConversation()

    @JvmStatic
    fun getCurrentConversation(): Conversation? = ActiveConversation.getConversation()

    @JvmStatic
    fun clearActiveConversation() = ActiveConversation.clear()

    @JvmStatic
    fun getReplyMessage(): ZangiMessage? = ActiveConversation.replyMessage

    @JvmStatic
    fun setReplyMessage(message: ZangiMessage?) {
        ActiveConversation.replyMessage = message
    }

    @JvmStatic
    fun setForwardTransferListener(listener: WeakReference<out Any>?) {
        @Suppress("UNCHECKED_CAST")
        forwardTransferListener = listener as WeakReference<Any>?
    }

    @JvmStatic
    fun openConversation(conversation: Conversation?, activity: FragmentActivity?, containerId: Int?) {
        ActiveConversation.openConversation(conversation, activity, containerId, null, false, false)
    }

    @JvmStatic
    fun openConversation(jid: String?, activity: FragmentActivity?, isGroup: Boolean, displayNumber: String?, displayName: String?, containerId: Int?) {
        ActiveConversation.openConversation(jid, activity, isGroup, displayNumber, displayName, containerId, false)
    }

    /** Opens the chat whose jid the intent carries ("c_jid"). */
    @JvmStatic
    fun openConversation(intent: Intent, activity: FragmentActivity?, containerId: Int?) {
        ActiveConversation.openConversationFromExtras(intent.extras, activity, containerId)
    }

    /** The time of the last forwarded copy: copies made in one millisecond get distinct ids. */
    private var lastCopyTime = 0L

    /**
     * Forwards copies of the messages to the chat with jid, as new outgoing messages of that chat
     * keeping each one's type, text, info and file (an uploaded file goes by its remote path, not
     * uploaded again).
     */
    @JvmStatic
    fun openConversationMessages(jid: String, messages: List<ZangiMessage>, isGroup: Boolean) {
        // An empty list sends nothing.
        val messaging = Engine.getInstance().messagingService
        for (message in messages) {
            val copy = ZangiMessage()
            copy.to = jid
            copy.chat = jid
            copy.from = Identity.username
            // A copy to the user's own jid is personal: it is encrypted and stored, but not sent.
            copy.isPersonal = jid == Identity.username
            copy.isIncoming = false
            copy.isGroup = isGroup
            copy.setMsgTypeByInt(message.msgTypeOrdinal)
            copy.msg = message.msg
            copy.msgInfo = message.msgInfo
            copy.ext = message.ext
            copy.fileSize = message.fileSize
            copy.fileRemotePath = message.fileRemotePath
            copy.extra = message.extra
            // Strictly rising within a process run, even when the clock stands still or goes back.
            // Example: two copies at clock 1000 get times 1000 and 1001, and ids "msgId1000" and
            // "msgId1001".
            lastCopyTime = Math.max(System.currentTimeMillis(), lastCopyTime + 1)
            copy.time = lastCopyTime
            copy.msgId = "msgId$lastCopyTime"
            // Marked for encryption before it is sent or stored.
            messaging.encryptMessage(copy, CryptType.NEED_TO_ENCRYPT)
            if (!copy.isPersonal) messaging.sendMessage(copy)
            // Runs for every copy, personal ones included, so each shows in its chat.
            messaging.onMessageUpdated(copy)
        }
    }

    /**
     * The chat on screen and its state that other screens read (reply, selection, pending
     * sends).
     */
    object ActiveConversation {
        private var current: Conversation? = null
        private var chatFragmentRef: WeakReference<ChatFragment>? = null
        private var changed = false
        private var messageDeleting = false
        private var pendingContacts: ArrayList<*>? = null
        private var callOutNumber: String? = null

        /** The message the next send answers (set by the reply bar, read by the senders). */
        @JvmStatic
        var replyMessage: ZangiMessage? = null

        /**
         * pendingMessage and quoteMessage are other names for replyMessage: setting any of the
         * three sets all.
         */
        @JvmStatic
        var pendingMessage: ZangiMessage?
            get() = replyMessage
            set(value) {
                replyMessage = value
            }

        @JvmStatic
        var quoteMessage: ZangiMessage?
            get() = replyMessage
            set(value) {
                replyMessage = value
            }

        @JvmStatic
        fun getConversation(): Conversation? = current

        @JvmStatic
        fun getCurrentConversation(): Conversation? = current

        @JvmStatic
        fun setCurrentConversation(conversation: Conversation?) {
            current = conversation
        }

        @JvmStatic
        fun current(): Conversation? = current

        @JvmStatic
        fun currentConversationJid(): String? = current?.conversationJid

        /**
         * Null jid is never active. Otherwise true only while the chat screen is attached and
         * shows that jid.
         */
        @JvmStatic
        fun isActive(jid: String?): Boolean = jid != null && !isScreenClosed() && current?.conversationJid == jid

        @JvmStatic
        fun isConversationOpen(): Boolean = !isScreenClosed()

        @JvmStatic
        fun markChanged(value: Boolean) {
            changed = value
        }

        @JvmStatic
        fun isChanged(): Boolean = changed

        /** A chat opened from a contact is new to the chat list, which is to be refreshed. */
        @JvmStatic
        fun setConversationMode(value: Boolean) = markChanged(value)

        /**
         * This getter and the three below all return the same reference.
         */
        @JvmStatic
        fun getChatFragmentRef(): WeakReference<ChatFragment>? = chatFragmentRef

        @JvmStatic
        fun getScreenRef(): WeakReference<ChatFragment>? = chatFragmentRef

        @JvmStatic
        fun getConversationViewRef(): WeakReference<ChatFragment>? = chatFragmentRef

        @JvmStatic
        fun getChatScreenReference(): WeakReference<ChatFragment>? = chatFragmentRef

        @JvmStatic
        fun getCurrentChatScreen(): ChatFragment? = chatFragmentRef?.get()

        /** True when no chat screen is on screen. */
        @JvmStatic
        fun isScreenClosed(): Boolean {
            // A collected fragment, or one not attached to an activity, counts as closed.
            val fragment = chatFragmentRef?.get()
            return fragment == null || !fragment.isAdded
        }

        @JvmStatic
        fun setChatFragment(fragment: ChatFragment?) {
            chatFragmentRef = if (fragment == null) null else WeakReference(fragment)
        }

        /**
         * These calls do nothing while no chat screen is referenced.
         */
        @JvmStatic
        fun setInputVisible(visible: Boolean) {
            chatFragmentRef?.get()?.setInputVisible(visible)
        }

        @JvmStatic
        fun setSelectedCount(count: Int) {
            chatFragmentRef?.get()?.setSelectedCount(count)
        }

        @JvmStatic
        fun setSelectionActive(active: Boolean) {
            chatFragmentRef?.get()?.setSelectionActive(active)
        }

        @JvmStatic
        fun onPlayStateChanged() {
            chatFragmentRef?.get()?.onVoiceStateChanged()
        }

        /**
         * The state is not passed on; the screen reads it itself.
         */
        @JvmStatic
        fun onRecordStateChanged(state: Any?) {
            chatFragmentRef?.get()?.onVoiceStateChanged()
        }

        @JvmStatic
        fun setMessageDeleting(deleting: Boolean) {
            messageDeleting = deleting
        }

        @JvmStatic
        fun isMessageDeleting(): Boolean = messageDeleting

        @JvmStatic
        fun setPendingContacts(contacts: ArrayList<*>?) {
            pendingContacts = contacts
        }

        @JvmStatic
        fun getPendingContacts(): ArrayList<*>? = pendingContacts

        @JvmStatic
        fun setCallOutNumber(number: String?) {
            callOutNumber = number
        }

        @JvmStatic
        fun getCallOutNumber(): String? = callOutNumber

        /** Forgets the chat's reply and state, and the chat itself once its screen is gone (opening or open, it stays: the chat list's timer calls this from its own thread, so it waits for an opening to end). */
        @JvmStatic
        @Synchronized
        fun clear() {
            replyMessage = null
            changed = false
            messageDeleting = false
            // A fragment still referenced, even detached, keeps the chat and its reference.
            if (chatFragmentRef?.get() == null) {
                current = null
                chatFragmentRef = null
            }
        }

        /** From a call: the chat of the call is shown again when home opens. */
        @JvmStatic
        fun openFromCall() {
            ConversationHolder.conversation = current
        }

        @JvmStatic
        fun openConversationFromExtras(extras: Bundle?, activity: FragmentActivity?, containerId: Int?) {
            // A message notification in the extras overrides the jid. It also supplies the group
            // flag and the display number and name.
            var jid = extras?.getString("com.pcglobalco.bingotelapp.c_jid", null)
            val notification = extras?.getParcelable<MsgNotification>(AppConstants.unreadMsgAction)
            if (notification != null) {
                jid = notification.jid
                openConversation(jid, activity, notification.isGroup, notification.displayNumber, notification.displayName, containerId, false)
            } else {
                // Without a notification the chat opens as a one-to-one chat. A missing jid opens
                // a null conversation.
                openConversation(jid, activity, false, null, null, containerId, false)
            }
        }

        /** Opens the stored chat with jid, or a new one with that number. */
        @JvmStatic
        fun openConversation(jid: String?, activity: FragmentActivity?, isGroup: Boolean, displayNumber: String?, displayName: String?, containerId: Int?, scrollToEnd: Boolean) {
            var conversation: Conversation? = null
            if (jid != null) {
                conversation = Engine.getInstance().storageService.getConversationByJid(jid)
                // A chat not yet stored is built here as a single chat. This method does not save
                // it.
                if (conversation == null) {
                    conversation = Conversation()
                    conversation.isGroup = isGroup
                    conversation.createSingleChat(jid)
                    if (displayNumber != null) conversation.displayNumber = displayNumber
                    if (displayName != null) conversation.displayName = displayName
                }
            }
            openConversation(conversation, activity, containerId, null, scrollToEnd, false)
        }

        /**
         * Puts the chat screen for the conversation into the activity's container; without an
         * activity, EmptyActivity is started and opens it.
         */
        @JvmStatic
        @Synchronized
        fun openConversation(conversation: Conversation?, activity: FragmentActivity?, containerId: Int?, messageId: Long?, scrollToEnd: Boolean, fromShortcut: Boolean) {
            // Without an activity or container, the chat is handed to EmptyActivity through
            // ConversationHolder.conversation. current, replyMessage and the screen reference stay
            // as they were.
            if (activity == null || containerId == null) {
                ConversationHolder.conversation = conversation
                // EmptyActivity hosts a chat on its own; named by class until the home screens compile.
                val intent = Intent().setClassName(MainApplication.getMainContext(), "com.zalrebex.zangi.screens.EmptyActivity")
                // Required because the activity is started from the application context, not from
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                MainApplication.getMainContext().startActivity(intent)
                return
            }
            current = conversation
            // A reply picked in another chat does not carry over.
            replyMessage = null
            activityRef = WeakReference(activity)
            val fragment = ChatFragment()
            fragment.scrollToMessageId = messageId
            // The reference is set before the commit, which runs later. Until the fragment is
            // attached, isScreenClosed() stays true and isActive() stays false. State loss is
            // allowed, so opening after onSaveInstanceState does not throw.
            chatFragmentRef = WeakReference(fragment)
            activity.supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, ChatFragment::class.java.simpleName)
                    .commitAllowingStateLoss()
        }
    }
}
