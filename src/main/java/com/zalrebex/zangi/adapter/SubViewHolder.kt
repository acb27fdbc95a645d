/*
 * bindText sets the label's text and then requests a layout, because SubView sizes and places the
 * label from its text in onMeasure and onLayout.
 */
package com.zalrebex.zangi.adapter

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.SimpleTextView

class SubViewHolder(itemView: SubView) : RecyclerView.ViewHolder(itemView) {
    private val subText: SimpleTextView? = itemView.subText

    fun bindText(text: String) {
        subText?.text = text
        itemView.requestLayout()
    }
}
