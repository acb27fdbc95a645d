package com.zalrebex.zangi.managers

import android.app.Activity
import android.content.Intent
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainActivity

/**
 * Whether a user is signed in on this device: true while the credentials LoginManager.register
 * stored are present, until a sign-out or a reset of the app's data.
 */
object RegistrationManager {
    const val USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
    const val PASSWORD_KEY = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"

    /**
     * Volatile, so a sign-out on one thread is seen at once by isLoggedIn on others.
     */
    @Volatile
    private var loggedOut = false

    @JvmStatic
    val isLoggedIn: Boolean
        get() {
            val settings = Engine.getInstance().servicesH
            // The flag wins over the stored credentials; an empty username or password also counts
            // as signed out.
            return !loggedOut && !settings.getString(USERNAME_KEY, "").isNullOrEmpty() && !settings.getString(PASSWORD_KEY, "").isNullOrEmpty()
        }

    fun setLoggedOut(loggedOut: Boolean) {
        this.loggedOut = loggedOut
    }

    /**
     * Signs out but keeps the history: the engine's services stop and the password is dropped,
     * while the user's number, and with it the user's database, stays. The app starts afresh at its
     * start screen, which opens registration.
     */
    @JvmStatic
    fun logout(activity: Activity?) {
        Engine.getInstance().stopServices()
        Engine.getInstance().servicesH.putString(PASSWORD_KEY, "", true)
        setLoggedOut(true)
        // NEW_TASK with CLEAR_TASK drops every open screen, so Back cannot return into the
        // signed-in app. With a null activity nothing starts.
        activity?.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
