package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.utils.TimeFormatter
import com.pcglobalco.bingotelapp.R

/**
 * Content of one chat bubble (text, contact, media). Each subclass measures and places its own
 * children into baseItemWidth x baseItemHeight; this base keeps the bound message, the host's
 * delegate, the date label with the outgoing status mark, and the pending-send loading view.
 */
open class BaseItem(context: Context) : ViewGroup(context) {
    var message: ZangiMessage? = null
    var delegate: ConversationItemDelegate? = null
    var mConversationAdapterHelper: MessageLayoutHelper? = null
    var lastMessage = false

    var baseItemWidth = 0
    var baseItemHeight = 0

    var timeLeftPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding)
    var timeRightPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
    var timeBottomPadding: Int = context.resources.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding)
    /** Room kept right of the date text for the status mark; 0 on incoming rows. */
    var timeRightDrawableLeftPadding = 0

    val messageDate: SimpleTextView = SimpleTextView(context)

    /** Shown in place of the status mark while an outgoing message waits for the server. */
    var mLoadingView: ProgressBar? = null
    /**
     * Made on first read, hidden, and added as a child. mLoadingView stays null until then, so
     * code that only hides it goes through mLoadingView and creates nothing.
     */
    val loadingView: ProgressBar
        get() {
            if (mLoadingView == null) {
                mLoadingView = ProgressBar(context)
                mLoadingView!!.visibility = View.GONE
                addView(mLoadingView)
            }
            return mLoadingView!!
        }

    init {
        messageDate.textSize = 11
        messageDate.textColor = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color)
        addView(messageDate)
    }

    fun getDate(message: ZangiMessage): String {
        // A message without a time is formatted as time 0 instead of failing.
        return TimeFormatter.formatShortTime(message.time ?: 0L, context)
    }

    /**
     * Incoming rows show the time only. Outgoing rows show the loading view while the message is
     * not yet taken by the server (status 0), then one mark once sent (1), two once delivered (2)
     * and two in the link colour once seen (3 and up); a failed message (below 0) shows none.
     */
    fun setMessageStatus() {
        val message = message ?: return
        val status = message.msgStatus
        if (message.isIncoming) {
            messageDate.textColor = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color)
            messageDate.setCompoundDrawablesWithIntrinsicBounds(null, null)
            mLoadingView?.visibility = View.GONE
            return
        }
        messageDate.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color)
        // Status 0 is the only state that shows the loading view, and the only one that creates
        // it.
        if (status == 0) {
            loadingView.visibility = View.VISIBLE
            messageDate.setCompoundDrawablesWithIntrinsicBounds(null, null)
        } else {
            mLoadingView?.visibility = View.GONE
            // Below 0 no mark is drawn. Above 3 the mark for 3 is reused.
            messageDate.setCompoundDrawablesWithIntrinsicBounds(null, if (status > 0) statusMark(context, status) else null)
        }
        // The mark or loading view changes what the date area needs, so the item measures again.
        requestLayout()
    }

    fun getTextWidth(text: String, paint: Paint): Int {
        // Rounded up so the text never gets less room than it draws in, e.g. 41.2 px gives 42.
        return Math.ceil(paint.measureText(text).toDouble()).toInt()
    }

    fun getTextHeight(text: String, paint: Paint): Int {
        // Uses only the paint's font metrics, so every text in the same paint gets the same
        // height; text is not read.
        val fm = paint.fontMetricsInt
        return fm.descent - fm.ascent
    }

    /** Draws content that the item paints straight onto its host's canvas (see TextItem). */
    open fun drawText(canvas: Canvas?) {
    }

    /**
     * This base places no children; a subclass that adds a child must lay it out itself.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }

    companion object {
        /**
         * Tick bitmaps shared by all rows, keyed 1, 2 or 3. Each is drawn once with the first
         * caller's context and then reused.
         */
        private val marks = HashMap<Int, Bitmap>()

        /** Widest text bubble: 72% of the shorter screen side, as MessageLayoutHelper's maxTextWidth. */
        @JvmStatic
        fun getMaxItemWidth(): Int {
            val sizes = MediaUtils.getCachedContentSize(MainApplication.getMainContext())
            // Integer math, e.g. sizes 1080 x 2340: min 1080, 1080 * 72 / 100 = 777.
            return Math.min(sizes[0], sizes[1]) * 72 / 100
        }

        /** A bubble carrying a quoted reply is never narrower than this, so the quote stays readable. */
        @JvmStatic
        fun getReplyItemMinWidth(): Int = DensityUtils.dpToPx(160)

        /** The loading view is sized by layout(), so it is measured with no size limit. */
        @JvmStatic
        fun loadingViewMeasureSpec(): Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        /** Inset of the loading view inside the square the date label's height gives it. */
        @JvmStatic
        fun loadingViewPadding(): Int = DensityUtils.dpToPx(1)

        /** One tick for sent, two for delivered, two in the link colour for seen. */
        private fun statusMark(context: Context, status: Int): Bitmap {
            // Statuses above 3 share the seen mark, so the cache holds at most three bitmaps.
            val key = Math.min(status, 3)
            return marks.getOrPut(key) {
                val h = DensityUtils.dpToPx(10)
                // The second tick is offset 5 dp, so two ticks need 15 dp of width against 10 dp
                // for one.
                val w = DensityUtils.dpToPx(if (key == 1) 10 else 15)
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = DensityUtils.dpToPx(1.5f)
                paint.color = ContextCompat.getColor(context, if (key == 3) R.color.link_color else R.color.conversation_messages_outgoing_date_color)
                val canvas = Canvas(bitmap)
                val tick = Path()
                // Each tick fits an h x h square, with points as fractions of its side. For h = 30
                // px: (3, 16.5) to (12, 25.5) to (28.5, 4.5).
                val bounds = Rect(0, 0, h, h)
                for (i in 0 until if (key == 1) 1 else 2) {
                    val x = i * DensityUtils.dpToPx(5).toFloat()
                    tick.moveTo(x + bounds.width() * 0.1f, h * 0.55f)
                    tick.lineTo(x + bounds.width() * 0.4f, h * 0.85f)
                    tick.lineTo(x + bounds.width() * 0.95f, h * 0.15f)
                }
                canvas.drawPath(tick, paint)
                bitmap
            }
        }
    }
}
