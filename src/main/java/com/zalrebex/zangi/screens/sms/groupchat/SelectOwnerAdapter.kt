/*
 * Shows a list of SelectOwnerItem candidates. Each row is a SelectOwnerAdapterItem inside an
 * ItemViewHolder, with this adapter as its click listener. A click brings the row position and the
 * row's source to onOwnerSelected, which forwards both to delegate. A null list gives a count of
 * zero, but binding uses !! on owners.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

class SelectOwnerAdapter(
    private val delegate: SelectOwnerListener,
    private var owners: List<SelectOwnerItem>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SelectOwnerListener,
    SelectOwnerAdapterItemListener {


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    /**
     * viewType is ignored because every row uses the same SelectOwnerAdapterItem view.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val context = parent.context
        val adapterItem =
            com.zalrebex.zangi.items.ItemViewHolder(SelectOwnerAdapterItem(context, this))
        return adapterItem
    }

    override fun getItemCount(): Int {
        return owners?.size ?: 0
    }

    fun bindItemView(holder: ItemViewHolder, position: Int) {
        (holder.itemView as SelectOwnerAdapterItem).configureItem(
            position,
            owners!![position]
        )
    }

    override fun onItemClicked(position: Int, item: SelectOwnerAdapterItem) {
        onOwnerSelected(position, item.source)
    }

    /**
     * item is nullable here, so the delegate must accept a null selection.
     */
    override fun onOwnerSelected(position: Int, item: SelectOwnerItem?) {
        delegate.onOwnerSelected(position, item)
    }

    /**
     * Only replaces the reference and sends no notify call, so the caller must refresh the list.
     */
    fun setOwners(newOwners: List<SelectOwnerItem>?) {
        owners = newOwners
    }

}
