/*
 * A contact-info list row built entirely in code, showing a number or name, its type label, an
 * internal badge, an optional status and a "more" button on the trailing side. The init block sets
 * the row's size and click handlers, then builds the view tree top-down: each create step makes
 * one child, fills it and attaches it to a parent made just before, so the order of steps matters
 * for the lateinit fields. configureItem binds an InfoNumberItemSource to those views and keeps
 * the "more" button's visibility in step with Identity's call-name LiveData. Clicks and long
 * clicks go to a delegate held through a weak reference.
 */
package com.zalrebex.zangi.items

import androidx.lifecycle.Observer
import android.content.Context
import androidx.core.content.ContextCompat.getColor
import androidx.appcompat.app.AppCompatActivity
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.setHidden
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

/**
 * A vertical LinearLayout row; all child views exist once construction returns, so configureItem
 * can be called at any time after that.
 */
class InfoNumberItem (context: Context?) : LinearLayout(context) {
    private lateinit var mainLayout: LinearLayout
    private lateinit var generalLayout: RelativeLayout
    private lateinit var topL: LinearLayout
    private lateinit var numberTextView: TextView
    private lateinit var favoriteImageView: ImageView
    private lateinit var bottomL: RelativeLayout
    private lateinit var numberTypeTextView: TextView
    private lateinit var internalTextView: TextView
    private lateinit var statusTextView: TextView
    private lateinit var moreLayout: LinearLayout
    private lateinit var moreTextView: TextView

    init {
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        isClickable = true
        orientation = LinearLayout.VERTICAL
        // The height comes from a dimension resource and falls back to 0 when context is null; the
        // width fills the parent.
        val lp = LinearLayout.LayoutParams(matchParent, context?.resources?.getDimensionPixelOffset(R.dimen.contact_info_number_list_item_size) ?: 0)
        lp.gravity = Gravity.CENTER
        layoutParams = lp
        // Passes both the row and the clicked view; nothing happens if no delegate is set or it
        // has been collected.
        setOnClickListener {
            delegate?.get()?.onItemClick(this, it)
        }
        setOnLongClickListener {
            // Always returns true, so a long click is consumed and no normal click follows, even
            // without a delegate.
            delegate?.get()?.onItemLongClick(this)
            true
        }
        createGeneralLayout()
    }

    private fun createGeneralLayout() {
        generalLayout = RelativeLayout(getContext())
        val lp = RelativeLayout.LayoutParams(matchParent, wrapContent)
        lp.topMargin = dpToPx(6)
        lp.bottomMargin = dpToPx(6)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        generalLayout.layoutParams = lp
        // Main content is added to generalLayout before the "more" layout, and generalLayout joins
        // the row only after both are filled.
        createMainLayout()
        createMoreLayout()
        addView(generalLayout)
    }

