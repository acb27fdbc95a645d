/*
 * Closes the dialog whenever any of its buttons is pressed.
 */
package com.zalrebex.zangi.screens.recent

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
