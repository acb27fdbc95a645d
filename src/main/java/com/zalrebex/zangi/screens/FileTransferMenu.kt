/*
 * Builds a single row of image buttons with a thin gray separator line, and reports taps as
 * FileTransferMenuAction values. The init block creates and adds every child once, so the lateinit
 * fields are set before any measure or layout pass. onMeasure gives each button a fixed square and
 * the row a fixed height. onLayout then places the children in fixed slots, either rightward from
 * the left edge or leftward from the right edge, depending on isRtl and isLeftHanded. Clicks go to
 * a delegate held through a WeakReference, so a tap does nothing when no delegate is set or it has
 * been collected.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.util.AppConstants
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import java.lang.ref.WeakReference

/**
 * Only the combination isRtl false and isLeftHanded false gives the left-to-right order; any other
 * combination mirrors it. Both are plain vars, so changing one has no visible effect until the
 * next onLayout runs.
 */
class FileTransferMenu(context: Context, var isRtl: Boolean, var isLeftHanded: Boolean) : FrameLayout(context) {
    private lateinit var takePhotoBtn: SimpleImageView
    private lateinit var locationOpenBtn: SimpleImageView
    private lateinit var filesOpenBtn: SimpleImageView
    /**
     * Stays null when the contacts button is not created, and every later use goes through ?. or
     * after a null check for that reason.
     */
    private var contactsOpenBtn: SimpleImageView? = null
    /** The chat's photo panel (its gallery). */
    private lateinit var galleryOpenBtn: SimpleImageView
    /** The phone's music list. */
    private lateinit var audioOpenBtn: SimpleImageView
    private lateinit var seperatorLine: View

    /**
     * The row's measured height; buttons are 24 high, so in onLayout they sit centred with equal
     * gaps above and below.
     */
    val GENERAL_LAYOUT_HEIGHT = DensityUtils.dpToPx(40)
    val BUTTON_SIZE = DensityUtils.dpToPx(24)
    /**
     * Starts at 36 but isLeft overwrites it with width minus 50 on each right-to-left layout,
     * after which it no longer holds its initial value.
     */
    var MARGIN_LEFT: Int = DensityUtils.dpToPx(36)
    val MARGIN_LEFT_ICON = DensityUtils.dpToPx(30)
    val MARGIN_LEFT_LINE = DensityUtils.dpToPx(6)

    /**
     * Child order in the view follows these calls: separator first, contacts last when present.
     */
    init {
            id = R.id.menu_btn_container

            backgroundColor = ContextCompat.getColor(context, R.color.color_white)
            createSeperatorLine()
            createTakePhotoBtn()
            createLocationOpenBtn()
            createFilesOpenBtn()
            createGalleryOpenBtn()
            createAudioOpenBtn()
            // Only when this flag is true at construction time does the contacts button exist;
            // flipping it later adds or removes nothing.
            if (AppConstants.isSwipeToReplyEnabled) {
                createContactsOpenBtn()
            }
    }

     /**
      * A 1 by 24 vertical bar in the same vertical band as the buttons, set near the leading edge
      * by the layout code.
      */
     fun createSeperatorLine() {
        seperatorLine = View(context)

        seperatorLine.backgroundColor = ContextCompat.getColor(context, R.color.color_gray)
        addView(seperatorLine)
    }

