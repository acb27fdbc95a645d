/*
 * Measures and caches the pixel widths of conversation text bubbles, turns emoji markup into
 * spanned text, resolves sender names for display, and drives the visible state of media transfer
 * controls, selection dimming and bubble margins. Widths flow from cacheSmileText, which fills
 * spannedCache and widthCache, into measureMessageWidth and getMessageSize, which prefer the width
 * stored on the message info and write their result back to storage. The list given to setMessages
 * is indexed by adapter position in the layout binders and in updateTransferMessage1, so it must
 * be set before those run. Companion functions hold the media control states (loading, progress,
 * failed, finished), so nested runnables and transfer listeners can call them without a helper
 * instance.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter.MediaMessageHolder
import com.zalrebex.zangi.adapter.ConversationAdapter.MessageHolder
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.enums.ListSortType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage.MessageType
import com.zalrebex.zangi.core.services.ContactService
import com.zalrebex.zangi.core.services.StickerService
import com.zalrebex.zangi.core.services.transfer.api.TransferListener
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressListener
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.sms.ChatFragment as ConversationScreen
import com.zalrebex.zangi.screens.MarginUtils
import com.zalrebex.zangi.screens.utils.AssetStickerImageLoader
import com.zalrebex.zangi.screens.utils.LetterImageLoader
import com.zalrebex.zangi.screens.utils.MessageImageLoader
import com.zalrebex.zangi.screens.utils.StickerImageLoader
import com.zalrebex.zangi.services.VoiceMessageService
import com.zalrebex.zangi.services.navigation.VoiceMessageManager
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Message Layout Helper class
 *
 * Layout and UI helpers for conversation messages: text width measuring, media state,
 * view alpha changes and bubble margins.
 */
