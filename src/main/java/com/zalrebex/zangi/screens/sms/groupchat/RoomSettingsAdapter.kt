/*
 * Shows a list of RoomSettingsItem rows. Each row is a RoomSettingsAdapterItem view inside an
 * ItemViewHolder, with this adapter as its click listener. A click arrives at onItemClicked, goes
 * through onSettingClicked, and is forwarded to delegate. A null list gives a count of zero, but
 * getItems, getItemPosition and binding use !!, so they need items to be set.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder

class RoomSettingsAdapter(
    private val delegate: RoomSettingsActionListener,
    private var items: List<RoomSettingsItem>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RoomSettingsActionListener, RoomSettingsAdapterItemListener {


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    /**
     * viewType is ignored because every row is the same RoomSettingsAdapterItem view.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val context = parent.context
        val adapterItem =
            com.zalrebex.zangi.items.ItemViewHolder(RoomSettingsAdapterItem(context, this))
        return adapterItem
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun bindItemView(holder: ItemViewHolder, position: Int) {
        (holder.itemView as RoomSettingsAdapterItem).configureItem(
            position,
            items!![position]
        )
    }

    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        onSettingClicked(item.source)
    }

    fun getItems(): List<RoomSettingsItem> {
        return items!!
    }

    /**
     * Only swaps the list reference and sends no notify call, so the caller must trigger a redraw.
     */
    fun setItems(newItems: List<RoomSettingsItem>?) {
        items = newItems
    }

    fun getItemPosition(source: RoomSettingsItem): Int {
        return items!!.indexOf(source)
    }

    /**
     * indexOf uses RoomSettingsItem equality, which is not overridden. The argument must therefore
     * be the same instance held in the list.
     */
    fun refreshItem(source: RoomSettingsItem) {
        val itemPosition = getItemPosition(source)
        notifyItemChanged(itemPosition)
    }

    override fun onSettingClicked(item: RoomSettingsItem) {
        delegate.onSettingClicked(item)
    }

}
