package com.zalrebex.zangi.items

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Plain holder; binding is done by the owning adapter.
 */
class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
