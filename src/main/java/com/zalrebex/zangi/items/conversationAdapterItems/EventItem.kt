/*
 * Draws a centred event line in a conversation list, with an optional date header above it.
 * updateItem fills the text view. onMeasure builds a StaticLayout capped at the bubble width to
 * limit how wide the text may grow, then adds up the child heights and paddings. onLayout centres
 * each child horizontally and stacks the text below the header. The header takes space only after
 * getSectionNameByDate has created it and while it is VISIBLE.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.allCaps
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor
import kotlin.math.min

class EventItem(context: Context) : ViewGroup(context) {
    private var messageText: TextView
    private lateinit var textLayout: StaticLayout
    /**
     * Stays null until getSectionNameByDate runs, so a row that never asks for a header measures
     * and lays out only the event text.
     */
    var _sectionNameByDate: TextView? = null
    private val intActivitySizes = MediaUtils.getCachedContentSize(MainApplication.getMainContext())
    /**
     * Set once in init. For cached sizes 1080 and 1920 it becomes 1080 * 72 / 100 = 777 px, using
     * integer division.
     */
    val bubbleMaxWith: Int

    private var textTopPadding = DensityUtils.dpToPx(2)
    private var textBottomPadding = DensityUtils.dpToPx(2)
    private var textLeftRightPadding = DensityUtils.dpToPx(12)
    /**
     * Sits above the header or the text. It is doubled in the gap between header and text, and
     * bottomPadding is added under the text.
     */
    private var topPadding = DensityUtils.dpToPx(4)
    private var bottomPadding = DensityUtils.dpToPx(4)
    private val sizes = MediaUtils.getCachedContentSize(MainApplication.getMainContext())

    init {
        // 72% of the smaller screen dimension
        bubbleMaxWith = min(sizes[0], sizes[1]) * 72 / 100

        messageText = TextView(context)
        messageText.gravity = Gravity.CENTER
        messageText.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(2), DensityUtils.dpToPx(10), DensityUtils.dpToPx(2))
        messageText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelOffset(R.dimen.small_text_size).toFloat())
        messageText.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_item_group_info_background)
        addView(messageText)
    }

    /**
     * Builds the header and adds it as a child on the first call only; later calls return the same
     * instance, so the non-null assertion holds.
     */
    fun getSectionNameByDate(): TextView {
        if (_sectionNameByDate == null) {
            _sectionNameByDate = TextView(context)
            _sectionNameByDate?.id = R.id.messages_group_text
            _sectionNameByDate?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
            _sectionNameByDate?.allCaps = true
            _sectionNameByDate?.textColor = ContextCompat.getColor(context, R.color.color_white)
            _sectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
            _sectionNameByDate?.setTypeface(null, Typeface.BOLD)
            _sectionNameByDate?.gravity = Gravity.CENTER
            addView(_sectionNameByDate)
        }
        return _sectionNameByDate!!
    }

    /**
     * Wraps the text that is current at measure time, so text set by updateItem is picked up on
     * the next measure. It always returns true, and onMeasure ignores the result.
     */
    private fun createLayout(width: Int): Boolean {
        textLayout = StaticLayout(messageText.text, 0, messageText.text.length,
                messageText.paint,
                width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)

        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var h = 0

        if (_sectionNameByDate != null && _sectionNameByDate!!.visibility == View.VISIBLE) {
            measureChild(getSectionNameByDate(), widthMeasureSpec, heightMeasureSpec)
            // With a 40 px header and topPadding of 8 px, this adds 40 + 16 = 56.
            h += getSectionNameByDate().measuredHeight + topPadding * 2
        }
        // With the 777 px bubble and 12 dp = 24 px of side padding, the layout width is 777 - 48 =
        // 729 px.
        createLayout(bubbleMaxWith - textLeftRightPadding * 2)
        // The width spec is AT_MOST, so a short event line shrinks to its text plus padding instead
        // of filling the bubble width; the height is unbounded so every wrapped line is shown.
        messageText.measure(View.MeasureSpec.makeMeasureSpec(textLayout.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Continuing the example, a 30 px text gives h = 56 + 30 + 8 + 8 = 102.
        h += messageText.measuredHeight + topPadding + bottomPadding

        setMeasuredDimension(widthMeasureSpec, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (_sectionNameByDate != null && _sectionNameByDate!!.visibility == View.VISIBLE) {
            // Centres the header: in a 1080 px row, a 200 px header starts at (1080 - 200) / 2 =
            // 440.
            val timeLeft = (width - getSectionNameByDate().measuredWidth) / 2

            getSectionNameByDate().layout(timeLeft, topPadding,
                    timeLeft + getSectionNameByDate().measuredWidth, topPadding + getSectionNameByDate().measuredHeight)
            val l = (width - messageText.measuredWidth) / 2

            // Uses the same 2 * topPadding gap that onMeasure counted, so the text ends inside the
            // measured height.
            messageText.layout(l, getSectionNameByDate().bottom + topPadding * 2,
                    l + messageText.measuredWidth, getSectionNameByDate().bottom + topPadding * 2 + messageText.measuredHeight)
        } else {
            val l = (width - messageText.measuredWidth) / 2

            messageText.layout(l, topPadding,
                    l + messageText.measuredWidth, topPadding + messageText.measuredHeight)
        }
    }

    /**
     * Only replaces the text through MessageUtils.setMessageText; sizes are worked out again on
     * the next measure pass.
     */
    fun updateItem(message: ZangiMessage) {
        message.let {
            MessageUtils.setMessageText(context, messageText, it)
        }
    }
}
