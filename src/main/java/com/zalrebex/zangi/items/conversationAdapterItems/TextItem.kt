/*
 * Renders one text message bubble whose text is painted straight from a StaticLayout rather than
 * held in a child TextView. updateItem binds a message and builds its spannable text with emoji,
 * search highlighting and linkified URLs and phone numbers. onMeasure then sizes the bubble around
 * that text, the date view and an optional link thumbnail and description, and onLayout places
 * those children and records the text offset. drawText and the touch handling both use that same
 * offset, so updateItem, measure and layout must run in that order before drawing or touches.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import android.text.Html
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.listeners.LinkClickListener
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.RoundImageView
import com.zalrebex.zangi.utils.LinkMovementHelper
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R

import java.text.Bidi

/**
 * When isPreview is true, no long-press detector is built and no view id is set, so those items
 * only display content.
 */
class TextItem(context: Context, isPreview: Boolean) : BaseItem(context) {
    /**
     * Row view from the latest updateItem, passed to the long-press callback and the link movement
     * helper.
     */
    private var baseView: ConversationItemView? = null

    var mLinkThumbView: ImageView? = null
    var mLinkDescription: TextView? = null
    private lateinit var text: Spannable
    /**
     * Offset of the text layout inside the bubble, set in onLayout and used by drawText and link
     * hit-testing.
     */
    private var mTop: Int = 0
    private var mLeft: Int = 0
    /**
     * Item position from the latest onLayout, added to mTop and mLeft when drawing the text.
     */
    private var parentLeft: Int = 0
    private var parentTop: Int = 0
    private var dateWidth: Int = 0
    private var dateHeight: Int = 0
    private var maxBubbleWidth: Int = 0
    /**
     * Width the text is wrapped to: the link image width plus its side paddings when a thumbnail
     * bitmap is present, otherwise maxBubbleWidth, and possibly narrowed to the widest line.
     */
    private var currentItemWidth: Int = 0
    private var textHeight: Int = 0
    private var textWidth: Int = 0
    /**
     * Set to dateHeight when the date gets its own row under the text, otherwise 0; onLayout
     * subtracts it to place the text above the date.
     */
    private var mBottom: Int = 0
    private var linkImageWidth: Int = 0
    private var linkImageHeight: Int = 0
    /**
     * Minimum bubble width given from outside, capped at maxBubbleWidth in onMeasure.
     */
    private var contactNameWith = 0
    private lateinit var gestureDetector: GestureDetector
    private var movementMethod: LinkMovementHelper? = null

