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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.util.PhoneUtils
import android.app.Activity
import androidx.lifecycle.Observer
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import android.content.Intent
import android.view.MenuInflater
import android.view.MenuItem
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.enums.ContactListMode
import com.zalrebex.zangi.core.services.impl.SettingsService
import java.io.Serializable
import com.zalrebex.zangi.core.model.mute.MuteItem
import com.zalrebex.zangi.core.model.recent.RecentCallType
import com.zalrebex.zangi.hideView
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.showView
import com.zalrebex.zangi.utils.TimeFormatter
import kotlin.jvm.internal.Ref
import com.zalrebex.zangi.core.services.impl.ProfileManager
import android.content.Context
import android.content.IntentFilter
import com.zalrebex.zangi.core.util.Notifications
import java.util.Date
import java.util.GregorianCalendar
import android.content.ContentUris
import android.database.Cursor
import android.provider.ContactsContract
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.enums.ContactAction
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.utils.AlertDialogView
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import java.util.ArrayList
import android.util.Pair
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.listeners.CallTypeListener
import com.zalrebex.zangi.screens.sms.ChatFragment
import android.graphics.drawable.Drawable
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.AsyncTask
import android.view.WindowManager
import com.zalrebex.zangi.core.services.impl.ContactSyncService

/**
 * Implements three callback roles: InfoNumberAdapter.ItemListener for taps on number rows,
 * ContactInfoFragment for the presenter's showProgress and showContactInfo calls, and
 * AlertScreen.AlertScreenDelegate for the buttons of the not-in-contacts dialog.
 */
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {
    private var avatarView: View? = null
    /**
     * Holds the divider placed right after the invite row; resetViewVisibility shows it and
     * setBlockedVisible hides it when getContact() resolves a contact.
     */
    private var blockContainer: View? = null
    /**
     * Holds the divider placed after the shared media row (headerLayout2); setBlockedVisible shows
     * and hides it together with the action rows.
     */
    internal var addressRowView: View? = null
    /**
     * Holds the divider after the create-new-contact row; bindContact, bindRecentGroup and
     * markFavorite show or hide it along with favoriteLayout.
     */
    private var addFavoritesDivider: View? = null
    /**
     * Holds the divider after the create-group row (actionLayout).
     */
    private var callIcon: View? = null
    /**
     * Holds the divider after the chat background row.
     */
    private var messageRowView: View? = null
    /**
     * Holds the divider placed right below the number list.
     */
    private var callRowView: View? = null
    /**
     * Holds the divider after the add-to-favorites row; showContactInfo shows it when a
     * conversation exists and hides it otherwise.
     */
    private var favoriteView: View? = null
    /**
     * Holds the divider between the recent call list and the number list.
     */
    private var blockDivider: View? = null

    /**
     * Not a toolbar: ensureProgressOverlay creates it on first use as a full-size overlay inside
     * rootLayout that carries progressBar while a call-back is being placed.
     */
    private var actionBar: RelativeLayout? = null

    /**
     * The free call button; checkFreeCallPermission runs on tap.
     */
    private var callButton: Button? = null
    /**
     * Carries the video call icon and label and starts checkVideoCallPermission on tap.
     */
    private var messageButton: Button? = null
    /**
     * Carries the chat icon and the message label and starts startMessage on tap.
     */
    private var videoButton: Button? = null
    /**
     * The call-out button; its label follows Identity.callNameLiveData and it runs
     * checkCallOutPermission on tap.
     */
    private var inviteButton: Button? = null

    private var headerLayout: LinearLayout? = null
    private var actionButtonsLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var infoLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    /**
     * The notification settings row (label plus value). Its value view shows on or off from
     * updateMuteState, and the app bar offset listener also sets its x and y on each offset
     * change.
     */
    private var callButtonsLayout: LinearLayout? = null
    /**
     * The chat background row, which starts checkContactsPermission.
     */
    private var chatBgLayout: LinearLayout? = null
    /**
     * The shared media row; its value view shows the message count that ContactLoadTask computes.
     */
    private var headerLayout2: LinearLayout? = null
    /**
     * The notification preview row; its value view is filled by getNotificationPreviewText on a
     * background thread.
     */
    internal var addressLayout: LinearLayout? = null
    /**
     * The block or unblock row. Its label text is compared with the block_contact string to decide
     * which dialog fillNumbersLayout and the add-contact menu item open.
     */
    internal var blockLayout: LinearLayout? = null

    private var alertDialog: AlertDialog? = null
    private var notInContactsText: TextView? = null
    private var avatarBitmap: Bitmap? = null

    /**
     * Set when a flow that may add, change or delete the contact starts. The next showContactInfo
     * clears contact2, refreshes the menu items through resetContactState and clears the flag
     * again.
     */
    private var addContactPending = false

    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var adapter: InfoNumberAdapter? = null
    private var listView: ListView? = null

    private var numbersRecyclerView: RecyclerView? = null
    /**
     * Number and email pairs from loadNumberEmailPairs; startCallOut calls directly when there is
     * one pair and opens a number sheet when there are more.
     */
    private var numberPairs: ArrayList<kotlin.Pair<String, String>>? = null
    private var recentItems: ArrayList<RecentItem>? = null

    /**
     * Holds the string resource id of the default preview text picked from the global preview
     * setting, used when no per-number setting is stored.
     */
    internal var avatarSize3: Int? = null
    /**
     * The last result of the block service lookup in isNumberBlocked; each lookup overwrites it,
     * so after a miss it is null.
     */
    private var blockNumber: ZangiBlockNumber? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var avatarReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var optionsMenu: Menu? = null

    /**
     * Turns true in onViewCreated. showContactInfo returns at once while it is false, and the
     * avatar thread started in onCreate only posts the bitmap once it is true.
     */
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

    internal val className = ContactInfoScreen::class.java.canonicalName

    /**
     * Passed to each NumbersBottomSheetAdapter; the action methods set it before building a sheet.
     * registerListeners also reads it to decide whether avatarReceiver listens for the recent list
     * update action.
     */
    private var showAllNumbers = true
    /**
     * Second value returned by the avatar loaders; setAvatarImage takes it as the full-screen flag
     * that chooses CENTER_CROP and shows the gradient views.
     */
    private var blockEnabled = true

    /**
     * True only on API 17 and above when the configuration's layout direction is right-to-left;
     * older versions report false. The offset listener uses it to keep the scaled name's right
     * edge rather than its left edge in place.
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
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }

    /**
     * Screen width minus the 56dp collapsed toolbar height; for a 1080 px wide screen at density 3
     * this is 1080 - 168 = 912 px, used as collapseThreshold.
     */
    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy { CONTACT_IMAGE_HEIGHT - collapsedOffset }

    private val TOOLBAR_HEIGHT: Float by lazy {
        resources.displayMetrics.density
    }

    /**
     * The initial app bar offset: on API 21 and above the width minus the status bar and the
     * collapsed toolbar, otherwise minus the status bar only. With 1080 px width, a 72 px status
     * bar and 168 px collapsed height this gives 840 px on API 21 and above and 1008 px below.
     */
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (CONTACT_IMAGE_HEIGHT.toFloat() - this.topInset - this.bottomInset).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - this.topInset).toInt()
        }
    }

    /**
     * This and the next three values snapshot the name view's size and position on first read;
     * being lazy they never update, and if read before layout they stay 0.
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
     * Reads the y position of the notification preview row once, or 0 when the row does not exist
     * yet.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        addressLayout?.y ?: 0f
    }

    /**
     * A quarter of the screen width minus 32dp, capped at 100dp. At density 3 and 1080 px width:
     * (1080 - 96) / 4 = 246 px, below the 300 px cap, so 246 px.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        if ((CONTACT_IMAGE_HEIGHT - DensityUtils.dpToPx(32)) / 4 > DensityUtils.dpToPx(100)) {
            DensityUtils.dpToPx(100)
        } else {
            (CONTACT_IMAGE_HEIGHT - DensityUtils.dpToPx(32)) / 4
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; when the resource id is 0 the
     * height is taken as 0.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceId: Int = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
    }

    // The collapsing header's geometry: the status bar above it, the pinned toolbar (collapsedOffset)
    // below it, and the name (title) and status (subtitle) lines that scale and move with it.
    private val topInset: Float get() = STATUS_BAR_HEIGHT.toFloat()
    private val bottomInset: Float get() = collapsedOffset.toFloat()
    private val collapsingOffset: Int get() = COLLAPSING_TOOLAR_OFFSET_START
    private val collapseThreshold: Float get() = COLLAPSING_TOOLAR_OFFSET_END.toFloat()
    private val collapsedMinOffset: Float get() = TOOLBAR_HEIGHT_FULL_SIZE
    private val startScale: Float get() = collapsedScale
    private val endScale: Float get() = collapsingOffsetEnd
    /**
     * Both statusTextView and titleView return the name view, so the TEXT_VIEW_* values measure
     * the name line, while subtitleView and statusView return the status line.
     */
    internal val statusTextView: SimpleTextView? get() = nameTextView
    private val titleView: SimpleTextView? get() = nameTextView
    private val subtitleView: SimpleTextView? get() = statusText
    private val statusView: SimpleTextView? get() = statusText
    /**
     * avatarTravel is the name view's width and titleTravel its height; the offset listener
     * multiplies them by the scale loss to find how far to shift the scaled name.
     */
    private val avatarTravel: Float get() = TEXT_VIEW_WIDTH
    private val titleTravel: Float get() = TEXT_VIEW_HEIGHT
    private val avatarBaseX: Float get() = TEXT_VIEW_X
    private val titleBaseY: Float get() = TEXT_VIEW_Y
    /**
     * Stays null until the offset listener first runs inside the collapse range; from then on it
     * is reassigned on each offset change and applied to the name view's x.
     */
    private var titleX: Float? = null
    // The row moved with the header rests where the layout put it.
    private val callLayoutStart: Int get() = callButtonsLayout?.left ?: 0
    private val callRowEndX: Float get() = callLayoutStart.toFloat()
    private val callRowBaseY: Float get() = (callButtonsLayout?.top ?: 0).toFloat()
    private val callRowStartY = 0f
    private val callRowOffset = 0f

    /**
     * 30dp, used as the left and right margin of the name and status column inside the app bar.
     */
    private val contactImageHeight = DensityUtils.dpToPx(30)
    /**
     * Height of the collapsed toolbar in pixels; used as bottomInset and to derive both collapse
     * offsets.
     */
    private val collapsedOffset = DensityUtils.dpToPx(56)

    /**
     * Used as the name's text size and as endScale, while collapsedScale is startScale, so the
     * fully scaled name is 17/24 (about 0.708) of its size.
     */
    private val collapsingOffsetEnd = 24f
    private val collapsedScale = 17f
    /**
     * Used as the status line's text size.
     */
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
     * Used as collapsedMinOffset: status bar plus collapsed toolbar on API 21 and above, status
     * bar alone below. With 72 px and 168 px this is 240 px.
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

    internal var numberList: ArrayList<String>
    private var contact: ZangiContact?
    private var recentContact: RecentChat?
    private var conversation: Conversation?
    private var avatarLoaded: Boolean
    private var contactModel: ChatInfo?
    private var avatarBitmap2: Bitmap? = null
    private var presenter: ContactInfoLoader
    private var contact2: ZangiContact? = null
    private var recentContacts: List<RecentChat>? = null
    private var isCollapsed = false
    private var scale: Float? = null

    /**
     * Maps the enabled state to the call button color and the disabled state to gray, in that
     * order.
     */
    private val colorStateList: ColorStateList by lazy {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf(-android.R.attr.state_enabled))
        val colors = context?.let {
            intArrayOf(
                ContextCompat.getColor(it, R.color.contact_info_call_button_color),
                ContextCompat.getColor(it, R.color.color_gray))
        }
        ColorStateList(states, colors)
    }

    private var actionRowView: View? = null
    private var actionButton: Button? = null
    private var registered: Boolean = false
    private var messageLayout: LinearLayout? = null
    private lateinit var contentWidth: Lazy<Int>
    private lateinit var dateFormatLazy: Lazy<*>
    private lateinit var adapterLazy: Lazy<*>
    private lateinit var observer: Lazy<*>
    private var contactInfoLoader: ContactInfoLoader? = null
    private var createContactLayout: LinearLayout? = null
    private var notificationSettingsDivider: View? = null
    private var notificationPreviewDivider: View? = null
    private var blockContactDivider: View? = null
	/**
	 * Set by the presenter through showProgress; when it is true onViewCreated renders the stored
	 * sources at once.
	 */
	private var showInfoWhenReady: Boolean = false
	/**
	 * When true, onResume recomputes the shared media count once and clears the flag.
	 */
	private var reloadContactOnResume: Boolean = false
    private var broadcastReceiver: BroadcastReceiver? = null
    private var chatLayout: LinearLayout? = null
    private var contactReceiver: BroadcastReceiver? = null
    private var profileReceiver: BroadcastReceiver? = null
    private var menu: Menu? = null
    private var blockContainerLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var addFavoriteLayout: LinearLayout? = null
    private var pendingUpdate: Boolean = false
    private var sharedMediaOpened: Boolean = false
    private var contentView: View? = null
    private var separatorView: View? = null
    private var footerView: View? = null
    private var numbersLayout: LinearLayout? = null
    private var actionsLayout: LinearLayout? = null
    private var optionsLayout: LinearLayout? = null
    private var detailsLayout: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var infoNumberAdapter: InfoNumberAdapter? = null
    private var emptyView: View? = null
    internal var chatInfo: ChatInfo? = null
	private var mediaLayout: LinearLayout? = null
	private var deleteLayout: LinearLayout? = null
	private var blockDialog: AlertDialog? = null
	private var isBlocked: Boolean = false

	private val showDetailsFlag by lazy { isRTL }
	/**
	 * These lazies are size values in pixels read in various places: columnCount (1dp) is the
	 * avatar image height and, with maxLines (65dp), is passed to the avatar loaders; rowSpacing
	 * (10dp) is the toolbar height and buttonHeight (12dp) its top margin on API 21 and above;
	 * buttonTextColorIndex (50dp) is the height of every divider.
	 */
	private val columnCount by lazy { DensityUtils.dpToPx(1) }
	private val rowCount by lazy { DensityUtils.dpToPx(5) }
	private val rowSpacing by lazy { DensityUtils.dpToPx(10).toFloat() }
	private val rowMargin by lazy { DensityUtils.dpToPx(13).toFloat() }
	private val iconSize by lazy { DensityUtils.dpToPx(49).toFloat() }
	private val iconMargin by lazy { DensityUtils.dpToPx(2).toFloat() }
	private val avatarSize by lazy { DensityUtils.dpToPx(39).toFloat() }
	private val avatarMargin by lazy { DensityUtils.dpToPx(5).toFloat() }
	private val buttonWidth by lazy { DensityUtils.dpToPx(54) }
	private val buttonHeight by lazy { DensityUtils.dpToPx(12) }
	private val titleTextSize by lazy { TEXT_SIZE_FUNCTIONAL_BUTTON }
	private val subtitleTextSize by lazy { TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY }
	private val buttonTextSize by lazy { TEXT_SIZE_CALL_BUTTON }
	private val maxLines by lazy { DensityUtils.dpToPx(65) }
	private val lineSpacing by lazy { DensityUtils.dpToPx(67).toFloat() }
	private val buttonTextColorIndex by lazy { DensityUtils.dpToPx(50) }
	/**
	 * A selector that createActionButton uses as the call-out button's text color.
	 */
	private val buttonTextColor by lazy { DensityUtils.createSelector(resources.getColor(R.color.contact_info_title_color), resources.getColor(R.color.contact_info_call_button_color)) }

    companion object {

        /**
         * Set once the root layout has been posted after onCreateView and cleared in
         * onDestroyView; being a WeakReference, it does not keep the fragment alive.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    /**
     * Reads the screen's sources from ContactManager at construction, so ContactManager must hold
     * the chosen contact, recent chat or chat info before this fragment is created.
     */
    init {
        this.email = className
        this.setCurrentScreen(BaseScreenFragment.ScreenId.TAB_INFO_T)

        this.isAvailable = AppConstants.isInviteEnabled
        this.numberList = ArrayList()
        this.contact = ContactManager.getContact()
        this.recentContact = ContactManager.getRecentContact()
        this.conversation = ContactManager.getConversation()
        this.avatarLoaded = ContactManager.isFromRecent()
        this.contactModel = ContactManager.getChatInfo()
        // When the conversation carries a display email, copies it into the recent chat's
        // description and the chat info's email, so later lookups by description or email see it.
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

        // Reloads ContactManager before reading its cached avatar; a cached bitmap here makes
        // onCreate skip its background avatar load.
        ContactManager.reload()
        if (ContactManager.getAvatarBitmap() != null) {
            avatarBitmap2 = ContactManager.getAvatarBitmap()
        }
        // The presenter gets the same sources and the avatarLoaded flag; it later calls
        // showProgress and showContactInfo back on this fragment.
        this.presenter = ContactInfoLoader(this, this.contact, this.contactModel, this.recentContact, this.avatarLoaded)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen is not shown for the conversation with this number
        if (this.conversation != null && this.conversation!!.conversationJid != null && this.conversation!!.conversationJid!!.contains("15550100199")) {
            // Finishing the activity does not stop the rest of this method, so the avatar load
            // below may still start.
            var ac = this.getActivity()
            if (ac != null)
                ac.finish()
        }

        // Loads the avatar in the background only when none was cached. The source is chosen in
        // order contact, recent chat, chat info; each loader returns a triple of bitmap,
        // full-screen flag and display name, and res!! throws if a loader returns null.
        if (avatarBitmap2 == null) Thread(Runnable {
            val context = getContext()
            if (context != null) {
                if (contact != null) {
                    val res = ContactManager.loadContactAvatar(contact, "", columnCount, maxLines, context)
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                } else if (recentContact != null) {
                    // The recent chat's key is passed with its plus sign stripped against the
                    // current zip code.
                    val res = ContactManager.loadRecentAvatar(recentContact, PhoneUtils.stripPlusSign(recentContact?.getKey(), PhoneUtils.getZipCode(), false), columnCount, maxLines, context)
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                } else if (contactModel != null) {

                    val res = ContactManager.loadChatAvatar(contactModel, if(contactModel != null) contactModel!!.getNumber() else null, columnCount, maxLines, context)
                    avatarBitmap2 = res!!.first
                    blockEnabled = res.second ?: false
                    displayName = res.third ?: ""
                }
                activity?.let {
                    // Posts to the main looper because setAvatarImage touches views; the bitmap is
                    // shown only if the view is active by then, otherwise showContactInfo or
                    // onCreateView shows it later.
                    Handler(Looper.getMainLooper()).post {
                        if (active && avatarBitmap2 != null) {
                            setAvatarImage(blockEnabled, avatarBitmap2)
                        }
                    }
                }
            }
        }).start()
    }

    /**
     * Checks only the contact's numbers, each stripped against the zip code; the first number the
     * block service knows makes the result true and stays in blockNumber. With no contact or no
     * numbers the result is false.
     */
    private fun isNumberBlocked(): Boolean {
        val zipCode = PhoneUtils.getZipCode()
        contact?.let { nonNulContact ->
            val numbers = nonNulContact.numbers
            if (numbers != null && numbers.isNotEmpty()) {
                for (iter in numbers) {
                    val number = PhoneUtils.stripPlusSign(iter.number, zipCode, false)
                    blockNumber = Engine.getInstance().servicesB.getBlockedNumber(number)
                    if (blockNumber != null) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * True as soon as one of the contact's numbers has no email and passes
     * PhoneUtils.isShortNumber; false when there is no contact or no numbers.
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
     * Uses the chat info's numbers when a chat info is set, otherwise the contact's; with neither
     * the result is false.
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
                return !TextUtils.isEmpty(list[0].email) && !TextUtils.isEmpty(list[0].number) && PhoneUtils.isShortNumber(list[0].number)
                        || TextUtils.isEmpty(list[0].email) && !PhoneUtils.isShortNumber(list[0].number)
            } else if (list.size > 1) {
                // Drops entries that have neither a number nor an email before deciding.
                val filteredList = list.filter { !(TextUtils.isEmpty(it.number) && TextUtils.isEmpty(it.email)) }

                if (filteredList.isEmpty()) {
                    return false
                } else if (filteredList.size == 1) {
                    return PhoneUtils.isShortNumber(filteredList[0].number)
                            || TextUtils.isEmpty(filteredList[0].email) && !PhoneUtils.isShortNumber(filteredList[0].number) && !TextUtils.isEmpty(list[0].number)
                } else {
                    // With several entries left, both branches reduce to one rule: true when any
                    // entry has a non-empty number that is not short.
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

    fun getConversation(): Conversation? {
        return conversation
    }

    /**
     * Returns the contact resolved through the cache (resolveContact), which can differ from the
     * contact field; for a recent chat it is looked up by email or number.
     */
    internal fun getContact():ZangiContact?{
        return resolveContact
    }

    /**
     * Builds the whole view tree in code inside activity?.let; when there is no activity the root
     * layout field is returned as it was.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let {
            val context = it as AppCompatActivity
            val rootLayout = RelativeLayout(context)
            rootLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            rootLayout.isClickable = true
            this.rootLayout = rootLayout

            val coordinatorLayout = CoordinatorLayout(context)
            coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            this.rootLayout?.addView(coordinatorLayout)
            this.coordinatorLayout = coordinatorLayout

            val _appBarLayout = AppBarLayout(context)
            val layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
            _appBarLayout.layoutParams = layoutParams
            coordinatorLayout.addView(_appBarLayout)
            // The bar starts collapsed, and the post below sets the behavior's offset to minus
            // collapsingOffset; it is posted so it runs after the first layout pass, when the
            // CoordinatorLayout has given the bar its AppBarLayout.Behavior.
            _appBarLayout.setExpanded(false)
            _appBarLayout.addOnOffsetChangedListener(createOffsetChangeListener())
            _appBarLayout.post {
                // Reads the appBarLayout field, which is assigned a few statements later but
                // before the posted block runs.
                val aCoordinatorLayoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = aCoordinatorLayoutParams.behavior
                (behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(-collapsingOffset)
            }
            appBarLayout = _appBarLayout

            val collapsingToolbar = CollapsingToolbarLayout(context)
            appBarLayout?.addView(collapsingToolbar)
            val aAppBarLayoutParams = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
            // Scroll plus exit-until-collapsed lets the collapsing toolbar scroll away until only
            // its pinned toolbar remains.
            aAppBarLayoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
            this.collapsingToolbar = collapsingToolbar

            val avatarImage = ImageView(context)
            val cParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, columnCount)
            cParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            avatarImage.layoutParams = cParams
            // CENTER suits the default placeholder; setAvatarImage switches to CENTER_CROP for a
            // full-screen avatar.
            avatarImage.scaleType = ImageView.ScaleType.CENTER
            avatarImage.setImageResource(R.drawable.ic_default_contact_avatar_big)
            collapsingToolbar.addView(avatarImage)
            avatarImage.visibility = View.VISIBLE
            this.avatarImage = avatarImage

            // The top gradient is stored in rootView, and setAvatarImage shows or hides it
            // together with avatarShadow; a parallax multiplier of 1 offsets it by the full scroll
            // amount.
            val topBackground = View(context)
            topBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
            collapsingToolbar.addView(topBackground)
            val topParams = topBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
            topParams.gravity = Gravity.TOP
            topParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            topParams.setParallaxMultiplier(1f)
            topParams.height = DensityUtils.dpToPx(75)
            DensityUtils.scaleView(topBackground)
            this.rootView = topBackground

            val avatarShadow = View(context)
            avatarShadow.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
            collapsingToolbar.addView(avatarShadow)
            val shadowParams = avatarShadow.layoutParams as CollapsingToolbarLayout.LayoutParams
            shadowParams.gravity = Gravity.BOTTOM
            shadowParams.height = DensityUtils.dpToPx(75)
            DensityUtils.scaleView(avatarShadow)
            this.avatarShadow = avatarShadow

            val toolbar = Toolbar(context)
            // The toolbar is pinned, so it stays when the bar collapses; on API 21 and above it is
            // pushed down by buttonHeight and the status bar gets the contact screen color.
            val llParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, rowSpacing.toInt())
            llParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                with(context.window) {
                    statusBarColor = ContextCompat.getColor(context, R.color.contact_info_status_bar_color)
                }
                llParams.setMargins(0, buttonHeight, 0, 0)
            }
            toolbar.layoutParams = llParams
            // Makes the toolbar the activity's action bar with an up arrow; setHasOptionsMenu lets
            // onCreateOptionsMenu run, and the activity title is cleared so only the name view
            // shows the name.
            context.setSupportActionBar(toolbar)
            context.supportActionBar?.setDisplayShowHomeEnabled(true)
            context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(true)
            context.title = null
            collapsingToolbar.addView(toolbar)
            this.toolbar = toolbar

            // The name and status column sits at the bottom of the app bar with 30dp side margins
            // and an 18dp bottom margin; the offset listener moves and scales the name inside it.
            val headerLayout3 = LinearLayout(context)
            headerLayout3.orientation = LinearLayout.VERTICAL
            collapsingToolbar.addView(headerLayout3)
            val aParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT)
            aParams.gravity = Gravity.BOTTOM
            aParams.setMargins(contactImageHeight, 0, contactImageHeight, bottomMargin)
            headerLayout3.layoutParams = aParams
            headerLayout3.gravity = Gravity.CENTER_VERTICAL
            this.headerLayout3 = headerLayout3

            val nameTextView = SimpleTextView(context)
            // The name's text size equals endScale, so the offset listener's scale of setvalue /
            // endScale is the on-screen size divided by the full size.
            nameTextView.textSize = collapsingOffsetEnd.toInt()
            val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            nameTextView.typeface = font
            nameTextView.textColor = Color.WHITE
            nameTextView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            headerLayout3.addView(nameTextView)
            this.nameTextView = nameTextView

            val statusText = SimpleTextView(context)
            statusText.textSize = collBottomLength
            // Starts as blanks rather than empty, so setStatusText, which only replaces non-empty
            // text, can later write the real status.
            statusText.text = "    "
            statusText.textColor = Color.WHITE
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = DensityUtils.dpToPx(1.4f).toInt()
            statusText.layoutParams = params
            headerLayout3.addView(statusText)
            this.statusText = statusText

            val nestedScrollView = NestedScrollView(context)
            val nestedScrollViewParams = CoordinatorLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            nestedScrollView.layoutParams = nestedScrollViewParams
            coordinatorLayout.addView(nestedScrollView)

            val behavior = nestedScrollView.layoutParams as CoordinatorLayout.LayoutParams
            // ScrollingViewBehavior places the scroll view below the app bar and passes its nested
            // scrolls to the bar so the header collapses.
            behavior.behavior = AppBarLayout.ScrollingViewBehavior()
            nestedScrollView.setClipToPadding(false)
            nestedScrollView.setBackgroundColor(Color.WHITE)
            scrollView = nestedScrollView

            val headerLayout = LinearLayout(context)
            headerLayout.orientation = LinearLayout.VERTICAL
            val hParams = LinearLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
            headerLayout.layoutParams = hParams
            // Blocks focus for all children so no child takes focus inside the scroll view.
            headerLayout.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            headerLayout.setBackgroundColor(Color.WHITE)
            nestedScrollView.addView(headerLayout)
            this.headerLayout = headerLayout

            val notInContactsText = TextView(context)
            notInContactsText.gravity = Gravity.CENTER
            notInContactsText.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
            notInContactsText.text = getString(R.string.this_number_is_not_in_your_contacts)
            notInContactsText.textSize = 12f
            notInContactsText.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            notInContactsText.setBackgroundColor(ContextCompat.getColor(context, R.color.when_email_or_phone_is_not_in_contacts_bg))
            notInContactsText.setOnClickListener(BlockToggleListener(it, this))
            // Hidden at first; showContactInfo shows it when getContact() resolves no contact.
            notInContactsText.visibility = View.GONE
            notInContactsText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(30))
            headerLayout.addView(notInContactsText)
            this.notInContactsText = notInContactsText


            val actionButtons = LinearLayout(context)
            actionButtons.orientation = LinearLayout.HORIZONTAL
            val abParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            abParams.setMargins(DensityUtils.dpToPx(16), DensityUtils.dpToPx(28), DensityUtils.dpToPx(16), DensityUtils.dpToPx(10))
            actionButtons.layoutParams = abParams
            actionButtons.gravity = Gravity.CENTER_HORIZONTAL
            headerLayout.addView(actionButtons)
            this.actionButtonsLayout = actionButtons

            // The labels do not follow the field names: callButton gets the call icon and label,
            // messageButton the video icon and label, videoButton the chat icon and the message
            // label; the click listeners below match the labels.
            callButton = styleCallButton(Button(context), R.drawable.contact_info_call_button_selector, R.string.free_call)
            messageButton = styleCallButton(Button(context), R.drawable.contact_info_video_button_selector, R.string.video_call)
            videoButton = styleCallButton(Button(context), R.drawable.contact_info_chat_button_selector, R.string.message_from_message)

            // The call-out label comes from Identity.callNameLiveData when non-empty, otherwise
            // from the call_out string; createActionButton colors it with the buttonTextColor
            // selector instead of the enabled and gray pair.
            inviteButton = if (!TextUtils.isEmpty(Identity.callNameLiveData.value)) createActionButton(Button(context), R.drawable.contact_info_zangiout_button_selector, Identity.callNameLiveData.value as String)
            else styleCallButton(Button(context), R.drawable.contact_info_zangiout_button_selector, R.string.call_out)

            // Keeps the call-out button label in sync with the configured name
            Identity.callNameLiveData.observe(this, object : Observer<String> {
                override fun onChanged(s: String?) {
                    if (TextUtils.isEmpty(s)) {
                        inviteButton?.text = getContext()?.getString(R.string.call_out)
                    } else {
                        inviteButton?.text = s
                    }
                }
            })

            callButton?.setOnClickListener { checkFreeCallPermission() }
            messageButton?.setOnClickListener { checkVideoCallPermission() }
            videoButton?.setOnClickListener { startMessage() }
            inviteButton?.setOnClickListener { checkCallOutPermission() }

            actionButtons.addView(callButton)
            actionButtons.addView(messageButton)
            actionButtons.addView(videoButton)
            actionButtons.addView(inviteButton)

            val infoTextView = TextView(context)
            headerLayout.addView(infoTextView)
            // Text sizes come from dimension resources, so they are set in raw pixels.
            infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            infoTextView.setTextColor(ContextCompat.getColor(infoTextView.context, R.color.color_black))

            val infoTextParams = infoTextView.layoutParams as LinearLayout.LayoutParams
            infoTextParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), DensityUtils.dpToPx(13))

            try {
                infoTextView.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            } catch (ex: Exception) {
                AppLogger.logError(className, "OS has bug in font")
            }

            DensityUtils.scaleView(infoTextView)
            this.infoTextView = infoTextView

            // The recent call list; showContactInfo shows it only when the screen was opened from
            // recents and there are call items.
            val listView = ListView(context)
            val aListViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            aListViewParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), DensityUtils.dpToPx(13))
            listView.layoutParams = aListViewParams
            listView.cacheColorHint = ContextCompat.getColor(listView.context!!, R.color.color_light_gray)
            listView.setHeaderDividersEnabled(false)
            headerLayout.addView(listView)
            recentInfoAdapter = RecentInfoAdapter(context, listView)
            listView.adapter = recentInfoAdapter
            DensityUtils.scaleView(listView)
            this.listView = listView

            val spaceBetweenListView = View(context)
            headerLayout.addView(spaceBetweenListView)
            val viewParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            viewParam.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            spaceBetweenListView.layoutParams = viewParam
            spaceBetweenListView.setBackgroundColor(ContextCompat.getColor(spaceBetweenListView.context, R.color.contact_info_divider_color))
            DensityUtils.scaleView(spaceBetweenListView)
            blockDivider = spaceBetweenListView

            // Nested scrolling is off so the outer NestedScrollView does the scrolling; the
            // adapter is attached later by populateNumbers.
            val numbersContainer = RecyclerView(context)
            val numbersManager = LinearLayoutManager(context)
            numbersContainer.layoutManager = numbersManager
            numbersContainer.isNestedScrollingEnabled = false
            val numbersParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            numbersParams.setMargins(DensityUtils.dpToPx(25), DensityUtils.dpToPx(6), DensityUtils.dpToPx(25), DensityUtils.dpToPx(10))
            numbersContainer.layoutParams = numbersParams
            headerLayout.addView(numbersContainer)
            DensityUtils.scaleView(numbersContainer)
            numbersRecyclerView = numbersContainer

            val callSpaceDivider = View(context)
            headerLayout.addView(callSpaceDivider)
            val blockDividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            blockDividerParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            callSpaceDivider.layoutParams = blockDividerParams
            callSpaceDivider.setBackgroundColor(ContextCompat.getColor(callSpaceDivider.context!!, R.color.contact_info_divider_color))
            DensityUtils.scaleView(callSpaceDivider)
            callRowView = callSpaceDivider


            // Each row gets a label as child 0 and, when showValue is true, a value as child 1;
            // getLabelText, setLabelResource and findNameView read child 0 and findStatusView
            // reads child 1. The labels do not follow the field names, for example
            // createContactLayout is the invite row and actionLayout the create-group row.
            createContactLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.invite_btn)
            addContactLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.create_new_contact)
            actionLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.create_group)
            favoriteLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.add_to_favorites)
            callButtonsLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
            chatBgLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.chat_bg)
            headerLayout2 = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.shared_media_text, true, "0")
            addressLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.notification_preview_text, true, resources.getString(R.string.on))
            blockLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_block_contact_color, R.string.block_contact)

            // Each row is added followed by its own divider (buttonTextColorIndex high, 25dp side
            // margins), and the divider is kept in a field so it can be shown or hidden with its
            // row.
            headerLayout.addView(createContactLayout)
            val blockspaceDivider = View(getContext())
            headerLayout.addView(blockspaceDivider)
            val viewParamBlock = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            viewParamBlock.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            blockspaceDivider.layoutParams = viewParamBlock
            blockspaceDivider.setBackgroundColor(ContextCompat.getColor(blockspaceDivider.context, R.color.contact_info_divider_color))
            blockContainer = blockspaceDivider


            headerLayout.addView(addContactLayout)
            val addContactSpaceDivider = View(context)
            headerLayout.addView(addContactSpaceDivider)
            val viewParamAddContact = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            viewParamAddContact.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            addContactSpaceDivider.layoutParams = viewParamAddContact
            addContactSpaceDivider.setBackgroundColor(ContextCompat.getColor(addContactSpaceDivider.context, R.color.contact_info_divider_color))
            addFavoritesDivider = addContactSpaceDivider

            headerLayout.addView(actionLayout)
            val actionSpaceDivider = View(context)
            headerLayout.addView(actionSpaceDivider)
            val viewParamAction = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            viewParamAction.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            actionSpaceDivider.layoutParams = viewParamAction
            actionSpaceDivider.setBackgroundColor(ContextCompat.getColor(actionSpaceDivider.context, R.color.contact_info_divider_color))
            callIcon = actionSpaceDivider

            headerLayout.addView(favoriteLayout)
            val callSpaceDivider2 = View(context)
            headerLayout.addView(callSpaceDivider2)
            val callDividerParams2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            callDividerParams2.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            callSpaceDivider2.layoutParams = callDividerParams2
            callSpaceDivider2.setBackgroundColor(ContextCompat.getColor(callSpaceDivider2.context!!, R.color.contact_info_divider_color))
            favoriteView = callSpaceDivider2

            headerLayout.addView(chatBgLayout)
            val chatBgSpaceDivider = View(context)
            headerLayout.addView(chatBgSpaceDivider)
            val chatBgDividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            chatBgDividerParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            chatBgSpaceDivider.layoutParams = chatBgDividerParams
            chatBgSpaceDivider.setBackgroundColor(ContextCompat.getColor(chatBgSpaceDivider.context!!, R.color.contact_info_divider_color))
            messageRowView = chatBgSpaceDivider

            headerLayout.addView(headerLayout2)
            val headerLayout2SpaceDivider = View(context)
            headerLayout.addView(headerLayout2SpaceDivider)
            val headerLayout2DividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            headerLayout2DividerParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            headerLayout2SpaceDivider.layoutParams = headerLayout2DividerParams
            headerLayout2SpaceDivider.setBackgroundColor(ContextCompat.getColor(headerLayout2SpaceDivider.context!!, R.color.contact_info_divider_color))
            addressRowView = headerLayout2SpaceDivider

            headerLayout.addView(callButtonsLayout)
            val dividerPreview = View(context)
            headerLayout.addView(dividerPreview)
            val dividerPreviewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            dividerPreviewParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            dividerPreview.layoutParams = dividerPreviewParams
            dividerPreview.setBackgroundColor(ContextCompat.getColor(dividerPreview.context!!, R.color.contact_info_divider_color))
            notificationSettingsDivider = dividerPreview

            headerLayout.addView(addressLayout)
            val addressDivider = View(context)
            headerLayout.addView(addressDivider)
            val addressDividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            addressDividerParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            addressDivider.layoutParams = addressDividerParams
            addressDivider.setBackgroundColor(ContextCompat.getColor(addressDivider.context!!, R.color.contact_info_divider_color))
            notificationPreviewDivider = addressDivider

            headerLayout.addView(blockLayout)
            val blockSpaceDivider = View(context)
            headerLayout.addView(blockSpaceDivider)
            val blockSpaceDividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonTextColorIndex)
            blockSpaceDividerParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
            blockSpaceDivider.layoutParams = blockSpaceDividerParams
            blockSpaceDivider.setBackgroundColor(ContextCompat.getColor(blockSpaceDivider.context, R.color.contact_info_divider_color))
            blockContactDivider = blockSpaceDivider

            // The favorites row and its divider hide when there is no contact or the contact is
            // already a favorite; otherwise they are made visible only if ContactManager finds the
            // contact by extId, and are left at their default visibility if not.
            if (contact == null || contact?.isFavorite == true) {
                favoriteView?.visibility = View.GONE
                favoriteLayout?.visibility = View.GONE
            } else {
                val phone = ContactManager.getContactByExtId(contact!!.extId)
                if (phone != null) {
                    favoriteLayout?.visibility = View.VISIBLE
                    favoriteView?.visibility = View.VISIBLE
                }
            }

            createContactLayout?.setOnClickListener { inviteContact() }
            actionLayout?.setOnClickListener { chooseNumberToCreate() }
            favoriteLayout?.setOnClickListener { markFavorite() }
            // The notification settings row opens the mute options for the conversation or recent
            // chat.
            callButtonsLayout?.setOnClickListener {
                showMuteOptions(conversation, recentContact)
            }
            // The chat background row goes through checkContactsPermission, and the block row
            // through fillNumbersLayout, which opens the block or unblock dialog.
            chatBgLayout?.setOnClickListener { checkContactsPermission() }
            headerLayout2?.setOnClickListener { shareContactMedia() }
            addressLayout?.setOnClickListener { showNotificationPreview() }
            blockLayout?.setOnClickListener { fillNumbersLayout() }
            addContactLayout?.setOnClickListener { addContact() }

            // The row value is computed off the main thread and shown on it
            Thread(Runnable {
                val unknownString = getNotificationPreviewText()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // Writes the computed text into the value view (child 1) of the notification
                    // preview row.
                    addressLayout?.let { layout -> findStatusView(layout)?.text = unknownString }
                }
            }).start()

            recentItems = ArrayList<RecentItem>()

            // The header name comes from the contact's name; for a recent chat from photoUrl when
            // set, else the key; for a chat info from the name, else the key. If all are empty the
            // unknown string is shown.
            if (contact != null) {
                displayName = if (!TextUtils.isEmpty(contact!!.name)) contact!!.name else ""
            } else if (recentContact != null) {
                displayName = if (!TextUtils.isEmpty(recentContact!!.photoUrl)) recentContact!!.photoUrl ?: "" else recentContact!!.key ?: ""
            } else if (contactModel != null) {
                displayName = if (!TextUtils.isEmpty(contactModel!!.name)) contactModel!!.name ?: "" else contactModel!!.key ?: ""
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = resources.getText(R.string.unknown) as String
            }
            nameTextView?.text = displayName

            if (contact != null) {
                // Reads the stored avatar from the profile picture folder of the contact's
                // ppUriSuffix, or of the recent or chat info key; decodeFile returns null when the
                // file is missing.
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
            } else if (recentContact != null) {
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + recentContact?.key + "/" + "avatar" + ".png", BitmapFactory.Options())
            } else if (contactModel != null) {
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + contactModel?.key + "/" + "avatar" + ".png", BitmapFactory.Options())
            }

            // The file bitmap is used only when the background loader has not already supplied
            // one.
            if (avatarBitmap != null && avatarBitmap2 == null) {
                avatarBitmap2 = avatarBitmap
            }
            if (avatarBitmap2 == null) {
                setAvatarImage(blockEnabled, avatarBitmap2)
            }

            this.rootLayout?.post {
                // Published only after the root layout's first post, and cleared in onDestroyView.
                instance = WeakReference(this@ContactInfoScreen)
            }
        }
        return rootLayout
    }

	/**
	 * Called from a background thread in onCreateView. The default text comes from the global
	 * preview setting; per-number settings then override it.
	 */
	private fun getNotificationPreviewText(): String {
		var lastText = MainApplication.getMainContext().getString(R.string.show_preview_default_on)
		val preferences = SettingsService.getInstance()
		avatarSize3 = if (preferences.getBoolean("com.pcglobalco.bingotelapp.SHOW_PREVIEW")) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        // Each call appends the numbers to the numberList field.
        val numberList1 = numberList ?: return lastText

        when {
        // Only the first matching source is used: the contact's full numbers, else the recent key
        // with any plus removed, else the chat info's full numbers.
        contact?.numbers != null -> {
            for (pair in contact!!.numbers) {
                numberList1.add(pair.fullNumber)
            }
        }
        recentContact != null -> {
            var num = recentContact!!.key
            if (num.startsWith("+")) {
                num = num.replace("+", "")
            }
            numberList1.add(num)
        }
	    contactModel?.numbers != null -> {
            for (pair in contactModel!!.numbers!!) {
                numberList1.add(pair.fullNumber)
            }
        }
        }

        if (numberList1.isEmpty()) {
            return lastText
        }
        // Only the setting stored for the last number decides the text
        var lastState: Boolean? = null
        for (number in numberList1) {
            lastState = preferences.getNullableBoolean("NOTIFICATION" + number);
        }
        // The stored value is three-state: null falls back to the global default string in
        // avatarSize3, true gives on and false gives off. For example with numbers A and B where
        // only A is stored as off, B's null decides and the default text is shown.
        if (lastState == null) {
            lastText = MainApplication.getMainContext().getString(avatarSize3!!);
        } else if (lastState == true) {
            lastText = resources.getString(R.string.on);
        } else {
            lastText = resources.getString(R.string.off);
        }
		return lastText
	}

	/**
	 * For a recent chat, looks up the cache by the description (email) when set, else by the key
	 * without plus signs, and gives null when both are empty. Otherwise it returns the contact
	 * field, but only while no chat info is set.
	 */
	private val resolveContact: ZangiContact?
		get() {
			if (recentContact != null) {
                if (!TextUtils.isEmpty(recentContact?.getDescription())) {
                    return Engine.getInstance().contactService.contactCache.getContactByNumber(null, recentContact?.getDescription() ?: "")
                } else if (!TextUtils.isEmpty(recentContact?.key)) {
                    val key = recentContact?.key?.replace("+", "") ?: ""
                    return Engine.getInstance().contactService.contactCache.getContactByNumber(key, null)
                }
                return null
			}
            return if (contactModel == null) contact else null
        }

	fun showNotInContactsDialog(block: Boolean) {
        val ctx = context ?: return
		// The AlertScreen gets the block flag and this fragment as its delegate; the dialog is
		// kept in alertDialog so each delegate callback below can dismiss it.
		val builder = AlertDialog.Builder(ctx, R.style.CustomAlertDialog);
		builder.setCancelable(true);
		val alert = AlertScreen(ctx, getString(R.string.this_number_is_not_in_your_contacts), block);
		alert.delegate = this;
		builder.setView(alert);
		alertDialog = builder.create();
		alertDialog?.show();
	}

	/**
	 * The add-contact choice of the dialog: starts the add flow, then closes the dialog.
	 */
	override fun onSelectionCleared() {
		addContact();
		alertDialog?.dismiss();
	}

	override fun openInviteContacts() {
		val intent = Intent();
		// Opens the multi-select list in conversation-contacts mode for choosing an existing
		// contact.
		intent.putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactListMode.CONVERSTAION_CONTACTS as Serializable);
		intent.putExtra("isExisting", true);
		BaseScreenFragment.getNavigator().startActivityFromWithFlag(MultiSelectFragment::class.java, intent, null, false);
		alertDialog?.dismiss();
	}

	override fun openVideoCapture() {
		// Despite its name, this delegate choice opens the block or unblock dialog through
		// fillNumbersLayout.
		fillNumbersLayout();
		alertDialog?.dismiss();
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Receivers and observers are registered before active turns true; if the presenter
		// already reported data through showProgress(true), the stored sources are rendered now.
		registerListeners()
		active = true
		if (showInfoWhenReady) {
			showContactInfo(contact, contactModel, recentContact, recentContacts, false)
		}
	}

	override fun onResume() {
		super.onResume()
		if (reloadContactOnResume) {
			reloadContactOnResume = false
			// Recomputes the shared media count into the value view of the shared media row,
			// passing a null reference when that row does not exist.
			val contactLoadTask = ContactLoadTask(WeakReference(
				if (headerLayout2 != null)
					findStatusView(headerLayout2!!)
				else
					null
			))
			contactLoadTask.execute(contact)
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
        // Clears the static reference first, then removes receivers and observers, then drops the
        // decoded avatar.
        instance = WeakReference(null)
        unregisterListeners()
		releaseResources()
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		menu?.clear()
		inflater?.inflate(R.menu.contact_info_page, menu)
		optionsMenu = menu
        // The menu items' visibility depends on the contact, so it is set right after inflating.
        resetContactState()
	    super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val id = item?.itemId
		if (id == R.id.edit_contact_button) {
			// Edit uses contact!!.extId, so this item must only be visible when a contact with an
			// extId is shown, as resetContactState arranges.
			val extId = contact!!.extId
			openContactEditor(extId)
		} else if (id == R.id.recent_add_contact_button) {
			val label = if (blockLayout != null) getLabelText(blockLayout!!) else null
			// When the block row still reads block_contact the number counts as not blocked and
			// the dialog gets false; any other label gives true.
			if (label == activity?.getString(R.string.block_contact)) {
				showNotInContactsDialog(false)
			} else {
				showNotInContactsDialog(true)
			}
		} else if (id == android.R.id.home) {
			if (Build.VERSION.SDK_INT >= 16) {
			} else {
			}
			activity!!.onBackPressed()
		}
		return super.onOptionsItemSelected(item)
	}

    private fun resetContactState() {
        // A missing contact, a null extId or a negative one (bindRecentGroup sets -1 for numbers
        // not in the cache) shows only the add-contact item.
        if (contact == null || contact!!.extId == null || contact!!.extId < 0L) {
            optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
            optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
        } else {
            // Otherwise the items follow the resolved contact: the favorite item shows its
            // favorite state, edit shows, and add hides; with no resolved contact the add item
            // shows instead.
            if (getContact() != null) {
                optionsMenu?.findItem(R.id.favorite_button)?.isVisible = getContact()?.isFavorite ?: false
                optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
                optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = true
            } else {
                optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
                optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
                optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
            }
        }
    }

    override fun showProgress(flag: Boolean) {
		showInfoWhenReady = flag
	}

    override fun showContactInfo(contact: ZangiContact?, contactModel: ChatInfo?, recentContact: RecentChat?, recentContacts: List<RecentChat>?, firstMode: Boolean) {
        // Ignores calls while detached, and before onViewCreated, when active is still false;
        // showProgress makes onViewCreated replay the call then.
        if (activity == null && !isAdded) return
        if (!active) return
        // The fields are replaced only when at least one source is non-null, so a call with three
        // nulls leaves the screen unchanged.
        if (contact != null || contactModel != null || recentContact != null) {
            this.contact = contact
            this.recentContact = recentContact
            this.contactModel = contactModel
            if (addContactPending) {
                contact2 = null
                resetContactState()
                addContactPending = false
            }
            this.notInContactsText?.visibility = if (getContact() == null) View.VISIBLE else View.GONE
            // A recent chat without a contact first becomes a synthetic contact in
            // bindRecentGroup, which bindContact then renders; a chat info alone goes through
            // bindGroup.
            if (this.contact == null && this.recentContact != null) {
                bindRecentGroup()
                bindContact()
            } else if (this.contact == null && this.contactModel != null) {
                bindGroup()
            } else {
                bindContact()
            }
            // Recent call rows are shown only when the screen was opened from the recent calls;
            // otherwise the list, empty message and info text stay hidden.
            if (avatarLoaded) {
                collectRecentItems()
                this.recentInfoAdapter?.update(this.recentItems)
                val items = recentItems
                if (items != null && items.isNotEmpty()) {
                    val rc = recentContact
                    // The last update time of the recent chat is shown above the call list.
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

            // Asks for the profile of each of the resolved contact's numbers with a non-empty full
            // number, skipping the user's own number, and sleeps 500 ms after each; it runs on the
            // shared executor, so the sleeps hold one of its threads.
            MainApplication.getExecutor().submit(Runnable {
                val con = getContact()
                if (con != null) {
                    PhoneUtils.getZipCode()
                    val cuntreMyNumber = PhoneUtils.getDisplayName()
                    val numbers = getContact()?.numbers

                    if (numbers != null) {
                        for (number in numbers) {
                            if (number.getFullNumber() != null && !number.getFullNumber().equals("")) {
                                if (!TextUtils.isEmpty(number.getFullNumber()) && !number.getFullNumber().equals(
                                        cuntreMyNumber
                                    )) {
                                    Engine.getInstance().getServicesN()
                                        .requestProfile(number.getFullNumber())
                                }
                                // Spread the sync requests out over time
                                Thread.sleep(500)
                            }
                        }
                    }
                }
            })

            // The conversation field wins; otherwise a conversation is looked up by the recent
            // chat's normalized key, and an empty normalized key gives none.
            val conv = conversation ?: if (!TextUtils.isEmpty(
                    PhoneUtils.normalizeNumber(
                        recentContact?.key
                    )
                )
            ) {
                ChatDataService.getInstance().findConversation(
                    PhoneUtils.normalizeNumber(
                        recentContact?.key
                    ) ?: ""
                )
            } else {
                null
            }

            if (conv != null) {
                // The mute item is read on a new thread and held in a Ref so the UI-thread block
                // can read it; a null item leaves the row's value unchanged.
                val muteRef = Ref.ObjectRef<MuteItem?>()
                val capturedConv = conv
                Thread {
                    muteRef.element = Engine.getInstance().servicesL.getMuteItem(capturedConv)
                    activity?.runOnUiThread {
                        val m = muteRef.element ?: return@runOnUiThread
                        updateMuteState(m.muteType, m.time, callButtonsLayout?.let { findStatusView(it) }, true)
                    }
                }.start()
                // When a contact is found for the conversation's jid, its numbers replace the rows
                // bind just set; a number equal to the jid is marked as the current one, and
                // entries with neither number nor email are skipped.
                val contact = ContactManager.getContactByJid(conv.conversationJid)
                if (contact != null) {
                    val itemList = ArrayList<InfoNumberItemSource>()
                    for (number in contact.numbers) {
                        // A number counts as short when flagged isZangi or when
                        // PhoneUtils.isShortNumber says so.
                        var isShortNumber = number.isZangi
                        if (!isShortNumber) {
                            isShortNumber = PhoneUtils.isShortNumber(number.number)
                        }
                        val isCurrentJid =
                            if (number.fullNumber == conv.conversationJid) true else false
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
                    val zangiContactNum = Engine.getInstance().getServicesR()
                        .getContactNumber(conv.conversationJid)
                    // A jid with no stored number becomes a single row of "+" and the jid, marked
                    // current.
                    if (zangiContactNum == null) {
                        adapter?.setItem(
                            InfoNumberItemSource(
                                "+" + conv.conversationJid,
                                conv.displayEmail,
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

                        // A missing email is filled from the conversation's display email, else
                        // the recent chat's description, else an empty string.
                        if (TextUtils.isEmpty(zangiContactNum.getEmail())) {
                            zangiContactNum.setEmail(
                                if (!TextUtils.isEmpty(conv.displayEmail)) conv.displayEmail else if (!TextUtils.isEmpty(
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

                // With a conversation the notification settings row and favoriteView are shown;
                // without one both hide.
                callButtonsLayout?.let { showView(it) }
                favoriteView?.let { showView(it) }
            } else {
                callButtonsLayout?.let { hideView(it) }
                favoriteView?.let { hideView(it) }
            }

            if (this.contact != null) {
                // In first mode the avatar is fetched again at CONTACT_IMAGE_HEIGHT and the flag
                // refreshed; otherwise the cached bitmap is shown at once.
                if (firstMode) {
                    // In first mode the avatar is fetched on a background thread and then posted
                    // to the main looper. If the contact is null, the cached bitmap is posted
                    // to the main looper as well.
                    Thread {
                        val con = getContact()
                        if (con != null) {
                            val myContext = getContext() ?: MainApplication.getAppContext()
                            val bitmapPair = ContactManager.fetchAvatar(getContact(), "", avatarSize, CONTACT_IMAGE_HEIGHT, myContext!!)

                            this.avatarBitmap2 = bitmapPair.first
                            this.blockEnabled = bitmapPair.second ?: false

                            Handler(Looper.getMainLooper()).post {
                                setAvatarImage(blockEnabled, this.avatarBitmap2)
                            }
                        } else {
                            Handler(Looper.getMainLooper()).post {
                                setAvatarImage(blockEnabled, this.avatarBitmap2)
                            }
                        }
                    }.start()
                } else {
                    setAvatarImage(blockEnabled, this.avatarBitmap2)
                }
                // Counts shared media for the contact passed in and writes it into the shared
                // media row's value.
                ContactLoadTask(WeakReference<TextView>(headerLayout2?.let { findStatusView(it) })).execute(contact)
            }
        }
    }

    private fun collectRecentItems() {
        // Rebuilds recentItems from the recent chat; does nothing when there is none.
        this.recentContact?.let { rc ->
            this.recentItems?.clear()
            val itemsIterator = rc.getItems().iterator()
            while (itemsIterator.hasNext()) {
                val item = itemsIterator.next()
                // An outgoing call with end time 0 is turned into a canceled call on the item
                // itself before it is sorted.
                if (item.getEndTime() == 0L && item.getType() == RecentCallType.OUTGOING) {
                    item.setType(RecentCallType.CANCELED)
                }
                // Outgoing, canceled and call-out items and incoming, missed and callback items
                // are kept; any other type is dropped.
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

    /**
     * Renders the contact field; nothing happens when it has no number list.
     */
    private fun bindContact() {
        if (contact?.numbers != null) {
            var name = contact?.name ?: ""
            var nameQuery = ""

            // For a name starting with "0" or "+", drops the first and last characters to get a
            // query; for example "+37499" gives "3749".
            if (name.startsWith("0") || name.startsWith("+")) {
                if (name.length > 1) {
                    nameQuery = name.substring(1, name.length - 1);
                }
            }

            // The profile's display name replaces the contact name when the name is empty or when
            // ppUriSuffix contains that query.
            if (contact!!.ppUriSuffix != null && (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(nameQuery) && contact!!.ppUriSuffix!!.contains(nameQuery)))) {
                val profile = Engine.getInstance().profileService.getProfile(contact!!.ppUriSuffix)
                if (profile != null) {
                    name = ProfileManager.getDisplayName(profile, contact!!.displayNumber ?: name)
                }
            }

            if (!TextUtils.isEmpty(name)) {
                nameTextView?.text = name
            }

            hideKeyboard(headerLayout);
            // A non-favorite contact shows the favorites row only when ContactManager knows its
            // extId; a favorite hides it.
            if (contact!!.isFavorite == false) {
                if (ContactManager.getContactByExtId(contact!!.extId) != null) {
                    favoriteLayout?.let { DensityUtils.show(it) }
                    addFavoritesDivider?.let { DensityUtils.show(it) }
                }
            } else {
                favoriteLayout?.let { DensityUtils.hide(it) }
                addFavoritesDivider?.let { DensityUtils.hide(it) }
            }
            // The block row reads unblock_contact when any number is blocked; this label later
            // drives fillNumbersLayout.
            if (isNumberBlocked()) {
                blockLayout?.let { setLabelResource(it, R.string.unblock_contact) }
            } else {
                blockLayout?.let { setLabelResource(it, R.string.block_contact) }
            }
            dividerView?.let { DensityUtils.show(it) }

            populateNumbers(contact?.numbers)
            loadNumberEmailPairs(contact as ZangiContact)

            // Starts from contact.isZangi(); when that is false, a non-empty only-Zangi number
            // list makes it true. The result drives both the button states and the row layout.
            var isNotZangiContact = contact!!.isZangi()

            if (contact!!.isZangi == false) {
                val onlyZangiNumbersList = contact!!.onlyZangiNumbersList
                isNotZangiContact = onlyZangiNumbersList != null && !onlyZangiNumbersList.isEmpty()
            }
            setAvatarVisible(isNotZangiContact)
            setBlockedVisible(isNotZangiContact)

            // Starts a profile fetch on the shared executor for each number with a non-empty full
            // number.
            if (contact?.numbers != null) {
                for (item in contact!!.numbers!!) {
                    if (item.fullNumber != null && item.fullNumber != "") {
                        ProfileManager.ProfileFetchTask(item.fullNumber, null).executeOnExecutor(
                            MainApplication.getExecutor())
                    }
                }
            }
        }
    }

    /**
     * Turns the recent chat into a synthetic one-number contact and shows it; bindContact then
     * renders the same contact.
     */
    private fun bindRecentGroup() {
        var recentGroup = recentContact
        if (recentGroup != null) {
            // The banner says number when the recent chat has no description and email when it has
            // one.
            if (TextUtils.isEmpty(recentGroup.getDescription())) {
                notInContactsText?.setText(getString(R.string.this_number_is_not_in_your_contacts));
            } else {
                notInContactsText?.setText(getString(R.string.this_email_is_not_in_your_contacts));
            }
            contact = ZangiContact()
            val list = ArrayList<ZangiNumber>()

            var number = PhoneUtils.stripPlusSign(recentGroup.key, PhoneUtils.getZipCode(), false)
            var zangiNumber : ZangiNumber? = Engine.getInstance().storageService.getContactNumber(number)
            if(zangiNumber == null || !zangiNumber!!.isZangi){
                // importUnknownNumber runs when the number is not stored or is stored without the
                // isZangi flag.
                importUnknownNumber(number)
            }

            // An unknown number gets a fresh ZangiNumber labeled mobile; in both cases its number
            // and email are then overwritten with the recent key and description.
            if (zangiNumber == null) {
                zangiNumber = com.zalrebex.zangi.core.model.contact.ZangiNumber()
                zangiNumber!!.setLabel(getString(R.string.title_mobile))
            }

            zangiNumber!!.number = recentGroup.key
            zangiNumber!!.email = recentGroup.description

            val profile = Engine.getInstance().profileService.getProfile(recentGroup.key)
            var displayNumber: String? = recentGroup.getDescription()
            if (TextUtils.isEmpty(displayNumber))
                displayNumber = recentGroup.key

            if (profile != null) {
                contact!!.firstName = profile.getFirstName()
                contact!!.lastName = profile.getLastName()
            }
            val contactModel = Engine.getInstance().contactService.contactCache.getContactByNumber(number, zangiNumber!!.email)

            // A cache hit supplies names and extId; a miss sets extId to -1, which makes
            // resetContactState offer add-contact.
            if (contactModel != null) {
                contact!!.firstName = contactModel.getFirstName()
                contact!!.lastName = contactModel.getLastName()
                contact!!.extId = contactModel.getExtId()
            } else {
                contact!!.extId = -1L
            }
            // The display name takes "first last" when both exist, else the first or last name,
            // else the description, else the key. For example first "Ann" with no last name gives
            // "Ann".
            if (!TextUtils.isEmpty(contact!!.firstName)) {
                displayNumber = contact!!.firstName
            }
            if (!TextUtils.isEmpty(contact!!.lastName)) {
                if (!TextUtils.isEmpty(contact!!.firstName)) {
                    displayNumber = "${contact!!.firstName} ${contact!!.lastName}";
                } else {
                    displayNumber = contact!!.lastName
                }
            }

            // ppUriSuffix is the plus-stripped number, which ContactLoadTask and onUpdateIntent
            // later use to match this contact.
            contact!!.ppUriSuffix = number
            contact!!.displayNumber = displayNumber

            if (!TextUtils.isEmpty(displayNumber)) {
                contact!!.name = displayNumber
            } else if (TextUtils.isEmpty(contact!!.name)) {
                contact!!.name = recentGroup.key
            }

            nameTextView?.text = displayNumber

            // The favorites row shows only for a cached contact that is not a favorite.
            if (contactModel != null && contactModel.isFavorite == false) {
                favoriteLayout?.let { DensityUtils.show(it) }
                addFavoritesDivider?.let { DensityUtils.show(it) }
            } else {
                favoriteLayout?.let { DensityUtils.hide(it) }
                addFavoritesDivider?.let { DensityUtils.hide(it) }
            }

            list.add(zangiNumber!!)
            contact!!.setNumbers(list)
            val listN = ArrayList<ZangiNumber>()
            listN.add(zangiNumber!!)
            populateNumbers(listN)


            dividerView?.let { DensityUtils.show(it) }
        }
    }

    /**
     * Renders a chat info; resetViewVisibility runs first, which also turns avatarLoaded off so
     * the recent call rows stay hidden.
     */
    private fun bindGroup() {
        resetViewVisibility()
        var isNotZangiContact = false
        if (contactModel?.getNumbers() != null) {
            for (it in contactModel!!.getNumbers()!!) {
                // The flag becomes true when any number is flagged isZangi.
                if (it.isZangi) {
                    isNotZangiContact = true
                    break
                }
            }
        }

        // When neither the number nor the display name matches the email pattern, the banner says
        // number; otherwise it says email. contactModel!! relies on showContactInfo calling this
        // only with a chat info set.
        if (!(isRegisteredNumber(contactModel!!.getNumber()) || isRegisteredNumber(contactModel!!.getDisplayName()))) {
            notInContactsText?.setText(getString(R.string.this_number_is_not_in_your_contacts));
        } else {
            notInContactsText?.setText(getString(R.string.this_email_is_not_in_your_contacts));
        }

        val number = PhoneUtils.stripPlusSign(contactModel?.getNumber(), PhoneUtils.getZipCode(), false)
        var zangiNumber : ZangiNumber? = Engine.getInstance().storageService.getContactNumber(number)
        if(zangiNumber == null || !zangiNumber!!.isZangi){
            importUnknownNumber(number)
        }

        if (zangiNumber != null) {
            zangiNumber!!.number = contactModel?.getNumber()
        }

        val profile = Engine.getInstance().profileService.getProfile(contactModel?.getNumber())
        if (profile != null) {
            contactModel?.setFirstName(profile.getFirstName())
        }

        if (contactModel?.getNumbers() != null) {
            val name = if (contactModel?.getDisplayName() != null) contactModel!!.getDisplayName() else ""
            if (!TextUtils.isEmpty(name)) {
                nameTextView?.text = name
            }
            // A temporary contact wraps the chat info's numbers so loadNumberEmailPairs can read
            // them.
            val contact = com.zalrebex.zangi.core.model.contact.ZangiContact()
            contact.numbers = contactModel?.getNumbers()


            dividerView?.let { DensityUtils.show(it) }
            populateNumbers(contactModel?.getNumbers())
            loadNumberEmailPairs(contact)
        }
        setAvatarVisible(isNotZangiContact)
        setBlockedVisible(isNotZangiContact)
        // The add-contact row and avatarView hide for an app user or when the chat info has no
        // first name.
        if (isNotZangiContact || contactModel?.getFirstName() == null) {
            addContactLayout?.let { DensityUtils.hide(it) }
            avatarView?.let { DensityUtils.hide(it) }
        }
        chatLayout?.let { DensityUtils.show(it) }
    }

    /**
     * Creates a new adapter on each call and attaches it before filling; without a context it
     * returns after showing the list but before replacing the adapter.
     */
    internal fun populateNumbers(list: List<ZangiNumber>?) {
        numbersRecyclerView?.let { DensityUtils.show(it) }
        adapter = InfoNumberAdapter(context ?: return)
        // The adapter holds this fragment through a WeakReference, so the adapter does not keep
        // the fragment alive.
        adapter?.setDelegate2(WeakReference<InfoNumberAdapter.ItemListener>(this))
        numbersRecyclerView?.setAdapter(adapter)
        fillNumbers(list)
    }

    /**
     * True when the email pattern is found anywhere in the text (find, not a full match); null or
     * empty gives false.
     */
    private fun isRegisteredNumber(number: String?): Boolean {
        if (number.isNullOrEmpty() == true) {
            return false;
        }

        return AppConstants.emailPattern.matcher(number).find()
    }

    private fun fillNumbers(list: List<ZangiNumber>?) {
        if (list == null) {
            return
        }
        val list = ArrayList(list.map { item ->
            var isConversationNumber = false
            // A number is marked as the conversation's when its full number equals the jid; for a
            // recent chat it is enough that the key contains the full number, so "+37499" contains
            // "37499".
            if (conversation != null) {
                isConversationNumber = item.fullNumber == conversation!!.conversationJid
            } else if (recentContact != null) {
                if (recentContact!!.key != null && item.fullNumber != null) {
                    isConversationNumber = recentContact!!.key.contains(item.fullNumber)
                }
            }

            // Entries with neither number nor email map to null and are removed by filterNotNull.
            if (item.number.isNullOrEmpty() && item.email.isNullOrEmpty()) {
                return@map null
            }
            InfoNumberItemSource(item.number, item.email, item.label, getStatusText(item),
                item.isZangi, item.isFavorite, item, isConversationNumber)
        }.filterNotNull())
        adapter?.setItems(list)
    }

    /**
     * Puts the rows back into the layout used for a non-user view; it also sets avatarLoaded to
     * false, so a later showContactInfo hides the recent call rows.
     */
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
        // Receivers are created once and reused; unregisterListeners sets them to null so the next
        // view creates them again.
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
        // Refreshes the recent chat's call items only when the current recent list has the same
        // size as recentContacts and ContactManager gives a position.
        Notifications.addObserver(this, Notifications.NotificationId.UPDATE_RECENT_ITEM) {
            if(recentContact != null) {
                if (recentContact?.getKey() != null) {
                    val recentChats = Engine.getInstance().recentService.getRecentChats(false)
                    val listSize = recentChats.size
                    val recentContactsSize = recentContacts?.size
                    // only refresh when the group list still has the same shape
                    if (listSize == recentContactsSize) {
                        val position = ContactManager.getRecentGroupPosition()
                        if (position != null) {
                            val recentChat = recentChats[position]
                            val items = recentChat.getItems()
                            recentContact?.setItems(items)
                            // The adapter is updated with recentItems as already collected;
                            // collectRecentItems is not run again here.
                            resetViewVisibility()
                            recentInfoAdapter?.update(recentItems)
                        }
                    }
                }
            }
        }

        // The notification value reads the mute type and end time from the intent extras.
        Notifications.addObserver(this, Notifications.NotificationId.MUTE_CHANGED) {
            val intent = it as Intent
            val muteType = intent.getSerializableExtra("com.pcglobalco.bingotelapp.MUTE_CHANGED_TYPE") as MuteItem.MuteType
            val till = intent.getLongExtra("com.pcglobalco.bingotelapp.MUTE_CHANGED_TILL_WHEN", 0L)
            val findNameView = callButtonsLayout?.let { findStatusView(it) }
            updateMuteState(muteType, till, findNameView,true)
        }

        // Each registration (or its loss) asks again for the online status of the contact's numbers.
        Notifications.addObserver(this, Notifications.NotificationId.REGISTRATION_EVENT) {
            onRegistrationSignal(it as ZangiRegistrationEventArgs)
        }

        // Clears both avatar caches, then looks up the contact named by the deleteUser extra (-1
        // when absent); a hit is re-rendered in first mode so the avatar is fetched again,
        // otherwise the presenter reloads deleted state.
        Notifications.addObserver(this, Notifications.NotificationId.CONTACT_LIST_CHANGED) {
            avatarBitmap2 = null
            ContactManager.setAvatar(null)
            val intent = it as Intent
            val userId = intent.getLongExtra("deleteUser", -1L)
            val contact = ContactManager.getContactById(userId)
            if (contact != null) {
                addContactPending = true
                showContactInfo(contact, contactModel, recentContact, recentContacts, true)
                ContactManager.updateContact(contact)
            } else {
                addContactPending = true
                presenter.reloadDeleted(true, true)
            }
        }

        // Registers the receivers on a new thread and exits when the fragment has no activity.
        Thread {
            val context = activity ?: return@Thread
            val filter = IntentFilter("com.pcglobalco.bingotelapp.updateContactListUI")
            filter.addAction("com.pcglobalco.bingotelapp.updateContactAfterNativeChange")
            filter.addAction("com.pcglobalco.bingotelapp.UPDATE_SINGLE_CONTACT_AVATAR")
            context.registerReceiver(avatarReceiver, filter)
            context.registerReceiver(blockReceiver, IntentFilter("com.pcglobalco.bingotelapp.INST_MESSAGES_RECEIVED"))
            // The recent list update action is registered only while showAllNumbers is true at
            // this moment.
            if (showAllNumbers) {
                context.registerReceiver(avatarReceiver, IntentFilter("com.pcglobalco.bingotelapp.UPDATE_RECENT_LIST_UI_KEY"))
            }
        }.start()
    }

    fun onUpdateIntent(intent: Intent) {
        // With no source left the screen closes.
        if(contact == null && recentContact == null && contactModel == null){
            goBack()
            return
        }
        addContactPending = true
        val action = intent.action
        // Only the single-avatar action carries a number; for other actions number is null.
        val number = if (action == "com.pcglobalco.bingotelapp.UPDATE_SINGLE_CONTACT_AVATAR") {
            intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER")
        } else {
            null
        }

        // reload when the changed picture belongs to the shown contact, recent chat or model
        if (contact != null) {
            // Reloads when the changed number matches the contact's ppUriSuffix, the recent key or
            // the chat info number, each with plus signs removed. A null number also equals a null
            // suffix, so another action reloads a contact without ppUriSuffix here.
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
        // With a contact set, any intent that did not match above still reloads.
        if(contact != null){
            presenter.reload(true)
        }
    }

    private fun unregisterListeners() {
        // Without an activity nothing is unregistered.
        val context = activity ?: return
        blockReceiver?.let {
            context.unregisterReceiver(it)
            blockReceiver = null
        }
        avatarReceiver?.let {
            context.unregisterReceiver(it)
            avatarReceiver = null
        }
        Notifications.removeObserverFromAll(this)
    }

    /**
     * A null bitmap leaves the image and the gradient views unchanged.
     */
    private fun setAvatarImage(setFullScreenMode: Boolean, imgBmp: Bitmap?) {
        imgBmp?.apply {
            // Full-screen mode crops the bitmap to fill and shows both gradients so the white name
            // stays readable; otherwise the bitmap is centered and the gradients hide.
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

            // The bitmap is set through a post on the main handler, so it appears on a later frame
            // even when called on the main thread.
            MainApplication.getMainHandler().post {
                avatarImage?.setImageBitmap(this)
            }
        }
    }

    internal fun setStatusText(onlineStatus: Int, lastOnlineTime: Long) {
        val context = context ?: return
        // Status 0 means last seen: lastOnlineTime is in seconds ago, so 120 gives a time two
        // minutes before now, and -1 gives no text. Status 1 is online; any other value gives no
        // text.
        val text = when(onlineStatus){
            0 -> {
                val calendar = GregorianCalendar()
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

    /**
     * Accepts any value but acts only on a ZangiContact, replacing numberPairs with the number and
     * email of each entry that has a number.
     */
    private fun loadNumberEmailPairs(o: Any?) {
        if (o is ZangiContact) {
            numberPairs = arrayListOf()
            for (item in o.numbers) {
                val number = item.getNumber()
                if (number != null) {
                    numberPairs?.add(kotlin.Pair(item.getNumber(), item.getEmail()))
                }
            }
        }
    }

    /**
     * Sets all four buttons from the flag, then turns the call button on when a short number
     * without email exists.
     */
    internal fun setAvatarVisible(fromProfile: Boolean) {
        setCallButtonsEnabled(fromProfile)
        if (hasPhoneNumberWithoutEmail()) {
            callButton?.isEnabled = true
        }
        // The call-out button is enabled only when hasSingleNumberOnly is true, the user has no
        // email, and some number has no email.
        inviteButton?.isEnabled = !(!hasSingleNumberOnly() || Identity.instance.hasEmail() || !hasNumberWithoutEmail())
    }

    /**
     * True when the contact or the chat info has a number whose isHaveEmail is false.
     */
    private fun hasNumberWithoutEmail(): Boolean {
        var withoutEmail = contact?.numbers?.firstOrNull {
            !it.isHaveEmail()
        }
        return withoutEmail != null || contactModel?.getNumbers()
            ?.firstOrNull {
                !it.isHaveEmail()
            } != null
    }

    /**
     * Switches between two layouts: with visible true (an app user) the action rows show and the
     * invite row and avatar hide, and with false the reverse. In both cases a contact found by findContact() also
     * hides callLayout and blockContainer.
     */
    internal fun setBlockedVisible(visible: Boolean) {
        if (visible) {
            actionLayout?.showView()
            addressRowView?.showView()
            favoriteLayout?.showView()
            callIcon?.showView()
            addressLayout?.showView()
            callRowView?.showView()
            headerLayout2?.showView()
            messageRowView?.showView()
            blockLayout?.showView()
            blockDivider?.showView()
            // the invite row: an app user needs no invitation
            createContactLayout?.hideView()
            avatarView?.hideView()
            // callLayout and blockContainer hide whenever a contact resolves, in both branches.
            if (getContact() != null) {
                callLayout?.hideView()
                blockContainer?.hideView()
            }
        } else {
            actionLayout?.hideView()
            addressRowView?.hideView()
            favoriteLayout?.hideView()
            callIcon?.hideView()
            addressLayout?.hideView()
            callRowView?.hideView()
            headerLayout2?.hideView()
            messageRowView?.hideView()
            blockLayout?.hideView()
            blockDivider?.hideView()
            createContactLayout?.showView()
            avatarView?.showView()
            if (getContact() != null) {
                callLayout?.hideView()
                blockContainer?.hideView()
            }
        }
    }

    /**
     * The ColorStateList set on each button switches its text between the enabled color and gray
     * as these flags change.
     */
    private fun setCallButtonsEnabled(enabled: Boolean) {
        callButton?.isEnabled = enabled
        messageButton?.isEnabled = enabled
        videoButton?.isEnabled = enabled
        inviteButton?.isEnabled = enabled
    }

    private fun openContactEditor(contactId: Long) {
        val ctx = context
        val contentResolver = ctx?.contentResolver
        // Queries the device contacts table for the row whose _ID equals extId; without a context
        // or resolver there is no cursor and nothing opens.
        val c: Cursor? = if (ctx != null && contentResolver != null) contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null) else null
        if (c != null) {
            if (c.moveToFirst()) {
                // Turns the sync flag off before handing the contact to the system editor, and
                // finishActivityOnSaveCompleted asks the editor to return after saving.
                Engine.getInstance().configurationService.putBoolean(AppConstants.syncingKey, false)
                val id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID))
                val intent = Intent(Intent.ACTION_EDIT)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
                intent.data = uri
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            c.close()
        }
    }

    /**
     * addContactPending is set before the check, so it is set even when only a contact field is
     * present and nothing opens.
     */
    private fun addContact() {
        addContactPending = true
        if (recentContact == null && contactModel == null) {
            return
        }
        if (recentContact != null) {
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.key, recentContact?.description ?: null, "", true)
        } else if (contactModel != null) {
            // For a chat info, each number is added by its full form when that is non-empty, else
            // by its plain form; the avatar comes from MediaUtils, and AddContact.start gets the
            // item before the add screen opens.
            val numbers = ArrayList<String>()
            var zangiNumbers = ArrayList<ZangiNumber>()
            if (contactModel != null) {
                addContactPending = false
                if (contactModel!!.numbers != null) {
                    zangiNumbers = contactModel!!.numbers as ArrayList<ZangiNumber>
                    for (phoneNumber in contactModel!!.numbers!!) {
                        if (phoneNumber.fullNumber.isNotEmpty()) {
                            numbers.add(phoneNumber.fullNumber)
                        } else if (phoneNumber.number.isNotEmpty()) {
                            numbers.add(phoneNumber.number)
                        }
                    }
                }
                val item = ContactInfoItem(contactModel?.firstName, null, numbers, null, null, zangiNumbers, null, MediaUtils.loadAvatarBitmap(zangiNumbers, -1L, context, false), false)
                AddContact.start(item)
            }
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {

            AbstractZangiActivity.startAddContactActivity(activity, contactModel?.email, contactModel?.lastName, contactModel?.firstName, true)
        }
    }

    private fun inviteContact() {
        // Sends one invite: by email when the entry has one, otherwise by SMS to its E.164 number.
        if (contact == null || contact?.numbers == null) return
        showAllNumbers = false
        if (contact!!.numbers!!.size == 1) {
            if (!TextUtils.isEmpty(contact!!.numbers!![0].email)) {
                sendInvitationEmail(contact!!.numbers!![0].email, context)
            } else {
                sendInviteSms(contact!!.numbers!![0].e164Number)
            }
        } else if (contact!!.numbers!!.size > 1) {
            val activity = activity ?: return
            val numbers = ArrayList<ZangiNumber>()
            for (number in contact!!.numbers!!) {

                // With several numbers, entries with neither number nor email are skipped; one
                // left is invited at once, more open a sheet after the contact's number list is
                // replaced by the filtered one.
                if (TextUtils.isEmpty(number.number) && TextUtils.isEmpty(number.email)) continue
                numbers.add(number)
            }
            if (numbers.size == 1) {
                if (!TextUtils.isEmpty(numbers.get(0).email)) {
                    sendInvitationEmail(numbers.get(0).email, context)
                } else {
                    sendInviteSms(numbers.get(0).e164Number)
                }
            } else if (numbers.size > 1) {
                contact?.numbers = numbers
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.NumberType.ALL, showAllNumbers, false)
                performContactNumberAction(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, adapter)
            }

        }
    }

    private fun chooseNumberToCreate() {
        // A chat info without a contact becomes a temporary contact with its numbers and extId.
        var currentContact = contact
        if (currentContact == null) {
            if (contactModel == null) return
            currentContact = ZangiContact()
            currentContact.numbers = contactModel!!.numbers
            currentContact.extId = contactModel!!.extId
        }

        val numbers = currentContact.numbers
        if (numbers == null || numbers.isEmpty()) return

        // A single entry opens directly; otherwise a single only-Zangi number opens directly with
        // its own contactExtId, and anything else opens the number sheet.
        if (currentContact.numbers != null && currentContact.numbers.size == 1) {
            openSingleChatSelection(numbers[0].number, numbers[0].email, currentContact.extId)
        } else {
            val onlyZangiNumbers = currentContact.onlyZangiNumbersList
            if (onlyZangiNumbers != null && onlyZangiNumbers.isNotEmpty() && onlyZangiNumbers.size == 1) {
                openSingleChatSelection(onlyZangiNumbers[0].number, onlyZangiNumbers[0].email, onlyZangiNumbers[0].contactExtId)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, currentContact, NumbersBottomSheetAdapter.NumberType.ALL, true, false)
                performContactNumberAction(ContactAction.CREATE_GROUP, resources.getText(R.string.choose_number) as String, adapter)
            }
        }
    }

    private fun markFavorite() {
        val currentContact = contact ?: return
        // Marks the whole contact favorite in the cache and shows the favorite menu item.
        Engine.getInstance().contactService.contactCache.setFavorite(currentContact, true)
        if (optionsMenu != null) {
            optionsMenu!!.findItem(R.id.favorite_button)?.isVisible = true
        }
        addFavoriteLayout?.hideView()
        addFavoritesDivider?.hideView()
    }

    private fun checkContactsPermission() {
        // Request code 1007. A true result opens the chat background screen at once; a grant that
        // comes later through the callback reloads the presenter instead.
        val needRequest = PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(results: ArrayList<android.util.Pair<String, Boolean>>?, granted: Boolean) {
                if (granted) {
                    AppConstants.isFirstLaunch = true
                    presenter.reload(true)
                } else {
                    AppConstants.isFirstLaunch = false
                }
            }
        })
        if (needRequest) {
            AppConstants.isFirstLaunch = true
            openChatBackgroundScreen()
        } else {
            AppConstants.isFirstLaunch = false
        }
    }

    private fun shareContactMedia() {
        val defaultZipCode = PhoneUtils.getZipCode()
        if (contact != null && contact?.onlyZangiNumbersList != null) {
            // Collects the only-Zangi numbers, strips plus signs against the zip code and drops
            // those that become null; without a contact or such a list nothing opens.
            val nums = (0 until contact?.onlyZangiNumbersList!!.size).map { contact?.onlyZangiNumbersList!![it].number }

            val numbers = nums.mapNotNull { PhoneUtils.stripPlusSign(it, defaultZipCode, false) }.toTypedArray()
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, numbers)
            startActivity(intent)
            sharedMediaOpened = true
        }
    }

    private fun showNotificationPreview() {
        // The listener receives this fragment so the choice can update the preview row.
        AlertDialogs.showOptionsDialog(context, Any(), AlertDialogView.AlertType.NOTIFICATION_PREVIEW, NotificationPreferenceListener(this))
    }

    private fun fillNumbersLayout() {
        // Gathers the contact's numbers in stripped form without duplicates; a recent chat or chat
        // info alone gives an empty list.
        val numbersList = ArrayList<String?>()
        if (contact != null) {
            val code: String? = PhoneUtils.getZipCode()
            for (item in contact!!.numbers) {
                val formatedNumber: String? =
                    PhoneUtils.stripPlusSign(item.getNumber(), code, false)
                if (formatedNumber != null && !numbersList.contains(formatedNumber)) {
                    numbersList.add(formatedNumber)
                }
            }
        }
        // The block row's current label decides: block_contact opens the block dialog, anything
        // else the unblock dialog; the label view is passed so the dialog can change it.
        // activity!! throws when detached.
        val labelText = blockLayout?.let { getLabelText(it) }
        if (labelText == activity!!.getString(R.string.block_contact)) {
            showBlockDialog(numbersList, blockLayout?.let { findNameView(it) })
        } else {
            showUnblockDialog(numbersList, blockLayout?.let { findNameView(it) })
        }
    }

    private fun checkCallOutPermission() {
        // When checkPermission returns true the call starts at once; otherwise it starts from the
        // callback when onResolution is true. Call-out and free call share request code 1001.
        if (PermissionHelper.checkPermission(
                activity, 1001, true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, onResolution: Boolean) {
                        if (onResolution) {
                            startCallOut()
                        }
                    }
                })
        ) {
            startCallOut()
        }
    }

    private fun checkVideoCallPermission() {
        if (PermissionHelper.checkPermission(
                activity,
                1009,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(
                        permissions: ArrayList<Pair<String, Boolean>>,
                        onResolution: Boolean
                    ) {
                        if (onResolution) {
                            startFreeVideoCall()
                        }
                    }
                })
        ) {
            startFreeVideoCall()
        }
    }

    private fun checkFreeCallPermission() {
        if (PermissionHelper.checkPermission(
                activity,
                1001,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(
                        permissions: ArrayList<Pair<String, Boolean>>,
                        onResolution: Boolean
                    ) {
                        if (onResolution) {
                            startFreeCall()
                        }
                    }
                })
        ) {
            startFreeCall()
        }
    }

    private fun startFreeCall() {
        // Clears the preference flag before the free call so the call is voice.
        CallHelper.setPreferenceFlag(false)
        val title = resources.getText(R.string.free_call) as String
        performContactAction(ContactAction.FREE_CALL, title)
    }

    private fun startFreeVideoCall() {
        // The video call stops here when setting the preference flag returns false.
        if (!CallHelper.setPreferenceFlag(true)) {
            return
        }
        val title = resources.getText(R.string.video_call) as String
        performContactAction(ContactAction.FREE_VIDEO_CALL, title)
    }

    private fun startCallOut() {
        showAllNumbers = false
        val contact: ZangiContact?
        // Without a loaded contact, build one from the chat info
        if (this.contact == null || numberPairs == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
            contact.setName(contactModel!!.getName())
        } else {
            contact = this.contact
        }
        // Nothing happens without pairs. One pair calls its number with the email as the title; on
        // an auto-reply result the block row reads block_contact again.
        if (numberPairs != null && numberPairs!!.isNotEmpty()) {
            if (numberPairs!!.size == 1) {
                val number = numberPairs?.get(0)?.first
                val title = numberPairs?.get(0)?.second
                CallHelper.callNumber(activity, number, title, object : ChatFragment.Callback {
                    override fun callback(isAutoReply: Boolean) {
                        if (isAutoReply) {
                            val linearLayout: LinearLayout? = blockLayout
                            if (linearLayout != null) {
                                setLabelResource(
                                    linearLayout,
                                    R.string.block_contact
                                )
                            }
                        }
                    }
                })
            } else {
                // Several pairs open the sheet with showAllNumbers false and the adapter's last
                // flag true.
                val adapter = NumbersBottomSheetAdapter(
                    activity,
                    contact,
                    NumbersBottomSheetAdapter.NumberType.ALL,
                    showAllNumbers,
                    true
                )
                performContactNumberAction(
                    ContactAction.CALL_OUT,
                    resources.getText(R.string.call_out) as String,
                    adapter
                )
            }
        }
    }

    private fun startMessage() {
        showAllNumbers = true
        val contact: ZangiContact
        if (this.contact == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
            contact.setName(contactModel!!.getDisplayName())
        } else {
            contact = this.contact!!
        }

        // Uses only the only-Zangi numbers; an empty list does nothing.
        val onlyZangiNumbersList = contact.getOnlyZangiNumbersList()
        if (onlyZangiNumbersList.isNotEmpty()) {
            if (onlyZangiNumbersList.size == 1) {
                // With one number and an open conversation, goes back to it instead of opening a
                // new one.
                if (conversation != null) {
                    activity!!.onBackPressed()
                } else {
                    // A short number opens the chat as it is; any other number opens with its full
                    // number in international form.
                    if (PhoneUtils.isShortNumber(onlyZangiNumbersList[0].getNumber())) {
                        startConversationWithFlags(
                            onlyZangiNumbersList[0].getNumber(),
                            contact.getName(),
                            this.contact,
                            false,
                            false
                        )
                    } else {
                        startConversationWithFlags(
                            PhoneUtils.toInternationalNumber(
                                PhoneUtils.toInternationalNumber(onlyZangiNumbersList[0].getFullNumber())
                            ),
                            contact.getName(),
                            contact,
                            false,
                            false
                        )
                    }
                }
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity,
                    contact,
                    NumbersBottomSheetAdapter.NumberType.ALL,
                    showAllNumbers,
                    false
                )
                performContactNumberAction(
                    ContactAction.MESSAGE,
                    resources.getText(R.string.message_from_message) as String,
                    adapter
                )
            }
        }
    }

    /**
     * Builds a temporary contact from the chat info when no contact is set, and does nothing when
     * neither exists or there are no numbers.
     */
    private fun performContactAction(action: ContactAction, title: String) {
        showAllNumbers = true
        val contact: ZangiContact?
        if (this.contact == null) {
            if (contactModel == null) {
                return
            }
            contact = ZangiContact()
            contact.numbers = contactModel!!.getNumbers()
            contact.setExtId(contactModel!!.getExtId())
        } else {
            contact = this.contact
        }
        val zangiNumbers = contact!!.numbers
        if (zangiNumbers == null || zangiNumbers.isEmpty()) {
            return
        }
        val zipcode: String = PhoneUtils.getZipCode()
        // One number is called directly, short numbers as they are and others by their full number
        // in international form; with several, a single only-Zangi number is called directly,
        // otherwise a sheet opens.
        if (zangiNumbers.size == 1) {
            if (PhoneUtils.isShortNumber(zangiNumbers[0].getNumber())) {
                callNumber(zangiNumbers[0].getNumber(), zipcode, zangiNumbers[0].getEmail())
            } else {
                callNumber(
                    PhoneUtils.toInternationalNumber(zangiNumbers[0].getFullNumber()),
                    zipcode,
                    zangiNumbers[0].getEmail()
                )
            }
        } else {
            val onlyZangiNumbersList: List<ZangiNumber>? = contact.getOnlyZangiNumbersList()
            if (onlyZangiNumbersList != null && onlyZangiNumbersList.isNotEmpty() && onlyZangiNumbersList.size == 1) {
                callNumber(onlyZangiNumbersList[0].getNumber(), zipcode, onlyZangiNumbersList[0].getEmail())
            } else {
                performContactNumberAction(
                    action,
                    title,
                    NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberType.ALL,
                        showAllNumbers,
                        false
                    )
                )
            }
        }
    }

    private fun performContactNumberAction(
        action: ContactAction?,
        title: String?,
        adapter: NumbersBottomSheetAdapter
    ) {
        // The tapped position indexes adapter.zangiNumbers, and that number and email go to
        // dispatchContactAction with the action chosen by the caller.
        val sheet = ContactActionSheet()
        sheet.setCallTypeListener(object : CallTypeListener {
            override fun onClick(position: Int) {
                dispatchContactAction(action, adapter.zangiNumbers.get(position).number, adapter.zangiNumbers.get(position).email)
            }
        })
        sheet.setAdapter(adapter)
        sheet.setContactName(title)
        // activity!! throws when the fragment is detached.
        sheet.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    private fun dispatchContactAction(action: ContactAction?, number: String?, email: String?) {
        when (action) {
            // Free and video calls both go through callNumber; the call type was already set by
            // the preference flag before the sheet opened.
            ContactAction.FREE_CALL -> if (number != null) {
                callNumber(
                    number,
                    PhoneUtils.getZipCode(),
                    email
                )
            }

            ContactAction.FREE_VIDEO_CALL -> if (number != null) {
                callNumber(
                    number,
                    PhoneUtils.getZipCode(),
                    email
                )
            }

            ContactAction.MESSAGE -> {
                // Picking the number of the conversation already open goes back to it instead of
                // starting another.
                val strippedNumber: String? = PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), false)
                if (conversation != null && conversation?.conversationJid == strippedNumber) {
                    activity!!.onBackPressed()
                    return
                }
                if (number != null) {
                    startConversationWithFlags(
                        number,
                        if (contact != null) contact!!.getName() else null,
                        contact,
                        false,
                        false
                    )
                }
            }

            // The call-out callback sets the block row to read block_contact again on an
            // auto-reply result.
            ContactAction.CALL_OUT -> CallHelper.callNumber(
                activity,
                number,
                email,
                object : ChatFragment.Callback {
                    override fun callback(isAutoReply: Boolean) {
                        if (isAutoReply) {
                            val linearLayout: LinearLayout? = blockLayout
                            if (linearLayout != null) {
                                setLabelResource(
                                    linearLayout,
                                    R.string.block_contact
                                )
                            }
                        }
                    }
                })

            ContactAction.CALL_BACK -> if (number != null) {
                onNumberClicked(number)
            }

            // Same permission pattern as checkContactsPermission, with request code 1007, but
            // opens the background screen for the chosen number.
            ContactAction.CHAT_BACKGROUND -> {
                if (PermissionHelper.checkPermission(
                        activity,
                        1007,
                        true,
                        object : PermissionHelper.PermissionCallback {
                            override fun onResult(
                                permissions: ArrayList<Pair<String, Boolean>>,
                                doNotCheckAgain: Boolean
                            ) {
                                if (doNotCheckAgain) {
                                    AppConstants.IS_FIRST_LAUNCH = true
                                    if (number != null) {
                                        openChatBackgroundForNumber(number)
                                    }
                                } else {
                                    AppConstants.IS_FIRST_LAUNCH = false
                                }
                            }
                        })
                ) {
                    AppConstants.IS_FIRST_LAUNCH = true
                    if (number != null) {
                        openChatBackgroundForNumber(number)
                    }
                } else {
                    AppConstants.IS_FIRST_LAUNCH = false
                }
            }

            ContactAction.ADD_TO_FAVORITE -> {
                if (number != null) {
                    setFavoriteForNumber(number, true)
                }
                if (!(contact?.isAnyNotFavoriteNumber()!!)) {
                    favoriteLayout?.let { DensityUtils.showView(it) }
                    addFavoritesDivider?.let { DensityUtils.showView(it) }
                }
            }

            // An email invites by email; otherwise the number gets an SMS invite.
            ContactAction.INVITE -> if (!TextUtils.isEmpty(email)) {
                sendInvitationEmail(email, context)
            } else {
                sendInviteSms(number)
            }

            ContactAction.CREATE_GROUP -> openSingleChatSelection(
                number,
                email,
                if (contact != null) contact!!.getExtId() else null
            )

            else -> {}
        }
    }

    /**
     * Blocked numbers go to CallHelper.blockContact, which on true sets the block row back to
     * block_contact; other numbers show the progress overlay and try a call-back.
     */
    fun onNumberClicked(zangiNumber: String) {
        val model = Engine.getInstance().servicesB.getBlockedNumber(zangiNumber)
        // When the block service returns an entry for this number, no call is attempted and the
        // number is passed to CallHelper.blockContact instead.
        if (model == null) {
            ensureProgressOverlay()
            showCallBackProgress(actionBar, rootLayout, progressBar)
            // The overlay is hidden again when callBack reports it could not start.
            if (!callBack(zangiNumber, actionBar, view)) {
                hideProgressOverlay()
            }
        } else {
            CallHelper.blockContact(activity, zangiNumber, object : ChatFragment.Callback {
                override fun callback(result: Boolean) {
                    if (result) {
                        blockLayout?.let { l ->
                            setLabelResource(l, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    /**
     * Created once: a full-size RelativeLayout over the root with a 200 by 7 dp progress bar;
     * later calls reuse it.
     */
    private fun ensureProgressOverlay() {
        if (actionBar == null) {
            actionBar = RelativeLayout(context)
            actionBar?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            progressBar = ProgressBar(context)
            val progressParams = RelativeLayout.LayoutParams(DensityUtils.dpToPx(200), DensityUtils.dpToPx(7))
            progressParams.addRule(RelativeLayout.END_OF)
            progressBar?.layoutParams = progressParams
            actionBar?.addView(progressBar)
            rootLayout?.addView(actionBar)
        }
    }

    /**
     * Re-enables the home tabs and the header views that the progress phase disabled.
     */
    private fun hideProgressOverlay() {
        actionBar?.let { DensityUtils.hideView(it) }
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabledRecursive(headerLayout, true)
    }

    private fun setFavoriteForNumber(number: String, favorite: Boolean) {
        val zangiContact = contact ?: return
        // Matches numbers by their stripped forms, so "+37499" and "37499" match; all matches are
        // updated, the rows redrawn and the contact saved.
        val selectedNumbers = zangiContact.numbers
                .filter { PhoneUtils.stripPlusSign(it.number, PhoneUtils.getZipCode(), false) == PhoneUtils.stripPlusSign(number, PhoneUtils.getZipCode(), false) }
        for (info in selectedNumbers) {
            info.setFavorite(favorite)
        }
        fillNumbers(zangiContact.numbers)
        val engine = Engine.getInstance()
        engine.contactService.updateContact(zangiContact, true)
    }

    private fun callNumber(numberFormatted: String, regionId: String, numberZangiId: String?) {
        // The stripped form with the true flag is used only for the block lookup; the call itself
        // uses the number as given.
        val number = PhoneUtils.stripPlusSign(numberFormatted, regionId, true)
        val model = Engine.getInstance().servicesB.getBlockedNumber(number)
        if (model == null) {
            CallHelper.startCall(activity, numberFormatted, numberZangiId)
            // Stores the dialed number under the identity call key when there is no ID (email) for
            // it, and an empty string otherwise.
            if (TextUtils.isEmpty(numberZangiId)) {
                Engine.getInstance().configurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberFormatted, true)
            } else {
                Engine.getInstance().configurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            }
        } else {
            CallHelper.blockContact(activity, number, object : ChatFragment.Callback {
                override fun callback(result: Boolean) {
                    if (result) {
                        blockLayout?.let { l ->
                            setLabelResource(l, R.string.block_contact)
                        }
                    }
                }
            })
        }
    }

    private fun openChatBackgroundScreen() {
        showAllNumbers = true
        val contact = contact
        val recentContact = recentContact
        val chatBg = Intent(activity, ScreenChooseBackground::class.java)
        // Several only-Zangi numbers open a sheet; a single one opens the screen directly unless
        // it is short, which shows an invalid-number toast.
        if (contact != null && contact.onlyZangiNumbersList != null && contact.onlyZangiNumbersList.isNotEmpty()) {
            if (contact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.NumberType.ALL, showAllNumbers, false)
                performContactNumberAction(ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
            } else if (contact.onlyZangiNumbersList.size == 1) {
                if (PhoneUtils.isShortNumber(contact.onlyZangiNumbersList[0].number)) {
                    showCustomToastRes(activity, R.string.invalid_number)
                    return
                }
                chatBg.putExtra(AppConstants.userIndividualBackgroundKey, contact.onlyZangiNumbersList[0].number)
                startActivity(chatBg)
            }
        } else if (recentContact != null && recentContact.key != null && recentContact.key.isNotEmpty()) {
            if (PhoneUtils.isShortNumber(this.recentContact?.key)) {
                showCustomToastRes(activity, R.string.invalid_number)
                return
            }
            chatBg.putExtra(AppConstants.userIndividualBackgroundKey, recentContact.key)
            startActivity(chatBg)
        }
    }

    private fun openChatBackgroundForNumber(number: String) {
        // Short numbers are rejected with a toast before the background screen opens.
        if (PhoneUtils.isShortNumber(number)) {
            showCustomToastRes(activity, R.string.invalid_number)
            return
        }
        val chatBg = Intent(activity, ScreenChooseBackground::class.java)
        chatBg.putExtra(AppConstants.userIndividualBackgroundKey, number)
        startActivity(chatBg)
    }

    /**
     * addContactPending is set on every registration event, which makes the next showContactInfo
     * refresh the menu items.
     */
    fun onRegistrationSignal(args: ZangiRegistrationEventArgs) {
        addContactPending = true
        try {
            AppLogger.logInfo(className, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            if (contact != null) {
                val zangiContact = contact as ZangiContact
                when (args.eventType) {
                    // On successful registration asks online status for each only-Zangi number,
                    // stripped, skipping empty results and the user's own number; any other event
                    // asks only for the contact's display number.
                    RegistrationEvent.REGISTRATION_OK -> {
                        if (zangiContact.onlyZangiNumbersList != null && zangiContact.onlyZangiNumbersList.isNotEmpty()) {
                            val zipCode = PhoneUtils.getZipCode()
                            val displayName = PhoneUtils.getDisplayName()
                            zangiContact.onlyZangiNumbersList
                                    .map { number -> PhoneUtils.stripPlusSign(number.number, zipCode, false) }
                                    .filter { number -> number != null && number.isNotEmpty() && number != displayName }
                                    .forEach { Engine.getInstance().messagingService.requestOnlineStatus(it) }
                        }
                    }
                    else -> {
                        val contactFormatted = PhoneUtils.stripPlusSign(contact?.displayNumber, PhoneUtils.getZipCode(), false)
                        Engine.getInstance().messagingService.requestOnlineStatus(contactFormatted)
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.logInfo(className, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }
    }

    private fun styleCallButton(button: Button, icon: Int, label: Int): Button {
        // 70dp tall and buttonWidth wide, with the theme's selectable background for a tap ripple
        // and the icon placed above the label.
        button.layoutParams = LinearLayout.LayoutParams(buttonWidth, DensityUtils.dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        val drawable: Drawable
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = button.context.resources.getDrawable(icon, button.context.theme)
        } else {
            drawable = button.context.resources.getDrawable(icon)
        }
        // mutate gives this button its own drawable state, so changes to it do not reach other
        // users of the same resource.
        drawable.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val enabledColor : Int
        val disabledColor : Int

        // API 23 and above read the colors with the button's theme; older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= 23) {
            enabledColor = button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
            disabledColor = button.resources.getColor(R.color.color_gray, button.context.theme)
        } else {
            enabledColor = ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
            disabledColor = ContextCompat.getColor(button.context, R.color.color_gray)
        }
        val colors = intArrayOf(enabledColor, disabledColor)

        button.setTextColor(ColorStateList(states, colors))
        button.setText(button.context.resources.getText(label))
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        // the icon and label take the button's whole size (the default padding clipped the label)
        button.setPadding(0, 0, 0, 0)
        // Two minimum lines keep all four buttons the same height whether the label wraps or not.
        button.setMinLines(2)
        return button
    }

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetChangeListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            /**
             * i is the app bar's vertical offset, 0 when fully expanded and more negative as it
             * collapses.
             */
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                var scale: Float
                var alpha: Float
                var translatedX: Float = callLayoutStart.toFloat()
                var translatedY: Float = 0f
                var translatedScale : Float
                var callRowTranslation: Float
                // With the example sizes collapsingOffset is 840 and collapseThreshold 912, so
                // this branch runs for every i at or below 0 on API 21 and above.
                if (collapsingOffset + i < collapseThreshold) {
                    // Progress t = (840 + i - 240) / (912 - 240): t is about 0.893 at i = 0 and 0
                    // at i = -600; t is not clamped.
                    val translation: Float = (collapsingOffset + i - collapsedMinOffset) /
                            (collapseThreshold - collapsedMinOffset)
                    // The name's scale goes from 17/24 (about 0.708) at t = 0 to 1 at t = 1; for
                    // example t = 0.5 gives 20.5 / 24, about 0.854.
                    val setvalue: Float = startScale + (endScale - startScale) * translation
                    scale = setvalue / endScale

                    // The size lost by scaling is 7/24 of the name's width and height; for a name
                    // 300 px wide this is 87.5 px, shrinking linearly to 0 as t reaches 1.
                    val avatarTranslateY = avatarTravel * (1f - startScale / endScale)
                    val titleTranslateY = titleTravel * (1f - startScale / endScale)
                    translatedScale = avatarTranslateY - avatarTranslateY * translation
                    val translatedY1: Float = titleTranslateY - titleTranslateY * translation

                    // Moving the name down by half its height loss keeps its bottom edge in place,
                    // since views scale around their center.
                    translatedY = titleBaseY + translatedY1 / 2
                    callRowTranslation = callRowStartY - callRowOffset

                    // The avatar, divider and status fade in with t: invisible at t = 0 and opaque
                    // at t = 1.
                    alpha = translation
                    val remaining = 1f - translation
                    callRowTranslation *= remaining
                    // Shifting x by half the width loss keeps the scaled name's left edge fixed,
                    // or its right edge in right-to-left layouts; with a 300 px name at t = 0 the
                    // shift is 43.75 px.
                    if (isRTL) {
                        titleX = avatarBaseX + translatedScale / 2
                    } else {
                        titleX = avatarBaseX - translatedScale / 2
                    }
                    if (isRTL) {
                        translatedX = callLayoutStart - (callRowEndX - callLayoutStart) * remaining
                    } else {
                        translatedX = callLayoutStart + (callRowEndX - callLayoutStart) * remaining
                    }
                } else {
                    // Outside the range the name returns to its base x, but only once titleX has
                    // been set, so before the first collapse the layout's x stays.
                    if (titleX != null) {
                        titleX = avatarBaseX
                    }
                    alpha = 1.0f
                    scale = 1.0f
                    callRowTranslation = 0f
                }

                if (titleX != null) {
                    titleView?.x = titleX as Float
                }

                titleView?.let {
                    val offsetTitle: Int
                    // The notification row's offset is added to the name's y only while the status
                    // line is empty.
                    if (subtitleView?.text.isNullOrEmpty()) {
                        offsetTitle = callRowTranslation.toInt() / 2
                    } else {
                        offsetTitle = 0
                    }
                    it.y = translatedY + offsetTitle
                }

                avatarImage?.alpha = alpha
                dividerView?.alpha = alpha
                statusView?.alpha = alpha

                // Sets the notification settings row's x and y on each offset change.
                callButtonsLayout?.x = translatedX
                callButtonsLayout?.y = callRowTranslation + callRowBaseY

                titleView?.scaleX = scale
                titleView?.scaleY = scale
            }
        }
    }

	/**
	 * Same frame as styleCallButton, but the text color comes from the buttonTextColor selector
	 * and the icon is taken as loaded, without mutate.
	 */
	private fun createActionButton(button: Button, iconRes: Int, text: String): Button {
		button.layoutParams = LinearLayout.LayoutParams(buttonWidth, DensityUtils.dpToPx(70))
		val outValue = TypedValue()
		button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
		button.setBackgroundResource(outValue.resourceId)
		button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(button.context, iconRes), null, null)
		button.setTextColor(buttonTextColor)
		button.text = text
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
		button.setPadding(0, 0, 0, 0)
		button.minLines = 2
		return button
	}

	/**
	 * Extension used on a fresh LinearLayout: a 49dp tappable row with 25dp side margins and a
	 * ripple background. The label is added first and the value view second, only when showValue
	 * is true, so findStatusView returns null for rows without a value.
	 */
	private fun LinearLayout.buildInfoRow(colorRes: Int, labelRes: Int, showValue: Boolean = false, value: String = ""): LinearLayout {
		val linearLayout = this
		linearLayout.orientation = LinearLayout.HORIZONTAL
		val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(49))
		params.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), 0)
		linearLayout.layoutParams = params
		linearLayout.gravity = Gravity.CENTER_VERTICAL
		linearLayout.isClickable = true
		linearLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

		val textView = TextView(linearLayout.context)
		textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		textView.text = textView.resources.getString(labelRes)
		textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
		linearLayout.addView(textView)

		if (showValue) {
			val valueView = TextView(linearLayout.context)
			valueView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize)
			valueView.gravity = Gravity.END
			valueView.text = value
			valueView.setTextColor(ContextCompat.getColor(valueView.context, R.color.contact_info_call_button_color))
			linearLayout.addView(valueView)
		}
		return linearLayout
	}

	// The avatar bitmap decoded for the view is let go with it.
	private fun releaseResources() {
		avatarBitmap = null
	}

	// The notification settings value: on while the chat is not muted, off while it is.
	private fun updateMuteState(type: MuteItem.MuteType?, till: Long, view: TextView?, animate: Boolean) {
		// A missing mute type counts as not muted and shows on.
		view?.setText(if (type == null || type == MuteItem.MuteType.NOT_MUTED) R.string.on else R.string.off)
	}

	// A status for one of this contact's numbers (from an incoming presence message): true when it is the contact's.
	internal fun matchesContactStatus(contact: ZangiContact?, number: String?, status: Int, lastActivity: Long) =
		updateNumberStatus(contact, number, status, lastActivity)

	/**
	 * These helpers address a row built by buildInfoRow by child index: 0 for the label and 1 for
	 * the value; a child that is not a TextView is skipped or gives null.
	 */
	private fun setLabelResource(row: LinearLayout, labelRes: Int) {
		val labelView = row.getChildAt(0)
		if (labelView is TextView) {
			labelView.setText(labelRes)
		}
	}

	internal fun getLabelText(row: LinearLayout): String? {
		val labelView = row.getChildAt(0)
		return if (labelView is TextView) labelView.text.toString() else null
	}

	private fun findNameView(row: LinearLayout): TextView? {
		val view = row.getChildAt(0)
		return if (view is TextView) view else null
	}

	internal fun findStatusView(row: LinearLayout): TextView? {
		val view = row.getChildAt(1)
		return if (view is TextView) view else null
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		// Only request code 2445 with a result intent is handled; the returned phone number is
		// looked up through ContactSyncService and the screen is re-rendered in first mode, so the
		// avatar is fetched again.
		if (requestCode != 2445 || intent == null) return
		val phone = intent.getStringExtra("com.pcglobalco.bingotelapp.USER_PHONE_NUMBER") ?: return
		val contact = ContactSyncService.getInstance().findContactByNumber(phone)
		this.showContactInfo(contact, contactModel, recentContact, recentContacts, true)
	}

	override fun onItemViewClicked(source: InfoNumberItemSource, view: View) {
		// Nothing happens when the stripped number already belongs to a contact. A short number is
		// placed through placeCall; otherwise the preference flag is cleared for a voice call, an
		// internal entry starts a call and any other entry is dialed when its number strips.
		val isShortCode = PhoneUtils.isShortNumber(source?.number)
		val number = PhoneUtils.stripPlusSign(source?.number, PhoneUtils.getZipCode(), true)
		if (Engine.getInstance().contactService.getContact(number) == null) {
			if (isShortCode) {
				CallHelper.placeCall(activity, source?.number, number, source?.displayName, true)
			}
			else {
				CallHelper.setPreferenceFlag(false)
				if (source != null && source.isInternal) {
					CallHelper.startCall(activity, source.number, source.displayName)
				}
				else if (number != null) {
					CallHelper.makeCall(activity, source?.number, source?.displayName)
				}
				else {
					// When the number does not strip to a value, the row's background is cleared
					// and the number is not stored.
					view?.background = null
					return
				}
				Engine.getInstance().configurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", source?.number, true)
			}
		}
	}

	override fun onItemClicked(item: InfoNumberItemSource) {
		val number = item?.number
		val displayName = item?.displayName
		// The dialog title is the display name when set, else the number, and the single copy
		// entry copies that title, which can be the name rather than the number.
		if (number == null && displayName == null) return
		val builder = AlertDialogs.createBuilder(context)
		builder.setCancelable(true)
		val title = if (TextUtils.isEmpty(displayName)) number else displayName
		builder.setTitle(title)
		val items = arrayOf<CharSequence>(context!!.getString(R.string.copy_title_message))
		builder.setItems(items, DialogInterface.OnClickListener { _, which ->
			if (which == 0) {
				val clipboard = context?.getSystemService("clipboard") as ClipboardManager?
				val clip = ClipData.newPlainText("phone_number", title)
				clipboard?.setPrimaryClip(clip)
			}
		})
		val alertDialog = builder.create()
		alertDialog.setCanceledOnTouchOutside(true)
		alertDialog.show()
		val window = alertDialog.window
		// window!! relies on show() having created the window; the width comes from AlertDialogs.
		window!!.setLayout(AlertDialogs.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
		AlertDialogs.setCurrentDialog(alertDialog)
	}

	override fun onItemLongClicked(item: InfoNumberItemSource) {
		val networkService = Engine.getInstance().networkService
		// The settings dialog opens only while the network service is active; otherwise a
		// not-connected toast is shown.
		if (networkService.isActive) {
			AlertDialogs.showSettingsDialog(activity, this, item?.number, item?.displayName)
		} else {
			BaseScreenFragment.showCustomToastRes(context, R.string.not_connected)
		}
	}

	/**
	 * Status 0 gives a last-seen text from lastActivity seconds ago, or null when it is -1; status
	 * 1 gives online; any other status gives null.
	 */
	fun getStatusText(number: ZangiNumber): String? {
		return when (number.status) {
			0 -> if (number.lastActivity != -1L) TimeFormatter.formatLastOnline(context, GregorianCalendar().apply {
				time = Date(System.currentTimeMillis() - number.lastActivity * 1000)
			}, true) else null
			1 -> context?.resources?.getString(R.string.online)
			else -> null
		}
	}

	/**
	 * Counts stored messages for a contact off the main thread and writes the count into a
	 * TextView held weakly, so a destroyed view is neither kept alive nor updated.
	 */
	class ContactLoadTask(viewRef: WeakReference<TextView>) : AsyncTask<ZangiContact, Any, String>() {

		private val viewRef = viewRef

		override fun doInBackground(vararg params: ZangiContact?): String {
			return countZangiNumbers(*params)
		}

		override fun onPostExecute(result: String) {
			setResultText(result)
		}

		// Sums the stored counts for the first contact's Zangi numbers
		protected fun countZangiNumbers(vararg contacts: ZangiContact?): String {
			AppLogger.logInfo("TTTTTTTTTTTTTTTT", " GetSharedMediaFilesCountAsync")
			var formatCount = "0"
			// Only the first contact passed is read. With one only-Zangi number the count uses the
			// contact's ppUriSuffix; with several the counts for each normalized full number are
			// added, so 3 and 5 give "8". A null contact or empty list gives "0".
			if (contacts[0]?.onlyZangiNumbersList != null && contacts[0]?.onlyZangiNumbersList!!.size > 0) {
				if (contacts[0]!!.onlyZangiNumbersList!!.size == 1) {
					AppLogger.logInfo("TTTTTTTTTTTTTTTT", " contacts[0]?.ppUriSuffix       =====      " + contacts[0]?.ppUriSuffix)
					var count = Engine.getInstance().storageService.getMessagesFlag(contacts[0]?.ppUriSuffix, true).size
					formatCount = count.toString()
				} else if (contacts[0]?.onlyZangiNumbersList!!.size > 1) {
					var count = 0
					contacts[0]!!.onlyZangiNumbersList.forEach { number ->
						count += Engine.getInstance().storageService.getMessagesFlag(PhoneUtils.normalizeNumber(number.fullNumber), true).size
					}
					formatCount = count.toString()
				}
			}
			return formatCount
		}

		protected fun setResultText(result: String) {
			super.onPostExecute(result)
			// Sets the text only while the view is still alive.
			if (viewRef.get() != null) {
				viewRef.get()!!.text = result
			}
		}

	}
}
