/*
 * Lays out a single vertical RecyclerView for the members list, inset 18 dp on each side and 100
 * dp from the top.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.DensityUtils

class RoomMembersView(context: Context) : ViewGroup(context) {
    var recyclerView: RecyclerView = RecyclerView(context)
    private val leftRightMargin: Int = DensityUtils.dpToPx(18)
    private val topM: Int = DensityUtils.dpToPx(100)

    init {
        val manager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(manager)
        // Nested scrolling is off so that an enclosing scroller takes the scroll gestures.
        recyclerView.setNestedScrollingEnabled(false)
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The bottom edge is b - t, the view's own height, so the list runs from topM to the
        // bottom.
        recyclerView.layout(leftRightMargin, topM, measuredWidth - leftRightMargin, b - t)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        recyclerView.measure(widthMeasureSpec, heightMeasureSpec - topM)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
