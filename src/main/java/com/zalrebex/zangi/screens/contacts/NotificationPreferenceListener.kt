/*
 * Acts on a choice from the notification preference dialog for the contact on the screen. On or
 * Off writes the per-number flags on a new thread, and the third choice removes them. Each branch
 * then updates the status text of the address row right away and closes the dialog. Each branch
 * works only when the screen's numberList is non-null.
 */
package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.SettingsService
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.AlertDialogView
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

/**
 * Listener for notification preference dialog
 */
class NotificationPreferenceListener(
    private val screen: ContactInfoScreen
) : AlertDialogView.AlertDelegate {

    /**
     * Index choices are passed on to the interface's default behaviour.
     */
    override fun onIndexSelected(index: Int) {
        super.onIndexSelected(index)
    }

    override fun onStringSelected(itemStr: String) {
        // The background writers hold the settings service only weakly.
        val reference = WeakReference(SettingsService.getInstance())
        // Branches are checked in order against localized strings, so On and Off are matched
        // before the third label.
        when (itemStr) {
            screen.context!!.getString(R.string.on) -> {
                // A null numberList means nothing is written and the dialog stays open.
                screen.numberList?.let { keys ->
                    val enableNotificationsRunnable: Runnable =
                        EnableNotificationsRunnable(keys, this, reference)
                    // The label is updated without waiting for this thread to finish writing.
                    Thread(enableNotificationsRunnable).start()
                    screen.addressLayout?.let { layout ->
                        screen.findStatusView(layout)?.text = screen.resources.getString(R.string.on)
                    }
                    AlertDialogs.dismissCurrentDialog()
                }
            }
            screen.context!!.getString(R.string.off) -> {
                screen.numberList?.let { keys ->
                    val disableNotificationsRunnable: Runnable =
                        DisableNotificationsRunnable(keys, this, reference)
                    Thread(disableNotificationsRunnable).start()
                    screen.addressLayout?.let { layout ->
                        screen.findStatusView(layout)?.text = screen.resources.getString(R.string.off)
                    }
                    AlertDialogs.dismissCurrentDialog()
                }
            }
            // If avatarSize3 is null, the label is itemStr itself, so any string other than On or
            // Off selects this branch, for example an unknown text with avatarSize3 null.
            screen.avatarSize3?.let { screen.context!!.getString(it) } ?: itemStr -> {
                screen.numberList?.let { keys ->
                    val resetNotificationsRunnable: Runnable =
                        ResetNotificationsRunnable(keys, this, reference)
                    // This removes the NOTIFICATION key for each number instead of writing a
                    // value.
                    Thread(resetNotificationsRunnable).start()
                    if (screen.avatarSize3 != null) {
                        screen.addressLayout?.let { layout ->
                            screen.findStatusView(layout)
                                ?.text =
                                MainApplication.getMainContext().getString(screen.avatarSize3!!)
                        }
                    } else {
                        // When no label id is cached, the global show-preview setting chooses the
                        // default-on or default-off label, which is then stored in avatarSize3 for
                        // later use.
                        val showPreview = reference.get()?.getBoolean("com.pcglobalco.bingotelapp.SHOW_PREVIEW")
                        screen.avatarSize3 = if (showPreview!!) R.string.show_preview_default_on else R.string.show_preview_default_off
                        screen.addressLayout?.let { layout ->
                            screen.findStatusView(layout)
                                ?.text =
                                MainApplication.getMainContext().getString(screen.avatarSize3!!)
                        }
                    }
                    AlertDialogs.dismissCurrentDialog()
                }
            }
        }
    }

    /**
     * Multi-item choices are ignored.
     */
    override fun onListSelected(items: List<String>) {
    }
}
