/*
 * Builds a profile-entry screen entirely in code as a FrameLayout whose children are created in
 * the constructor, given fixed density-scaled sizes in onMeasure, and positioned by hand in
 * onLayout. The layout is a column centered horizontally: a title, then an avatar with an
 * add-photo label drawn over it beside the first and last name fields, then a description line and
 * a button. A progress bar starts hidden and sits at the center of the view. Each onLayout pass
 * also stores a fraction of the unused height in heightView, which other code can read.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class AddProfileUi(context: Context) : FrameLayout(context) {
    /**
     * Pixel sizes are computed once per instance through DensityUtils.dpToPx. VIEW_WIDTH, at 296
     * dp, is the column width shared by the title, the description and the button, and onLayout
     * centers the column horizontally with it.
     */
    val PROGRESS_WIDTH_HEIGHT = DensityUtils.dpToPx(50)
    /**
     * At 0 dp, the whole stack starts at the view's top edge.
     */
    val PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)
    val TOP_MARGIN = DensityUtils.dpToPx(10)
    /**
     * Height of the block that holds both name fields. Each field gets half of it, 40 dp. onLayout
     * also reuses it as the width of the avatar slot to the left of the fields.
     */
    val EDIT_TEXT_CONTENER_HEIGHT = DensityUtils.dpToPx(80)
    val IMAGE_HEIGHT = DensityUtils.dpToPx(60)
    val EDIT_TEXT_WIDTH = DensityUtils.dpToPx(218)
    val VIEW_WIDTH = DensityUtils.dpToPx(296)
    val DESC_HEIGHT = DensityUtils.dpToPx(50)

    /**
     * Stays 0 until the first onLayout pass. Each later pass recomputes it from the current height
     * and orientation.
     */
    var heightView = 0;
    /**
     * All child references are nullable but are assigned in init, so they are non-null once
     * construction finishes.
     */
    var progress: ProgressBar? = null
    var iconImage: ImageView? = null
    var titleText: TextView? = null
    var editFirstName: EditText? = null
    var editLastName: EditText? = null
    var profileDescText: TextView? = null
    var continueBtn: TextView? = null
    var editPhoto: TextView? = null

    fun createProgressBar() {
        progress = ProgressBar(context)
        progress?.id = R.id.progress_bar_rel
        progress?.backgroundColor = ContextCompat.getColor(context, R.color.background_color)
        // GONE keeps the bar from drawing. onMeasure and onLayout still size it and center it.
        progress?.visibility = View.GONE;
        addView(progress)
    }

    fun createTitleText() {
        titleText = TextView(context)
        titleText?.text = context.resources.getString(R.string.your_profile)
        titleText?.textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
        // The style is applied after textColor, so any color in that style replaces the one set
        // above. The 28 size set below comes later and wins over a size from the style.
        TextViewCompat.setTextAppearance(titleText!!, R.style.registrationTitleStyle)
        titleText?.gravity = Gravity.CENTER
        titleText?.textSize = 28f
        addView(titleText)
    }

    fun createIconImage() {
        iconImage = ImageView(context)
        iconImage?.id = R.id.account_icon_id
        iconImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        iconImage?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        addView(iconImage)
    }

    /**
     * The label gets the same rectangle as iconImage in onLayout. Because it is added later, the
     * FrameLayout draws it on top of the avatar.
     */
    fun createEditPhoto() {
        editPhoto = TextView(context)
        editPhoto?.id = R.id.edit_photo
        editPhoto?.text = context.resources.getText(R.string.add_button)
        editPhoto?.background = ContextCompat.getDrawable(context, R.drawable.circle_colored_bg)
        editPhoto?.textColor = ContextCompat.getColor(context, R.color.color_white)
        editPhoto?.typeface = Typeface.DEFAULT_BOLD
        editPhoto?.gravity = Gravity.CENTER
        addView(editPhoto)
    }

    fun createEditFirstName() {
        editFirstName = EditText(context)
        editFirstName?.id = R.id.edit_first_name
        editFirstName?.hint = context.resources.getString(R.string.first_name)
        editFirstName?.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        editFirstName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editFirstName?.textSize = 16f
        editFirstName?.maxLines = 1
        editFirstName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editFirstName?.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        // LengthFilter limits the field to 30 characters. Typed or pasted text beyond that is cut
        // off.
        var length = 30
        editFirstName?.filters = arrayOf(InputFilter.LengthFilter(length))
        addView(editFirstName)
    }

    fun createEditLastName() {
        editLastName = EditText(context)
        editLastName?.id = R.id.edit_last_name
        editLastName?.hint = context.resources.getString(R.string.last_name)
        editLastName?.textColor = ContextCompat.getColor(context, R.color.app_gray_1)
        editLastName?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        editLastName?.textSize = 16f
        editLastName?.maxLines = 1
        editLastName?.imeOptions = EditorInfo.IME_ACTION_NEXT
        editLastName?.inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
        var length = 30
        editLastName?.filters = arrayOf(InputFilter.LengthFilter(length))
        addView(editLastName)
    }

    fun crretaeProfileDescText() {
        profileDescText = TextView(context)
        profileDescText?.id = R.id.profile_desc_text

        profileDescText?.text = context.resources.getString(R.string.edit_profile)
        profileDescText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        profileDescText?.textSize = 14f
        profileDescText?.gravity = Gravity.CENTER
        addView(profileDescText)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context)
        continueBtn?.id = R.id.continue_btn
        continueBtn?.text = context.resources.getString(R.string.skip)
        continueBtn?.textColor = ContextCompat.getColor(context, R.color.color_white)
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX so it is not scaled a
        // second time. 0f is used only if the lookup chain yields null.
        var continueBtnTextSize = context?.resources?.getDimensionPixelOffset(R.dimen.registration_ui_buttons_text_size)?.toFloat() ?: 0f
        continueBtn?.setTextSize(TypedValue.COMPLEX_UNIT_PX, continueBtnTextSize)
        continueBtn?.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        continueBtn?.gravity = Gravity.CENTER
        addView(continueBtn)
    }

    /**
     * Property initializers above run before this block, so the size constants already exist. The
     * call order sets addView order, which sets drawing order: editPhoto ends up above iconImage.
     */
    init {
        createProgressBar()
        createTitleText()
        createIconImage()
        createEditPhoto()
        createEditFirstName()
        createEditLastName()
        crretaeProfileDescText()
        createContinueBtn()

    }

    /**
     * Every child gets fixed EXACTLY or AT_MOST specs built from the constants, whatever size the
     * parent offers. The layout therefore does not shrink on small screens.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        progress?.measure(MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(PROGRESS_WIDTH_HEIGHT, MeasureSpec.EXACTLY))
        titleText?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY))
        // The width is only capped at 60 dp, so the image may come out narrower depending on its
        // drawable. The height is always exactly 60 dp.
        iconImage?.measure(MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec( IMAGE_HEIGHT, MeasureSpec.EXACTLY))
        editPhoto?.measure(MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.EXACTLY))

        editFirstName?.measure(MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, MeasureSpec.EXACTLY))
        editLastName?.measure(MeasureSpec.makeMeasureSpec(EDIT_TEXT_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(EDIT_TEXT_CONTENER_HEIGHT / 2, MeasureSpec.EXACTLY))
        profileDescText?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DESC_HEIGHT, MeasureSpec.EXACTLY))
        continueBtn?.measure(MeasureSpec.makeMeasureSpec(VIEW_WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(44), MeasureSpec.EXACTLY))
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }


    /**
     * super.onLayout first places the children with FrameLayout rules, and the explicit layout
     * calls below then override those positions. Example at one pixel per dp with a 360 by 640
     * view: the column starts at x = 32. The title spans y 0 to 55, the avatar 75 to 135 at x 32
     * to 92, and the fields x 114 to 332 at y 65 to 105 and 105 to 145. The description spans 155
     * to 205 and the button 215 to 259.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val viewHeight = bottom - top
        val viewWidth = right - left
        val smallMargin = DensityUtils.dpToPx(5)
        // The progress bar is centered both ways, for example (360 − 50) / 2 = 155 on a 360 px
        // wide view.
        val progressHorizontalCenter = (viewWidth - PROGRESS_WIDTH_HEIGHT) / 2
        val progressVerticalCenter = (viewHeight - PROGRESS_WIDTH_HEIGHT) / 2
        progress?.layout(progressHorizontalCenter, progressVerticalCenter, PROGRESS_WIDTH_HEIGHT + progressHorizontalCenter, PROGRESS_WIDTH_HEIGHT + progressVerticalCenter)

        val leftTitle = (viewWidth - VIEW_WIDTH) / 2
        val topTitle = PARENT_TOP_MARGIN
        val rightTitle = VIEW_WIDTH + leftTitle
        // smallMargin adds 5 dp below the 50 dp title. Every offset further down repeats this sum.
        val bottomTitle = DESC_HEIGHT + topTitle + smallMargin
        titleText?.layout(leftTitle, topTitle, rightTitle, bottomTitle)

        val leftContainer = (viewWidth - VIEW_WIDTH) / 2

        // The name is used as it stands, but the value is a vertical inset: it centers the 60 dp
        // image inside the 80 dp name block, (80 − 60) / 2 = 10 dp.
        val leftCenterImage = (EDIT_TEXT_CONTENER_HEIGHT - IMAGE_HEIGHT) / 2
        val topCenterImage = PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN + leftCenterImage
        val rightCenterImage = leftContainer + IMAGE_HEIGHT
        val bottomCenterImage = PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN + leftCenterImage + IMAGE_HEIGHT
        iconImage?.layout(leftContainer, topCenterImage, rightCenterImage, bottomCenterImage)
        editPhoto?.layout(leftContainer, topCenterImage, rightCenterImage, bottomCenterImage)

        // The fields start after an 80 dp slot for the avatar plus a 2 dp gap, so they never
        // overlap the 60 dp image.
        val leftEdit=leftContainer+EDIT_TEXT_CONTENER_HEIGHT+DensityUtils.dpToPx(2)
        val topEditFirst=PARENT_TOP_MARGIN+ DESC_HEIGHT+smallMargin+TOP_MARGIN
        val rightEditFirst=leftEdit+EDIT_TEXT_WIDTH
        val bottomEditFirst=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT/2
        editFirstName?.layout(leftEdit,topEditFirst,rightEditFirst,bottomEditFirst)

        val leftEditLast=leftContainer+EDIT_TEXT_CONTENER_HEIGHT+DensityUtils.dpToPx(2)
        val topEditLast=DESC_HEIGHT+smallMargin+TOP_MARGIN + EDIT_TEXT_CONTENER_HEIGHT/2
        val rightEditLast=(EDIT_TEXT_WIDTH+leftEditLast)
        val bottomEditLast=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT
        editLastName?.layout(leftEditLast,topEditLast,rightEditLast,bottomEditLast)

        val leftProfileDesc=(viewWidth-VIEW_WIDTH)/2
        val topProfileTextDec=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT+TOP_MARGIN
        val rightProfileTextDec=VIEW_WIDTH+leftProfileDesc
        // The bottom lies 50 dp below the end of the name block and the top 10 dp below it, which
        // leaves the description 40 dp of its 50 dp measured height.
        val bottomProfileTextDec=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT +DESC_HEIGHT+DensityUtils.dpToPx(10)
        profileDescText?.layout(leftProfileDesc, topProfileTextDec, rightProfileTextDec, bottomProfileTextDec)

        val leftBtn=(viewWidth-VIEW_WIDTH)/2
        val topBtn=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT +DESC_HEIGHT+DensityUtils.dpToPx(10)
        val rightBtn=VIEW_WIDTH+leftBtn
        val bottomBtn=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT +DESC_HEIGHT+DensityUtils.dpToPx(10)+TOP_MARGIN+DensityUtils.dpToPx(44)
        // Adding TOP_MARGIN to topBtn leaves a 10 dp gap under the description. The span from top
        // to bottom stays 44 dp, matching the measured height.
        continueBtn?.layout(leftBtn,topBtn+TOP_MARGIN,rightBtn,bottomBtn)

        // Share of the vertical space left over below the content
        heightView=PARENT_TOP_MARGIN + DESC_HEIGHT + smallMargin + TOP_MARGIN+EDIT_TEXT_CONTENER_HEIGHT +DESC_HEIGHT+DensityUtils.dpToPx(10)+TOP_MARGIN+DensityUtils.dpToPx(44)
        // Landscape keeps a tenth of the leftover height and portrait a fifth. In the 640 px
        // portrait example that is (640 − 259) / 5 = 76. Integer division truncates, and the
        // result is negative when the view is shorter than the content.
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            heightView = (viewHeight - heightView) / 10
        }else{
            heightView = (viewHeight - heightView) / 5
        }


    }

}
