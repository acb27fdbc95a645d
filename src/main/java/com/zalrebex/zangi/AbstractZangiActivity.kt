package com.zalrebex.zangi

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.core.services.PreferencesService
import com.zalrebex.zangi.core.util.PermissionHelper

/**
 * Base of the app's activities: the preference store at hand, and leaving the app to the
 * background without finishing its screens.
 */
open class AbstractZangiActivity : AppCompatActivity() {

    /**
     * Fetched from Engine on every access, never kept here.
     */
    val configurationService: PreferencesService
        get() = Engine.getInstance().configurationService

    /** The answer to a permission prompt goes to the PermissionHelper callback that asked. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The superclass handles the result first, then PermissionHelper.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    companion object {
        // Shows the launcher over the app, as the home button does.
        @JvmStatic
        fun goToBackground() {
            val home = Intent(Intent.ACTION_MAIN)
            home.addCategory(Intent.CATEGORY_HOME)
            // The context may not be an activity, and starting an activity from outside one needs
            // NEW_TASK.
            home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            MainApplication.getMainContext().startActivity(home)
        }

        // Opens the details of the contact ContactManager holds; newTask for a context outside an activity.
        @JvmStatic
        fun startContactInfoACtivity(context: Context, newTask: Boolean) {
            // By class name until screens.ContactInfoActivity is in the build (then ContactInfoActivity::class.java).
            val intent = Intent().setClassName(context, "com.zalrebex.zangi.screens.ContactInfoActivity")
            if (newTask) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }

        // Opens the add-contact form (by class name until addcontact.AddContact is in the build), its
        // first row the number or e-mail, its name the given one; screenFlag: show the contact once saved.
        @JvmStatic
        fun startAddContactActivity(context: Context?, number: String?, email: String?, name: String?, screenFlag: Boolean) {
            // A null context starts nothing.
            val from = context ?: return
            val intent = Intent().setClassName(from, "com.zalrebex.zangi.addcontact.AddContact")
            intent.putExtra("Screen_flag", screenFlag)
            // The form reads these extras by exactly these key strings, so they must not change on
            // one side only.
            intent.putExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_NUMBER", number)
            intent.putExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_EMAIL", email)
            intent.putExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_NAME", name)
            from.startActivity(intent)
        }

        @JvmStatic
        fun startAddContactActivity(context: Context?, screenFlag: Boolean) = startAddContactActivity(context, null, null, null, screenFlag)
    }
}
