/*
 * Builds in code a settings-style roaming row: a "+" label at the start, the number text to its
 * end, the country text below the number, and a check image at the end, centered vertically. Only
 * the "+" text and the check drawable are filled here, and the four child views are public so the
 * owner can set the number and country texts and change the check image. The create calls in init
 * must keep their order, because the number and country views anchor to the ids of views made
 * before them through non-null assertions.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class RoamingRecyclerItem(context: Context) : RelativeLayout(context) {

    var textForPlus: TextView? = null
    var roamingNumber: TextView? = null
    var roamingCountry: TextView? = null
    var checkImage: ImageView? = null

    init {
        layoutParams = LayoutParams(matchParent, wrapContent)
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        // Each dimension falls back to 0 when resources are unavailable; the first value is used
        // only for the left edge, while the right edge has its own dimension.
        val leftRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_left_margin) ?: 0
        val topPadding = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val bottomPadding = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin) ?: 0
        val rightPadding = context.resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin) ?: 0
        setPadding(leftRightPadding, topPadding, rightPadding, bottomPadding)

        createTextForPlus()
        createRoamingNumber()
        createRoamingCountry()
        createCheckImage()
    }

    private fun createTextForPlus() {
        textForPlus = TextView(context)
        textForPlus?.id = R.id.roaming_item_plus_text
        var layoutParams = LayoutParams(wrapContent, wrapContent)
        // From API 17 the start/end rules mirror the row in right-to-left locales; older versions
        // only understand left/right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        textForPlus?.layoutParams = layoutParams
        textForPlus?.text = "+"
        textForPlus?.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled by
        // density a second time.
        textForPlus?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0f)

        addView(textForPlus)
    }

    private fun createRoamingNumber() {
        roamingNumber = TextView(context)
        roamingNumber?.id = R.id.roaming_item_number_text
        val layoutParams = LayoutParams(matchParent, wrapContent)
        // Requires createTextForPlus to have run first; otherwise this assertion throws.
        val id = textForPlus!!.id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, id)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, id)
        }
        roamingNumber?.layoutParams = layoutParams
        roamingNumber?.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        roamingNumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_big_text_size)?.toFloat() ?: 0f)

        addView(roamingNumber)
    }

    private fun createRoamingCountry() {
        roamingCountry = TextView(context)
        roamingCountry?.id = R.id.roaming_item_country_text
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        // Only a vertical rule is given, so the country text starts at the parent's start edge,
        // under the "+" label rather than under the number.
        layoutParams.addRule(RelativeLayout.BELOW, roamingNumber!!.id)
        roamingCountry?.layoutParams = layoutParams
        roamingCountry?.singleLine = true
        roamingCountry?.textColor = ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page)
        roamingCountry?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_smal_text_size)?.toFloat() ?: 0f)

        addView(roamingCountry)
    }

    private fun createCheckImage() {
        // Given no id, so no other view anchors to it.
        checkImage = ImageView(context)
        val layoutParams = LayoutParams(wrapContent, wrapContent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        checkImage?.layoutParams = layoutParams
        // Set as background rather than image source; with wrapContent the view takes the
        // drawable's intrinsic size.
        checkImage?.background = ContextCompat.getDrawable(context, R.drawable.roaming_set)

        addView(checkImage)
    }
}
