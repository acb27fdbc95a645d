/*
 * Receives role changes from RoomMembersAdapter: one member's toggle, or every member's at once.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface MemberRoleListener {

    fun changeMemberRole(position: Int, member: RoomMemberItem)

    fun changeAllAdmin(isAdmin: Boolean)

}
