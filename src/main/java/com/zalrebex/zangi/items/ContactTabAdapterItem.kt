/*
 * A hand-laid-out contact list row built on FrameLayout: an avatar and a main text view are
 * created in the constructor, and the other children (section letter, divider, secondary number
 * line, invite label, selection icon, search text) are created and added only when their getter is
 * first read. onMeasure picks a fixed row height from the single-letter, letter-visible and invite
 * flags, then measures the children that exist. onLayout hands placement to isLeft or isRight
 * depending on the is_rtl flag read at construction. Measure and layout read the nullable backing
 * fields, not the getters, so they never create a child themselves.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable

class ContactTabAdapterItem : FrameLayout {

    /**
     * Used as both the width and height bound for the avatar, and subtracted from the row width
     * when sizing the text column.
     */
    private val IMAGE_HEIGHT = DensityUtils.dpToPx(40)
    /**
     * The 20 dp height is multiplied by the configured font scale, truncated to whole dp, and
     * converted to pixels once.
     */
    private val TEXT_VIEW_HEIGHT = DensityUtils.dpToPx((20 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt())
    /**
     * Exact height given to both the letter and the invite label during measurement.
     */
    private val LABEL_TEXT_VIEW_HEIGHT = DensityUtils.dpToPx(14)
    /**
     * Serves as the edge inset and as the gap unit; several widths subtract it two or four times.
     */
    private val LEFT_MARGIN = DensityUtils.dpToPx(16)

    var viewType: Int = 0
    /**
     * The setter acts only when the value changes. Setting it to true reads the letter and
     * separator getters, creating them if needed, and hides the name, avatar and any existing
     * label. Setting it back to false shows the name and avatar again but leaves the letter,
     * separator and label visibility as they were.
     */
    var isSingleLetter: Boolean = false
        set(b) {
            // The old value is compared before the assignment below. Repeating the current value,
            // including setting false at start, touches no view.
            if (b != field) {
                if (b) {
                    letterTextView.visibility = View.VISIBLE
                    seperatorLineView.visibility = View.VISIBLE

                    textView.visibility = View.GONE
                    imageView.visibility = View.GONE
                    // The null-aware call hides the label only if it already exists, so it is not
                    // created just to be hidden.
                    _labelTextView?.visibility = View.GONE
                } else {
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.VISIBLE
                }
            }
            field = b
        }

    /**
     * When true, the row grows by 10 dp, the avatar is pinned 15 dp from the top and the
     * single-line name moves down 5 dp. Nothing in this class sets it back to false.
     */
    var isInviteFreand: Boolean = false

    private var isRtl = false

    var profileNumber: String? = null
    lateinit var textView: SimpleTextView
    lateinit var imageView: AvatarImageView

    /**
     * These backing fields stay null until the matching getter runs. onMeasure, isLeft and isRight
     * test them to decide whether a child takes part.
     */
    var _letterTextView: SimpleTextView? = null
    var _seperatorLineView: View? = null
    var _personalSimpleTextView: SimpleTextView? = null
    var _labelTextView: SimpleTextView? = null
    var _selectedImageView: ImageView? = null
    var _searchTextView: TextView? = null

    /**
     * isRtl must be read before createTextView, because the name's gravity is chosen from it. The
     * lazy getters read it too.
     */
    constructor(context: Context) : super(context) {
        this.isRtl = context.resources.getBoolean(R.bool.is_rtl)
        createImageView()
        createTextView()
    }

    fun setIsInviteFreand() {
        isInviteFreand = true
    }

    /**
     * Created with START gravity, but isLeft switches it to END at every layout in right-to-left
     * mode.
     */
    val searchTextView: TextView
        get() {
            if (_searchTextView == null) {
                _searchTextView = TextView(context)
                _searchTextView!!.textSize = 16f
                _searchTextView!!.gravity = Gravity.START
                _searchTextView!!.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                addView(_searchTextView)
            }
            return _searchTextView!!
        }

    /**
     * Once created and visible, it raises the row height from 48 dp to 58 dp and pushes the avatar
     * and text down in both layout methods.
     */
    val letterTextView: SimpleTextView
        get() {
            if (_letterTextView == null) {
                _letterTextView = SimpleTextView(context)
                _letterTextView!!.id = R.id.abc_letter
                _letterTextView!!.textColor = ContextCompat.getColor(context, R.color.contact_tab_title_color)
                _letterTextView!!.textSize = 12
                _letterTextView!!.typeface = Typeface.DEFAULT_BOLD
                _letterTextView!!.isClickable = false
                if (isRtl) {
                    _letterTextView!!.gravity = Gravity.START
                }
                addView(_letterTextView)
            }
            return _letterTextView!!
        }

    val personalSimpleTextView: SimpleTextView
        get() {
            if (_personalSimpleTextView == null) {
                _personalSimpleTextView = SimpleTextView(context)
                _personalSimpleTextView!!.setId(R.id.number)
                _personalSimpleTextView!!.textColor = ContextCompat.getColor(context, R.color.app_gray_2)
                _personalSimpleTextView!!.textSize = 13
                if (isRtl) {
                    _personalSimpleTextView!!.gravity = Gravity.END
                }
                addView(_personalSimpleTextView)
            }
            return _personalSimpleTextView!!
        }

    val seperatorLineView: View
        get() {
            if (_seperatorLineView == null) {
                _seperatorLineView = View(context)
                _seperatorLineView!!.id = R.id.contact_item_divider
                _seperatorLineView!!.backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
                _seperatorLineView!!.isClickable = false
                addView(_seperatorLineView)
            }
            return _seperatorLineView!!
        }

    /**
     * The label always shows the invite string. When it exists, onMeasure narrows the text column
     * by its painted width plus 5 dp.
     */
    val labelTextView: SimpleTextView
        get() {
            if (_labelTextView == null) {
                _labelTextView = SimpleTextView(context)
                _labelTextView!!.offsetY = 11f
                _labelTextView!!.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.invite_text_background_shape)
                _labelTextView!!.textColor = ContextCompat.getColor(context, R.color.tab_icon_active_color)
                _labelTextView!!.textSize = 14
                _labelTextView!!.text = context.resources.getString(R.string.invite)
                addView(_labelTextView)
            }
            return _labelTextView!!
        }

    val selectedImageView: ImageView
        get() {
            if (_selectedImageView == null) {
                _selectedImageView = ImageView(context)
                _selectedImageView!!.id = R.id.selected_image
                _selectedImageView!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.roaming_set))
                addView(_selectedImageView)
            }
            return _selectedImageView!!
        }


    /**
     * Called only from the constructor, so imageView is initialised before any measure or layout
     * reads it.
     */
    fun createImageView() {
        this.imageView = AvatarImageView(context)
        this.imageView.defaultImageResId = R.drawable.ic_default_contact_avatar
        this.addView(imageView)
    }

    fun createTextView() {
        this.textView = SimpleTextView(context)
        // The 16 size is scaled by the same FONT_SCALE_SIZE value as TEXT_VIEW_HEIGHT and
        // truncated. For example, a scale of 1.15 gives 18.4, which becomes 18.
        this.textView.textSize = (Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f) * 16).toInt()
        if (isRtl) {
            this.textView.gravity = Gravity.END
        } else {
            this.textView.gravity = Gravity.START
        }
        this.addView(textView)
    }

    /**
     * The row width is taken straight from the spec size whatever the mode. The height ignores the
     * children and comes only from the flags.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var height: Int

        // Single letter gives 30 dp. A visible letter gives 58 dp; otherwise 48 dp. An invite row
        // adds 10 dp, so a visible letter plus invite gives 68 dp.
        height = if (isSingleLetter) {
            DensityUtils.dpToPx(30)
        } else if (_letterTextView != null) {
            if (_letterTextView!!.visibility == View.VISIBLE)
                DensityUtils.dpToPx(58)
            else
                DensityUtils.dpToPx(48)
        } else {
            DensityUtils.dpToPx(48)
        }

        if (isInviteFreand) {
            height += DensityUtils.dpToPx(10)
        }

        if (_letterTextView != null) {
            // The letter is at most as wide as its painted text and exactly LABEL_TEXT_VIEW_HEIGHT
            // tall.
            _letterTextView!!.measure(
                    View.MeasureSpec.makeMeasureSpec(_letterTextView!!.textWidthPaint, MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
        }

        if (_seperatorLineView != null) {
            // At density 1, with a 360 px row and a 10 px letter, the width is 360 - 10 - 32 = 318
            // px. The letter must be measured first, because its width is read here.
            val width = widthSize - (if (_letterTextView != null) _letterTextView!!.measuredWidth else 0) - LEFT_MARGIN * 2
            _seperatorLineView!!.measure(
                    View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)), View.MeasureSpec.EXACTLY))
        }

        // In single-letter mode, the avatar, name, label and search text are not measured and keep
        // their previous sizes.
        if (!isSingleLetter) {
            imageView.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, View.MeasureSpec.AT_MOST))

            if (_labelTextView != null) {
                _labelTextView!!.measure(
                        View.MeasureSpec.makeMeasureSpec(_labelTextView!!.textWidthPaint, MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
            }

            val searchText = _searchTextView
            // When the search text is visible, it is measured instead of the name, and textView
            // keeps whatever measurement it had before.
            if (searchText != null && DensityUtils.isVisible(searchText)) {
                if (_labelTextView != null) {
                    // At density 1, with a 360 px row and a 40 px label, the width is 360 - 40 -
                    // 32 - 32 - 45 = 211 px. Without a label, the line below gives 360 - 40 - 32 -
                    // 16 = 272 px.
                    val availableWidth = widthSize - IMAGE_HEIGHT - LEFT_MARGIN * 2 - LEFT_MARGIN * 2 - (_labelTextView!!.textWidthPaint + DensityUtils.dpToPx(5))
                    searchText.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
                } else {
                    val availableWidth = widthSize - IMAGE_HEIGHT - LEFT_MARGIN * 2 - LEFT_MARGIN
                    searchText.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
                }
            } else {
                if (_labelTextView != null) {
                    val availableWidth = widthSize - IMAGE_HEIGHT - LEFT_MARGIN * 2 - LEFT_MARGIN * 2 - (_labelTextView!!.textWidthPaint + DensityUtils.dpToPx(5))
                    textView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
                } else {
                    val availableWidth = widthSize - IMAGE_HEIGHT - LEFT_MARGIN * 2 - LEFT_MARGIN
                    textView.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, View.MeasureSpec.EXACTLY))
                }

            }
            // This must follow the textView measurement above, because its arguments are read from
            // textView's measured size.
            if (_personalSimpleTextView != null) {
                _personalSimpleTextView!!.measure(textView.measuredWidth, textView.measuredHeight)
            }
        }
        // The height is the flag-derived value from the start of this method, not the sum of the
        // children's heights.
        setMeasuredDimension(widthSize, height)
    }


    /**
     * The branch depends only on the resource flag read in the constructor, not on the view's
     * runtime layout direction.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            isLeft(changed,left,top,right,bottom)
        } else {
            isRight(changed,left,top,right,bottom)
        }
    }

    // Right-to-left layout: avatar on the right, label on the left.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Sizes are relative to this view, and every child coordinate below is measured from its
        // top-left corner.
        val height = bottom - top
        val width = right - left
        var additionalTopMargin = 0
        val letterTextHeight = if (_letterTextView != null) _letterTextView!!.measuredHeight else 0

        // Centres the divider on the letter, then adds 16 raw pixels, not dp. For example, (14 -
        // 1) / 2 + 16 = 22 with integer division.
        val seperatorTopMargin = (letterTextHeight - (context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))) / 2 + 16
        var seperatorLeftMargin = LEFT_MARGIN
        // The divider runs from LEFT_MARGIN to LEFT_MARGIN plus its measured width minus the
        // letter's measured height. At density 1, with a 318 px width and a 14 px letter, that is
        // 16 + 318 - 14 = 320.
        if (_seperatorLineView != null) {
            seperatorLeftMargin += _seperatorLineView!!.measuredWidth
            seperatorLeftMargin -= if (_letterTextView != null) _letterTextView!!.measuredHeight else 0
            _seperatorLineView!!.layout(LEFT_MARGIN, seperatorTopMargin, seperatorLeftMargin, seperatorTopMargin + _seperatorLineView!!.measuredHeight)
        }


        var letterTextViewLeftMargin: Int
        if (_letterTextView != null) {
            // The letter hugs the right edge, inset by LEFT_MARGIN, with its top at 16 raw pixels,
            // the same offset the divider uses.
            letterTextViewLeftMargin = width - _letterTextView!!.measuredWidth - LEFT_MARGIN
            _letterTextView!!.layout(letterTextViewLeftMargin, 16,
                    letterTextViewLeftMargin + _letterTextView!!.measuredWidth,
                    16 + _letterTextView!!.measuredHeight)
        }

        // A header-only row stops here, after placing the letter and divider.
        if (isSingleLetter) return

        if (_letterTextView != null) {
            // A visible letter shifts the content below it by the letter's height minus 3 dp. For
            // example, at density 1, 14 - 3 = 11 px.
            additionalTopMargin += if (_letterTextView!!.visibility == View.VISIBLE) _letterTextView!!.measuredHeight - DensityUtils.dpToPx(3) else 0
        }
        // The avatar is centred vertically and then shifted by the letter offset. An invite row
        // overrides this with a fixed 15 dp, dropping the letter offset.
        var imvgTopMargin = (height - imageView.measuredHeight) / 2 + additionalTopMargin
        if (isInviteFreand) {
            imvgTopMargin = DensityUtils.dpToPx(15)
        }

        var imgLeftMargin = width - imageView.measuredWidth - LEFT_MARGIN
        imageView.layout(imgLeftMargin, imvgTopMargin, imgLeftMargin + imageView.measuredWidth, imvgTopMargin + imageView.measuredHeight)

        // The label is centred and raised by 6 dp. Its bottom extends 13 dp past its measured
        // height when laid out.
        val labelTopMargin = (height - (if (_labelTextView != null) _labelTextView!!.measuredHeight else 0)) / 2 + -DensityUtils.dpToPx(6)

        val labelLeftMargin = LEFT_MARGIN

        if (_labelTextView != null) {
            _labelTextView!!.layout(labelLeftMargin, labelTopMargin, labelLeftMargin + _labelTextView!!.measuredWidth, labelTopMargin + _labelTextView!!.measuredHeight + DensityUtils.dpToPx(13))
        }

        val searchText = _searchTextView

        if (searchText != null && DensityUtils.isVisible(searchText)) {
            // Centring uses the name's painted height, not the search text's. For example, with a
            // 48 px row and a 19 px text, (48 - 19) / 2 = 14 px.
            additionalTopMargin += (height - textView.textHeightPaint) / 2
            // The right edge of the search text sits two margins plus the avatar width in from the
            // row's right edge, so it ends just before the avatar.
            val searchTextLeftMargin = width - searchText.measuredWidth - LEFT_MARGIN * 2 - imageView.measuredWidth
            searchText.gravity = Gravity.END
            searchText.layout(searchTextLeftMargin, additionalTopMargin,
                    searchTextLeftMargin + searchText.measuredWidth, additionalTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(3))

        } else {
            // The name shares the search text's right-edge rule, so both end at the same x.
            val textViewLeftMargin = width - textView.measuredWidth - LEFT_MARGIN * 2 - imageView.measuredWidth
            val personalText = _personalSimpleTextView
            if (personalText != null && DensityUtils.isVisible(personalText)) {
                // The two lines are centred together. For example, (48 - 19 - 15) / 2 = 7, plus
                // the letter offset.
                val textTopMargin = (height - textView.textHeightPaint - personalSimpleTextView.textHeightPaint) / 2 + additionalTopMargin
                textView.layout(textViewLeftMargin, textTopMargin, textViewLeftMargin + textView.measuredWidth, textTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(5))
                // The second line starts below the name's measured height, not its painted height.
                val personalSimpleTextViewTopMargin = textTopMargin + textView.measuredHeight
                personalSimpleTextView.layout(textViewLeftMargin, personalSimpleTextViewTopMargin, textViewLeftMargin + personalSimpleTextView.measuredWidth, personalSimpleTextViewTopMargin + personalSimpleTextView.measuredHeight)

            } else {
                // A single line is centred in the row, and an invite row moves it down a further 5
                // dp.
                additionalTopMargin += (height - textView.textHeightPaint) / 2
                val textViewTopMargin: Int
                if (isInviteFreand) {
                    textViewTopMargin = additionalTopMargin + DensityUtils.dpToPx(5)
                } else {
                    textViewTopMargin = additionalTopMargin
                }
                // The bottom edge is the painted height plus 6 dp of room, not the measured
                // height.
                textView.layout(textViewLeftMargin, textViewTopMargin, textViewLeftMargin + textView.measuredWidth, textViewTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(6))
            }
        }
    }

    // Left-to-right layout: avatar on the left, label on the right.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        var additionalTopMargin = 0

        val letterTextViewLeftMargin: Int
        if (_letterTextView != null) {
            letterTextViewLeftMargin = LEFT_MARGIN
            // The letter sits at the left inset, at the same 16 raw pixel top used by isLeft.
            _letterTextView!!.layout(letterTextViewLeftMargin, 16,
                    letterTextViewLeftMargin + _letterTextView!!.measuredWidth,
                    16 + _letterTextView!!.measuredHeight)
        }

        val letterTextHeight = if (_letterTextView != null) _letterTextView!!.measuredHeight else 0
        val seperatorTopMargin = (letterTextHeight - (context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))) / 2 + 16
        // The divider starts after the letter plus one and a half margins and extends half a
        // margin past its measured width. At density 1, with a 10 px letter and a 318 px width, it
        // runs from 34 to 360.
        val seperatorLeftMargin = (if (_letterTextView != null) _letterTextView!!.measuredWidth else 0) + LEFT_MARGIN + LEFT_MARGIN / 2
        if (_seperatorLineView != null) {
            _seperatorLineView!!.layout(seperatorLeftMargin, seperatorTopMargin, seperatorLeftMargin + _seperatorLineView!!.measuredWidth + LEFT_MARGIN / 2, seperatorTopMargin + _seperatorLineView!!.measuredHeight)
        }

        // As in isLeft, a header-only row is finished once the letter and divider are placed.
        if (isSingleLetter) return

        if (_letterTextView != null) {
            additionalTopMargin += if (_letterTextView!!.visibility == View.VISIBLE) _letterTextView!!.measuredHeight - DensityUtils.dpToPx(3) else 0
        }

        var imvgTopMargin = (height - imageView.measuredHeight) / 2 + additionalTopMargin
        if (isInviteFreand) {
            imvgTopMargin = DensityUtils.dpToPx(15)
        }

        var imgLeftMargin = LEFT_MARGIN
        imageView.layout(imgLeftMargin, imvgTopMargin, imgLeftMargin + imageView.measuredWidth, imvgTopMargin + imageView.measuredHeight)


        val labelTopMargin = (height - (if (_labelTextView != null) _labelTextView!!.measuredHeight else 0)) / 2 - DensityUtils.dpToPx(6)
        // The label is pinned to the right edge, inset by LEFT_MARGIN, opposite the avatar.
        val labelLeftMargin = width - (if (_labelTextView != null) _labelTextView!!.measuredWidth else 0) - LEFT_MARGIN
        if (_labelTextView != null) {
            _labelTextView!!.layout(labelLeftMargin, labelTopMargin, labelLeftMargin + _labelTextView!!.measuredWidth, labelTopMargin + _labelTextView!!.measuredHeight + DensityUtils.dpToPx(13))
        }

        val searchText = _searchTextView

        if (searchText != null && DensityUtils.isVisible(searchText)) {
            additionalTopMargin += (height - textView.textHeightPaint) / 2
            // The search text starts after the avatar and two margins. Its bottom gets 2 dp of
            // room, where isLeft gives 3 dp, and its gravity is not changed here.
            val searchTextLeftMargin = LEFT_MARGIN * 2 + imageView.measuredWidth

            searchText.layout(searchTextLeftMargin, additionalTopMargin,
                    searchTextLeftMargin + searchText.measuredWidth, additionalTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(2))

        } else {
            // The name starts at the same x as the search text, so both columns align after the
            // avatar.
            val textViewLeftMargin = LEFT_MARGIN * 2 + imageView.measuredWidth

            val personalText = _personalSimpleTextView
            if (personalText != null && DensityUtils.isVisible(personalText)) {
                val textTopMargin = (height - textView.textHeightPaint - personalSimpleTextView.textHeightPaint) / 2 + additionalTopMargin

                textView.layout(textViewLeftMargin, textTopMargin, textViewLeftMargin + textView.measuredWidth, textTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(5))
                val personalSimpleTextViewTopMargin = textTopMargin + textView.measuredHeight
                personalSimpleTextView.layout(textViewLeftMargin, personalSimpleTextViewTopMargin, textViewLeftMargin + personalSimpleTextView.measuredWidth, personalSimpleTextViewTopMargin + personalSimpleTextView.measuredHeight)

            } else {
                additionalTopMargin += (height - textView.textHeightPaint) / 2
                val textViewTopMargin: Int
                if (isInviteFreand) {
                    textViewTopMargin = additionalTopMargin + DensityUtils.dpToPx(5)
                } else {
                    textViewTopMargin = additionalTopMargin
                }
                textView.layout(textViewLeftMargin, textViewTopMargin, textViewLeftMargin + textView.measuredWidth, textViewTopMargin + textView.textHeightPaint + DensityUtils.dpToPx(6))
            }
        }
    }

    /**
     * Sets only the name text and avatar resource. The flags and optional children are left as
     * they are.
     */
    fun configureItem(text: CharSequence, resId: Int) {
        this.textView.text = text
        imageView.imageResource = resId
    }

}
