package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine

/**
 * Base of the activities that tell the engine which screen is in front (Engine.getActivity).
 */
open class AppModeNotifierActivity : AbstractZangiActivity() {

    override fun onResume() {
        super.onResume()
        Engine.getInstance()?.activity = this
    }

    override fun onPause() {
        super.onPause()
        val engine = Engine.getInstance()
        // Cleared only while it still points here, so a pause never clears another activity that
        // has already registered.
        if (engine?.activity === this) {
            engine.activity = null
        }
    }
}
