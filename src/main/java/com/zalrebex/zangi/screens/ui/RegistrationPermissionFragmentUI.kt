/*
 * Lays out a permission prompt in code: a title, an image, a description and a continue button,
 * stacked top to bottom and centered horizontally in a FrameLayout. The constructor builds and
 * adds the four views. onMeasure gives each one a fixed size from the dp constants, and onLayout
 * places them from the top edge using the same constants. After each layout pass, heightView holds
 * half of the vertical space left below the stack.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class RegistrationPermissionFragmentUI : FrameLayout {
    var titleTextView : TextView? = null
    var imageView : ImageView? = null
    var permissionDesc : TextView? = null
    var continueBtn : TextView? = null
    /**
     * Offset of the whole stack from the top; it is zero, so the title starts at the top edge.
     */
    val PARENT_TOP_MARGIN = DensityUtils.dpToPx(0)
    /**
     * Shared width of the title, description and button; each is centered by (width -
     * VIEW_WIDTH)/2, which goes negative if the view is narrower than 296dp, and then the views
     * are clipped on both sides.
     */
    val VIEW_WIDTH = DensityUtils.dpToPx(296)
    /**
     * Base row height: the title is measured at one row and the description at two.
     */
    val VIEW_HEIGHT = DensityUtils.dpToPx(50)
    val TOP_MARGIN = DensityUtils.dpToPx(15)
    val IMAGE_SIZE = DensityUtils.dpToPx(150)
    /**
     * Set only in onLayout, so it holds a meaningful value only after a layout pass.
     */
    var heightView = 0
    constructor(context: Context) : super(context){
        createTitleTextView()
        createImageView()
        createPermissionDesc()
        createContinueBtn()
    }

    fun createTitleTextView() {

        titleTextView = TextView(context).apply{
            id = R.id.header_tv
            text = context.resources.getString(R.string.permission_contact_title)
            textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
            textSize = 28f
            gravity = Gravity.CENTER
            // Applied after the color and size lines, so any attribute that the style defines
            // replaces those values.
            TextViewCompat.setTextAppearance(this, R.style.registrationTitleStyle)
        }


        this.addView(titleTextView)
    }

    fun createImageView(){
        imageView = ImageView(context).apply {
            // No drawable is assigned here, so the image draws nothing until one is set.
            id = R.id.permission_image
        }
        this.addView(imageView)
    }

    fun createPermissionDesc(){
        permissionDesc = TextView(context).apply{
            id = R.id.permission_desc
            text = context.resources.getString(R.string.permission_contact)
            textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
            textSize = 14f
            gravity = Gravity.CENTER
        }
        this.addView(permissionDesc)
    }

    fun createContinueBtn() {
        continueBtn = TextView(context).apply{
            id = R.id.continue_btn
            text = context.resources.getString(R.string.continue_txt)
            textColor = ContextCompat.getColor(context, R.color.color_white)
            textSize = 14f
            backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
            gravity = Gravity.CENTER
        }
        this.addView(continueBtn)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        titleTextView?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }

        imageView?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }

        permissionDesc?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY)
            // Two rows tall, matching the slot that onLayout gives the description.
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT * 2, View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }

        continueBtn?.let {
            val widthMeasure = View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY)
            val heightMeasure = View.MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(44), View.MeasureSpec.EXACTLY)
            it.measure(widthMeasure, heightMeasure)
        }
        // The children get fixed sizes whatever the parent allows, so content that is too long for
        // its box is cut off.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var height = bottom - top
        var width = right - left
        heightView = 0
        var titleLeft = (width - VIEW_WIDTH) / 2
        // The title slot is VIEW_HEIGHT plus 30dp tall, and the image starts at its bottom.
        titleTextView?.layout(titleLeft, PARENT_TOP_MARGIN , titleLeft +  VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT + DensityUtils.dpToPx(30))

        var imageLeft = (width - IMAGE_SIZE ) / 2
        // Each slot's top equals the previous slot's bottom, so the four views stack with no gaps.
        imageView?.layout(imageLeft,  PARENT_TOP_MARGIN + VIEW_HEIGHT + DensityUtils.dpToPx(30), imageLeft + IMAGE_SIZE , PARENT_TOP_MARGIN + VIEW_HEIGHT  +  IMAGE_SIZE + DensityUtils.dpToPx(30))
        var descLeft = (width - VIEW_WIDTH) / 2
        permissionDesc?.layout(descLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT + IMAGE_SIZE + DensityUtils.dpToPx(30), descLeft +  VIEW_WIDTH, PARENT_TOP_MARGIN + VIEW_HEIGHT * 3 + IMAGE_SIZE + DensityUtils.dpToPx(30))
        continueBtn?.layout(descLeft, PARENT_TOP_MARGIN + VIEW_HEIGHT * 3 + IMAGE_SIZE + DensityUtils.dpToPx(30), descLeft +  VIEW_WIDTH, (PARENT_TOP_MARGIN + VIEW_HEIGHT * 3 + IMAGE_SIZE  + DensityUtils.dpToPx(30))  + DensityUtils.dpToPx(44))
        // Total stack height is three rows plus the image plus 30dp and 44dp, about 374dp. In a
        // view 600dp tall, heightView ends near (600 - 374) / 2 = 113dp.
        heightView = PARENT_TOP_MARGIN + VIEW_HEIGHT * 3 + IMAGE_SIZE  + DensityUtils.dpToPx(30) + DensityUtils.dpToPx(44)
        heightView = (height - heightView)/2
    }
}
