package com.zalrebex.zangi.addcontact

import android.view.View

/** Clicks on the rows of the add-contact number and e-mail lists. */
interface ItemClickListener {
    /** A row's delete button or label was tapped; the view's id tells which. */
    fun onClick(position: Int, view: View)

    /** The row's field wants the keyboard. */
    fun openKeyPad(view: View)
}