    private fun createTakePhotoBtn() {
        takePhotoBtn = SimpleImageView(context)

        takePhotoBtn.id = R.id.take_photo_btn
        takePhotoBtn.imageResource = R.drawable.conversation_camera

        // The listener looks up the delegate at tap time, so a delegate set after construction
        // still receives clicks.
        takePhotoBtn.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.TAKE_PHOTO) }

        addView(takePhotoBtn)
    }

    private fun createLocationOpenBtn() {
        locationOpenBtn = SimpleImageView(context)

        locationOpenBtn.id = R.id.location_btn
        locationOpenBtn.imageResource = R.drawable.conversation_location

        locationOpenBtn.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.LOCATION) }

        addView(locationOpenBtn)
    }

    private fun createFilesOpenBtn() {
        filesOpenBtn = SimpleImageView(context)

        filesOpenBtn.id = R.id.transfer_functional
        filesOpenBtn.imageResource = R.drawable.conversation_tab_tiuter_unselected
        filesOpenBtn.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.FILES) }

        addView(filesOpenBtn)
    }

    private fun createGalleryOpenBtn() {
        galleryOpenBtn = SimpleImageView(context)
        galleryOpenBtn.id = R.id.gallery_btn
        galleryOpenBtn.imageResource = R.drawable.conversation_gallery
        galleryOpenBtn.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.GALLERY) }
        addView(galleryOpenBtn)
    }

    private fun createAudioOpenBtn() {
        audioOpenBtn = SimpleImageView(context)
        audioOpenBtn.id = R.id.audio_btn
        audioOpenBtn.imageResource = R.drawable.conversation_audio
        audioOpenBtn.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.AUDIO) }
        addView(audioOpenBtn)
    }

    private fun createContactsOpenBtn() {
        contactsOpenBtn = SimpleImageView(context)

        // The !! calls cannot fail here because the field was assigned on the line above and
        // nothing runs in between.
        contactsOpenBtn!!.id = R.id.contact_btn
        contactsOpenBtn!!.imageResource = R.drawable.conversation_contact
        contactsOpenBtn!!.setOnClickListener { delegate?.get()?.onFileTransferMenuButtonClick(FileTransferMenuAction.CONTACTS) }

        addView(contactsOpenBtn)
    }

    /**
     * Takes the width spec's size whatever its mode and ignores heightMeasureSpec entirely, so the
     * row always reports the fixed height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)

        val width = parentWidth
        val height = GENERAL_LAYOUT_HEIGHT

        // The separator is measured 1 wide and as tall as a button, so it lines up with the icons
        // vertically.
        seperatorLine.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        takePhotoBtn.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        locationOpenBtn.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        filesOpenBtn.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        // Skipped when contacts is absent; the other children are measured unconditionally.
        contactsOpenBtn?.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        galleryOpenBtn.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))
        audioOpenBtn.measure(MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(BUTTON_SIZE, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Picks one of the two mirrored placements; both compute the same vertical offset and the
        // same slot spacing.
        if (!isRtl && !isLeftHanded) {
            isRight(changed, left, top, right, bottom)
        } else {
            isLeft(changed, left, top, right, bottom)
        }
    }

    /**
     * Slot i (0 to 5) starts at MARGIN_LEFT plus i times (button width plus MARGIN_LEFT_ICON).
     * With the dp values 36, 24 and 30, the slots start at 36, 90, 144, 198, 252 and 306, so the
     * audio icon ends at 330.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int){

        val height = bottom - top
        // Centres the buttons vertically: with a height of 40 and buttons of 24, shiftH is (40 -
        // 24) / 2 = 8.
        val shiftH = (height - BUTTON_SIZE) / 2
        val layoutY = shiftH

        val photoBtnX = MARGIN_LEFT
        val photoBtnY = layoutY
        takePhotoBtn.layout(photoBtnX, photoBtnY,
                photoBtnX + takePhotoBtn.measuredWidth,
                photoBtnY + takePhotoBtn.measuredHeight)


        val locationBtnX = photoBtnX + takePhotoBtn.measuredWidth + MARGIN_LEFT_ICON
        val locationBtnY = layoutY
        locationOpenBtn.layout(locationBtnX, locationBtnY, locationBtnX + locationOpenBtn.measuredWidth, locationBtnY + locationOpenBtn.measuredHeight)

        val filesBtnX = photoBtnX + takePhotoBtn.measuredWidth * 2 + MARGIN_LEFT_ICON * 2
        val filesBtnY = layoutY
        filesOpenBtn.layout(filesBtnX, filesBtnY,
                filesBtnX + filesOpenBtn.measuredWidth,
                filesBtnY + filesOpenBtn.measuredHeight)

        // Slot 3 is always reserved here, so when contacts is absent the gallery keeps its
        // fifth-slot position and a gap remains between files and gallery.
        val contactsBtnX = photoBtnX + takePhotoBtn.measuredWidth * 3 + MARGIN_LEFT_ICON * 3
        val contactsBtnY = layoutY

        // With ?. the arguments are evaluated only when contactsOpenBtn is non-null, so the !!
        // inside them is never reached for a missing button.
        contactsOpenBtn?.layout(
                contactsBtnX, contactsBtnY,
                contactsBtnX + contactsOpenBtn!!.measuredWidth,
                contactsBtnY + contactsOpenBtn!!.measuredHeight
        )

        // the gallery follows in the fifth place, the music list in the sixth
        val galleryBtnX = photoBtnX + takePhotoBtn.measuredWidth * 4 + MARGIN_LEFT_ICON * 4
        galleryOpenBtn.layout(galleryBtnX, layoutY, galleryBtnX + galleryOpenBtn.measuredWidth, layoutY + galleryOpenBtn.measuredHeight)
        // Spaced one slot after the gallery, which gives the same x as slot 5 counted from the
        // photo button.
        val audioBtnX = galleryBtnX + takePhotoBtn.measuredWidth + MARGIN_LEFT_ICON
        audioOpenBtn.layout(audioBtnX, layoutY, audioBtnX + audioOpenBtn.measuredWidth, layoutY + audioOpenBtn.measuredHeight)

        // The separator sits 6 from the left edge, before the first button at 36, so it is not
        // overlapped by any icon.
        val seperatorLineX = MARGIN_LEFT_LINE
        val seperatorLineY = shiftH
        seperatorLine.layout(seperatorLineX, seperatorLineY, seperatorLineX + seperatorLine.measuredWidth, seperatorLineY + seperatorLine.measuredHeight)
    }

    /**
     * Mirror of isRight. With a width of 360, the photo slot starts at 310 and each next slot is
     * 54 further left, giving 256, 202, 148, 94 and 40, so audio still starts inside the row.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int){
        val width = right - left
        val height = bottom - top
        val shiftH = (height - BUTTON_SIZE) / 2
        val layoutY = shiftH

        // Derived from the current width on every call, so it follows size changes; a row narrower
        // than about 320 pushes the audio slot to a negative x.
        MARGIN_LEFT = width - DensityUtils.dpToPx(50)

        val photoBtnX = MARGIN_LEFT
        val photoBtnY = layoutY
        takePhotoBtn.layout(photoBtnX, photoBtnY, photoBtnX + takePhotoBtn.measuredWidth, photoBtnY + takePhotoBtn.measuredHeight)

        // Each button moves one button width plus MARGIN_LEFT_ICON to the left of the previous
        // one, using the photo button's measured width for every step.
        val locationBtnX = photoBtnX - takePhotoBtn.measuredWidth - MARGIN_LEFT_ICON
        val locationBtnY = layoutY
        locationOpenBtn.layout(locationBtnX, locationBtnY, locationBtnX + locationOpenBtn.measuredWidth, locationBtnY + locationOpenBtn.measuredHeight)

        val filesBtnX = photoBtnX -takePhotoBtn.measuredWidth * 2 - MARGIN_LEFT_ICON * 2
        val filesBtnY = layoutY
        filesOpenBtn.layout(filesBtnX, filesBtnY, filesBtnX + filesOpenBtn.measuredWidth, filesBtnY + filesOpenBtn.measuredHeight)

        val contactBtnX = photoBtnX - takePhotoBtn.measuredWidth * 3 - MARGIN_LEFT_ICON * 3
        val contactBtnY = layoutY
        contactsOpenBtn?.layout(contactBtnX, contactBtnY, contactBtnX + contactsOpenBtn!!.measuredWidth, contactBtnY + contactsOpenBtn!!.measuredHeight)


        val galleryBtnX = photoBtnX - takePhotoBtn.measuredWidth * 4 - MARGIN_LEFT_ICON * 4
        galleryOpenBtn.layout(galleryBtnX, layoutY, galleryBtnX + galleryOpenBtn.measuredWidth, layoutY + galleryOpenBtn.measuredHeight)
        val audioBtnX = galleryBtnX - takePhotoBtn.measuredWidth - MARGIN_LEFT_ICON
        audioOpenBtn.layout(audioBtnX, layoutY, audioBtnX + audioOpenBtn.measuredWidth, layoutY + audioOpenBtn.measuredHeight)

        // Placed 6 from the right edge; being 1 wide, it ends at width minus 5.
        val seperatorLineX = width - MARGIN_LEFT_LINE
        val seperatorLineY = shiftH
        seperatorLine.layout(seperatorLineX, seperatorLineY, seperatorLineX + seperatorLine.measuredWidth, seperatorLineY + seperatorLine.measuredHeight)
    }

    /**
     * Held weakly, so the menu does not keep its listener alive; the caller must keep its own
     * strong reference for clicks to arrive.
     */
    var delegate: WeakReference<FileTransferMenuDelegate>? = null

    /**
     * Declared in the same order as the layout slots, from photo in slot 0 to audio in slot 5.
     */
    enum class FileTransferMenuAction {
        TAKE_PHOTO,
        LOCATION,
        FILES,
        CONTACTS,
        GALLERY,
        AUDIO
    }

    /**
     * Receives one call per tap, on the thread that dispatched the click, with the action of the
     * tapped button.
     */
    interface FileTransferMenuDelegate {
        fun onFileTransferMenuButtonClick(action: FileTransferMenu.FileTransferMenuAction)
    }

}
