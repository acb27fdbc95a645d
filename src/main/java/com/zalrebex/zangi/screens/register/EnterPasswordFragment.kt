/*
 * Builds the sign-in screen where an existing user enters their password, with links to change the
 * phone number or email and to recover a forgotten password. onCreateView builds
 * EnterPasswordScreenUI and wires the field, a show-password checkbox, the continue button and
 * both links. The continue button and the keyboard Done action both lead to validatePassword.
 * navigator() returns null while there is no activity or it is finishing, so every navigation call
 * is a safe call that is skipped then. navigateAfterForgot is reached from the forgot link and
 * from the dialog shown for a too-short password.
 */
package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ui.EnterPasswordScreenUI
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R

class EnterPasswordFragment : BaseScreenFragment() {
    private var passwordEditText: EditText? = null
    private var changeNumberView: TextView? = null
    private var continueButton: TextView? = null
    /**
     * Holds the activity cast made in onCreateView; the screen-type lookup and the change link use
     * it, while navigator() checks the activity again on each call.
     */
    private var registrationActivity: RegistrationActivity? = null
	private var forgotPasswordView: View? = null
    private var enterPasswordUi: EnterPasswordScreenUI? = null

    private val TAG = EnterPasswordFragment::class.java.canonicalName

    /**
     * Returns null when the fragment is detached or its activity is finishing; otherwise the cast
     * throws if the host is not a RegistrationActivity.
     */
    fun navigator(): RegistrationNavigator? {
        return activity?.takeIf { !it.isFinishing }?.let { it as RegistrationActivity }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppLogger.logInfo(TAG, "onCreateView")
        registrationActivity = activity as RegistrationActivity?
        val isRtl = MainApplication.getMainContext().resources.getBoolean(R.bool.is_rtl)
        enterPasswordUi = context?.let { EnterPasswordScreenUI(it, isRtl) } ?: EnterPasswordScreenUI(MainApplication.getMainContext(), isRtl)
        navigator()?.setTitle(R.string.title_enter_password)
        navigator()?.setToolbarVisibility(true)
        navigator()?.setBackIconVisibility(true)
        passwordEditText = enterPasswordUi?.passwordEditText

        ViewUtils.applyTextStyle(passwordEditText)
        ViewUtils.applyInputSettings(passwordEditText)

        passwordEditText?.setOnEditorActionListener(editorActionListener)

        continueButton = enterPasswordUi?.continueBtn
        changeNumberView = enterPasswordUi?.changeNumber

        // email flows offer going back to the email screen, all others to the phone number screen
        val screenType = registrationActivity?.getRegCurrentScreenEnum()
        // BACK_TO_EMAIL or ENTER_PIN_FOR_EMAIL shows change_email; any other value, including
        // null, shows change_number.
        changeNumberView?.setText(context?.resources?.getString(if (screenType != RegistrationActivity.RegScreenType.BACK_TO_EMAIL && screenType != RegistrationActivity.RegScreenType.ENTER_PIN_FOR_EMAIL) R.string.change_number else R.string.change_email))

        changeNumberView?.setOnClickListener(changeNumberClickListener)

        ViewUtils.setButtonColors(continueButton, MainApplication.getMainContext(), R.color.app_main_color, R.color.app_main_color_transparent_50)

        // The password starts hidden, and the checkbox then switches visibility both ways.
        ViewUtils.setPasswordVisible(passwordEditText, false)
        val showPasswordView: CheckBox? = enterPasswordUi?.showPasswordCheckBox
        showPasswordView?.setOnCheckedChangeListener { _, isChecked ->
            ViewUtils.setPasswordVisible(passwordEditText, isChecked)
        }

        passwordEditText?.addTextChangedListener(passwordTextWatcher)

        forgotPasswordView = enterPasswordUi?.forgotPassword

        continueButton?.setOnClickListener {
            validatePassword(passwordEditText?.text.toString())
        }

        forgotPasswordView?.setOnClickListener {
            navigateAfterForgot()
        }
        return enterPasswordUi

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        enterPasswordUi?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            enterPasswordUi?.y = enterPasswordUi?.heightView!!.toFloat()
        }
    }

    override fun onResume() {
        super.onResume()
        showKeyboard(passwordEditText)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigator()?.setTitle(R.string.title_enter_password)
        passwordEditText?.hint = getString(R.string.enter_your_password)
        continueButton?.text = getString(R.string.continue_txt)
    }

    /**
     * Checks run in order: network, empty, characters, then length. A short string that fails
     * isValidCharacters gets the character toast, not the dialog. A valid string under 6
     * characters opens a dialog offering to try again, which brings the keyboard back, or forgot
     * password, which calls navigateAfterForgot. That dialog is skipped while the activity is
     * finishing. On success it hides the keyboard, stores the password as not generated and shows
     * LOGIN_BY_PASSWORD.
     */
    private fun validatePassword(password: String) {
        when {
            !isNetworkConnected -> showStatusMessage(R.string.not_connected)
            password.isEmpty() -> showStatusMessage(R.string.please_enter_your_password)
            !MediaUtils.isValidCharacters(password) -> showToastRes(R.string.space_in_password)
            password.length < 6 -> {
                val completeListener = DialogInterface.OnClickListener { _, _ -> navigateAfterForgot() }
                val tryAgainListener = DialogInterface.OnClickListener { _, _ -> showKeyboard(passwordEditText) }
                activity?.let { activity ->
                    if (!activity.isFinishing) {
                        AlertDialogs.showTwoButtonDialog(activity, R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn, tryAgainListener, completeListener, false)
                    }
                }
            }
            else -> {
                hideKeyboard(passwordEditText)
                navigator()?.setPassword(password)
                navigator()?.setIsGeneratedPassword(false)
                navigator()?.show(RegistrationActivity.StackEnum.LOGIN_BY_PASSWORD)
            }
        }
    }

    /**
     * Compares against true and false explicitly, so a null navigator matches neither branch and
     * nothing happens. Manual mode shows RESET_PASSWORD. Otherwise it sets
     * forgotBtnClickToBack(true) before showing PIN_CODE.
     */
    private fun navigateAfterForgot() {
        when {
            navigator()?.isPasswordManuallyMode() == true -> navigator()?.show(RegistrationActivity.StackEnum.RESET_PASSWORD)
            navigator()?.isPasswordManuallyMode() == false -> {
                navigator()?.forgotBtnClickToBack(true)
                navigator()?.show(RegistrationActivity.StackEnum.PIN_CODE)
            }
        }
    }

    private var passwordTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            // The edited text is this screen's only field, so the button is enabled from 6
            // characters up.
            continueButton?.isEnabled = editable.length >= 6
        }
    }

    /**
     * Only Done is consumed; any other action returns false so the system handles it.
     */
    private val editorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handlePasswordEditorAction(v.id)
                return true
            }
            return false
        }
    }

    /**
     * Chooses where to go by comparing the link's current text with the change_email string, so it
     * depends on the text set in onCreateView.
     */
    private val changeNumberClickListener : View.OnClickListener =  View.OnClickListener {
        if (changeNumberView?.text == getString(R.string.change_email)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegScreenType.BACK_TO_EMAIL)
        } else {
            registrationActivity?.onEmailSignIn(RegistrationActivity.RegScreenType.BACK_TO_PHONE);
        }
    }

    /**
     * Submits only when the action came from the password field's id.
     */
    private fun handlePasswordEditorAction(id: Int) {
        if (id == R.id.password_edit_text) {
            validatePassword(passwordEditText?.text.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
