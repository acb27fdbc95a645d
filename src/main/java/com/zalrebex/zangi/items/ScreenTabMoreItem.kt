/*
 * Builds the "more" tab's whole view tree in code, with no XML: a thin divider along the top, then
 * a scrolling column, then a hidden progress container. The column holds an account header (an
 * avatar beside name and phone text), a separator and a RecyclerView. The init block calls the
 * builders in a fixed order. Each create method assigns its field and attaches its view to a
 * parent made by the calling step, so a container's children are added before the container joins
 * the tree. Other code reaches the list through getScreenRecycler/setScreenRecycler and the avatar
 * through its public field.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.MarginUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {

    /**
     * Divider at the top; its divider_line id is the anchor for the scroll view's BELOW rule.
     */
    private var lineView: View? = null
    private var scrollView: NestedScrollView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var myAccountRelativeLayout: RelativeLayout? = null
    /**
     * Public so callers can replace the image; it starts with the default contact avatar drawable.
     */
    var userAvatarImageView: ImageView? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    private var userPhoneNumberTextView: TextView? = null
    private var userDataBottomLine: View? = null
    /**
     * The setter replaces only this reference and leaves the RecyclerView already attached to
     * rootLinearLayoutItems in place.
     */
    private var screenRecycler: RecyclerView? = null
    /**
     * Container for the progress spinner; it starts GONE and no method here makes it visible.
     */
    private var progressLinerLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null

    init {
        this.layoutParams = LayoutParams(matchParent, matchParent)
        // RelativeLayout draws children in the order they are added, so the progress container,
        // added last, draws above the scroll view whenever it is visible.
        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    fun getScreenRecycler(): RecyclerView? {
        return screenRecycler
    }

    fun setScreenRecycler(screenRecycler: RecyclerView?) {
        this.screenRecycler = screenRecycler
    }

    fun createView() {
        lineView = View(context)
        lineView?.setId(R.id.divider_line)
        lineView?.layoutParams = LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        lineView?.backgroundColor = ContextCompat.getColor(context, R.color.tab_stroce_color)
        addView(lineView)
    }

    fun createScrollView() {
        scrollView = NestedScrollView(context)
        scrollView?.layoutParams = LayoutParams(matchParent, matchParent).apply {
            // Keeps the scrolling content under the divider; this relies on createView having
            // given the line the divider_line id.
            addRule(RelativeLayout.BELOW, R.id.divider_line)
        }
        // isNestedScrollingEnabled on View is only available from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            scrollView?.isNestedScrollingEnabled = true
        }
        // Turns off the overscroll glow or stretch when the content reaches either end.
        scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    fun createItemsRootLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        rootLinearLayoutItems?.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        rootLinearLayoutItems?.backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // Only one child at a time receives a touch gesture, and no descendant, including the
        // recycler rows, can take focus.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        rootLinearLayoutItems?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The call order sets the vertical order of the column: account header first, then the
        // separator, then the list.
        createMyAccountRelativeLayout()
        createLinesView()
        createRecyclerView()
        scrollView?.addView(rootLinearLayoutItems)
    }

    fun createMyAccountRelativeLayout() {
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.setId(R.id.my_accaunt)
        // Inside a RelativeLayout subclass, the bare name LayoutParams resolves to
        // RelativeLayout.LayoutParams, even though the parent here is a LinearLayout.
        myAccountRelativeLayout?.layoutParams = LayoutParams(matchParent, wrapContent)
        // All four paddings come from dimension resources; left and right both use
        // settings_page_left_margin.
        myAccountRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        myAccountRelativeLayout?.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    fun createUserAvatarImageView() {
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.setId(R.id.account_icon_id)
        // Width and height read the same dimension, so the avatar is always square and CENTER_CROP
        // fills it without distortion.
        val wight = context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val hitht = context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val params = LayoutParams(wight, hitht).apply {
            MarginUtils.setLeftMargin(this, context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))
            rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        userAvatarImageView?.layoutParams = params
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar))
        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    fun createUserInfoRelativeLayout() {
        userInfoRelativeLayout = RelativeLayout(context)
        userInfoRelativeLayout?.layoutParams = LayoutParams(matchParent, wrapContent).apply {
            // The text block sits to the right of the avatar found by account_icon_id, so the
            // avatar must get that id before this rule is resolved.
            addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
            if (Build.VERSION.SDK_INT >= 17) {
                // END_OF exists only from API 17; it makes the position follow layout direction,
                // so in right-to-left layouts the text goes on the avatar's other side.
                addRule(RelativeLayout.END_OF, R.id.account_icon_id)
            }
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    fun createUserInfoLinerLayout() {
        userInfoLinerLayout = LinearLayout(context)
        userInfoLinerLayout?.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
            gravity = RelativeLayout.CENTER_VERTICAL
        }
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.setId(R.id.account_id)
        userNameTextView?.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply {
            bottomMargin = DensityUtils.dpToPx(4)
        }
        // Starts with a string resource; a long name stays on one line and is cut off with an
        // ellipsis at the end.
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        userNameTextView?.textSize = 19f
        userNameTextView?.textColor = ContextCompat.getColor(context, R.color.color_black)
        userNameTextView?.singleLine = true
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END
        userInfoLinerLayout?.addView(userNameTextView)
    }

    fun createUserPhoneNumberTextView() {
        userPhoneNumberTextView = TextView(context)
        userPhoneNumberTextView?.setId(R.id.account)
        userPhoneNumberTextView?.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // The phone line also stays on one line, but it has no ellipsize setting, so text too wide
        // for it is clipped rather than ending in an ellipsis.
        userPhoneNumberTextView?.text = "15550100123"
        userPhoneNumberTextView?.textSize = 15f
        userPhoneNumberTextView?.textColor = ContextCompat.getColor(context, R.color.profie_sub_text_color)
        userPhoneNumberTextView?.singleLine = true
        userInfoLinerLayout?.addView(userPhoneNumberTextView)
    }

    fun createLinesView() {
        userDataBottomLine = View(context)
        // Thin full-width separator between the account header and the list; it uses the same
        // height dimension as the top divider.
        userDataBottomLine?.layoutParams = LinearLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        userDataBottomLine?.backgroundColor = ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        rootLinearLayoutItems?.addView(userDataBottomLine)
    }

    fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.setId(R.id.screen_tab_recycler)
        screenRecycler?.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        // With nested scrolling off and wrap_content height, the RecyclerView does not scroll on
        // its own, so the outer NestedScrollView scrolls the header and every row as one column.
        screenRecycler?.isNestedScrollingEnabled = false
        rootLinearLayoutItems?.addView(screenRecycler)
    }

    fun createProgressLinerLayout() {
        progressLinerLayout = LinearLayout(context)
        progressLinerLayout?.setId(R.id.log_upload_progress)
        progressLinerLayout?.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        progressLinerLayout?.gravity = RelativeLayout.CENTER_VERTICAL
        progressLinerLayout?.backgroundColor = ContextCompat.getColor(context, R.color.color_gray_trans)
        // While visible, being clickable makes it take the touches within its bounds, so they do
        // not reach the views underneath.
        progressLinerLayout?.isClickable = true
        progressLinerLayout?.visibility = View.GONE
        createProgresBar()
        addView(progressLinerLayout)
    }

    fun createProgresBar() {
        progressBar = ProgressBar(context)
        progressBar?.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // The spinner is the container's only child, so showing or hiding the container shows or
        // hides it too.
        progressLinerLayout?.addView(progressBar)
    }

}
