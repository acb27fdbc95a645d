package com.zalrebex.zangi.extended.circularprogressbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Transfer progress ring: an arc from the top, clockwise, covering progress percent (0 to 100) of
 * the circle. A new progress value is animated to; listeners hear when the ring got there.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private var animator: ValueAnimator? = null
    /**
     * onDraw shows drawnProgress, which trails the target progress while an animation runs.
     */
    private var drawnProgress = 0f
    private var progress = 0f
    val listeners: MutableList<CircularProgressListener> = ArrayList()

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.WHITE
        paint.strokeWidth = 4f
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setThickness(thickness: Int) {
        paint.strokeWidth = thickness.toFloat()
        invalidate()
    }

    fun getProgress(): Float = progress

    /** Moves the ring to progress percent; a value below the current one (a new transfer) jumps there. */
    fun setProgress(progress: Float) {
        // Clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        val target = Math.max(0f, Math.min(100f, progress))
        this.progress = target
        // A running animation is cancelled first, so its end listeners stay silent.
        animator?.cancel()
        // Going down or staying equal skips the animation, and no listener is told.
        if (target <= drawnProgress) {
            drawnProgress = target
            invalidate()
            return
        }
        val animation = ValueAnimator.ofFloat(drawnProgress, target)
        animation.duration = 300
        animation.addUpdateListener {
            drawnProgress = it.animatedValue as Float
            invalidate()
        }
        animation.addListener(object : AnimatorListenerAdapter() {
            // Set on cancel, since onAnimationEnd follows a cancel and must not report the target
            // as reached.
            private var cancelled = false

            override fun onAnimationCancel(a: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(a: Animator) {
                if (cancelled) return
                // Iterates over a copy so a listener may remove itself during the callback.
                for (listener in ArrayList(listeners)) {
                    listener.onProgressAnimationEnd(target)
                }
            }
        })
        animator = animation
        animation.start()
    }

    fun addListener(listener: CircularProgressListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CircularProgressListener) {
        listeners.remove(listener)
    }

    /** Stops the ring where it is; listeners are not told. */
    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke so the arc is not clipped at the view's edges.
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        // -90 degrees starts at the top; 25 percent sweeps 90 degrees.
        canvas.drawArc(oval, -90f, drawnProgress * 360f / 100f, false, paint)
    }
}
