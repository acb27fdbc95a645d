/*
 * This activity hosts a single ContactInfoScreen fragment inside a programmatically created
 * FrameLayout. It publishes itself through a static weak reference and forwards one specific
 * activity result to that fragment.
 */
package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class ContactInfoActivity : AppModeNotifierActivity() {
    companion object {
        /**
         * The reference is weak so the static field does not keep a finished activity alive. Each
         * onCreate overwrites it with the newest instance.
         */
        private var sInstance: WeakReference<ContactInfoActivity>? = null

        val instance: WeakReference<ContactInfoActivity>?
            get() = sInstance
    }

    private var frameLayout: FrameLayout? = null
    lateinit var fragment: ContactInfoScreen
    var withoutAnimator: Boolean = false

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)
        frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        // The id must be set before openContactInfoFragment runs, because the fragment transaction
        // targets this container id.
        frameLayout?.setId(R.id.contact_info_activity_root_layout)

        if (Build.VERSION.SDK_INT >= 21) {
            val decor = window.decorView
            // Lets the layout extend behind the status bar. It is only applied on API 21 and
            // above.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        openContactInfoFragment()

        // The shared reference is replaced only when one already exists. If it is null it stays
        // null.
        if (ConversationHolder.activityRef != null)
            ConversationHolder.activityRef = WeakReference<FragmentActivity>(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Finishing after the superclass call closes the activity even when that call only popped
        // a fragment back-stack entry.
        finish()
    }

    private fun openContactInfoFragment() {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragment = ContactInfoScreen()
        fragmentTransaction.replace(R.id.contact_info_activity_root_layout, fragment, ContactInfoScreen::class.java.getCanonicalName())
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // transaction may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 2445 reaches the fragment. The fragment is
        // always assigned in onCreate, so the lateinit is initialised by then.
        if (resultCode == Activity.RESULT_OK && requestCode == 2445) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
    }
}
