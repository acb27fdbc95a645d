package com.zalrebex.zangi.listeners

import android.view.View

/**
 * Told by a message's text about a tap: link is the tapped web or tel: link, or null for a tap on
 * the text outside any link; view is the message row, position its adapter position.
 */
interface LinkClickListener {
    /**
     * A null link means a plain tap on the text, not a failed lookup.
     */
    fun onLinkClicked(view: View?, link: String?, position: Int)
}
