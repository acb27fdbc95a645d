/*
 * Lists group chat members as (name, number) pairs in a ListView and narrows them by typed text.
 * getFilter hands out one ContactFilter that searches the full list kept in mStringFilterList.
 * When it publishes, it swaps the shown list in groupChatMembers, resizes the list view to fit up
 * to three rows and refreshes it. getView binds each row from the shown list and reports taps
 * through delegate, which callers set to receive selections.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.screens.utils.AvatarCache
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R

class FilterableContactsAdapter(
    private var context: Context?,
    private var groupChatMembers: List<Pair<String, String>>,
    private val contactsListView: ListView?
) : BaseAdapter(), Filterable {
    /**
     * Unfiltered source list that is never replaced, so widening a search after narrowing it
     * brings back entries removed earlier.
     */
    private var mStringFilterList = groupChatMembers
    private var valueFilter: ContactFilter? = null
    private val avatarInitialLoader = AvatarCache(context, R.drawable.ic_default_contact_avatar)

    /**
     * Receives the pair of the tapped row; while null, taps are ignored.
     */
    var delegate: ItemClickListener? = null

    interface ItemClickListener {
        fun onContactSelected(item: Any?)
    }

    override fun getCount(): Int {
        return groupChatMembers.size
    }

    override fun getItem(position: Int): Pair<String, String> {
        return groupChatMembers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder {
        var profilePic: ImageView? = null
        var contactName: TextView? = null
    }

    /**
     * Reuses convertView and its ViewHolder tag when given; otherwise it inflates the row and
     * caches its two child views in a new holder.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater

        val holder: ViewHolder
        if (convertView == null) {
            convertView = layoutInflater?.inflate(R.layout.filterable_contact_row, parent, false)
            holder = ViewHolder()
            holder.profilePic = convertView?.findViewById<View>(R.id.profile_pic) as? ImageView
            holder.contactName = convertView?.findViewById<View>(R.id.contact_name) as? TextView
            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Set on every bind, not only on inflate, because a recycled row would otherwise still
        // report the pair of the position it showed before.
        convertView?.setOnClickListener{
            delegate?.onContactSelected(groupChatMembers[position])
        }

        val name = groupChatMembers[position].first
        val number = groupChatMembers[position].second

        // Rows with an empty name show the number instead, and the avatar is looked up by number
        // either way.
        if(!name.isEmpty()){
            holder.contactName!!.text = name
        }else{
            holder.contactName!!.text = number
        }
        avatarInitialLoader.loadAvatar(number, holder.profilePic, R.drawable.ic_default_contact_avatar)

        return convertView!!
    }

    /**
     * Created lazily once and reused for every later call.
     */
    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ContactFilter()
        }
        return valueFilter!!
    }

    private inner class ContactFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            val results = FilterResults()
            //CHECK TO SEE IF THE ENTERED TEXT IS NULL OR NOT
            if (constraint != null && constraint.isNotEmpty()) {
                val filteredList = ArrayList<Pair<String, String>>()
                for (i in 0 until mStringFilterList.size) {
                    val name = mStringFilterList[i].first
                    val number = mStringFilterList[i].second

                    // Named entries match on the name alone and unnamed ones on the number, both
                    // compared in upper case, so "ann" finds "Ann".
                    if(!name.isEmpty()){
                        if ((name.toUpperCase()+name.toUpperCase()).contains(constraint.toString().toUpperCase())) {
                            filteredList.add(mStringFilterList[i])
                        }
                    }else{
                        if (number.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filteredList.add(mStringFilterList[i])
                        }
                    }

                }
                results.count = filteredList.size
                results.values = filteredList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // From here the adapter counts and binds from the filtered list until the next
            // publish.
            groupChatMembers = results.values as List<Pair<String, String>>
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Height is 40 dp per matched row, capped at three rows: five matches give 120 dp, and
            // no matches collapse the list to zero height.
            when (groupChatMembers.size) {
                0 -> params.height = MediaUtils.dpToPx(0)
                1 -> params.height = MediaUtils.dpToPx(40)
                2 -> params.height = MediaUtils.dpToPx(40 * 2)
                3 -> params.height = MediaUtils.dpToPx(40 * 3)
                else -> params.height = MediaUtils.dpToPx(40 * 3)
            }
            contactsListView?.let { 
                contactsListView.layoutParams = params
            }

            notifyDataSetChanged()
        }
    }
}
