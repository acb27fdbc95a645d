/*
 * A square grid cell that shows one media thumbnail with a checkbox icon, plus a duration label
 * for videos and a darkening mask when selected. configureItem stores the item, hands it to
 * GalleryImageView to load, shows or hides the label by media type, and then sets the selection
 * state, which swaps the icon and shows or hides the mask. The label and the mask are added only
 * when their getters are first read. Measuring, layout and hiding therefore check the backing
 * fields first, so those steps never create them. Children draw in the order they were added, so
 * the getters re-add views to keep the icon and label on top.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.MediaItem
import com.zalrebex.zangi.screens.SimpleImageView
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

class ConversationGalleryItem(context: Context) : FrameLayout(context) {
    private lateinit var imageView: GalleryImageView
    private lateinit var selectedIcon: SimpleImageView
    /**
     * Null until durationTextView is first read. Any read creates the label and adds it, so code
     * that must not create it for photos checks this field instead.
     */
    private var _durationTextView: TextView? = null
    private val durationTextView: TextView
        get() {
            if (_durationTextView == null) {
                _durationTextView = TextView(context).apply {
                    setShadowLayer(15f, 0f, 0f, ContextCompat.getColor(context, R.color.color_black))
                    textColor = ContextCompat.getColor(context, R.color.color_white)
                    setTypeface(null, Typeface.BOLD)
                }
                // Added last, so it draws above the thumbnail, the icon and any mask that already
                // exists.
                addView(_durationTextView)
            }
            return _durationTextView!!
        }
    private var _selectedMask: FrameLayout? = null
    private val selectedMask: FrameLayout
        get() {
            if (_selectedMask == null) {
                _selectedMask = FrameLayout(context).apply {
                    backgroundColor = ContextCompat.getColor(context, R.color.color_black_50p)
                }
                // Re-add the icon and duration label so they stay above the mask
                removeView(selectedIcon)
                // Checked through the backing field so that removing the label here never creates
                // one.
                if (_durationTextView != null) {
                    removeView(durationTextView)
                }
                // The mask goes in after the thumbnail so it covers it, but before the icon and
                // label so they stay visible.
                addView(_selectedMask)
                addView(selectedIcon)
                _durationTextView?.let { addView(_durationTextView) }
            }
            return _selectedMask!!
        }
    var source: MediaItem? = null

    /**
     * The thumbnail is created before the icon so that it is the bottom child.
     */
    init {
        val padding = DensityUtils.dpToPx(1)
        setPadding(padding, padding, padding, padding)
        createImageView()
        createSelectedIcon()
    }

    private fun createImageView() {
        imageView = GalleryImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            backgroundColor = ContextCompat.getColor(context, R.color.color_gray)
        }
        addView(imageView)
    }

    private fun createSelectedIcon(){
        selectedIcon = SimpleImageView(context).apply {
            id = R.id.selected_icon
            imageResource = R.drawable.check_box_gallery
        }
        addView(selectedIcon)
    }

    /**
     * The parent's specs are ignored and the cell is always square. For example, a 1080 px wide
     * screen at density 3 has 120 dp = 360 px, so it gets 3 columns and 360 px cells.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = GalleryImageView.getThumbnailSize(context)
        imageView.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
        selectedIcon.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(25), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(25), MeasureSpec.EXACTLY))
        // isShown is false while the view is GONE, so a hidden label or mask is not measured.
        if (_durationTextView != null && durationTextView.isShown) {
            durationTextView.measure(MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(200), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(DensityUtils.dpToPx(20), MeasureSpec.EXACTLY))
        }
        if (_selectedMask != null && selectedMask.isShown) {
            selectedMask.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(size, size)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val totalWidth = right - left
        val imageWidth = imageView.measuredWidth
        imageView.layout(0, 0, imageWidth, imageView.measuredHeight)

        // The icon sits 35 dp in from the right edge and 10 dp down. In a 360 px cell at density
        // 3, l = 360 - 105 = 255 and the 75 px icon ends at 330. Under RTL, l = 360 - 255 - 75 =
        // 30, which mirrors it.
        var l = totalWidth - DensityUtils.dpToPx(35)
        val t = DensityUtils.dpToPx(10)
        val view = selectedIcon
        // The is_rtl resource is read only on API 17 and above. Older devices always use the
        // left-to-right position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view.getContext().resources.getBoolean(R.bool.is_rtl)) {
            l = totalWidth - l - view.measuredWidth
        }
        view.layout(l, t, l + view.measuredWidth, t + view.measuredHeight)

        if (_durationTextView != null && durationTextView.isShown) {
            // The label starts 8 dp from the leading edge and 4 dp from the top, and is mirrored
            // under RTL with the same formula as the icon.
            l = DensityUtils.dpToPx(8)
            val t2 = DensityUtils.dpToPx(4)
            val view2 = durationTextView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && view2.context.resources.getBoolean(R.bool.is_rtl)) {
                l = totalWidth - l - view2.measuredWidth
            }
            view2.layout(l, t2, l + view2.measuredWidth, t2 + view2.measuredHeight)
        }
        if (_selectedMask != null && selectedMask.isShown) {
            selectedMask.layout(0, 0, selectedMask.measuredWidth, selectedMask.measuredHeight)
        }
    }

    /**
     * Binds the cell to an item. Photos hide the label only if it already exists. Videos create it
     * on demand and show the formatted duration. Other types leave the label as it was.
     */
    fun configureItem(source: MediaItem, selected: Boolean) {
        this.source = source
        imageView.loadGalleryImage(source)

       when (source.type) {
            MediaType.PHOTO_ENTRY ->{
                if (_durationTextView != null) {
                    durationTextView.visibility = View.GONE
                }
            }
            MediaType.VIDEO_ENTRY -> {
                durationTextView.visibility = View.VISIBLE
                // Any item typed VIDEO_ENTRY must be a VideoEntry instance, or the cast throws
                // ClassCastException.
                durationTextView.text = MediaFileUtils.formatDuration((source as VideoEntry).duration)
            }
           else -> {}
        }
        // This goes through the overridden setSelected below.
        isSelected = selected
    }

    /**
     * Selecting creates the mask on first use. Deselecting only hides a mask that already exists
     * and never creates one.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (selected) {
            selectedIcon.apply {
                imageResource = R.drawable.check_box_checked
            }
            selectedMask.visibility = View.VISIBLE
        } else {
            selectedIcon.apply {
                imageResource = R.drawable.check_box_gallery
            }
            if (_selectedMask != null) {
                selectedMask.visibility = View.GONE
            }
        }
    }
}
