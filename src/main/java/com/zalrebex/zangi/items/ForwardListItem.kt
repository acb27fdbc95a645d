/*
 * Builds one row of a forward-target list entirely in code. The type given at construction decides
 * which child views exist: either a bold title header with a thin separator, or a base row with an
 * avatar, a center name area and, except for create-contact rows, a checkbox. configureItem then
 * fills those prebuilt views from a ContactItem, choosing a path by type. It wires clicks so that
 * a row tap toggles the checkbox, and both row and checkbox taps report the position and this view
 * to a weakly held OnItemClickListener. For chat rows with no cached conversation name, the name
 * is resolved on a background executor and applied only if the row still shows that conversation.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.MarginUtils
import com.zalrebex.zangi.utils.ContactItem
import com.zalrebex.zangi.utils.ContactItem.ForwardItemType
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

/**
 * The type is fixed for the life of the view and decides which lateinit children are built. A
 * recycled row must therefore be rebound only with items of the same type, or configureItem
 * touches views that were never created.
 */
class ForwardListItem(context: Context?, val type: ForwardItemType) : LinearLayout(context) {
    private lateinit var baseLayout: android.widget.RelativeLayout
    private lateinit var avatarImageView: AvatarImageView
    private lateinit var centerLayout: android.widget.LinearLayout
    private lateinit var groupImageView: android.widget.ImageView
    private lateinit var nameTextView: android.widget.TextView
    private lateinit var checkBox: androidx.appcompat.widget.AppCompatCheckBox
    /**
     * Set on every configureItem call and read only when a click happens, so a recycled row always
     * reports the position it was last bound to.
     */
    var position: Int = 0
    /**
     * Held weakly so the row does not keep the listener alive. If the listener has been collected,
     * or none was set, the ?. chains in the click handlers simply drop the event.
     */
    var delegate: WeakReference<OnItemClickListener>? = null

    private lateinit var titleTextView: android.widget.TextView
    private lateinit var titleLayout: android.widget.LinearLayout
    private lateinit var relative: android.widget.RelativeLayout
    private lateinit var personalTextView: android.widget.TextView

    /**
     * Reads and writes the checkbox directly, so it may only be used on rows where createCheckBox
     * ran: the base-layout types other than create-contact.
     */
    var isChecked: Boolean
        get() = checkBox.isChecked()
        set(isChecked) {
            checkBox.setChecked(isChecked)
        }

    /**
     * The row is a vertical container at full width; exactly one child layout is added to it
     * below, or none for types outside the two branches.
     */
    init {
        setOrientation(LinearLayout.VERTICAL)
        setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        when (type) {
            // All five of these types share the avatar/name/checkbox skeleton; their differences
            // come from later branches and from configureItem.
            ContactItem.ForwardItemType.FAVORITE_TYPE, ContactItem.ForwardItemType.CONTACT_TYPE, ContactItem.ForwardItemType.CHAT_TYPE, ContactItem.ForwardItemType.CREATE_CONTACT_TYPE, ContactItem.ForwardItemType.PERSONAL_TYPE -> createBaseLayout()
            ContactItem.ForwardItemType.TITLE_TYPE -> createTitleLayout()
            else -> {}
        }
    }

