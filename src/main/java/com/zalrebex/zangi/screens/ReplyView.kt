/*
 * Builds, in code, the bar that previews a message being replied to: an icon at the start, an
 * optional 34dp preview image, a title above a one-line message text, and a cancel button at the
 * end. The constructor's type ordinal and URL decide once whether the image view exists. Later,
 * configureView assigns the message, which starts a background lookup of the sender's name and
 * sets the bar height. It then fills the text and image in a way that depends on the message's
 * type ordinal. Tapping cancel is forwarded to a delegate the caller registers.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader
import com.zalrebex.zangi.screens.utils.FileIconProvider
import com.zalrebex.zangi.screens.utils.MessageImageLoader
import com.zalrebex.zangi.screens.utils.StickerImageLoader
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.io.File
import java.io.FileInputStream

/**
 * msgTypeOrdinal and messageUrl are read only in init, to decide whether replyImage is created;
 * configureView switches on the message's own ordinal instead.
 */
class ReplyView(context: Context, private val msgTypeOrdinal: Int, private val messageUrl: String?) : RelativeLayout(context) {

    /**
     * Stays null unless init creates it, so the ?. calls on it below do nothing for bars built
     * without an image.
     */
    private var replyImage: ImageView? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var replyCancel: ImageView? = null
    private var replyIcon: ImageView? = null
    private var titleAndMessageContainer: RelativeLayout? = null
    private var delegate: ReplyCancelDelegate? = null
    private var isEmojy: Boolean = false

    private var spannableMessage: CharSequence? = null

    /**
     * Writes straight into replyMessage, so it only works after init has run createReplyMessage;
     * the spannableMessage field is not touched.
     */
    private fun setSpannableMessage(spannableMessage: CharSequence?) {
        replyMessage!!.text = spannableMessage
    }

    /**
     * Assigning a message starts the asynchronous title lookup in setName and then sets the height
     * from one of two dimension resources, depending on whether the text parses as emoji; null
     * only clears the title.
     */
    var message: ZangiMessage? = null
        set(message) {
            if (message != null) {
                this.setName(message, this.replyTitle!!)

                val text = message.msg
                val stringBuilder = StringBuilder()
                // Only the returned flag is used; the builder filled by the parser is discarded.
                this.isEmojy = SmileGetterItem.parseEmojisResult(text, stringBuilder)

                val emojyResult = this.isEmojy

                val layoutParams = layoutParams
                // Falls back to a height of 0 if the main context or its resources are
                // unavailable; layoutParams is non-null here because init always assigns it.
                layoutParams?.height = MainApplication.getMainContext()?.resources?.getDimension(if (emojyResult) R.dimen.reply_view_height_for_smile else R.dimen.reply_view_height)?.toInt()
                        ?: 0
            } else {
                replyTitle!!.text = ""
            }
        }

