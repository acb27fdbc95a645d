/*
 * Looks up the e-mail field, label text and delete button once, when the row view is created, and
 * attaches a text watcher so the adapter's list is updated on every edit rather than only when the
 * row is saved.
 */
package com.zalrebex.zangi.addcontact

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pcglobalco.bingotelapp.R

/** One e-mail row (EmailsAdapterView); what is typed goes back into the adapter's item of this row. */
class EmailViewHolder(itemView: View, adapter: EmailsAdapter) : RecyclerView.ViewHolder(itemView) {
    /**
     * The !! makes construction throw a NullPointerException if the row layout lacks any of these
     * three ids.
     */
    val contactEmail: EditText = itemView.findViewById<EditText>(R.id.email_adapter_contact_number)!!
    val tvEmailLabel: TextView = itemView.findViewById<TextView>(R.id.email_adapter_tv_label)!!
    val deleteButton: ImageView = itemView.findViewById<ImageView>(R.id.email_adapter_delete_button)!!

    init {
        contactEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // With no list in the adapter, the typed text is not recorded anywhere.
                val items = adapter.items ?: return
                // adapterPosition is -1 while the row is being removed or not yet bound, and the
                // list may have shrunk, so only an index inside the list is written.
                if (adapterPosition in items.indices) {
                    items[adapterPosition].email = s.toString()
                }
            }
        })
    }
}
