/*
 * Process-wide flag that each finished image transition clears.
 */
package com.zalrebex.zangi.mediabrowser

object MediaBrowserState {

    @JvmStatic
    var isOpen: Boolean = false
}
