package com.zalrebex.zangi.managers.startup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pcglobalco.bingotelapp.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper
import com.zalrebex.zangi.managers.RegistrationManager

/**
 * Work the app's start does on its engine thread after the engine is prepared, whether or not a
 * user is signed in, and the drawable bitmaps the image loaders fall back on, each decoded once.
 */
object StartupTasks {
    /**
     * Bitmaps are keyed by resource id and kept for the life of the process.
     */
    private val decoded = HashMap<Int, Bitmap>()

    /** Opens (creating or upgrading) the signed-in user's database before the screens query it. */
    @JvmStatic
    fun initDatabase() {
        if (RegistrationManager.isLoggedIn) {
            // Reading writableDatabase is what opens it; the result itself is not needed.
            ZangiDatabaseHelper.getInstance(MainApplication.getMainContext())?.writableDatabase
        }
    }

    /** Checks the address book against the server, for changes made while the app was closed. */
    @JvmStatic
    fun initContacts() {
        Engine.getInstance().servicesI.triggerContactCheck()
    }

    /** Starts the notification service, which signed-out screens use too. */
    @JvmStatic
    fun initNotifications() {
        // The call is made for the start it causes; its result is dropped.
        Engine.getInstance().servicesF.isActive()
    }

    /** Decodes the default contact avatar the avatar and letter loaders fall back on. */
    @JvmStatic
    fun initMedia() {
        decodeResource(MainApplication.getMainContext(), R.drawable.ic_default_contact_avatar)
    }

    /** Starts watching the network, which the sign-up screens check before each request. */
    @JvmStatic
    fun initNetwork() {
        Engine.getInstance().servicesM.isActive()
    }

    /** The drawable resource as a bitmap, decoded on first use and kept; null without a context. */
    @JvmStatic
    fun decodeResource(context: Context?, resId: Int): Bitmap? {
        // One lock covers lookup and insert, so two threads never decode the same resource twice.
        synchronized(decoded) {
            decoded[resId]?.let { return it }
            // Without a context, or when decoding fails, nothing is cached, so a later call tries
            // again.
            val bitmap = context?.let { BitmapFactory.decodeResource(it.resources, resId) } ?: return null
            decoded[resId] = bitmap
            return bitmap
        }
    }
}
