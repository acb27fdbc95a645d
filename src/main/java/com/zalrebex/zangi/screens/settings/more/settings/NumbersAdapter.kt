/*
 * Backs a list of editable contact phone numbers, with one NumbersAdapterView row per
 * ContactNumberItem. Binding fills in the number and type, forwards taps on the label and type
 * views to the ItemClickListener with the row position, and asks the listener to open the keypad
 * for the last row. The item list is shared with the caller through getItems, and removeItem and
 * setItemLabel change it in place before refreshing rows.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.zalrebex.zangi.addcontact.ContactLabels
import com.zalrebex.zangi.addcontact.ItemClickListener
import com.zalrebex.zangi.addcontact.NumbersAdapterView
import com.zalrebex.zangi.core.util.ContactNumberItem
import com.pcglobalco.bingotelapp.R

class NumbersAdapter(items: ArrayList<ContactNumberItem>?, context: Context, editable: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: ArrayList<ContactNumberItem>? = items
    private val context: Context = context
    private var editable: Boolean = editable
    private var listener: ItemClickListener? = null
    /**
     * Highest position that has played the entry fade; starting at -1 lets row 0 animate on its
     * first bind.
     */
    private var lastAnimatedPosition = -1

    fun getItems(): ArrayList<ContactNumberItem>? {
        return items
    }

    fun setListener(listener: ItemClickListener?) {
        this.listener = listener
    }

    fun getListener(): ItemClickListener? {
        return listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as NumbersViewHolder, position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): NumbersViewHolder {
        val view = NumbersAdapterView(context, editable)
        return NumbersViewHolder(view, this)
    }

    /**
     * Only rows beyond any position seen before fade in: binding 0, 1 and 2 animates each, while
     * scrolling back to 1 does not.
     */
    private fun playEntryAnimation(view: View, position: Int) {
        if (position > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_swipe))
            lastAnimatedPosition = position
        }
    }

    fun bindItem(holder: NumbersViewHolder, position: Int) {
        val item = items!![position]
        playEntryAnimation(holder.itemView, position)
        holder.getNumberView().setText(item.number)
        holder.getNumberView().requestFocus()

        // The last row gets focus and opens the keypad
        if (items.size >= 1 && position == (items.size - 1)) {
            holder.getNumberView().requestFocus()
            listener?.openKeyPad(holder.getNumberView())
        }

        holder.getTypeView().text = item.type

        // The position is captured at bind time, and removeItem rebinds every row so the captured
        // values stay current.
        holder.getLabelView().setOnClickListener {
            listener?.onClick(position, holder.getLabelView())
        }

        holder.getTypeView().setOnClickListener {
            listener?.onClick(position, holder.getTypeView())
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun removeItem(position: Int) {
        items?.removeAt(position)
        // Lowering the mark keeps the next new row animated: with rows 0 to 2 shown (mark 2),
        // removing one leaves mark 1, so a row later appended at index 2 still fades in.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    fun setItemLabel(position: Int, labelType: ContactLabels.LabelType) {
        items!![position].type = ContactLabels.LabelType.LabelTypeMapper.mapa(labelType)
        notifyItemChanged(position)
    }
}
