/*
 * Backs the group-members screen with a sorted list whose first entry is a synthetic "everyone is
 * admin" toggle row. Member rows follow it only while that toggle is off. attach() builds the list
 * and registers with RoomManager, and detach() unregisters it. RoomManager callbacks are reposted
 * to the main handler, where they either rebuild the list through refreshMembers or patch single
 * rows through updateMemberAdminState. User actions arrive as changeMemberRole and changeAllAdmin,
 * which send a request and show the row as loading until RoomManager answers.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.SortedList
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class RoomMembersModel : androidx.lifecycle.ViewModel(), RoomModel, MemberRoleListener {
    private var view: WeakReference<RoomMembersView>? = null
    var adapter: RoomMembersAdapter? = null
        private set
    private var adminView: WeakReference<RoomAdminView>? = null
    /**
     * Shared with the adapter. Once refreshMembers has run, index 0 is the toggle row, which
     * filterMembers and requestResponce rely on.
     */
    private val items: SortedList<RoomMemberItem> = SortedList<RoomMemberItem>()
    /**
     * Set by attach, and must be set before populateMembers runs or the lateinit access throws.
     */
    lateinit var mContext:Context
    /**
     * Must be assigned by the owner before destroy or a response callback dereferences it.
     */
    lateinit var activity: WeakReference<AppCompatActivity>

    /**
     * Installs whatever adapter exists at this moment, so the list appears only if attach has
     * already created the adapter.
     */
    fun setView(viewRef: WeakReference<RoomMembersView>?) {
        this.view = viewRef
        this.view?.get()?.recyclerView?.setAdapter(this.adapter)
    }

    fun attach(context: Context?) {
        mContext = context ?: MainApplication.getContext()
        refreshMembers(false)
        RoomManager.addModel(this)
    }

    fun refreshMembers(clear: Boolean) {
        // A missing configuration counts as all-admin, so the member rows stay hidden.
        var isAdmin = (RoomManager.conversation?.zangiGroup?.configuration?.adminState
                ?: AdminState.ALL_ADMIN) == AdminState.ALL_ADMIN
        var isRequestProcessing = false
        var isEnabled = true
        // while a change is pending, show the requested state instead of the stored one
        if (RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)) {
            isRequestProcessing = true
            isAdmin = !isAdmin
            isEnabled = false
        }
        this.adminView?.get()?.setAdapterVisibility(!isAdmin)
        // The toggle row is created once with role DELETED, which lets filterMembers skip it.
        // After that it is only updated in place.
        if (items.size == 0)
            items.add(RoomMemberItem("", MemberRole.DELETED, "", "", "", isAdmin, isRequestProcessing, isEnabled))
        else {
            items[0].isChecked = isAdmin
            items[0].isLoading = isRequestProcessing
            items[0].isEnabled = isEnabled
        }
        // Members are listed only when not everyone is admin. With clear=true the list is cut back
        // to the toggle row and refilled, and a list holding only that row is filled. In the
        // all-admin case the member rows are dropped.
        if (!isAdmin) {
            if (clear) {
                val me = items[0]
                items.clear()
                items.add(me)
            }
            if (items.size == 1)
                populateMembers()
        } else if (items.size > 1) {
            val me = items[0]
            items.clear()
            items.add(me)
        }

        // The adapter is created lazily on the first refresh and reused after that.
        if (adapter == null)
            adapter = RoomMembersAdapter(this, items)
        else
            adapter?.setList(items)

        adapter?.notifyDataSetChanged()
    }

    fun populateMembers() {
        val conversation = RoomManager.conversation ?: return
        val actualMembers = conversation.zangiGroup?.actualMembers ?: return
        val me = conversation.me
        val owner = conversation.owner
        var insert = true
        val meString: String
        if (me != null) {
            if (me?.memberType == MemberRole.OWNER) {
                insert = false
                meString = mContext.getString(R.string.room_members_creator)
            } else
                meString = mContext.getString(R.string.you)

            items.insertSorted(RoomMemberItem(me, me.memberType, me.memberJid, me.displayName, meString, true, false, false))
            // Removing me and the owner from actualMembers keeps the loop below from adding them
            // again.
            actualMembers.remove(me)
        }
        if (insert && owner != null) {
            items.insertSorted(RoomMemberItem(owner, owner.memberType, owner.memberJid, owner.displayName, mContext.getString(R.string.room_members_creator), true, false, false))
            actualMembers.remove(owner)
        }
        for (it in actualMembers) {
            // In all-admin mode every member row shows unchecked; otherwise checked means role
            // ADMIN. A pending CHANGE_ROLE flips the flag, so a MEMBER with a pending promotion
            // shows checked, loading and disabled.
            var isItemAdmin = if (RoomManager.conversation?.getAdminState() == AdminState.ALL_ADMIN)
                false
            else
                it.memberType == MemberRole.ADMIN

            var isRequestProcessing = false
            var isEnabled = true
            if (RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.CHANGE_ROLE, it.memberJid)) {
                isRequestProcessing = true
                isItemAdmin = !isItemAdmin
                isEnabled = false
            }

            items.insertSorted(RoomMemberItem(it, it.memberType, it.memberJid, it.displayName, "", isItemAdmin, isRequestProcessing, isEnabled))
        }
    }

    /**
     * With a jid, settles that one row after a request: it clears loading, syncs isChecked with
     * the member's stored role, and redraws the row. Without a jid, it does the same for every
     * member except the owner and me.
     */
    fun updateMemberAdminState(memberJid: String? = null) {
        val actualMembers = RoomManager.conversation?.zangiGroup?.actualMembers ?: return
        if (memberJid != null) {
            adapter!!.getList().forEachIndexed { pos, item ->
                if (item.number == memberJid) {
                    if (item.isLoading) {
                        item.isLoading = false
                        item.isEnabled = true
                    }

                    for (member in actualMembers) {
                        if (item.number == member.memberJid) {
                            val adminState = member.memberType == MemberRole.ADMIN
                            if (adminState != item.isChecked) {
                                item.isChecked = adminState
                                break
                            }
                        }
                    }
                    adapter?.notifyItemChanged(pos)
                    return
                }
            }
            return
        }
        actualMembers.filter { it.memberType != MemberRole.OWNER }.forEach { member ->
            if (member.memberJid != RoomManager.conversation?.me?.memberJid) {
                adapter!!.getList().forEachIndexed { pos, item ->
                    if (item.number == member.memberJid) {
                        if (item.isLoading) {
                            item.isLoading = false
                            item.isEnabled = true
                            adapter?.notifyItemChanged(pos)
                        }

                        val adminState = member.memberType == MemberRole.ADMIN
                        if (adminState != item.isChecked) {
                            item.isChecked = adminState
                            adapter?.notifyItemChanged(pos)
                            return@forEach
                        }
                    }
                }
            }
        }
    }

    fun filterMembers(text: String?) {
        if (text != null && text.length > 0) {
            var filterText = text.toLowerCase()
            if (filterText.contains("+"))
                // If the text contains a plus sign, the first character is dropped, so "+374"
                // matches numbers stored as "374".
                filterText = filterText.substring(1, filterText.length)

            val resultList = ArrayList<RoomMemberItem>()
            // The toggle row always stays on top, and the loop skips it by its DELETED role.
            resultList.add(items[0])
            for (it in items) {
                if (it.role != MemberRole.DELETED) {
                    // Name is checked before number, both case-insensitively, so each item is
                    // added at most once.
                    if (it.name.toString().toLowerCase().contains(filterText))
                        resultList.add(it)
                    else if (it.number!!.toLowerCase().contains(filterText))
                        resultList.add(it)
                }
            }
            // Shows a filtered copy and leaves items untouched. Empty text restores the full list,
            // while null leaves the list as it is.
            adapter?.setList(resultList)
            adapter?.notifyDataSetChanged()
        } else if (text != null && text.length == 0) {
            adapter?.setList(items)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun changeMemberRole(position: Int, member: RoomMemberItem) {
        // isChecked already holds the toggled value, so a checked row requests ADMIN. The row
        // stays loading until a response or failure reaches updateMemberAdminState.
        val role = if (member.isChecked)
            MemberRole.ADMIN
        else
            MemberRole.MEMBER
        RoomManager.changeMemberRole(RoomManager.conversation!!, role, member.number)
        member.isLoading = true
        adapter?.notifyItemChanged(position)
    }

    override fun requestFaild(command: GroupCommand, jid: String, memberJid: String?) {
        // Redraws the toggle through refreshMembers, or resyncs the failed member row from its
        // stored role.
        MainApplication.getMainHandler().post {
            if (command == GroupCommand.CHANGE_ROLE_ALL) {
                refreshMembers(false)
            } else if (command == GroupCommand.CHANGE_ROLE) {
                updateMemberAdminState(memberJid)
            }
        }
    }

    override fun infoChanged(conversation: Conversation) {
        // These callbacks are posted to the main handler because they mutate items and notify the
        // adapter.
        MainApplication.getMainHandler().post {
            updateMemberAdminState()
        }
    }

    override fun onMembersChanged() {
        MainApplication.getMainHandler().post {
            // A membership change rebuilds the list from scratch, keeping only the toggle row.
            refreshMembers(true)
        }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, memberJid: String?) {
        // Only role responses for the room currently held by RoomManager are handled.
        if (conversation.conversationJid == RoomManager.conversation?.conversationJid &&
                (command == GroupCommand.CHANGE_ROLE_ALL || command == GroupCommand.CHANGE_ROLE)) {
            MainApplication.getMainHandler().post {
                if (command == GroupCommand.CHANGE_ROLE_ALL) {
                    val item = items[0]
                    item.isLoading = false
                    item.isEnabled = true
                    // The toggle now reflects the stored setting instead of the requested one.
                    val adminState = RoomManager.conversation?.zangiGroup?.configuration?.adminState
                    val isAdmin = adminState == AdminState.ALL_ADMIN
                    item.isChecked = isAdmin
                    adapter?.notifyItemChanged(0)
                } else if (command == GroupCommand.CHANGE_ROLE) {
                    updateMemberAdminState(memberJid)
                } else if (command == GroupCommand.DELETE) {
                    activity.get()?.finish()
                }
            }
        }
    }

    override fun changeAllAdmin(isAdmin: Boolean) {
        if (isAdmin) {
            // Refreshing right after the request lets refreshMembers show the requested state as
            // loading and disabled while RoomManager reports it pending.
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.ALL_ADMIN)
            refreshMembers(false)
        } else {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.NONE)
            refreshMembers(false)
        }
    }

    override fun destroy() {
        MainApplication.getMainHandler().post {
            // Leaves the screen through a back press on the main thread.
            activity.get()?.onBackPressed()
        }
    }

    fun detach() {
        RoomManager.removeModel(this)
    }
}
