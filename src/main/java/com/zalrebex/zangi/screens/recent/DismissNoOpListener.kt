/*
 * A button listener that ignores the click and leaves the dialog as it is.
 */
package com.zalrebex.zangi.screens.recent

import android.content.DialogInterface

internal object DismissNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
