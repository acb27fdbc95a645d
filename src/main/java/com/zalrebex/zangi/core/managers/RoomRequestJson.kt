package com.zalrebex.zangi.core.managers

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper
import com.zalrebex.zangi.core.util.AppLogger
import java.io.IOException

/**
 * The room requests RoomManager sends; Jackson writes each public property as a JSON key. id is
 * the request id the server's answer echoes, roomUid the group's jid, command a GroupCommand
 * ordinal.
 */
abstract class RoomRequestJson(val id: String, val roomUid: String) {
    /**
     * Ignored by Jackson so this method never appears in its own output.
     */
    @JsonIgnore
    fun toJsonString(): String? {
        return try {
            // Writes the constructor vals id and roomUid along with each subclass's properties.
            ObjectMapper().writeValueAsString(this)
        } catch (e: IOException) {
            // null when serialization fails, as SendCreateGroupJson does
            AppLogger.logErrorException(RoomRequestJson::class.java.canonicalName, e.message, e)
            // Callers must handle null.
            null
        }
    }
}

/** Everyone admin (role ADMIN) or not (role MEMBER), as MemberRole ordinals. */
class SendChangeRoomStateJson(id: String, roomUid: String, val command: Int, val role: Int) : RoomRequestJson(id, roomUid)

/** A member permission (edit avatar, edit name, add members) set to a MemberConfigeState ordinal. */
class SendChangeRoomConfigurationJson(id: String, roomUid: String, val command: Int, val state: Int) : RoomRequestJson(id, roomUid)

/** The listed members get the role (a MemberRole ordinal). */
class SendChangeRoomMembersRoleJson(id: String, roomUid: String, val command: Int, val role: Int, val members: List<String>) : RoomRequestJson(id, roomUid)

/** The owner hands the room to number and leaves it, with an optional reason. */
class SendChangeRoomAndLeaveJson(id: String, roomUid: String, val reason: String, val number: String) : RoomRequestJson(id, roomUid)

/** The owner deletes the room. */
class SendDeleteRoomJson(id: String, roomUid: String, val email: String) : RoomRequestJson(id, roomUid)
