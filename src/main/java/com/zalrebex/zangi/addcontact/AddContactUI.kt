/*
 * Builds the add-contact form entirely in code: a scroll view holding an avatar with a text
 * overlay, first and last name fields beside it, a phone list with an add-phone row and, when
 * hasEmail is true, an email list with an add-email row. The constructor reads the RTL flag and
 * then runs a chain of private create methods. Each method makes one view, sets its layout rules
 * and attaches it to its parent. Siblings are placed by resource id, so any view another view
 * refers to is created first. The lists, fields, avatar and add rows are exposed through getter
 * and setter pairs; the class itself sets no adapters or click listeners.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * hasEmail is read only while the constructor builds the views, so the email section cannot be
 * added or removed later through this flag.
 */
class AddContactUI(context: Context, private val hasEmail: Boolean) : RelativeLayout(context) {

    /**
     * The only direct child of this layout; every form view sits inside it, nested in
     * viewForScroll.
     */
    private var scrollView: ScrollView? = null

    /* viewes for scroll */
    private var viewForScroll: RelativeLayout? = null /* for scroll view */
    /**
     * Holds the avatar image and the avatar text stacked on each other; name fields and the phone
     * list are positioned against its id.
     */
    private var avatarContainer: FrameLayout? = null /* for scroll view */
    fun getAvatarContainer(): FrameLayout? {
        return avatarContainer
    }

    /**
     * Only swaps the stored reference. The view already placed in the layout stays where it is,
     * and a view passed here is not added to the layout by this class.
     */
    fun setAvatarContainer(value: FrameLayout?) {
        avatarContainer = value
    }

    private var avatar: ImageView? = null
    fun getAvatar(): ImageView? {
        return avatar
    }

    fun setAvatar(value: ImageView?) {
        avatar = value
    }

    private var avatarText: TextView? = null
    fun getAvatarText(): TextView? {
        return avatarText
    }

    fun setAvatarText(value: TextView?) {
        avatarText = value
    }

    private var firstName: EditText? = null
    fun getFirstName(): EditText? {
        return firstName
    }

    fun setFirstName(value: EditText?) {
        firstName = value
    }

    private var lastName: EditText? = null
    fun getLastName(): EditText? {
        return lastName
    }

    fun setLastName(value: EditText?) {
        lastName = value
    }

    private var numbersRecyclerView: RecyclerView? = null
    fun getNumbersRecyclerView(): RecyclerView? {
        return numbersRecyclerView
    }

    fun setNumbersRecyclerView(value: RecyclerView?) {
        numbersRecyclerView = value
    }

    private var addPhoneLayout: RelativeLayout? = null
    fun getAddPhoneLayout(): RelativeLayout? {
        return addPhoneLayout
    }

    fun setAddPhoneLayout(value: RelativeLayout?) {
        addPhoneLayout = value
    }

    private var emailsRecyclerView: RecyclerView? = null
    fun getEmailsRecyclerView(): RecyclerView? {
        return emailsRecyclerView
    }

    fun setEmailsRecyclerView(value: RecyclerView?) {
        emailsRecyclerView = value
    }

    private var addEmailLayout: RelativeLayout? = null
    fun getAddEmailLayout(): RelativeLayout? {
        return addEmailLayout
    }

    fun setAddEmailLayout(value: RelativeLayout?) {
        addEmailLayout = value
    }

    private var addPhoneButton: ImageView? = null
    private var tvPhone: TextView? = null
    private var phoneDivider: View? = null
    private var addEmailButton: ImageView? = null
    private var tvEmail: TextView? = null
    private var emailDivider: View? = null
    /**
     * Starts as false but is overwritten in init before any create method reads it; the name-field
     * methods dereference it with !!.
     */
    private var isRTL: Boolean? = false

    /**
     * isRTL must be assigned before createScrollView, because createFirstName and createLastName
     * choose their side margin from it.
     */
    init {
        isRTL = resources.getBoolean(R.bool.is_rtl)
        layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        // Horizontal padding of dp(18) on both sides and none at the top or bottom, so the scroll
        // view spans the full height.
        setPadding(DensityUtils.dp(18), DensityUtils.dp(0), DensityUtils.dp(18), 0)
        createScrollView()
    }

