/*
 * Shows a full-screen cache list with a centered message on top, both created in code as children
 * of a FrameLayout. The init block adds the RecyclerView first and the message second, so the
 * message is drawn above the list. The message starts GONE, and its holder switches it on.
 * Measuring and layout size the list to the whole view and place the message using its own text
 * paint size.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import android.widget.FrameLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor

class CacheFragmentUi(context: Context) : FrameLayout(context) {

    var recyclerView: RecyclerView? = null

    var emptyCacheInfo: SimpleTextView? = null

    init {
        createRecyclerView()

        createEmptyCacheInfo()
    }

    fun createRecyclerView() {
        recyclerView = RecyclerView(context).apply {
            id = R.id.cache_recycler_view

            backgroundColor = ContextCompat.getColor(context, R.color.settings_page_bg_color)
        }.also { addView(it) }
    }

    fun createEmptyCacheInfo() {
        emptyCacheInfo = SimpleTextView(context).apply {
            id = R.id.cache_empty_info

            // The base size 16 is multiplied by the stored font scale (1.0 when unset) and
            // truncated, so a scale of 1.3 gives 20.8 and then 20.
            textSize = (16 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
            textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
            text = context.resources.getString(R.string.empty_cache_info)
            visibility = GONE
        }.also { addView(it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // The list always takes the full size given by the parent, whatever mode the incoming
        // specs carry.
        recyclerView?.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY))

        emptyCacheInfo?.apply {
            // The message is bounded by its own text extent rather than by the parent size.
            val width = textWidthPaint!!

            val height = textHeightPaint!!

            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        }


        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        recyclerView?.layout(0, 0, width, height)

        // The empty-cache message is centered inside the view
        emptyCacheInfo!!.apply {
            // With a view 1080 wide and text 400 wide, the left edge is (1080 - 400) / 2 = 340;
            // the top is found the same way from the height.
            val messageLeft = (width - textWidthPaint!!) / 2

            val messageTop = (height - textHeightPaint!!) / 2

            // The bottom edge gets 2 dp of room beyond the text height.
            layout(messageLeft, messageTop, messageLeft + textWidthPaint!!, messageTop + textHeightPaint!! + DensityUtils.dpToPx(2))
        }
    }
}
