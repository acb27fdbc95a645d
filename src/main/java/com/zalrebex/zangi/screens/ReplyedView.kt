/*
 * Builds, in code, a compact preview strip for a message being replied to: a thin start-side line,
 * a square thumbnail, and a two-row block with a bold sender title over a one-line summary. The
 * constructor creates these children in a fixed order so that later views can anchor to earlier
 * ids. configureView then fills them from the quoted message by its type ordinal, choosing a
 * thumbnail source and a fallback label for each type. Assigning message starts setName, which
 * resolves the sender's name on a background thread and posts it back only if the view still shows
 * that message. Resolved names go into a companion map shared by every instance, and configureView
 * reads that map for incoming replies before setName runs.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader
import com.zalrebex.zangi.screens.utils.StickerImageLoader
import com.zalrebex.zangi.screens.widget.ReplyImageView
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.util.HashMap

/**
 * A positive maxWidth fixes the strip's width. The strip is positioned against a sibling with id
 * mic_background, so the parent must contain a view with that id for the rule to take effect.
 */
class ReplyedView(context: Context, messageUrl: String?, maxWidth: Int) : RelativeLayout(context) {

    /**
     * Public so callers can reach it. The contact branch of configureView raises its height to
     * 40dp.
     */
    var replyStartVerticalLine: View? = null
    var titleAndMessageContainer: RelativeLayout? = null

    private var messageUrl: String? = null
    /**
     * Is 34dp converted to pixels. configureView writes it back as the thumbnail's width and
     * height on every call, so the contact branch's 40dp size does not carry over to the next
     * configuration.
     */
    private val imagesSize: Int = DensityUtils.dpToPx(34)
    private var replyImage: ReplyImageView? = null
    private var replyMessage: TextView? = null
    private var replyTitle: TextView? = null
    /**
     * Holds the "you" string, which becomes the title when the quoted message is outgoing.
     */
    private var titleName: String? = null
    private var spannableMessage: CharSequence? = null

    /**
     * Caches the chosen avatar number per msgId for this instance only. It is created on first use
     * by setContactAvatar.
     */
    private var contactNumbersMap: HashMap<String, String>? = null

    /**
     * The setter starts name resolution before the field is assigned. When the setter runs on the
     * UI thread, the field is already set before any result that setName posts back can run, so
     * the identity check there sees the new value.
     */
    var message: ZangiMessage? = null
        set(value) {
            if (value != null) {
                setName(value, replyTitle!!)
            } else {
                // Clearing the message clears the title. Any lookup still in flight then fails its
                // identity check and leaves the title empty.
                replyTitle!!.text = ""
            }
            field = value
        }

