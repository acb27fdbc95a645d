/*
 * Reports a tap on a member row; RoomMembersAdapter implements it and toggles the admin flag
 * there.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMembersItemClickListener {

    fun onItemClicked(position: Int, item: RoomMembersAdapterItem)

}
