/*
 * Holds one pending group command: id, payload, target member, delete-history flag and creation
 * second.
 */
package com.zalrebex.zangi.core.managers

data class RoomManagerRequest(
        var id: Long = 0,
        var type: GroupCommand = GroupCommand.CHANGE_ROLE_ALL,
        var json: String,
        var number: String? = null,
        var isDleteHistory : Boolean = false
) {
    var createTime: Long = System.currentTimeMillis() / 1000
}
