/*
 * Builds the row content of a list-style alert dialog for one of six AlertType cases and reports
 * the user's pick back through an AlertDelegate. During construction, items is filled with
 * localized row labels for the type, and the init block then passes them to the matching builder,
 * which lays the rows out into contentLayout. Each row handler passes the row's shown text to
 * delegate.onStringSelected, so receivers compare against the same localized, and sometimes
 * uppercased, strings. For the cache-usage type, selectedItems tracks the checked media kinds.
 * Once setPositiveButton attaches a button, its label shows the summed size of those kinds and is
 * refreshed on each checkbox click.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.MarginUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * data is typed Any: only a ConversationSize yields sizes, and any other value leaves the size
 * labels empty and selectedSize at zero. contentLayout stays null for a type the init block does
 * not handle.
 */
class AlertDialogView(private val context: Context, private val data: Any, delegate: AlertDialogView.AlertDelegate, private val alertType: AlertDialogView.AlertType) {
    /**
     * Holds the most recent notification-preview row; each createItemFrame call replaces it, so it
     * is not a list of rows.
     */
    private var frameLayout: FrameLayout? = null
    /**
     * Localized labels of the currently checked media types. It is created only by
     * buildCacheUsageView and stays null for every other alert type.
     */
    var selectedItems: ArrayList<String>? = null
        private set
    /**
     * Formatted sizes, index-aligned with items for the cache-usage type; createCacheSizeView
     * reads it by row index.
     */
    private var mediaTypeLabels: List<String>? = null
    var contentLayout: LinearLayout? = null
        private set
    private lateinit var relativeLayout: RelativeLayout
    /**
     * Every row builder reassigns this, so after construction it refers to the text view of the
     * last row built, not to a chosen one.
     */
    lateinit var textView: TextView
    private lateinit var cacheSizeView: TextView
    /**
     * These two fields hold the current row's checkbox and size view while buildCacheUsageRows
     * runs, so createItemLabel can anchor the label between them.
     */
    private lateinit var checkBoxView: AppCompatCheckBox
    /**
     * This initializer sits above the init block, and Kotlin runs property initializers and init
     * blocks in textual order, so items is already filled when the builders run.
     */
    private val items: List<String> = this.buildItems(context, alertType)
    val delegate: AlertDialogView.AlertDelegate? = delegate
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null

    /**
     * Sums the byte sizes of the checked media kinds. For example, with Photos and Voice checked,
     * imagesSize 3000 and voiceSize 500 give 3500.
     */
    val selectedSize: Long
        get() {
            var selectedSize: Long = 0

            // For data that is not a ConversationSize, the result stays 0.
            if (data is ConversationSize) {
                val imagesSize = data.imagesSize
                val videoSize = data.videosSize
                val filesSize = data.filesSize
                val voiceSize = data.voiceSize

                // This loop needs selectedItems to be non-null, which only buildCacheUsageView
                // guarantees.
                for (s in selectedItems!!) {
                    // Matching is by localized label text, the same strings buildItems and
                    // buildCacheUsageView put in, so the order of selectedItems does not matter.
                    if (s == context.getString(R.string.photos)) {
                        selectedSize += imagesSize
                    } else if (s == context.getString(R.string.videos)) {
                        selectedSize += videoSize
                    } else if (s == context.getString(R.string.files)) {
                        selectedSize += filesSize
                    } else if (s == context.getString(R.string.voice)) {
                        selectedSize += voiceSize
                    }
                }
            }
            return selectedSize
        }

