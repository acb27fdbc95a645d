/*
 * Declares one callback that turns a list's adapter on or off.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomAdminView {

    fun setAdapterVisibility(isEnabled: Boolean)

}
