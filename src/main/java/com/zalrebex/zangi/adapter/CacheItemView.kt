/*
 * A fixed-height list row that builds its children in code and then measures and positions them
 * itself, rather than relying on FrameLayout gravity. The row holds an avatar, a group icon that
 * starts hidden, a title text, a size text that starts hidden, a progress spinner and a bottom
 * divider. The init block creates each child once and adds it, and the getters and setters expose
 * those references to callers. onMeasure gives every child a fixed size, and onLayout picks one of
 * two mirrored placements from isRTL. Text positions come from textWidthPaint and textHeightPaint,
 * so text changes must be followed by a new layout pass.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable

class CacheItemView(var _context: Context, var isRTL: Boolean?) : FrameLayout(_context) {

    /**
     * Pixel sizes are computed once per instance from density. LINE_HEIGHT uses DensityUtils.toDp
     * instead of dpToPx and becomes the divider's measured height.
     */
    val IMAGE_SIZE = DensityUtils.dpToPx(40)
    val ICON_SIZE = DensityUtils.dpToPx(15)
    val MARGIN = DensityUtils.dpToPx(16)
    val VIEW_HEIGHT = DensityUtils.dpToPx(50)
    val LINE_HEIGHT = DensityUtils.toDp(1)

    private var avatar: AvatarImageView? = null
    private var groupIcon: AvatarImageView? = null
    private var userName: SimpleTextView? = null
    private var cacheSize: SimpleTextView? = null
    private var progress: ProgressBar? = null
    private var line: View? = null

    init {
        backgroundDrawable = ContextCompat.getDrawable(_context,R.drawable.list_item_or_button_click_riple_hover)
        // Creation order is also the addView order, so later children draw over earlier ones where
        // they overlap, and the divider, added last, draws on top.
        createAvater()
        createGroupIcon()
        createUserNameText()
        createCacheSize()
        createProgressBar()
        createLine()
    }

    /**
     * The setters only replace the field; the view added in init stays a child. onMeasure and
     * onLayout act on whatever each field holds and skip null fields with a check. userName is
     * always dereferenced with !!, and so is cacheSize in isRight, so both must be non-null when
     * layout runs.
     */
    fun getAvatar(): AvatarImageView? {
        return avatar
    }

    fun setAvatar(avatar: AvatarImageView?) {
        this.avatar = avatar
    }

    fun getGroupIcon(): AvatarImageView? {
        return groupIcon
    }

    fun setGroupIcon(groupIcon: AvatarImageView?) {
        this.groupIcon = groupIcon
    }

    fun getUserName(): SimpleTextView? {
        return userName
    }

    fun setUserName(userName: SimpleTextView?) {
        this.userName = userName
    }

    fun getCacheSize(): SimpleTextView? {
        return cacheSize
    }

    fun setCacheSize(cacheSize: SimpleTextView?) {
        this.cacheSize = cacheSize
    }

    fun getProgress(): ProgressBar? {
        return progress
    }

    fun setProgress(progress: ProgressBar?) {
        this.progress = progress
    }

    fun getLine(): View? {
        return line
    }

    fun setLine(line: View?) {
        this.line = line
    }

    fun createAvater() {
        avatar = AvatarImageView(_context)
        avatar!!.setId(R.id.cache_avatar)
        addView(avatar)
    }

    fun createGroupIcon() {
        groupIcon = AvatarImageView(_context)
        groupIcon!!.setId(R.id.cache_group_icon)
        // The group icon starts GONE, and both layout methods read this visibility to decide
        // whether the title leaves room for it.
        groupIcon!!.setVisibility(View.GONE)
        groupIcon!!.imageResource = R.drawable.group_icon
        addView(groupIcon)
    }

    fun createUserNameText() {
        userName = SimpleTextView(_context)
        userName!!.setId(R.id.cache_name)
        userName!!.text = _context.getResources().getString(R.string.clear_cache)
        userName!!.textColor = ContextCompat.getColor(_context,R.color.primary_text_color_in_settings_page)
        // The base size of 16 is scaled by the FONT_SCALE_SIZE setting, which defaults to 1f, and
        // then truncated. For example, a scale of 1.1 gives 17.6, which becomes 17.
        userName!!.textSize = (16 *  Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        userName!!.typeface = Typeface.SANS_SERIF
        userName!!.isElipSizeEnd = false
        addView(userName)
    }

    fun createCacheSize() {
        cacheSize = SimpleTextView(_context)
        cacheSize!!.setId(R.id.cache_size)
        cacheSize!!.text = _context.getResources().getString(R.string.clear_cache)
        cacheSize!!.textColor = ContextCompat.getColor(_context,R.color.app_main_color)
        // The size text is hidden but is still measured and laid out, and isRight subtracts its
        // width from the title's right edge either way.
        cacheSize!!.setVisibility(View.GONE)
        cacheSize!!.isElipSizeEnd = false
        cacheSize!!.textSize = (16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        cacheSize!!.typeface = Typeface.SANS_SERIF
        addView(cacheSize)
    }

    fun createProgressBar() {
        progress = ProgressBar(_context)
        progress!!.setId(R.id.cache_progress_adapter)
        addView(progress)
    }

    fun createLine() {
        line = View(_context)
        line!!.backgroundColor = ContextCompat.getColor(_context, R.color.divider_color)
        addView(line)
    }

    /**
     * Every child gets a fixed spec. The title is measured EXACTLY at its paint width and height,
     * the size text AT_MOST, the spinner as a VIEW_HEIGHT square, and the divider at full width.
     * The row's height is always VIEW_HEIGHT, whatever heightMeasureSpec asks for.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val viewHeight = VIEW_HEIGHT
        if (avatar != null)
            avatar!!.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY))
        if (groupIcon != null)
            groupIcon!!.measure(View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ICON_SIZE, View.MeasureSpec.EXACTLY))
        if (userName != null)
            userName!!.measure(View.MeasureSpec.makeMeasureSpec(userName!!.textWidthPaint, android.view.View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(userName!!.textHeightPaint, android.view.View.MeasureSpec.EXACTLY))
        if (cacheSize != null)
            cacheSize!!.measure(View.MeasureSpec.makeMeasureSpec(cacheSize!!.textWidthPaint, android.view.View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, android.view.View.MeasureSpec.AT_MOST))
        if (progress != null)
            progress!!.measure(View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, android.view.View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, android.view.View.MeasureSpec.EXACTLY))
        if (line != null)
            line!!.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, android.view.View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(LINE_HEIGHT, android.view.View.MeasureSpec.EXACTLY))
        setMeasuredDimension(parentWidth, VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // right-to-left layouts place the avatar at the right edge
        if (isRTL!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    /**
     * Runs when isRTL is true: the avatar sits against the right edge, and the title extends
     * leftward from it, while the size text and spinner are pinned at MARGIN from the left. For
     * example, at density 2 with a width of 720, MARGIN is 32 and IMAGE_SIZE is 80, so the avatar
     * spans 608 to 688, with its top at (100 - 80) / 2 = 10.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentWidth = right - left
        val viewHeight = VIEW_HEIGHT
        val imageTop = (viewHeight - IMAGE_SIZE) / 2

        if (avatar != null)
            avatar!!.layout(parentWidth - MARGIN - IMAGE_SIZE, imageTop, parentWidth - MARGIN, imageTop + IMAGE_SIZE)
        val viewHeightIcon = VIEW_HEIGHT
        val iconTop = (viewHeightIcon - ICON_SIZE) / 2

        if (groupIcon != null)
            // The icon sits one MARGIN to the left of the avatar and is nudged 2dp below the
            // vertical center.
            groupIcon!!.layout(parentWidth - (MARGIN * 2) - IMAGE_SIZE - ICON_SIZE, iconTop + DensityUtils.dpToPx(2), parentWidth - (MARGIN * 2) - IMAGE_SIZE, iconTop + DensityUtils.dpToPx(2) + ICON_SIZE)

        val viewHeightText = VIEW_HEIGHT
        // Centers the title's paint height in the row; a taller text gives a smaller, or negative,
        // top.
        val textTop = (viewHeightText - userName!!.textHeightPaint) / 2
        // With the icon GONE, the title's right edge sits 2 × MARGIN + IMAGE_SIZE in from the
        // right. Otherwise the left edge is moved by a further ICON_SIZE + 5dp so the title clears
        // the icon.
        if (groupIcon != null && groupIcon!!.getVisibility() == View.GONE) {
            if (userName != null)
                userName!!.layout(parentWidth - (MARGIN * 2) - IMAGE_SIZE - userName!!.textWidthPaint, textTop, parentWidth - (MARGIN * 2) - IMAGE_SIZE, textTop + userName!!.textHeightPaint + DensityUtils.dpToPx(5))
        } else {
            if (userName != null)
                userName!!.layout(parentWidth - (MARGIN * 2) - IMAGE_SIZE - ICON_SIZE - DensityUtils.dpToPx(5) - (userName?.textWidthPaint!!), textTop, parentWidth - (MARGIN * 2) - IMAGE_SIZE - ICON_SIZE - DensityUtils.dpToPx(5) + userName?.textWidthPaint?.toInt()!!, textTop + userName!!.textHeightPaint + DensityUtils.dpToPx(6))
        }
        if (cacheSize != null)
            cacheSize!!.layout(MARGIN, textTop, MARGIN + cacheSize!!.textWidthPaint, textTop + cacheSize!!.textHeightPaint + DensityUtils.dpToPx(2))

        if (progress != null)
            progress!!.layout(MARGIN, 0, MARGIN + VIEW_HEIGHT, VIEW_HEIGHT)

        if (line != null)
            // The divider spans the full width, starts toDp(2) above the row's bottom and extends
            // LINE_HEIGHT past VIEW_HEIGHT.
            line!!.layout(0, VIEW_HEIGHT - DensityUtils.toDp(2), parentWidth, VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * Runs when isRTL is false: the avatar is at the left MARGIN, and the size text and spinner
     * are pinned to the right edge. At density 2 with a width of 720, the avatar spans 32 to 112,
     * the icon's left edge is at 144, and the spinner spans 588 to 688.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentWidth = right - left
        val viewHeight = VIEW_HEIGHT
        val imageTop = (viewHeight - IMAGE_SIZE) / 2

        if (avatar != null)
            avatar!!.layout(MARGIN, imageTop, MARGIN + IMAGE_SIZE, imageTop + IMAGE_SIZE)
        val viewHeightIcon = VIEW_HEIGHT
        val iconTop = (viewHeightIcon - ICON_SIZE) / 2

        if (groupIcon != null)
            groupIcon!!.layout(MARGIN + IMAGE_SIZE + MARGIN, iconTop + DensityUtils.dpToPx(2), MARGIN * 2 + IMAGE_SIZE + ICON_SIZE, iconTop + DensityUtils.dpToPx(2) + ICON_SIZE)

        val viewHeightText = VIEW_HEIGHT
        val textTop = (viewHeightText - userName!!.textHeightPaint) / 2
        if (groupIcon != null && groupIcon!!.getVisibility() == View.GONE) {
            if (userName != null)
                // The title's right edge is reduced by the size text's paint width plus 30dp so
                // the title does not run under the size text on the right.
                userName!!.layout(MARGIN * 2 + IMAGE_SIZE, textTop, parentWidth - (MARGIN * 2) + IMAGE_SIZE - cacheSize!!.textWidthPaint - DensityUtils.dpToPx(30), textTop + userName!!.textHeightPaint + DensityUtils.dpToPx(5))
        } else {
            if (userName != null)
                // With the icon visible, the title starts ICON_SIZE + 5dp further right, and its
                // right edge is trimmed by ICON_SIZE + 10dp as well as the size text's width.
                userName!!.layout(((MARGIN * 2) + IMAGE_SIZE + ICON_SIZE + DensityUtils.dpToPx(5)), textTop, parentWidth - (MARGIN * 2) + IMAGE_SIZE - ICON_SIZE - DensityUtils.dpToPx(10) - cacheSize!!.textWidthPaint, textTop + userName!!.textHeightPaint + DensityUtils.dpToPx(6))
        }
        if (cacheSize != null)
            // The size text is right-aligned so that it ends exactly MARGIN from the right edge,
            // and its width follows its paint width.
            cacheSize!!.layout(parentWidth - DensityUtils.dpToPx(16) - cacheSize!!.textWidthPaint, textTop, parentWidth - MARGIN, textTop + cacheSize!!.textHeightPaint + DensityUtils.dpToPx(2))

        if (progress != null)
            progress!!.layout(parentWidth - MARGIN - VIEW_HEIGHT, 0, parentWidth - MARGIN, VIEW_HEIGHT)

        if (line != null)
            line!!.layout(0, VIEW_HEIGHT - DensityUtils.toDp(2), parentWidth, VIEW_HEIGHT + LINE_HEIGHT)
    }
}