    private fun createScrollView() {
        scrollView = ScrollView(context)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        scrollView?.layoutParams = params
        // With fillViewport the content is stretched to the scroll view's height when it is
        // shorter than the screen.
        scrollView?.isFillViewport = true
        createViewForScroll()
        addView(scrollView)
    }

    /**
     * The call order matters. firstName must exist before createLastName reads firstName!!.id.
     * numbersRecyclerView must exist before createAddPhoneLayout reads its id. emailsRecyclerView
     * must exist before createAddEmailLayout does the same. Otherwise the !! dereferences throw.
     */
    private fun createViewForScroll() {
        viewForScroll = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        viewForScroll?.layoutParams = params
        viewForScroll?.topPadding = DensityUtils.dp(30)

        createAvatarContainer()
        createFirstName()
        createLastName()
        createNumbersRecyclerView()
        createAddPhoneLayout()

        // When hasEmail is false, emailsRecyclerView and addEmailLayout stay null, and their
        // getters return null.
        if (hasEmail) {
            createEmailsRecyclerView()
            createAddEmailLayout()
        }

        // viewForScroll is attached only after all of its children are added.
        scrollView?.addView(viewForScroll)
    }

    /**
     * A fixed square of dp(70) with no positioning rules, so it sits at the top start corner of
     * viewForScroll.
     */
    private fun createAvatarContainer() {
        avatarContainer = FrameLayout(context)
        avatarContainer?.id = R.id.add_contact_avatar_layout
        val params = RelativeLayout.LayoutParams(DensityUtils.dp(70), DensityUtils.dp(70))
        avatarContainer?.layoutParams = params
        // Clickable so the container itself can receive taps; no listener is set here.
        avatarContainer?.isClickable = true

        createAvatar()
        // avatarText is added after avatar, so in the FrameLayout it is drawn on top of the image,
        // centred in the same area.
        createAvatarText()

        viewForScroll?.addView(avatarContainer)
    }

    private fun createAvatar() {
        avatar = ImageView(context)
        avatar?.id = R.id.add_contact_avatar_id
        val params = FrameLayout.LayoutParams(matchParent, matchParent)
        avatar?.layoutParams = params
        avatar?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.add_contact_background)
        avatar?.imageResource = R.drawable.ic_group_avatar_2
        avatar?.scaleType = ImageView.ScaleType.CENTER_CROP

