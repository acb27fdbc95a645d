package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.mute.MuteItem
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCallType
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.hideView
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.showView
import com.zalrebex.zangi.utils.TimeFormatter
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {

    private var rootLayout: RelativeLayout? = null
    private var contact: ZangiContact? = null
    private var contactModel: ChatInfo? = null
    private var notInContactsText: TextView? = null
    private var favoriteLayout: LinearLayout? = null
    private var callButtonsLayout: LinearLayout? = null
    private var favoriteView: View? = null
    private var headerLayout2: LinearLayout? = null
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var adapter: InfoNumberAdapter? = null
    private var recentItems: ArrayList<RecentItem>? = null
    private var listView: ListView? = null
    private var numberPairs: ArrayList<Pair<String, String>>? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var avatarSize3: Int? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var recentContact: RecentChat? = null
    private var contact2: ZangiContact? = null
    private var conversation: Conversation? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var rootView: View? = null
    private var avatarLoaded: Boolean = false
    private var infoTextView: TextView? = null
    private var emptyMessage: View? = null
    private var avatarBitmap2: Bitmap? = null
    private var blockEnabled: Boolean = true

    private var active: Boolean = false
    private var addContactPending: Boolean = false
    private var blockContainer: View? = null
    private var blockDivider: View? = null

    override fun showContactInfo(contact: ZangiContact?, contactModel: ChatInfo?, recentContact: RecentChat?, recentContacts: List<RecentChat>?, firstMode: Boolean) {
        if (activity == null && !isAdded) return
        // Updates arriving while the screen is inactive are dropped entirely; nothing is queued
        // for later.
        if (!active) return
        // At least one of contact, contactModel or recentContact must be non-null, otherwise the
        // call leaves every field and view unchanged.
        if (contact != null || contactModel != null || recentContact != null) {
            this.contact = contact
            this.recentContact = recentContact
            this.contactModel = contactModel
            // A pending add-contact discards the previous contact2 and resets state before the new
            // contact is bound, so stale data from before the add is not shown.
            if (addContactPending) {
                contact2 = null
                resetContactState()
                addContactPending = false
            }
            this.notInContactsText?.visibility = if (getContact() == null) View.VISIBLE else View.GONE
            // Binding order matters: a recent group with no contact binds the group first and then
            // the contact views, a bare group model binds only the group, and everything else
            // binds as a contact.
            if (this.contact == null && this.recentContact != null) {
                bindRecentGroup()
                bindContact()
            } else if (this.contact == null && this.contactModel != null) {
                bindGroup()
            } else {
                bindContact()
            }
            // Recent call rows are rebuilt only after the avatar has loaded; until then the list,
            // empty message and info text stay hidden.
            if (avatarLoaded) {
                collectRecentItems()
                this.recentInfoAdapter?.update(this.recentItems)
                val items = recentItems
                // The views are shown and the last-update date is set only when there are items
                // and recentContact is non-null. With items but no recentContact, the views keep
                // whatever visibility they had.
                if (items != null && items.isNotEmpty()) {
                    val rc = recentContact
                    if (rc != null) {
                        infoTextView?.let { showView(it) }
                        emptyMessage?.let { showView(it) }
                        listView?.let { showView(it) }
                        rc.let { rc ->
                            this.infoTextView?.text = TimeFormatter.formatLongDate(rc.lastUpdate)
                        }
                    }
                 } else {
                    infoTextView?.let { hideView(it) }
                    emptyMessage?.let { hideView(it) }
                    listView?.let { hideView(it) }
                }
            } else {
                listView?.let { hideView(it) }
                emptyMessage?.let { hideView(it) }
                infoTextView?.let { hideView(it) }
            }

            // Runs on the shared executor so that the per-number sync calls and sleeps stay off
            // the UI thread.
            MainApplication.getExecutor().submit(Runnable {
                val con = getContact()
                if (con != null) {
                    PhoneUtils.getZipCode()
                    val cuntreMyNumber = PhoneUtils.getDisplayName()
                    val numbers = getContact()?.numbers

                    if (numbers != null) {
                        for (number in numbers) {
                            // Numbers with a null or empty full number are skipped without a
                            // pause. The sleep runs for every non-empty number, including the
                            // user's own number, which is not synced.
                            if (number.getFullNumber() != null && !number.getFullNumber().equals("")) {
                                if (!TextUtils.isEmpty(number.getFullNumber()) && !number.getFullNumber().equals(
                                        cuntreMyNumber
                                    )) {
                                    Engine.getInstance().getServicesK()
                                        .syncContact(number.getFullNumber())
                                }
                                // Spread the sync requests out over time
                                Thread.sleep(500)
                            }
                        }
                    }
                }
            })

            // The stored conversation wins. Otherwise a lookup is made by the normalized
            // recent-contact text, and an empty normalized value means no conversation.
            val conv = conversation ?: if (!TextUtils.isEmpty(
                    PhoneUtils.normalizeNumber(
                        recentContact?.getText()
                    )
                )
            ) {
                ChatDataService.getInstance().findConversation(
                    PhoneUtils.normalizeNumber(
                        recentContact?.getText()
                    ) ?: ""
                )
            } else {
                null
            }

            if (conv != null) {
                val muteRef = Ref.ObjectRef<MuteItem?>()
                val capturedConv = conv
                // The mute item is read off the main thread, and the result is applied back on the
                // UI thread. If the fragment has lost its activity by then, the update is silently
                // dropped.
                Thread {
                    muteRef.element = conversationService().getMuteItem(capturedConv)
                    activity?.runOnUiThread {
                        // A null mute item leaves the mute state untouched.
                        val m = muteRef.element ?: return@runOnUiThread
                        applyMuteState(m.type, m.id, header?.let { findNameView(it) }, true)
                    }
                }.start()
                val contact = ContactManager.getContactByJid(conv.conversationJid)
                if (contact != null) {
                    val itemList = ArrayList<InfoNumberItemSource>()
                    for (number in contact.numbers) {
                        // A number counts as short when it is a Zangi number, or otherwise when
                        // PhoneUtils classifies its digits as short.
                        var isShortNumber = number.isZangi
                        if (!isShortNumber) {
                            isShortNumber = PhoneUtils.isShortNumber(number.number)
                        }
                        // Marks the entry whose full number equals the conversation JID, so the
                        // row for the current chat can be distinguished.
                        val isCurrentJid =
                            if (number.fullNumber == conv.conversationJid) true else false
                        // Entries with neither a number nor an email are left out of the list.
                        if (!TextUtils.isEmpty(number.number) || !TextUtils.isEmpty(number.email)) {
                            itemList.add(
                                InfoNumberItemSource(
                                number.number,
                                    number.email,
                                    number.label,
                                    getStatusText(number),
                                    isShortNumber,
                                    number.isFavorite,
                                    number,
                                    isCurrentJid
                            )
                            )
                        }
                    }

                    adapter?.setItems(itemList)
                } else {
                    val zangiContactNum = ZangiEngine.getInstance().getServicesR()
                        .getContactNumber(conv.conversationJid)
                    // With no contact and no stored number, a single row is built from the JID
                    // with a leading "+", flagged as short and as the current JID.
                    if (zangiContactNum == null) {
                        adapter?.setItem(
                            InfoNumberItemSource(
                                "+" + conv.conversationJid,
                                conv.getDisplayEmail(),
                            null,
                            null,
                            true,
                            false,
                            null,
                            true
                        )
                        )
                    } else {
                        var isShortNumber = zangiContactNum.isZangi
                        if (!isShortNumber) {
                            isShortNumber = PhoneUtils.isShortNumber(zangiContactNum.number)
                        }

                        // An empty email is filled first from the conversation's display email,
                        // then from the recent contact's description, and finally with "". This
                        // mutates the stored number object.
                        if (TextUtils.isEmpty(zangiContactNum.getEmail())) {
                            zangiContactNum.setEmail(
                                if (!TextUtils.isEmpty(conv.getDisplayEmail())) conv.getDisplayEmail() else if (!TextUtils.isEmpty(
                                        recentContact?.getDescription()
                                    )
                                ) recentContact?.getDescription() else ""
                            )
                        }

                        adapter?.setItem(
                            InfoNumberItemSource(
                            "+" + conv.conversationJid,
                            zangiContactNum.getEmail(),
                            zangiContactNum.getLabel(),
                            getStatusText(zangiContactNum),
                            isShortNumber,
                            zangiContactNum.isFavorite,
                            zangiContactNum,
                            true
                        )
                        )
                    }
                }

                // Call buttons and the favorite toggle are shown only when a conversation exists.
                callButtonsLayout?.let { showView(it) }
                favoriteView?.let { showView(it) }
            } else {
                callButtonsLayout?.let { hideView(it) }
                favoriteView?.let { hideView(it) }
            }

            if (this.contact != null) {
                if (firstMode) {
                    // In first mode the avatar is fetched on a background thread and then posted
                    // to the main looper. If the contact is null, setAvatarImage is called
                    // directly from this background thread with the cached bitmap.
                    Thread {
                        val con = getContact()
                        if (con != null) {
                            val myContext = getContext() ?: MainApplication.getAppContext()
                            val bitmapPair = ContactManager.fetchAvatar(getContact(), "", getAvatarSize(), getAvatarHeight(), myContext!!)

                            this.avatarBitmap2 = bitmapPair.first
                            // A null second value from fetchAvatar is treated as false for
                            // blockEnabled.
                            this.blockEnabled = bitmapPair.second ?: false

                            Handler(Looper.getMainLooper()).post {
                                setAvatarImage(blockEnabled, this.avatarBitmap2)
                            }
                        } else {
                            setAvatarImage(blockEnabled, this.avatarBitmap2)
                        }
                    }.start()
                } else {
                    setAvatarImage(blockEnabled, this.avatarBitmap2)
                }
                // The status view is held weakly so the task does not keep the header alive after
                // the screen is gone.
                ContactLoadTask(WeakReference(headerLayout2?.let { findStatusView(it) })).execute(contact)
            }
        }
    }

    /**
     * Rebuilds recentItems from the recent contact's items, keeping only outgoing, canceled,
     * Zangi-out, incoming, missed and callback calls. If recentItems is null, nothing is
     * collected.
     */
    private fun collectRecentItems() {
        this.recentContact?.let { rc ->
            this.recentItems?.clear()
            val itemsIterator = rc.getItems().iterator()
            while (itemsIterator.hasNext()) {
                val item = itemsIterator.next()
                // An outgoing call with an end time of 0 never connected, so it is relabeled as
                // canceled. This changes the item in place.
                if (item.getEndTime() == 0L && item.getType() == RecentCallType.OUTGOING) {
                    item.setType(RecentCallType.CANCELED)
                }
                if (item.getType() == RecentCallType.OUTGOING ||
                    item.getType() == RecentCallType.CANCELED ||
                    item.getType() == RecentCallType.ZANGI_OUT
                ) {
                    this.recentItems?.add(item)
                } else if (item.getType() == RecentCallType.INCOMING ||
                    item.getType() == RecentCallType.MISSED ||
                    item.getType() == RecentCallType.CALLBACK
                ) {
                    this.recentItems?.add(item)
                }
            }
        }
    }

    companion object {
        /** Weak reference to a ContactInfoScreen instance. */
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }
}
