/*
 * Turns a vertical drag on an image into a swipe-to-dismiss gesture. Once the finger moves mostly
 * vertically past minVerticalDistance, the thumbnail is hidden and a full-size preview from the
 * callback is fitted to the root view. The preview then follows the finger and scales with it. On
 * release or cancel, ViewAnimationHelper.animateDismiss runs, and it is passed true when the
 * finger travelled beyond dismissThreshold. Every view access goes through the delegated
 * ViewAnimationCallback, and MediaBrowserState.isOpen is set before animating so that touches are
 * swallowed while it stays true.
 */
package com.zalrebex.zangi.mediabrowser

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.sms.TouchImageView
import kotlin.math.abs

/**
 * Delegating ViewAnimationCallback to callback means the unqualified calls below, such as
 * getBitmap, setScale and setThumbVisibility, go to it.
 */
class SwipeDismissTouchListener(private val callback: ViewAnimationCallback) : View.OnTouchListener, ViewAnimationCallback by callback {
    private var swipeActive = false

    /**
     * A value of -1 means no coordinate has been recorded yet, and a MOVE that finds -1 takes its
     * own position as the reference.
     */
    private var lastEventY = -1f
    private var dragStartY = 0f

    /**
     * Holds the preview height after it is fitted to the root view; fitWidth records whether the
     * width or the height was fitted.
     */
    private var fullImageHeight = 0f
    private var fitWidth = false

    private var previewImageView: ImageView? = null

    private var startX = -1f
    private var startY = -1f

    /**
     * Thresholds in px: 10dp of mostly vertical travel starts a swipe, 70dp of drag is where the
     * raw scale would reach zero, and more than 100dp of travel at ACTION_UP passes true to
     * animateDismiss.
     */
    private val minVerticalDistance = DensityUtils.dpToPx(10)
    private val dismissDistance = DensityUtils.dpToPx(70)
    private val dismissThreshold = DensityUtils.dpToPx(100)
    /**
     * Being lazy, getImageView is asked for the preview only when the first swipe starts.
     */
    private val fullImagePreviewLazy: Lazy<ImageView> = lazy { getImageView() }
    /**
     * Read once at construction, so callback must return its root view by then; the root view's
     * size is read later, when each swipe starts.
     */
    private val rootView: View = getRootView()
    private var isMainImageActive = true
    private fun currentImageView() = if (isMainImageActive) getThumbImage() else previewImageView

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // While the browser is open or animating, every event is consumed and ignored.
        if (MediaBrowserState.isOpen) {
            return true
        }
        if (event != null) {
            // A second finger or a zoomed image cancels tracking and returns false, so the view
            // can pinch or pan.
            if (event.pointerCount > 1) {
                lastEventY = -1f
                swipeActive = false
                return false
            }
            if ((v is TouchImageView) && v.isImageZoomed()) {
                lastEventY = -1f
                swipeActive = false
                return false
            }
        }
        if (event == null) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastEventY = -1f
                startX = event.x
                startY = event.y
                swipeActive = false
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // isOpen is set before animating, so events that arrive during the animation hit
                // the check at the top.
                if (swipeActive && !MediaBrowserState.isOpen) {
                    MediaBrowserState.isOpen = true
                    if (event.action == MotionEvent.ACTION_UP && abs(event.y - startY) > dismissThreshold) {
                        ViewAnimationHelper.animateDismiss(this, true)
                    } else {
                        ViewAnimationHelper.animateDismiss(this)
                    }
                }
                isMainImageActive = true
                swipeActive = false
                startX = -1f
                startY = -1f
            }

            MotionEvent.ACTION_MOVE -> {
                // Covers a MOVE that arrives without a recorded DOWN.
                if (startX == -1f) {
                    startX = event.x
                }
                if (startY == -1f) {
                    startY = event.y
                }
                if (!swipeActive) {
                    val xDistance = abs(startX - event.x)
                    val yDistance = abs(startY - event.y)
                    // Example: moving 40px down and 5px sideways starts a swipe if 10dp is under
                    // 40px, while 40px sideways and 30px down never does.
                    if (yDistance > xDistance && yDistance > minVerticalDistance) {
                        setThumbVisibility(View.INVISIBLE)
                        swipeActive = true
                        fullImagePreview.visibility = View.VISIBLE
                        fullImagePreview.scaleType = ImageView.ScaleType.CENTER_CROP
                        fullImagePreview.setImageBitmap(getBitmap())
                        val width = fullImagePreview.drawable?.intrinsicWidth?.toFloat() ?: 0f
                        fullImageHeight = fullImagePreview.drawable?.intrinsicHeight?.toFloat() ?: 0f

                        // These are the root-to-image ratios, and the smaller one decides the fit.
                        // With a 1080x1920 root, a 540x540 image gives 2 and about 3.56, so the
                        // width is fitted: 1080x1080, shifted 420px down. A 1000x4000 image gives
                        // 1.08 and 0.48, so the height is fitted: 480x1920, shifted 300px right.
                        val rootViewWidth = rootView.width / width
                        val rootViewHeight = rootView.height / fullImageHeight
                        val targetWidth: Float
                        if (rootViewWidth > rootViewHeight) {
                            targetWidth = width * rootViewHeight
                            fullImageHeight = rootView.height.toFloat()
                            fitWidth = false
                        } else {
                            targetWidth = rootView.width.toFloat()
                            fullImageHeight *= rootViewWidth
                            fullImagePreview.x = 0f
                            fitWidth = true
                        }

                        fullImagePreview.layoutParams?.width = targetWidth.toInt()
                        fullImagePreview.layoutParams?.height = fullImageHeight.toInt()
                        fullImagePreview.translationY = (rootView.height.toFloat() - fullImageHeight) / 2
                        fullImagePreview.translationX = (rootView.width.toFloat() - targetWidth) / 2
                        // Both values are set to the y where the swipe starts, so the first drag
                        // step moves nothing and scaling counts from here.
                        lastEventY = event.y
                        dragStartY = event.y
                    }
                } else {
                    if (lastEventY == -1f) {
                        lastEventY = event.y
                    }

                    val currentImage = currentImageView()
                    if (currentImage != null && currentImage.visibility == View.VISIBLE) {
                        currentImage.visibility = View.INVISIBLE
                    }

                    val preview = fullImagePreview
                    if (preview.visibility != View.VISIBLE) {
                        preview.visibility = View.VISIBLE
                    }

                    if (getStatusBarColor() == 0) {
                        setThumbVisibility(View.INVISIBLE)
                    }

                    // The scale shrinks linearly with distance from dragStartY in either direction
                    // and is clamped at 0.5. Example: a 14dp drag gives 1 - 14/70 = 0.8, and 35dp
                    // or more gives 0.5.
                    val scale = 1 - abs(dragStartY - event.y) / dismissDistance
                    setScale(if (scale > 0.5f) scale else 0.5f)
                    // Moves the preview by this event's change in y, so it follows the finger up
                    // or down.
                    fullImagePreview.y = fullImagePreview.y + (event.y - lastEventY)
                    lastEventY = event.y
                    setBackgroundAlpha(8)
                }
            }
        }
        // Returning false lets the view's own touch handling still receive every event.
        return false
    }

    private val fullImagePreview: ImageView get() = fullImagePreviewLazy.value
}
