package com.zalrebex.zangi.screens.register

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.AuthCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity.RegScreenType
import com.zalrebex.zangi.screens.ui.EnterPinUI
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.pcglobalco.bingotelapp.R
import java.util.TimeZone
import java.util.UUID

/**
 * The verification code step: asks the server for a code (by SMS, or by voice from the audio
 * button), and sends the four digits once entered. A number is verified together with the password
 * the flow holds (SET_VERIFY_CALL); an e-mail signs in with the code. Either way the flow goes on
 * to HTTP_REGISTRATION_OK.
 */
class PinCodeFragment : BaseScreenFragment() {
    private var ui: EnterPinUI? = null

    /**
     * Null once the host is finishing or gone, so late callbacks don't touch a finished activity.
     */
    private fun registration(): RegistrationActivity? = activity?.takeIf { !it.isFinishing } as RegistrationActivity?

    private fun isEmailMode(): Boolean {
        // These three screen types are the e-mail flow; any other type, or no host, is the number
        // flow.
        val type = registration()?.getRegCurrentScreenEnum()
        return type == RegScreenType.EMAIL || type == RegScreenType.BACK_TO_EMAIL || type == RegScreenType.ENTER_PIN_FOR_EMAIL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has none.
        val pinUi = EnterPinUI(context ?: MainApplication.getMainContext())
        ui = pinUi
        registration()?.setTitle(R.string.title_enter_pin)
        registration()?.setToolbarVisibility(true)
        registration()?.setBackIconVisibility(true)
        val navigator = registration()
        // The number flow shows +, country code and number: code 44 with 7700900123 shows
        // +447700900123.
        pinUi.infoText?.text = if (isEmailMode()) navigator?.getUserEmail() else "+" + navigator?.getCountryCode() + navigator?.getUserNumber()
        // A voice code exists only for numbers.
        pinUi.audioPinBtn?.visibility = if (isEmailMode()) View.GONE else View.VISIBLE
        pinUi.audioPinBtn?.setOnClickListener { requestCode(true) }
        pinUi.enterPinCode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Sends as soon as the fourth digit is in; clearing the field after a failure
                // gives length 0 and sends nothing.
                if (s.length == 4) verify(s.toString())
            }
        })
        // From the password screen's forgot link the new password is chosen first (RESET_PASSWORD);
        // the code then confirms it, sent with the code as on a first sign-up.
        if (navigator != null && navigator.getForgotBtnClickToBack() && !isEmailMode()) {
            // Cleared first, so coming back here asks for a code instead of going to the reset
            // again.
            navigator.forgotBtnClickToBack(false)
            navigator.setIsForgetPassword(true)
            navigator.show(RegistrationActivity.StackEnum.RESET_PASSWORD)
            // No code is asked for on this path; it comes after the new password.
            return pinUi
        }
        // The e-mail code was asked for on the user id screen.
        if (savedInstanceState == null && !isEmailMode()) requestCode(false)
        return pinUi
    }

    private fun requestCode(byVoice: Boolean) {
        // With no live host nothing is requested.
        val navigator = registration() ?: return
        // The request carries the country code apart only in that mode; otherwise the number goes whole.
        val number = if (AppConstants.isReadReceiptsEnabled) navigator.getUserNumber() else navigator.getUserID()
        Engine.getInstance().servicesD.verifyPhone(number, navigator.getCountryCode(), navigator.getCurrentLanguage(), navigator.getCountryIso(), byVoice, null)
    }

    private fun verify(code: String) {
        // With no live host the code isn't sent.
        val navigator = registration() ?: return
        val callback = object : AuthCallback {
            override fun onStart(): Any? {
                ProgressDialogUtils.show(navigator, "", getString(R.string.progress_text_set_verify), true)
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                ProgressDialogUtils.dismiss()
                // A missing or failed answer clears the field so four new digits can be tried; the
                // flow stays here.
                if (result == null || !result.isOk) {
                    ui?.enterPinCode?.setText("")
                    showToastRes(R.string.invalid_pin_code)
                    return null
                }
                val body = result.body
                if (body is SignInResponse) {
                    // Only a sign-in body carries the token and number to store; other ok bodies
                    // go on without storing anything.
                    Engine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", body.getAccessToken())
                    Engine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", body.getNumber())
                    navigator.setUserNumber(body.getNumber())
                }
                // registration() is asked again rather than navigator, since the host may have
                // finished while the request ran.
                registration()?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                return null
            }
        }
        val accounts = Engine.getInstance().servicesD
        // E-mail mode signs in with the e-mail and the code, sending a new random UUID on each
        // attempt.
        if (isEmailMode()) {
            accounts.signInDetailed("", "", "", null, null, "2", navigator.getUserEmail(), Build.VERSION.RELEASE, TimeZone.getDefault().id,
                    UUID.randomUUID().toString(), "en", "", false, null, code, null, false, callback)
        } else {
            // The short form of the request: user id, password and code (SET_VERIFY_CALL).
            accounts.signInDetailed(navigator.getUserID(), navigator.getPassword() ?: "", code, null, null, "2", "", Build.VERSION.RELEASE,
                    TimeZone.getDefault().id, "", "en", "", true, null, null, null, false, callback)
        }
    }
}
