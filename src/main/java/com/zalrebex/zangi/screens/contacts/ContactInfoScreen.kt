package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.contactinfo.presenter.ContactInfoLoader
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertListener {
    private var avatarView: View? = null
    private var blockContainer: View? = null
    private var addressRowView: View? = null
    private var addFavoritesDivider: View? = null
    private var callIcon: View? = null
    private var messageRowView: View? = null
    private var callRowView: View? = null
    private var favoriteView: View? = null
    private var blockDivider: View? = null

    private var actionBar: RelativeLayout? = null

    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var videoButton: Button? = null
    private var inviteButton: Button? = null

    private var headerLayout: LinearLayout? = null
    private var actionButtonsLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var infoLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var callButtonsLayout: LinearLayout? = null
    private var chatBgLayout: LinearLayout? = null
    private var headerLayout2: LinearLayout? = null
    private var addressLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null

    private var alertDialog: AlertDialog? = null
    private var notInContactsText: TextView? = null
    private var avatarBitmap: Bitmap? = null

    private var addContactPending = false

    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var adapter: InfoNumberAdapter? = null
    private var listView: ListView? = null

    private var numbersRecyclerView: RecyclerView? = null
    private var numberPairs: ArrayList<Pair<String, String>>? = null
    private var recentItems: ArrayList<RecentItem>? = null

    private var avatarSize3: Int? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var avatarReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var optionsMenu: Menu? = null

    private var active = false

    private var refreshPending = false

    private var progressBar: ProgressBar? = null
    private var rootLayout: RelativeLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var avatarImage: ImageView? = null
    private var rootView: View? = null
    private var avatarShadow: View? = null
    private var toolbar: Toolbar? = null
    private var headerLayout3: LinearLayout? = null
    private var nameTextView: SimpleTextView? = null
    private var statusText: SimpleTextView? = null
    private var scrollView: NestedScrollView? = null
    private var infoTextView: TextView? = null
    private var emptyMessage: View? = null
    private var dividerView: View? = null

    private val className = ContactInfoScreen::class.java.canonicalName

    private var showAllNumbers = true
    private var blockEnabled = true

    /**
     * layoutDirection exists only from Jelly Bean MR1, so older devices are always treated as
     * left-to-right.
     */
    private val isRTL: Boolean by lazy {
        var result = false
        val configuration: Configuration = this.resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                result = true
            }
        }
        result
    }

    // The contact image is square, so its height is the screen width.
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val metrics = DisplayMetrics()
        // Needs an attached activity on first read; reading this before attach or after detach
        // throws.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }

    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy { CONTACT_IMAGE_HEIGHT - padding }

    private val TOOLBAR_HEIGHT: Float by lazy {
        ViewUtils.getDensity(context)
    }

    /**
     * Lazily fixed on first read, so topInset and bottomInset must already hold their final values
     * by then; later inset changes are not picked up.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        // From Lollipop on the bottom inset is subtracted as well as the top one, so the offset
        // ends above both system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (CONTACT_IMAGE_HEIGHT.toFloat() - this.topInset - this.bottomInset).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - this.topInset).toInt()
        }
    }

    /**
     * Width, height, x and y of the status view are captured once; if read before layout they stay
     * 0 for the life of the fragment.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy {
        (statusTextView?.height ?: 0).toFloat()
    }

    private val TEXT_VIEW_WIDTH: Float by lazy {
        (statusTextView?.width ?: 0).toFloat()
    }

    private val TEXT_VIEW_X: Float by lazy {
        statusTextView?.x ?: 0f
    }

    private val TEXT_VIEW_Y: Float by lazy {
        statusTextView?.y ?: 0f
    }

    /**
     * Also captured once, so a later change to addressLayout's position is not reflected.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        addressLayout?.y ?: 0f
    }

    private val COLL_BOTTOM_LENGTH: Int by lazy {
        // Capped at 100dp: (screen width - 32dp) / 4, e.g. a 1080px-wide screen at density 3 gives
        // (1080 - 96) / 4 = 246px, above 300px? No, so 246px is used; wider screens stop at 100dp.
        if ((CONTACT_IMAGE_HEIGHT - DensityUtils.dpToPx(32)) / 4 > DensityUtils.dpToPx(100)) {
            DensityUtils.dpToPx(100)
        } else {
            (CONTACT_IMAGE_HEIGHT - DensityUtils.dpToPx(32)) / 4
        }
    }

    private val STATUS_BAR_HEIGHT: Int by lazy {
        // Looked up by name from the framework; when the resource is absent the id is 0 and the
        // height falls back to 0.
        val resourceId: Int = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
    }

    private val contactImageHeight = DensityUtils.dpToPx(30)
    private val collapsedOffset = DensityUtils.dpToPx(56)

    private val collapsingOffsetEnd = 24f
    private val collapsedScale = 17f
    private val collBottomLength = 13

    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }

    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }

    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    /**
     * Same inset rule as COLLAPSING_TOOLAR_OFFSET_START, so the two stay consistent: full toolbar
     * height is the image height minus this offset.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this@ContactInfoScreen.topInset + this@ContactInfoScreen.bottomInset
        } else {
            this@ContactInfoScreen.topInset
        }
    }

    private val cardHeight = (DensityUtils.dpToPx(227))


    private val bottomMargin = DensityUtils.dpToPx(18)
    private val textSizeSmall = DensityUtils.dpToPx(9.8f)

    private val animationDuration = 300L

    private var displayName = ""

    private val dividerHeight: Int by lazy {
        DensityUtils.dpToPx(1)
    }

    private val isAvailable: Boolean

    private var numberList: ArrayList<String>
    private var contact: ZangiContact?
    private var recentContact: RecentChat?
    private var conversation: Conversation?
    private var avatarLoaded: Boolean
    private var contactModel: ChatInfo?
    private var avatarBitmap2: Bitmap? = null
    private var presenter: ContactInfoLoader? = null
    private var contact2: ZangiContact? = null
    private var recentContacts: List<RecentChat>? = null
    private var isCollapsed = false
    private var scale: Float? = null

    /**
     * Enabled state maps to the call button color, disabled to gray; the order of states and
     * colors must match index for index.
     */
    private val colorStateList: ColorStateList by lazy {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled))
        // With no context the colors array is null, so this must first be read while the fragment
        // is attached.
        val colors = context?.let {
            intArrayOf(
                ContextCompat.getColor(it, R.color.contact_info_call_button_color),
                ContextCompat.getColor(it, R.color.color_gray))
        }
        ColorStateList(states, colors)
    }

    companion object {

        /**
         * Weak so the static slot does not keep a destroyed screen alive; get() may return null at
         * any time.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    /**
     * All contact state is copied from ContactManager when the fragment is constructed, so a
     * screen restored later by the system sees whatever the manager holds then.
     */
    init {
        this.email = className
        this.screenId = BaseScreenFragment.ScreenId.TAB_INFO_T

        // Read once at construction; a later change to the flag does not affect an existing
        // screen.
        this.isAvailable = AppConstants.isInviteEnabled
        this.numberList = ArrayList()
        this.contact = ContactManager.instance.contact
        this.recentContact = ContactManager.instance.recentContact
        this.conversation = ContactManager.instance.conversation
        this.avatarLoaded = ContactManager.instance.isAvatarLoaded
        this.contactModel = ContactManager.instance.chatInfo
        // A non-empty display email from the conversation overrides the email on both the recent
        // entry and the chat info before the loader sees them.
        if (conversation != null) {
            if (TextUtils.isEmpty(conversation!!.displayEmail).not()) {
                if (recentContact != null) {
                    recentContact!!.description = conversation!!.displayEmail
                }
                if (contactModel != null) {
                    contactModel!!.email = conversation!!.displayEmail
                }
            }
        }

        // Reload runs after contact, recent entry, conversation and avatar flag are read, so those
        // fields hold the pre-reload values; only the bitmap below is taken after it.
        ContactManager.instance.reload()
        // Keeps any bitmap already in avatarBitmap2 when the manager has none.
        if (ContactManager.instance.avatarBitmap != null) {
            avatarBitmap2 = ContactManager.instance.avatarBitmap
        }
        // Built last so it receives the email overrides made above.
        this.presenter = ContactInfoLoader(this, this.contact, this.contactModel, this.recentContact, this.avatarLoaded)
    }

}
