/*
 * Callback that receives the chosen owner row's position and item.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface SelectOwnerListener {

    fun onOwnerSelected(position: Int, item: SelectOwnerItem?)

}