    /**
     * Order matters: the image must exist before the title container is built, because the
     * container positions itself relative to replyImage's id, or falls back to fixed margins when
     * it is null.
     */
    init {
        val params = RelativeLayout.LayoutParams(wrapContent, DensityUtils.dpToPx(43))
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(17, R.id.mic_background)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        }
        layoutParams = params
        // getDimensionPixelOffset truncates the dimension to whole pixels; a null resources object
        // gives 0.
        minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0
        backgroundColor = ContextCompat.getColor(context, R.color.color_dark_gray_full_trans)
        createReplyIcon()
        // Message type ordinals that show a preview image
        when (msgTypeOrdinal) {
            1, 2, 3, 5, 6, 25 -> createReplyImage()
        }
        // A non-empty URL also creates the image, even for ordinals outside the list above.
        if (!TextUtils.isEmpty(messageUrl)) createReplyImage()
        createTitleAndMessageContainer()
        createReplyCancel()

    }

    interface ReplyCancelDelegate {
        fun replyCancelButtonClick()
    }

    fun getDelegate(): ReplyCancelDelegate? {
        return delegate
    }

    fun setDelegate(mdelegate: ReplyCancelDelegate?) {
        this.delegate = mdelegate
    }

    /**
     * Fixed 20dp-wide icon pinned to the start and bottom with a 13dp start margin and a 10dp
     * bottom margin, using start/end rules on API 17+ and left/right rules below it.
     */
    private fun createReplyIcon() {
        replyIcon = ImageView(context)
        replyIcon?.id = R.id.reply_icon
        val params = RelativeLayout.LayoutParams(DensityUtils.dpToPx(20), wrapContent)
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        params.addRule(ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = DensityUtils.dpToPx(13)
        } else {
            params.leftMargin = DensityUtils.dpToPx(13)
        }
        params.bottomMargin = DensityUtils.dpToPx(10)
        replyIcon?.layoutParams = params
        replyIcon?.let { it.imageResource = R.drawable.reply_panel_icon }
        addView(replyIcon)
    }

    /**
     * Square 34dp thumbnail pinned to the bottom at a 61dp start margin; CENTER_CROP fills the
     * square whatever the bitmap's aspect ratio.
     */
    private fun createReplyImage() {
        replyImage = ImageView(context)
        replyImage?.id = R.id.reply_image
        val params = RelativeLayout.LayoutParams(DensityUtils.dpToPx(34), DensityUtils.dpToPx(34))
        params.addRule(ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= 17) {
            params.marginStart = DensityUtils.dpToPx(61)
        } else {
            params.leftMargin = DensityUtils.dpToPx(61)
        }
        replyImage?.layoutParams = params
        replyImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(replyImage)
    }

    /**
     * With an image, the text sits 11dp after it; without one, it takes the same 61dp start margin
     * the image would have used, so the text lines up either way.
     */
    private fun createTitleAndMessageContainer() {

        titleAndMessageContainer = RelativeLayout(context)
        val paramsTitle = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        replyImage?.let {
            val id = it.id
            if (Build.VERSION.SDK_INT >= 17) {
                paramsTitle.addRule(RelativeLayout.END_OF, id)
            } else {
                paramsTitle.addRule(RelativeLayout.RIGHT_OF, id)
            }
            if (Build.VERSION.SDK_INT >= 17) {
                paramsTitle.marginStart = DensityUtils.dpToPx(11)
            } else {
                paramsTitle.leftMargin = DensityUtils.dpToPx(11)
            }
            MarginUtils.setMargin(paramsTitle, context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin))
        } ?: paramsTitle.setMargins(DensityUtils.dpToPx(61), DensityUtils.dpToPx(4), context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin), 0)
        paramsTitle.addRule(ALIGN_PARENT_BOTTOM)
        titleAndMessageContainer?.layoutParams = paramsTitle

        // The title must be added before the message, because the message's BELOW rule refers to
        // reply_title's id inside the same container.
        createReplyTitle()
        createReplyMessage()
        addView(titleAndMessageContainer)
    }

    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(ALIGN_PARENT_TOP)
        params.addRule(CENTER_VERTICAL)
        replyTitle?.layoutParams = params
        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle?.maxLines = 1
        replyTitle?.typeface = Typeface.SANS_SERIF
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        titleAndMessageContainer?.addView(replyTitle)
    }

    private fun createReplyMessage() {

        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(CENTER_VERTICAL)
        params.addRule(BELOW, R.id.reply_title)
        replyMessage?.layoutParams = params
        // Alignment follows the is_rtl boolean resource, not the layout direction, so the text
        // hugs the end in right-to-left builds and the start otherwise.
        replyMessage?.gravity = if (resources.getBoolean(R.bool.is_rtl)) Gravity.BOTTOM or Gravity.END else Gravity.BOTTOM or Gravity.START
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        replyMessage?.maxLines = 1
        replyMessage?.let { it.textColor = ContextCompat.getColor(context, R.color.color_black) }
        titleAndMessageContainer?.addView(replyMessage)
    }

    private fun createReplyCancel() {
        replyCancel = ImageView(context)
        val params = RelativeLayout.LayoutParams(DensityUtils.dpToPx(36), DensityUtils.dpToPx(36))
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(ALIGN_PARENT_BOTTOM)
        MarginUtils.setMargin(params, DensityUtils.dpToPx(11))
        replyCancel?.layoutParams = params
        replyCancel?.let { it.imageResource = R.drawable.close_panel }
        replyCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The listener dereferences delegate with !!, so setDelegate must be called before the
        // button can be tapped.
        replyCancel?.setOnClickListener { delegate!!.replyCancelButtonClick() }
        addView(replyCancel)
    }

    /**
     * keyMoji is used only by the ordinal 0 branch, as a fallback text; assigning message first
     * also triggers the name lookup and height change.
     */
    fun configureView(message: ZangiMessage, keyMoji: CharSequence) {

        this.message = message
        // Branches are keyed by message type ordinal
        when (message.msgTypeOrdinal) {
            // Shows the caption or the file_title string, and turns the extension type derived
            // from fileType into a file icon cropped to a circle.
            6 -> {
                if (!TextUtils.isEmpty(message.msg))
                    setSpannableMessage(message.msg)
                else
                    setSpannableMessage(context.getString(R.string.file_title))
                val info = message.zangiFileInfo
                val iconKey = info?.fileType
                val fileType = MediaFileUtils.getFileExtensionType(iconKey)
                var originalIcon = FileIconProvider(context).getFileIcon(fileType, context)
                originalIcon = MediaUtils.toCircularBitmap(originalIcon)
                replyImage?.setImageBitmap(originalIcon)
            }
            // Text falls back from the caption to the GIF string and then to the gallery string;
            // the thumbnail is decoded from filePath.
            1 -> {
                if (!TextUtils.isEmpty(message.msg))
                    setSpannableMessage(message.msg)
                else if (message.isGif)
                    setSpannableMessage(context.getString(R.string.gif_message))
                else
                    setSpannableMessage(context.getString(R.string.photo_galery))
                replyImage?.setImageBitmap(getBitmap(message.filePath))
            }
            2 -> {
                if (!TextUtils.isEmpty(message.msg)) setSpannableMessage(message.msg) else setSpannableMessage(context.getString(R.string.vieo_galery))
                // Decodes the preview from thumbPath rather than filePath.
                replyImage?.setImageBitmap(getBitmap(message.thumbPath))
            }
            // Only text is set here, so the image view is left as it is.
            4 -> setSpannableMessage(context.getString(R.string.voice))
            3 -> {
                val options = com.bumptech.glide.request.RequestOptions()
                options.placeholder(R.drawable.map)
                options.transform(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.RoundedCorners(6))
                // The path is built by plain concatenation, for example tempDir "/t/" and msgId
                // "42" give "/t/42.png"; Glide shows the map placeholder until that file loads.
                val photoPath = ChatDataService.tempDir + message.msgId + ".png"
                val result = com.bumptech.glide.Glide.with(context).asBitmap().apply(options).load(photoPath)
                result.into(replyImage!!)
                if (!TextUtils.isEmpty(message.msg)) setSpannableMessage(message.msg) else setSpannableMessage(context.getString(R.string.location_title))
            }
            // Stickers use FIT_CENTER so the whole image is visible instead of cropped.
            5 -> {
                replyImage?.scaleType = ImageView.ScaleType.FIT_CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                var type = 0
                // Any failure in parsing the name or converting it to a number is swallowed and
                // leaves type at 0.
                try {
                    val stickerManager = Engine.getInstance().servicesW
                    val stickerModel = stickerManager.parseStickerFileName(message.msgInfo)
                    type = Integer.valueOf(stickerModel.getName())
                } catch (e: Exception) {
                }

                val andLoader = AssetStickerImageLoader(context)
                // Routing by the parsed number: 2500 goes to MessageImageLoader, 1500 to the asset
                // loader keyed by msgInfo, and 0 to an asset-id lookup with StickerImageLoader as
                // a fallback; 1 to 999 or negative values load nothing.
                if (type >= 2000) {
                    val imageLoader = MessageImageLoader(context)
                    imageLoader.loadImage(message, replyImage, R.drawable.sticker_loading)
                } else if (type >= 1000) {
                    andLoader.loadImage(message.msgInfo, replyImage, 0)
                } else if (type == 0) {
                    val name = message.msgInfo
                    val keySet = andLoader.getStickerIds().containsKey(name)
                    if (keySet) {
                        andLoader.loadImage(andLoader.getStickerIds().get(name), replyImage, 0)
                    } else {
                        val imageLoader = StickerImageLoader(context)
                        imageLoader.loadImage(message, replyImage, R.drawable.sticker_loading)
                    }
                }
                // Reasserts the 34dp height after the loader call.
                replyImage!!.layoutParams.height = DensityUtils.dpToPx(34)
            }

            25 -> {
                setContactAvatar(message)
                if (!TextUtils.isEmpty(message.msg)) setSpannableMessage(message.msg) else setSpannableMessage(context.getString(R.string.indicator_contacts))
            }
            // Shows the imageUrl bitmap when present, and uses extra as the text unless it is
            // empty or one of the literal values NONE or faild.
            0 -> {
                if (message.imageUrl != null) {
                    replyImage?.setImageBitmap(getBitmap(message.imageUrl))
                }
                val replaceText = message.extra
                if (!TextUtils.isEmpty(replaceText) && !(replaceText == "NONE" || replaceText == "faild"))
                    setSpannableMessage(replaceText)
                else setSpannableMessage(keyMoji)
            }
            else -> if (!TextUtils.isEmpty(message.msg))
                setSpannableMessage(message.msg)
            else setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
        }
    }

    /**
     * Picks the number to draw the avatar from. It takes the first entry flagged zangi == true,
     * using its fullNumber or else its number. If that is still empty, it uses the first entry's
     * fullNumber and then its number. For example, [A(zangi=false, fullNumber="+1"), B(zangi=true,
     * fullNumber="", number="55")] gives "55", and a null or empty list leaves "".
     */
    private fun setContactAvatar(message: ZangiMessage) {

        var replacedText: String? = ""
        val infoList = message.contactMessageInfo
        infoList?.let {
            val size = infoList.size
            if (size > 0) {
                var index = 0
                while (index < size) {
                    if (it[index].zangi == true) {
                        replacedText = it[index].fullNumber
                        if (replacedText == null || replacedText == "")
                            replacedText = it[index].number
                        break
                    }
                    index++
                }
                if (replacedText == null || replacedText == "")
                    replacedText = it[0].fullNumber
                if (replacedText == null || replacedText == "")
                    replacedText = it[0].number
            }
        }
        // The drawable is passed as the default contact avatar.
        AvatarLoader.loadAvatar(context, replyImage, replacedText!!, null, false, R.drawable.ic_default_contact_avatar)
    }

    /**
     * The lookups run on a new thread, and every text write goes back through runOnUiThread.
     * Priority is: "you" when the sender's profile key equals the current profile's key, then the
     * contact's name, then the profile's display name or its key, and finally the international
     * number itself.
     */
    private fun setName(message: ZangiMessage, textView: TextView) {

        Thread(Runnable {
            var number = message.from
            // Normalising first lets the profile and contact lookups match numbers stored in
            // international form.
            number = PhoneUtils.toInternationalNumber(number)
            var profile: Profile? = null
            var contact: ZangiContact? = null

            var displayName : String? = number
            profile = Engine.getInstance().servicesN.getProfile(number)
            val myProfile = Engine.getInstance().servicesN.getCurrentProfile()
            if (profile != null && myProfile != null && profile.key == myProfile.key) {
                displayName = context.resources.getString(R.string.you)
                context.runOnUiThread({
                    textView.text = displayName
                })

                return@Runnable
            }

            contact = Engine.getInstance().getContactService().getContactByNumber(number)
            if (contact != null) {
                displayName = contact.name
                context.runOnUiThread({
                    textView.text = displayName
                })
            } else if (profile != null) {
                displayName = profile.key
                // Falls back to the profile key when no display name is returned.
                val name = ProfileManager.getDisplayName(profile, displayName)
                if (name != null) {
                    displayName = name
                }
                context.runOnUiThread({
                    textView.text = displayName
                })
            } else {
                context.runOnUiThread({
                    textView.text = number
                })
            }
        }).start()

    }
    /**
     * Decodes the file as ARGB_8888 and crops it to a rounded square. A missing or unreadable file
     * makes the exception handler print the trace and return null, and setImageBitmap(null) then
     * clears the view.
     */
    private fun getBitmap(imagePath: String): Bitmap? {
        try {
            val file = File(imagePath)
            var bitmap: Bitmap? = null
            val options = BitmapFactory.Options()
            options.outWidth = DensityUtils.dpToPx(34)
            options.outHeight = DensityUtils.dpToPx(34)
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            bitmap = BitmapFactory.decodeStream(FileInputStream(file), null, options)
            val cropedBitmap = MediaFileUtils.cropSquareRounded(bitmap)
            return cropedBitmap
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
