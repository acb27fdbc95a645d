/*
 * An EditText that notifies a registered listener each time the paste action from the text context
 * menu is chosen.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.widget.EditText

class PasteEditText(context: Context): EditText(context) {

    private var mOnCutCopyPasteListener: PasteListener? = null

    fun EditTextPasteListenerHelper(listener: PasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The default handling runs first, so the listener sees the pasted text already in the
        // field; its result is returned unchanged.
        val consumed = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.paste -> onPaste()
        }

        return consumed
    }

    /**
     * Without a listener a paste notifies nothing.
     */
    fun onPaste() {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onPasteRequested()
        }
    }

    interface PasteListener {

        /**
         * Called after paste was requested.
         */
        fun onPasteRequested()
    }
}
