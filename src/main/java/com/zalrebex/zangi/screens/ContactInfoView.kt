/*
 * This activity inflates its layout and builds a ContactInfoPresenter with itself as the
 * navigator. It shows ContactInfoScreen in R.id.frameLayout whenever openContactInfoFragment is
 * called.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.contactinfo.ContactInfoNavigator
import com.zalrebex.zangi.screens.contactinfo.presenter.ContactInfoPresenter
import com.pcglobalco.bingotelapp.R

class ContactInfoView : AppCompatActivity(), ContactInfoNavigator {

    private val manager = this.supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_info_view)
        // The presenter is not stored in a field here.
        ContactInfoPresenter(this)
    }

    override fun openContactInfoFragment() {
        val transaction = manager.beginTransaction()
        val contactInfoFragment = ContactInfoScreen()
        transaction.replace(R.id.frameLayout, contactInfoFragment, ContactInfoScreen::class.java.canonicalName)
        // A plain commit throws IllegalStateException if it is called after the activity state is
        // saved.
        transaction.commit()

    }
}
