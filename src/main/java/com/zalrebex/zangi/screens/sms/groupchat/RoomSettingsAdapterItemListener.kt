/*
 * Callback by which a settings row view reports its own click.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsAdapterItemListener {

    fun onItemClicked(item: RoomSettingsAdapterItem)

}