class MessageLayoutHelper(
    private val context: Context
) {

    // Constants
    private val logTag = this.javaClass.simpleName;
    /**
     * Pixel size of message body text used when measuring widths; read once per instance from the
     * application context, not from the constructor's context.
     */
    private val messageTextSize = MainApplication.getMainContext().getResources()
        .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.conversation_messages_text_size)
    /**
     * Pixel size of the short time label that sumTextWidths measures beside the body text.
     */
    private val dateTextSize = MainApplication.getMainContext().getResources()
        .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.conversation_date_text_size)
    
    /**
     * Start padding of the outgoing date label; with the end padding and dateWidth it makes up
     * dateTotalWidth.
     */
    private val outgoingDateLeftPadding: Int = MainApplication.getMainContext().getResources()
        .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.conversation_outgoing_messages_date_left_start_padding)
    private val outgoingDateRightPadding: Int = MainApplication.getMainContext().getResources()
        .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.conversation_outgoing_messages_date_right_end__padding)

    /**
     * Fixed 50 dp allowance for the time label, converted to pixels by MediaUtils.
     */
    private val dateWidth = MediaUtils.dpToPx(50)

    /**
     * Extra horizontal space added once to every measured text, reply and reply-title width, on
     * top of the time label's own measured width.
     */
    private val dateTotalWidth: Int = dateWidth + outgoingDateLeftPadding + outgoingDateRightPadding
    
    /**
     * Extra padding added to reply and reply-title widths: the sum of a 2 dp and a 10 dp
     * conversion.
     */
    private val bubblePadding = MediaUtils.dpToPx(2) + MediaUtils.dpToPx(10)
    
    /**
     * Cached content size; every bound below starts from the smaller of its first two entries.
     */
    private val sizes: IntArray = MediaUtils.getCachedContentSize(MainApplication.getMainContext())
    /**
     * Text bubbles are capped at 72% of the smaller dimension; with 1080 px that is 1080 * 72 /
     * 100 = 777 after integer division.
     */
    @JvmField val maxTextWidth = Math.min(sizes[0], sizes[1]) * 72 / 100
    @JvmField val maxImageWidth = Math.min(sizes[0], sizes[1]) * 75 / 100
    /**
     * Height for wide media divides before multiplying: 810 / 16 = 50, times 11 = 550, a little
     * under the exact 556.875.
     */
    @JvmField val maxImageHeight = maxImageWidth / 16 * 11
    /**
     * Small media box used when the aspect ratio is 0 or unknown: 56% of the smaller dimension,
     * 604 px for a 1080 px side.
     */
    private val smallImageWidth = Math.min(sizes[0], sizes[1]) * 56 / 100
    /**
     * Taller than wide: 604 / 12 = 50, times 16 = 800, so the small box is 604 x 800 for a 1080 px
     * side.
     */
    private val smallImageHeight = smallImageWidth / 12 * 16
    
    /**
     * Below API 17 this stays false, so the start/end margin handling in setLayoutMargins only
     * takes effect on API 17 and above.
     */
    private var isRtl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) MainApplication.getMainContext()
        .getResources().getBoolean(com.pcglobalco.bingotelapp.R.bool.is_rtl) else false
    private val resources = MainApplication.getMainContext().getResources()
    
    // State variables
    private var selectedMessageId: Long = -1
    
    /**
     * Returns the live width map itself under a read-only type; entries this class adds later show
     * through it.
     */
    fun getWidthCache(): Map<String, Float> {
        return widthCache
    }
    
    fun getMaxTextWidth(): Int {
        return maxTextWidth
    }

    fun getMaxImageWidth(): Int {
        return maxImageWidth
    }

    fun getMaxImageHeight(): Int {
        return maxImageHeight
    }

    /**
     * -1 means no selection; any other id dims every other message on the next updateHolderAlpha
     * or updateViewAlpha call.
     */
    fun setSelectedMessageId(selectedMessageId: Long) {
        this.selectedMessageId = selectedMessageId
    }

    fun setListener(listener: MessageActionListener?) {
        this.listener = listener
    }
    
    fun getListener(): MessageActionListener? {
        return listener
    }

    fun getSpannedCache(): Map<String, Spanned> {
        return spannedCache
    }

    /**
     * Fixed when the helper is constructed; see gifAutoplay.
     */
    fun getGifAutoplay(): Boolean? {
        return gifAutoplay
    }

    fun setMessageSender(messageSender: TransferListener?) {
        this.messageSender = messageSender
    }
    
    fun getMessageSender(): TransferListener? {
        return messageSender
    }

    /**
     * The layout binders and updateTransferMessage1 read this list by adapter position and throw
     * through !! while it is null, so it has to be set first and follow the adapter's order.
     */
    fun setMessages(messages: List<ZangiMessage>?) {
        this.messages = messages
    }
    
    fun getMessages(): List<ZangiMessage>? {
        return messages
    }

    fun getPhonePattern(): Pattern {
        return phonePattern
    }

    /**
     * updateTransferMessage1 reaches the recycler view and its layout manager through this; while
     * it is null, transfer updates find no view and change nothing.
     */
    fun setConversationScreen(conversationScreen: ConversationScreen?) {
        this.conversationScreen = conversationScreen
    }
    
    fun getImageLoader(): MessageImageLoader {
        return imageLoader
    }

    fun getThumbnailLoader(): AssetStickerImageLoader {
        return thumbnailLoader
    }

    fun getGifLoader(): StickerImageLoader {
        return gifLoader
    }
    
    /**
     * Hands out the mutable map itself, so callers share one cache with this instance.
     */
    fun getBitmapCache(): HashMap<String, BitmapDrawable> {
        return bitmapCache;
    }

    private var conversationScreen: ConversationScreen? = null
    private val bitmapCache = HashMap<String, BitmapDrawable>()
    /**
     * Fetched from the engine on every read, not stored, so each read reflects what the engine
     * holds at that moment.
     */
    val stickerService: StickerService
        get() = Engine.getInstance().servicesW
    /**
     * Emoji-rendered text keyed by message id; cacheSmileText fills it and the width measurers
     * read it, reply previews included.
     */
    @JvmField val spannedCache: MutableMap<String, Spanned> = HashMap()
    /**
     * Measured widths keyed by message id; a hit skips measuring in measureMessageWidth and
     * measureCachedWidth.
     */
    private val widthCache: MutableMap<String, Float> = HashMap()
    /**
     * Display names and colors keyed by number as cleaned by putContactName; bindContactName
     * matches against these keys by substring.
     */
    private val contactNames = ConcurrentHashMap<String, ColoredContactName>()
    
    @JvmField val imageLoader: MessageImageLoader = MessageImageLoader(context);
    @JvmField val thumbnailLoader: AssetStickerImageLoader = AssetStickerImageLoader(context);
    @JvmField val gifLoader: StickerImageLoader = StickerImageLoader(context);
    /**
     * Read once when the helper is built and true when the key is absent; preference changes made
     * later are not seen by this instance.
     */
    @JvmField val gifAutoplay: Boolean? = MainApplication.getMainContext().getSharedPreferences(
                "GIF_SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE
            )
                .getBoolean(
                    "GIF_SHARED_PREFERENCES_AUTOPLAY_KEY",
                    true
                )
    /**
     * Receives selection, message-changed and scroll callbacks from the methods below; every call
     * goes through ?., so it may stay unset.
     */
    @JvmField var listener: MessageActionListener? = null
    @JvmField var messageSender: TransferListener? = null
    private var messages: List<ZangiMessage>? = null
    private var singleContactName: String? = null
    private var displayType: ListSortType? = null
    /**
     * Matches a run of 9 to 20 digits with or without a leading plus; "+123456789" has enough
     * digits, "12345678" does not.
     */
    @JvmField val phonePattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")

    
    // Interfaces
    interface MessageActionListener {
        // Called with true on every alpha update while a message is selected and with false while
        // none is, so it fires once per bound row, not only when the selection changes.
        fun onSelectionChanged(isSelected: Boolean)
        // Called by cacheSmileText when a message has no info object yet, before that info is read
        // again.
        fun onMessageChanged(message: ZangiMessage)
        // Called from the runnable posted to the main handler, after a geocoded address has
        // replaced a location message's text and been saved.
        fun onScrollFinished()
    }

    /**
     * Returns the bubble width of a text message, measuring and storing it when it is not known yet
     */
    fun getMessageSize(message: ZangiMessage): Int {
        // No info, or an info width at or above maxTextWidth, returns the cap at once; a stored
        // width of -1 is below the cap and so reaches the measuring branch.
        val mi = message.zangiMessageInfo
        return if (mi != null && mi.getWidth() < maxTextWidth) {
            val width = mi.width.toInt()
            // -1 marks a width not yet measured. With a 777 px cap, text 520 + time 70 +
            // dateTotalWidth 200 = 790 is clamped to 777, then written to the cache, the info and
            // storage, so later binds take the stored value.
            if (width == -1) {
                val formattedMessage = getEmojiText(message.msgId, message.msg)
                // message.time is force-unwrapped, so a message without a time throws here.
                val time: String = TimeFormatter.formatShortTime(message.time!!, MainApplication.getMainContext())
                val timeText: Spanned = SpannableString(time)
                val messageWidth = Math.min(
                    sumTextWidths(SpannableString(formattedMessage), timeText, messageTextSize.toFloat(), dateTextSize.toFloat(), dateTotalWidth, MainApplication.getMainContext()),
                    maxTextWidth.toFloat()
                )
                widthCache[message.msgId] = messageWidth
                mi.width = messageWidth.toInt()
                // Saved through the contact manager, while measureMessageWidth saves through the
                // engine's storage service.
                BaseScreenFragment.getContactManager().saveMessageInfoNoCheck(mi)
                messageWidth.toInt()
            } else {
                width
            }
        } else {
            maxTextWidth
        }
    }

    /**
     * Takes the width from the first source that has it: the stored info width, then widthCache,
     * then a fresh measurement of the cached spanned text (or raw text) plus time label and
     * dateTotalWidth. Unlike getMessageSize, the result is not clamped to maxTextWidth.
     */
    fun measureMessageWidth(zm: ZangiMessage): Float {
        var width = 0F
        val mi = zm.zangiMessageInfo
        if (mi != null && mi.width != -1) {
            width = mi.width.toFloat()
        } else {
            if (widthCache.containsKey(zm.msgId)) {
                width = widthCache[zm.msgId]!!.toFloat()
            } else {
                val time: String = TimeFormatter.formatShortTime(zm.time!!, MainApplication.getMainContext())
                val timeText: Spanned = SpannableString(time)
                // The spanned form from cacheSmileText is preferred, so emoji are measured in
                // their rendered form when that method has already run for this id.
                val message: Spanned = if (spannedCache.containsKey(zm.msgId)) {
                    spannedCache[zm.msgId]!!
                } else {
                    SpannableString(zm.msg)
                }
                // The freshly measured value goes only to the info object below, not into
                // widthCache.
                width = sumTextWidths(message, timeText, messageTextSize.toFloat(), dateTextSize.toFloat(), dateTotalWidth, MainApplication.getMainContext())
                // A reply preview can be wider than the message's own text; measureReplyWidth
                // returns the larger of the two.
                if (zm.replyMessage != null) {
                    width = measureReplyWidth(zm, width)
                }
            }
        }
        // Written back even when the value came from the info itself, so every call with a
        // non-null info triggers one save.
        if (mi != null) {
            mi.width = width.toInt()
            Engine.getInstance().storageService.saveMessageInfoNoCheck(mi)
        }
        return width
    }

    /**
     * Returns the largest of three widths: the given text width, the reply text at the reply title
     * size plus dateTotalWidth and bubblePadding, and the reply sender name at 14sp plus the same
     * two. Example: 400 against 350 + 200 + 36 = 586 and 90 + 200 + 36 = 326 gives 586.
     */
    private fun measureReplyWidth(message: ZangiMessage, textWidth: Float): Float {
        var width = textWidth
        val replyMessage: Spanned
        if (spannedCache.containsKey(message.replyMessage!!.msgId)) {
            replyMessage = spannedCache[message.replyMessage!!.msgId]!!
        } else {
            replyMessage = SpannableString(message.replyMessage!!.msg)
        }
        var replyWidth = ViewUtils.measureSpannedWidth(replyMessage, MainApplication.getMainContext().getResources()
            .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.reply_title_text_size).toFloat(), MainApplication.getMainContext()) + dateTotalWidth
        replyWidth += bubblePadding

        val string = getReplySenderName(message)
        // An empty name measures as an empty spannable, so the title then contributes only
        // dateTotalWidth plus bubblePadding.
        val title: Spanned = if (string.isEmpty()) SpannableString("") else SpannableString(string)
        val titleWidth: Float = ViewUtils.measureSpannedWidth(title, MainApplication.getMainContext().getResources()
            .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.text_size_14sp).toFloat(), MainApplication.getMainContext()) + dateTotalWidth + bubblePadding
        width = Math.max(Math.max(replyWidth, titleWidth), width)
        return width
    }

    /**
     * The dateWidth parameter shadows the field of the same name; callers pass dateTotalWidth. The
     * result is body width plus time-label width plus that allowance.
     */
    private fun sumTextWidths(text: Spanned, timeText: Spanned, textSize1: Float, textSize2: Float, dateWidth: Int, context: Context): Float {
        val textWidth = ViewUtils.measureSpannedWidth(text, textSize1, context)
        val timeWidth = ViewUtils.measureSpannedWidth(timeText, textSize2.toFloat(), context)
        return textWidth.toFloat() + timeWidth.toFloat() + dateWidth
    }

    /**
     * Gives the label above a reply preview: the "you" string when the reply's raw sender equals
     * the user's display name, a cached contact name in group chats, otherwise singleContactName
     * when set, falling back to the raw sender.
     */
    private fun getReplySenderName(message: ZangiMessage): String {
        // Group lookups use this international form as key, while the "you" comparison uses the
        // raw sender value.
        val from = PhoneUtils.toInternationalNumber(message.replyMessage!!.from)
        var name = message.replyMessage!!.from
        if (PhoneUtils.getDisplayName() == name) {
            name = MainApplication.getMainContext().getResources().getString(com.pcglobalco.bingotelapp.R.string.you)
        } else if (ConversationHolder.getActiveConversation()!!.isGroup) {
            if (contactNames.containsKey(from)) {
                val contact = contactNames[from]
                // A cached entry whose name is null throws through !! here.
                name = contact?.name!!
            }
        } else {
            name = if (singleContactName != null) singleContactName!! else name
        }
        return name
    }

    /**
     * Compares against one exact manufacturer-and-model string; bindMessageLayout gives that
     * device the same margins as API 16 and above.
     */
    private fun isHtcDesire(): Boolean {
        return (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).equals("htc HTC Desire 310 dual sim")
    }

    /**
     * Returns true when the text, after one optional leading plus, holds anything but ASCII
     * digits: "+12345" gives false, "12a" gives true, and "" or "+" give false because [0-9]* also
     * matches an empty string.
     */
    fun hasNonDigits(message: String): Boolean {
        val pattern = Pattern.compile("[0-9]*")
        var matches = true
        if (message.startsWith("+")) {
            val matcher = pattern.matcher(message.substring(1, message.length))
            matches = matcher.matches()
            matches = !matches
        } else {
            val matcher = pattern.matcher(message.substring(0, message.length))
            matches = matcher.matches()
            matches = !matches
        }
        return matches
    }

    /**
     * Update contact name display
     */
    fun bindContactName(contactNameTextView: TextView, message: ZangiMessage) {
        // Resolution order: a cached name whose key contains the sender number without its plus,
        // then a contact's name, then a profile display name, then the email; the email or the
        // number is shown until a name is found.
        val from = PhoneUtils.toInternationalNumber(message.from)
        contactNameTextView.visibility = View.VISIBLE
        contactNameTextView.maxWidth = maxTextWidth
        var setted = false
        // The first key that contains the number ends the loop even when its name is empty; a key
        // "1234567" matches a sender "+34567".
        for (number in contactNames.keys) {
            if (number.contains(from.replace("+", ""))) {
                if (contactNames[number]?.name != null && !TextUtils.isEmpty(contactNames[number]?.name)) {
                    setted = true
                    contactNameTextView.text = contactNames[number]?.name
                    contactNameTextView.setTextColor(
                        contactNameTextView.getResources().getColor(com.pcglobalco.bingotelapp.R.color.conversation_screen_contact_name_color)
                    )
                    contactNameTextView.setTypeface(null, Typeface.BOLD)
                }
                break
            }
        }

        // Runs only when no cached name was applied; it queries the contact and profile services
        // on the calling thread.
        if (!setted) {
            if (!TextUtils.isEmpty(message.email)) {
                contactNameTextView.text = message.email
            } else {
                contactNameTextView.text = from
            }
            contactNameTextView.setTextColor(
                contactNameTextView.getResources().getColor(com.pcglobalco.bingotelapp.R.color.conversation_screen_contact_name_color)
            )
            contactNameTextView.setTypeface(null, Typeface.BOLD)
            var name: String? = null
            val contactService: ContactService = Engine.getInstance().contactService
            val contact = contactService.getContact(message.from)
            if (contact != null) {
                // Contacts store the color LetterImageLoader picks from their external id; profile
                // and email entries store the text view's current color.
                val avatarIndex = LetterImageLoader(contactNameTextView.getContext(), false).pickColor(contact.extId!!)
                name = contact.name
                putContactName(from, ColoredContactName(avatarIndex, name))
            } else {
                val profile = Engine.getInstance().profileService.getProfile(from)
                if (profile != null) {
                    name = profile.displayName
                    putContactName(from, ColoredContactName(contactNameTextView.currentTextColor, name))
                } else if (!TextUtils.isEmpty(message.email)) {
                    name = message.email
                    putContactName(from, ColoredContactName(contactNameTextView.currentTextColor, name))
                }
            }
            // Any name found is stored once more with the text view's current color, replacing the
            // entry written just above for contacts.
            if (!TextUtils.isEmpty(name)) {
                contactNameTextView.text = name
                putContactName(from, ColoredContactName(contactNameTextView.currentTextColor, name))
                contactNameTextView.setTextColor(
                    contactNameTextView.getResources().getColor(com.pcglobalco.bingotelapp.R.color.conversation_screen_contact_name_color)
                )
            }
        }
    }

    /**
     * Put contact name in cache
     */
    fun putContactName(numberAsKey: String, coloredContactName: ColoredContactName) {
        // Null, empty and "none" results of stripDomain are dropped, so such numbers are never
        // cached.
        var str = PhoneUtils.stripDomain(numberAsKey)
        if (str != null && !TextUtils.isEmpty(str) && str != "none") {
            contactNames.put(str, coloredContactName)
        }
    }

    /**
     * Update holder alpha (fade/highlight)
     */
    fun updateHolderAlpha(message: ZangiMessage, holder: MessageHolder?) {
        // A null holder leaves every view unchanged and the listener uncalled.
        if (holder == null) {
            return
        }
        var v: View? = null
        // Incoming messages dim the card container and outgoing ones the cloud layout; avatar and
        // date label follow the same alpha.
        if (message.isIncoming) {
            v = holder.cardRelative
        } else {
            v = holder.cloudLayout
        }

        // In date-sorted display every row is fully opaque and the listener is not called.
        if (displayType == ListSortType.DATE) {
            setViewAlpha(v, 1.0f)
            setViewAlpha(holder.contactAvatar, 1.0f)
            setViewAlpha(holder.dateText, 1.0f)
            return
        }

        if (selectedMessageId == -1L) {
            setViewAlpha(v, 1.0f)
            setViewAlpha(holder.contactAvatar, 1.0f)
            setViewAlpha(holder.dateText, 1.0f)
            listener?.onSelectionChanged(false)
        } else {
            if (selectedMessageId == message.id) {
                setViewAlpha(v, 1.0f)
                setViewAlpha(holder.contactAvatar, 1.0f)
                setViewAlpha(holder.dateText, 1.0f)
            } else {
                // While any message is selected, the others drop to 0.4 alpha; the selected row,
                // and every row when nothing is selected, stays at 1.0.
                setViewAlpha(v, 0.4f)
                setViewAlpha(holder.contactAvatar, 0.4f)
                setViewAlpha(holder.dateText, 0.4f)
            }
            listener?.onSelectionChanged(true)
        }
    }

    /**
     * Update view alpha
     */
    fun updateViewAlpha(message: ZangiMessage, baseView: ConversationItemView) {
        // Same rules as updateHolderAlpha, applied to the whole item view instead of its parts.
        if (displayType == ListSortType.DATE) {
            baseView.alpha = 1.0f
            return
        }

        if (selectedMessageId == -1L) {
            baseView.alpha = 1.0f
            listener?.onSelectionChanged(false)
        } else {
            if (selectedMessageId == message.id) {
                baseView.alpha = 1.0f
            } else {
                baseView.alpha = 0.4f
            }
            listener?.onSelectionChanged(true)
        }
    }

    /**
     * Set view alpha helper method
     */
    private fun setViewAlpha(view: View?, alpha: Float) {
        // Null views are skipped.
        view?.setAlpha(alpha)
    }

    /**
     * Apply media size based on aspect ratio
     */
    fun applyMediaSize(view: View, zangiMessage: ZangiMessage): Int {
        // -1 is treated like 0. On a 1080 px side, 0 gives 604 x 800, 1 gives 810 x 550, and any
        // other value a square 810 x 810.
        var aspectRatio = zangiMessage.getAspectRatio()
        if (aspectRatio == -1) {
            aspectRatio = 0
        }
        var lp = view.getLayoutParams()
        if (aspectRatio == 0) {
            lp.width = smallImageWidth
            lp.height = smallImageHeight
        } else if (aspectRatio == 1) {
            lp.width = maxImageWidth
            lp.height = maxImageHeight
        } else {
            lp.width = maxImageWidth
            lp.height = maxImageWidth
        }

        // Reassigning the params is what requests a new layout; changing their fields alone does
        // not.
        view.setLayoutParams(lp)

        // The returned width is always either smallImageWidth or maxImageWidth.
        return lp.width
    }

    /**
     * Get emoji text from string
     */
    fun getEmojiText(_id: String, _text: String): CharSequence {
        // Without a cache entry the text is parsed for emoji; when parseEmojisResult reports a
        // match, the HTML it wrote becomes a Spanned with SmileGetterItem supplying images and
        // centred spans, otherwise the raw text is returned. Nothing is added to spannedCache
        // here.
        var text: CharSequence? = null
        if (!spannedCache.containsKey(_id)) {
            val smile = StringBuilder()
            if (SmileGetterItem.parseEmojisResult(_text, smile)) {
                val spanned: Spanned = Html.fromHtml(smile.toString(), SmileGetterItem(resources, false), null)
                SmileGetterItem.setCentredSpan(smile, spanned)
                text = spanned
            } else {
                text = _text
            }
        } else {
            // A cached entry is returned in its toString form, so the caller gets its plain text,
            // not the cached spans.
            text = spannedCache[_id].toString()
        }

        return text!!
    }

    /**
     * Reset the media controls of a message to their idle state
     */
    fun bindMediaControls(zangiMessage: ZangiMessage, holder: MediaMessageHolder) {
        // Resets the controls to idle: reload, size labels, loading view and progress bar hidden
        // and progress at 0; then the play button, file status image or GIF button is shown as the
        // message type calls for.
        holder.reloadMediaButton.setVisibility(View.GONE)
        if (holder.textSize != null) {
            holder.textSize.setVisibility(View.GONE)
        }
        if (holder.loadingView != null) {
            holder.loadingView.setVisibility(View.GONE)
        }

        if (zangiMessage.isGif) {
            // With autoplay off a GIF shows its play button; with autoplay on, the button keeps
            // whatever visibility it had.
            if (!gifAutoplay!!) {
                holder.gifMediaButton.setVisibility(View.VISIBLE)
            }
        } else {
            if (holder.gifMediaButton != null) {
                holder.gifMediaButton.setVisibility(View.GONE)
            }
        }

        // Voice messages keep the cancel button's current visibility here.
        if (zangiMessage.getMsgType() != MessageType.VOICE) {
            holder.cancelMediaButton.setVisibility(View.GONE)
        }
        if (holder.uploadDownloadTextSize != null) {
            holder.uploadDownloadTextSize.setVisibility(View.GONE)
        }
        AppLogger.logDebug("PROGRESS_BAR", "PROGRESS GONE")
        holder.mediaProgressBar.setVisibility(View.GONE)

        holder.mediaProgressBar.setProgress(0.0F)

        if (zangiMessage.isVideoMessage || zangiMessage.getMsgType() == MessageType.VOICE || zangiMessage.getMsgType() == MessageType.FILE) {
            // Audio files get the play button and all other files the status image; the extension
            // type is read from file info that may be null.
            if (zangiMessage.getMsgType() == MessageType.FILE) {
                val zangiFileInfo = zangiMessage.zangiFileInfo
                if (MediaFileUtils.getFileExtensionType(zangiFileInfo?.fileType) == FileExtensionType.AUDIO) {
                    holder.playMediaButton.visibility = View.VISIBLE
                } else {
                    holder.fileStatusImage.visibility = View.VISIBLE
                }
                holder.cancelMediaButton.visibility = View.GONE
            } else if (zangiMessage.msgStatus >= 0) {
                holder.playMediaButton.visibility = View.VISIBLE
                holder.cancelMediaButton.visibility = View.GONE
            }

            if (zangiMessage.isIncoming && zangiMessage.isThumbnailMessage) {
                if (zangiMessage.isVideoMessage) {
                    holder.infoMediaText.setText(com.pcglobalco.bingotelapp.R.string.video_prev)
                } else if (zangiMessage.getMsgType() != MessageType.VOICE && zangiMessage.getMsgType() == MessageType.FILE) {
                    holder.infoMediaText.setText(com.pcglobalco.bingotelapp.R.string.photo_prev)
                }
            } else if (zangiMessage.getMsgType() != MessageType.VOICE && zangiMessage.getMsgType() != MessageType.FILE) {
                holder.infoMediaText.text = ""
            }
        }
    }

    /**
     * Finds the rows of the messages matching either transfer id and, for those visible on screen,
     * posts a switch to the loading state.
     */
    fun updateTransferMessage1(terminatingMsgId: String?, sentMsgId: String?, percent: Int) {
        AppLogger.logDebug(
            logTag,
            "!!!!!Transfer id created msg.getMsgId=" + terminatingMsgId
        )
        // A null list throws through !!; an empty list gives the range 0..-1, so the loop body
        // never runs.
        val indices = this.messages?.indices!!

        // Walks from the last index down and does not stop at a match, since the two ids may
        // belong to different messages.
        for (i in indices.last downTo indices.first) {
            var msg = this.messages?.get(i)!!

            if (msg.getMsgId() == terminatingMsgId || msg.getMsgId() == sentMsgId) {
                try {

                    var v: View? = null
                    if (this.conversationScreen != null) {
                        // Adapter index minus first visible position gives the child index:
                        // message 42 with 38 first visible is child 4. getChildAt returns null for
                        // an index outside the attached children, so offscreen messages are
                        // skipped.
                        v = this.conversationScreen!!.recyclerView.getChildAt(i - this.conversationScreen!!.linearLayoutManager.findFirstVisibleItemPosition())
                    }
                    if (v != null) {
                        if (msg.isVideoMessage || msg.isImageMessage || msg.isFileMessage || msg.getMsgType() == MessageType.VOICE) {
                            // Only media types are updated, and the change is posted to the main
                            // handler rather than applied here.
                            MainApplication.getMainHandler().post(RunnableUpdateTransferMessage(msg, percent, v))
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while reaching the views is logged and the loop continues with
                    // earlier messages.
                    AppLogger.logError(logTag, e.message)
                }
            }
        }
    }

    /**
     * A nested class without access to the helper instance; it calls the companion's
     * showMediaLoading, which needs none.
     */
    private class RunnableUpdateTransferMessage(var msg: ZangiMessage, var percent: Int, var v: View) : Runnable {

        override fun run() {
            // Views without a tag are skipped, and only a MediaMessageHolder tag gets the loading
            // state.
            val tag = this.v.getTag() ?: return

            if (tag is MediaMessageHolder) {
                showMediaLoading(this.v.getContext(), this.msg, tag)
            }
        }
    }

    /**
     * Only status -5 or -6, or a file that is not valid, leads to a download; other states are
     * ignored. Offline, an error toast is shown and no controls change.
     */
    fun handleMediaDownload(conversation: ZangiMessage, holder: MediaMessageHolder) {
        if ((conversation.getMsgStatus() == -5 || !conversation.isValidFile || conversation.getMsgStatus() == -6)) {
            val signalingService = Engine.getInstance().signallingService
            if (signalingService.isConnected) {
                if (conversation.getMsgType() == MessageType.VIDEO) {
                    val networkService = Engine.getInstance().networkService
                    // A video over the fixed size limit while the network type reads 0 asks for
                    // confirmation first; the download then starts from the dialog's button
                    // instead.
                    if (networkService.getNetworkType() == 0 && conversation.fileSize > 20971520) {
                        showDownloadDialog(
                            com.pcglobalco.bingotelapp.R.string.large_file_texxt,
                            com.pcglobalco.bingotelapp.R.string.titel_zangi,
                            holder,
                            conversation
                        )
                        return
                    }
                }
                if (holder.textSize != null) {
                    holder.textSize.setVisibility(View.GONE)
                }
                val smsService = Engine.getInstance().messagingService
                smsService.requestDownload(conversation)
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), com.pcglobalco.bingotelapp.R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Handle media cancel action
     */
    fun handleMediaCancel(conversation: ZangiMessage, holder: MediaMessageHolder) {
        // Cancel applies only to status -5; other statuses do nothing, and apart from the size
        // label the controls are not reset here.
        if (conversation.getMsgStatus() == -5) {
            val signalingService = Engine.getInstance().signallingService
            if (signalingService.isConnected) {
                val smsService = Engine.getInstance().messagingService
                smsService.cancelTransfer(conversation)
                if (holder.textSize != null) {
                    holder.textSize.setVisibility(View.GONE)
                }
            } else {
                BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), com.pcglobalco.bingotelapp.R.string.not_connected_system_error)
            }
        }
    }

    /**
     * The later button has no listener, so it only closes the dialog; the download button runs
     * DownloadDialogListener.
     */
    private fun showDownloadDialog(message: Int, title: Int, holder: MediaMessageHolder, conversation: ZangiMessage?) {
        AlertDialogs.showTwoButtonDialog(
            MainApplication.getMainContext(),
            title,
            message,
            com.pcglobalco.bingotelapp.R.string.later_txt,
            com.pcglobalco.bingotelapp.R.string.download_button_txt,
            null,
            DownloadDialogListener(holder, conversation),
            true
        )
    }

    /**
     * Download Dialog Listener
     */
    private class DownloadDialogListener(var holder: MediaMessageHolder, var message: ZangiMessage?) : DialogInterface.OnClickListener {
        /**
         * Only the download button gets this listener, so which is not checked. The request runs
         * on the main executor, which checks the connection again there and does nothing when
         * offline, while the holder switches to the downloading state right away either way.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            MainApplication.getMainExecutor().submit(Runnable {
                val signalingService = Engine.getInstance().signallingService
                if (signalingService.isConnected) {
                    val smsService = Engine.getInstance().messagingService
                    smsService.requestDownload(message)
                }
            })
            if (holder.uploadDownloadTextSize != null) {
                holder.uploadDownloadTextSize.setText(com.pcglobalco.bingotelapp.R.string.download_txt)
                holder.uploadDownloadTextSize.visibility = View.VISIBLE
            }
            if (holder.textSize != null) {
                holder.textSize.setVisibility(View.GONE)
            }
            if (holder.loadingView != null) {
                holder.loadingView.setVisibility(View.GONE)
            }
            holder.reloadMediaButton.setVisibility(View.GONE)
            holder.mediaProgressBar.setVisibility(View.VISIBLE)
            // Progress starts at 5, the same floor updateMediaProgress uses for low percentages.
            holder.mediaProgressBar.setProgress(5.0f)
            holder.cancelMediaButton.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Load location address from coordinates
     */
    fun loadLocationAddress(textView: TextView, zangiMessage: ZangiMessage) {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                if (zangiMessage.getMsgInfo() != null && zangiMessage.getMsgInfo()!!.isNotEmpty()) {
                    val geocoder = Geocoder(context, Locale.getDefault())

                    // msgInfo holds "latitude*longitude"
                    val latitude = zangiMessage.getMsgInfo()!!
                        .substring(0, zangiMessage.getMsgInfo()!!.indexOf("*")).toDouble()
                    val longitude = zangiMessage.getMsgInfo()!!
                        .substring(zangiMessage.getMsgInfo()!!.indexOf("*") + 1).toDouble()
                    var addressList: List<Address>? = null
                    try {
                        // Asks for at most one address; an IOException leaves the list null and
                        // nothing further happens.
                        addressList = geocoder.getFromLocation(latitude, longitude, 1)
                    } catch (e: IOException) {
                        AppLogger.logWarning(logTag, "detect location adress IOException: $e")
                        e.printStackTrace()
                    }
                    val geolist = addressList
                    MainApplication.getMainHandler().post(Runnable {
                        if (geolist != null) {
                            if (!geolist.isEmpty()) {
                                val address = geolist[0]
                                // The first address line is preferred and the street name used
                                // when it is missing.
                                var addressLine = address.getAddressLine(0)

                                if (addressLine == null) {
                                    addressLine = address.thoroughfare
                                }

                                val addressString = "$addressLine "

                                // When both line and street are null the template yields "null ",
                                // which this check rejects; msgInfo must also be longer than one
                                // character.
                                if (addressString != "null " && zangiMessage.getMsgInfo()!!.length > 1) {
                                    // A text view recycled for another message keeps that one's text.
                                    if (textView.tag == zangiMessage.msgId) {
                                        textView.visibility = View.VISIBLE
                                        textView.text = addressString
                                    }
                                    // The message text is replaced and saved even when the view
                                    // has been recycled, so the address is kept for the next bind.
                                    zangiMessage.msg = addressString
                                    BaseScreenFragment.getContactManager().updateMessage(zangiMessage)
                                    getListener()?.onScrollFinished()
                                }
                            }
                        }
                    })
                }
                // The task always returns null; its only effect is the posted runnable.
                return null
            }
        }.executeOnExecutor(MainApplication.getMainExecutor())
    }

    /**
     * Caches the emoji-rendered text of a message and, for text messages, its width
     */
    fun cacheSmileText(message: ZangiMessage?) {
        if (message == null) return
        
        var text: String? = null
        var isTransformed = false
        
        // Ordinal 0 supplies the body text and is the only kind whose width is also cached; 1 and
        // 2 use the file description; other ordinals have no text, so the emoji step is skipped.
        when (message.msgTypeOrdinal) {
            0 -> {
                text = message.msg
                isTransformed = true
            }
            1, 2 -> {
                text = message.fileDescription
                isTransformed = false
            }
            else -> {
                text = null
                isTransformed = false
            }
        }

        // A message with no info is reported through onMessageChanged; info is read again
        // afterwards, so a listener that attaches one lets the emoji step continue.
        if (message.zangiMessageInfo == null) {
            listener?.onMessageChanged(message)
        }
        
        val messageInfo = message.zangiMessageInfo
        if (messageInfo != null) {
            // Process emojis in text
            if (messageInfo.hasSmile == 1 && !TextUtils.isEmpty(text)) {
                if (this.spannedCache.containsKey(message.msgId)) {
                    return
                }
                
                val smile = StringBuilder()
                // The return value of parseEmojisResult is not checked here, unlike in
                // getEmojiText, so the builder's content is used either way.
                SmileGetterItem.parseEmojisResult(text, smile)
                val spanned: Spanned = Html.fromHtml(smile.toString(), SmileGetterItem(MainApplication.getMainContext().getResources(), false), null)
                SmileGetterItem.setCentredSpan(smile, spanned)
                this.spannedCache.put(message.msgId, spanned)
                
                // Pre-calculate and cache text width
                if (isTransformed) {
                    // A known info width is left as it is; only -1 leads to measuring into
                    // widthCache.
                    if (messageInfo.width != -1) {
                        return
                    }
                    measureCachedWidth(message, message.time, spanned)
                }
            }
        }
    }

    /**
     * Helper method to measure and cache text width
     */
    private fun measureCachedWidth(message: ZangiMessage, time: Long, spanned: Spanned): Float {
        // Returns -1 when widthCache already holds the id, not the cached value; its one caller
        // ignores the result. The time is formatted with the constructor's context, while
        // measuring uses the application context.
        var width = -1.0f
        
        if (!widthCache.containsKey(message.msgId)) {
            val timeString = TimeFormatter.formatShortTime(time, context)
            val timeText: Spanned = SpannableString(timeString)
            width = sumTextWidths(spanned, timeText, messageTextSize.toFloat(), dateTextSize.toFloat(), dateTotalWidth, MainApplication.getMainContext())

            if (message.replyMessage != null) {
                val replyMessage: Spanned
                if (spannedCache.containsKey(message.replyMessage!!.msgId)) {
                    replyMessage = spannedCache[message.replyMessage!!.msgId]!!
                } else {
                    replyMessage = SpannableString(message.replyMessage!!.msg)
                }
                // The reply text is measured at text_size_14sp here but at reply_title_text_size
                // in measureReplyWidth, so the two paths can give different widths for the same
                // reply.
                var replyWidth = ViewUtils.measureSpannedWidth(replyMessage, MainApplication.getMainContext().getResources()
                    .getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.text_size_14sp).toFloat(), MainApplication.getMainContext()) + dateTotalWidth
                replyWidth += bubblePadding

                val replyName = getReplySenderName(message)
                val replyNameWidth = ViewUtils.measureSpannedWidth(
                    SpannableString(replyName),
                    MainApplication.getMainContext().getResources().getDimensionPixelSize(com.pcglobalco.bingotelapp.R.dimen.text_size_14sp).toFloat(),
                    context
                ) + dateTotalWidth + bubblePadding
                
                // Widest of own text, reply text and reply sender name; nothing here clamps it to
                // maxTextWidth.
                width = Math.max(Math.max(replyWidth, replyNameWidth), width)
                
                AppLogger.logInfo("jdoe", "title = $replyNameWidth")
                AppLogger.logInfo("jdoe", "reply message = $replyWidth")
                AppLogger.logInfo("jdoe", "width =  $width")
            }
            
            // Stored only on this first measurement, as the check above skips ids already present.
            widthCache.put(message.msgId, width)
        }

        return width
    }

    /**
     * Bind message layout based on message type and incoming/outgoing
     */
    fun bindMessageLayout(message: ZangiMessage, holder: MessageHolder, position: Int, isIncoming: Boolean) {
        // Incoming rows show avatar and small bubble and offset the main card by 7 dp (5 dp on
        // older APIs); outgoing rows hide both and push the card container 46 dp from the start,
        // 53 dp in right-to-left. Margins go through setLayoutMargins, so they act as start and
        // end in right-to-left.
        if (isIncoming) {
            holder.contactAvatar.visibility = View.VISIBLE
            holder.smallBubble.visibility = View.VISIBLE
            holder.contactAvatar.loadAvatar(message.from, false)
            setLayoutMargins(holder.cardRelative, 0, MediaUtils.dpToPx(1), 0, MediaUtils.dpToPx(4))


            // The listed device gets the 7 dp margin even below API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || isHtcDesire()) {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(7), 0, 0, MediaUtils.dpToPx(4))
            } else {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(5), 0, 0, MediaUtils.dpToPx(4))
            }
        } else {
            holder.contactAvatar.visibility = View.GONE
            holder.smallBubble.visibility = View.GONE
            setLayoutMargins(holder.mainCard, 0, MediaUtils.dpToPx(1), 0, MediaUtils.dpToPx(1))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !isHtcDesire()) {
                setLayoutMargins(holder.cardRelative, MediaUtils.dpToPx(46), 0, 0, 0)
            } else {
                if (isRtl) {
                    setLayoutMargins(holder.cardRelative, MediaUtils.dpToPx(53), 0, 0, 0)
                } else {
                    setLayoutMargins(holder.cardRelative, MediaUtils.dpToPx(46), 0, 0, 0)
                }
            }
        }
        
        // Set cloud layout margins based on message grouping
        if (position >= 1 && messages?.size!! > 1) {
            val previousMessage = messages!![position - 1]
            if (!previousMessage.isIncoming()) {
                setLayoutMargins(holder.cloudLayout, 0, MediaUtils.dpToPx(6), 0, 0)
            } else {
                setLayoutMargins(holder.cloudLayout, 0, 0, 0, 0)
            }
        } else {
            setLayoutMargins(holder.cloudLayout, 0, 0, 0, 0)
        }
    }

    /**
     * Sets only bubble margins and visibility, with no avatar loading and no change to the card
     * container; the right-to-left end margin is 12 dp instead of 5 dp, and incoming rows get a 3
     * dp bottom margin against 1 dp for outgoing ones.
     */
    fun bindBubbleLayout(holder: MessageHolder, position: Int, isIncoming: Boolean) {
        if (isIncoming) {
            holder.smallBubble.visibility = View.VISIBLE
            if (isRtl) {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(5), MediaUtils.dpToPx(1), MediaUtils.dpToPx(12), MediaUtils.dpToPx(3))

            } else {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(5), MediaUtils.dpToPx(1), MediaUtils.dpToPx(5), MediaUtils.dpToPx(3))
            }
        } else {
            holder.smallBubble.visibility = View.GONE

            if (isRtl) {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(5), MediaUtils.dpToPx(1), MediaUtils.dpToPx(12), MediaUtils.dpToPx(1))

            } else {
                setLayoutMargins(holder.mainCard, MediaUtils.dpToPx(5), MediaUtils.dpToPx(1), MediaUtils.dpToPx(5), MediaUtils.dpToPx(1))
            }
        }

        // The 6 dp gap here follows an incoming previous message, the reverse of the test in
        // bindMessageLayout.
        if (position >= 1 && messages?.size!! > 1) {
            val previousMessage = messages!![position - 1]
            if (previousMessage.isIncoming) {
                setLayoutMargins(holder.cloudLayout, 0, MediaUtils.dpToPx(6), 0, 0)
            } else {
                setLayoutMargins(holder.cloudLayout, 0, 0, 0, 0)
            }
        } else {
            setLayoutMargins(holder.cloudLayout, 0, 0, 0, 0)
        }

    }

    /**
     * Set margins for layout
     */
    private fun setLayoutMargins(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        // Null views and layout params of types other than the three below are left unchanged.
        if (view == null) return
        
        val layoutParams = view.layoutParams
        // In right-to-left, left and right become start and end margins, so the same values
        // mirror; otherwise setMargins applies them as absolute left and right. A left of 46 dp in
        // right-to-left becomes a start margin on the right side.
        if (layoutParams != null && layoutParams is RelativeLayout.LayoutParams) {
            val parameters = layoutParams
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    parameters.marginStart = left
                } else {
                    parameters.leftMargin = left
                }
                MarginUtils.setMarginEnd(parameters, right)
                parameters.topMargin = top
                parameters.bottomMargin = bottom
            } else {
                parameters.setMargins(left, top, right, bottom)
            }
            // Reassigning the params requests a new layout; editing the fields alone would not.
            view.layoutParams = parameters
        } else if (layoutParams != null && layoutParams is LinearLayout.LayoutParams) {
            // Same handling as the relative layout branch; only the params type differs.
            val parameters = layoutParams
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    parameters.marginStart = left
                } else {
                    parameters.leftMargin = left
                }
                MarginUtils.setMarginEnd(parameters, right)
                parameters.topMargin = top
                parameters.bottomMargin = bottom
            } else {
                parameters.setMargins(left, top, right, bottom)
            }
            view.layoutParams = parameters
        } else if (layoutParams != null && layoutParams is FrameLayout.LayoutParams) {
            val parameters = layoutParams
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    parameters.marginStart = left
                } else {
                    parameters.leftMargin = left
                }
                MarginUtils.setMarginEnd(parameters, right)
                parameters.topMargin = top
                parameters.bottomMargin = bottom
            } else {
                parameters.setMargins(left, top, right, bottom)
            }
            view.layoutParams = parameters
        }
    }

    /**
     * Color and name display class for contacts
     */
    class ColoredContactName(private val color: Int, val name: String?)


    /**
     * These functions take holder and message as arguments and keep no state, so nested runnables
     * and listeners call them without a helper instance.
     */
    companion object {
        /**
         * Media Download Listener
         */
        private class MediaDownloadListener(var message: ZangiMessage, var holder: MediaMessageHolder) : TransferListener {
            /**
             * Only progress callbacks change the UI; finish, cancel, start and all-done are empty.
             */
            override fun onFinished(transferId: Int, filePath: String?) {
            }

            override fun onCancelled(transferId: Int) {
            }

            override fun onStarted(transferId: Int) {
            }

            override fun onAllDone() {
            }

            override fun onProgress(transferId: Int, percents: Long) {
                // Each progress value is posted to the main handler, so the holder's views change
                // on that handler's thread.
                MainApplication.getMainHandler().post(Runnable {
                    updateMediaProgress(message, holder, percents)
                })
            }
        }

        /**
         * Media Progress Listener
         */
        private class MediaProgressListener(var holder: MediaMessageHolder, var zm: ZangiMessage) : CircularProgressListener()

        /**
         * Show loading state for media
         */
        fun showMediaLoading(mContext: Context, zm: ZangiMessage, holder: MediaMessageHolder) {
            /**
             * GIFs show the looping loading view instead of the progress bar and fill the size
             * text while keeping it hidden; other media show the progress bar and cancel button.
             * Both end with reload and size labels hidden and progress at 5.
             */
            if (zm.isGif) {
                holder.mediaProgressBar.setVisibility(View.GONE)

                if (holder.uploadDownloadTextSize != null) {
                    val s = getFileSizeText(zm)
                    holder.uploadDownloadTextSize.text = s
                    holder.uploadDownloadTextSize.visibility = View.GONE
                }
                if (holder.loadingView != null) {
                    holder.loadingView.setVisibility(View.VISIBLE)
                    holder.loadingView.playAnimation()
                    // The GIF button is hidden only when a loading view exists.
                    holder.gifMediaButton.setVisibility(View.GONE)
                }

            } else {
                if (holder.loadingView != null) {
                    holder.loadingView.setVisibility(View.GONE)
                    holder.loadingView.cancelAnimation()
                }

                holder.mediaProgressBar.setVisibility(View.VISIBLE)
                holder.cancelMediaButton.setVisibility(View.VISIBLE)
            }

            if (holder.reloadMediaButton != null) {
                holder.reloadMediaButton.setVisibility(View.GONE)
            }

            if (holder.textSize != null) {
                holder.textSize.setVisibility(View.GONE)
            }

            if ((zm.isVideoMessage || zm.getMsgType() == MessageType.VOICE || zm.getMsgType() == MessageType.FILE) && holder.playMediaButton != null) {
                holder.playMediaButton.visibility = View.GONE
            }

            if (zm.getMsgType() != MessageType.VOICE && zm.getMsgType() != MessageType.FILE && holder.infoMediaText != null) {
                if (!zm.isGif) {
                    // Non-GIF media read download when incoming and upload when outgoing; GIFs
                    // always read download.
                    if (zm.isIncoming) {
                        holder.infoMediaText.setText(mContext.getString(com.pcglobalco.bingotelapp.R.string.download_txt))
                    } else {
                        holder.infoMediaText.setText(mContext.getString(com.pcglobalco.bingotelapp.R.string.upload_txt))
                    }
                } else {
                    holder.infoMediaText.setText(mContext.getString(com.pcglobalco.bingotelapp.R.string.download_txt))
                }
            }

            /**
             * The bar is set to 5 for GIFs too, where it stays hidden.
             */
            holder.mediaProgressBar.setProgress(5.0f)
        }

        /**
         * Get file size text for display
         */
        fun getFileSizeText(zm: ZangiMessage): String {
            // Formats the full size and drops its decimal part through trimSizeText.
            return trimSizeText(PhoneUtils.formatFileSize(zm.fileSize))
        }

        /**
         * Show failed state for media
         */
        fun showMediaFailed(message: ZangiMessage, holder: MediaMessageHolder) {
            // Status -5 and below gets a retry control: the GIF button for GIFs, the reload button
            // otherwise. Other statuses only hide progress, cancel, loading and size controls.
            if (message.getMsgStatus() <= -5) {
                if (message.isGif) {
                    holder.cancelMediaButton.visibility = View.GONE
                    holder.reloadMediaButton.setVisibility(View.GONE)
                    holder.gifMediaButton.setVisibility(View.VISIBLE)
                } else {
                    holder.reloadMediaButton.setVisibility(View.VISIBLE)
                }
            }
            holder.mediaProgressBar.setVisibility(View.GONE)
            holder.mediaProgressBar.stopAnimation()
            holder.cancelMediaButton.visibility = View.GONE
            if (holder.uploadDownloadTextSize != null) {
                holder.uploadDownloadTextSize.setVisibility(View.GONE)
            }

            if (holder.loadingView != null) {
                holder.loadingView.setVisibility(View.GONE)
            }

            if (holder.textSize != null) {
                // The size label appears only when reload is visible; for statuses above -5 that
                // depends on the state the holder already had.
                if (holder.reloadMediaButton.getVisibility() == View.VISIBLE && !message.isGif) {
                    holder.textSize.setVisibility(View.VISIBLE)
                    holder.textSize.setText(
                        PhoneUtils.formatFileSize(message.fileSize)
                    )
                }
            }

            if (message.isVideoMessage || message.getMsgType() == MessageType.VOICE || message.getMsgType() == MessageType.FILE) {
                holder.playMediaButton.setVisibility(View.GONE)
            }
            if (message.getMsgType() != MessageType.VOICE && message.getMsgType() != MessageType.FILE) {
                if (holder.infoMediaText != null) {
                    // Outgoing non-voice, non-file media show the failure text; incoming ones fall
                    // back to the video or photo preview label.
                    if (!message.isIncoming) {
                        holder.infoMediaText.setText(com.pcglobalco.bingotelapp.R.string.media_failed)
                    } else {
                        if (message.isVideoMessage) {
                            holder.infoMediaText.setText(com.pcglobalco.bingotelapp.R.string.video_prev)
                        } else {
                            holder.infoMediaText.setText(com.pcglobalco.bingotelapp.R.string.photo_prev)
                        }
                    }
                }
            }
        }

        /**
         * Create download listener
         */
        fun createDownloadListener(message: ZangiMessage, holder: MediaMessageHolder): TransferListener {
            // Returns a new listener on each call; the holder it captures receives every later
            // progress update.
            return MediaDownloadListener(message, holder)
        }

        /**
         * Update media progress with percentage
         */
        fun updateMediaProgress(zm: ZangiMessage, holder: MediaMessageHolder, percent: Long) {
            // Puts the holder into transfer state (cancel visible; reload, size and, for video,
            // voice and file, play hidden), then sets the progress value and label.
            if (zm.isGif) {
                holder.mediaProgressBar.setVisibility(View.GONE)
                if (holder.loadingView != null) {
                    holder.loadingView.setVisibility(View.VISIBLE)
                    holder.loadingView.playAnimation()
                    holder.gifMediaButton.setVisibility(View.GONE)
                }
            } else {
                if (holder.loadingView != null) {
                    holder.loadingView.setVisibility(View.GONE)
                    holder.loadingView.cancelAnimation()
                }

                holder.mediaProgressBar.setVisibility(View.VISIBLE)
            }

            holder.reloadMediaButton.setVisibility(View.GONE)
            if (holder.textSize != null) {
                holder.textSize.setVisibility(View.GONE)
            }
            holder.cancelMediaButton.visibility = View.VISIBLE

            if (zm.isVideoMessage || zm.getMsgType() == MessageType.VOICE || zm.getMsgType() == MessageType.FILE) {
                if (holder.playMediaButton.visibility != View.GONE) {
                    holder.playMediaButton.visibility = View.GONE
                }
            }

            if (zm.isGif && holder.loadingView != null) {
                // Values of 5 and below show a floor: 0.2 on the GIF loading view and 5 on the
                // bar, matching the start value showMediaLoading sets.
                if (percent > 5) {
                    holder.loadingView.progress = percent.toFloat()
                } else {
                    holder.loadingView.progress = 0.2f
                }
            } else {
                if (percent > 5) {
                    holder.mediaProgressBar.setProgress(percent.toFloat())
                } else {
                    holder.mediaProgressBar.setProgress(5.0f)
                }

                var httpProgressTxt = ""
                httpProgressTxt = getProgressText(zm, percent)

                // The label reads transferred size over total, both trimmed: with a fileSize of
                // 2048 at 50 percent, the first part is formatted from 1024.
                val progressFinallTxt = httpProgressTxt + " / " + getFileSizeText(zm)

                if (holder.uploadDownloadTextSize != null) {
                    holder.uploadDownloadTextSize.text = progressFinallTxt
                    holder.uploadDownloadTextSize.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Show the finished state and attach the progress listener once
         */
        fun addProgressListener(zm: ZangiMessage, holder: MediaMessageHolder) {
            // The listener count keeps a rebind from adding a second listener; only that first
            // call sets progress to 100.
            holder.reloadMediaButton.setVisibility(View.GONE)
            if (holder.textSize != null) {
                holder.textSize.setVisibility(View.GONE)
            }
            if (holder.loadingView != null) {
                holder.loadingView.setVisibility(View.GONE)
            }
            if (holder.mediaProgressBar.listeners.size == 0) {
                holder.mediaProgressBar.setProgress(100.0f)
                holder.mediaProgressBar.addListener(MediaProgressListener(holder, zm))
            }
        }

        /**
         * Get progress text for percentage
         */
        fun getProgressText(zm: ZangiMessage, percent: Long): String {
            // Multiplies before dividing in whole numbers, so 50 percent of 1025 is formatted from
            // 512.
            return trimSizeText(PhoneUtils.formatFileSize(zm.fileSize * percent / 100))
        }

        /**
         * Trim size text for display
         */
        private fun trimSizeText(newSizeText: String): String {
            // Keeps the digits before the first '.' or ',' and everything from the last space on:
            // "1.5 MB" becomes "1 MB" and "1,5 MB" becomes "1 MB", while "900 KB" and text without
            // a space come back unchanged.
            var newSizeText = newSizeText
            val index = newSizeText.lastIndexOf(" ")
            if (index != -1) {
                if (newSizeText.contains(".")) {
                    val part1 = newSizeText.substring(0, newSizeText.indexOf("."))
                    val part2 = newSizeText.substring(index, newSizeText.length)
                    newSizeText = part1 + part2
                } else if (newSizeText.contains(",")) {
                    val part1 = newSizeText.substring(0, newSizeText.indexOf(","))
                    val part2 = newSizeText.substring(index, newSizeText.length)
                    newSizeText = part1 + part2
                }
            }
            return newSizeText
        }

        /**
         * Get record service instance for voice messages
         */
        fun getRecordService(): VoiceMessageService {
            // Returns the VoiceMessageManager instance under the VoiceMessageService type.
            return VoiceMessageManager.getInstance()
        }
    }
}
