package com.zalrebex.zangi.utils

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.zalrebex.zangi.core.util.AppConstants

/**
 * The app's day/night theme: night when AppConstants.isNightModeEnabled is set, day otherwise.
 */
class ThemeManager private constructor() {

    /** Puts the activity in the current mode; an AppCompat activity whose mode changes is recreated in it. */
    fun applyTheme(activity: Activity?) {
        // The setting is read on every call, so a change shows at the next applyTheme; an activity
        // that is not AppCompat keeps its theme.
        val mode = if (AppConstants.isNightModeEnabled) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        (activity as? AppCompatActivity)?.delegate?.localNightMode = mode
    }

    companion object {
        /**
         * One shared instance; the class keeps no state of its own.
         */
        private val instance = ThemeManager()

        @JvmStatic
        fun getInstance(): ThemeManager = instance
    }
}
