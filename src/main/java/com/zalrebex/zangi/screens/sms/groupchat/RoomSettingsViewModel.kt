/*
 * Builds three setting rows and keeps them in step with RoomManager's current conversation.
 * setContext must run before any row is updated, because it sets the lateinit context and fills
 * the rows. A row's description follows the conversation's current state for its command. While
 * RoomManager reports a pending request for that command, the row is disabled and loading. The
 * model registers with RoomManager when it is constructed and refreshes all rows on the main
 * thread after every response, failure or info change. release unregisters it.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

/**
 * Who may add members, edit the name and edit the photo: one row each; a tap asks RoomManager to
 * switch the row between admins only and all members, and the row spins until the server answers.
 */
class RoomSettingsViewModel : androidx.lifecycle.ViewModel(), RoomModel, RoomSettingsActionListener {

    private var activity: WeakReference<AppCompatActivity>? = null
    private lateinit var context: Context
    private val items = ArrayList<RoomSettingsItem>()
    private val adapter = RoomSettingsAdapter(this, items)

    init {
        RoomManager.addModel(this)
    }

    fun setActivity(activity: WeakReference<AppCompatActivity>) {
        this.activity = activity
    }

    fun setContext(context: Context?) {
        // With no context given, the application context supplies the row strings.
        this.context = context ?: MainApplication.getContext()
        items.clear()
        items.add(RoomSettingsItem(this.context.getString(R.string.room_settings_add_members), "", false, GroupCommand.MEMBER_ADD))
        items.add(RoomSettingsItem(this.context.getString(R.string.room_settings_edit_name), "", false, GroupCommand.MEMBER_EDIT_NAME))
        items.add(RoomSettingsItem(this.context.getString(R.string.room_settings_edit_photo), "", false, GroupCommand.MEMBER_EDIT_AVATAR))
        items.forEach { update(it) }
        adapter.notifyDataSetChanged()
    }

    fun getAdapter(): RoomSettingsAdapter = adapter

    private fun stateOf(command: GroupCommand): MemberConfigeState {
        // With no current conversation, every row reads as admins only.
        val conversation = RoomManager.conversation ?: return MemberConfigeState.ONLY_ADMINS
        return when (command) {
            GroupCommand.MEMBER_ADD -> conversation.getAddMemberState()
            GroupCommand.MEMBER_EDIT_NAME -> conversation.getEditNameState()
            else -> conversation.getEditPhotoState()
        }
    }

    private fun update(item: RoomSettingsItem) {
        val conversation = RoomManager.conversation
        // pending is false when there is no conversation; when there is one, its conversationJid
        // is asserted non-null.
        val pending = conversation != null && RoomManager.checkRequest(conversation.conversationJid!!, item.getCommand())
        item.setDescription(context.getString(if (stateOf(item.getCommand()) == MemberConfigeState.ONLY_ADMINS) R.string.room_settings_only_admins else R.string.room_settings_all_members))
        item.setLoading(pending)
        item.setEnabled(conversation != null && !pending)
    }

    override fun onSettingClicked(item: RoomSettingsItem) {
        val conversation = RoomManager.conversation ?: return
        if (!item.isEnabled()) return
        // ONLY_ADMINS becomes ALL_MEMBERS; any other state becomes ONLY_ADMINS.
        val next = if (stateOf(item.getCommand()) == MemberConfigeState.ONLY_ADMINS) MemberConfigeState.ALL_MEMBERS else MemberConfigeState.ONLY_ADMINS
        RoomManager.changeMemberSettings(conversation, next, item.getCommand())
        // Updating right after the request lets the row show whatever pending state RoomManager
        // now reports for the command.
        update(item)
        adapter.refreshItem(item)
    }

    private fun refresh() {
        // Rows and the adapter are changed on the main thread, whatever thread the RoomManager
        // callback arrived on.
        MainApplication.getMainHandler().post {
            items.forEach { update(it) }
            adapter.notifyDataSetChanged()
        }
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, number: String?) = refresh()

    override fun requestFaild(command: GroupCommand, jid: String, number: String?) = refresh()

    override fun infoChanged(conversation: Conversation) = refresh()

    override fun destroy() {
        // When RoomManager destroys the model, the hosting activity is finished on the main thread
        // if it still exists.
        MainApplication.getMainHandler().post { activity?.get()?.finish() }
    }

    fun release() {
        // Without this call, the registration made in init stays with RoomManager.
        RoomManager.removeModel(this)
    }
}
