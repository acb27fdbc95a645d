/*
 * Tracks group-settings commands sent to the messaging service and passes their outcomes to
 * registered RoomModel listeners for the single conversation held in `conversation`. Each change
 * method builds a JSON payload with a random id, records a RoomManagerRequest under the group's
 * jid, and then sends it when connected; when offline it reports failure to the models straight
 * away. Replies arrive through response, which removes the matching request and notifies the
 * models. A 2-second timer fails requests older than 45 seconds and stops once the map is empty,
 * and connected resends every pending request. Model callbacks fire only when the jid matches the
 * current conversation.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.Notifications
import java.util.Random
import java.util.Timer
import java.util.TimerTask

object RoomManager {

    private val TAG: String = RoomManager::class.java.canonicalName

    /**
     * Pending requests keyed by group jid. A key is removed as soon as its list empties, so an
     * empty map means nothing is awaiting a reply, and that is the signal to stop the timer.
     */
    private val requests = HashMap<String, ArrayList<RoomManagerRequest>>()

    /**
     * Timeout in seconds, compared with RoomManagerRequest.createTime, which is also in seconds: a
     * request created at second 1000 expires on the first check at or after second 1045.
     */
    private var responseTimeOutTime : Long = 45

    /**
     * The conversation whose models receive callbacks; events for any other jid are ignored.
     */
    var conversation: Conversation? = null
        set(value) {
            field = value
        }

    val models = ArrayList<RoomModel>()

    /**
     * Non-null only while requests are pending; createTimer makes it lazily.
     */
    private var settingsTimer: Timer? = null

    /**
     * ALL_ADMIN maps to the ADMIN role and any other state to MEMBER. When connected, rollChanged
     * notifies the models right after sending, before any reply arrives.
     */
    fun changeALLAdminSettings(conversation: Conversation, state: AdminState) {
        var role: Int = MemberRole.MEMBER.ordinal
        if (state == AdminState.ALL_ADMIN) {
            role = MemberRole.ADMIN.ordinal
        }
        val id = getId()

        val json = SendChangeRoomStateJson(id.toString(), conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL.ordinal, role).toJsonString();
        if (RegistrationService.isConnected()) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL, json!!)
            Engine.getInstance().messagingService.changeRoles(json)
            rollChanged(conversation)
        } else {
            // Offline: nothing is recorded or sent, and the models get requestFaild at once if
            // this is the current conversation.
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_ALL)
        }
    }

    fun changeMemberSettings(conversation: Conversation, state: MemberConfigeState, command: GroupCommand) {
        val id = getId()
        val json = SendChangeRoomConfigurationJson(id.toString(), conversation.conversationJid!!, command.ordinal, state.ordinal).toJsonString()
        if (RegistrationService.isConnected()) {
            createRequest(id, conversation.conversationJid!!, command, json!!)
            Engine.getInstance().messagingService.changeRoles(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, command)
        }
    }

    /**
     * The member number is kept on the request so that the reply, a timeout and checkRequest can
     * all tell which member it concerns.
     */
    fun changeMemberRole(conversation: Conversation, role: MemberRole, number: String) {
        val id = getId()
        val jsonArray = ArrayList<String>()
        jsonArray.add(number)
        val json = SendChangeRoomMembersRoleJson(id.toString(), conversation.conversationJid!!, GroupCommand.CHANGE_ROLE.ordinal, role.ordinal, jsonArray).toJsonString()

        if (RegistrationService.isConnected()) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE, json!!, number)
            Engine.getInstance().messagingService.changeRoles(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE, number)
        }
    }

    /**
     * A null reason is sent as an empty string. isDleteHistory travels only on the stored request,
     * where response uses it to choose between deleting the conversation and marking it DELETED.
     */
    fun changeMemberRoleAndLeave(conversation: Conversation, number: String, reason: String?,isDleteHistory: Boolean) {
        val id = getId()
        val jsonArray = ArrayList<String>()
        jsonArray.add(number)

        var reasonStr = ""
        if (reason != null) {
            reasonStr = reason
        }
        val json = SendChangeRoomAndLeaveJson(id.toString(), conversation.conversationJid!!, reasonStr, number).toJsonString()
        if (RegistrationService.isConnected()) {
            createRequest(id, conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_LEAVE, json!!, number, isDleteHistory)
            Engine.getInstance().messagingService.sendChangeRoleAndLeave(json)
        } else {
            settingsTimerFired(conversation.conversationJid!!, GroupCommand.CHANGE_ROLE_LEAVE, number)
        }
    }

    /**
     * DELETE requests go through deleteSuperGroup, and connected resends them through the same
     * call.
     */
    fun deleteGroup(jid: String, email: String) {
        val id = getId()
        val json = SendDeleteRoomJson(id.toString(), jid, email).toJsonString()
        if (RegistrationService.isConnected()) {
            createRequest(id, jid, GroupCommand.DELETE, json!!)
            Engine.getInstance().messagingService.deleteSuperGroup(json)
        } else {
            settingsTimerFired(jid, GroupCommand.DELETE)
        }
    }

    /**
     * Returns early when a timer exists, so repeated createRequest calls share one timer.
     */
    private fun createTimer() {
        if (settingsTimer != null) {
            return
        }

        AppLogger.logInfo(TAG, "init settingsTimer")

        settingsTimer = Timer()
        // Periodically checks pending requests for a response timeout
        val task = object : TimerTask() {
            override fun run() {
                checkTimeFired()
            }
        }

        // The first check runs after 2 s, then every 2 s, on the Timer's own thread.
        settingsTimer?.schedule(task, 2000, 2000)
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is nulled to let
     * createTimer build a fresh one.
     */
    private fun invalidateSettingsTimer() {
        settingsTimer?.cancel()
        settingsTimer?.purge()
        settingsTimer = null
    }

    /**
     * Reached both from the offline branches and from checkTimeFired on the timer thread; that
     * thread already holds the lock, and re-entering it is allowed.
     */
    private fun settingsTimerFired(conversationJid: String, command: GroupCommand, number: String? = null) {
        if (conversation?.conversationJid != conversationJid) {
            return
        }
        synchronized(RoomManager@this) {
            for (model in models) {
                model.requestFaild(command, jid=conversationJid, number =number)
            }
        }
    }

    /**
     * A conversation with the current jid replaces the stored one. The request is looked up by id
     * only, and command is merely passed on to the models. For a leave or delete reply, the
     * conversation is either removed from storage or marked DELETED, then the own username is
     * removed from its members and GROUP_CHANGED is posted.
     */
    fun response(conversation: Conversation, command: GroupCommand, id: String) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {
            this.conversation = conversation
        }
        val request = deleteRequest(conversation, command, id)
        if (request != null) {
            if (request.type == GroupCommand.CHANGE_ROLE_LEAVE ||
                request.type == GroupCommand.DELETE) {
                if (request.isDleteHistory) {
                    Engine.getInstance().storageService.deleteConversation(conversation)
                } else {
                    conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false)
                }
                // Throws if Identity.username is null.
                conversation.removeMember(Identity.username!!,true)
                Notifications.postNotification(Notifications.NotificationId.GROUP_CHANGED, conversation)
            }
        }
    }

    /**
     * When the own role has become plain MEMBER, the models are destroyed first and still receive
     * infoChanged afterwards.
     */
    fun infoChanged(conversation: Conversation) {
        if (conversation.conversationJid != this.conversation?.conversationJid) {
            return
        }
        this.conversation = conversation
        if (conversation.zangiGroup?.getMe()?.memberType == MemberRole.MEMBER) {
            synchronized(RoomManager@this) {
                for (model in models) {
                    model.destroy()
                }
            }
        }
        synchronized(RoomManager@this) {
            for (model in models) {
                model.infoChanged(conversation)
            }
        }
    }

    /**
     * Same order as infoChanged, triggered by a MEMBER or DELETED own state.
     */
    fun membersChanged(conversation: Conversation) {
        if (conversation.conversationJid != this.conversation?.conversationJid) {
            return
        }
        this.conversation = conversation
        if (conversation.getMyState() == MemberRole.MEMBER || conversation.getMyState() == MemberRole.DELETED) {
            synchronized(RoomManager@this) {
                for (model in models) {
                    model.destroy()
                }
            }
        }
        synchronized(RoomManager@this) {
            for (model in models) {
                model.onMembersChanged()
            }
        }
    }

    /**
     * Also called locally by changeALLAdminSettings right after sending.
     */
    fun rollChanged(conversation: Conversation) {
        if (conversation.conversationJid == this.conversation?.conversationJid) {

            conversation.let {
                this.conversation = it;
                synchronized(RoomManager@this) {
                    for (model in models) {
                        model.rollChanged(it.conversationJid!!)
                    }
                }
            }
        }
    }

    /**
     * Resends each pending request with its stored JSON and original id, so later replies still
     * match. createTime is not reset, so the timeout still counts from creation. When nothing is
     * pending, a model is registered and the user is not kicked, fresh group info is requested
     * instead.
     */
    fun connected() {
        synchronized(RoomManager@this) {
            for (entry in requests.entries) {
                for (managerRequest in entry.value) {
                    if (managerRequest.type == GroupCommand.DELETE) {
                        // Each request is resent through the same endpoint it was first sent with.
                        Engine.getInstance().messagingService.deleteSuperGroup(managerRequest.json)
                    } else if (managerRequest.type == GroupCommand.CHANGE_ROLE_LEAVE) {
                        Engine.getInstance().messagingService.sendChangeRoleAndLeave(managerRequest.json)
                    } else {
                        Engine.getInstance().messagingService.changeRoles(managerRequest.json)
                    }
                }
            }
            if (models.size > 0 && requests.size == 0 && conversation?.isKicked() != true) {
                Engine.getInstance().messagingService.sendGroupInfoForJid(conversation?.conversationJid)
            }
        }
    }

    /**
     * Returns a value from 1 to 50,000,000. Ids are not checked for uniqueness, and deleteRequest
     * takes the first match in the jid's list.
     */
    private fun getId(): Long {
        return Random().nextInt(50000000).toLong() + 1
    }

    /** Made before its request is sent: the response may come back on the engine's thread before the send returns. */
    @Synchronized
    private fun createRequest(id: Long, conversationJid: String, type: GroupCommand, json: String, number: String? = null, isDleteHistory : Boolean = false): RoomManagerRequest {
        // The timer is started before the request is stored, so it will be checked.
        createTimer()
        val request = RoomManagerRequest(id,type, json, number, isDleteHistory)
        var roomManagerRequest = requests[conversationJid]
        if (roomManagerRequest == null) {
            roomManagerRequest = ArrayList()
            requests[conversationJid] = roomManagerRequest
        }
        roomManagerRequest.add(request)
        return request
    }

    @Synchronized
    private fun deleteRequest(converation: Conversation, type: GroupCommand, id: String): RoomManagerRequest? {
        var result: RoomManagerRequest? = null
        val roomManagerRequests = requests[converation.conversationJid!!]
        if (roomManagerRequests != null) {
            result = roomManagerRequests.find { it.id == id.toLong() }
            if (result != null) {
                roomManagerRequests.remove(result)
                if (roomManagerRequests.size == 0) {
                    requests.remove(converation.conversationJid!!)
                }
                if (converation.conversationJid == this.conversation?.conversationJid) {
                    synchronized(RoomManager@this) {
                        for (model in models) {
                            model.requestResponce(type, converation, result!!.number)
                        }
                    }
                }
            }
        }
        // Runs even when nothing matched, so a stray reply still stops an idle timer.
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
        return result
    }

    /**
     * Tells whether a request of this command for this member (null for group-wide commands) is
     * still pending; null matches only null.
     */
    @Synchronized
    fun checkRequest(jid: String, command: GroupCommand, number: String? = null): Boolean {
        val roomManagerRequests = requests[jid] ?: return false
        for (request in roomManagerRequests) {
            if (request.type == command && request.number == number) {
                return true
            }
        }
        return false
    }

    @Synchronized
    fun checkTimeFired() {
        val time = System.currentTimeMillis() / 1000
        val iterator = requests.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            var iterator1 = entry.value.iterator()
            while (iterator1.hasNext()) {
                val roomManagerRequest = iterator1.next()
                // With createTime 1000 and a timeout of 45, this is true from time 1045 on.
                if (roomManagerRequest.createTime + responseTimeOutTime <= time) {
                    settingsTimerFired(entry.key, roomManagerRequest.type, roomManagerRequest.number)
                    iterator1.remove()
                }
            }
            if (entry.value.size == 0) {
                iterator.remove()
            }
        }
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }
    }

    /**
     * Takes the same lock as the loops that iterate models.
     */
    fun addModel(model: RoomModel) {
        synchronized(RoomManager@this) { models.add(model) }
    }

    fun removeModel(model: RoomModel) {
        synchronized(RoomManager@this) { models.remove(model) }
    }
}
