/*
 * Handles a click on the block row by reading its label and opening the not-in-contacts dialog
 * with false when it shows the block-contact text.
 */
package com.zalrebex.zangi.screens.contacts

import androidx.fragment.app.FragmentActivity
import android.view.View
import com.pcglobalco.bingotelapp.R

/**
 * Listener for block toggle click
 */
internal class BlockToggleListener(
    private val activity: FragmentActivity,
    private val screen: ContactInfoScreen
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val blockLabel = screen.blockLayout?.let { screen.getLabelText(it) }
        // An exact match is needed, so a null or different label passes true.
        if (blockLabel == activity.getString(R.string.block_contact)) {
            screen.showNotInContactsDialog(false)
        } else {
            screen.showNotInContactsDialog(true)
        }
    }
}
