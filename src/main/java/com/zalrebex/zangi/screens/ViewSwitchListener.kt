/*
 * Swaps visibility between two views around an animation. Showing the first happens as the
 * animation starts, while showing the second waits until it ends. Cancel and repeat are ignored,
 * so a cancelled hide leaves both views as they were.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.view.View

class ViewSwitchListener(private val showFirst: Boolean, private val firstView: View?, private val secondView: View?) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        // Bringing the first view to the front makes it draw above its siblings while it animates
        // in.
        if (showFirst) {
            firstView!!.visibility = View.VISIBLE
            firstView.bringToFront()
            secondView!!.visibility = View.GONE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        // The first view is hidden only at the end, so it stays visible while its outgoing
        // animation plays.
        if (!showFirst) {
            firstView!!.visibility = View.GONE;
            secondView!!.visibility = View.VISIBLE;
        }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
