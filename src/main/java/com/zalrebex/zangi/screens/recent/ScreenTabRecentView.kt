/*
 * Builds the recent-chats tab in code as a full-screen RelativeLayout holding a thin divider, a
 * hidden empty-state block with a title and a message, the RecyclerView, and a hidden progress
 * overlay. The init block calls the create methods in a fixed order. Each container is assigned
 * before the method that fills it runs, because every view field is lateinit. The order of addView
 * calls sets drawing order, so the progress overlay sits above the list, and the list above the
 * empty-state block.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ScreenTabRecentView(context: Context) : RelativeLayout(context) {

    /**
     * Each view is assigned once during init, so reading a field before construction finishes
     * throws UninitializedPropertyAccessException.
     */
    lateinit var divider: View
    lateinit var noRecentLayout: LinearLayout
    lateinit var noRecentTitle: TextView
    lateinit var noRecentText: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var progressLayout: LinearLayout
    lateinit var progressBar: ProgressBar

    /**
     * None of the children get RelativeLayout position rules, so all of them start at the top-left
     * corner and later children draw over earlier ones.
     */
    init {
        id = R.id.screenTabRecentRootLayout
        setBackgroundResource(R.color.background_color)
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        createDividerView()
        createNoRecentLayout()
        createRecyclerViewRecent()
        createProgressLayout()
    }

    fun createDividerView() {
        divider = View(context).apply {
            setBackgroundResource(R.color.tab_stroce_color)
            layoutParams = RelativeLayout.LayoutParams(matchParent, resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        }
        addView(divider)
    }

    fun createNoRecentLayout() {
        // The container is assigned before createRecentTitle and createNoRecentText run, since
        // both add their views to noRecentLayout.
        noRecentLayout = LinearLayout(context).apply {
            id = R.id.no_recent_layout
            orientation = LinearLayout.VERTICAL
            // The empty-state block starts hidden, so nothing of it shows until its visibility is
            // changed.
            visibility = View.GONE
            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        }
        createRecentTitle()
        createNoRecentText()
        addView(noRecentLayout)
    }

    fun createRecentTitle() {
        noRecentTitle = TextView(context).apply {
            id = R.id.no_recent_title
            gravity = Gravity.CENTER
            TextViewCompat.setTextAppearance(this, R.style.LightStyleWithoutParams)
            text = context.getString(R.string.no_recent_title)
            textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
            textSize = 30f
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                // This margin pushes the title well down from the top, because the block fills the
                // whole parent.
                topMargin = context.resources.getDimensionPixelOffset(R.dimen._145sdp)
            }
        }
        noRecentLayout.addView(noRecentTitle)
    }

    fun createNoRecentText() {
        noRecentText = TextView(context).apply {
            id = R.id.no_recent_text
            gravity = Gravity.CENTER
            text = context.getString(R.string.no_recent_text)
            textColor = ContextCompat.getColor(context, R.color.color_black_text_color)
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                // DensityUtils converts 40dp to pixels for the current screen density, which gives
                // equal side insets for the message.
                leftMargin = DensityUtils.dpToPx(40)
                rightMargin = DensityUtils.dpToPx(40)
                topMargin = context.resources.getDimensionPixelOffset(R.dimen._38sdp)
            }
        }
        noRecentLayout.addView(noRecentText)
    }

    fun createRecyclerViewRecent() {
            recyclerView = RecyclerView(context).apply {
                id = R.id.recycler_view_tab_recent
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
            addView(recyclerView)
    }

    fun createProgressLayout() {
        progressLayout = LinearLayout(context).apply {
            id = R.id.progress_layout
            // Being clickable lets the visible overlay take taps, so the list underneath gets no
            // input while loading.
            isClickable = true
            setBackgroundResource(R.color.recent_progress_layout_color)
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        }
        createProgressBar()
        addView(progressLayout)
    }

    fun createProgressBar() {
        progressBar = ProgressBar(context).apply {
            // The spinner is a fixed 50dp square, centred by the overlay's gravity.
            layoutParams = LinearLayout.LayoutParams(DensityUtils.dpToPx(50), DensityUtils.dpToPx(50))
        }
        progressLayout.addView(progressBar)
    }

}
