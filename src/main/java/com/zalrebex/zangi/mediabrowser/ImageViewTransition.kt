/*
 * Animates a rounded image between a thumbnail's on-screen spot and a fitted, centered full-screen
 * spot, or drops it off the bottom of the screen. The choice depends on whether the browser is
 * opening, closing, being dismissed or returning via back. Views, the bitmap and background
 * effects all come from the delegated ViewAnimationCallback. The constructor measures the root and
 * thumbnail, fits the bitmap, picks an AnimationState and configures the animator and starting
 * translation. The instance is its own animator listener: onAnimationStart swaps thumbnail and
 * image visibility and animates the background, and onAnimationEnd hides the image and clears
 * MediaBrowserState.isOpen.
 */
package com.zalrebex.zangi.mediabrowser

import a.a.a.a.f
import android.animation.Animator
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import androidx.fragment.app.FragmentManager
import androidx.core.content.ContextCompat
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.MarginUtils
import com.pcglobalco.bingotelapp.R

/**
 * isBackReturn is not stored; it selects RETURN and, like isReturning, makes the background start
 * from getStartScale.
 */
class ImageViewTransition(
    viewAnimationCallback: ViewAnimationCallback,
    private var isReturning: Boolean,
    private var isDismissing : Boolean,
    isBackReturn: Boolean) : Animator.AnimatorListener, ViewAnimationCallback by viewAnimationCallback {
    private val animator: f
    /**
     * Resolved lazily through the delegated callback on first use inside init; a null thumbnail
     * yields zero sizes and skips the screen-location lookup.
     */
    private val thumbView: ImageView? by lazy {
        getThumbImage()
    }
    /**
     * Pixels of the thumbnail hidden above its visible rect; nonzero only when that rect starts
     * exactly 56dp below the root's top.
     */
    private val topClip: Float
    /**
     * Pixels of the thumbnail hidden below its visible rect, used only when topClip is zero.
     */
    private val bottomClip: Float
    private val targetHeight: Int
    private val targetWidth: Int
    private val thumbRect = Rect()
    private val rootRect = Rect()
    /**
     * Start at 1 and become the bitmap's size scaled to fit the root; they stay 1 when getBitmap
     * returns null.
     */
    private var imageWidth = 1f
    private var imageHeight = 1f
    private var isThumbVisible = true
    private var startScale = 1f
    private var state = AnimationState.OPEN
    /**
     * Shared by the view animator and animateBackground so the image move and background change
     * take the same time.
     */
    private var durationMs = 200L
    private val rootWidth: Int
    private val rootHeight: Int
    private val clipWidth: Int
    private val clipHeight: Int
    private val imageView: RoundImageView
    private val rootView = getRootView()
    private val cornerRadius = rootView.context.resources.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()
    /**
     * May be null, in which case status bar colors are left unchanged.
     */
    private val activity = HomeActivity.getInstance() as Activity?

    init {
        // Root metrics are read first because the fit, centering and clipping below all depend on
        // them.
        rootView.getGlobalVisibleRect(rootRect)
        rootWidth = rootView.width
        rootHeight = rootView.height
        imageView = getImageView()

        val bitmap = getBitmap()
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            imageWidth = bitmap.width.toFloat()
            imageHeight = bitmap.height.toFloat()
            if (thumbView == null) {
                // Fits the bitmap inside the root by the smaller ratio: a 2000x1000 bitmap in a
                // 1080x1920 root gives ratios 0.54 and 1.92, so both sides scale by 0.54 to
                // 1080x540.
                val widthRatio = rootView.width / imageWidth
                val heightRatio = rootView.height / imageHeight
                if (widthRatio > heightRatio) {
                    imageWidth *= heightRatio
                    imageHeight *= heightRatio
                } else {
                    imageWidth *= widthRatio
                    imageHeight *= widthRatio
                }
            } else {
                val widthRatio = rootView.width / imageWidth
                val heightRatio = rootView.height / imageHeight
                if (widthRatio > heightRatio) {
                    imageWidth *= heightRatio
                    imageHeight *= heightRatio
                } else {
                    imageWidth *= widthRatio
                    imageHeight *= widthRatio
                }
            }
        }

        val view = thumbView
        isThumbVisible = view != null && MarginUtils.isShown(view)
                && view.getGlobalVisibleRect(thumbRect)
        // Closing and back-return animations begin from the callback's current scale; opening
        // starts at 1.
        startScale = if (isReturning || isBackReturn) {
            getStartScale()
        } else {
            1f
        }

        // Back-return wins; a dismissal with an off-screen thumbnail falls straight down, a
        // visible thumbnail gets the fly-back CLOSE, and any other close falls down.
        state = if (isReturning || isBackReturn)
            when {
                isBackReturn -> AnimationState.RETURN
                isDismissing && !isThumbVisible -> AnimationState.CLOSE_DOWN_AFTER_MOVE
                isThumbVisible -> AnimationState.CLOSE
                else -> AnimationState.CLOSE_DOWN
            }
        else
            AnimationState.OPEN

        when (state) {
            AnimationState.OPEN -> {
                // Opening sizes the image view like the thumbnail and hands the fitted image size
                // to the animator; the other states swap the two.
                targetHeight = thumbView?.height ?: 0
                targetWidth = thumbView?.width ?: 0
                clipHeight = imageHeight.toInt()
                clipWidth = imageWidth.toInt()
            }
            else -> {
                targetHeight = imageHeight.toInt()
                targetWidth = imageWidth.toInt()
                clipHeight = thumbView?.height ?: 0
                clipWidth = thumbView?.width ?: 0
            }
        }

        val loc = intArrayOf(0, 0)
        // loc stays (0, 0) when there is no thumbnail, so positions then fall back to the screen
        // origin.
        thumbView?.getLocationOnScreen(loc)
        // Example: root top 0, 56dp = 168px at density 3, visible rect top 168, screen top 100,
        // giving topClip 68.
        topClip = if ((rootRect.top + DensityUtils.dpToPx(56) == thumbRect.top) && loc[1] < thumbRect.top) {
            (thumbRect.top - loc[1]).toFloat()
        } else {
            0f
        }
        // Example: a 300px-tall thumbnail with only 220px visible gives bottomClip 80.
        bottomClip = if (topClip == 0f && thumbRect.height() < (thumbView?.height ?: 0)) {
            ((thumbView?.height ?: 0) - thumbRect.height()).toFloat()
        } else {
            0f
        }
        imageView.layoutParams.width = targetWidth
        imageView.layoutParams.height = targetHeight
        animator = f.a(imageView)
                .b(durationMs)
                .a(this) as f

        when (state) {
            AnimationState.OPEN -> {
                // The image starts over the thumbnail; subtracting rootRect.top turns the screen y
                // into the root's coordinates.
                imageView.translationX = loc[0].toFloat()
                imageView.translationY = loc[1].toFloat() - rootRect.top
                // (rootWidth - imageWidth) / 2 and its height counterpart center the fitted image.
                // Clips and corner radius shrink from full to zero as the fraction goes 0 to 1,
                // dropping the thumbnail's cropped, rounded look.
                animator
                        .a((rootWidth - imageWidth) / 2)
                        .b((rootHeight - imageHeight) / 2)
                        .d(clipWidth)
                        .e(clipHeight)
                        .a { valueAnimator ->
                            imageView.topClip = topClip * (1f - valueAnimator.animatedFraction)
                            imageView.bottomClip = bottomClip * (1f - valueAnimator.animatedFraction)
                            imageView.cornerRadius = cornerRadius * (1f - valueAnimator.animatedFraction)
                        }
            }

            AnimationState.CLOSE -> {
                // A dismissal keeps the image's current translationY; otherwise it starts
                // vertically centered.
                if (!isDismissing)
                    imageView.translationY = (rootView.height - targetHeight) / 2f
                imageView.translationX = (rootWidth - imageWidth) / 2
                // The reverse of OPEN: the image ends at the thumbnail's position, and clips and
                // rounding grow from zero to full.
                animator
                        .a((loc[0]).toFloat())
                        .b(loc[1].toFloat() - rootRect.top)
                        .d(clipWidth)
                        .e(clipHeight)
                        .a { valueAnimator ->
                            imageView.topClip = topClip * valueAnimator.animatedFraction
                            imageView.bottomClip = bottomClip * valueAnimator.animatedFraction
                            imageView.cornerRadius = cornerRadius * valueAnimator.animatedFraction
                        }
            }

            AnimationState.CLOSE_DOWN -> {
                // FIT_CENTER keeps the whole bitmap visible; the image starts centered and its
                // target y is the root's bottom edge.
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.translationY = ((rootHeight - targetHeight) / 2).toFloat()
                imageView.translationX = (rootWidth - imageWidth) / 2
                animator
                        .a((rootWidth - imageWidth) / 2)
                        .b(rootView.bottom.toFloat())
            }

            AnimationState.CLOSE_DOWN_AFTER_MOVE -> {
                // Like CLOSE_DOWN, but the current translationY is kept, so the drop starts from
                // wherever the image already is.
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.translationX = (rootWidth - imageWidth) / 2
                animator
                        .a((rootWidth - imageWidth) / 2)
                        .b(rootView.bottom.toFloat())
            }

            AnimationState.RETURN -> {
                // Back-return recenters the image in the root instead of heading to the thumbnail.
                imageView.translationX = (rootWidth - imageWidth) / 2
                animator
                        .a((rootWidth - imageWidth) / 2)
                        .b((rootHeight - targetHeight) / 2f)
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        // A returning transition dismisses immediately.
        if (isReturning) {
            dismiss()
            imageView.visibility = View.GONE
            MediaBrowserState.isOpen = false
        } else {
            // Otherwise the thumbnail is restored at once, but the image stays visible 600 ms
            // longer before being hidden.
            setThumbVisibility(View.VISIBLE)
            imageView.postDelayed({
                imageView.visibility = View.GONE
                MediaBrowserState.isOpen = false
            }, 600)
        }
        thumbView?.visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    /**
     * Hides the thumbnail while the image animates; the image is shown in every state.
     */
    override fun onAnimationStart(animation: Animator) {
        if (isReturning) {
            setThumbVisibility(View.INVISIBLE)
        }
        imageView.visibility = View.VISIBLE
        thumbView?.visibility = View.INVISIBLE

        when (state) {
            AnimationState.OPEN -> {
                setBackgroundAlpha(0)
                animateBackground(0f, 1f, durationMs)
                // Window.statusBarColor exists only from API 21, hence the version check.
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    val window = activity.window
                    window.statusBarColor = Color.BLACK
                }
            }
            // Back-return brings the background from startScale to 1; every closing state takes it
            // to 0 and restores the app status bar color.
            AnimationState.RETURN -> animateBackground(startScale, 1f, durationMs)
            else -> {
                animateBackground(startScale, 0f, durationMs)
                if (activity != null && Build.VERSION.SDK_INT >= 21) {
                    val window = activity.window
                    window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar_color)
                }
            }
        }
    }

    enum class AnimationState {
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN
    }

    companion object {

        /**
         * Adds the fragment under MediaBrowserFragment.TAG and records the transaction on the back
         * stack; a null manager does nothing.
         */
        fun addBrowser(imageBrowser: MediaBrowserFragment, fragmentManager: FragmentManager?, containerId: Int) {

            if (fragmentManager != null) {
                val transaction = fragmentManager.beginTransaction()
                if (transaction != null) {
                    transaction.addToBackStack(MediaBrowserFragment.TAG)
                    transaction.add(
                        containerId,
                        imageBrowser,
                        MediaBrowserFragment.TAG
                    )
                    transaction.commit()
                }
            }

        }

        /**
         * Passes isReturning true, so the end listener calls dismiss; with the thumbnail off
         * screen, isDismissing picks CLOSE_DOWN_AFTER_MOVE over CLOSE_DOWN.
         */
        fun open(viewAnimationCallback: ViewAnimationCallback, isDismissing : Boolean) {
            ImageViewTransition(viewAnimationCallback, true, isDismissing, false).start()
        }

        /**
         * isBackReturn true gives RETURN; since isReturning is false, the end shows the thumbnail
         * and hides the image after a delay instead of dismissing.
         */
        fun close(viewAnimationCallback: ViewAnimationCallback) {
            ImageViewTransition(viewAnimationCallback, false, true, true).start()
        }
    }

    /**
     * Construction only configures the animator; both companion helpers call this right after
     * constructing.
     */
    fun start() {
        animator.g()
    }
}
