/*
 * Builds a bar laid out as a RelativeLayout, with an optional square icon on each side and an
 * optional centered title over a background from R.color.color_black_50p. Each of the three child
 * views is created on first use by its getter or replaced by its setter. Both paths give the view
 * fixed layout params and a click listener that forwards to delegate. The bar rebuilds layout
 * params whenever an icon changes or its own params are set, so callers should change content on
 * the returned views but leave their layout params to the bar.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class BottomBar : RelativeLayout {
    /**
     * These backing fields stay null until a getter or setter creates or assigns the view, and the
     * hide methods check them so that hiding never creates a view.
     */
    private var _leftItem: ImageView? = null
    private var _rightItem: ImageView? = null
    private var _title: CharSequence? = null
    private var _titleTextView: TextView? = null

    /**
     * Sizes are in dp and are converted with MediaUtils.dpToPx on every layout pass: each icon is
     * ITEM_WIDTH square, sits ITEM_MARGIN_FROM_BORDER from the bar's edge and keeps ITEM_MARGIN
     * toward the middle.
     */
    private val ITEM_WIDTH = 48
    private val ITEM_MARGIN = 17
    private val ITEM_MARGIN_FROM_BORDER = 14

    /**
     * Receives clicks from all three children; while it is null, clicks do nothing.
     */
    var delegate: BottomBarDelegate? = null

    /**
     * Only a Context constructor exists, so the bar is built in code; XML inflation needs a
     * constructor that takes an AttributeSet.
     */
    constructor(context: Context) : super(context) {
        backgroundColor = context.resources.getColor(R.color.color_black_50p)
    }

    interface BottomBarDelegate {
        fun onLeftItemClick()
        fun onRightItemClick()
        fun onTitleClick()
    }

    /**
     * Creates the left icon on the first call and adds it to the bar, so calling this, or anything
     * built on it such as showLeftItem or leftImageResource, puts the icon in the layout.
     */
    fun getLeftItem(): ImageView {
        if (_leftItem == null) {
            _leftItem = ImageView(context)
            _leftItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            _leftItem!!.backgroundDrawable = Drawable.createFromPath("?android:attr/selectableItemBackground")

            setLeftItemLayoutParams()

            _leftItem!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    delegate?.onLeftItemClick()
                }
            })
            addView(_leftItem)
        }
        return _leftItem!!
    }


    /**
     * Swaps in a caller's view: the previous left item is removed from the bar, and the new view's
     * click listener is overwritten so that clicks go to delegate.
     */
    fun setLeftItem(value: ImageView) {
        if (_leftItem != null) {
            removeView(_leftItem)
            _leftItem = null
        }
        _leftItem = value

        setLeftItemLayoutParams()

        _leftItem?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onLeftItemClick()
            }
        })

        // A view that already has a parent, including this bar, is not added again, since addView
        // throws for a view that already has a parent.
        if (_leftItem?.parent == null) {
            addView(_leftItem)
        }
    }

    fun getRightItem(): ImageView {
        if (_rightItem == null) {
            _rightItem = ImageView(context)
            _rightItem!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            _rightItem!!.backgroundDrawable = Drawable.createFromPath("?android:attr/selectableItemBackground")
            setRightItemLayoutParams()

            _rightItem!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    delegate?.onRightItemClick()
                }
            })

            addView(_rightItem)
        }
        return _rightItem!!
    }



    /**
     * Follows the same steps as setLeftItem for the right side.
     */
    fun setRightItem(value: ImageView) {
        if (_rightItem != null) {
            removeView(_rightItem)
            _rightItem = null
        }
        _rightItem = value
        _rightItem?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onRightItemClick()
            }
        })
        setRightItemLayoutParams()

        if (_rightItem?.parent == null) {
            addView(_rightItem)
        }
    }

    /**
     * Creates white, 17sp, centered text on the first call and adds it to the bar.
     */
    fun getTitleTextView(): TextView {
        if (_titleTextView == null) {
            _titleTextView = TextView(context)
            _titleTextView!!.gravity = Gravity.CENTER
            _titleTextView!!.textColor = context.resources.getColor(R.color.color_white)
            _titleTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)

            setTitleLayoutParams()

            _titleTextView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    delegate?.onTitleClick()
                }
            })

            addView(_titleTextView)
        }
        return _titleTextView!!
    }

    fun setTitleTextView(value: TextView) {
        if (_titleTextView != null) {
            removeView(_titleTextView)
            _titleTextView = null
        }
        _titleTextView = value

        _titleTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onTitleClick()
            }
        })

        setTitleLayoutParams()

        if (_titleTextView?.parent == null) {
            addView(_titleTextView)
        }
    }

    /**
     * Returns null until a title view exists, without creating one.
     */
    fun getTitle(): CharSequence? {
        return _titleTextView?.text
    }

    /**
     * Creates the title view if needed before setting the text.
     */
    fun setTitle(title: CharSequence?) {
        getTitleTextView().text = title
    }

    // The setter only applies the image; the stored value itself is never updated
    var leftImageResource: Int = 0
        set(resource) {
            getLeftItem().setImageResource(resource)
            setLeftItemLayoutParams()
        }

    /**
     * Like leftImageResource, this setter creates the right item if it is absent and never stores
     * the value.
     */
    var rightImageResource: Int = 0
        set(resource) {
            getRightItem().setImageResource(resource)
            setRightItemLayoutParams()
        }

    /**
     * Rebuilds both icons' params whenever the bar's own params change; the title's params are not
     * touched here.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        setLeftItemLayoutParams()
        setRightItemLayoutParams()
    }

    /**
     * A fresh params object replaces whatever the left item had, so params set by a caller do not
     * survive; this does nothing while no left item exists.
     */
    private fun setLeftItemLayoutParams() {
        val leftParams = RelativeLayout.LayoutParams(MediaUtils.dpToPx(ITEM_WIDTH), MediaUtils.dpToPx(ITEM_WIDTH))
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL)
        leftParams.leftMargin = MediaUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        leftParams.rightMargin = MediaUtils.dpToPx(ITEM_MARGIN)

        _leftItem?.layoutParams = leftParams
    }

    private fun setRightItemLayoutParams() {
        val rightParams = RelativeLayout.LayoutParams(MediaUtils.dpToPx(ITEM_WIDTH), MediaUtils.dpToPx(ITEM_WIDTH))
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL)
        rightParams.rightMargin = MediaUtils.dpToPx(ITEM_MARGIN_FROM_BORDER)
        rightParams.leftMargin = MediaUtils.dpToPx(ITEM_MARGIN)

        _rightItem?.layoutParams = rightParams
    }

    /**
     * The title wraps its text and is centered in the bar; no rule ties it to the side icons.
     */
    private fun setTitleLayoutParams() {
        val titleTextViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleTextViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _titleTextView?.layoutParams = titleTextViewParams
    }

    /**
     * Hides only an item that already exists, whereas showLeftItem creates it.
     */
    fun hideLeftItem() {
        if (_leftItem != null) {
            getLeftItem().visibility = View.GONE
        }
    }

    fun showLeftItem() {
        getLeftItem().visibility = View.VISIBLE
    }

    fun hideRightItem() {
        if (_rightItem != null) {
            getRightItem().visibility = View.GONE
        }
    }

    fun showRightItem() {
        getRightItem().visibility = View.VISIBLE
    }

    fun hideTitle() {
        _titleTextView?.let {
            _titleTextView?.visibility = View.GONE
        }
    }

    fun showTitle() {
        getTitleTextView().visibility = View.VISIBLE
    }
}
