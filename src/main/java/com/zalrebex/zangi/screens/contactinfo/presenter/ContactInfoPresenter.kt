/*
 * Opens the contact info fragment through the navigator as soon as it is constructed.
 */
package com.zalrebex.zangi.screens.contactinfo.presenter

import com.zalrebex.zangi.screens.contactinfo.ContactInfoNavigator

class ContactInfoPresenter (
        private val view: ContactInfoNavigator
){
    init {
        view.openContactInfoFragment()
    }
}
