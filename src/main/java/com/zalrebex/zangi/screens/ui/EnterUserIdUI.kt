/*
 * Builds a registration form in code as a FrameLayout and places each child by hand instead of
 * using layout params. The constructor creates a title, a subtitle, a country picker row, country
 * code and phone fields, an email field, a continue button, and phone and email choice buttons.
 * The email field and the two choice buttons start hidden. onMeasure gives each child a fixed
 * size. onLayout stacks the children in a column of width VIEW_WIGHT, centred horizontally, and
 * picks which controls to place from the visibility of the email field, the continue button and
 * the email button. After each layout pass, heightView holds one fifth of the height left below
 * the placed controls.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

/**
 * Children are kept in nullable public fields, but onMeasure dereferences each one with !!, so
 * none may be set to null once the view can be measured.
 */
class EnterUserIdUI(context: Context) : FrameLayout(context) {

    var tvTitle: TextView? = null
    var tvSubTitle: TextView? = null
    var countryName: TextView? = null
    var countryCode: EditText? = null
    var userId: EditText? = null
    var continueBtn: TextView? = null
    var enterUserEmail: EditText? = null
    var phoneNumberBtn: TextView? = null
    var emailBtn: TextView? = null
    var l: LinearLayout? = null
    /**
     * Written only by onLayout, so it is zero until the first layout pass. After that it holds the
     * view height minus the bottom of the placed content, divided by five, and it goes negative
     * when the content is taller than the view.
     */
    var heightView = 0

    /**
     * Top offset of the whole column; every vertical position in onLayout is counted from it.
     */
    private val VIEW_HEIGHT = DensityUtils.dp(0)
    private val TOP_MARGIN = DensityUtils.dp(18)
    /**
     * Width of the centred column; the horizontal margin is half of whatever the parent width
     * leaves after it.
     */
    private val VIEW_WIGHT = DensityUtils.dp(296)
    /**
     * Height shared by the title and by every input and button row.
     */
    private val WIGET_HEIGHT = DensityUtils.dp(50)
    private val SUB_TITLE_HEIGHT = DensityUtils.dp(60)

    /**
     * Children are added in this order, which fixes their child indexes and drawing order, and all
     * of them must exist before the first onMeasure.
     */
    init {
        createtitleTextView()
        createSubTitleView()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createContinueBtn()
        createPhoneNumberBtn()
        createEmailBtn()
    }

    fun createtitleTextView() {
        tvTitle = TextView(context)
        tvTitle?.id = R.id.tv_registration_title
        tvTitle?.text = context.getResources().getString(R.string.your_phone)
        tvTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle?.textSize = 28f
        tvTitle?.gravity = Gravity.CENTER
        // The style is applied after the explicit colour and size, so any size or colour the style
        // defines replaces them.
        TextViewCompat.setTextAppearance(tvTitle!!,R.style.registrationTitleStyle)
        addView(tvTitle)
    }

    fun createSubTitleView() {
        tvSubTitle = TextView(context)
        tvSubTitle?.id = R.id.tv_registration_sub_title
        tvSubTitle?.text = context.getResources().getString(R.string.confirm_country)
        tvSubTitle?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvSubTitle?.textSize = 14f
        tvSubTitle?.gravity = Gravity.CENTER
        addView(tvSubTitle)
    }

