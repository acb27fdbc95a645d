/*
 * Builds and binds one outgoing chat row that shows a shared location: a map thumbnail in a
 * rounded card, an optional description under it, a time label with a clock animation in the
 * bottom corner, and an optional reply preview above. The constructor creates the child views in a
 * fixed order because each later view is placed relative to one made earlier. The adapter then
 * calls updateItem for each message bound to the row. That call loads the cached map image,
 * downloading it first when the file is missing, and sets the description. It also rewires the
 * click handlers and shows or hides the reply preview. The row is reused, so boundMessage records
 * which message it holds now, and a map image that finishes downloading after the row was rebound
 * is not shown.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.cardview.widget.CardView
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.screens.sms.ScreenMap
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pcglobalco.bingotelapp.R

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding

class MessageRowMapOutgoingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : RelativeLayout(context) {
    /**
     * Must be non-null when the row is built, since the image size is read from it during
     * construction; updateItem also reads it through !!.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = conversationAdapterHelper

    private var locationCardView: View? = null
    private var imageView: ImageView? = null
    private var messageDate: TextView? = null
    private var linkDescription: TextView? = null
    private var messageDateContainer: RelativeLayout? = null

    private var replyContainer: FrameLayout? = null

    var delegate: ConversationItemDelegate? = null
    private var lottieAnimationView: LottieAnimationView? = null

    var outgoingReplyView : ReplyedView? = null

    private var boundMessage: ZangiMessage? = null

    /**
     * The order matters. The card is placed below the reply container and reads its id through !!.
     * The description is placed below the card and left-aligned to it. The date container aligns
     * to the card's right edge. Moving these calls around throws or leaves layout rules pointing
     * at views that do not exist yet.
     */
    init {
        this.id = R.id.outgoing_location_row_message_container
        this.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_outgoing_shape)
        createReplyContainer()
        createLocationCardView()
        createLinkDescription()
        createMessageDateContainer()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer?.id = R.id.outgoing_location_row_reply_container
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        replyContainer?.layoutParams = lp
        addView(replyContainer)
    }

    private fun createLocationCardView() {
        locationCardView = CardView(context)
        locationCardView!!.id = R.id.outgoing_location_row_layout_card
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // When no reply is shown the container is empty and has no top padding, so the card sits
        // at the top of the bubble.
        layoutParams.addRule(RelativeLayout.BELOW, replyContainer!!.id)

        val left = context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0
        val top = context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0
        val right = context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0
        val bottom = context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_bottom_padding) ?: 0
        layoutParams.setMargins(left, top, right, bottom)

        locationCardView!!.layoutParams = layoutParams
        (locationCardView as CardView).preventCornerOverlap = false
        val locationCardRadius = context?.resources?.getDimensionPixelOffset(R.dimen.video_photo_corner_radius)?.toFloat() ?: 0f
        (locationCardView as CardView).cardElevation = 0f

        (locationCardView as CardView).radius = locationCardRadius
        createImageView()
        addView(locationCardView)
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView!!.id = R.id.outgoing_location_row_image_view
        // The thumbnail has a fixed size taken from the helper's maximum image dimensions, so
        // every map thumbnail is the same size and CENTER_CROP trims the picture to fit it.
        val params = FrameLayout.LayoutParams(mConversationAdapterHelper!!.maxImageWidth, mConversationAdapterHelper!!.maxImageHeight)
        imageView!!.layoutParams = params
        imageView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        (locationCardView as CardView).addView(imageView)
    }

    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription!!.id = R.id.outgoing_location_row_link_description
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, locationCardView!!.id)
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, locationCardView!!.id)
        linkDescription!!.layoutParams = layoutParams
        val leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0
        val topPadding = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0
        val rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0
        val bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0

        linkDescription!!.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
        // At most two lines, capped at a fixed maximum width; it starts hidden until updateItem
        // finds text for it.
        linkDescription!!.maxLines = 2
        val maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription!!.maxWidth = maxWidth
        linkDescription?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_messages_desc_text_color) }
        val textSize = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f
        linkDescription!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        linkDescription!!.visibility = View.GONE
        addView(linkDescription)
    }

    private fun createMessageDateContainer() {
        messageDateContainer = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Aligned to the card's right edge and to the bubble's bottom, so the time sits in the
        // lower right corner of the row.
        params.addRule(RelativeLayout.ALIGN_RIGHT, locationCardView!!.id)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        messageDateContainer!!.layoutParams = params
        val rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_location_date_right_end__padding) ?: 0
        messageDateContainer?.let { it.rightPadding = rightPadding }
        // Both children are added into messageDateContainer through a safe call, so it has to be
        // assigned above before these calls or they are silently left out.
        createMessageDate()
        createLottieAnimationView()
        addView(messageDateContainer)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate!!.id = R.id.outgoing_location_row_message_date
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        messageDate!!.layoutParams = params

        val bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.let { it.bottomPadding = bottomPadding }

        val startPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_left_start_padding) ?: 0
        messageDate?.let { it.leftPadding = startPadding }
        messageDate?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_messages_outgoing_date_color) }
        val textSize = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDateContainer?.addView(messageDate)
    }

    private fun createLottieAnimationView() {
        lottieAnimationView = LottieAnimationView(context)
        lottieAnimationView?.id = R.id.outgoing_row_lottie_animation
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.clock_animation_width_height) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        // Refers to the time label by id; both views live in the same container, which resolves
        // the rule at layout time.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.outgoing_location_row_message_date)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        lottieAnimationView?.layoutParams = params
        lottieAnimationView?.setAnimation("clock_animation.json")
        val bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        lottieAnimationView?.let { it.bottomPadding = bottomPadding }
        val startPadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        lottieAnimationView?.let { it.leftPadding = startPadding }
        // The clock animation is loaded from the app's assets and plays at half speed; the view
        // starts hidden.
        lottieAnimationView?.speed = 0.5f
        lottieAnimationView?.visibility = View.GONE
        messageDateContainer?.addView(lottieAnimationView)
    }

    /**
     * Called on every bind of a reused row, so each step overwrites what the earlier message left:
     * time, alpha, image, description, listeners, bubble shape and reply preview. message.time and
     * the helper's spannedCache must be non-null, as both are read through !!.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.MessageHolder, selectionMode: Boolean, firstInGroup: Boolean) {
        messageDate?.text = TimeFormatter.formatShortTime(message.time!!, MainApplication.getAppContext())
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)
        loadImage(message)
        // A message with its own text shows it as the description; otherwise the helper fills the
        // description with a looked-up address. The tag names the message the row holds now, so an
        // address that comes after the row was bound to another message is not shown in it.
        linkDescription?.tag = message.msgId
        if (message.msg != null && message.msg!!.isNotEmpty()) {
            linkDescription?.visibility = View.VISIBLE
            linkDescription?.text = message.msg
        } else {
            linkDescription?.visibility = View.GONE
            mConversationAdapterHelper?.loadLocationAddress(linkDescription!!, message)
        }
        makeClickListeners(position, holder, message, selectionMode)
        mConversationAdapterHelper?.bindBubbleLayout(holder, position, firstInGroup)
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!)
    }

    /**
     * Listeners are replaced on each bind so they capture the current position, holder, message
     * and selectionMode. Long clicks on the row and on the image both return true, which consumes
     * the event so no click follows. With no delegate set, these handlers do nothing beyond
     * consuming the long click.
     */
    private fun makeClickListeners(position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage, selectionMode: Boolean) {
        this.setOnClickListener { delegate?.onMessageClick(position, holder) }
        this.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }
        imageView?.setOnClickListener {
            // Outside selection mode a tap on the map opens the full map screen instead of going
            // to the delegate.
            if (selectionMode) {
                delegate?.onMessageViewClick(position, holder, message, it)
            } else
                onMapClickHandler(message.msgInfo)
        }
        imageView?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }
    }

    private fun loadImage(message: ZangiMessage) {
        val options = RequestOptions()
        // R.drawable.map is the placeholder; the image is centre-cropped and rounded, 18 on
        // Lollipop and older and 16 above.
        val resolution = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) 18 else 16
        options.placeholder(R.drawable.map)
        options.transform(CenterCrop(), RoundedCorners(resolution))

        // The cached file is named after the message id, so a msgId of abc gives tempDir followed
        // by abc.png.
        val imagePath = ChatDataService.tempDir + message.msgId + ".png"
        val file = File(imagePath)
        // Set before the download starts, so the posted callback compares against whichever
        // message the row holds when the download ends.
        boundMessage = message
        // Downloads the missing map image in the background and shows it once it is stored
        if (!file.exists()) {
            // The wrapping thread only blocks on futureTask.get(); the download itself runs on the
            // app's executor.
            Thread(Runnable {
                val futureTask = MainApplication.getMainExecutor().submit(Callable { BaseScreenFragment.getContactManager().downloadMapImage(message) })
                try {
                    // get() blocks this background thread until downloadMapImage returns. A false
                    // result posts nothing. An exception thrown by the download arrives wrapped in
                    // ExecutionException and is only printed.
                    val isSuccess = futureTask.get()
                    if (isSuccess) {
                        // Glide must be started from the UI thread, hence the hop through
                        // the main handler; if this row was rebound to another message meanwhile,
                        // the image of the earlier message is not shown.
                        MainApplication.getMainHandler().post { if (boundMessage?.msgId == message.msgId) Glide.with(MainApplication.getAppContext()).asBitmap().apply(options).load(imagePath).into(imageView!!) }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                }
            }, "Download Map Image").start()
        }
        // Runs whether or not the file exists. When it is still missing, Glide shows the
        // placeholder, and the posted load above later replaces it with the downloaded file.
        Glide.with(MainApplication.getAppContext()).asBitmap().apply(options).load(imagePath).into(imageView!!)
    }

    // msgInfo holds the location as "latitude*longitude"
    private fun onMapClickHandler(s: String) {
        try {
            // The asterisk is escaped because split takes a regex here; "40.18*44.51" gives
            // ["40.18", "44.51"]. Parts after the second are ignored. Trailing empty parts are
            // dropped, so "40.18*" yields one element and latlng[1] throws.
            val latlng = s.split("\\*".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Coordinates are parsed and sent as Float extras. A missing part or a non-numeric
            // value throws and lands in the catch below, which only logs, so the map screen does
            // not open.
            val lat = java.lang.Float.parseFloat(latlng[0])
            val lng = java.lang.Float.parseFloat(latlng[1])

            val intent = Intent(MainApplication.getAppContext(), ScreenMap::class.java)
            intent.putExtra("latitude", lat)
            intent.putExtra("longitude", lng)
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MainApplication.getAppContext().startActivity(intent)
        } catch (e: Exception) {
            AppLogger.logErrorException("dddddddddd", e.message, e)
        }
    }

    /**
     * Creates the reply preview on the first bound message that quotes another, then reuses it,
     * hiding it for messages without a reply. The preview's height, its inner container and its
     * vertical line switch between two sizes depending on whether parseEmojisResult returns true
     * for the quoted text.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>) {
        if (message.replyMessage != null) {
            if (outgoingReplyView == null) {
                // On the first bind the row may not be laid out yet, so it is measured
                // unconstrained to get a width to pass to the new preview.
                measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                outgoingReplyView = ReplyedView(context, message.replyMessage!!.imageUrl, measuredWidth);
                replyContainer?.addView(outgoingReplyView)
            } else {
                val params = outgoingReplyView?.layoutParams
                // On later binds the preview takes the row's current laid-out width instead.
                params?.width = width
                outgoingReplyView?.layoutParams = params
                outgoingReplyView?.visibility = View.VISIBLE
            }

            val smileBuilder = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(message.replyMessage!!.msg, smileBuilder)) {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                outgoingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                outgoingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }

            // The top padding is applied only while a preview is shown; the branch below resets it
            // to 0 when the preview is hidden.
            replyContainer?.let { it.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt() }
            outgoingReplyView?.configureView(message, smilesMap)
        } else {
            // If the preview was never created there is nothing to hide, and the container's
            // padding was never raised from its initial 0.
            if (outgoingReplyView != null) {
                outgoingReplyView?.visibility = View.GONE
                replyContainer?.let { it.topPadding = 0 }
            }
        }
    }
}
