/*
 * Builds a password-entry form in code as a FrameLayout. The form has a title, a masked password
 * field with a show-password checkbox over one end, a forgot-password link, a continue button and
 * a change-number link. The init block creates and adds every child in that order. onMeasure gives
 * each child a fixed exact size, and onLayout stacks them top-down in one horizontally centred
 * column. The constructor's isRTL flag matters only in onLayout, where it picks the checkbox side;
 * onLayout also leaves a spacing value in heightView.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.textColor

/**
 * A null isRTL is handled like false: the checkbox goes to the right end of the password field.
 */
class EnterPasswordScreenUI(context: Context, isRTL: Boolean?) : FrameLayout(context) {

    var titleText: TextView? = null
    var passwordEditText: EditText? = null
    var showPasswordCheckBox: CheckBox? = null
    var forgotPassword: TextView? = null
    var continueBtn: TextView? = null
    var changeNumber: TextView? = null

    val PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)
    val VIEW_WIDTH = DensityUtils.dpToPx(296)
    val VIEW_HEIGHT = DensityUtils.dpToPx(50)
    val TOP_MARGIN = DensityUtils.dpToPx(15)

    /**
     * Starts false and is overwritten at the end of init with the constructor argument. The create
     * methods never read it, so setting it after them changes nothing until onLayout.
     */
    var isRTL: Boolean? = false

    /**
     * Reset and recomputed on every onLayout pass. This class writes it but never reads it.
     */
    var heightView = 0

    /**
     * Each create method adds its view right away, so this order is also the children's index
     * order in the FrameLayout.
     */
    init {
        createTitle()
        createPasswordEditText()
        createShowCheckBox()
        createForgotPassword()
        createContinueBtn()
        createChakNum()

        this.isRTL = isRTL
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.title_enter_password)
        // The style is applied first so that the colour and the 24sp size set next override
        // whatever it defines.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        titleText?.textSize = 24f
        titleText?.gravity = Gravity.CENTER
        addView(titleText)
    }

    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.id = R.id.password_edit_text
        passwordEditText?.hint = context.resources.getString(R.string.enter_your_password)
        // The web-password variation makes the field mask its characters from the start.
        passwordEditText?.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        passwordEditText?.maxLines = 1
        passwordEditText?.textSize = 18f
        passwordEditText?.gravity = Gravity.CENTER
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        passwordEditText?.hintTextColor = ContextCompat.getColor(context, R.color.reg_edit_text_hint_color)

        addView(passwordEditText)
    }

    fun createShowCheckBox() {
        showPasswordCheckBox = CheckBox(context)
        showPasswordCheckBox?.id = R.id.show_password_checkbox
        // The view ids let other code look these children up by id instead of through the nullable
        // properties.
        showPasswordCheckBox?.buttonDrawable = ContextCompat.getDrawable(context, R.drawable.show_password_checkbox)
        showPasswordCheckBox?.isChecked = false
        showPasswordCheckBox?.setTextAppearance(
            context,
            R.style.Base_Widget_AppCompat_CompoundButton_CheckBox
        )
        addView(showPasswordCheckBox)
    }

    fun createForgotPassword() {
        forgotPassword = TextView(context)
        forgotPassword?.id = R.id.forgot_password_btn
        forgotPassword?.gravity = Gravity.CENTER
        forgotPassword?.text = context.resources.getString(R.string.forgot_pass)
        forgotPassword?.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        addView(forgotPassword)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.continue_txt)
        continueBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        // The dimension is already in pixels, so the size is set with the PX unit. If the lookup
        // chain yields null, the elvis operator falls back to 0f.
        continueBtn?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)
                ?.toFloat() ?: 0f
        )
        continueBtn?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        // The button starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false
        addView(continueBtn)
    }

    fun createChakNum() {
        changeNumber = TextView(context)
        changeNumber?.id = R.id.change_number_textview
        changeNumber?.textColor = ContextCompat.getColor(context, R.color.app_main_color)
        changeNumber?.textSize = 14f
        changeNumber?.text = context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    /**
     * Every child gets an EXACTLY spec, so the children's own preferences and the parent's size
     * never change their sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val layoutWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val layoutHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        titleText?.measure(
            View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )

        passwordEditText?.measure(
            View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )

        // The checkbox is measured as a 30dp square. onLayout later stretches it to the full
        // height of the password band.
        showPasswordCheckBox?.measure(
            View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(30), View.MeasureSpec.EXACTLY)
        )

        forgotPassword?.measure(
            View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )

        continueBtn?.measure(
            View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(44), View.MeasureSpec.EXACTLY)
        )

        changeNumber?.measure(
            View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left

        heightView = 0

        val loteral_space = DensityUtils.dpToPx(5)

        // Left edge that centres the fixed-width column. For example, w = 1000 and VIEW_WIDTH =
        // 800 gives defX = 100, so the column spans x 100 to 900.
        val defX = (w - VIEW_WIDTH) / 2


        // The title's box ends loteral_space below its measured VIEW_HEIGHT. Every row below is
        // shifted down by that amount.
        titleText?.layout(
            defX,
            PARENT_TOP_MARGIN,
            VIEW_WIDTH + defX,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + loteral_space
        )

        // The field starts TOP_MARGIN below the title and is exactly VIEW_HEIGHT tall.
        passwordEditText?.layout(
            defX,
            PARENT_TOP_MARGIN + VIEW_HEIGHT + loteral_space + TOP_MARGIN,
            VIEW_WIDTH + defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 2
        )

        // The checkbox takes the same vertical band as the password field: the field's left end
        // for RTL, its right end otherwise. Either way it is 30dp wide.
        if (isRTL != null && isRTL!!) {
            showPasswordCheckBox?.layout(
                defX,
                PARENT_TOP_MARGIN + VIEW_HEIGHT + loteral_space + TOP_MARGIN,
                DensityUtils.dpToPx(30) + defX,
                PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 2
            )
        } else {
            showPasswordCheckBox?.layout(
                VIEW_WIDTH + defX - DensityUtils.dpToPx(30),
                PARENT_TOP_MARGIN + VIEW_HEIGHT + loteral_space + TOP_MARGIN,
                VIEW_WIDTH + defX,
                PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 2
            )

        }

        // The next rows follow with no gap: the forgot-password link sits directly under the
        // field, and the continue button directly under that link.
        forgotPassword?.layout(
            defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 2,
            VIEW_WIDTH + defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 3
        )

        continueBtn?.layout(
            defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 3,
            VIEW_WIDTH + defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(
                44
            )
        )

        // Only this last row is preceded by a second TOP_MARGIN gap.
        changeNumber?.layout(
            defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(
                44
            ),
            VIEW_WIDTH + defX,
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN * 2 + VIEW_HEIGHT * 4 + DensityUtils.dpToPx(
                44
            )
        )

        // The bottom of the whole stack. If every dpToPx call returned its argument unchanged,
        // this would be 0 + 5 + 30 + 200 + 44 = 279.
        heightView =
            PARENT_TOP_MARGIN + loteral_space + TOP_MARGIN * 2 + VIEW_HEIGHT * 4 + DensityUtils.dpToPx(
                44
            )


        // The leftover height below the stack is divided by 10 in landscape and 5 otherwise. For h
        // = 2000 and a stack of 1500, that gives 50 or 100. If the stack is taller than h, the
        // result is negative.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (h - heightView) / 10
        } else {
            heightView = (h - heightView) / 5
        }
    }

}
