/*
 * Lets transfer screens pass two boolean flags to their host and ask it to show a screen of a
 * given BalanceTransferActivity.ScreenType with contact details.
 */
package com.zalrebex.zangi.screens.settings.transfer

import com.zalrebex.zangi.core.model.contact.ZangiContact

interface TransferScreenManager {

    fun setCanGoBalanceTransfer(canGo: Boolean)
    fun setCamGoContactList(camGo:Boolean)

    fun show(screenType: BalanceTransferActivity.ScreenType, firstName: String?, contact: ZangiContact?, selectedNumber: String?, mobileType: String?)
}
