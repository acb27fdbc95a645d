/*
 * Shows a list of InfoNumberItemSource entries in a RecyclerView, with each row an InfoNumberItem
 * view. Rows report their clicks back to this adapter, which takes the row's itemSource and passes
 * it to an ItemListener held through a weak reference. The whole list is replaced at once by
 * setItems or setItem, and each of these triggers a full refresh.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.items.InfoNumberItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference
import java.util.ArrayList

class InfoNumberAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    InfoNumberItem.InfoNumberItemDelegate {
    /**
     * Held weakly so the adapter does not keep the listener alive; if it was never set or has been
     * collected, row events are dropped.
     */
    private var delegate: WeakReference<ItemListener>? = null
    private var items : List<InfoNumberItemSource> = ArrayList()


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    interface ItemListener {
        fun onItemClicked(item : InfoNumberItemSource)
        fun onItemViewClicked(item : InfoNumberItemSource, view: View)
        fun onItemLongClicked(item : InfoNumberItemSource)
    }

    fun setDelegate2(delegate: WeakReference<ItemListener>?) {
        this.delegate = delegate
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun createHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val item = InfoNumberItem(context)
        // Each new row reports its clicks to this adapter, also through a weak reference.
        item.delegate = WeakReference(this)
        return ItemViewHolder(item)
    }

    /**
     * Works only on holders made by createHolder, because the cast to InfoNumberItem fails for any
     * other view.
     */
    @SuppressLint("SetTextI18n")
    fun bindHolder(holder: ItemViewHolder, position: Int) {

        (holder.itemView as InfoNumberItem).configureItem(items[position])
    }

    fun setItems(items: List<InfoNumberItemSource>) {
        // Keeps the caller's list reference rather than copying it.
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Wraps one source in a new one-element list, so after setItem(x) getItemCount returns 1.
     */
    fun setItem(item: InfoNumberItemSource) {
        val list = ArrayList<InfoNumberItemSource>()
        list.add(item)
        this.items = list
        notifyDataSetChanged()
    }

    /**
     * The !! throws if the row was never bound to a source, so events must come only from bound
     * rows.
     */
    override fun onItemClick(item: InfoNumberItem, view: View) {
        delegate?.get()?.onItemViewClicked(item.itemSource!!,view)
    }

    override fun onItemLongClick(item: InfoNumberItem) {
        delegate?.get()?.onItemClicked(item.itemSource!!)
    }

    override fun onMoreClick(item: InfoNumberItem) {
        delegate?.get()?.onItemLongClicked(item.itemSource!!)
    }
}
