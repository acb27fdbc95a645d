/*
 * Builds an incoming sticker chat row in code and rebinds it to a ZangiMessage each time the
 * conversation list reuses it. The constructor stacks four children vertically: a reply container,
 * the sender name, a sticker box (image with a centred progress bar on top) and the time.
 * updateItem fills them in a fixed order. It sets the time first because that text's measured
 * width sizes the reply preview. Then it loads the sticker through one of the helper's loaders,
 * chosen by the numeric bucket parsed from msgInfo, and installs click handlers. Those handlers
 * either pass clicks to the delegate or, for an uninstalled sticker from bucket 2000 or above,
 * open the sticker market.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.ConversationItemDelegate
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageLayoutHelper
import com.zalrebex.zangi.utils.TimeFormatter
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent


@Suppress("unused")
class MessageRowStickerIncomingItem(context: Context, conversationAdapterHelper: MessageLayoutHelper) : LinearLayout(context) {

    /**
     * Receives clicks, long clicks and avatar loading; while it is null those actions do nothing.
     */
    var delegate: ConversationItemDelegate ?= null

    private var replyContainer: FrameLayout ?= null

    var incomingReplyView: ReplyedView ?= null

    private var contactName: TextView ?= null

    private var stickerImageContainer: RelativeLayout ?= null

    private var stickerImage: ImageView ?= null

    private var progressBar: ProgressBar ?= null

    private var messageDate: TextView ?= null

    /**
     * Fixed extra width added to the measured time text when sizing the reply preview; set once in
     * init.
     */
    var stickerDateLength: Float = 0f

    /**
     * Supplies the loaders, the sticker service and the spanned cache; updateItem needs it
     * non-null and throws otherwise.
     */
    var mConversationAdapterHelper: MessageLayoutHelper? = null

    init {

        // Example: a 10 px padding plus a 50 dp value of 100 px (at density 2) gives
        // stickerDateLength = 110 px.
        var padding = context.resources.getDimensionPixelSize(R.dimen.conversation_outgoing_left_sticker_date_right_padding).toFloat()

        stickerDateLength = padding + MediaUtils.dpToPx(50)
        mConversationAdapterHelper = conversationAdapterHelper

        orientation = VERTICAL
        id = R.id.incoming_sticker_main_layout
        layoutParams = AbsListView.LayoutParams(wrapContent, wrapContent)
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)
        isClickable = context.resources.getBoolean(R.bool.chat_item_is_clickable)
        // Children cannot take focus, so focus and clicks land on the row itself.
        descendantFocusability = LinearLayout.FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        // The row can take focus in touch mode only where the resources report a two-pane layout.
        isFocusableInTouchMode = context.resources.getBoolean(R.bool.has_two_panes)

        // The call order fixes the vertical order of the children: reply, name, sticker, time.
        createReplyContainer()
        createContactName()
        createStickerImageContainer()
        createMessageDate()
    }

    private fun createReplyContainer() {
        replyContainer = FrameLayout(context)
        replyContainer ?.id = R.id.incoming_sticker_reply_container
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        replyContainer?.layoutParams = params
        this.addView(replyContainer)
    }

    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.incoming_sticker_contact_name
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.START
        contactName?.layoutParams = params
        // Each padding falls back to 0 if no resources are available.
        contactName?.setPadding(context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0)
        contactName?.ellipsize = TextUtils.TruncateAt.END
        contactName?.setSingleLine(true)
        contactName?.setTextColor(ContextCompat.getColor(context,R.color.conversation_screen_contact_name_color))
        contactName?.setLinkTextColor(ContextCompat.getColor(context,R.color.link_color))
        // The dimension is already in pixels, so the size is set in PX units to avoid scaling it
        // twice.
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)?.toFloat() ?: 0f)
        this.addView(contactName)
    }

    private fun createStickerImageContainer() {
        stickerImageContainer = RelativeLayout(context)
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_HORIZONTAL
        // Leaves a 5 dp gap on every side of the sticker box.
        params.setMargins(DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5))
        stickerImageContainer?.layoutParams = params
        // The image is added before the progress bar, so the RelativeLayout draws the bar over the
        // image.
        createStickerImage()
        createProgressBar()

        this.addView(stickerImageContainer)
    }

    private fun createStickerImage() {
        stickerImage = ImageView(context)
        stickerImage?.id = R.id.incoming_sticker_image_view
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        stickerImage?.layoutParams = params
        stickerImage?.scaleType = ImageView.ScaleType.FIT_CENTER
        stickerImageContainer?.addView(stickerImage)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        progressBar?.id = R.id.incoming_sticker_progress_bar
        val params = RelativeLayout.LayoutParams(DensityUtils.dpToPx(32), DensityUtils.dpToPx(32))
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar?.layoutParams = params
        // Stays hidden until a loader that is handed this bar uses it.
        progressBar?.visibility = View.GONE
        stickerImageContainer?.addView(progressBar)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.incoming_sticker_message_date
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        // Keeps the time at the start edge, under the sticker.
        params.gravity = Gravity.START or Gravity.BOTTOM
        messageDate?.layoutParams = params
        messageDate?.gravity = Gravity.CENTER
        messageDate?.bottomPadding = context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.rightPadding = context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        messageDate?.leftPadding = context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0
        messageDate?.textColor = ContextCompat.getColor(context,R.color.conversation_messages_incoming_date_color)
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources ?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        // A null family with ITALIC applies italic to the default typeface.
        messageDate?.setTypeface(null, Typeface.ITALIC)
        this.addView(messageDate)
    }

    /**
     * Must run on every bind, because the sender name, sticker, reply preview and listeners all
     * depend on the message. It throws if message.time is null.
     */
    fun updateItem(message: ZangiMessage, position: Int, holder: ConversationAdapter.OutgoingMediaHolder, selectionMode: Boolean, highlighted: Boolean) {
        val date = TimeFormatter.formatShortTime(message.time!!, MainApplication.getMainContext())
        messageDate?.text = date
        setGroupChatContactName(contactName!!, message)
        mConversationAdapterHelper!!.updateHolderAlpha(message, holder)
        loadSticker(message)
        // Must follow the text assignment above. Example: a 60 px time string with
        // stickerDateLength 110 gives a reply width of 170.
        val messageDateLength = ViewUtils.measureSpannedWidth(date, messageDate!!.textSize, context) + stickerDateLength
        configureReplyView(message, mConversationAdapterHelper?.spannedCache!!, messageDateLength.toInt())
        mConversationAdapterHelper?.bindMessageLayout(message, holder, position, highlighted)
        // Listeners are replaced on every bind, so they capture the current position, holder and
        // message rather than ones from an earlier use of the row.
        makeClickListeners(selectionMode, position, holder, message)
    }

    /**
     * The same routing is put on both the row and the sticker image, because the image's own
     * listener takes taps on it before the row sees them.
     */
    private fun makeClickListeners(selectionMode: Boolean, position: Int, holder: ConversationAdapter.MessageHolder, message: ZangiMessage) {
        this.setOnClickListener {
            if (selectionMode) {
                delegate?.onMessageClick(position, holder)
            } else {
                val fileInfo = mConversationAdapterHelper?.stickerService?.parseStickerFileName(message.msgInfo)
                // Stickers from buckets 2000 and above have to be installed before they can be opened
                if (fileInfo != null&&(fileInfo.name?.toIntOrNull() ?: 0) >= 2000){
                    // A missing local file means the sticker is not installed, so tapping it
                    // offers the market instead of the normal click.
                    if (!mConversationAdapterHelper?.stickerService!!.getStickerFile(fileInfo.getDisplayName(true), context).exists()) {
                        showDownloadStickerScreen(message)
                    } else {
                        delegate?.onMessageClick(position, holder)
                    }
                } else {
                    delegate?.onMessageClick(position, holder)
                }

            }

        }

        // Returns true so the long press is consumed and no normal click follows it.
        this.setOnLongClickListener({
            delegate?.onMessageLongClick(position, holder, message)
            true
        })

        // Loads the avatar on every bind as well, even though this method is mainly about
        // listeners.
        delegate?.loadAvatar(holder.contactAvatar, message)

        stickerImage?.setOnClickListener({
            if (selectionMode) {
                delegate?.onMessageClick(position, holder)
            } else {
                val fileInfo = mConversationAdapterHelper?.stickerService?.parseStickerFileName(message.msgInfo)
                if (fileInfo != null&&(fileInfo.name?.toIntOrNull() ?: 0) >= 2000) {
                    if (!mConversationAdapterHelper?.stickerService!!.getStickerFile(fileInfo.getDisplayName(true), context).exists()) {
                        showDownloadStickerScreen(message)
                    } else {
                        delegate?.onMessageClick(position, holder)
                    }
                } else {
                    delegate?.onMessageClick(position, holder)
                }
            }
        })


        stickerImage?.setOnLongClickListener {
            delegate?.onMessageLongClick(position, holder, message)
            true
        }
    }

    /**
     * Opens the sticker market only while online; otherwise it only shows a not-connected toast.
     */
    private fun showDownloadStickerScreen(message: ZangiMessage) {
        val networkService = Engine.getInstance().networkService
        if (networkService.isOnline) {
            val context = MainApplication.getMainContext()
            // The group id is the text before the first "_" in msgInfo; for "2005_7" it is 2005. A
            // non-numeric first piece throws NumberFormatException.
            val id = Integer.valueOf(message.msgInfo.split("_".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()[0])
            val prService = Engine.getInstance().configurationService
            // The group id is stored in configuration before the activity starts.
            prService.putInt(AppConstants.stickersGroupIdKey, id)

            val intent = Intent(context, StickerMarketActivity::class.java)
            // Starting an activity from the application context, not an Activity, requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } else {
            BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }

    private fun loadSticker(message: ZangiMessage) {
        // Stays 0 when the bucket name is null or not a number, because the parse exception below
        // is swallowed.
        var level = 0
        try {
            level = Integer.valueOf(mConversationAdapterHelper?.stickerService?.parseStickerFileName(message.msgInfo)?.name)
        } catch (e: Exception) {
        }
        // While a download is pending, this bind only starts the download and sets no image.
        if (message.isNeedToDownload) {
            val fileInfo = mConversationAdapterHelper?.stickerService?.parseStickerFileName(message.msgInfo)
            // The first argument is the sticker's group: the bucket name plus the device density
            // folder name.
            mConversationAdapterHelper?.stickerService?.downloadSticker(fileInfo?.name + MediaFileUtils.getDensityFolder(MainApplication.getMainContext()), fileInfo?.getDisplayName(true), message.getMsgId())

        } else {
            // Levels are tested from highest to lowest, so 2000 and above goes to the image
            // loader, 1000 to 1999 to the thumbnail loader, and 0 to the lookup below.
            if (level >= 2000) {
                mConversationAdapterHelper?.imageLoader?.loadImageWithProgress(progressBar, message, stickerImage, R.drawable.sticker_loading)

            } else {
                if (level >= 1000) {
                    // The height is fixed before loading so the row takes its final size straight
                    // away; it throws if the helper or thumbnail loader is missing.
                    stickerImage?.layoutParams?.height = mConversationAdapterHelper?.thumbnailLoader?.getImageHeight(message.msgInfo)!!
                    mConversationAdapterHelper?.thumbnailLoader?.loadImage(message.msgInfo, stickerImage, 0)
                } else {
                    if (level == 0) {
                        val msgInfo = message.msgInfo
                        // stickerIds maps a msgInfo to another key for the thumbnail loader; a
                        // msgInfo not in the map is loaded through the gif loader with the
                        // progress bar.
                        if (mConversationAdapterHelper?.thumbnailLoader?.stickerIds!!.containsKey(msgInfo)) {
                            val thumbnailLoader = mConversationAdapterHelper?.thumbnailLoader
                            val s = thumbnailLoader!!.stickerIds!![msgInfo]

                            stickerImage?.layoutParams?.height = mConversationAdapterHelper?.thumbnailLoader!!.getImageHeight(s)
                            mConversationAdapterHelper?.thumbnailLoader!!.loadImage(s, stickerImage, 0)
                        } else {
                            mConversationAdapterHelper?.gifLoader?.loadImageWithProgress(progressBar, message, stickerImage, R.drawable.sticker_loading)
                        }
                    }

                }
            }
        }
    }

    /**
     * Shows a sender name only in group chats, and only on the first message of a run from one
     * sender.
     */
    private fun setGroupChatContactName(view: TextView, message: ZangiMessage) {
        // With no active conversation, the group rules below still apply.
        if (ConversationHolder.getActiveConversation() != null && !ConversationHolder.getActiveConversation()!!.isGroup) {
            view.visibility = View.GONE
            return
        }

        if (message.isFirstInGroup) {
            mConversationAdapterHelper!!.bindContactName(view, message)
        } else {
            // Later messages in the same run hide the name so it is not repeated.
            view.visibility = View.GONE
        }
    }

    fun configureWithReply(){
        // With a reply above the time, the time bubble background is cleared.
        messageDate?.backgroundDrawable = null as Drawable?
    }

    fun configureWithoutReply(){
        // Without a reply, the time gets its own sticker date bubble.
        messageDate?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.message_sticker_date_bubble)
    }

    /**
     * Creates the ReplyedView on first use and then reuses it, so the container never holds more
     * than one preview.
     */
    fun configureReplyView(message: ZangiMessage, smilesMap: Map<String, Spanned>, width: Int) {
        if (message.replyMessage != null){
            val replyMessage = message.replyMessage!!
            if (incomingReplyView == null){
                incomingReplyView = ReplyedView(context,replyMessage.imageUrl, width)
                replyContainer?.addView(incomingReplyView)
            } else {
                // On reuse, the width measured on this bind replaces the old one, and the view is
                // shown again after any earlier hide.
                val params = incomingReplyView?.layoutParams
                params?.width = width
                incomingReplyView?.layoutParams = params
                incomingReplyView ?.visibility = View.VISIBLE
            }

            val replyMessageText = replyMessage.msg
            val stringBuilder = StringBuilder()
            // When the reply text parses as emoji, the preview, its title/message container and
            // its vertical line all use the taller smile heights.
            if (SmileGetterItem.parseEmojisResult(replyMessageText, stringBuilder)) {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                incomingReplyView?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height).toInt()
                incomingReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }

            // The container gets top padding only while a reply is shown; the else branch resets
            // it to 0.
            replyContainer?.topPadding = context.resources.getDimension(R.dimen.reply_container_top_padding).toInt()

            incomingReplyView?.configureView(message, smilesMap)
        } else {
            // When the view was never created, there is nothing to hide or reset.
            if (incomingReplyView != null){
                // Resets the container width so a hidden reply leaves no fixed width behind.
                replyContainer?.layoutParams?.width = wrapContent
                incomingReplyView ?.visibility = View.GONE
                replyContainer?.topPadding = 0
            }
        }
    }




}
