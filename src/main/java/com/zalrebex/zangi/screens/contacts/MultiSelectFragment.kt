package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import com.zalrebex.zangi.screens.BaseScreenFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.MultiSelectHorizontalAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.enums.ContactListMode
import com.zalrebex.zangi.items.SelectedContactItem
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.SendContactFragment
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

/**
 * Picks several contacts from a list: phone contacts who are not app users, to invite by SMS
 * (INVITE_FRIENDS), or app users to write to (CONVERSTAION_CONTACTS). The mode comes with the
 * opening intent; the chosen contacts show as avatars in a row above the list, and tapping an
 * avatar takes it off again.
 */
class MultiSelectFragment : BaseScreenFragment(), MultiSelectHorizontalAdapter.SelectionListener {

    private var contacts: List<ZangiContact> = emptyList()
    private val chosen = ArrayList<ZangiContact>()
    private var chosenAdapter: MultiSelectHorizontalAdapter? = null
    private var listView: ListView? = null
    private var mode: ContactListMode? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The mode is null when the extra is absent; that case is the favorites picker.
        mode = activity?.intent?.getSerializableExtra(AppConstants.loadOnlyNotZangiContactsAction) as ContactListMode?
        val contactService = Engine.getInstance().contactService
        // a chat waiting for a contact's card (onDone) may share any phone contact
        contacts = (if (mode == ContactListMode.INVITE_FRIENDS) contactService.nonZangiContacts
                else if (ConversationHolder.conversation != null) contactService.allContacts else contactService.zangiContacts) ?: emptyList()

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL

        val chosenRow = RecyclerView(context)
        chosenRow.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Starts empty; showChosen fills it.
        val adapter = MultiSelectHorizontalAdapter(context, emptyList())
        adapter.setDelegate3(WeakReference(this))
        chosenRow.adapter = adapter
        chosenAdapter = adapter
        layout.addView(chosenRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(44)))

        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // A contact with a null name shows as a blank row. Positions match contacts one to one.
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, contacts.map { it.name ?: "" })
        list.setOnItemClickListener { _, _, position, _ ->
            val contact = contacts[position]
            // A toggle: a remove that finds nothing means the contact was not chosen, so it is
            // added. This relies on ZangiContact's equals.
            if (!chosen.remove(contact)) chosen.add(contact)
            showChosen()
        }
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        listView = list

        val done = Button(context)
        done.setText(if (mode == ContactListMode.INVITE_FRIENDS) R.string.invite_btn else R.string.confirm)
        done.setOnClickListener { onDone() }
        layout.addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return layout
    }

    private fun showChosen() {
        chosenAdapter?.updateItems(chosen.map { SelectedContactItem(it) })
        for (i in contacts.indices) {
            // The checks are set again from chosen, because taking an avatar off changes the
            // selection without a tap on the list.
            listView?.setItemChecked(i, chosen.contains(contacts[i]))
        }
    }

    /** A tapped avatar is taken off the chosen contacts. */
    override fun onItemChosen(position: Int) {
        // Ignores a position that no longer exists after the list has changed.
        if (position in chosen.indices) {
            chosen.removeAt(position)
            showChosen()
        }
    }

    /**
     * Invites go as one SMS to the first number of each chosen contact. Without a mode (the
     * contacts tab's "add to favorites") the chosen become favorites. A chat waiting for a
     * contact (ConversationHolder.conversation) gets the chosen one's card through
     * SendContactFragment; otherwise a chat opens with the chosen app user.
     */
    private fun onDone() {
        // With nothing chosen the screen stays open.
        if (chosen.isEmpty()) return
        if (mode == ContactListMode.INVITE_FRIENDS) {
            // Contacts with no number are skipped, and the rest are joined with ";". For example,
            // two contacts give "111;222".
            val numbers = chosen.mapNotNull { it.numbers?.firstOrNull()?.number }
            sendInviteSms(numbers.joinToString(";"))
        } else if (mode == null) {
            val cache = Engine.getInstance().contactService.contactCache
            for (contact in chosen) cache.setFavorite(contact, true)
        } else if (ConversationHolder.conversation != null) {
            // Only the first chosen contact is sent. SendContactFragment takes this fragment's own
            // container, and the return keeps the activity open.
            ContactManager.setContact(chosen[0])
            parentFragmentManager.beginTransaction().replace(id, SendContactFragment()).addToBackStack(null).commit()
            return
        } else {
            val contact = chosen[0]
            // A contact with no app number leaves the screen open and starts no chat.
            val number = contact.onlyZangiNumbersList.firstOrNull()?.number ?: return
            startConversationWithFlags(number, contact.name, contact, false, false)
        }
        // The invite and favorites paths close the screen here, as does a chat that has been
        // opened.
        activity?.finish()
    }
}
