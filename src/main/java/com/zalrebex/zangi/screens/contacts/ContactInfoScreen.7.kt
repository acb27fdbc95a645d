package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.mute.MuteItem
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.contactinfo.presenter.ContactInfoLoader
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ContactInfoAdapterHelper, ContactInfoFragment, AlertScreen.AlertScreenDelegate {
    private var showAllNumbers = true
    private var blockEnabled = true

    private val isAvailable: Boolean = false

    private var blockReceiver: BroadcastReceiver? = null

    private var contact: ZangiContact? = null
    private var recentContact: RecentChat? = null
    private var avatarLoaded = false

    private var contactModel: ChatInfo? = null
    private var presenter: ContactInfoLoader = ContactInfoLoader(this)

    private fun resetViewVisibility() {

        avatarLoaded = false
        actionLayout?.let { DensityUtils.hideView(it) }
        callIcon?.let { DensityUtils.hideView(it) }
        addressLayout?.let { DensityUtils.hideView(it) }
        callRowView?.let { DensityUtils.hideView(it) }
        blockLayout?.let { DensityUtils.hideView(it) }
        messageRowView?.let { DensityUtils.hideView(it) }
        favoriteLayout?.let { DensityUtils.hideView(it) }

        blockDivider?.let { DensityUtils.hideView(it) }
        chatBgLayout?.let { DensityUtils.hideView(it) }
        addFavoritesDivider?.let { DensityUtils.hideView(it) }
        callButtonsLayout?.let { DensityUtils.hideView(it) }
        favoriteView?.let { DensityUtils.hideView(it) }
        callButtonsLayout?.let { DensityUtils.hideView(it) }
        favoriteView?.let { DensityUtils.hideView(it) }
        addContactLayout?.let { DensityUtils.showView(it) }
        avatarView?.let { DensityUtils.showView(it) }
        blockContainerLayout?.let { DensityUtils.showView(it) }
        blockContainer?.let { DensityUtils.showView(it) }
    }

    private fun registerListeners() {
        if (blockReceiver == null) {
            blockReceiver = ContactsChangeReceiver(this)
        }
        if (avatarReceiver == null) {
            avatarReceiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    onUpdateIntent(intent)
                }
            }
        }
        Notifications.addObserver(this, Notifications.NotificationId.UPDATE_RECENT_ITEM) {
            if(recentContact != null) {
                if (recentContact?.getKey() != null) {
                    val recentChats = recentService.getRecentChats(false)
                    val listSize = recentChats.size
                    val recentGroupListSize = recentGroupList?.size
                    // only refresh when the group list still has the same shape
                    if (listSize == recentGroupListSize) {
                        val position = ContactManager.ContactManagerInstance.recentGroupPosition
                        // The group position comes from ContactManager, not from this screen, so
                        // it is looked up fresh on each update; with equal list sizes it indexes
                        // within the current recentChats.
                        if (position != null) {
                            // Indexing the fresh list by a stored position assumes the order
                            // matches the group list; the size check above is the only guard
                            // against a shifted list.
                            val recentChat = recentChats[position]
                            val items = recentChat.getItems()
                            recentContact?.setItems(items)
                            // Visibility is reset before the adapter update so rows hidden for the
                            // old items do not stay shown for the new ones.
                            resetViewVisibility()
                            recentInfoAdapter?.update(recentItems)
                        }
                    }
                }
            }
        }

        Notifications.addObserver(this, Notifications.NotificationId.MUTE_CHANGED) {
            val intent = it as Intent
            // The cast throws if the broadcast carries no mute type, so senders of MUTE_CHANGED
            // must always include this extra.
            val muteType = intent.getSerializableExtra("com.example.messenger.MUTE_CHANGED_TYPE") as MuteItem.MuteType
            // A missing till value reads as 0.
            val till = intent.getLongExtra("com.example.messenger.MUTE_CHANGED_TILL_WHEN", 0L)
            val findNameView = blockLayout?.let { findNameView(it) }
            updateMuteState(muteType, till, findNameView,true)
        }

        Notifications.addObserver(this, Notifications.NotificationId.CONTACT_LIST_CHANGED) {
            // The cached avatar is dropped first so a deleted or changed contact does not keep
            // showing the old picture.
            avatarBitmap = null
            ContactManager.ContactManagerInstance.setAvatar(null)
            val intent = it as Intent
            // -1 marks a missing user id; lookup then yields no contact and the deleted path below
            // runs.
            val userId = intent.getLongExtra("deleteUser", -1L)
            val contact = ContactManager.ContactManagerInstance.getContactById(userId)
            if (contact != null) {
                // Set on both branches so the reload that follows is treated as a pending add.
                addContactPending = true
                showContactInfo(contact, contactModel, recentContact, recentGroupList, true)
                ContactManager.ContactManagerInstance.updateContact(contact)
            } else {
                addContactPending = true
                presenter.reloadDeleted(fromBroadcast = true, callError = true)
            }
        }

        // Receivers are registered off the main thread; if the fragment has already lost its
        // activity, nothing is registered and unregisterListeners later finds the receivers still
        // non-null but skips them only when activity is null too.
        Thread {
            val context = activity ?: return@Thread
            val filter = IntentFilter("com.example.messenger.updateContactListUI")
            filter.addAction("com.example.messenger.updateContactAfterNativeChange")
            filter.addAction("com.example.messenger.UPDATE_SINGLE_CONTACT_AVATAR")
            context.registerReceiver(blockReceiver, filter)
            context.registerReceiver(messageReceiver, IntentFilter("com.example.messenger.INST_MESSAGES_RECEIVED"))
            // The avatar receiver listens for recent-list updates only when all numbers are shown.
            if (showAllNumbers) {
                context.registerReceiver(avatarReceiver, IntentFilter("com.example.messenger.UPDATE_RECENT_LIST_UI_KEY"))
            }
        }.start()
    }

    fun onUpdateIntent(intent: Intent) {
        // With nothing to display there is no contact to reload, so the screen closes instead.
        if(contact == null && recentContact == null && contactModel == null){
            goBack()
            return
        }
        addContactPending = true
        val action = intent.action
        // Only the single-avatar broadcast names a number; every other action leaves it null,
        // which matches a null key below and so still reloads when the compared value is null.
        val number = if (action == "com.example.messenger.UPDATE_SINGLE_CONTACT_AVATAR") {
            intent.getStringExtra("com.example.messenger.PROFILE_PICTURE_USER_NUMBER")
        } else {
            null
        }

        // reload when the changed picture belongs to the shown contact, recent chat or model
        if (contact != null) {
            // Numbers are compared without "+", so "+37411" and "37411" count as the same contact.
            val ppUriSuffix = contact?.getPpUriSuffix()?.replace("+", "")
            if (number == ppUriSuffix) {
                presenter.reload(true)
                return
            }
        }
        if (recentContact != null) {
            val recentKey = recentContact?.getKey()?.replace("+", "")
            if (number == recentKey) {
                presenter.reload(true)
                return
            }
        }
        if (contactModel != null) {
            val modelNumber = contactModel?.getNumber()?.replace("+", "")
            if (number == modelNumber) {
                presenter.reload(true)
                return
            }
        }
        // A broadcast for some other number still reloads when a full contact is shown, since the
        // contact-list actions carry no number.
        if(contact != null){
            presenter.reload(true)
        }
    }

    private fun unregisterListeners() {
        // Without an activity nothing is unregistered and the observers stay attached.
        val context = activity ?: return
        blockReceiver?.let {
            context.unregisterReceiver(it)
            blockReceiver = null
        }
        avatarReceiver?.let {
            context.unregisterReceiver(it)
            avatarReceiver = null
        }
        Notifications.removeAll(this)
    }

    private fun setAvatarImage(setFullScreenMode: Boolean, imgBmp: Bitmap?) {
        // A null bitmap leaves the current image and layout untouched.
        imgBmp?.apply {
            if(setFullScreenMode) {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER_CROP
                rootView?.apply {
                    DensityUtils.showView(this)
                }
                avatarShadow?.apply {
                    DensityUtils.showView(this)
                }
            }else {
                avatarImage?.scaleType = ImageView.ScaleType.CENTER
                rootView?.apply {
                    DensityUtils.hideView(this)
                }
                avatarShadow?.apply {
                    DensityUtils.hideView(this)
                }
            }

            // The bitmap is set through the main handler because this may be called from a loader
            // thread; scale type and visibility above are applied immediately.
            MainApplication.getMainHandler().post {
                avatarImage?.setImageBitmap(this)
            }
        }
    }

    private fun setStatusText(onlineStatus: Int, lastOnlineTime: Long) {
        val context = context ?: return
        // 0 is offline with a last-seen time, 1 is online, 2 and others show no text.
        val text = when(onlineStatus){
            0 -> {
                val calendar = GregorianCalendar()
                // -1 means the last online time is unknown; any other value is seconds ago, so 90
                // becomes a moment 90000 ms before now.
                if(lastOnlineTime != -1L){
                    calendar!!.time = Date(System.currentTimeMillis() - lastOnlineTime * 1000)
                    TimeFormatter.formatLastOnline(context, calendar!!, false)
                }else{
                    ""
                }
            }
            1 -> {
                context.resources.getString(R.string.online)
            }
            2 -> {
                ""
            }
            else -> ""
        }
        // only replaces a status that is already shown
        if(text.isNotEmpty() && !statusText?.text.isNullOrEmpty()){
            if(statusText?.text != text) {
                statusText?.text = text
            }
        }
    }

    private var numberPairs: ArrayList<Pair<String, String>>? = null
    private fun loadNumberEmailPairs(o: Any?) {
        if (o is ZangiContact) {
            numberPairs = arrayListOf()
            // Entries without a number are skipped, so the pair list can be shorter than the
            // contact's numbers.
            for (item in o.numbers) {
                val number = item.getNumber()
                if (number != null) {
                    numberPairs?.add(Pair(item.getNumber(), item.getEmail()))
                }
            }
        }
    }

    private var avatarShadow: View? = null
    private var statusText: SimpleTextView? = null
    private var rootView: View? = null
    private var avatarReceiver: BroadcastReceiver? = null
    private var avatarView: View? = null
    private var inviteButton: Button? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var videoButton: Button? = null
    private var addContactLayout: LinearLayout? = null
    private var blockContainerLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var callButtonsLayout: LinearLayout? = null
    private var addFavoritesDivider: View? = null
    private var blockDivider: View? = null
    private var favoriteView: View? = null
    private var addressRowView: View? = null
    private var callRowView: View? = null
    private var messageRowView: View? = null
    private var avatarImage: ImageView? = null
    private var blockContainer: View? = null
    private var addressLayout: LinearLayout? = null
    private var callIcon: View? = null
    private var blockLayout: LinearLayout? = null
    private var chatBgLayout: LinearLayout? = null

    private var headerLayout2: LinearLayout? = null
    private var actionBar: RelativeLayout? = null

    private fun setAvatarVisible(fromProfile: Boolean) {
        setCallButtonsEnabled(fromProfile)
        if (hasPhoneNumberWithoutEmail()) {
            // A number with no email keeps calling possible even when setCallButtonsEnabled turned
            // it off.
            callButton?.isEnabled = true
        }
        // Invite is enabled only for a single number, no own email, and at least one number
        // without email.
        inviteButton?.isEnabled = !(!hasSingleNumberOnly() || Identity.instance.hasEmail() || !hasNumberWithoutEmail())
    }

    private var optionsMenu: Menu? = null

    private var addContactPending: Boolean = false
    private fun hasNumberWithoutEmail(): Boolean {
        // Checks the contact's numbers first, then the model's; either having one number without
        // email is enough.
        var withoutEmail = contact?.numbers?.firstOrNull {
            !it.isHaveEmail()
        }
        return withoutEmail != null || contactModel?.getNumbers()
            ?.firstOrNull {
                !it.isHaveEmail()
            } != null
    }

    companion object {

        /**
         * Starts empty so readers must check get() for null before use.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }
}
