/*
 * Builds a password-creation form in code as a FrameLayout: a title, a password field, a
 * confirmation field, a message text and a continue button. Each child is created and added in
 * init, in that order. onMeasure gives every child a fixed dp size. onLayout stacks the children
 * in one horizontally centred column of VIEW_WIDTH from the top, then sets heightView from the
 * vertical space the stack leaves over.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

class CreatePasswordScreenUI (context: Context) : FrameLayout(context) {
    /**
     * All the sizes below go through DensityUtils.dpToPx, so the layout arithmetic in onMeasure
     * and onLayout is in pixels.
     */
    val PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)
    /**
     * Every child gets this width, and onLayout centres the column by it.
     */
    val VIEW_WIDTH = DensityUtils.dpToPx(296)
    /**
     * Height of the title and of each password field, and the unit onLayout uses to step down the
     * column.
     */
    val VIEW_HEIGHT = DensityUtils.dpToPx(50)
    val TOP_MARGIN = DensityUtils.dpToPx(15)
    /**
     * Holds the result of onLayout. It is reset and recomputed on each layout pass, so it follows
     * the current height and orientation.
     */
    public var heightView:Int = 0
    public var titleText:TextView? = null
    public var passwordEditText:EditText? = null
    public var confirmPassword:EditText? = null
    public var passwordNotCorrect:TextView? = null
    public var continueBtn:TextView? = null



    init {
        createTitle()
        createPasswordEditText()
        createConfirmPasswordEditText()
        createForgotPassword()
        createContinueBtn()
    }

    fun createTitle() {

        titleText = TextView(context)
        titleText?.setText(context.getResources().getString(R.string.set_password))
        titleText?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
        titleText?.setTextSize(COMPLEX_UNIT_SP, 24f)
        titleText?.setGravity(Gravity.CENTER)
        // setTextAppearance is applied after the explicit colour and size. Any text colour or size
        // defined in registrationTitleStyle therefore replaces the values set just above.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        this.addView(titleText)

    }


    fun createPasswordEditText() {
        passwordEditText = EditText(context)
        passwordEditText?.id = R.id.password_edit_text
        passwordEditText?.setHint(context.getResources().getString(R.string.enter_your_password))
        // The web-password variation masks the typed characters.
        passwordEditText?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
        // NEXT moves the keyboard from this field to the confirmation field. The confirmation
        // field uses DONE to end input.
        passwordEditText?.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        passwordEditText?.setMaxLines(1)
        passwordEditText?.setTextSize(COMPLEX_UNIT_SP, 18f)
        // Together with setMaxLines(1), long input is cut off with an ellipsis at the end instead
        // of wrapping.
        passwordEditText?.ellipsize = TextUtils.TruncateAt.END
        passwordEditText?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
        passwordEditText?.setHintTextColor(ContextCompat.getColor(getContext(), R.color.reg_edit_text_hint_color))
        passwordEditText?.gravity = Gravity.CENTER

        this.addView(passwordEditText)

    }


    fun createConfirmPasswordEditText() {

        confirmPassword = EditText(context)
        confirmPassword?.id = R.id.password_confirm_edit_text
        confirmPassword?.setHint(context.getResources().getString(R.string.confirm_password_text_fild))
        confirmPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
        confirmPassword?.setImeOptions(EditorInfo.IME_ACTION_DONE)
        confirmPassword?.setMaxLines(1)
        confirmPassword?.setTextSize(COMPLEX_UNIT_SP, 18f)
        confirmPassword?.ellipsize = TextUtils.TruncateAt.END
        confirmPassword?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black_text_color))
        confirmPassword?.setHintTextColor(ContextCompat.getColor(getContext(), R.color.reg_edit_text_hint_color))
        confirmPassword?.gravity = Gravity.CENTER

        this.addView(confirmPassword)

    }

    fun createForgotPassword() {


        passwordNotCorrect = TextView(context)
        passwordNotCorrect?.gravity = Gravity.CENTER
        passwordNotCorrect?.setText(context.getResources().getString(R.string.password_not_correct))
        passwordNotCorrect?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black))
        this.addView(passwordNotCorrect)

    }


    fun createContinueBtn() {

        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.setText(context.getResources().getString(R.string.continue_txt))
        continueBtn?.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white))
        continueBtn?.setTextSize(COMPLEX_UNIT_SP, 14f)
        continueBtn?.background = ContextCompat.getDrawable(getContext(), R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = (Gravity.CENTER)
        // The button starts disabled, and nothing in this class enables it.
        continueBtn?.isEnabled = false

        this.addView(continueBtn)

    }




    /**
     * Each child is measured at a fixed size whatever the incoming specs allow, so the form keeps
     * the same dp dimensions on every screen.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val contextWidth: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        val contextHeight: Int = View.MeasureSpec.getSize(heightMeasureSpec)
        titleText?.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )

        passwordEditText?.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )

        confirmPassword?.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
        )
        passwordNotCorrect?.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(50), View.MeasureSpec.EXACTLY)
        )
        continueBtn?.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(44), View.MeasureSpec.EXACTLY)
        )

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }



    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {



        heightView = 0

        val height = bottom - top
        val width = right - left
        val heightHint = DensityUtils.dpToPx(5)
        // Centres the column horizontally. For example, on a 1080 px wide view at density 3,
        // VIEW_WIDTH is 888 px and the left edge is 96 px. A view narrower than VIEW_WIDTH gives a
        // negative left edge.
        var leftRect = (width - VIEW_WIDTH) / 2
        var topRect = PARENT_TOP_MARGIN
        var rightRect = leftRect + VIEW_WIDTH
        var bottomRect = topRect + VIEW_HEIGHT * 2 + heightHint
        titleText?.layout(leftRect, topRect, rightRect, bottomRect)


        leftRect = (width - VIEW_WIDTH) / 2
        topRect = PARENT_TOP_MARGIN
        rightRect = leftRect + VIEW_WIDTH
        bottomRect = topRect + VIEW_HEIGHT * 2 + heightHint + TOP_MARGIN
        // Taking dp as pixels, the password field spans 70 to 120 (50 + 5 + 15 down, 50 tall).
        passwordEditText?.layout(leftRect, topRect + VIEW_HEIGHT + heightHint + TOP_MARGIN, rightRect, bottomRect)

        // Confirmation field: 120 to 170 in dp terms, directly under the password field.
        confirmPassword?.layout(leftRect, topRect + heightHint + TOP_MARGIN + VIEW_HEIGHT * 2, rightRect, topRect + heightHint + TOP_MARGIN + VIEW_HEIGHT * 3)

        // Message band: 170 to 220 in dp terms.
        passwordNotCorrect?.layout(leftRect, topRect + heightHint + TOP_MARGIN + VIEW_HEIGHT * 3, rightRect, topRect + heightHint + TOP_MARGIN + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(50))

        // The button sits one more TOP_MARGIN below the message, at 235 to 279 in dp terms.
        continueBtn?.layout(leftRect, topRect + heightHint + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(50), rightRect, topRect + heightHint + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(50) + DensityUtils.dpToPx(44))

        // This is the bottom edge of the continue button, the lowest child: 0 + 5 + 30 + 150 + 50
        // + 44 = 279 in dp terms.
        heightView = PARENT_TOP_MARGIN + heightHint + TOP_MARGIN * 2 + VIEW_HEIGHT * 3 + DensityUtils.dpToPx(50) + DensityUtils.dpToPx(44)

        // heightView ends up as a share of the free vertical space left below the content
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example in dp terms: a 400-high landscape view gives (400 - 279) / 10 = 12 after
            // integer division. If the view is shorter than the stack, the result is negative.
            heightView = (height - heightView) / 10
        } else {
            // Example in dp terms: an 800-high portrait view gives (800 - 279) / 7 = 74 after
            // integer division.
            heightView = (height - heightView) / 7
        }


    }
}
