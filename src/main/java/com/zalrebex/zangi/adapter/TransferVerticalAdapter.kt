package com.zalrebex.zangi.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.items.TransferContactListItem
import com.zalrebex.zangi.utils.ContactItem

/**
 * The recipient list of a credit transfer: the contact rows of the picker's data source, and
 * search rows carrying a typed number or an unsaved chat's number. A click reports the row's index in getItems().
 */
class TransferVerticalAdapter(private val context: Context, items: List<ContactItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), TransferContactListItem.OnItemSelectedListener {

    /**
     * Only the filtered rows are kept, so a clicked index points into this list, not into the one
     * passed in.
     */
    private var items: List<ContactItem> = shown(items)
    private var listener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemClick(e: Int?)
    }

    fun setListener(listener: ItemClickListener?) {
        this.listener = listener
    }

    fun getItems(): List<ContactItem> = items

    fun setItems(items: List<ContactItem>) {
        this.items = shown(items)
        notifyDataSetChanged()
    }

    /**
     * Titles, group chats and the create-contact row are no transfer targets; the chat with a number
     * not saved as a contact is a row of that number (as a typed one).
     */
    private fun shown(items: List<ContactItem>): List<ContactItem> = items.mapNotNull {
        val chat = it.conversation
        // Rows with a saved contact and search rows stay as they are.
        if (it.contact != null || it.type == ContactItem.ForwardItemType.SEARCH_TYPE) it
        else if (it.type == ContactItem.ForwardItemType.CHAT_TYPE && chat != null && !chat.isGroup && chat.contactNumber?.contacts.isNullOrEmpty())
            // The new search row has no contact and carries the chat's jid as its number.
            ContactItem(it.id, null, chat, ContactItem.ForwardItemType.SEARCH_TYPE, chat.conversationJid, false)
        else null
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = TransferContactListItem(context)
        // Each row reports its selection back here, which passes it to the listener.
        item.delegate = this
        return ItemViewHolder(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TransferContactListItem).configureItem(items[position], position)
    }

    override fun onItemSelected(position: Int?) {
        // The position may be null; it is passed on unchanged.
        listener?.onItemClick(position)
    }
}
