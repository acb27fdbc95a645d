/*
 * Builds the registration screen where the user picks a new password and types it twice, then
 * sends them to the next registration step. onCreateView builds CreatePasswordScreenUI in code,
 * wires its two password fields and continue button, and sets the title from stored registration
 * params. One shared text watcher enables the continue button only while both fields hold at least
 * 6 characters. The continue click and the keyboard Done action both end in validateAndSubmit.
 * Each navigation and password-state call goes through navigator(), so the host must be a
 * RegistrationActivity.
 */
package com.zalrebex.zangi.screens.register

import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.registration.RegistrationParams
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.CreatePasswordScreenUI
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R

class CreatePasswordFragment : BaseScreenFragment() {

    private var titleText: TextView? = null

    private var passwordEditText: EditText? = null
    private var confirmPasswordEditText: EditText? = null

    private var continueButton: TextView? = null
    private var createPasswordUi: CreatePasswordScreenUI? = null

    private val TAG = CreatePasswordFragment::class.java.canonicalName

    /**
     * Casts the host activity and forces it non-null with !!, so a call made while the fragment
     * has no activity throws.
     */
    fun navigator(): RegistrationNavigator {
        return (activity as RegistrationActivity?)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppLogger.logInfo(TAG, "onCreateView")
        // Falls back to the application context when the fragment has no context, so the UI can
        // still be built.
        createPasswordUi = CreatePasswordScreenUI(context ?: MainApplication.getMainContext())
        navigator().setTitle(R.string.title_create_password)
        navigator().setToolbarVisibility(true)
        navigator().setBackIconVisibility(true)
        titleText = createPasswordUi?.titleText
        // Must run after titleText is assigned, because updateTitle writes into it through a safe
        // call and would otherwise skip the write without any error.
        updateTitle()
        passwordEditText = createPasswordUi?.passwordEditText
        confirmPasswordEditText = createPasswordUi?.confirmPassword

        ViewUtils.applyTextStyle(passwordEditText)
        ViewUtils.applyTextStyle(confirmPasswordEditText)

        ViewUtils.applyInputSettings(passwordEditText)
        ViewUtils.applyInputSettings(confirmPasswordEditText)

        ViewUtils.setPasswordVisible(passwordEditText, false)
        ViewUtils.setPasswordVisible(confirmPasswordEditText, false)

        // Both fields share one listener, and the handle methods tell them apart by view id.
        passwordEditText?.setOnEditorActionListener(editorActionListener)

        confirmPasswordEditText?.setOnEditorActionListener(editorActionListener)

        continueButton = createPasswordUi?.continueBtn
        ViewUtils.setButtonColors(continueButton, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
        continueButton?.setOnClickListener {
            validateAndSubmit(passwordEditText?.text.toString(), confirmPasswordEditText?.text.toString())
        }
        // The same watcher sits on both fields, so editing either one re-checks the lengths of
        // both.
        passwordEditText!!.addTextChangedListener(passwordTextWatcher)
        confirmPasswordEditText?.addTextChangedListener(passwordTextWatcher)
        return createPasswordUi
    }

    /**
     * Picks the lookup key for the registration params. With an email identity it uses the stored
     * phone string alone. Otherwise it puts the PhoneUtils.getZipCode value in front of it, so "1"
     * and "5551234" give "15551234".
     */
    private fun updateTitle() {
        val countryCode: String = PhoneUtils.getZipCode()
        val phone: String = getPreferences().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val registrationParams: RegistrationParams?
        if (Identity.hasEmail()) {
            registrationParams = MainApplication.getCommonStorageService()?.getRegistrationParams(phone)
        } else {
            registrationParams = MainApplication.getCommonStorageService()?.getRegistrationParams(countryCode + phone)
        }
        // Missing params or a generated password (1) mean no password exists yet, so the title says "set"; any
        // other status means "change".
        if (registrationParams == null || registrationParams.getGeneratedPassword() == 1) {
            titleText?.setText(R.string.my_account_set_password_title)
        } else {
            titleText?.setText(R.string.my_account_change_password_title)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the UI's y to its heightView after every layout pass; heightView must be non-null
        // by then, or the !! throws.
        createPasswordUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            createPasswordUi?.y = createPasswordUi?.heightView!!.toFloat()
        }
    }

    override fun onResume() {
        super.onResume()
        // Gives focus and the keyboard back to the first field each time the fragment resumes.
        showKeyboard(passwordEditText)
    }

    /**
     * Reloads the title, hints and button text from resources so they follow the new
     * configuration, such as a changed locale.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigator().setTitle(R.string.title_create_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        confirmPasswordEditText?.hint = getString(R.string.confirm_password_text_fild)
        continueButton?.text = getString(R.string.continue_txt)

    }

    /**
     * Checks run in order, and the first one that fails shows its message and stops. Connectivity
     * comes first, so an offline user gets not_connected whatever they typed. "abc12" fails the
     * length check even when the confirm field is empty. "abcdef" against "abcdeg" fails the match
     * check. On success it stores the password and marks it as not generated. Outside the
     * forget-password flow it shows SET_PASSWORD. Inside that flow it shows REGISTER_USER for new
     * users and PIN_CODE for everyone else.
     */
    private fun validateAndSubmit(pass: String, confirmPass: String) {
        when {
            !isNetworkConnected -> showStatusMessage(R.string.not_connected)
            pass.isEmpty() -> showToastRes(R.string.please_enter_password)
            pass.length < 6 -> showToastRes(R.string.password_not_correct)
            confirmPass.isEmpty() -> showToastRes(R.string.confirm_password)

            pass != confirmPass -> showToastRes(R.string.password_do_not_match)
            // Runs only after both entries match, so it checks just one string.
            !MediaUtils.isValidCharacters(pass) -> showToastRes(R.string.space_in_password)
            else -> {
                navigator().setPassword(pass)
                navigator().setIsGeneratedPassword(false)
                if (!navigator().getIsForgetPassword()) {
                    navigator().show(RegistrationActivity.StackEnum.SET_PASSWORD)
                } else {
                    // Clears the forget-password flag before navigating, so a later pass through
                    // this screen takes the SET_PASSWORD branch.
                    navigator().setIsForgetPassword(false)
                    val newUser = navigator().isNewUser()
                    if (newUser) {
                        navigator().show(RegistrationActivity.StackEnum.REGISTER_USER)
                    } else {
                        navigator().show(RegistrationActivity.StackEnum.PIN_CODE)
                    }
                }
            }

        }
    }

    /**
     * Checks only length: with 6 and 5 characters the button stays disabled. Matching and
     * character checks are left to validateAndSubmit.
     */
    private var passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            val password: String = passwordEditText!!.text.toString()
            val confirmPassword: String = confirmPasswordEditText!!.text.toString()

            continueButton!!.isEnabled = password.length >= 6 && confirmPassword.length >= 6
        }
    }

    /**
     * Next moves to the confirm field and Done submits. Both return true even when the view id
     * matches nothing, while any other action returns false so the system handles it.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    handlePasswordEditorAction(v.id)
                    handled = true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    handleConfirmEditorAction(v.id)
                    handled = true
                }
            }
            return handled
        }
    }

    /**
     * Acts only for the first field; Next from any other view is consumed and does nothing.
     */
    private fun handlePasswordEditorAction(id: Int) {
        if (id == R.id.password_edit_text) {
            showKeyboard(confirmPasswordEditText)
        }
    }

    /**
     * Done on the confirm field submits the same way the continue button does.
     */
    private fun handleConfirmEditorAction(id: Int) {
        if (id == R.id.password_confirm_edit_text) {
            validateAndSubmit(passwordEditText!!.text.toString(), confirmPasswordEditText!!.text.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
