/*
 * One fragment serves three registration steps: the contacts permission prompt, the storage
 * permission prompt and the auto-pin success screen, chosen by a StackEnum in its arguments.
 * onCreateView shows the toolbar without a back icon and fills in the step's title, icon and
 * description. The continue button then requests or checks permissions and moves the activity on.
 * The resulting order is auto-pin success, contacts, storage, add profile, with contacts skipped
 * when that permission is already held.
 */
package com.zalrebex.zangi.screens.register

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.ContactSyncService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import java.util.ArrayList

class RegistrationPermissionFragment : BaseScreenFragment() {
    private var permissionFragmentUI: RegistrationPermissionFragmentUI? = null

    private var continueButton: TextView? = null
    private var titleTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var imageView: ImageView? = null
    /**
     * Set from arguments in onCreateView; while it is null the continue button does nothing.
     */
    private var permissionScreen: RegistrationActivity.StackEnum? = null
    private val continueClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (permissionScreen) {
                // When requestPermission returns true, the storage step is shown at once without
                // registering the contact observer. Otherwise the callback, once invoked,
                // registers the observer only if every permission was granted, then shows the
                // storage step either way.
                RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                    if (PermissionHelper.requestPermission(context, 1006,
                            object : PermissionHelper.PermissionCallback {
                                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                                    if (allGranted) {
                                        (Engine.getInstance().contactService as ContactSyncService).registerObserver()
                                    }
                                    (activity as RegistrationActivity).show(StackEnum.STORAGE_PERMISSION_SCREEN)

                                }
                            })
                    ) {
                        onSelectionCleared()?.show(StackEnum.STORAGE_PERMISSION_SCREEN)
                    }
                }
                // isFirstLaunch records the storage outcome: true on an immediate true return and
                // false right after a false return. A callback that runs afterwards overwrites it
                // with allGranted.
                RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN -> {
                    if (PermissionHelper.requestPermission(context, 1007,
                            object : PermissionHelper.PermissionCallback {
                                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                                    AppConstants.isFirstLaunch = allGranted
                                    (activity as RegistrationActivity).show(StackEnum.ADD_PROFILE_SCREEN)

                                }
                            })) {
                        AppConstants.isFirstLaunch = true
                        onSelectionCleared()?.show(StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        AppConstants.isFirstLaunch = false
                    }
                }
                RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                    // If the permission behind request code 1006 is already held, the observer is
                    // registered and the contacts step is skipped; otherwise the contacts step
                    // comes next.
                    if (PermissionHelper.checkPermission(activity, 1006, false, null)) {
                        (Engine.getInstance().contactService as ContactSyncService).registerObserver()
                        onSelectionCleared()?.show(StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        onSelectionCleared()?.show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                    }
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context yet.
        permissionFragmentUI = context?.let { RegistrationPermissionFragmentUI(it) }
                ?: RegistrationPermissionFragmentUI(MainApplication.getAppContext())

        val ui = permissionFragmentUI

        onSelectionCleared()?.setToolbarVisibility(true)
        onSelectionCleared()?.setBackIconVisibility(false)
        continueButton = ui?.continueBtn
        titleTextView = ui?.titleTextView
        descriptionTextView = ui?.permissionDesc
        imageView = ui?.imageView

        continueButton?.setOnClickListener(continueClickListener)
        ViewUtils.setButtonColors(continueButton, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)

        // Arguments must carry a StackEnum under "reg_permisison_id", or the non-null cast throws.
        // With no arguments at all, permissionScreen stays null and the screen gets no content.
        arguments?.let { arg ->
            permissionScreen = arg.getSerializable("reg_permisison_id") as RegistrationActivity.StackEnum
            permissionScreen?.let { permission ->
                when (permission) {
                    RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                        val permissionTitleText = resources.getString(R.string.permission_contact_title)
                        val permissionContentText = resources.getString(R.string.permission_contact)
                        setPermissionContent(permissionTitleText, R.drawable.ic_contacts_permission, permissionContentText)
                    }
                    RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN -> {
                        val permissionTitleText = resources.getString(R.string.permission_storage_title)
                        val permissionContentText = resources.getString(R.string.permission_storage)
                        setPermissionContent(permissionTitleText, R.drawable.ic_storage_permission, permissionContentText)
                    }
                    RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                        val permissionTitleText = resources.getString(R.string.reg_congratulations_title)
                        val permissionContentText = resources.getString(R.string.reg_congratulations_text)
                        setPermissionContent(permissionTitleText, R.drawable.congratulations, permissionContentText)
                    }
                    else -> {}
                }
            }
        }

        return ui
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On every layout change this moves the root view's y to the UI's heightView value;
        // heightView must be non-null by then or the !! throws.
        permissionFragmentUI?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                permissionFragmentUI?.let {
                    it.y = permissionFragmentUI?.heightView!!.toFloat()
                }
            }
        })
    }

    /**
     * Safe calls skip any view not yet bound, so calling this before onCreateView has no effect.
     */
    fun setPermissionContent(title: String, icon: Int, description: String) {
        titleTextView?.text = title
        imageView?.setImageResource(icon)
        descriptionTextView?.text = description
    }

    /**
     * Returns the host activity as a RegistrationNavigator, or null once the fragment is detached;
     * a host that is not a RegistrationActivity throws ClassCastException.
     */
    fun onSelectionCleared(): RegistrationNavigator? {
        return activity as RegistrationActivity?
    }
}
