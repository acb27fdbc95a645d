/*
 * Feeds ContactEmail items to a RecyclerView, one EmailsAdapterView row each. Binding fills in the
 * email and label, fades in rows not yet animated, and sends delete or label taps to listener with
 * the row position. removeItem and setItemLabel edit items in place, then notify the view.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.pcglobalco.bingotelapp.R

class EmailsAdapter(
    val items: ArrayList<ContactEmail>?,
    private val context: Context,
    private var isFromEdit: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: ItemClickListener? = null
    /**
     * Highest position whose fade-in has run. Starting at -1 lets row 0 animate on its first bind,
     * and rows scrolled back into view do not animate again.
     */
    private var lastAnimatedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createEmailHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindEmailHolder(holder as EmailViewHolder, position)
    }

    fun createEmailHolder(parent: ViewGroup, viewType: Int) =
        EmailViewHolder(EmailsAdapterView(context, isFromEdit) as View, this)

    fun bindEmailHolder(holder: EmailViewHolder, position: Int) {
        val contactNumberHolder = items!![position]
        val itemView = holder.itemView
        startItemAnimation(itemView, position)
        holder.contactEmail.setText(contactNumberHolder.email)
        holder.contactEmail.requestFocus()
        // A mobile label does not fit an e-mail, so it is shown as home
        if (contactNumberHolder.label == context.getString(R.string.title_mobile) || contactNumberHolder.label == "Mobile") {
            contactNumberHolder.label = context.getString(R.string.title_home)
        }
        holder.tvEmailLabel.text = contactNumberHolder.label

        holder.deleteButton.setOnClickListener { _ ->
            if (listener != null) {
                // The callback gets the view that was tapped, so a single listener can tell a
                // delete tap from a label tap.
                listener!!.onClick(position, holder.deleteButton)
            }
        }
        holder.tvEmailLabel.setOnClickListener { v ->
            if (listener != null) {
                listener!!.onClick(position, holder.tvEmailLabel)
            }
        }

    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun removeItem(position: Int) {
        items?.removeAt(position)
        // Keeps the fade threshold in step with the shorter list: with rows 0 to 2 shown (value
        // 2), removing one leaves value 1, so a new row added at position 2 still fades in.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    private fun startItemAnimation(itemView: View, position: Int) {
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            itemView.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    fun setItemLabel(position: Int, labelType: ContactLabels.LabelType) {
        items!![position].label = ContactLabels.LabelType.LabelTypeMapper.toLabel(labelType)
        notifyItemChanged(position)
    }
}
