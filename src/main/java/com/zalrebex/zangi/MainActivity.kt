package com.zalrebex.zangi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import com.pcglobalco.bingotelapp.R
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.managers.RegistrationManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity

/**
 * The launcher's splash screen. A signed-out user goes to registration for a result (4854), as
 * ScreenNavigator.setRegistrationListener starts it; a signed-in one goes home, except an e-mail
 * account without a profile name, which goes to the add-profile step (ScreenNavigator.clearState).
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The splash is a plain centered TextView with the app name; no layout file is used.
        setContentView(TextView(this).apply {
            TextViewCompat.setTextAppearance(this, R.style.GettingStartedTitleSemiBold)
            gravity = Gravity.CENTER
            setText(R.string.app_name)
        })
        // MainApp starts the engine on its own thread; the settings read below need it now.
        Engine.prepare()
        // The order matters: a signed-out user always goes to registration first, and only a
        // signed-in e-mail account lacking a profile name goes to the add-profile step.
        if (!RegistrationManager.isLoggedIn) {
            showRegistration(RegistrationActivity.StackEnum.ENTER_USER_ID)
        } else if (Identity.hasEmail() && !Identity.hasProfileName()) {
            showRegistration(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
        } else {
            showHome()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Registration ends with RESULT_OK once the user is signed in.
        if (requestCode == REGISTRATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            showHome()
        } else {
            // Any other result, backing out of registration included, closes the splash instead of
            // leaving it on screen.
            finish()
        }
    }

    private fun showRegistration(screen: RegistrationActivity.StackEnum) {
        val intent = Intent(this, RegistrationActivity::class.java)
        intent.putExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY, screen)
        startActivityForResult(intent, REGISTRATION_REQUEST_CODE)
    }

    private fun showHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity and drops what is above it.
        // finish() keeps Back from returning to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    companion object {
        private const val REGISTRATION_REQUEST_CODE = 4854
    }
}
