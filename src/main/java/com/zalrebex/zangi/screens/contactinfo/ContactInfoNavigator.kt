package com.zalrebex.zangi.screens.contactinfo

/** The host that shows the contact info screen when its presenter asks. */
interface ContactInfoNavigator {
    /**
     * Called by the presenter; how the screen is shown is up to the host.
     */
    fun openContactInfoFragment()
}
