/*
 * Runs on the main thread after an incoming status message matched the shown contact, and
 * refreshes the contact screen. It picks a number from the chat info or the contact, sets the
 * status text from that number, and may repopulate the number list and show the blocked and avatar
 * views. Nothing happens unless the block row's label contains the block-contact text.
 */
package com.zalrebex.zangi.screens.contacts

import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.util.AppLogger
import com.pcglobalco.bingotelapp.R

/**
 * Runnable for handling contact online/offline status updates
 */
internal class OnlineStatusRunnable(
    private val activity: FragmentActivity,
    private val runnable: IncomingMessageRunnable,
    private val message: InstantMessage
) : Runnable {
    override fun run() {
        val blockLabel = runnable.receiver.screen.blockLayout?.let { runnable.receiver.screen.getLabelText(it) }
        if (blockLabel?.contains(activity.resources.getString(R.string.block_contact)) == true) {
            val chatInfo = runnable.receiver.screen.chatInfo
            // Chat info numbers win when chat info is present, otherwise the contact's Zangi-only
            // numbers are used.
            val numbers: List<ZangiNumber>? = if (chatInfo != null) chatInfo.numbers
                else runnable.receiver.screen.getContact()?.onlyZangiNumbersList

            if (!numbers.isNullOrEmpty()) {
                when {
                    // With a single number, that number's status is shown with no further checks.
                    numbers.size == 1 -> {
                        val number = numbers[0]
                        runnable.receiver.screen.setStatusText(number.status,
                            number.lastActivity
                        )
                    }

                    // With several numbers, the status is updated only when the address row view
                    // exists. Otherwise no status is changed here.
                    runnable.receiver.screen.addressRowView != null -> {
                        runnable.receiver.screen.getConversation()?.let { conversation ->
                            val jid = conversation.conversationJid!!
                            // The first number whose full number contains the conversation JID is
                            // used, and none matching leaves the status as it is.
                            val onlineNumber = numbers.firstOrNull { it.fullNumber.contains(jid) }
                            if (onlineNumber != null) {
                                runnable.receiver.screen.setStatusText(onlineNumber.status,
                                    onlineNumber.lastActivity
                                )
                            }
                        } ?: run {
                            // Without a conversation, the number with the smallest lastActivity
                            // value is used.
                            val onlineNumber = numbers.minByOrNull { it.lastActivity } ?: numbers[0]
                            runnable.receiver.screen.setStatusText(onlineNumber.status,
                                onlineNumber.lastActivity
                            )
                        }

                        // The number list is rebuilt from the contact even if no status was set
                        // above.
                        runnable.receiver.screen.populateNumbers(runnable.receiver.screen.getContact()?.numbers
                        )
                    }
                }

                // Status values 0 and 1 make the blocked and avatar views visible, and higher
                // values leave them unchanged.
                if (message.status < 2) {
                    runnable.receiver.screen.setBlockedVisible(true)
                    runnable.receiver.screen.setAvatarVisible(true)
                }
            } else {
                // A null or empty list clears the status text.
                runnable.receiver.screen.statusTextView?.text = ""
            }

            AppLogger.logDebug(runnable.receiver.screen.className, "!!!!!isOnline=${message.status}")
        }
    }
}
