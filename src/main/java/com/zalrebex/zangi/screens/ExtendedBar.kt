/*
 * Builds a horizontal action bar with a close area, a bold selection counter and a right-aligned
 * row of icon buttons, one per map entry. Each entry's key becomes the button's tag and its value
 * is the drawable shown. Clicks go to the delegate as an integer tag: the close area sends 0 and
 * each button sends its own key. The buttons are also kept in a list, so callers can later show,
 * hide or fetch one by that tag.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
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

/**
 * Map keys are button tags and values are drawable resource ids, and LinkedHashMap iteration order
 * fixes the left-to-right order of the buttons.
 */
class ExtendedBar(context: Context, map: LinkedHashMap<Int,Int>) : LinearLayout(context) {
    var countOfSelectionTextView: TextView? = null
    /**
     * Read at click time through a safe call, so it can be set after construction, and clicks
     * before that do nothing.
     */
    var delegate: ButtonsClickListener? = null
    var linearLayout: LinearLayout? = null
    var closeButton: ImageView? = null
    /**
     * Declared above the init block so it is assigned before createExtendedBar reads it with !!;
     * moving it below init would make that read throw.
     */
    var map: LinkedHashMap<Int,Int>? = map
    /**
     * Filled in map order by createExtendedBar; the visibility toggle and the tag lookup search
     * only this list.
     */
    var buttonsList = ArrayList<ImageView>()

    init {
        val typedValue = TypedValue()
        // If the theme does not resolve actionBarSize, the height falls back to 0 and the bar
        // takes no vertical space.
        val actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics) else 0
        layoutParams = LinearLayout.LayoutParams(matchParent, actionBarHeight)
        rightPadding = DensityUtils.dp(2)
        orientation = LinearLayout.HORIZONTAL
        backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        // Children may draw past their bounds, for example their ripple backgrounds.
        clipChildren = false
        gravity = Gravity.CENTER_VERTICAL
        // A clickable bar consumes touches on its empty areas, so they are not handled by views
        // behind it.
        isClickable = true
        createExtendedBar()
    }

    fun createExtendedBar() {
        val backLayout = RelativeLayout(context)
        val backLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        backLayout.layoutParams = backLayoutParams
        backLayout.tag = 2
        backLayout.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_close_relative_padding)
        // The close area reports tag 0 to the delegate
        backLayout.setOnClickListener {
            delegate?.buttonsClick(0)
        }
        val closeImageView = ImageView(context)
        val closeButtonLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        closeImageView.layoutParams = closeButtonLayoutParams
        closeImageView.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeImageView.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeImageView.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeImageView.topPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        closeImageView.setImageResource(R.drawable.ic_close_panel)
        closeImageView.setBackgroundResource(R.drawable.extend_bar_click_riple)
        backLayout.addView(closeImageView)
        addView(backLayout)
        // Starts at "1" until setCount replaces it.
        countOfSelectionTextView = TextView(context)
        val countOfSelectionTextViewLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        countOfSelectionTextView!!.layoutParams = countOfSelectionTextViewLayoutParams
        countOfSelectionTextView!!.singleLine = true
        countOfSelectionTextView!!.text = "1"
        val color = Color.parseColor("#000000")
        countOfSelectionTextView!!.textColor = color
        countOfSelectionTextView!!.textSize = 20f
        countOfSelectionTextView!!.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_count_button_padding)
        countOfSelectionTextView!!.typeface = Typeface.DEFAULT_BOLD
        addView(countOfSelectionTextView)

        linearLayout = LinearLayout(context)
        val linearLayoutLayoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        linearLayoutLayoutParams.gravity = Gravity.CENTER_VERTICAL
        linearLayoutLayoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        linearLayout!!.layoutParams = linearLayoutLayoutParams
        // The row fills the width left after the close area and counter, and END gravity pushes
        // the buttons to its right edge.
        linearLayout!!.gravity = Gravity.END
        linearLayout!!.orientation = LinearLayout.HORIZONTAL

        // An empty map yields a bar with only the close area and counter, and keys are unique, so
        // tags are unique too.
        for (i in map!!) {
            val button = createButton(i.key, i.value)
            buttonsList.add(button)
            linearLayout!!.addView(button)
        }
        addView(linearLayout)
    }

    fun createButton(tag: Int, imageRes: Int): ImageView {
        val button = ImageView(context)
        val buttonLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        button.layoutParams = buttonLayoutParams
        button.tag = tag
        button.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.topPadding = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        button.setImageResource(imageRes)
        button.setBackgroundResource(R.drawable.extend_bar_click_riple)
        button.setOnClickListener {
            // Uses the tag parameter captured by the lambda, so later changes to button.tag do not
            // change what the delegate receives.
            delegate?.buttonsClick(tag)
        }
        return button
    }

    interface ButtonsClickListener {
        fun buttonsClick(tag: Int)
    }

    /**
     * Relies on createExtendedBar having created the counter, which init always does.
     */
    fun setCount(value: String) {
        countOfSelectionTextView!!.text = value
    }

    fun getCount(): String {
        return ""
    }

    fun hide() {
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * Changes only the first button whose tag equals the argument, and an unknown tag has no
     * effect. GONE removes the button from layout, so the remaining buttons close the gap.
     */
    fun isShowInfoOrCopyOrReplyButton(visible: Boolean, tag: Int) {
        for (view in buttonsList) {
            if (view.tag == tag) {
                if (visible) {
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.GONE
                }
                break
            }
        }

    }

    /**
     * view.tag is compared by equals with the boxed Int, so a tag of 3 matches the button built
     * from key 3. Returns null when no button has that tag.
     */
    fun getItemByTag(tag: Int): ImageView? {
        for (view in buttonsList) {
            if (view.tag == tag) {
               return view
            }
        }
        return null
    }
}