    init {
        maxBubbleWidth = BaseItem.getMaxItemWidth()
        if (!isPreview) {
            gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onLongPress(e: MotionEvent) {
                    super.onLongPress(e)
                    if (baseView != null) {
                        delegate?.itemsOnLongClickFunctionality(position, baseView!!)
                    }
                }
            })
            id = R.id.text_item_view_group
        }
    }

    private lateinit var textLayout: StaticLayout

    private lateinit var linkDescLayout: StaticLayout

    private var position: Int = 0

    /**
     * Creates the thumbnail on first use and adds it as a child, so it returns the same instance
     * on every later call.
     */
    fun getLinkThumbView(): ImageView {
        if (mLinkThumbView == null) {
            createLinkThumbView()
        }
        return mLinkThumbView!!
    }

    fun getLinkDescription(): TextView {
        if (mLinkDescription == null) {
            createLinkDescription()
        }
        return mLinkDescription!!
    }

    fun setContactNameWith(contactNameWith: Int) {
        this.contactNameWith = contactNameWith
    }

    /**
     * Resets the link views and image sizes so nothing from a previously bound message carries
     * over. text gets the raw message before createLinkView, which may replace it with a styled
     * version. this.message is assigned afterwards, so createLinkView works only from its
     * parameter.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: MessageLayoutHelper,
                   isSelected: Boolean, baseView: ConversationItemView, query: String?, linkClickListener: LinkClickListener?) {
        this.position = position

        this.baseView = baseView
        mLinkDescription?.visibility = GONE
        mLinkThumbView?.visibility = GONE
        mConversationAdapterHelper = conversationAdapterHelper
        text = SpannableString(message.msg)

        messageDate.text = getDate(message)
        linkImageHeight = 0
        linkImageWidth = 0
        currentItemWidth = 0
        createLinkView(message, query, position, linkClickListener, baseView)
        mConversationAdapterHelper?.updateViewAlpha(message, baseView)
        this.message = message
        // Only outgoing messages get the drawable padding; onMeasure adds it to the date's width
        // limit.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
        setMessageStatus()
    }

    /**
     * Wraps the current text to the given width with the shared paint. Right-to-left paragraphs
     * use ALIGN_OPPOSITE so their lines sit against the right edge.
     */
    private fun createLayout(width: Int) {
        val txt = text
        // Base level 0 means the paragraph is left-to-right
        val isLtr = Bidi(txt.toString() ?: "", Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0
        if (isLtr) {
            textLayout = StaticLayout(text, 0, text.length, TextItem.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        } else {
            textLayout = StaticLayout(text, 0, text.length, TextItem.paint, width, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false)
        }
    }

    /**
     * Always returns true. The layout is only read for its width and height, which onMeasure turns
     * into AT_MOST specs for the description view.
     */
    private fun createLinkDescLayout(width: Int): Boolean {
        linkDescLayout = StaticLayout(getLinkDescription().text, 0, getLinkDescription().text.length, getLinkDescription().paint, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)

        return true
    }

    private fun createLinkThumbView() {
        val view = RoundImageView(context)
        view.cornerRadius = DensityUtils.dpToPx(12).toFloat()
        mLinkThumbView = view
        addView(mLinkThumbView)
    }

    /**
     * Description is bold and limited to two lines, with an ellipsis at the end. Its text size is
     * a pixel dimension, falling back to 0 when resources are null.
     */
    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        getLinkDescription().typeface = Typeface.DEFAULT_BOLD
        getLinkDescription().ellipsize = TextUtils.TruncateAt.END
        getLinkDescription().setTextColor(ContextCompat.getColor(getLinkDescription().context, R.color.conversation_messages_desc_text_color))
        getLinkDescription().setTextSize(TypedValue.COMPLEX_UNIT_PX, getLinkDescription().context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat()
                ?: 0f)
        getLinkDescription().maxLines = 2
        addView(mLinkDescription)
    }

    /**
     * Picks the displayed text in three ways. With no cached spanned text and smiles flagged,
     * emoji are parsed into HTML and rendered with centred image spans. If parsing fails, the raw
     * message is used. In every other case, including uncached messages without smiles, the cached
     * spanned text is used. In each path the highlighted result replaces text only when
     * highlightMatch returns non-null; otherwise the plain SpannableString from updateItem stays.
     */
    private fun createLinkView(message: ZangiMessage, query: String?, position: Int, linkClickListener: LinkClickListener?, view: ConversationItemView) {
        if (!mConversationAdapterHelper?.spannedCache!!.containsKey(message.msgId)
                && message.zangiMessageInfo != null && message.zangiMessageInfo.hasSmile != 0) {
            val resource = context.resources
            val stringBuilder = StringBuilder()
            val result = SmileGetterItem.parseEmojisResult(message.msg, stringBuilder)
            if (result) {
                val smileText = Html.fromHtml(stringBuilder.toString(), SmileGetterItem(resource, false), null)!!
                SmileGetterItem.setCentredSpan(stringBuilder, smileText)
                val highlighted = MediaUtils.highlightMatch(smileText, query)
                if (highlighted != null) {
                    text = highlighted
                }
            } else {
                val highlighted = MediaUtils.highlightMatch(message.msg, query)
                if (highlighted != null) {
                    text = highlighted
                }
            }
        } else {
            val highlighted = MediaUtils.highlightMatch(mConversationAdapterHelper?.spannedCache?.get(message.msgId), query)
            if (highlighted != null) {
                text = highlighted
            }
        }
        // Messages flagged as having no link hide any existing preview views and return before
        // linkifying, so no movement helper is created for them. A null zangiMessageInfo does not
        // match and still gets linkified.
        if (message.zangiMessageInfo?.hasLink == 0) {
            if (mLinkThumbView != null) {
                getLinkThumbView().visibility = GONE
            }
            if (mLinkDescription != null) {
                getLinkDescription().visibility = GONE
            }

            return
        }
        // Web URLs and numbers matching the helper's phone pattern become link spans; the phone
        // ones use the tel: scheme.
        Linkify.addLinks(text, Linkify.WEB_URLS)
        Linkify.addLinks(text, mConversationAdapterHelper!!.phonePattern, "tel:")
        movementMethod = LinkMovementHelper.create(view, position, linkClickListener)

        delegate?.callLoadLinkInfo(message, text, this, view, position)
    }

    /**
     * Two passes. First the wrap width comes from the thumbnail when its bitmap is loaded. The
     * description measured under the image and the image height make up extraHeight. Otherwise the
     * wrap width is maxBubbleWidth. Then the text and date are measured and the date is placed
     * either beside or under the last line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var extraHeight = 0
        baseItemHeight = 0
        if (message?.zangiMessageInfo?.hasLink == 1 && mLinkThumbView != null && getLinkThumbView().drawable is BitmapDrawable && (getLinkThumbView().drawable as BitmapDrawable).bitmap != null) {
            setImageAspectRatio(getLinkThumbView(), message)
            currentItemWidth = TextItem.horizontalImageWidth + TextItem.linkImageLeftPadding + TextItem.linkImageRightPadding
            createLinkDescLayout(currentItemWidth - TextItem.leftPadding * 2)
            getLinkDescription().measure(View.MeasureSpec.makeMeasureSpec(linkDescLayout.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(linkDescLayout.height, View.MeasureSpec.AT_MOST))
            // If the thumbnail wasn't sized, extraHeight stays 0. When the description is empty,
            // its image paddings are left out.
            if (this.linkImageHeight != 0) {
                if (mLinkDescription != null && TextUtils.isEmpty(getLinkDescription().text)) {
                    extraHeight = this.linkImageHeight + getLinkDescription().measuredHeight
                } else {
                    extraHeight = this.linkImageHeight + TextItem.linkImageTopPadding + TextItem.linkImageBottomPadding + getLinkDescription().measuredHeight
                }
            }
        } else {
            currentItemWidth = maxBubbleWidth
        }

        createLayout(currentItemWidth - TextItem.rightPadding - TextItem.leftPadding)
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))
        dateWidth = messageDate.measuredWidth
        dateHeight = messageDate.measuredHeight
        textHeight = textLayout.height
        mBottom = 0
        // The last line's width decides whether the date fits beside it.
        val lineWidth = textLayout.getLineWidth(textLayout.lineCount - 1)
        textWidth = 0

        // Walks every line from last to first to find the widest one.
        for (i in 1..textLayout.lineCount) {
            textWidth = Math.max(textWidth, textLayout.getLineWidth(textLayout.lineCount - i).toInt())
        }
        // Multi-line text with no link block shrinks the bubble to its widest line, so the fit
        // check below compares against the real text width.
        if (textLayout.lineCount > 1 && extraHeight == 0) {
            currentItemWidth = textWidth + timeRightPadding + TextItem.leftPadding
        }
        // Example: with currentItemWidth 600, dateWidth 120, timeRightPadding 12 and leftPadding
        // 33, a last line of 400 gives 400+120+24+66 = 610 > 600. The date then moves to its own
        // row and adds dateHeight. The second check keeps this off when the bubble can't even hold
        // the date alone.
        if (lineWidth + dateWidth + timeRightPadding * 2 + TextItem.leftPadding * 2 > currentItemWidth && currentItemWidth > dateWidth + timeRightPadding * 2 + TextItem.leftPadding * 2) {
            baseItemHeight = textHeight + dateHeight + TextItem.topPadding + TextItem.bottomPadding

            baseItemWidth = currentItemWidth
            mBottom = dateHeight
        } else if (textLayout.lineCount == 1) {
            baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + TextItem.leftPadding
            baseItemHeight = textHeight + TextItem.topPadding + TextItem.bottomPadding
        } else if (textWidth < dateWidth + timeRightPadding + timeLeftPadding) {
            baseItemWidth = textWidth + dateWidth + timeRightPadding + timeLeftPadding + TextItem.rightPadding
            baseItemHeight = textHeight + TextItem.topPadding + TextItem.bottomPadding
        } else {
            baseItemWidth = textWidth + TextItem.leftPadding * 2
            baseItemHeight = textHeight + TextItem.topPadding + TextItem.bottomPadding
        }


        if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
            loadingView.measure(BaseItem.loadingViewMeasureSpec(), BaseItem.loadingViewMeasureSpec())
        }
        // A description without a thumbnail is measured at the full text width. Its height, with
        // both descriptor paddings, replaces extraHeight.
        if (mLinkDescription != null && mLinkDescription!!.visibility == View.VISIBLE && !TextUtils.isEmpty(getLinkDescription().text) && (this.linkImageHeight == 0)) {
            createLinkDescLayout(currentItemWidth - TextItem.rightPadding - TextItem.leftPadding)
            getLinkDescription().measure(
                    View.MeasureSpec.makeMeasureSpec(linkDescLayout.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(linkDescLayout.height + TextItem.descriptorBottomPadding + TextItem.descriptorTopPadding, View.MeasureSpec.AT_MOST))
            if (baseItemWidth < linkDescLayout.width) {
                baseItemWidth = linkDescLayout.width + TextItem.rightPadding + TextItem.leftPadding
            }
            extraHeight = TextItem.descriptorTopPadding + getLinkDescription().measuredHeight + TextItem.descriptorBottomPadding
        }
        baseItemHeight = baseItemHeight + extraHeight
        // A visible link preview widens the bubble to the wrap width. Otherwise replies are kept
        // at least BaseItem's reply minimum width.
        if ((mLinkDescription != null && mLinkDescription!!.visibility == this.visibility || mLinkThumbView != null && mLinkThumbView!!.visibility == this.visibility)
                && baseItemWidth < currentItemWidth && message?.zangiMessageInfo?.hasLink == 1) {
            baseItemWidth = currentItemWidth
        } else if (message!!.replyMessage != null && baseItemWidth < BaseItem.getReplyItemMinWidth()) {
            baseItemWidth = BaseItem.getReplyItemMinWidth()
        }

        // Example: with maxBubbleWidth 700, a contact name width of 900 is stored back as 700 and
        // becomes the bubble width.
        if (baseItemWidth < contactNameWith) {
            if (contactNameWith > maxBubbleWidth) {
                contactNameWith = maxBubbleWidth
            }
            baseItemWidth = contactNameWith
        }

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        parentTop = top
        parentLeft = left

        // The date is pinned to the bottom-right corner, inset by the time paddings.
        val dateTop = measuredHeight - messageDate.measuredHeight - timeBottomPadding

        val dateLeft = measuredWidth - messageDate.measuredWidth - timeRightPadding

        messageDate.layout(dateLeft, dateTop, dateLeft + messageDate.measuredWidth, dateTop + messageDate.measuredHeight)

        mLeft = TextItem.leftPadding
        mTop = 0
        // With a visible description, the text starts below it and its paddings. When the
        // thumbnail has a measured height, the text top is counted up from the bubble bottom
        // instead: height minus text height, 10dp and any date row.
        if (mLinkDescription != null && mLinkDescription!!.visibility == visibility && !TextUtils.isEmpty(getLinkDescription().text) || mLinkThumbView != null && mLinkThumbView!!.visibility == visibility) {
            mTop = TextItem.topPadding - timeBottomPadding
            if (mLinkDescription != null && mLinkDescription!!.visibility == visibility && !TextUtils.isEmpty(getLinkDescription().text)) {
                mTop += getLinkDescription().measuredHeight + TextItem.descriptorTopPadding + TextItem.descriptorBottomPadding
            }
            if (mLinkThumbView != null && mLinkThumbView!!.visibility == visibility && getLinkThumbView().measuredHeight > 0) {
                mTop = baseItemHeight - textHeight - DensityUtils.dpToPx(10) - mBottom
            }
        } else {
            mTop = TextItem.topPadding
        }
        if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
            // Loading view fills a square of side dateHeight at the date's bottom-right corner,
            // inset by loadingViewPadding on each side.
            val loadingViewTop = measuredHeight - timeBottomPadding - dateHeight + BaseItem.loadingViewPadding()
            val loadingViewLeft = measuredWidth - timeRightPadding - dateHeight + BaseItem.loadingViewPadding()
            loadingView.layout(loadingViewLeft, loadingViewTop, measuredWidth - timeRightPadding - BaseItem.loadingViewPadding(), measuredHeight - timeBottomPadding - BaseItem.loadingViewPadding())
        }
        // Without a description, the image starts just below the top edge; with one, it starts
        // under the description.
        var linkImageTop = TextItem.linkImageTopPadding
        if (mLinkDescription != null && mLinkDescription!!.visibility == visibility && !TextUtils.isEmpty(mLinkDescription?.text)) {
            mLinkDescription?.layout(TextItem.leftPadding, TextItem.descriptorTopPadding, measuredWidth - TextItem.rightPadding, TextItem.descriptorTopPadding + getLinkDescription().measuredHeight)
            linkImageTop = mLinkDescription?.bottom!! + TextItem.descriptorBottomPadding
        }
        if (mLinkThumbView != null) {
            getLinkThumbView().layout(TextItem.linkImageLeftPadding, linkImageTop, measuredWidth - TextItem.linkImageRightPadding, linkImageTop + linkImageHeight)
        }
    }

    /**
     * Missing ratio (-1) is treated as 0, which gives the tall image size. 1 gives the wide size,
     * and any other value gives a square of horizontalImageWidth. The raw sizes are passed to
     * measure as specs, which carry no mode bits.
     */
    fun setImageAspectRatio(linkImageView: ImageView, message: ZangiMessage?) {
        var aspectRatio = message?.aspectRatio ?: -1
        if (aspectRatio == -1) {
            aspectRatio = 0
        }
        when (aspectRatio) {
            0 -> {
                linkImageWidth = TextItem.verticalImageWidth
                linkImageHeight = TextItem.verticalImageHeight
                linkImageView.measure(linkImageWidth, linkImageHeight)
            }
            1 -> {
                linkImageWidth = TextItem.horizontalImageWidth
                linkImageHeight = TextItem.horizontalImageHeight
                linkImageView.measure(linkImageWidth, linkImageHeight)
            }
            else -> {
                linkImageWidth = TextItem.horizontalImageWidth
                linkImageHeight = TextItem.horizontalImageWidth
                linkImageView.measure(linkImageWidth, linkImageHeight)
            }
        }
    }

    /**
     * The canvas is shifted to the item's laid-out position plus the text offset, then restored so
     * later drawing is not shifted.
     */
    override fun drawText(canvas: Canvas?) {
        val top = parentTop + mTop
        val left = mLeft + parentLeft
        canvas?.save()
        canvas?.translate(left.toFloat(), top.toFloat())
        textLayout.draw(canvas)
        canvas?.restore()
    }

    /**
     * handled is null only when event is null; then the superclass decides.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val handled = event?.checkLinkPreviewMotionEvent()
        // The gesture detector gets the down event only when the link helper takes the gesture,
        // so a long press on a link starts from here and the detector also sees the up.
        if (event != null && (handled == true || event.action != MotionEvent.ACTION_DOWN)) {
            gestureDetector.onTouchEvent(event)
        }
        return handled ?: super.onTouchEvent(event)
    }

    /**
     * Returns false for messages flagged without links, or when no movement helper exists.
     * Otherwise the helper hit-tests the event against the text layout at the offset used for
     * drawing.
     */
    private fun MotionEvent.checkLinkPreviewMotionEvent(): Boolean {
        if (message != null && message!!.zangiMessageInfo != null && message!!.zangiMessageInfo.hasLink == 0) {
            return false
        }
        return movementMethod?.handleTouchEvent(mLeft, mTop, textLayout, text, this) ?: false
    }

    companion object {

        /**
         * Padding constants are converted from dp to pixels once and shared by every item.
         */
        private val leftPadding: Int = DensityUtils.dpToPx(11)
        private val topPadding: Int = DensityUtils.dpToPx(7)
        private val rightPadding: Int = DensityUtils.dpToPx(8)
        private val bottomPadding: Int = DensityUtils.dpToPx(7)
        private val descriptorTopPadding: Int = DensityUtils.dpToPx(4)
        private val descriptorBottomPadding: Int = DensityUtils.dpToPx(4)
        private val linkImageLeftPadding: Int = DensityUtils.dpToPx(2)
        private val linkImageRightPadding: Int = DensityUtils.dpToPx(2)
        private val linkImageTopPadding: Int = DensityUtils.dpToPx(2)
        private val linkImageBottomPadding: Int = DensityUtils.dpToPx(4)
        private val intActivitySizes = MediaUtils.getCachedContentSize(MainApplication.getMainContext())
        /**
         * Example: if the smaller of the first two cached sizes is 1080, the wide image is 810
         * wide. Its height is 810/16 = 50 in integer math, times 11 = 550. The tall image is 604
         * wide and 604/12*16 = 800 high.
         */
        private val horizontalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
        private val horizontalImageHeight: Int = horizontalImageWidth / 16 * 11
        private val verticalImageWidth: Int = Math.min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
        private val verticalImageHeight: Int = verticalImageWidth / 12 * 16
        /**
         * One paint shared by every item, set once from application resources. createLayout always
         * uses it, so text size and colors are the same for all text items.
         */
        private var paint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        init {
            paint.textSize = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat()
                    ?: 0.toFloat()
            paint.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversation_messages_text_color)
            paint.linkColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
        }
    }
}
