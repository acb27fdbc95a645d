package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.material.appbar.AppBarLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.contactinfo.presenter.ContactInfoLoader
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {
    private var rootView: View? = null
    private var headerLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var headerLayout2: LinearLayout? = null
    private var favoriteView: View? = null
    private var favoriteLayout: LinearLayout? = null

    private var chatBgLayout: LinearLayout? = null
    private var callButtonsLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var actionBar: RelativeLayout? = null
    private var recentItems: ArrayList<RecentItem>? = null
    private var blockContainer: View? = null
    private var addFavoritesDivider: View? = null
    private var rootLayout: RelativeLayout? = null
    private var coordinatorLayout: androidx.coordinatorlayout.widget.CoordinatorLayout? = null
    private var appBarLayout: com.google.android.material.appbar.AppBarLayout? = null

    private var headerLayout3: LinearLayout? = null
    private var nameTextView: SimpleTextView? = null
    private var statusText: SimpleTextView? = null
    private var actionButtonsLayout: LinearLayout? = null
    private var messageRowView: View? = null
    private var callRowView: View? = null
    private var addressRowView: View? = null
    private var actionRowView: View? = null
    private var emptyMessage: View? = null
    private var recentContact: RecentChat? = null
    private var recentContacts: List<RecentChat>? = null

    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var actionButton: Button? = null
    private var scale: Float? = null
    private var callIcon: View? = null
    private var avatarImage: ImageView? = null

    private var alertDialog: AlertDialog? = null
    private var avatarLoaded: Boolean = false
    private var active: Boolean = false

    private var listView: ListView? = null

    private var adapter: InfoNumberAdapter? = null

    private var numberPairs: ArrayList<kotlin.Pair<String, String>>? = null
    private var dividerView: View? = null

    private var displayName: String? = null
    private var videoButton: Button? = null
    private val className: String = ContactInfoScreen::class.java.canonicalName
    private var blockReceiver: BroadcastReceiver? = null
    private var avatarReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var registered: Boolean = false
    private var messageLayout: LinearLayout? = null
    private var toolbar: androidx.appcompat.widget.Toolbar? = null
    private var avatarSize3: Int? = null
    private var scrollView: NestedScrollView? = null
    private var actionLayout: LinearLayout? = null

    private var numberList: ArrayList<String>? = null
    private var contactImageHeight = 0
    private var collapsedOffset: Int = 0
    private var collapsingOffsetEnd: Float = 0.toFloat()
    private var collapsedScale: Float = 0.toFloat()

    private var blockNumber: ZangiBlockNumber? = null
    private var addContactPending = false
    private var cardHeight = 0
    private var bottomMargin: Int = 0
    private var textSizeSmall: Float = 0.toFloat()
    private var blockEnabled = true

    private lateinit var isRtl: Lazy<Boolean>
    private lateinit var columnCount: Lazy<Int>
    private lateinit var contentWidth: Lazy<Int>
    private lateinit var dateFormatLazy: Lazy<*>
    private lateinit var adapterLazy: Lazy<*>
    private lateinit var observer: Lazy<*>
    private lateinit var iconSize: Lazy<Int>
    private lateinit var iconMargin: Lazy<Int>
    private lateinit var avatarSize: Lazy<Int>
    private lateinit var avatarMargin: Lazy<Int>
    private lateinit var buttonWidth: Lazy<Int>
    private lateinit var buttonHeight: Lazy<Int>
    private var dividerView2: View? = null
    private var contactModel: ChatInfo? = null
    private var contact: ZangiContact? = null
    private var callLayout2: LinearLayout? = null
    private var conversation: Conversation? = null

    private var avatarBitmap2: Bitmap? = null
    private var contactInfoLoader: ContactInfoLoader? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen is not shown for the conversation with this number
        if (this.conversation != null && this.conversation!!.getConversationJid() != null && this.conversation!!.getConversationJid()!!.contains("15550100199")) {
            var ac = this.getActivity()
            if (ac != null)
                ac.finish()
        }

        // The avatar is loaded once, off the main thread, and only while no bitmap is held yet;
        // contact takes precedence over recentContact, which takes precedence over contactModel,
        // and the first non-null source is the only one used.
        if (avatarBitmap2 == null) Thread(Runnable {
            val context = getContext()
            if (context != null) {
                if (contact != null) {
                    val res = ContactManager.loadContactAvatar(contact, "", getColumnCount(), getMaxLines(), context)
                    // A null result from the loader throws here on the background thread; a null
                    // flag becomes false and a null name becomes an empty string.
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                } else if (recentContact != null) {
                    // The recent key is passed with its plus sign stripped against the current zip
                    // code, so it matches the form the loader is given for stored numbers.
                    val res = ContactManager.loadRecentAvatar(recentContact, PhoneUtils.stripPlusSign(recentContact?.getKey(), PhoneUtils.getZipCode(), false), getColumnCount(), getMaxLines(), context)
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                } else if (contactModel != null) {

                    val res = ContactManager.loadChatAvatar(contactModel, if(contactModel != null) contactModel!!.getNumber() else null, getColumnCount(), getMaxLines(), context)
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                }
                // Results are posted back to the main looper because views may only be touched
                // there; nothing is posted once the fragment has no activity.
                activity?.let {
                    Handler(Looper.getMainLooper()).post {
                        // The fragment may have become inactive while the load ran, so the image
                        // is set only if it is still active and a bitmap was actually produced.
                        if (active && avatarBitmap2 != null) {
                            setAvatarImage(blockEnabled, avatarBitmap2)
                        }
                    }
                }
            }
        }).start()
    }

    /**
     * Stops at the first number found in the block list and leaves blockNumber holding that entry;
     * with no contact or no numbers the result is false and blockNumber is left as it was.
     */
    private fun isNumberBlocked(): Boolean {
        val zipCode = PhoneUtils.getZipCode()
        contact?.let { nonNulContact ->
            val numbers = nonNulContact.numbers
            if (numbers != null && numbers.isNotEmpty()) {
                for (iter in numbers) {
                    // Numbers are normalized the same way as elsewhere before lookup, so a stored
                    // "+" prefix does not hide a block entry.
                    val number = PhoneUtils.stripPlusSign(iter.number, zipCode, false)
                    blockNumber = engine.blockService.getBlockNumber(number)
                    if (blockNumber != null) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * True only when some number both lacks an email and counts as a short number; a missing
     * contact or number list gives false.
     */
    private fun hasPhoneNumberWithoutEmail(): Boolean {
        contact?.let { nonNulContact ->
            val numbers = nonNulContact.numbers
            if (numbers != null) {
                for (iter in numbers) {
                    if (!iter.isHaveEmail && PhoneUtils.isShortNumber(iter.number)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * contactModel is checked before contact; when both are null the answer is false, as it is for
     * an empty list.
     */
    private fun hasSingleNumberOnly(): Boolean {
        val list: List<ZangiNumber>?
        if(contactModel != null){
            list = contactModel!!.getNumbers()
        }else {
            val nonNullContact = contact ?: return false
            list = nonNullContact.numbers
        }

        if (list != null) {
            if (list.isEmpty()) {
                return false
            } else if (list.size == 1) {
                // With one entry, true when it has an email plus a non-empty short number, or no
                // email and a number that is not short.
                return !TextUtils.isEmpty(list[0].email) && !TextUtils.isEmpty(list[0].number) && PhoneUtils.isShortNumber(list[0].number)
                        || TextUtils.isEmpty(list[0].email) && !PhoneUtils.isShortNumber(list[0].number)
            } else if (list.size > 1) {
                // Entries with neither a number nor an email are dropped before counting, so blank
                // rows do not turn a single number into several.
                val filteredList = list.filter { !(TextUtils.isEmpty(it.number) && TextUtils.isEmpty(it.email)) }

                if (filteredList.isEmpty()) {
                    return false
                } else if (filteredList.size == 1) {
                    return PhoneUtils.isShortNumber(filteredList[0].number)
                            || TextUtils.isEmpty(filteredList[0].email) && !PhoneUtils.isShortNumber(filteredList[0].number) && !TextUtils.isEmpty(list[0].number)
                } else {
                    // With two or more remaining entries, any non-empty number that is not short
                    // gives true, whether or not an email is present; only when none qualifies
                    // does the method fall through to false.
                    for (item in filteredList) {
                        if (TextUtils.isEmpty(item.email) && !TextUtils.isEmpty(item.number) && !PhoneUtils.isShortNumber(item.number)){
                            return true
                        }else if(!TextUtils.isEmpty(item.number) && !PhoneUtils.isShortNumber(item.number)){
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Held weakly so this static slot does not keep a destroyed fragment alive; callers get
         * null after it is collected, and it starts out empty.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }

    fun getConversation(): Conversation? {
        return conversation
    }

    private fun getContact():ZangiContact{
        return resolveContact()
    }

}
