/*
 * Builds a settings row as a FrameLayout that sizes and places an icon, a title, an optional
 * description and a separator line by hand, without layout params. The constructor creates the
 * four children with placeholder content, and configureItem then fills them and sets the
 * description and line visibility. onMeasure fixes the row height and may grow it once when the
 * description is shown. onLayout places the children mirrored for right-to-left rows through
 * isLeft, or left-to-right through isRight. PARENT_VIEW_HEIGHT is the shared state: onMeasure may
 * enlarge it, and both layout methods read it for vertical positions.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import androidx.core.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R

/**
 * Both constructor arguments are nullable but are unwrapped with !!, so passing null for either
 * throws a NullPointerException during construction.
 */
class ScreenTabItem(context: Context?, isRTL: Boolean?) : FrameLayout(context!!) {
    val IMAGE_SIZE = DensityUtils.dpToPx(36)
    val ITEM_TEXT_HEIGHT = DensityUtils.dpToPx(18)
    val ITEM_DESC_HEIGHT = DensityUtils.dpToPx(16)
    val LINE_HEIGHT = DensityUtils.toDp(1)

    val MARGIN_TOP = DensityUtils.dpToPx(7)
    val MARGIN_BOTTOM = DensityUtils.dpToPx(16)
    /**
     * Row height in pixels. It is a var because onMeasure raises it for a visible description, and
     * nothing resets it, so a later description change keeps the earlier height.
     */
    var PARENT_VIEW_HEIGHT = DensityUtils.dpToPx(50)

    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemDescription: TextView? = null
    var itemLine: View? = null
    /**
     * Wrapped description height from getHeight. It stays 0 unless the long-description branch in
     * onMeasure runs, and it caps the description's measured height.
     */
    var viewHeght: Int = 0

    /**
     * Cleared by the first onMeasure that sees a visible description, so the height adjustment
     * runs at most once per instance.
     */
    var isVisiblyItemDesc = true
    var isRtl = false

    init {
        this.isRtl = isRTL!!
        setBackgroundColor(ContextCompat.getColor(context!!, R.color.background_color))
        this.createItemIcon()
        this.createItemText()
        this.createItemDescription()
        this.createLine()
    }