    private fun createMainLayout() {
        mainLayout = LinearLayout(getContext())
        mainLayout.id = R.id.info_number_item_main_layout
        mainLayout.orientation = LinearLayout.VERTICAL
        val lp = RelativeLayout.LayoutParams(wrapContent, matchParent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        mainLayout.layoutParams = lp
        // createTopL must run before createBottomL, because createNumberTypeTextView touches
        // numberTextView, which is created inside createTopL; reversing them would throw on the
        // uninitialized lateinit.
        createTopL()
        createBottomL()
        generalLayout.addView(mainLayout)
    }

    private fun createTopL() {
        topL = LinearLayout(getContext())
        topL.orientation = LinearLayout.HORIZONTAL
        val lp = LinearLayout.LayoutParams(wrapContent, wrapContent)
        topL.layoutParams = lp
        createNumberTextView()
        mainLayout.addView(topL)
    }

    private fun createNumberTextView() {
        numberTextView = TextView(getContext())
        numberTextView.id = R.id.info_number_item_number_text_view
        numberTextView.maxLines = 1
        numberTextView.setTextColor(getColor(getContext(), R.color.color_black))
        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Keeps a 4 dp gap between the number line and the line below it.
        lp.bottomMargin = dpToPx(4)
        numberTextView.layoutParams = lp
        topL.addView(numberTextView)
    }

    private fun createFavoriteImageView() {
        favoriteImageView = ImageView(getContext())
        favoriteImageView.id = R.id.info_number_item_favorite_image_view
        favoriteImageView.visibility = View.GONE
        favoriteImageView.setImageResource(R.drawable.ic_favorite_stars)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        favoriteImageView.setPadding(dpToPx(7),dpToPx(2), 0,dpToPx(1))
        favoriteImageView.layoutParams = lp
        topL.addView(favoriteImageView)
    }

    private fun createBottomL() {
        bottomL = RelativeLayout(getContext())
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        bottomL.layoutParams = lp
        createNumberTypeTextView()
        createInternalTextView()
        createStatusTextView()
        mainLayout.addView(bottomL)
    }

    private fun createNumberTypeTextView() {
        numberTypeTextView = TextView(getContext())
        // This id is what the internal badge's END_OF/RIGHT_OF rule points at, so the badge sits
        // after the type label.
        numberTypeTextView.id = R.id.info_number_item_number_type_text_view
        numberTypeTextView.text = getContext()?.getString(R.string.title_mobile)
        numberTypeTextView.setTextColor(getColor(getContext(), R.color.contact_info_call_button_grey_color))
        numberTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        numberTypeTextView.layoutParams = lp
        numberTextView.gravity = Gravity.CENTER_VERTICAL
        bottomL.addView(numberTypeTextView)
    }

    private fun createInternalTextView() {
        internalTextView = TextView(getContext())
        internalTextView.id = R.id.info_number_item_internal_text_view
        internalTextView.setBackgroundResource(R.drawable.zangi_number_icon_grey)
        internalTextView.setPadding(dpToPx(9),0,dpToPx(9),dpToPx(1))
        internalTextView.text = getContext()?.getString(R.string.titel_zangi_lowCase)
        internalTextView.setTextColor(getColor(getContext(), R.color.color_white))
        internalTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        internalTextView.includeFontPadding = false
        internalTextView.gravity = Gravity.CENTER_VERTICAL
        // Fixed 45 by 14 dp pill; text padding and includeFontPadding=false keep the small label
        // inside that height.
        val lp = RelativeLayout.LayoutParams(dpToPx(45), dpToPx(14))
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        val rule = numberTypeTextView.id
        // Start/end rules and marginStart exist only from API 17, so older devices get the
        // left/right equivalents.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, rule)
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, rule)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = dpToPx(9)
        } else {
            lp.leftMargin = dpToPx(9)
        }
        internalTextView.layoutParams = lp
        bottomL.addView(internalTextView)
    }

    private fun createStatusTextView() {
        statusTextView = TextView(getContext())
        statusTextView.id = R.id.info_number_item_status_text_view
        statusTextView.text = getContext()?.getString(R.string.online)
        statusTextView.setTextColor(getColor(getContext(), R.color.contact_info_call_button_grey_color))
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 17+ both marginStart and leftMargin are set; below it only leftMargin
            // applies.
            lp.marginStart = getContext()?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        }
        lp.leftMargin = getContext()?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size) ?: 0
        statusTextView.layoutParams = lp
        // Completes the chain type label, then badge, then status, each placed after the previous
        // one by id.
        val rule = internalTextView.id
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(RelativeLayout.END_OF, rule)
        } else {
            lp.addRule(RelativeLayout.RIGHT_OF, rule)
        }
        bottomL.addView(statusTextView)
    }

    private fun createMoreLayout() {
        moreLayout = LinearLayout(getContext())
        moreLayout.id = R.id.info_number_item_more_layout
        moreLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        moreLayout.isClickable = true
        // Minimum height from a resource so the tap target stays usable even though the layout
        // wraps its text.
        moreLayout.minimumHeight = getContext()?.resources?.getDimensionPixelOffset(R.dimen.sub_title_height) ?: 0
        moreLayout.gravity = Gravity.CENTER_VERTICAL
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Pinned to the parent's end edge and centred vertically, over to the side of the main
            // content.
            lp.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        moreLayout.layoutParams = lp
        // Being clickable itself, this layout takes its own taps, which go to onMoreClick rather
        // than onItemClick.
        moreLayout.setOnClickListener {
            delegate?.get()?.onMoreClick(this)
        }
        createMoreTextView()
        generalLayout.addView(moreLayout)
    }

    private fun createMoreTextView() {
        moreTextView = TextView(getContext())
        moreTextView.text = getContext()?.getString(R.string.rates_title)
        moreTextView.setTextColor(getColor(getContext(), R.color.contact_info_call_button_color))
        moreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val lp = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = getContext()?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        lp.leftMargin = getContext()?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        moreTextView.layoutParams = lp
        moreLayout.addView(moreTextView)
    }

    /**
     * Callbacks for the row's three gestures; every one passes the row so the receiver can read
     * itemSource.
     */
    interface InfoNumberItemDelegate {
        fun onItemLongClick(item: InfoNumberItem)
        fun onItemClick(item: InfoNumberItem, view: View)
        fun onMoreClick(item: InfoNumberItem)
    }

    /**
     * The last source passed to configureItem, kept so delegate callbacks can tell which entry was
     * touched.
     */
    var itemSource: InfoNumberItemSource? = null
    /**
     * Weak, so the row does not keep its delegate alive; the caller must hold a strong reference
     * elsewhere.
     */
    var delegate: WeakReference<InfoNumberItemDelegate>? = null
    /**
     * Remembered so a later configureItem can unregister it before adding a new one.
     */
    private var callNameObserver: Observer<String>? = null

    /**
     * Fills every child from the source and can be called again on the same row; each call
     * replaces what the previous one set, including the call-name observer.
     */
    fun configureItem(item: InfoNumberItemSource) {
        itemSource = item
        // A null or empty displayName falls back to the number formatted by MediaUtils, so the top
        // line is never left blank by a missing name.
        var displayName = if (TextUtils.isEmpty(item.displayName)) {
            MediaUtils.formatDigitsKeepZeros(item.number)
        } else {
            item.displayName ?: ""
        }
        numberTextView.text = displayName
        val source = item.source
        // True only when the source is a ZangiNumber whose email is non-empty; any other source
        // counts as not email.
        val isEmailNumber = if (source is ZangiNumber) !TextUtils.isEmpty(source.getEmail()) else false
        // Without an explicit type the label defaults to home for email entries and mobile for
        // everything else; a given type is turned into its label by MediaUtils.
        if (TextUtils.isEmpty(item.type)) {
            if (isEmailNumber) numberTypeTextView.text = getContext()?.getString(R.string.title_home) else numberTypeTextView.text = getContext()?.getString(R.string.title_mobile)
        } else {
            numberTypeTextView.text = MediaUtils.getPhoneTypeLabel(item.type, getContext())
        }
        // The badge (the app's name) is shown on internal numbers, the app users'.
        internalTextView.setHidden(!item.isInternal)
        val isAnonymousNumber = if (source is ZangiNumber) source.getEmail().isNullOrEmpty() == false else false
        // Only whether this is null matters below: a null result keeps the "more" button hidden.
        val hasNumber = PhoneUtils.stripPlusSign(item.number, PhoneUtils.getZipCode(), false)
        // The button shows only when all four hold: the number strips to non-null, the entry is
        // not email, the user has no email, and the current call name is null or empty; failing
        // any one hides it.
        if (hasNumber != null  && !isEmailNumber && !Identity.instance.hasEmail() && Identity.instance.callNameLiveData.value.isNullOrEmpty()) {
            moreLayout.show()
        } else {
            moreLayout.hide()
        }
        (context as? AppCompatActivity)?.also {
            // Dropping the previous observer stops an old binding, with its own captured hasNumber
            // and isEmailNumber, from toggling this row's button after it is rebound.
            callNameObserver?.let { old -> Identity.instance.callNameLiveData.removeObserver(old) }
            // The lambda captures this binding's hasNumber and isEmailNumber and reruns the same
            // four-way test each time the call name changes.
            val observer = Observer<String> { callerName ->
                fun updateMoreLayout(callerName: String?) {
                    if (hasNumber != null && !isEmailNumber && !Identity.instance.hasEmail() && callerName.isNullOrEmpty()) {
                        moreLayout.show()
                    } else {
                        moreLayout.hide()
                    }
                }
                updateMoreLayout(callerName)
            }
            callNameObserver = observer
            // Bound to the activity's lifecycle, so LiveData stops delivering when the activity is
            // destroyed.
            Identity.instance.callNameLiveData.observe(it, observer)
        }

        var status = item.status
        setStatus(status)

        // Highlighted entries draw the number in the call-button colour; others reset to black,
        // which matters when a row is reused.
        if (item.isHighlight) {
            numberTextView.setTextColor(getColor(context, R.color.contact_info_call_button_color))
        } else {
            numberTextView.setTextColor(getColor(context, R.color.color_black))
        }
    }

    /**
     * A null status hides the label; any other value shows it as text.
     */
    private fun setStatus(status: String?) {
        if (status == null) {
            statusTextView.hide()
            return
        }
        // Matched against the localized "online" string: when the text equals it, for example the
        // same word as that resource, the label uses the app's main colour, and any other status
        // stays grey.
        if (status == context.resources.getString(R.string.online)) {
            statusTextView.setTextColor(getColor(context, R.color.app_main_color))
        } else {
            statusTextView.setTextColor(getColor(context, R.color.contact_info_call_button_grey_color))
        }
        statusTextView.show()
        statusTextView.text = status
    }
}
