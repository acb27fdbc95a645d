/*
 * Shows the blocked numbers in a list built in code. onCreateView makes the list and its tap
 * handler, and onResume fills it, so the adapter is rebuilt from the blocked-number store on every
 * resume. Each row pairs a blocked number with the matching contact's name and label.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.BlockContactsListAdapter
import com.zalrebex.zangi.addcontact.ContactLabels
import com.zalrebex.zangi.items.BlockContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.pcglobalco.bingotelapp.R

/**
 * The block list (privacy settings): each blocked number with its contact's name and the number's
 * label. Tapping a row asks to unblock it; the list is read again each time the screen shows.
 */
class BlockContactsFragment : BaseScreenFragment() {

    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        list.setOnItemClickListener { _, row, position, _ ->
            val item = list.adapter.getItem(position) as BlockContactItem
            // A row whose item has no number is ignored instead of reaching the unblock dialog.
            val number = item.number ?: return@setOnItemClickListener
            // The number goes as a one-item list, together with the tapped row's label view.
            showUnblockDialog(listOf(number), row.findViewById<TextView>(R.id.number_type))
        }
        listView = list
        return list
    }

    override fun onResume() {
        super.onResume()
        // Without an attached context nothing is read, and the list keeps its previous adapter.
        val context = context ?: return
        val contacts = Engine.getInstance().contactService
        val items = Engine.getInstance().servicesB.allBlockedNumbers.map { blocked ->
            val number = blocked.blockedNumber
            val contact = contacts.getContactByNumber(number)
            // Takes the label of the first contact number equal to the blocked one, either as
            // stored or in full form. With no contact or no match the label is null.
            val label = contact?.numbers?.firstOrNull { it.number == number || it.fullNumber == number }?.label
            // With no contact the number is also the shown name. For example, an unknown 5551234
            // shows as 5551234.
            BlockContactItem(contact?.name ?: number, number, ContactLabels.getLabelText(label, context))
        }
        listView?.adapter = BlockContactsListAdapter(items, context)
    }
}
