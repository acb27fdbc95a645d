/*
 * Finds the ClickableSpan under a touch by mapping the point to a character offset in the text's
 * Layout, then reports it to the listener or lets the span handle its own click. onTouchEvent and
 * handleTouchEvent differ only in how they turn event coordinates into layout coordinates. Both
 * end in handle, which looks the span up with findLink. The row and position are fixed when an
 * instance is created.
 */
package com.zalrebex.zangi.utils

import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.listeners.LinkClickListener

/**
 * Turns taps on a message's text into LinkClickListener calls carrying the row and its position:
 * the tapped link, or null for a tap beside the links. Works as a TextView's movement method and
 * for text a row draws itself (handleTouchEvent).
 */
class LinkMovementHelper private constructor(private val row: View?, private val position: Int,
                                             private val listener: LinkClickListener?) : LinkMovementMethod() {

    /**
     * Only down and up are taken here; moves and cancels go to LinkMovementMethod's own handling.
     */
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(widget, buffer, event)
        }
        // Before the view is laid out there is no layout, so the touch is left unhandled.
        val layout = widget.layout ?: return false
        // Layout coordinates: a tap at x 50 in a view with 16 px left padding and no scroll lands
        // at 34.
        val x = event.x - widget.totalPaddingLeft + widget.scrollX
        val y = event.y - widget.totalPaddingTop + widget.scrollY
        // Lifting a finger away from any link still reports to the listener, with a null url, and
        // the touch is consumed even when there is no listener.
        if (findLink(layout, buffer, x, y) == null && action == MotionEvent.ACTION_UP) {
            listener?.onLinkClicked(row, null, position)
            return true
        }
        return handle(layout, buffer, x, y, action, widget)
    }

    /** For text drawn at (left, top) inside the touched view; false when the touch is not on a link. */
    fun handleTouchEvent(left: Int, top: Int, layout: Layout, text: Spannable, event: MotionEvent): Boolean {
        // The row takes the widget's place, so without a listener the span's own onClick receives
        // the row.
        return handle(layout, text, event.x - left, event.y - top, event.action, row)
    }

    private fun handle(layout: Layout, text: Spannable, x: Float, y: Float, action: Int, widget: View?): Boolean {
        val span = findLink(layout, text, x, y)
        if (span == null) {
            Selection.removeSelection(text)
            return false
        }
        if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(text)
            if (listener != null) {
                // Only a URLSpan carries a url; any other clickable span reports null, like a tap
                // beside the links.
                listener.onLinkClicked(row, (span as? URLSpan)?.url, position)
            } else if (widget != null) {
                span.onClick(widget)
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Selecting the span's range shows it as pressed until the up clears the selection.
            Selection.setSelection(text, text.getSpanStart(span), text.getSpanEnd(span))
        }
        // True only for a down or up on a link, so a move over a link passed to handleTouchEvent
        // returns false.
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN
    }

    private fun findLink(layout: Layout, text: Spannable, x: Float, y: Float): ClickableSpan? {
        // Points left of or above the text, or below its last line, match no link.
        if (x < 0 || y < 0 || y > layout.height) return null
        val line = layout.getLineForVertical(y.toInt())
        // getOffsetForHorizontal snaps to the nearest character, so without this check a tap in
        // the blank space after a short line would hit a link ending that line.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, x)
        // A zero-width range returns the spans that touch the offset; where several overlap, the
        // first one is taken.
        return text.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    companion object {
        @JvmStatic
        fun create(row: View?, position: Int, listener: LinkClickListener?): LinkMovementHelper {
            return LinkMovementHelper(row, position, listener)
        }

        @JvmStatic
        fun createMovementMethod(row: View?, position: Int, listener: LinkClickListener?): MovementMethod {
            // The same kind of instance, typed as a MovementMethod for TextView.setMovementMethod.
            return create(row, position, listener)
        }
    }
}
