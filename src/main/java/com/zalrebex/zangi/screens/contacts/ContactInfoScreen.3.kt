package com.zalrebex.zangi.screens.contacts

import android.app.Activity
import androidx.lifecycle.Observer
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {

    private var rootLayout: RelativeLayout? = null
    private var rootView: View? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var toolbar: Toolbar? = null
    private var headerLayout: LinearLayout? = null
    private var scrollView: NestedScrollView? = null

    private var avatarShadow: View? = null
    private var nameTextView: SimpleTextView? = null
    private var statusText: SimpleTextView? = null

    private var notInContactsText: TextView? = null
    private var actionButtonsLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var callButtonsLayout: LinearLayout? = null
    private var chatBgLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var messageRowView: View? = null
    private var callRowView: View? = null
    private var favoriteView: View? = null
    private var blockDivider: View? = null
    private var createContactLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var videoButton: Button? = null
    private var inviteButton: Button? = null
    private var blockContainer: View? = null
    private var recentItems: ArrayList<RecentItem> = ArrayList<RecentItem>()
    private var infoTextView: TextView? = null
    private var recentInfoAdapter: RecentInfoAdapter? = null
    private var listView: ListView? = null
    private var adapter: InfoNumberAdapter? = null
    private var numbersRecyclerView: RecyclerView? = null
    private var addressLayout: LinearLayout? = null
    private var addressRowView: View? = null
    private var callIcon: View? = null
    private var actionLayout: LinearLayout? = null
    private var addFavoritesDivider: View? = null
    private var notificationSettingsDivider: View? = null
    private var notificationPreviewDivider: View? = null
    private var blockContactDivider: View? = null
    private var headerLayout2: LinearLayout? = null
    private var headerLayout3: LinearLayout? = null
    private var displayName: String? = null
    private var blockEnabled = true

    private val contactImageHeight = 0
    private val collapsingOffsetEnd = 1.0f
    private val collBottomLength = 0
    private val bottomMargin = 0

    private val className = ContactInfoScreen::class.java.canonicalName
    private var avatarImage: ImageView? = null
    private var contact: ZangiContact? = null
    private var contactModel: ChatInfo? = null
    private var recentContact: RecentChat? = null
    private var avatarBitmap: Bitmap? = null
    private var avatarBitmap2: Bitmap? = null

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
            // The bar starts collapsed. The posted offset below then places it at exactly
            // -collapsingOffset rather than at the fully collapsed height.
            _appBarLayout.setExpanded(false)
            _appBarLayout.addOnOffsetChangedListener(createOffsetChangeListener())
            // Runs after the first layout pass, when the AppBarLayout's behavior exists. It reads
            // the field appBarLayout, which is assigned further down in this block, before the
            // posted lambda runs. Calling it earlier would hit a null behavior and leave the bar
            // at its default offset.
            _appBarLayout.post {
                // This is an unchecked cast. If the bar had been attached to a parent other than
                // the CoordinatorLayout, it would throw a ClassCastException inside the posted
                // runnable.
                val aCoordinatorLayoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
                val behavior = aCoordinatorLayoutParams.behavior
                (behavior as AppBarLayout.Behavior?)?.setTopAndBottomOffset(-collapsingOffset)
            }
            appBarLayout = _appBarLayout

            val collapsingToolbar = CollapsingToolbarLayout(context)
            appBarLayout?.addView(collapsingToolbar)
            val aAppBarLayoutParams = collapsingToolbar.layoutParams as AppBarLayout.LayoutParams
            // EXIT_UNTIL_COLLAPSED keeps the pinned toolbar visible while the avatar scrolls away.
            // Without SCROLL the bar would not react to the nested scroll at all.
            aAppBarLayoutParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
            this.collapsingToolbar = collapsingToolbar

            val avatarImage = ImageView(context)
            val cParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, columnCount)
            cParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            avatarImage.layoutParams = cParams
            avatarImage.scaleType = ImageView.ScaleType.CENTER
            avatarImage.setImageResource(R.drawable.ic_default_contact_avatar_big)
            collapsingToolbar.addView(avatarImage)
            avatarImage.visibility = View.VISIBLE
            this.avatarImage = avatarImage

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
            val llParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, rowSpacing.toInt())
            llParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
            // A status bar color and a top inset only exist from Lollipop on. On older devices the
            // toolbar keeps a zero top margin.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                with(context.window) {
                    statusBarColor = ContextCompat.getColor(context, R.color.contact_info_status_bar_color)
                }
                // This pushes the pinned toolbar below the status bar area by buttonHeight pixels,
                // so the up arrow is not drawn under it.
                llParams.setMargins(0, buttonHeight, 0, 0)
            }
            toolbar.layoutParams = llParams
            // The fragment installs its own toolbar as the activity's action bar. Any other
            // toolbar the host activity had is replaced for as long as this screen is shown.
            context.setSupportActionBar(toolbar)
            context.supportActionBar?.setDisplayShowHomeEnabled(true)
            context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(true)
            // A null title keeps the collapsing toolbar from drawing the activity label over the
            // name text.
            context.title = null
            collapsingToolbar.addView(toolbar)
            this.toolbar = toolbar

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
            nameTextView.setTextSize(collapsingOffsetEnd.toInt())
            val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            nameTextView.setTypeface(font)
            nameTextView.setTextColor(Color.WHITE)
            nameTextView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            headerLayout3.addView(nameTextView)
            this.nameTextView = nameTextView

            val statusText = SimpleTextView(context)
            statusText.setTextSize(collBottomLength)
            statusText.setText("    ")
            statusText.setTextColor(Color.WHITE)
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
            // This links the scroll view to the app bar. Scrolling the content then collapses or
            // expands the header, and the content is laid out below the bar.
            behavior.behavior = AppBarLayout.ScrollingViewBehavior()
            nestedScrollView.setClipToPadding(false)
            nestedScrollView.setBackgroundColor(Color.WHITE)
            scrollView = nestedScrollView

            val headerLayout = LinearLayout(context)
            headerLayout.orientation = LinearLayout.VERTICAL
            val hParams = LinearLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
            headerLayout.layoutParams = hParams
            // Child rows do not take focus. Without this, the list and recycler inside could grab
            // focus and make the scroll view jump to them.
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
            // The click opens a confirmation dialog whose answer goes back to this screen through
            // AlertScreenDelegate.
            notInContactsText.setOnClickListener(BlockToggleListener(it, this))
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

            callButton = createActionButton(Button(context), R.drawable.contact_info_call_button_selector, R.string.free_call)
            messageButton = createActionButton(Button(context), R.drawable.contact_info_video_button_selector, R.string.video_call)
            videoButton = createActionButton(Button(context), R.drawable.contact_info_chat_button_selector, R.string.message_from_message)

            // The label comes from the current live value when it is non-empty; otherwise the
            // default call-out string is used. The observer below keeps it updated afterwards.
            inviteButton = if (!TextUtils.isEmpty(Identity.callNameLiveData.value)) createActionButton(Button(context), R.drawable.contact_info_zangiout_button_selector, Identity.callNameLiveData.value as String)
            else createActionButton(Button(context), R.drawable.contact_info_zangiout_button_selector, R.string.call_out)

            // Keeps the call-out button label in sync with the configured name
            Identity.callNameLiveData.observe(this, object : Observer<String> {
                override fun onChanged(s: String?) {
                    if (TextUtils.isEmpty(s)) {
                        // getContext() can be null once the fragment is detached. The label is
                        // then set to null rather than throwing.
                        inviteButton?.text = getContext()?.getString(R.string.call_out)
                    } else {
                        inviteButton?.text = s
                    }
                }
            })

            callButton?.setOnClickListener { onFreeCallClick() }
            messageButton?.setOnClickListener { onVideoCallClick() }
            videoButton?.setOnClickListener { onChatClick() }
            inviteButton?.setOnClickListener { onCallOutClick() }

            actionButtons.addView(callButton)
            actionButtons.addView(messageButton)
            actionButtons.addView(videoButton)
            actionButtons.addView(inviteButton)

            val infoTextView = TextView(context)
            headerLayout.addView(infoTextView)
            infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
            infoTextView.setTextColor(ContextCompat.getColor(infoTextView.context, R.color.color_black))

            val infoTextParams = infoTextView.layoutParams as LinearLayout.LayoutParams
            infoTextParams.setMargins(DensityUtils.dpToPx(25), 0, DensityUtils.dpToPx(25), DensityUtils.dpToPx(13))

            // Typeface creation is guarded because some devices throw here. On failure the default
            // typeface stays and only a log entry is written.
            try {
                infoTextView.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            } catch (ex: Exception) {
                AppLogger.logError(className, "OS has bug in font")
            }

            DensityUtils.scaleView(infoTextView)
            this.infoTextView = infoTextView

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

            val numbersContainer = RecyclerView(context)
            val numbersManager = LinearLayoutManager(context)
            numbersContainer.layoutManager = numbersManager
            // The list sits inside a NestedScrollView. Turning off its own nested scrolling lets
            // the outer view handle all scrolling and the app bar collapse.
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


            createContactLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.invite_btn)
            addContactLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.create_new_contact)
            actionLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.create_group)
            favoriteLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_call_button_color, R.string.add_to_favorites)
            callButtonsLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
            chatBgLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.chat_bg)
            headerLayout2 = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.shared_media_text, true, "0")
            addressLayout = LinearLayout(getContext()).buildInfoRow(R.color.color_black, R.string.notification_preview_text, true, resources.getString(R.string.on))
            blockLayout = LinearLayout(getContext()).buildInfoRow(R.color.contact_info_block_contact_color, R.string.block_contact)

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

            // The favorite row shows only for a known contact that is not yet a favorite and that
            // ContactManager can resolve by extId. In every other case it stays hidden.
            if (contact == null || contact?.isFavorite == true) {
                favoriteView?.visibility = View.GONE
                favoriteLayout?.visibility = View.GONE
            } else {
                // The !! is reached only when contact is non-null, because the if branch above
                // catches null.
                val phone = ContactManager.getContactByExtId(contact!!.extId)
                if (phone != null) {
                    favoriteLayout?.visibility = View.VISIBLE
                    favoriteView?.visibility = View.VISIBLE
                }
            }

            createContactLayout?.setOnClickListener { onAddContactClick() }
            actionLayout?.setOnClickListener { onCreateGroupClick() }
            favoriteLayout?.setOnClickListener { onFavoriteClick() }
            callButtonsLayout?.setOnClickListener {
                applyNotificationSetting(openPhotoCapture(), recentContact)
            }
            chatBgLayout?.setOnClickListener { onChatBgClick() }
            headerLayout2?.setOnClickListener { onSharedMediaClick() }
            addressLayout?.setOnClickListener { onNotificationPreviewClick() }
            blockLayout?.setOnClickListener { onBlockClick() }
            addContactLayout?.setOnClickListener { onCreateContactClick() }

            // The row value is computed off the main thread and shown on it
            Thread(Runnable {
                val unknownString = getUnknownText()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // The layout may already be gone by the time the post runs, so the update
                    // quietly does nothing in that case.
                    getStatusLayout()?.let { layout -> findValueTextView(layout)?.text = unknownString }
                }
            }).start()

            recentItems = ArrayList<RecentItem>()

            // The name comes from the first non-null source in this order: contact, recentContact,
            // contactModel. An empty result falls back to the localized "unknown" string below.
            if (contact != null) {
                displayName = if (!TextUtils.isEmpty(contact!!.name)) contact!!.name else ""
            } else if (recentContact != null) {
                // For a recent chat, a non-empty photoUrl is used as the name, otherwise the key.
                displayName = if (!TextUtils.isEmpty(recentContact!!.photoUrl)) recentContact!!.photoUrl ?: "" else recentContact!!.key ?: ""
            } else if (contactModel != null) {
                displayName = if (!TextUtils.isEmpty(contactModel!!.name)) contactModel!!.name ?: "" else contactModel!!.key ?: ""
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = resources.getText(R.string.unknown) as String
            }
            nameTextView?.setText(displayName)

            if (contact != null) {
                // The avatar path is PROFILE_DIR + id + "/avatar.png". decodeFile returns null
                // when the file is missing or unreadable, and the avatar then stays at the default
                // drawable.
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.PROFILE_DIR + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
            } else if (recentContact != null) {
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.PROFILE_DIR + recentContact?.key + "/" + "avatar" + ".png", BitmapFactory.Options())
            } else if (contactModel != null) {
                avatarBitmap = BitmapFactory.decodeFile(ChatDataService.PROFILE_DIR + contactModel?.key + "/" + "avatar" + ".png", BitmapFactory.Options())
            }

            // avatarBitmap2 is only filled once, so a bitmap set earlier is never replaced here.
            if (avatarBitmap != null && avatarBitmap2 == null) {
                avatarBitmap2 = avatarBitmap
            }
            // setAvatarImage is called only when no bitmap was found, so it receives null here.
            if (avatarBitmap2 == null) {
                setAvatarImage(blockEnabled, avatarBitmap2)
            }

            // The static instance is published only after the first layout. Code reading
            // Holder.instance before then gets a null referent.
            this.rootLayout?.post {
                instance = WeakReference(this@ContactInfoScreen)
            }
        }
        return rootLayout
    }


    /**
     * A weak reference lets other components reach the visible screen without keeping a destroyed
     * fragment alive. Callers must handle get() returning null.
     */
    companion object Holder {
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }

    /**
     * This holds the activity strongly for the life of the view's click listener. Both dialog
     * buttons report back through the delegate with an AlertId.
     */
    private class BlockToggleListener(internal val activity: Activity, internal val delegate: AlertScreen.AlertScreenDelegate) : View.OnClickListener {

        override fun onClick(v: View) {
            // Showing a dialog on a finishing activity can throw. The error is logged instead of
            // crashing the click.
            try {
                val builder: AlertDialog.Builder
                builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AlertDialogCustom))
                builder.setTitle("Add contact")
                        .setPositiveButton("Yes") { dialogInterface, i -> delegate.onAlertScreenAlertClick(AlertId.addPeer) }
                        .setNegativeButton("No") { dialogInterface, i -> delegate.onAlertScreenAlertClick(AlertId.cancelAddPeer) }
                        .setMessage("Are you sure to add the contact?").show()
            } catch (e: Exception) {
                AppLogger.logError("BlockToggleListener : ", "error", e)
            }

        }
    }
}
