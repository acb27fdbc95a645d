/*
 * Holds the summary row's size label and spinner, read once from the FooterView, and swaps between
 * them in bindFooterText based on the text it is given.
 */
package com.zalrebex.zangi.adapter

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import com.zalrebex.zangi.utils.SimpleTextView

class FooterViewHolder(itemView: FooterView) : RecyclerView.ViewHolder(itemView) {
    private val footerText: SimpleTextView?
    private val footerSizeText: SimpleTextView?
    private val progressBar: ProgressBar?

    init {
        this.footerText = itemView.footerText
        this.footerSizeText = itemView.footerSizeText
        this.progressBar = itemView.progressBar
    }

    fun bindFooterText(cache: Any) {
        // Only an exact empty string shows the spinner; any other value shows the label, and the
        // text is set from toString in both cases.
        if (cache == "") {
            footerSizeText?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
        } else {
            footerSizeText?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE
        }

        footerSizeText?.text = cache.toString()
    }
}
