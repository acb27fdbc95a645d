/*
 * A bare RecyclerView view holder that only wraps the given item view.
 */
package com.zalrebex.zangi.items

import androidx.recyclerview.widget.RecyclerView
import android.view.View

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