        avatarContainer?.addView(avatar)
    }

    /**
     * Fills the container and centres its text both as a child and by its own gravity; the text is
     * not set here and starts empty.
     */
    private fun createAvatarText() {
        avatarText = TextView(context)
        avatarText?.id = R.id.add_contact_avatar_text_id
        val params = FrameLayout.LayoutParams(matchParent, matchParent)
        params.gravity = Gravity.CENTER
        avatarText?.layoutParams = params
        avatarText?.gravity = Gravity.CENTER
        avatarText?.textColor = ContextCompat.getColor(context, R.color.color_white)
        avatarText?.typeface = Typeface.DEFAULT_BOLD

        avatarContainer?.addView(avatarText)
    }

    /**
     * Placed to the end of the avatar container, so the field shares the avatar's row and takes
     * the remaining width.
     */
    private fun createFirstName() {
        firstName = EditText(context);
        firstName?.id = R.id.add_contact_first_name_id
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // END_OF, marginStart and the other start/end rules exist only from API 17. Older versions
        // fall back to RIGHT_OF and left margins, which do not mirror for right-to-left layouts.
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }

        // The dp(20) gap goes on the side facing the avatar. With isRTL false it is leftMargin;
        // with isRTL true it is rightMargin.
        if (!isRTL!!)
            params.leftMargin = DensityUtils.dp(20)
        else params.rightMargin = DensityUtils.dp(20)

        firstName?.layoutParams = params
        firstName?.hint = resources.getString(R.string.first_name)
        firstName?.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
        firstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        if (Build.VERSION.SDK_INT >= 17)
            // Below API 17 the field keeps the platform's default EditText background.
            firstName?.backgroundResource = R.drawable.edit_text_bg
        viewForScroll?.addView(firstName)
    }

    /**
     * Uses the same rules as the first name field, plus BELOW firstName, so the two fields stack
     * beside the avatar.
     */
    private fun createLastName() {
        lastName = EditText(context);
        lastName?.id = R.id.add_contact_last_name_id
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(RelativeLayout.END_OF, R.id.add_contact_avatar_layout)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        params.addRule(RelativeLayout.BELOW, firstName!!.id)

        if (!isRTL!!)
            params.leftMargin = DensityUtils.dp(20)
        else params.rightMargin = DensityUtils.dp(20)

        lastName?.layoutParams = params
        lastName?.hint = resources.getString(R.string.last_name)
        lastName?.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
        lastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        if (Build.VERSION.SDK_INT >= 17)
            lastName?.backgroundResource = R.drawable.edit_text_bg
        viewForScroll?.addView(lastName)
    }

    /**
     * Placed below the avatar container with a dp(30) top margin. Its position does not depend on
     * the name fields.
     */
    private fun createNumbersRecyclerView() {
        numbersRecyclerView = RecyclerView(context)
        numbersRecyclerView?.id = R.id.add_contact_numbers_recycler_view
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.BELOW, R.id.add_contact_avatar_layout)
        params.topMargin = DensityUtils.dp(30)
        numbersRecyclerView?.layoutParams = params
        numbersRecyclerView?.layoutManager = LinearLayoutManager(context)
        numbersRecyclerView?.itemAnimator = DefaultItemAnimator()
        // Nested scrolling is off, so with a wrap-content height the list grows to show every row
        // and the outer ScrollView does all the scrolling.
        numbersRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(numbersRecyclerView)
    }

    /**
     * A row of fixed height dp(44) directly under the phone list. Because the list wraps its
     * content, the row moves down as numbers are added.
     */
    private fun createAddPhoneLayout() {
        addPhoneLayout = RelativeLayout(context)
        addPhoneLayout?.id = R.id.add_contact_add_phone_layout_id
        val params = RelativeLayout.LayoutParams(matchParent, DensityUtils.dp(44))
        params.addRule(RelativeLayout.BELOW, numbersRecyclerView!!.id)
        addPhoneLayout?.layoutParams = params

        // crateAddPhoneButton must run before createTvPhone, which reads addPhoneButton!!.id to
        // place the label after the icon.
        crateAddPhoneButton()
        createTvPhone()
        createPhoneDivider()

        viewForScroll?.addView(addPhoneLayout)
    }

    private fun crateAddPhoneButton() {
        addPhoneButton = ImageView(context)
        addPhoneButton?.id = R.id.add_contact_add_phone_button
        val params = RelativeLayout.LayoutParams(DensityUtils.dp(24), DensityUtils.dp(24))

        // The dp(24) icon is pinned to the start edge and centred vertically in the dp(44) row.
        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_START)
        } else {
            params.addRule(ALIGN_PARENT_LEFT)
        }
        params.addRule(CENTER_VERTICAL)
        addPhoneButton?.layoutParams = params
        addPhoneButton?.setImageResource(R.drawable.ic_add_contact_item)

        addPhoneLayout?.addView(addPhoneButton)
    }

    private fun createTvPhone() {
        tvPhone = TextView(context)
        tvPhone?.id = R.id.add_contact_phone_text_button
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val id = addPhoneButton!!.id
        if (Build.VERSION.SDK_INT >= 17)
            params.addRule(RelativeLayout.END_OF, id)
        else params.addRule(RelativeLayout.RIGHT_OF, id)
        params.addRule(CENTER_VERTICAL)
        // dp(6) of space between the icon and the label, given as marginStart on API 17+ and as
        // leftMargin below that.
        val margin = DensityUtils.dp(6)
        if (Build.VERSION.SDK_INT >= 17)
            params.marginStart = margin
        else params.leftMargin = margin
        tvPhone?.layoutParams = params
        tvPhone?.text = context.getString(R.string.add_contact_phone)
        tvPhone?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        tvPhone?.textSize = 16.0f
        addPhoneLayout?.addView(tvPhone)
    }

    /**
     * A dp(1) line at the bottom of the row, separating it from whatever follows.
     */
    private fun createPhoneDivider() {
        phoneDivider = View(context)
        val params = RelativeLayout.LayoutParams(matchParent, DensityUtils.dp(1))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        phoneDivider?.layoutParams = params
        phoneDivider?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addPhoneLayout?.addView(phoneDivider)
    }

    /**
     * Positioned by the add-phone row's resource id with a dp(44) top margin. This leaves a gap
     * equal to one row's height between the phone section and the email section.
     */
    private fun createEmailsRecyclerView() {
        emailsRecyclerView = RecyclerView(context)
        emailsRecyclerView?.id = R.id.add_contact_email_recycler_view
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.addRule(RelativeLayout.BELOW, R.id.add_contact_add_phone_layout_id)
        params.topMargin = DensityUtils.dp(44)
        emailsRecyclerView?.layoutParams = params
        emailsRecyclerView?.layoutManager = LinearLayoutManager(context)
        emailsRecyclerView?.itemAnimator = DefaultItemAnimator()
        emailsRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(emailsRecyclerView)
    }

    /**
     * Mirrors the add-phone row below the email list. createAddEmailButton runs before
     * createTvEmail, which reads addEmailButton!!.id.
     */
    private fun createAddEmailLayout() {
        addEmailLayout = RelativeLayout(context)
        addEmailLayout?.id = R.id.add_contact_add_email_layout_id
        val params = RelativeLayout.LayoutParams(matchParent, DensityUtils.dp(44))
        params.addRule(RelativeLayout.BELOW, emailsRecyclerView!!.id)
        addEmailLayout?.layoutParams = params

        createAddEmailButton()
        createTvEmail()
        createEmailDivider()

        viewForScroll?.addView(addEmailLayout)
    }

    /**
     * Same icon, size and start/vertical-centre rules as the add-phone button, with API 17 again
     * deciding between start and left alignment.
     */
    private fun createAddEmailButton() {
        addEmailButton = ImageView(context)
        addEmailButton?.id = R.id.add_contact_add_email_button
        val params = RelativeLayout.LayoutParams(DensityUtils.dp(24), DensityUtils.dp(24))

        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_START)
        } else {
            params.addRule(ALIGN_PARENT_LEFT)
        }
        params.addRule(CENTER_VERTICAL)
        addEmailButton?.layoutParams = params
        addEmailButton?.setImageResource(R.drawable.ic_add_contact_item)

        addEmailLayout?.addView(addEmailButton)
    }

    /**
     * Label placed after the email icon with a dp(6) start gap. It is styled like the phone label:
     * 16 sp text in the contact-name colour.
     */
    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail?.id = R.id.add_contact_email_text_button
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val id = addEmailButton!!.id
        if (Build.VERSION.SDK_INT >= 17)
            params.addRule(RelativeLayout.END_OF, id)
        else params.addRule(RelativeLayout.RIGHT_OF, id)
        params.addRule(CENTER_VERTICAL)
        val margin = DensityUtils.dp(6)
        if (Build.VERSION.SDK_INT >= 17)
            params.marginStart = margin
        else params.leftMargin = margin
        tvEmail?.layoutParams = params
        tvEmail?.text = context.getString(R.string.add_contact_email)
        tvEmail?.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
        tvEmail?.textSize = 16.0f
        addEmailLayout?.addView(tvEmail)
    }

    /**
     * Bottom divider of the add-email row, built the same way as the phone row's divider.
     */
    private fun createEmailDivider() {
        emailDivider = View(context)
        val params = RelativeLayout.LayoutParams(matchParent, DensityUtils.dp(1))
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        emailDivider?.layoutParams = params
        emailDivider?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addEmailLayout?.addView(emailDivider)
    }
}