    /**
     * Lays out a horizontal header: the bold label on the left, then a 1dp separator whose
     * MATCH_PARENT width takes the remaining space, centered against the text.
     */
    private fun createTitleLayout() {
        titleLayout = LinearLayout(getContext())
        titleLayout.setId(R.id.forward_list_item_layout_title)
        titleLayout.setOrientation(LinearLayout.HORIZONTAL)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = DensityUtils.dpToPx(9)
        layoutParams.bottomMargin = DensityUtils.dpToPx(7)
        titleLayout.setLayoutParams(layoutParams)

        titleTextView = TextView(getContext())
        titleTextView.setId(R.id.forward_list_item_text_view_title)
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.contact_tab_title_color))
        titleTextView.setTextSize(13f)
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD)
        // The same dimension is used for start and end padding, with 0 if the context or resources
        // are null.
        titleTextView.setPadding(getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0, getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0, 0)
        val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleTextView.setLayoutParams(textViewParams)
        titleLayout.addView(titleTextView)

        val view = View(getContext())
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.menu_separator_thin_gray))
        val viewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(1))
        viewParams.gravity = Gravity.CENTER
        view.setLayoutParams(viewParams)

        titleLayout.addView(view)
        addView(titleLayout)
    }

    /**
     * baseLayout must be assigned before the helper calls, because each helper adds its child to
     * it; the finished RelativeLayout is then added to this row.
     */
    private fun createBaseLayout() {
        baseLayout = RelativeLayout(getContext())
        baseLayout.setId(R.id.forward_list_item_base_layout)
        // Both branches give the same padding: R.dimen.padding on the left, 4dp top and bottom,
        // 10dp on the right.
        when (type) {
            ContactItem.ForwardItemType.CREATE_CONTACT_TYPE ->
                baseLayout.setPadding(getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.padding) ?: 0, DensityUtils.dpToPx(4), DensityUtils.dpToPx(10), DensityUtils.dpToPx(4))
            else -> baseLayout.setPadding(getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.padding) ?: 0, DensityUtils.dpToPx(4), DensityUtils.dpToPx(10), DensityUtils.dpToPx(4))
        }

        val baseLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        when (type) {
            // Only create-contact rows get an extra 3dp top margin.
            ContactItem.ForwardItemType.CREATE_CONTACT_TYPE -> baseLayoutParams.topMargin = DensityUtils.dpToPx(3)
            else -> {}
        }

        baseLayout.setLayoutParams(baseLayoutParams)

        createAvatarImageView()
        createCenterLayout()
        // Create-contact rows never get a checkbox, so checkBox stays uninitialized for them;
        // configureCreateContactItem is the only bind path for that type and does not touch it.
        if (type != ContactItem.ForwardItemType.CREATE_CONTACT_TYPE)
            createCheckBox()
        addView(baseLayout)
    }

    /**
     * The avatar is a square of the SMALL size from AvatarCache, centered vertically, with
     * R.dimen.padding between it and the name area.
     */
    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(getContext())
        avatarImageView.setId(R.id.forward_list_item_avatar_icon)
        avatarImageView.setClickable(false)
        avatarImageView.setSaveEnabled(true)
        avatarImageView.defaultImageResId = R.drawable.chat_default_avatar
        val avatarImageViewParams = RelativeLayout.LayoutParams(AvatarImageView.AvatarCache.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL), AvatarImageView.AvatarCache.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL))
        avatarImageViewParams.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarImageViewParams.rightMargin = getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        // marginEnd exists only from API 17; rightMargin above covers older versions, and the pair
        // keeps the gap on the correct side in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            avatarImageViewParams.marginEnd = getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }

        avatarImageView.setLayoutParams(avatarImageViewParams)
        baseLayout.addView(avatarImageView)
    }

    /**
     * The center area is anchored between the avatar and the checkbox by id, so it takes whatever
     * width is left between them. The start/end rules repeat this for right-to-left layouts on API
     * 17+.
     */
    private fun createCenterLayout() {
        centerLayout = LinearLayout(getContext())
        centerLayout.setId(R.id.forward_list_item_center_layout)
        centerLayout.setOrientation(LinearLayout.HORIZONTAL)
        val centerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        centerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        centerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        centerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.forward_list_item_checkbox)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            centerLayoutParams.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            centerLayoutParams.addRule(RelativeLayout.START_OF, R.id.forward_list_item_checkbox)
        }

        centerLayout.setLayoutParams(centerLayoutParams)
        // The hidden group icon is added first, so when configureItem shows it, it sits before the
        // name.
        createGroupImageView()
        // Personal rows get a two-line block of name and subtitle instead of the single name line.
        if (type == ContactItem.ForwardItemType.PERSONAL_TYPE) {
            createRelative()
        } else {
            createNameTextView()
        }
        baseLayout.addView(centerLayout)
    }

    private fun createGroupImageView() {
        groupImageView = ImageView(getContext())
        groupImageView.setId(R.id.forward_list_item_group_icon)
        groupImageView.setVisibility(View.GONE)
        groupImageView.setImageResource(R.drawable.ic_group_icon)
        val groupImageViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        groupImageViewParams.gravity = Gravity.CENTER_VERTICAL
        MarginUtils.setRightMargin(groupImageViewParams, getContext()?.getResources()?.getDimensionPixelOffset(R.dimen.group_icon_right_margin) ?: 0)
        groupImageView.setLayoutParams(groupImageViewParams)
        centerLayout.addView(groupImageView)
    }

    /**
     * The name is kept to one line and ellipsized at the end, so long names do not push the row
     * taller.
     */
    private fun createNameTextView() {
        nameTextView = TextView(getContext())
        nameTextView.setId(R.id.forward_list_item_name)
        nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color_in_settings_page))
        nameTextView.setTextSize(16f)
        nameTextView.setEllipsize(TextUtils.TruncateAt.END)
        nameTextView.setMaxLines(1)
        val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameTextView.setLayoutParams(textViewParams)
        centerLayout.addView(nameTextView)
    }

    /**
     * A nested RelativeLayout stacks the name above the fixed subtitle; both children are added
     * before the block goes into centerLayout.
     */
    private fun createRelative() {
        relative = RelativeLayout(getContext())
        val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textViewParams.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textViewParams.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        textViewParams.addRule(RelativeLayout.CENTER_VERTICAL)

        relative.setLayoutParams(textViewParams)

        createNameTextViewReleative()
        createPersonalTextView()
        centerLayout.addView(relative)
    }

    /**
     * Reuses the forward_list_item_name id so the subtitle's BELOW rule has an anchor, and assigns
     * nameTextView so the bind code sets text here as it would for the plain name view.
     */
    private fun createNameTextViewReleative() {
        nameTextView = TextView(getContext())
        nameTextView.setId(R.id.forward_list_item_name)
        nameTextView.setSingleLine(true)
        nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.app_gray_1))
        nameTextView.setTextSize(16f)
        nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.NORMAL)
        val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameTextView.setLayoutParams(textViewParams)
        relative.addView(nameTextView)
    }

    private fun createPersonalTextView() {
        personalTextView = TextView(getContext())
        personalTextView.setId(R.id.forward_list_item_personal)
        personalTextView.setSingleLine(true)
        // The subtitle text is set once at build time and is not changed per item.
        personalTextView.setText(getContext().getString(R.string.personal_messages))
        personalTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.app_gray_2))
        personalTextView.setTextSize(14f)
        val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textViewParams.addRule(RelativeLayout.BELOW, R.id.forward_list_item_name)
        textViewParams.rightMargin = DensityUtils.dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textViewParams.marginEnd = DensityUtils.dpToPx(5)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textViewParams.marginStart = DensityUtils.dpToPx(1)
        }
        textViewParams.leftMargin = DensityUtils.dpToPx(1)
        personalTextView.setLayoutParams(textViewParams)
        relative.addView(personalTextView)
    }

    /**
     * The checkbox is themed through a ContextThemeWrapper with CheckBoxStyle. It is clickable but
     * not focusable, so it handles its own taps without taking focus from the row.
     */
    private fun createCheckBox() {
        checkBox = AppCompatCheckBox(ContextThemeWrapper(getContext(), R.style.CheckBoxStyle))
        checkBox.setId(R.id.forward_list_item_checkbox)
        checkBox.setChecked(false)
        checkBox.setClickable(true)
        checkBox.setFocusable(false)
        checkBox.setFocusableInTouchMode(false)
        val checkBoxParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Pinned to the right edge (the end edge on API 17+) and centered vertically; the center
        // area's LEFT_OF/START_OF rules point at this id.
        checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        checkBoxParams.addRule(RelativeLayout.CENTER_VERTICAL)
        checkBox.setLayoutParams(checkBoxParams)
        baseLayout.addView(checkBox)
    }

    /**
     * Title, create-contact and personal rows each return after their own configure method; only
     * the remaining base types (favorite, contact, chat) reach the shared code below.
     */
    fun configureItem(item: ContactItem, position: Int) {
        this.position = position
        if (type == ContactItem.ForwardItemType.TITLE_TYPE) {
            configureTitleItem(item)
            return
        } else if (type == ForwardItemType.CREATE_CONTACT_TYPE) {
            configureCreateContactItem()
            return
        } else if (type == ForwardItemType.PERSONAL_TYPE) {
            configurePersonalItem(item)
            return
        }
        // The tag holds the bound conversation, or null. fillChatContact's posted callback
        // compares against it by identity to tell whether the row still shows the same
        // conversation.
        nameTextView.tag = item.conversation
        // The group icon is shown only for conversations that carry a zangiGroup and hidden
        // otherwise, clearing any state left from a previous bind.
        if (item.conversation != null && item.conversation!!.zangiGroup != null) {
            groupImageView.setVisibility(View.VISIBLE)
        } else {
            groupImageView.setVisibility(View.GONE)
        }

        // Rows with no conversation are filled from the contact: the name comes straight from it
        // and the avatar is loaded by its extId. A row with neither a conversation nor a contact
        // keeps whatever name and avatar it had before.
        if (item.conversation == null) {
            groupImageView.setVisibility(View.GONE)
            if (item.contact != null) {
                nameTextView.text = item.contact!!.name
                // The key is chosen in order: ppUriSuffix if non-empty, then the first number's
                // fullNumber, then the first number's number with the plus sign stripped using the
                // current zip code. With an empty numbers list it stays null.
                var urlKey: String? = null
                if (!TextUtils.isEmpty(item.contact?.ppUriSuffix)) {
                    urlKey = item.contact!!.ppUriSuffix
                } else if (item.contact?.numbers != null) {
                    if (item.contact?.numbers!!.size > 0) {
                        if (!TextUtils.isEmpty(item.contact?.numbers!![0].fullNumber)) {
                            urlKey = item.contact?.numbers!![0].fullNumber
                        } else if (!TextUtils.isEmpty(item.contact?.numbers!![0].number)) {
                            urlKey = PhoneUtils.stripPlusSign(item.contact?.numbers!![0].number, PhoneUtils.getZipCode(), true)
                        }
                    }
                }
                if (item.contact != null) {
                    avatarImageView.loadAvatar(item.contact!!.extId)
                } else {
                    avatarImageView.loadAvatar(urlKey, false)
                }
            }
        } else {
            fillChatContact(item.conversation!!)
        }
        // A row tap flips the checkbox first and then notifies, so the listener already sees the
        // new checked state.
        baseLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkBox.setChecked(!checkBox.isChecked)
                delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
            }
        })
        if (type != ContactItem.ForwardItemType.CREATE_CONTACT_TYPE) {
            // The checked state is restored from item.isSelected on every bind, because a recycled
            // row would otherwise keep the previous item's checkmark. Setting the state in code
            // does not trigger the click listener set just after.
            checkBox.setChecked(item.isSelected)
            // A direct tap on the checkbox toggles it on its own before this listener runs, so
            // this listener only notifies.
            checkBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
                }
            })
        }
    }

    /**
     * System-message conversations skip avatar loading entirely but still get a name. Otherwise
     * the avatar key is chosen in order: the conversation jid for groups, e164number for personal
     * chats, the extId of a cached contact that matches the number, and e164number as the last
     * fallback.
     */
    private fun fillChatContact(item: Conversation) {
        if (!item.isSystemMessage) {
            val contactCache = Engine.getInstance().contactService.getContactCache()
            // Every plus sign is removed before the cache lookup, e.g. "+100" becomes "100". A
            // null displayNumber becomes an empty string.
            val number = item.displayNumber?.replace("+", "", false) ?: ""
            val zangiContact = contactCache.getContactByNumber(number, item.displayEmail)
            if (item.isGroup) {
                avatarImageView.loadAvatar(item.conversationJid, true)
            } else if (item.isPersonal) {
                avatarImageView.loadAvatar(item.e164number, false)
            } else if (zangiContact != null) {
                avatarImageView.loadAvatar(zangiContact.extId)
                // The matched contact is stored on the conversation, so later code can use it
                // without another cache lookup.
                item.zangiContact = zangiContact
            } else {
                avatarImageView.loadAvatar(item.e164number, false)
            }
        }
        // The display name is computed off the main thread and cached on the conversation, so this
        // runs once per conversation. The text is posted back to the main thread. If the row is
        // recycled in the meantime, the late name is not applied to this view.
        if (item.conversationName == null) {
            MainApplication.getExecutor().execute(object : Runnable {
                override fun run() {
                    item.conversationName = MessageFileHelper.getConversationDisplayName(getContext(), item)
                    MainApplication.getMainHandler().post(object : Runnable {
                        override fun run() {
                            if (nameTextView.tag === item) {
                                nameTextView.text = item.conversationName
                            }
                        }
                    })
                }
            })
        } else {
            nameTextView.text = item.conversationName
        }
    }

    /**
     * The name is built as first + " " + last. Both empty gives " " and both null gives "null
     * null", and each of these is replaced by the "you" string. With no profile at all the name
     * stays an empty string.
     */
    private fun configurePersonalItem(item: ContactItem) {
        val profile = Engine.getInstance().profileService.currentProfile
        var name = ""
        if (profile != null) {
            name = profile.firstName + " " + profile.lastName
        }

        if (name == " ") {
            name = context!!.getString(R.string.you)
        }

        if (name == "null null") {
            name = context!!.getString(R.string.you)
        }

        // The profile key with its plus sign stripped becomes the avatar key, and fills the
        // conversation jid when that jid is missing. If there is no profile, null is passed
        // through.
        val number = PhoneUtils.stripPlusSign(profile?.key, PhoneUtils.getZipCode(), false)

        if (item.conversation?.conversationJid == null) {
            item.conversation?.conversationJid = number
        }
        avatarImageView.loadAvatar(number, false)

        nameTextView.setEllipsize(TextUtils.TruncateAt.END)
        nameTextView.text = name

        // This uses the same click wiring as configureItem: a row tap toggles and then notifies,
        // and a checkbox tap notifies after its own toggle.
        baseLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkBox.setChecked(!checkBox.isChecked)
                delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
            }
        })
        checkBox.setChecked(item.isSelected)

        checkBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
            }
        })
    }

    /**
     * Swaps the avatar's default image and background for the create-contact artwork and sets a
     * fixed label. The row click only notifies the listener, because this row has no checkbox to
     * toggle.
     */
    private fun configureCreateContactItem() {
        avatarImageView.defaultImageResId = R.drawable.ic_create_new_contact
        avatarImageView.setBitmapToView(null)
        avatarImageView.setBackgroundResource(R.drawable.circle_create_new_contact)
        nameTextView.text = context!!.getString(R.string.create_new_contact)
        baseLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.get()?.onItemClick(this@ForwardListItem.position, this@ForwardListItem)
            }
        })
    }

    /**
     * The header shows item.title as given, including an empty string.
     */
    private fun configureTitleItem(item: ContactItem) {
        if (item.title == "") {
            titleTextView.setText(item.title)
        } else {
            titleTextView.setText(item.title)
        }
    }

    /**
     * Receives the bound position and the row itself on a row or checkbox tap. For rows with a
     * checkbox, the checkbox already shows the new state when this is called.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, view: ForwardListItem)
    }

    companion object {
        private val TAG: String = ForwardListItem::class.java.canonicalName
    }
}
