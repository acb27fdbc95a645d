/*
 * Shows selected contacts as a horizontal RecyclerView of MultiSelectHorizontalListItem rows and
 * reports which position was tapped. Each bound row gets this adapter as its weak click listener,
 * and the adapter passes the position on to a weakly held SelectionListener. updateItems swaps the
 * list and refreshes the view, while setItems only swaps it.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.SelectedContactItem
import com.zalrebex.zangi.screens.contacts.MultiSelectHorizontalListItem
import java.lang.ref.WeakReference

class MultiSelectHorizontalAdapter(private val context: Context, private var items: List<SelectedContactItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    MultiSelectHorizontalListItem.ItemClickListener {

    /**
     * Held weakly; when it is unset or has been collected, taps are ignored.
     */
    private var delegate: WeakReference<SelectionListener>? = null

    /**
     * There is no notify here, so the rows on screen stay as they were until something such as
     * updateItems triggers a refresh.
     */
    fun setItems(items: List<SelectedContactItem>) {
        this.items = items
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as MultiSelectViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    interface SelectionListener {
        fun onItemChosen(position: Int)
    }

    fun setDelegate3(delegate: WeakReference<SelectionListener>?) {
        this.delegate = delegate
    }

    class MultiSelectViewHolder(itemView: MultiSelectHorizontalListItem) :RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateItems(listItem: List<SelectedContactItem>) {
        this.items = listItem
        notifyDataSetChanged()
    }

    /**
     * Passes on the position it receives without looking it up in items.
     */
    override fun onItemClick(position: Int) {
        delegate?.get()?.onItemChosen(position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): MultiSelectViewHolder {
        val item = MultiSelectHorizontalListItem(context)
        return MultiSelectViewHolder(item)
    }

    fun bindHolder(holder: MultiSelectViewHolder, position: Int) {
        val item = holder.itemView as MultiSelectHorizontalListItem
        // The position is handed to the row together with its contact.
        item.configureItem(items[position], position)
        // Set on every bind, so a recycled row always reports to this adapter.
        item.delegate = WeakReference(this)
    }
}
