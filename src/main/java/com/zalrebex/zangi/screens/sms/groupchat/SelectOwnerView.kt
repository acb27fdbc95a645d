/*
 * Hosts the owner-selection list as a RecyclerView with a LinearLayoutManager, placed 80 dp below
 * the top with 18 dp side margins. A "no results" message is added beside the list the first time
 * it has to be shown. Callers attach an adapter to recyclerView and switch between the list and
 * the message with setAdapterVisibility.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SelectOwnerView(context: Context) : RelativeLayout(context) {
    /**
     * Assigned by createRecyclerView during init, so it is ready as soon as the constructor
     * returns.
     */
    lateinit var recyclerView: RecyclerView

    private var _tvNoResult: TextView? = null

    /**
     * Reading this creates and adds the message view on first use; code that must not create it
     * reads _tvNoResult instead.
     */
    private val tvNoResult: TextView
        get() {
            if (_tvNoResult == null) {
                createTvNoResult()
            }
            return _tvNoResult!!
        }

    private val leftRightMargin = DensityUtils.dpToPx(18)

    init {
        layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // As a clickable view it consumes taps on its empty area rather than passing them to views
        // behind it.
        isClickable = true
        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        val linearlayoutManager = LinearLayoutManager(context)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        params.topMargin = DensityUtils.dpToPx(80)
        params.rightMargin = leftRightMargin
        params.leftMargin = leftRightMargin
        recyclerView.layoutParams = params
        recyclerView.layoutManager = linearlayoutManager
        // With nested scrolling off, the list does not coordinate its scrolling with an enclosing
        // scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    private fun createTvNoResult() {
        _tvNoResult = TextView(context)
        val params = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The message sits 40 dp lower than the list's top margin and is centred horizontally.
        params.topMargin = DensityUtils.dpToPx(120)
        params.rightMargin = leftRightMargin
        params.leftMargin = leftRightMargin
        _tvNoResult?.layoutParams = params
        _tvNoResult?.gravity = RelativeLayout.CENTER_HORIZONTAL
        _tvNoResult?.text = context?.getString(R.string.no_found_results)
        _tvNoResult?.textSize = 24f
        _tvNoResult?.let { it.textColor = ContextCompat.getColor(context, R.color.bef_text_color_trans_6) }
        addView(_tvNoResult)
    }

    /**
     * Passing true shows the message, creating it if needed, and hides the list. Passing false
     * hides the message only if it already exists, so it is never created just to be hidden.
     */
    fun setAdapterVisibility(visible: Boolean) {
        if (visible) {
            tvNoResult.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            _tvNoResult?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
