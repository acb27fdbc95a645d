/*
 * Callback by which an owner row view reports its click with its position.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface SelectOwnerAdapterItemListener {

    fun onItemClicked(position: Int, item: SelectOwnerAdapterItem)

}
