/*
 * Callback that passes a clicked settings row's RoomSettingsItem to its handler.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsActionListener {

    fun onSettingClicked(item: RoomSettingsItem)

}
