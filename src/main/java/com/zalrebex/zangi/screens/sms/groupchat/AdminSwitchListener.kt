/*
 * Reports the "all admin" switch's new state; RoomMembersAdapter implements it.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface AdminSwitchListener {

    fun onChanged(isChecked: Boolean)

}
