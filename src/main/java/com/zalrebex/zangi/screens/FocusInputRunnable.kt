/*
 * When run, typically posted to a view, this focuses the view, moves an EditText's cursor to the
 * end, and asks the input method to show the keyboard.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class FocusInputRunnable(private val view: View) : Runnable {
    override fun run() {
        if (ConversationHolder.activityRef != null) {
            view.requestFocus()
            if (view is EditText)
                view.setSelection(view.text.length)
            // The double assertion throws if the weak reference's activity has already been
            // collected.
            val activity = ConversationHolder.activityRef!!.get()!!
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // A flag value of 1 is InputMethodManager.SHOW_IMPLICIT.
            imm.showSoftInput(view, 1)
        }
    }
}