    init {
        titleName = context.resources.getString(R.string.you)
        this.messageUrl = messageUrl
        // A maxWidth of zero or less keeps the default width from wrapContent; only a
        // positive value overrides it.
        var width = wrapContent
        if (maxWidth > 0) {
            width = maxWidth
        }
        // The height is fixed at 34dp, and minimumHeight below repeats that floor.
        val layoutParams = RelativeLayout.LayoutParams(width, DensityUtils.dpToPx(34))
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        setLayoutParams(layoutParams)
        minimumHeight = DensityUtils.dpToPx(34)
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)
        // Order matters: the line creates blue_line, the image anchors after blue_line, and the
        // container anchors after reply_image. createTitleAndMessageContainer also tests
        // replyImage, which only has a value once createReplyImage has run.
        createReplyStartVerticalLine()
        createReplyImage()
        createTitleAndMessageContainer()
    }

    /**
     * replyMessage here is the summary TextView, not the quoted message. It is set by
     * createReplyMessage, which init runs before configureView can be called.
     */
    private fun setSpannableMessage(spannableMessage: CharSequence?) {
        replyMessage!!.text = spannableMessage
    }

    private fun createReplyStartVerticalLine() {
        replyStartVerticalLine = View(context)
        replyStartVerticalLine?.id = R.id.blue_line

        // Dimension resources are read as whole pixel offsets. The value falls back to 0 if the
        // resources are unavailable.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_width) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_height) ?: 0

        val layoutParams = RelativeLayout.LayoutParams(width, height)
        // On API 17 and later, start-relative rules and margins are used so the strip mirrors in
        // right-to-left layouts. Older versions fall back to left-based ones, and the same split
        // repeats in each create method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        MarginUtils.setVerticalMargin(layoutParams, DensityUtils.dpToPx(2))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = DensityUtils.dpToPx(11)
        } else {
            layoutParams.leftMargin = DensityUtils.dpToPx(11)
        }
        replyStartVerticalLine?.layoutParams = layoutParams
        replyStartVerticalLine?.let { it.backgroundResource = R.drawable.reply_line_shape }
        addView(replyStartVerticalLine)
    }

    private fun createReplyImage() {
        replyImage = ReplyImageView(context)
        replyImage?.id = R.id.reply_image
        replyImage?.avatarSizeType = AvatarImageView.AvatarCache.AvatarSizeType.SMALL

        // The thumbnail is square at imagesSize pixels until configureView changes it for contact
        // replies.
        val layoutParams = RelativeLayout.LayoutParams(imagesSize, imagesSize)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.END_OF, R.id.blue_line)
        } else {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = DensityUtils.dpToPx(8)
        } else {
            layoutParams.leftMargin = DensityUtils.dpToPx(8)
        }
        replyImage?.layoutParams = layoutParams
        addView(replyImage)
    }

    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, DensityUtils.dpToPx(34))
        val rightOf: Int
        // With the init order, replyImage is already set here. The else branch anchors the text
        // block directly after the line instead.
        if (replyImage != null) {
            rightOf = replyImage!!.id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, rightOf)
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, rightOf)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.addRule(RelativeLayout.END_OF, R.id.blue_line)
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = DensityUtils.dpToPx(10)
        } else {
            layoutParams.leftMargin = DensityUtils.dpToPx(10)
        }
        MarginUtils.setVerticalMargin(layoutParams, DensityUtils.dpToPx(7))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = layoutParams

        // The title must exist first because the message row is placed BELOW reply_title. Both are
        // added to titleAndMessageContainer, which must already be assigned.
        createReplyTitle()
        createReplyMessage()

        addView(titleAndMessageContainer)
    }

    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title

        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyTitle?.layoutParams = layoutParams

        replyTitle?.gravity = RelativeLayout.CENTER_VERTICAL
        replyTitle?.maxLines = 1
        // The size is in raw pixels taken from the dimension resource, so no further scaling is
        // applied. The message row uses the same dimension.
        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        titleAndMessageContainer?.addView(replyTitle)
    }

    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message

        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.reply_title)
        replyMessage?.layoutParams = layoutParams

        // The boolean resource is_rtl decides whether the one-line summary hugs the end or the
        // start edge.
        if (resources.getBoolean(R.bool.is_rtl)) {
            replyMessage?.gravity = Gravity.END or Gravity.BOTTOM
        } else {
            replyMessage?.gravity = Gravity.START or Gravity.BOTTOM
        }
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyMessage?.maxLines = 1
        replyMessage?.let { it.textColor = ContextCompat.getColor(context, R.color.conversation_messages_text_color) }
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        titleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * Resolves the number in this order: the cached value for msgId, then the first entry flagged
     * zangi (fullNumber, else number), then the first entry (fullNumber, else number). For
     * example, with entries [{zangi=false, fullNumber="", number="5"}], no entry is flagged,
     * fullNumber is empty, so "5" is used and cached.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        var number: String? = ""

        if (contactNumbersMap == null) {
            contactNumbersMap = HashMap()
        }
        // A cached empty string is non-null, so it is reused rather than recomputed. When
        // contactMessageInfo is null or empty, nothing is cached and number stays "".
        if (contactNumbersMap!![message.msgId] != null) {
            number = contactNumbersMap!![message.msgId]
        } else if (message.contactMessageInfo != null && message.contactMessageInfo!!.size > 0) {
            val infos = message.contactMessageInfo

            for (info in infos) {
                if (info.zangi == true) {
                    number = info.fullNumber

                    if (number == null || number == "") {
                        number = info.number
                    }
                    break
                }
            }

            if (number == null || number == "") {
                // Indexing entry 0 is valid because size > 0 was checked on entry to this branch.
                number = infos!![0].fullNumber

                if (number == null || number == "") {
                    number = infos[0].number
                }
            }
            contactNumbersMap!!.put(message.msgId, number ?: "")
        }

        val text = message.msg
        if (number != null) {
            if (text != null && text.contains(number)) {
            }
        }
        // The avatar loads with an empty string when no number was found.
        replyImage?.loadAvatar(number ?: "")
    }

    /**
     * Requires message.replyMessage to be non-null; the !! throws otherwise. Incoming replies show
     * a cached name if one exists; otherwise the title waits for the lookup started by the message
     * assignment below.
     */
    fun configureView(message: ZangiMessage, smilesMap: Map<String, Spanned>) {
        val replyMessage = message.replyMessage
        // The international form is the same key that setName writes into dynamicNameMap, so the
        // lookups match.
        val number = PhoneUtils.toInternationalNumber(replyMessage!!.from)

        if (!replyMessage.isIncoming) {
            replyTitle?.text = titleName
        } else {
            if (ReplyedView.dynamicNameMap!!.containsKey(number)) {
                replyTitle?.text = dynamicNameMap!![number]
            }
        }

        // Binds the quoted message, not the outer one. setName, the identity check and getRel all
        // work from this value.
        this.message = message.replyMessage
        replyImage?.layoutParams?.width = imagesSize
        replyImage?.layoutParams?.height = imagesSize
        // Resets the gravity because the sticker branch sets CENTER.
        replyImage?.gravity = Gravity.NO_GRAVITY

        // Each labelled branch sets the thumbnail's visibility and the summary text. The else
        // branch sets only the text and leaves visibility as the previous call set it.
        when (replyMessage.msgTypeOrdinal) {
            // text
            0 -> {
                replyImage?.visibility = View.GONE
                val messageInfo = replyMessage.zangiMessageInfo

                if (messageInfo.hasLink == 1) {
                    replyImage?.loadImageThumb(replyMessage.imageUrl, imagesSize, imagesSize)
                    // For link messages, an extra of empty, "NONE" or "faild" falls back to the
                    // message text. Any other extra is shown as the summary.
                    if (TextUtils.isEmpty(replyMessage.extra) || replyMessage.extra == "NONE" || replyMessage.extra == "faild") {
                        setSpannableMessage(getReplyMessage(message, smilesMap))
                        this.replyMessage?.setTypeface(this.replyMessage?.typeface, Typeface.NORMAL)
                    } else {
                        setSpannableMessage(replyMessage.extra)
                    }
                } else {
                    // Empty text is shown as the deleted-message label in italics. The style is
                    // set back to NORMAL in the other branch because the TextView keeps the
                    // previous style.
                    if (TextUtils.isEmpty(replyMessage.msg)) {
                        setSpannableMessage(context.resources.getString(R.string.deleted_message_title_for_reply_messages))
                        this.replyMessage?.setTypeface(this.replyMessage?.typeface, Typeface.ITALIC)
                    } else {
                        setSpannableMessage(getReplyMessage(message, smilesMap))
                        this.replyMessage?.setTypeface(this.replyMessage?.typeface, Typeface.NORMAL)
                    }
                }
            }
            // image
            1 -> {
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    if (replyMessage.isGif) {
                        setSpannableMessage(context.getString(R.string.gif_message))
                    } else {
                        setSpannableMessage(context.getString(R.string.photo_galery))
                    }
                }
                val url: String?
                if (replyMessage.isGif) {
                    val file = MediaFileUtils.getFileByRemotePath(replyMessage.fileRemotePath)
                    url = file?.absolutePath
                } else {
                    url = ChatDataService.tempDir + replyMessage.rel + ".jpg"
                }
                replyImage?.loadImageThumb(url, imagesSize, imagesSize)
            }
            // video
            2 -> {
                replyImage?.visibility = View.VISIBLE
                // Videos use the same tempDir + rel + ".jpg" thumbnail naming as still images.
                val uploadFilePath = ChatDataService.tempDir + replyMessage.rel + ".jpg"
                replyImage?.loadImageThumb(uploadFilePath, imagesSize, imagesSize)
                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }
            }
            // location
            3 -> {
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.map
                // Location previews use the .png name, with the map drawable as the default image.
                val key = ChatDataService.tempDir + replyMessage.rel + ".png"
                replyImage?.loadImageThumb(key, imagesSize, imagesSize)

                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }
            // voice
            4 -> {
                replyImage?.visibility = View.GONE
                setSpannableMessage(context.getString(R.string.voice))
            }
            // sticker
            5 -> {
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.sticker_loading
                replyImage?.gravity = Gravity.CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))

                // oldId stays 0 if parsing the file name or converting its name to an integer
                // throws. The checks below then take the asset and StickerImageLoader path.
                var oldId = 0

                try {
                    val stickerService = Engine.getInstance().servicesW
                    val sticker = stickerService.parseStickerFileName(replyMessage.msgInfo)
                    oldId = Integer.valueOf(sticker.name)
                } catch (e: Exception) {

                }

                val assetStickerImageLoader = AssetStickerImageLoader(context)
                if (replyImage != null) {
                    // At 2000 or above, the sticker loads by its parsed display name. From 1000 to
                    // 1999 it loads by the raw msgInfo. Any other non-zero value loads nothing
                    // here, so the default image remains.
                    if (oldId >= 2000) {
                        val service = Engine.getInstance().servicesW
                        val sticker = service.parseStickerFileName(replyMessage.msgInfo)
                        val id = sticker.getDisplayName(true)
                        replyImage?.loadStickerWithId(id, imagesSize, imagesSize)
                    } else if (oldId >= 1000) {
                        replyImage?.loadStickerWithId(replyMessage.msgInfo, imagesSize, imagesSize)
                    } else if (oldId == 0) {
                        val id = replyMessage.msgInfo
                        if (assetStickerImageLoader.getStickerIds().containsKey(id)) {
                            val path = assetStickerImageLoader.getStickerIds()[id]
                            assetStickerImageLoader.loadImage(path, replyImage, 0)
                            // The return leaves configureView. Because the when is the method's
                            // last statement, only the StickerImageLoader fallback is skipped.
                            return
                        }
                        val imageLoader = StickerImageLoader(context)
                        imageLoader.loadImage(replyMessage, replyImage, R.drawable.sticker_loading)
                    }
                }
            }
            // contact
            25 -> {
                // Contact replies enlarge the line and the thumbnail to 40dp, while the strip
                // itself stays at its layout height.
                replyStartVerticalLine?.layoutParams?.height = DensityUtils.dpToPx(40)
                replyImage?.visibility = View.VISIBLE
                replyImage?.defaultImageResId = R.drawable.default_contact_avatar_big
                replyImage?.layoutParams?.width = DensityUtils.dpToPx(40)
                replyImage?.layoutParams?.height = DensityUtils.dpToPx(40)

                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }

                setContactAvatar(replyMessage)
            }

            // file
            6 -> {
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }

                // File replies require zangiFileInfo to be non-null; the thumbnail is chosen by
                // its fileType.
                replyImage?.loadImageWithType(replyMessage.zangiFileInfo!!.fileType, imagesSize, imagesSize)
            }

            else -> {
                if (!TextUtils.isEmpty(replyMessage.msg)) {
                    setSpannableMessage(replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    /**
     * Reads the outer message's replyMessage. If hasSmile is 0, the plain text is returned with
     * END ellipsis. Otherwise a Spanned cached in smilesMap under msgId is used as is. Failing
     * both, emojis are parsed here, and the result is not stored back into smilesMap.
     */
    private fun getReplyMessage(message: ZangiMessage, smilesMap: Map<String, Spanned>): CharSequence? {
        val replyMessage = message.replyMessage
        if (replyMessage!!.zangiMessageInfo != null) {
            val messageInfo = message.replyMessage!!.zangiMessageInfo

            if (messageInfo != null && messageInfo.hasSmile == 0) {
                this.replyMessage!!.ellipsize = TextUtils.TruncateAt.END
                return message.replyMessage!!.msg
            }
        }
        var msg: CharSequence?
        if (!smilesMap.containsKey(replyMessage.msgId)) {
            val inputtext = replyMessage.msg
            val spannableString = StringBuilder()
            // The parser writes into the builder and returns whether anything was extracted. Only
            // when it returns true is the builder's content treated as HTML.
            val extracted = SmileGetterItem.parseEmojisResult(inputtext, spannableString!!)
            if (extracted) {
                val parse = spannableString.toString()
                // SmileGetterItem is passed as the ImageGetter, so it supplies the drawables for
                // img tags in the parsed HTML. MARQUEE ellipsis is then used for the rich text.
                val p1 = Html.fromHtml(parse, SmileGetterItem(context.resources, false), null)
                this.replyMessage!!.ellipsize = TextUtils.TruncateAt.MARQUEE
                msg = p1
            } else {
                this.replyMessage!!.ellipsize = TextUtils.TruncateAt.END
                msg = inputtext
            }
        } else {
            msg = smilesMap.getValue(replyMessage.msgId)
        }
        return msg
    }

    /**
     * Resolution order, run on a new thread per call: own profile gives the "you" string, then a
     * contact name, then the profile display name or its key, and finally the raw international
     * number. Each result is posted to the UI thread, written to tv and cached in the shared
     * dynamicNameMap. Completion order is not fixed, so tv is written only while the message
     * looked up is still the one bound to this view.
     */
    private fun setName(message: ZangiMessage, tv: TextView) {
        val number = PhoneUtils.toInternationalNumber(message.from)
        // Starts as the international number, so the final fallback posts that raw number.
        var displayName: String? = number
        Thread(Runnable() {
            val profile = Engine.getInstance().servicesN.getProfile(number)
            val profile_me = Engine.getInstance().servicesN.getCurrentProfile()
            // Own-profile detection compares profile keys and needs both profiles to be non-null.
            if (profile != null && profile_me != null && profile!!.key == profile_me!!.getKey()) {
                displayName = context!!.resources.getString(R.string.you)
                context!!.runOnUiThread {
                    if (this@ReplyedView.message === message) tv.text = displayName
                    // The cache write happens even when the identity check skips updating tv, so
                    // later configureView calls can still use the name.
                    ReplyedView.dynamicNameMap?.put(number, displayName!!)
                }
                return@Runnable
            }
            val contact_with_number = Engine.getInstance().contactService.getContactByNumber(number)
            if (contact_with_number != null) {
                displayName = contact_with_number!!.getName()
                context!!.runOnUiThread {
                    if (this@ReplyedView.message === message) tv.text = displayName
                    ReplyedView.dynamicNameMap?.put(number, displayName!!)
                }
                return@Runnable
            } else if (profile != null) {
                val key = profile!!.key
                displayName = ProfileManager.getDisplayName(profile!!, key)
                // A null display name falls back to the profile key.
                if (displayName == null) {
                    displayName = key
                }
                context!!.runOnUiThread {
                    if (this@ReplyedView.message === message) tv.text = displayName
                    ReplyedView.dynamicNameMap?.put(number, displayName!!)
                }
                return@Runnable
            }
            context!!.runOnUiThread {
                if (this@ReplyedView.message === message) tv.text = displayName
                ReplyedView.dynamicNameMap?.put(number, displayName!!)
            }
        }).start()

    }

    /**
     * Looks up the stored message by the bound message's rel and returns its id. It returns -1
     * when no stored message matches.
     */
    fun getRel(): Long {
        val storageService = Engine.getInstance().storageService
        val relMessage = storageService.getMessageByMsgId(this.message?.rel)
        return relMessage?.id ?: -1L
    }

    companion object {
        /**
         * Shared by every ReplyedView and keyed by international number. It is written in setName
         * on the UI thread and read in configureView; entries are overwritten when a number is
         * resolved again.
         */
        private var dynamicNameMap: HashMap<String, String>? = HashMap()
    }

}