    fun createItemIcon() {
        this.itemIcon = ImageView(context)
        this.itemIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_low_data_usage))
        this.addView(this.itemIcon)
    }

    fun createItemText() {
        this.itemText = SimpleTextView(context)
        this.itemText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        // The base size of 17 is scaled by the FONT_SCALE_SIZE setting, which defaults to 1, and
        // then truncated to Int, so a scale of 1.2 gives 20.
        this.itemText?.textSize = (17 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        this.itemText?.isElipSizeEnd = false
        this.itemText?.text = context.getResources().getString(R.string.low_bandwidch_mode_title)
        this.itemText?.gravity = Gravity.TOP
        this.addView(this.itemText)
    }

    fun createItemDescription() {
        this.itemDescription = TextView(context)
        this.itemDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.getResources()?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        // The description stays hidden until configureItem passes a visibility, and while it is
        // GONE both layout methods take the single-line branch.
        this.itemDescription?.setVisibility(View.GONE)
        this.addView(this.itemDescription)
    }

    fun createLine() {
        this.itemLine = View(context)
        this.itemLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        this.addView(this.itemLine)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val realHeight = PARENT_VIEW_HEIGHT


        this.itemIcon?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        // The title is measured at exactly the text width and height SimpleTextView reports, not
        // at the row width.
        this.itemText?.measure(MeasureSpec.makeMeasureSpec(this.itemText!!.textWidthPaint, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.itemText!!.textHeightPaint, MeasureSpec.EXACTLY))
        // The row height is adjusted only once, on the first measure with a visible description
        if (itemDescription?.visibility == VISIBLE && isVisiblyItemDesc) {
            isVisiblyItemDesc = false
            // Rough single-line test: the character count times the pixel text size is compared
            // with the description width, which is the row width minus 72dp and 16dp. For example,
            // 40 characters at 30px give 1200, so with 800px available the else branch adds the
            // wrapped height, while 20 characters give 600 and the row becomes a fixed 60dp.
            if (itemDescription!!.text.toString().length * itemDescription!!.textSize.toInt() < width - DensityUtils.dpToPx(72) - DensityUtils.dpToPx(16)) {
                // In this branch viewHeght stays 0, so the description is measured with an AT_MOST
                // 0 height, and its bounds come only from the layout call in onLayout.
                PARENT_VIEW_HEIGHT = DensityUtils.dpToPx(60)
            } else {
                // Measured at the description width, the same width it is measured at below.
                viewHeght = getHeight(context, itemDescription!!.text.toString(), itemDescription!!.textSize.toInt(), width - DensityUtils.dpToPx(72) - DensityUtils.dpToPx(16))
                PARENT_VIEW_HEIGHT += viewHeght
            }
        }
        this.itemDescription?.measure(MeasureSpec.makeMeasureSpec(width - DensityUtils.dpToPx(72) - DensityUtils.dpToPx(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeght, MeasureSpec.AT_MOST))
        this.itemLine?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        // heightMeasureSpec is ignored, so the row is PARENT_VIEW_HEIGHT tall whatever the parent
        // offers.
        setMeasuredDimension(width, PARENT_VIEW_HEIGHT)

    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // isLeft, used for RTL, anchors the icon at the right edge, and isRight anchors it at the
        // left.
        if (isRtl)
            isLeft(changed, left, top, right, bottom)
        else
            isRight(changed, left, top, right, bottom)
    }

    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewWidth = right - left
        if (this.itemDescription?.visibility == View.GONE) {
            val imageRealTop = MARGIN_TOP
            this.itemIcon?.layout(
                    DensityUtils.dpToPx(18), imageRealTop,
                    DensityUtils.dpToPx(18) + IMAGE_SIZE,
                    imageRealTop + IMAGE_SIZE)
            // Centres the title vertically in the row using its paint height.
            var itemTextRealTop = (PARENT_VIEW_HEIGHT - this.itemText!!.textHeightPaint) / 2
            this.itemText?.layout(
                    DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE,
                    itemTextRealTop,
                    DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE + this.itemText!!.textWidthPaint,
                    itemTextRealTop + this.itemText!!.textHeightPaint + DensityUtils.dpToPx(3))

        } else {
            val imageRealTop = MARGIN_TOP
            this.itemIcon?.layout(
                    DensityUtils.dpToPx(18), imageRealTop,
                    DensityUtils.dpToPx(18) + IMAGE_SIZE,
                    imageRealTop + IMAGE_SIZE)
            val itemTextRealTop = MARGIN_TOP
            this.itemText?.layout(
                    DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE,
                    itemTextRealTop,
                    DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE + this.itemText!!.textWidthPaint,
                    itemTextRealTop + this.itemText!!.textHeightPaint + DensityUtils.dpToPx(2))

            // The description starts 4dp below the title's top plus its text size and extends to
            // the row's right edge and bottom.
            this.itemDescription?.layout(
                    DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE,
                    itemTextRealTop + this.itemText!!.textSize + DensityUtils.dpToPx(4),
                    viewWidth,
                    PARENT_VIEW_HEIGHT)
        }
        // The separator starts under the text column and is viewWidth long, so it reaches past the
        // right edge. It begins 2 toDp units above the row bottom and ends LINE_HEIGHT below it.
        this.itemLine?.layout(DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE, PARENT_VIEW_HEIGHT - DensityUtils.toDp(2), DensityUtils.dpToPx(18) * 2 + IMAGE_SIZE + viewWidth, PARENT_VIEW_HEIGHT + LINE_HEIGHT)

    }

    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewWidth = right - left
        if (this.itemDescription?.visibility == View.GONE) {
            val imageRealTop = MARGIN_TOP
            this.itemIcon?.layout(
                    viewWidth - DensityUtils.dpToPx(18) - IMAGE_SIZE,
                    imageRealTop, viewWidth - DensityUtils.dpToPx(18),
                    imageRealTop + IMAGE_SIZE)
            // Centring here uses textSize rather than textHeightPaint, and the title is then
            // shifted up 2dp.
            var itemTextRealTop = (PARENT_VIEW_HEIGHT - this.itemText!!.textSize) / 2

            // The title ends 72dp from the right edge, beside the icon column, and extends
            // leftward by its text width.
            this.itemText?.layout(
                    viewWidth - DensityUtils.dpToPx(72) - this.itemText!!.textWidthPaint,
                    itemTextRealTop - DensityUtils.dpToPx(2),
                    viewWidth - DensityUtils.dpToPx(72),
                    itemTextRealTop + this.itemText!!.textHeightPaint + DensityUtils.dpToPx(3))

        } else {
            val imageRealTop = MARGIN_TOP
            this.itemIcon?.layout(
                    viewWidth - DensityUtils.dpToPx(18) - IMAGE_SIZE,
                    imageRealTop,
                    viewWidth - DensityUtils.dpToPx(18),
                    imageRealTop + IMAGE_SIZE)
            val itemTextRealTop = MARGIN_TOP
            this.itemText?.layout(
                    viewWidth - DensityUtils.dpToPx(72) - this.itemText!!.textWidthPaint,
                    itemTextRealTop,
                    viewWidth - DensityUtils.dpToPx(72),
                    itemTextRealTop + this.itemText!!.textHeightPaint + DensityUtils.dpToPx(2))

            this.itemDescription?.setGravity(Gravity.END)
            // setGravity replaces the previous value, so the description ends up RIGHT-aligned. It
            // spans from 16dp to 72dp short of the right edge.
            this.itemDescription?.setGravity(Gravity.RIGHT)
            this.itemDescription?.layout(
                    DensityUtils.dpToPx(16),
                    itemTextRealTop + this.itemText!!.textSize + DensityUtils.dpToPx(4),
                    viewWidth - DensityUtils.dpToPx(72),
                    PARENT_VIEW_HEIGHT)
        }
        // In RTL the separator runs from the left edge up to the start of the icon column.
        this.itemLine?.layout(0, PARENT_VIEW_HEIGHT - DensityUtils.toDp(2), viewWidth - DensityUtils.dpToPx(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)


    }

    /**
     * All non-text arguments are unwrapped with !!, so a null visibility, icon or highlight flag
     * throws. The description visibility set here decides which branch onMeasure and the layout
     * methods take, but only the first measure with a visible description resizes the row.
     */
    fun configureItem(text: CharSequence?, description: CharSequence?, iconResource: Int?, additionalItemDescriptionVisibility: Int?, additionalItemLineVisibility: Int?, isHighlighted: Boolean?) {
        this.itemText?.text = text
        this.itemDescription?.setText(description)
        this.itemDescription?.setVisibility(additionalItemDescriptionVisibility!!)
        // Highlighted descriptions use the main app colour, and all others use the sub-text
        // colour.
        if (isHighlighted!!) {
            this.itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            invalidate()
        } else {
            this.itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        }
        this.itemIcon?.setImageResource(iconResource!!)
        this.itemLine?.setVisibility(additionalItemLineVisibility!!)
    }

    // Height the text needs when wrapped to the given width
    private fun getHeight(context: Context, text: String, textSize: Int, deviceWidth: Int): Int {
        val textView = TextView(context)
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // The width is capped so the text wraps at deviceWidth, and the height is unconstrained,
        // so measuredHeight is the full wrapped height.
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.AT_MOST)
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        textView.measure(widthMeasureSpec, heightMeasureSpec)
        return textView.measuredHeight
    }


}
