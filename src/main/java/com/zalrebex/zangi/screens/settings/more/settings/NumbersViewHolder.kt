/*
 * Holds one row's three views, each looked up once by id, and exposes them through getters. A text
 * watcher copies every edit of the number field into the adapter's item at this holder's current
 * position.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pcglobalco.bingotelapp.R

/**
 * One number row (NumbersAdapterView): the number field, its label, and the delete button. What is
 * typed goes back into the adapter's item of this row.
 */
class NumbersViewHolder(itemView: View, adapter: NumbersAdapter) : RecyclerView.ViewHolder(itemView) {
    private val numberView: EditText = itemView.findViewById<EditText>(R.id.number_adapter_contact_number)!!
    private val typeView: TextView = itemView.findViewById<TextView>(R.id.number_adapter_tv_label)!!
    /**
     * The field named labelView holds the delete button, while typeView holds the label text.
     */
    private val labelView: View = itemView.findViewById<View>(R.id.number_adapter_delete_button)!!

    init {
        numberView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Nothing is written when the adapter has no item list.
                val items = adapter.getItems() ?: return
                // Skips positions outside the list, such as -1 when the holder has no adapter
                // position, so the index never throws.
                if (adapterPosition in items.indices) {
                    items[adapterPosition].number = s.toString()
                }
            }
        })
    }

    fun getNumberView(): EditText = numberView

    fun getTypeView(): TextView = typeView

    fun getLabelView(): View = labelView
}
