/*
 * Builds a PIN-entry screen as a FrameLayout that creates its child views in code and places them
 * by hand instead of through layout params. The init block creates eight children and adds them in
 * a fixed order. onMeasure gives each child a fixed dp-based size and takes the parent's offered
 * size for itself. onLayout stacks the children vertically at fixed offsets, centered
 * horizontally, and picks the order and spacing of the lower buttons from the current visibility
 * of timerText, audioPinBtn and sendEmailBtn, so toggling those visibilities only moves views on
 * the next layout pass.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

class EnterPinUI(context: Context) : FrameLayout(context) {
    /**
     * All the view fields are assigned in init, so they are non-null after construction; the code
     * still reaches them through safe calls.
     */
    var titleText: TextView? = null
    var infoText: TextView? = null
    var enterPinCode: EditText? = null
    var timerText: TextView? = null
    var sendEmailBtn: TextView? = null
    var audioPinBtn: TextView? = null
    var changeNumber: TextView?=null
    var manyAtters: TextView?=null
    /**
     * Written only by onLayout: first the bottom edge of the lowest placed view, then a share of
     * the leftover height below it.
     */
    var heightView: Int = 0

    val PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)
    /**
     * Vertical gap between the title and the PIN field; every row below the title is offset by it
     * as well.
     */
    val TORMARGIN = DensityUtils.dpToPx(15)
    val WIGET_WIDTH = DensityUtils.dpToPx(296)
    val WIGET_HEIGHT = DensityUtils.dpToPx(44)
    val TIMER_TEXT_WIDTH_HEIGHT = DensityUtils.dpToPx(40)
    /**
     * Serves several roles: it is the PIN field's width and twice its height, the info text's
     * height, and half of the too-many-attempts text's height.
     */
    val VIEW_HEIGHT = DensityUtils.dpToPx(110)

    /**
     * The creation order is also the addView order and so the drawing order; manyAtters is added
     * last and draws above the PIN and info views it overlaps when visible.
     */
    init {
        createTitle()
        createEnterCodeEditText()
        createInfoNumberText()
        createTimerText()
        createSendEmailBtn()
        createCreatePinAudio()
        createChakNum()
        createToManyAttems()
    }

    fun createTitle() {
        titleText = TextView(context)
        titleText?.id = R.id.tit
        titleText?.text = context.resources.getString(R.string.title_enter_pin)
        titleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        titleText?.textSize = 28F
        // Any text size or color that the style defines replaces the 28sp and black set above,
        // because the appearance is applied after them.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER_HORIZONTAL
        addView(titleText)
    }

    fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode?.id = R.id.pin_code
        enterPinCode?.gravity = Gravity.CENTER
        enterPinCode?.inputType = InputType.TYPE_CLASS_NUMBER
        // The numeric input type and the 4-character length filter together limit the field to at
        // most four digits; longer pasted text is cut to four.
        enterPinCode?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        enterPinCode?.textSize = 24F
        addView(enterPinCode)
    }

    fun createInfoNumberText() {
        infoText = TextView(context)
        infoText?.id = R.id.info_text
        infoText?.gravity = Gravity.CENTER
        infoText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoText?.textSize = 14F
        addView(infoText)
    }

    fun createTimerText() {
        timerText = TextView(context)
        timerText?.id = R.id.timer_text
        timerText?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        timerText?.gravity = Gravity.CENTER
        // Hidden at start; whether it is VISIBLE decides which base row position onLayout uses for
        // the buttons.
        timerText?.visibility = View.GONE
        timerText?.background = ContextCompat.getDrawable(context, R.drawable.circle_timer_bg)
        addView(timerText)
    }

    fun createSendEmailBtn() {
        sendEmailBtn = TextView(context)
        sendEmailBtn?.id = R.id.send_email_btn
        sendEmailBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        sendEmailBtn?.text = context.resources.getString(R.string.email_sign_in)
        sendEmailBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        sendEmailBtn?.textSize = 14F
        sendEmailBtn?.gravity = Gravity.CENTER
        // Hidden at start; its visibility together with audioPinBtn's selects one of the four
        // button arrangements in onLayout.
        sendEmailBtn?.visibility = View.GONE
        addView(sendEmailBtn)
    }

    fun createCreatePinAudio() {
        audioPinBtn = TextView(context)
        audioPinBtn?.id = R.id.send_audio_pin_btn
        audioPinBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        audioPinBtn?.text = context.resources.getString(R.string.verify_number_txt)
        audioPinBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        audioPinBtn?.textSize = 14F
        audioPinBtn?.gravity = Gravity.CENTER
        audioPinBtn?.visibility = View.GONE
        addView(audioPinBtn)
    }


    fun createChakNum(){
        changeNumber = TextView(context)
        changeNumber?.id= R.id.change_number_textview
        changeNumber?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        changeNumber?.textSize=14F
        changeNumber?.text=context.resources.getString(R.string.change_number)
        changeNumber?.gravity = Gravity.CENTER
        addView(changeNumber)
    }

    fun createToManyAttems(){
        manyAtters = TextView(context)
        manyAtters?.id = R.id.to_manyAttemps_textView
        manyAtters?.text = context.resources.getString(R.string.audio_pin_limit_message)
        // Hidden at start; when shown, onLayout places it over the PIN and info area and lets it
        // decide heightView.
        manyAtters?.visibility = View.GONE
        manyAtters?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        manyAtters?.textSize=14F
        manyAtters?.gravity = Gravity.CENTER
        addView(manyAtters)
    }



    /**
     * Uses the spec sizes as they are, whatever the mode, so under wrap_content this view takes
     * the full space offered to it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        titleText?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
        infoText?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        // The width is only an upper bound here, but onLayout still gives the field the full
        // VIEW_HEIGHT width.
        enterPinCode?.measure(View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT / 2, View.MeasureSpec.EXACTLY))
        timerText?.measure(View.MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TIMER_TEXT_WIDTH_HEIGHT, View.MeasureSpec.EXACTLY))
        sendEmailBtn?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
        audioPinBtn?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
        changeNumber?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, View.MeasureSpec.EXACTLY))
        manyAtters?.measure(View.MeasureSpec.makeMeasureSpec(WIGET_WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT*2, View.MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    /**
     * In dp, the title spans 0 to 49, the PIN field 59 to 114, the info text 114 to 224, and the
     * timer 224 to 264, all computed in integer pixels.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        heightView = 0
        val height = bottom-top
        val width = right-left
        // Centers a 296dp-wide row; on a parent narrower than that, the left edge goes negative
        // and the row is clipped on both sides.
        var titLeft = (width - WIGET_WIDTH) / 2

        // The title's bounds are 5dp taller than the height it was measured to.
        titleText?.layout(titLeft,0,titLeft+WIGET_WIDTH,WIGET_HEIGHT+DensityUtils.dpToPx(5))

        var enterPinCodeLeft = (width - VIEW_HEIGHT) / 2
        enterPinCode?.layout(enterPinCodeLeft,WIGET_HEIGHT+TORMARGIN,enterPinCodeLeft+VIEW_HEIGHT,WIGET_HEIGHT+TORMARGIN+VIEW_HEIGHT/2)
        var infoLeft = (width - WIGET_WIDTH) / 2
        infoText?.layout(infoLeft,WIGET_HEIGHT+TORMARGIN+VIEW_HEIGHT/2,infoLeft+WIGET_WIDTH,WIGET_HEIGHT+TORMARGIN+VIEW_HEIGHT*3/2)
        var timerLeft = (width - TIMER_TEXT_WIDTH_HEIGHT) / 2
        timerText?.layout(timerLeft,WIGET_HEIGHT+VIEW_HEIGHT*3/2+TORMARGIN,timerLeft+TIMER_TEXT_WIDTH_HEIGHT,WIGET_HEIGHT+VIEW_HEIGHT*3/2+TORMARGIN+TIMER_TEXT_WIDTH_HEIGHT)

        // y and x are shared by the button blocks below
        val y: Int
        val x: Int
        // With the timer shown, the button rows start below it at 264dp, with changeNumber above
        // audioPinBtn; otherwise they start at 224dp with audioPinBtn first.
        if (timerText!=null && timerText!!.visibility == View.VISIBLE) {
            y = WIGET_HEIGHT+VIEW_HEIGHT*3/2+ TIMER_TEXT_WIDTH_HEIGHT +TORMARGIN
            x = (width - WIGET_WIDTH) / 2
            changeNumber?.layout(x, y,  x + WIGET_WIDTH, y + WIGET_HEIGHT)
            audioPinBtn?.layout(x, y + WIGET_HEIGHT, x+WIGET_WIDTH, y + WIGET_HEIGHT*2)
            heightView = y + WIGET_HEIGHT*2
        } else {
            y = WIGET_HEIGHT+VIEW_HEIGHT*3/2+ TORMARGIN
            x = (width - WIGET_WIDTH) / 2
            audioPinBtn?.layout(x, y, x+WIGET_WIDTH, y+WIGET_HEIGHT)
            changeNumber?.layout(x, y+WIGET_HEIGHT, x+WIGET_WIDTH, y+WIGET_HEIGHT*2)
            heightView = y+WIGET_HEIGHT*2
        }

        // When each button is either VISIBLE or GONE, exactly one of the four blocks below runs
        // and re-lays audioPinBtn and changeNumber, replacing the bounds set above, so the branch
        // above mainly fixes y.
        if (audioPinBtn?.visibility == View.VISIBLE && sendEmailBtn?.visibility == View.VISIBLE) {
            audioPinBtn?.layout(x, y, x+WIGET_WIDTH, y+WIGET_HEIGHT)
            // The three rows are separated by 5dp gaps, which is why changeNumber's offset is
            // 10dp.
            sendEmailBtn?.layout(x, y + WIGET_HEIGHT + DensityUtils.dpToPx(5), x + WIGET_WIDTH, y + WIGET_HEIGHT * 2 + DensityUtils.dpToPx(5))
            changeNumber?.layout(x, y + WIGET_HEIGHT*2 + DensityUtils.dpToPx(10), x + WIGET_WIDTH, y + WIGET_HEIGHT * 3 + DensityUtils.dpToPx(10))
            heightView = y + WIGET_HEIGHT * 2
        }

        // With only the audio button shown, changeNumber sits 5dp below it.
        if (audioPinBtn?.visibility == View.VISIBLE && sendEmailBtn?.visibility == View.GONE) {
            audioPinBtn?.layout(x, y, x+WIGET_WIDTH, y+WIGET_HEIGHT)
            changeNumber?.layout(x,y+WIGET_HEIGHT+DensityUtils.dpToPx(5), x+WIGET_WIDTH, y+WIGET_HEIGHT*2+DensityUtils.dpToPx(5))
            heightView = y + WIGET_HEIGHT*2+DensityUtils.dpToPx(5)
        }

        // With only the email button shown, it takes the first row and changeNumber follows 5dp
        // below.
        if (audioPinBtn?.visibility == View.GONE && sendEmailBtn?.visibility == View.VISIBLE) {
            sendEmailBtn?.layout(x, y, x+WIGET_WIDTH, y+WIGET_HEIGHT)
            changeNumber?.layout(x,y+WIGET_HEIGHT+DensityUtils.dpToPx(5), x+WIGET_WIDTH, y+WIGET_HEIGHT*2+DensityUtils.dpToPx(5))
            heightView = y+WIGET_HEIGHT*2+DensityUtils.dpToPx(5)
        }

        // With neither button shown, changeNumber moves up into the first row.
        if (audioPinBtn?.visibility == View.GONE && sendEmailBtn?.visibility == View.GONE) {
            changeNumber?.layout(x, y, x + WIGET_WIDTH, y + WIGET_HEIGHT)
            heightView = y + WIGET_HEIGHT
        }

        // Placed from 70dp to 290dp in dp terms, over the PIN field and info text; its bottom
        // replaces whatever heightView the button blocks set.
        if (manyAtters?.visibility == View.VISIBLE) {
            val x = (width - WIGET_WIDTH) / 2
            manyAtters!!.layout(x, TORMARGIN+VIEW_HEIGHT/2, x + WIGET_WIDTH, TORMARGIN+VIEW_HEIGHT/2+VIEW_HEIGHT*2)
            heightView = TORMARGIN+VIEW_HEIGHT/2+VIEW_HEIGHT*2
        }

        // Turn the content height into a share of the remaining vertical space
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // For example, with a height of 1000px and content ending at 600px, landscape gives
            // 400 / 8 = 50 and portrait gives 400 / 5 = 80. The result is negative when the
            // content runs past the bottom edge.
            heightView = (height-heightView) / 8
        }else{
            heightView = (height-heightView) / 5
        }
    }
}