    fun createCountryName() {
        val outValue = TypedValue()
        // Looks up the theme's edit text background so this TextView reads as an input field; with
        // resolveRefs true, the lookup yields either a resource id or an inline value in data with
        // resourceId left at 0.
        context.getTheme().resolveAttribute(android.R.attr.editTextBackground, outValue, true)
        countryName = TextView(context)
        countryName?.id = R.id.country_name
        // A nonzero resourceId is loaded as a resource; otherwise data is used as a raw colour.
        if (outValue.resourceId != 0L.toInt())
            countryName?.setBackgroundResource(outValue.resourceId) else
            countryName?.setBackgroundColor(outValue.data)
        countryName?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0)
        countryName?.maxLines = 1
        countryName?.text = context.getResources().getString(R.string.choose_country)
        countryName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryName?.setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        countryName?.textSize = 18f
        addView(countryName)
    }

    fun createCountryCode() {
        countryCode = EditText(context)
        countryCode?.id = R.id.country_code
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = DensityUtils.dp(50)
        // Only digits can be typed; the plus sign is the left compound drawable, not part of the
        // text.
        countryCode?.setInputType(InputType.TYPE_CLASS_NUMBER)
        countryCode?.hint = context.getResources().getString(R.string.code)
        countryCode?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryCode?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        countryCode?.textSize = 18f
        addView(countryCode)
    }

    fun createUserId() {
        userId = EditText(context)
        userId?.id = R.id.user_id
        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.setInputType(InputType.TYPE_CLASS_NUMBER)
        userId?.hint = context.getResources().getString(R.string.enter_phone_number)
        userId?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        userId?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        userId?.textSize = 18f
        addView(userId)
    }

    fun createUserEmail() {
        enterUserEmail = EditText(context)
        enterUserEmail?.id = R.id.et_text_email
        enterUserEmail?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        enterUserEmail?.hint = context.getResources().getString(R.string.email)
        enterUserEmail?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        enterUserEmail?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        // Starts GONE; onLayout places it only while it is VISIBLE, and then in the slot
        // countryName occupies.
        enterUserEmail?.setVisibility(View.GONE)
        enterUserEmail?.gravity = Gravity.CENTER_HORIZONTAL
        addView(enterUserEmail)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape))
        // Starts disabled but visible, so the first layout takes the branch that puts continue
        // below the phone row.
        continueBtn?.isEnabled = false
        continueBtn?.text = context.getResources().getString(R.string.continue_txt)
        continueBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time; the 0f fallback applies only if the chain yields null.
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.getResources()?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    fun createPhoneNumberBtn() {
        phoneNumberBtn = TextView(context)
        phoneNumberBtn?.id = R.id.btn_phone
        phoneNumberBtn?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape))
        phoneNumberBtn?.text = context.getResources().getString(R.string.phone_number)
        phoneNumberBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        phoneNumberBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.getResources()?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f)
        phoneNumberBtn?.gravity = Gravity.CENTER
        // Starts GONE, like emailBtn; both are placed only by the last layout branch.
        phoneNumberBtn?.setVisibility(View.GONE)
        addView(phoneNumberBtn)
    }

    fun createEmailBtn() {
        emailBtn = TextView(context)
        emailBtn?.id = R.id.btn_email
        emailBtn?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.email_btn_shape))
        emailBtn?.text = context.getResources().getString(R.string.email)
        emailBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        emailBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.getResources()?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f)
        emailBtn?.gravity = Gravity.CENTER
        emailBtn?.setVisibility(View.GONE)
        addView(emailBtn)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view reports the spec sizes exactly as given, whatever their mode, and never from
        // its children's sizes.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        tvTitle!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        tvSubTitle!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY))
        // AT_MOST lets these fields measure narrower than their slot, but onLayout still gives
        // them the full width of the slot.
        countryName!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        countryCode!!.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dp(75), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        userId!!.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dp(200), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        enterUserEmail!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // Buttons are measured 2dp narrower than the column, matching the 2dp inset onLayout
        // applies on each side only in part.
        continueBtn!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - DensityUtils.dp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        phoneNumberBtn!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - DensityUtils.dp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        emailBtn!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - DensityUtils.dp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left
        // Horizontal margin that centres the column: on a 360dp-wide view with a 296dp column, l
        // is 32dp. This local l shadows the field l, which the method leaves unchanged.
        var l = (w - VIEW_WIGHT) / 2
        tvTitle?.layout(l, VIEW_HEIGHT, l + VIEW_WIGHT, VIEW_HEIGHT + WIGET_HEIGHT)
        l = (w - VIEW_WIGHT) / 2
        tvSubTitle?.layout(l, VIEW_HEIGHT + WIGET_HEIGHT, l + VIEW_WIGHT, VIEW_HEIGHT + WIGET_HEIGHT + SUB_TITLE_HEIGHT)
        l = (w - VIEW_WIGHT) / 2
        // First row under the subtitle, which shadows the top parameter; with VIEW_HEIGHT at zero
        // it is 50 + 60 = 110dp.
        var top = VIEW_HEIGHT+WIGET_HEIGHT+SUB_TITLE_HEIGHT
        countryName?.layout(l, top, l + VIEW_WIGHT, top + WIGET_HEIGHT)
        // Country code takes 75dp at the left and the phone field starts 95dp in and runs for
        // 200dp, leaving a 20dp gap and ending 1dp short of the column edge.
        countryCode?.layout(l, top + WIGET_HEIGHT, l + DensityUtils.dp(75), top + WIGET_HEIGHT + WIGET_HEIGHT)
        userId?.layout(l + DensityUtils.dp(95), top + WIGET_HEIGHT, l + DensityUtils.dp(95) + DensityUtils.dp(200), top + WIGET_HEIGHT + WIGET_HEIGHT)
        l = (w - VIEW_WIGHT) / 2

        // Email mode: the email field takes the countryName row, which was laid out at the same
        // spot just above, and continue sits 10dp under that row.
        if (enterUserEmail != null && enterUserEmail?.getVisibility() == View.VISIBLE) {
            enterUserEmail?.layout(l, top, l + VIEW_WIGHT, top + WIGET_HEIGHT)
            continueBtn?.layout(l + DensityUtils.dp(2), top + WIGET_HEIGHT + DensityUtils.dp(10), l + VIEW_WIGHT - DensityUtils.dp(2), top + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(10))
            heightView = top + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(10)
        } else if (continueBtn != null && continueBtn?.getVisibility() == View.VISIBLE) {
            continueBtn?.layout(l + DensityUtils.dp(2), top + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(10), l + VIEW_WIGHT - DensityUtils.dp(2), top + WIGET_HEIGHT + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(10))
            heightView = top + WIGET_HEIGHT + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(10)
        } else {
            phoneNumberBtn?.layout(l + DensityUtils.dp(2), top + DensityUtils.dp(10), l + VIEW_WIGHT - DensityUtils.dp(2), top + WIGET_HEIGHT + DensityUtils.dp(10))
            emailBtn?.layout(l + DensityUtils.dp(2), top + WIGET_HEIGHT + DensityUtils.dp(20), l + VIEW_WIGHT - DensityUtils.dp(2), top + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(20))
            heightView = top + WIGET_HEIGHT + WIGET_HEIGHT + DensityUtils.dp(20)
        }

        // A visible email button overrides the value from any branch with two rows below top and
        // no gaps, which is 20dp less than the last branch gives.
        if (emailBtn != null && emailBtn?.getVisibility() == View.VISIBLE)
            heightView = top + WIGET_HEIGHT + WIGET_HEIGHT

        // Turns the content bottom into a fifth of the space left below it, truncated by integer
        // division: a 270dp bottom on a 640dp-tall view gives 74dp.
        heightView = (h - heightView) / 5
    }

}
