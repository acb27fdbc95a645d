/*
 * Shows a horizontal list of contact items and reports avatar taps by position. Each bound item
 * receives a weak reference to this adapter as its delegate. onAvatarClick forwards the position
 * to an ItemSelectListener that is also held weakly, so a tap does nothing when no listener is set
 * or the listener has been collected.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.ContactItem
import java.lang.ref.WeakReference

class ForwardHorizontalAdapter(private val context: Context, private val items: List<ContactItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ForwardHorizontalListItem.AvatarClickListener {
    /**
     * Weak reference, so this adapter does not keep the listener alive.
     */
    private var listener: WeakReference<ItemSelectListener>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(group, viewType)
    }

    fun setListener(listener: WeakReference<ItemSelectListener>?) {
        this.listener = listener
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = ForwardHorizontalListItem(context)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Rebinding sets the item data, its position and the delegate again, so a recycled view
     * reports the position it was last bound with.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardHorizontalListItem
        item.configureItem(items[position], position)
        item.delegate = WeakReference(this)
    }

    /**
     * A cleared weak reference returns null, and the tap is dropped.
     */
    override fun onAvatarClick(position: Int) {
        if (listener != null) {
            val listener = listener!!.get()
            listener?.onItemSelected(position)
        }
    }

    interface ItemSelectListener {
        fun onItemSelected(position: Int)
    }
}
