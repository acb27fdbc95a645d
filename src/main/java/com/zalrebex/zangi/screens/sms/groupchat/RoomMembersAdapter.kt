package com.zalrebex.zangi.screens.sms.groupchat

import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.items.ItemViewHolder

/**
 * Row 0 (role DELETED) is the "all admin" switch; every other row is a member with its admin box.
 */
class RoomMembersAdapter(
    private val delegate: MemberRoleListener,
    private var members: List<RoomMemberItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AdminSwitchListener, RoomMembersItemClickListener {

    /**
     * Returns the adapter's own list, not a copy.
     */
    fun getList(): List<RoomMemberItem> = members

    /**
     * Replaces the rows without notifying; the caller has to refresh the adapter.
     */
    fun setList(list: List<RoomMemberItem>) {
        members = list
    }

    override fun getItemViewType(position: Int): Int {
        // View type 0 is the switch row, and 1 is a member row.
        return if (members[position].role == MemberRole.DELETED) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0)
            ItemViewHolder(RoomMembersAdapterAdminItem(parent.context, this))
        else
            ItemViewHolder(RoomMembersAdapterItem(parent.context, this))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The row class set in onCreateViewHolder picks which configureItem runs.
        if (view is RoomMembersAdapterAdminItem)
            view.configureItem(position, members[position])
        else
            (view as RoomMembersAdapterItem).configureItem(position, members[position])
    }

    override fun getItemCount(): Int = members.size

    override fun onChanged(isChecked: Boolean) {
        delegate.changeAllAdmin(isChecked)
    }

    /**
     * The row's flag is flipped before the delegate asks for the new role; rows that are disabled
     * (me, the owner, a pending request) do not change.
     */
    override fun onItemClicked(position: Int, item: RoomMembersAdapterItem) {
        val member = item.source
        // Loading rows are skipped, so a second tap cannot send another change before the server
        // answers.
        if (!member.isEnabled || member.isLoading) return
        member.isChecked = !member.isChecked
        delegate.changeMemberRole(position, member)
    }

}
