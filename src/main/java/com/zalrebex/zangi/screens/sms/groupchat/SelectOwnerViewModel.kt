/*
 * Builds the list of possible new owners once, at construction, from the current conversation's
 * actual members, skipping deleted members and me. With no conversation, the list stays empty.
 * filter narrows the adapter's rows by number or display name and tells the listener whether the
 * result is empty. Picking a row marks it loading and sends the hand-over to RoomManager. A
 * response naming the loading member finishes the activity, and a CHANGE_ROLE_LEAVE failure clears
 * every loading mark.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import java.lang.ref.WeakReference

/**
 * Lists the group's other members; picking one hands ownership to them and leaves the group
 * (RoomManager.changeMemberRoleAndLeave). The screen closes when the server confirms.
 */
class SelectOwnerViewModel : androidx.lifecycle.ViewModel(), RoomModel, SelectOwnerListener {

    interface Listener {
        fun setAdapterVisibility(isEnabled: Boolean)
    }

    private var activity: WeakReference<AppCompatActivity>? = null
    private var listener: Listener? = null
    private val owners = ArrayList<SelectOwnerItem>()
    private val adapter = SelectOwnerAdapter(this, owners)

    init {
        val conversation = RoomManager.conversation
        val me = conversation?.me
        conversation?.zangiGroup?.actualMembers?.filter { it.memberType != MemberRole.DELETED && it != me }?.forEach {
            owners.add(SelectOwnerItem(it, it.number, null, it.number, it.memberType))
        }
        RoomManager.addModel(this)
    }

    fun setActivity(activity: WeakReference<AppCompatActivity>) {
        this.activity = activity
    }

    fun setListener(listener: Listener) {
        this.listener = listener
        // The listener learns at once whether there are any candidates, so an empty list shows its
        // empty state without a filter call.
        listener.setAdapterVisibility(owners.isEmpty())
    }

    fun getAdapter(): SelectOwnerAdapter = adapter

    fun filter(query: String?) {
        val text = query?.toLowerCase() ?: ""
        // Only the query and the display name are lowered; the number is matched as it is. For
        // example, the query "An" becomes "an" and matches a member whose display name is "Anna".
        val list = owners.filter { text.isEmpty() || it.number.contains(text) || (it.source as? com.zalrebex.zangi.core.model.sms.ChatMember)?.displayName?.toLowerCase()?.contains(text) == true }
        adapter.setOwners(list)
        adapter.notifyDataSetChanged()
        listener?.setAdapterVisibility(list.isEmpty())
    }

    override fun onOwnerSelected(position: Int, item: SelectOwnerItem?) {
        val conversation = RoomManager.conversation ?: return
        // Only one hand-over at a time: while any row is loading, further picks are ignored.
        if (item == null || owners.any { it.isLoading }) return
        item.isLoading = true
        adapter.notifyItemChanged(position)
        RoomManager.changeMemberRoleAndLeave(conversation, item.number, null, false)
    }

    /** ChatMessageService answers the hand-over as CHANGE_ROLE_ALL, naming the picked member. */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) {
        // A response for any other member leaves the screen open.
        if (owners.any { it.isLoading && it.number == number })
            MainApplication.getMainHandler().post { activity?.get()?.finish() }
    }

    override fun requestFaild(command: GroupCommand, jid: String, number: String?) {
        if (command == GroupCommand.CHANGE_ROLE_LEAVE)
            MainApplication.getMainHandler().post {
                // Clearing every loading flag lets a new pick be accepted again.
                owners.forEach { it.isLoading = false }
                adapter.notifyDataSetChanged()
            }
    }

    fun release() {
        RoomManager.removeModel(this)
        listener = null
    }
}