    init {
        // The builder choice fixes which listener type the rows get and whether contentLayout is
        // built with the Anko DSL or with plain views.
        when (alertType) {
            AlertDialogView.AlertType.DATA_STORAGE_TIME -> this.buildDataStorageView(context)
            AlertDialogView.AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                // The labels must exist before the rows are built, because createCacheSizeView
                // indexes mediaTypeLabels while each row is created.
                mediaTypeLabels = buildSizeLabels()
                this.buildCacheUsageView(context)
            }
            AlertDialogView.AlertType.DELETE_USER_HISTORE -> this.buildDeleteHistoryView(context)
            AlertDialogView.AlertType.DELETE_MESSAGE -> this.buildDeleteMessageView(context)
            AlertDialogView.AlertType.SAME_CONTACT -> this.buildSameContactView(context)
            AlertDialogView.AlertType.NOTIFICATION_PREVIEW -> this.buildNotificationPreview(context)
            else -> {
            }
        }


    }

    /**
     * Besides storing the button, this writes the initial clear-cache label for the cache-usage
     * type. Later checkbox clicks update the label only after this has been called.
     */
    fun setPositiveButton(positiveButton: Button) {
        this.positiveButton = positiveButton

        if (this.positiveButton != null) {
            when (alertType) {
                AlertDialogView.AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                    val selectedSize = PhoneUtils.formatFileSize(this.selectedSize)
                    // The label takes the form of the uppercased clear_cache string followed by
                    // the formatted selected size in parentheses.
                    val cacheClearText = StringBuilder().append(context.getString(R.string.clear_cache).toUpperCase()).append(" (").append(selectedSize).append(')').toString()
                    this.positiveButton!!.text = cacheClearText
                }
                else -> {
                }
            }
        }
    }

    fun setNegativeButton(negativeButton: Button) {
        this.negativeButton = negativeButton
    }

    /**
     * Entries are added in the order photos, videos, voice, files, which is the same order
     * buildItems uses. Index i therefore labels row i even though voice comes before files here.
     */
    private fun buildSizeLabels(): List<String> {
        val mediaTypeLabels = ArrayList<String>()
        if (data is ConversationSize) {
            val imagesSize = data.imagesSize
            val videoSize = data.videosSize
            val filesSize = data.filesSize
            val voiceSize = data.voiceSize

            mediaTypeLabels.add(0, PhoneUtils.formatFileSize(imagesSize))
            mediaTypeLabels.add(1, PhoneUtils.formatFileSize(videoSize))
            mediaTypeLabels.add(2, PhoneUtils.formatFileSize(voiceSize))
            mediaTypeLabels.add(3, PhoneUtils.formatFileSize(filesSize))
        }
        return mediaTypeLabels
    }

    /**
     * The insertion order sets the row order on screen. For each type, the strings here are
     * exactly what delegates later receive.
     */
    private fun buildItems(context: Context, alertType: AlertDialogView.AlertType): List<String> {
        val items = ArrayList<String>()

        when (alertType) {
            AlertDialogView.AlertType.DATA_STORAGE_TIME -> {
                items.add(0, context.getString(R.string.three_days))
                items.add(1, context.getString(R.string.one_week))
                items.add(2, context.getString(R.string.one_month))
                items.add(3, context.getString(R.string.forever))
            }
            AlertDialogView.AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                items.add(0, context.getString(R.string.photos))
                items.add(1, context.getString(R.string.videos))
                items.add(2, context.getString(R.string.voice))
                items.add(3, context.getString(R.string.files))
            }
            AlertDialogView.AlertType.DELETE_USER_HISTORE -> {
                // These labels are uppercased, so the delegate receives the uppercased text for
                // this type.
                items.add(0, context.getString(R.string.keep_history).toUpperCase())
                items.add(1, context.getString(R.string.delete_history).toUpperCase())
                items.add(2, context.getString(R.string.cancel).toUpperCase())
            }
            AlertDialogView.AlertType.DELETE_MESSAGE -> {
                items.add(0, context.getString(R.string.delete_for_me))
                // Outside a group, the "everywhere" option is always offered.
                var show = true
                val conversation = ConversationHolder.instance.getCurrentConversation()
                if (conversation?.zangiGroup != null) {
                    // In a group, the option is kept only when actualMembers contains a ChatMember
                    // equal to the current user with the OWNER role. If any link in the chain is
                    // null, show falls back to true.
                    show = ConversationHolder.instance.getCurrentConversation()?.zangiGroup?.actualMembers?.contains(ChatMember(MessageUtils.getUsername(), MemberRole.OWNER)) ?: true
                }
                if (show) {
                    items.add(1, context.getString(R.string.delete_message_everywhere))
                }
            }
            AlertDialogView.AlertType.NOTIFICATION_PREVIEW -> {
                // The first row reflects the stored default, read with true as the fallback when
                // the key is absent. The on and off rows follow it.
                val previewSwitch = Engine.getInstance().storageService.getBooleanPreference("com.pcglobalco.bingotelapp.SHOW_PREVIEW", true)
                if (previewSwitch) {
                    items.add(0, context.getString(R.string.show_preview_default_on))
                } else {
                    items.add(0, context.getString(R.string.show_preview_default_off))
                }
                items.add(1, context.getString(R.string.on))
                items.add(2, context.getString(R.string.off))
            }
            else -> {
            }
        }

        return items
    }

    /**
     * Renders one row per retention period and marks the row that matches the stored
     * LIVE_DURATION_SETTINGS with a check image.
     */
    fun buildDataStorageView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)
            // When nothing is stored, the setting reads as FOREVER, so the Forever row is marked.
            val settings = Engine.getInstance().storageService.getLongPreference("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
            var liveDurationText = ""

            // The first enum value equal to the stored setting picks the label. If none matches,
            // liveDurationText stays empty and no row receives the check image.
            if ((LiveDuration.KeepMediaEnums.THREE_DAY.value != null && settings == LiveDuration.KeepMediaEnums.THREE_DAY.value)) {
                liveDurationText = this.resources.getString(R.string.three_days)
            } else if ((LiveDuration.KeepMediaEnums.ONE_WEEK.value != null && settings == LiveDuration.KeepMediaEnums.ONE_WEEK.value)) {
                liveDurationText = this.resources.getString(R.string.one_week)
            } else if ((LiveDuration.KeepMediaEnums.ONE_MONTH.value != null && settings == LiveDuration.KeepMediaEnums.ONE_MONTH.value)) {
                liveDurationText = this.resources.getString(R.string.one_month)
            } else if ((LiveDuration.KeepMediaEnums.FOREVER.value != null && settings == LiveDuration.KeepMediaEnums.FOREVER.value)) {
                liveDurationText = this.resources.getString(R.string.forever)
            }

            for (item in items) {
                relativeLayout {
                    // This assignment also updates the class-level textView, because the Anko
                    // builder returns the created view.
                    textView = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 18f
                        textColor = resources.getColor(R.color.color_black)
                        val item1 = item
                        text = item1
                        typeface = Typeface.SANS_SERIF
                        // A click sends the row text to the delegate and then dismisses the
                        // current dialog. This is the only builder whose rows close the dialog
                        // themselves.
                        this.setOnClickListener(PositiveButtonListener(this, item1, liveDurationText, this@AlertDialogView))
                    }.lparams(width = matchParent, height = dip(50)) {
                        marginStart = dip(30)
                        alignParentStart()
                    }
                    // The marker is chosen by comparing display strings, so it depends on
                    // buildItems and this block using the same string resources.
                    if (liveDurationText == item) {
                        imageView {
                            imageResource = R.drawable.roaming_set
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }.lparams(width = dip(50), height = dip(50)) {
                            MarginUtils.setEndMargin(this, dip(20))
                            alignParentEnd()
                        }
                    }
                }
            }
        }

    }

    /**
     * Rows are bold, end-aligned buttons in the app color. A click only notifies the delegate and
     * leaves closing the dialog to the receiver.
     */
    fun buildDeleteHistoryView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)

            for (item in items) {
                textView {
                    text = item
                    textColor = context.resources.getColor(R.color.app_main_color)
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    typeface = Typeface.DEFAULT_BOLD
                    // The delegate receives the uppercased item text from buildItems.
                    this.setOnClickListener(DeleteHistoryOptionListener(this, item, this@AlertDialogView, context))
                }.lparams(width = matchParent, height = this.dip(60)) {
                    MarginUtils.setEndMargin(this, dip(25))
                }
            }
        }
    }

    /**
     * buildItems adds nothing for SAME_CONTACT, so this loop creates no rows unless items has
     * entries.
     */
    fun buildSameContactView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)

            for (item in items) {
                textView = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = item
                    typeface = Typeface.SANS_SERIF
                    this.setOnClickListener(SameContactOptionListener(this, item, this@AlertDialogView))
                }.lparams(width = wrapContent, height = this.dip(50)) {
                    marginStart = dip(25)
                }
            }
        }
    }

    /**
     * Built with plain views instead of the Anko DSL. Each row is a clickable FrameLayout that
     * wraps a text view.
     */
    private fun buildNotificationPreview(context: Context) {
        contentLayout = LinearLayout(context)
        contentLayout?.orientation = LinearLayout.VERTICAL
        var lparams = LinearLayout.LayoutParams(matchParent,     // Width
                wrapContent)    // Height
        contentLayout?.setLayoutParams(lparams)
        contentLayout?.backgroundResource = R.drawable.list_item_or_button_click_riple_hover

        for (item in items) {
            contentLayout?.addView(createItemFrame(item))
        }
    }

    /**
     * The click handler captures the item string itself rather than reading back the view's text,
     * and it does not dismiss the dialog.
     */
    private fun createItemFrame(item: String): FrameLayout {
        frameLayout = FrameLayout(context)
        val params = LinearLayout.LayoutParams(matchParent,     // Width
                wrapContent)    // Height
        frameLayout?.setLayoutParams(params)
        frameLayout?.setOnClickListener {
            delegate?.onStringSelected(item)
        }
        frameLayout?.isClickable = true
        frameLayout?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        frameLayout?.addView(createItemText(item))
        return frameLayout as FrameLayout
    }

    /**
     * Every preview row's text view gets the same id. The text view also replaces the class-level
     * textView field.
     */
    private fun createItemText(text: String): TextView {
        textView = TextView(context)
        textView.id = R.id.dialog_data_storage_text_id
        val params = LinearLayout.LayoutParams(matchParent,     // Width
                wrapContent)    // Height
        params.gravity = Gravity.CENTER_VERTICAL

        // If resources are unavailable, each margin falls back to 0 px.
        val paddingw = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0
        val paddingtop = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val paddingRight = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0
        val paddingBottomh = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        params.setMargins(paddingw, paddingtop, paddingRight, paddingBottomh)

        textView.layoutParams = params
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.maxLines = 1
        textView.textSize = 16f
        textView.textColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.def_text_color)
        textView.text = text
        textView.typeface = Typeface.SANS_SERIF
        return textView
    }

    /**
     * The first text view is an unclickable header. Only the rows built from items below it carry
     * listeners.
     */
    fun buildDeleteMessageView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)

            textView {
                text = context.getString(R.string.delete)
                textColor = context.resources.getColor(R.color.login_registration_disable_button_riple_color)
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 16f
            }.lparams(width = matchParent, height = this.dip(60)) {
                marginStart = dip(25)
            }

            for (item in items) {
                textView = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = item
                    typeface = Typeface.SANS_SERIF
                    this.setOnClickListener(DeleteMessageOptionListener(this, item, this@AlertDialogView, context))
                }.lparams(width = matchParent, height = this.dip(50)) {
                    marginStart = dip(25)
                }
            }
        }
    }

    /**
     * All four kinds start selected, which matches createCheckBox setting every box checked, so
     * the first size shown is the total of all four.
     */
    fun buildCacheUsageView(context: Context) {
        this.selectedItems = ArrayList<String>()
        this.selectedItems?.add(context.resources.getString(R.string.photos))
        this.selectedItems?.add(context.resources.getString(R.string.videos))
        this.selectedItems?.add(context.resources.getString(R.string.voice))
        this.selectedItems?.add(context.resources.getString(R.string.files))
        buildCacheUsageRows()
    }

    /**
     * Rows are built in items order, and index pairs each row with its entry in mediaTypeLabels.
     */
    fun buildCacheUsageRows() {
        contentLayout = LinearLayout(context)
        contentLayout!!.orientation = LinearLayout.VERTICAL
        contentLayout!!.backgroundResource = R.drawable.list_item_or_button_click_riple_hover
        val lparams = LinearLayout.LayoutParams(wrapContent,     // Width
                DensityUtils.dpToPx(50)) // Height
        contentLayout!!.setLayoutParams(lparams)
        var index = 0

        for (item in items) {
            relativeLayout = RelativeLayout(context)
            relativeLayout.layoutParams = RelativeLayout.LayoutParams(matchParent,     // Width
                    wrapContent)
            // The order of these calls matters: the checkbox and size view must be created first,
            // because createItemLabel anchors to the fields they set. Each row is its own
            // RelativeLayout, so the repeated ids resolve within that row only.
            relativeLayout.addView(createCheckBox(item))
            relativeLayout.addView(createCacheSizeView(index))
            relativeLayout.addView(createItemLabel(item))
            contentLayout!!.addView(relativeLayout)
            ++index
        }

    }

    /**
     * The checkbox is themed through a ContextThemeWrapper on the application context with
     * CheckBoxStyle, not through the dialog's context.
     */
    private fun createCheckBox(item: String): AppCompatCheckBox {
        checkBoxView = AppCompatCheckBox(ContextThemeWrapper(MainApplication.getMainContext(), R.style.CheckBoxStyle))
        checkBoxView.id = R.id.dialog_check_box
        checkBoxView.layoutParams = RelativeLayout.LayoutParams(wrapContent,     // Width
                DensityUtils.dpToPx(50)).apply {
            marginStart = DensityUtils.dpToPx(18)
        }
        checkBoxView.isChecked = true

        // Each click flips item's membership in selectedItems and recomputes the button label.
        // While no positive button is attached, the click changes neither selectedItems nor the
        // label.
        checkBoxView.setOnClickListener {
            if (positiveButton != null) {
                // Because membership is tested first, the same label is never added twice.
                if (selectedItems!!.contains(item)) {
                    selectedItems!!.remove(item)
                } else {
                    selectedItems!!.add(item)
                }
                val selectedSize = PhoneUtils.formatFileSize(this.selectedSize)
                val cacheClearText = StringBuilder().append(context.getString(R.string.clear_cache).toUpperCase()).append(" (").append(selectedSize).append(')').toString()
                this.positiveButton!!.text = cacheClearText
            }
        }
        return checkBoxView
    }

    /**
     * The label sits between the checkbox and the size view, and ellipsizes at the end when a long
     * translation would overlap the size.
     */
    private fun createItemLabel(text: String): TextView {
        textView = TextView(context)
        textView.id = R.id.dialog_data_storage_text_id
        val lp = RelativeLayout.LayoutParams(wrapContent,     // Width
                DensityUtils.dpToPx(50)).apply {
            marginStart = DensityUtils.dpToPx(12)
            // endOf and startOf resolve through view ids, which is why the checkbox and size view
            // are given ids before this runs.
            endOf(checkBoxView)
            startOf(cacheSizeView)
        }

        textView.layoutParams = lp
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.maxLines = 1
        textView.textSize = 15f
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.textColor = context.resources.getColor(R.color.primary_text_color_in_settings_page)
        textView.text = text
        textView.typeface = Typeface.SANS_SERIF
        return textView
    }

    /**
     * The size text is right-aligned in the row. It needs mediaTypeLabels to hold an entry at
     * index, so the data must be a ConversationSize.
     */
    private fun createCacheSizeView(index: Int): TextView {
        cacheSizeView = TextView(context)
        cacheSizeView.id = R.id.dialog_data_storage_chashe_size_id
        val lp = RelativeLayout.LayoutParams(wrapContent,     // Width
                DensityUtils.dpToPx(50)).apply {
            MarginUtils.setEndMargin(this, DensityUtils.dpToPx(21))
            alignParentEnd()
        }
        cacheSizeView.layoutParams = lp
        cacheSizeView.gravity = Gravity.CENTER_VERTICAL
        cacheSizeView.maxLines = 1
        cacheSizeView.textSize = 14f
        cacheSizeView.textColor = context.resources.getColor(R.color.additional_text_color_in_settings_page)
        // For example, index 2 is the voice row, which shows the formatted voiceSize.
        cacheSizeView.text = mediaTypeLabels!![index]
        cacheSizeView.typeface = Typeface.SANS_SERIF
        return cacheSizeView
    }

    /**
     * Reads the text view's current text at click time and then closes the dialog. It requires the
     * owner to have a non-null delegate. The label and selected arguments are not read in onClick.
     */
    class PositiveButtonListener(private val textView: TextView, private val label: String, private val selected: String, private val owner: AlertDialogView) : View.OnClickListener {

        override fun onClick(view: View) {
            owner.delegate!!.onStringSelected(textView.text.toString())
            AlertDialogs.dismissCurrentDialog()
        }
    }

    /**
     * Forwards the row text only when a delegate exists; it never dismisses the dialog.
     */
    class SameContactOptionListener(private val textView: TextView, private val label: String, private val owner: AlertDialogView) : View.OnClickListener {

        override fun onClick(view: View) {
            if (owner.delegate != null) {
                owner.delegate.onStringSelected(textView.text.toString())
            }
        }
    }

    /**
     * Forwards the row text, uppercased for this type by buildItems, when a delegate exists.
     */
    class DeleteHistoryOptionListener(private val textView: TextView, private val label: String, private val owner: AlertDialogView, private val context: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            if (owner.delegate != null) {
                owner.delegate.onStringSelected(textView.text.toString())
            }
        }
    }

    /**
     * Forwards either the delete-for-me or the delete-everywhere text when a delegate exists.
     */
    class DeleteMessageOptionListener(private val textView: TextView, private val label: String, private val owner: AlertDialogView, private val context: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            if (owner.delegate != null) {
                owner.delegate.onStringSelected(textView.text.toString())
            }
        }
    }

    /**
     * Each constant selects both the items buildItems returns and the builder the init block runs.
     */
    enum class AlertType {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT,
        NOTIFICATION_PREVIEW
    }

    /**
     * Every method has an empty default body, so implementers override only what they use. This
     * class only ever calls onStringSelected.
     */
    interface AlertDelegate {
        fun onStringSelected(value: String) {}

        fun onIndexSelected(index: Int) {}

        fun onListSelected(values: List<String>) {}
    }
}
