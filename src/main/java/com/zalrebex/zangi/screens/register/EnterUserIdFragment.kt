/*
 * Drives the registration step where the user enters a phone number with a country code, or an
 * e-mail address, and submits it to the server. The country comes from three places: a server
 * location lookup, a database lookup as the user types a code, or a country picked in a separate
 * screen. Each of these funnels into applyCountry, which fills the fields and recomputes whether
 * Continue is enabled. Submitting validates the input and calls one of two server checks. The
 * result leads to an approval dialog, an e-mail validation request, or navigation to the password
 * step through the hosting RegistrationActivity. The locationPending flag lets a user edit or a
 * picked country override a late location result.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.country.Country
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HTTPServices
import com.zalrebex.zangi.core.interfaces.AuthCallback
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.NumberUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity.RegScreenType
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum
import com.zalrebex.zangi.screens.ui.EnterUserIdUI
import com.zalrebex.zangi.screens.utils.CountryListFragment
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.Executor

/**
 * Implements View.OnClickListener so the e-mail, phone and Continue buttons all route to onClick,
 * which dispatches on the view id.
 */
class EnterUserIdFragment : BaseScreenFragment(), View.OnClickListener {
    private var userIdUI: EnterUserIdUI? = null
    /**
     * Cached once in onCreateView and, unlike navigator, not rechecked for a finishing activity;
     * it is used to read and set the current RegScreenType.
     */
    private var registrationActivity: RegistrationActivity? = null

    private var userIdField: EditText? = null
    private var countryCodeField: EditText? = null

    private var countryNameView: TextView? = null

    /**
     * ISO of the country last applied by applyCountry; passed to submitRegistration and
     * requestEmailValidation, and checked in onClick to decide whether location must be fetched
     * first.
     */
    private var countryIso: String? = null
    /**
     * Phone code of the last applied country, formatted by MediaUtils; only set when applyCountry
     * also writes the code field.
     */
    private var formattedPhone: String? = null

    private var continueButton: TextView? = null

    /**
     * True until a location result is applied, the user edits the code field, or a country is
     * picked; while true, location is fetched and its result is applied.
     */
    private var locationPending = true
    private var userIdView: View? = null

    /**
     * True when a country is known, or when no country is known but the screen is in EMAIL mode;
     * combined with continueEnabled in updateContinueState.
     */
    private var formValid = false
    /**
     * Set by inputWatcher when the edited field or the user id field holds text.
     */
    private var continueEnabled = false
    /**
     * Largest keyboard height seen by the global layout listener; saved to preferences in
     * onDestroy.
     */
    private var keyboardHeight = 0

    /**
     * Set to the current time at the start of each submitRegistration call.
     */
    private var lastSubmitTime: Long = 0

    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var emailField: EditText? = null
    private var emailButton: TextView? = null
    private var phoneButton: TextView? = null
    /**
     * Alpha animation from 0 to 0.1 over 200 ms, created in onCreateView and played on the
     * Continue button when the screen switches between e-mail and phone mode.
     */
    private var fadeAnimation: AlphaAnimation? = null
    private val logTag = javaClass.canonicalName
    /**
     * Returns the hosting activity cast to RegistrationActivity, or null when the fragment is
     * detached or the activity is finishing, so every navigator?.let block is skipped during
     * teardown.
     */
    val navigator: RegistrationNavigator?
        get() {
            activity?.let { activity ->
                if (activity.isFinishing) return null

                return activity as RegistrationActivity
            }
            return null
        }
    /**
     * Opens the country list in a separate activity with request code 1915; onActivityResult
     * matches that same code to read the picked country.
     */
    private val countryClickListener = View.OnClickListener {
        startFragmentInActivity(CountryListFragment::class.java, BaseFragmentActivity::class.java, Intent(AppConstants.countryItemClickAction).putExtra(AppConstants.afterCountryItemClickAction, 0), 1915)
    }

    /**
     * Attached to both the user id field and the e-mail field, so editable is whichever of them
     * changed.
     */
    private val inputWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun afterTextChanged(editable: Editable) {
            // Example: the e-mail field is cleared while the user id still holds "555", so length
            // 0 || 3 > 0 keeps Continue allowed.
            continueEnabled = editable.length > 0 || userIdField?.text?.length ?: 0 > 0
            updateContinueState()
        }
    }

    /**
     * Looks up the country for each edit of the country code field; applyCountry detaches this
     * watcher while it writes the field, so its own writes do not trigger a lookup.
     */
    private val countryCodeWatcher: TextWatcher = object : TextWatcher {
        // The lookup still running, if any; a new edit cancels it so an older, slower result is
        // not applied after a newer one.
        private var lookupTask: AsyncTask<*, *, *>? = null

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Any edit of the code field by the user stops a later location result from
            // overwriting it, since fetchLocation checks this flag.
            locationPending = false
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun afterTextChanged(editable: Editable) {
            lookupCountry(editable)
        }
        private fun lookupCountry(editable: Editable) {
            // cancel(false) lets the running background work finish, but a cancelled AsyncTask
            // delivers onCancelled instead of onPostExecute, so its country is never applied.
            lookupTask?.let { task ->
                if (!task.isCancelled) {
                    task.cancel(false)
                }
            }
            lookupTask = object : AsyncTask<Editable, Void, Country?>() {
                // Tells applyCountry whether the typed code parsed as a number; when true, the
                // field keeps the user's text instead of being rewritten.
                var countryFound = false
                override fun doInBackground(vararg params: Editable): Country? {
                    var result: Country? = null
                    val parsed = NumberUtils.parseIntOrDefault(params[0].toString(), -1)
                    // Empty text, or text that NumberUtils cannot parse (returning -1), skips the
                    // database query and leaves the result null.
                    if (params[0].isNotEmpty() && parsed != -1) {
                        val service = MainApplication.getCommonStorageService()
                        var list: List<Country?>? = null
                        if (service != null) list = service.getCountriesByCode(params[0].toString().toInt())
                        if (!list.isNullOrEmpty()) result = list[0]
                        // Set even when no country matches the code, so a valid but unknown code
                        // keeps the typed text and only resets the country name.
                        countryFound = true
                    } else {
                        countryFound = false
                    }
                    return result
                }

                // Runs on the main thread; it stores the found country's ISO in the activity, then
                // lets applyCountry update the fields. Example: typing "4a" gives no parse, so
                // country is null and countryFound false, and applyCountry clears the field.
                override fun onPostExecute(country: Country?) {
                    super.onPostExecute(country)
                    country?.let {
                        navigator?.let { activeCountry ->
                            activeCountry.setCountryIso(it.iso)
                        }
                    }
                    applyCountry(country, countryFound)
                }
            }.executeOnExecutor(
                    MainApplication.getMainExecutor() as Executor?,
                    editable
            )
        }
    }

    /**
     * NEXT is handled by the country code field and DONE by the user id field; each handler also
     * checks the view id. Returning true consumes the action, and other actions return false so
     * the default handling runs.
     */
    private val editorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            handleCountryCodeAction(v.id)
            return@OnEditorActionListener true
        }
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleUserIdAction(v.id)
            return@OnEditorActionListener true
        }
        false
    }

    /**
     * Builds the UI, binds views, restores a stored dummy number, starts the location lookup if
     * still pending, and installs a layout listener that tracks keyboard height.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context yet.
        val ui = context?.let { EnterUserIdUI(it) } ?: EnterUserIdUI(MainApplication.getMainContext())
        userIdUI = ui
        navigator?.setTitle(R.string.title_enter_user_id)
        navigator?.setToolbarVisibility(true)
        navigator?.setBackIconVisibility(false)
        registrationActivity = activity as RegistrationActivity?
        fadeAnimation = AlphaAnimation(0f, 0.1f)
        fadeAnimation?.duration = 200L
        bindViews(ui)

        // When the stored flag is set, the saved number is copied into the user id field once, and
        // the saved entry is then set to null so later visits do not refill it.
        val isDummyUser = getPreferences().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)
        if (isDummyUser) {
            var dummyUser = Engine.getInstance().navigator.savedState.getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            dummyUser?.let {
                userIdField?.setText(it)
                Engine.getInstance().navigator.savedState.putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            }
        }

        // Location is fetched only while no country has yet come from the user or an earlier
        // result.
        if (locationPending) {
            fetchLocation()
        }

        // Runs on every layout pass to estimate keyboard height from the part of the window that
        // stays visible.
        userIdUI?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes can arrive after the fragment is detached, and resources would
                // then be unavailable.
                if (!isAdded) return
                val actView = userIdUI
                val curHeightDiff: Int
                val r = Rect()
                actView?.getWindowVisibleDisplayFrame(r)
                val screenHeight = actView!!.rootView.height

                // Example: root height 2000, visible frame top 0 and bottom 1100 give 900; with a
                // 60 px status bar, curHeightDiff is 840.
                val heightDiff = screenHeight - (r.bottom - r.top)
                // Looks up the platform's status bar height; when the resource is missing, the
                // difference is used without subtracting it.
                val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    curHeightDiff = heightDiff - resources.getDimensionPixelSize(resourceId)
                } else {
                    curHeightDiff = heightDiff
                }

                // Differences of 100 px or less are not counted as a keyboard; only a new maximum
                // replaces keyboardHeight.
                if (curHeightDiff > 100) {
                    if (curHeightDiff > keyboardHeight) {
                        keyboardHeight = curHeightDiff
                        AppLogger.logInfo(logTag, "KEYBOARD HEIGHT = $curHeightDiff")
                    }
                }
            }
        })
        getPreferences().putBoolean("isPassedAllRegistrationPages", false, true)
        userIdView = userIdUI
        return userIdView
    }

    /**
     * On every layout change the root UI view is moved vertically to the value of its heightView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        userIdUI?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                userIdUI?.let {
                    it.y = it.heightView.toFloat()
                }
            }
        })
    }

    /**
     * Switches the screen to e-mail entry: hides the mode buttons and all phone fields, shows the
     * e-mail field with the keyboard, and reveals Continue.
     */
    fun openInviteContacts() {
        navigator?.setBackIconVisibility(true)
        emailButton?.visibility = View.GONE
        phoneButton?.visibility = View.GONE
        userIdField?.visibility = View.GONE
        countryCodeField?.visibility = View.GONE
        countryNameView?.visibility = View.GONE
        titleView?.text = context?.resources?.getString(R.string.your_email)
        subtitleView?.text = context?.resources?.getString(R.string.confirm_email)

        emailField?.visibility = View.VISIBLE
        emailField?.let {
            showKeyboard(it)
        }

        continueButton?.visibility = View.VISIBLE
        continueButton?.startAnimation(fadeAnimation)
    }

    /**
     * Switches the screen to phone entry: hides the mode buttons and the e-mail field, shows the
     * code, country and user id fields, and reveals Continue.
     */
    fun openVideoCapture() {
        navigator?.let {
            it.setBackIconVisibility(true)
        }
        titleView?.text = context?.resources?.getString(R.string.your_phone)
        subtitleView?.text =
            context?.resources?.getString(R.string.confirm_country)
        emailButton?.visibility = View.GONE
        phoneButton?.visibility = View.GONE
        userIdField?.visibility = View.VISIBLE
        userIdField?.let {
            showKeyboard(it)
        }
        countryCodeField?.visibility = View.VISIBLE
        countryNameView?.visibility = View.VISIBLE

        emailField?.visibility = View.GONE
        continueButton?.visibility = View.VISIBLE
        continueButton?.startAnimation(fadeAnimation)
    }

    /**
     * Caches the views from the UI and wires all listeners; it runs from onCreateView before any
     * location result or lookup can touch these fields.
     */
    private fun bindViews(userIdUI: EnterUserIdUI) {
        countryNameView = userIdUI.countryName
        ViewUtils.applyTextStyle(countryNameView)
        countryNameView?.setOnClickListener(countryClickListener)

        // Keeps the country name already stored in the activity, if any, so returning to this step
        // does not lose it.
        val countryName = navigator?.getCountryName()
        if (!countryName.isNullOrEmpty()) {
            countryNameView?.text = countryName
        }
        countryCodeField = userIdUI.countryCode
        // The watcher is added before any text is set programmatically; applyCountry removes and
        // re-adds it around its own writes.
        countryCodeField?.addTextChangedListener(countryCodeWatcher)

        userIdField = userIdUI.userId

        countryCodeField?.setOnEditorActionListener(editorActionListener)
        userIdField?.setOnEditorActionListener(editorActionListener)

        // The same watcher is also added to the e-mail field below, so either field can enable
        // Continue.
        userIdField?.addTextChangedListener(inputWatcher)
        userIdField?.requestFocus()


        titleView = userIdUI.tvTitle
        subtitleView = userIdUI.tvSubTitle
        emailField = userIdUI.enterUserEmail
        emailField?.addTextChangedListener(inputWatcher)
        emailButton = userIdUI.emailBtn
        phoneButton = userIdUI.phoneNumberBtn

        continueButton = userIdUI.continueBtn
        val activity = activity
        // Button colors need a live activity; when it is missing or finishing, the button keeps
        // its default look.
        if (activity != null && !activity.isFinishing) {
            ViewUtils.setButtonColors(continueButton, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
        }

        continueButton?.setOnClickListener(this)
        emailButton?.setOnClickListener(this)
        phoneButton?.setOnClickListener(this)
    }

    /**
     * Brings the keyboard back to the user id field each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        userIdField?.let {
            showKeyboard(it)
        }
    }

    /**
     * Reapplies the title, hints and button text from resources for the new configuration;
     * afterwards the country name view shows the choose_country text.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigator?.let {
            it.setTitle(R.string.title_enter_user_id)
        }
        countryNameView?.setText(R.string.choose_country)
        countryCodeField?.hint = getString(R.string.code)
        userIdField?.hint = getString(R.string.enter_phone_number)
        continueButton?.text = getString(R.string.continue_txt)

        // A lookup that has not yet produced a result is restarted after the configuration change.
        if (locationPending) {
            fetchLocation()
        }
    }

    /**
     * Moves input from the country code field to the user id field when the keyboard's NEXT action
     * fires there.
     */
    private fun handleCountryCodeAction(actionId: Int?) {
        if (actionId != null && actionId == R.id.country_code) {
            userIdField?.let {
                showKeyboard(it)
            }
        }
    }

    /**
     * Submits from the keyboard's DONE action, but only from the user id field and only when both
     * the code and the user id hold text.
     */
    private fun handleUserIdAction(actionId: Int) {
        if (actionId != R.id.user_id) {
            return
        }
        val hasCode = countryCodeField?.text.toString().isNotEmpty()
        val hasUserId = userIdField?.text.toString().isNotEmpty()
        if (hasCode && hasUserId) {
            if (activity != null) {
                val countryCodeText = countryCodeField?.text.toString()
                val userIdTextField = userIdField?.text.toString()
                val emailText = emailField?.text.toString()
                val countryNameText = countryNameView?.text.toString()
                submitRegistration(countryCodeText, userIdTextField, emailText, countryNameText, countryIso)
            }
        }
    }

    /**
     * Asks the call service for the device location; the result is applied only if locationPending
     * is still true, and the flag is then cleared so it is applied at most once.
     */
    private fun fetchLocation() {
        getCallService().getLocation(object : AuthCallback {
            override fun onStart(): Any? {
                AppLogger.logDebug(logTag, "REGISTRATION getLocation() onPreExecute")
                return null
            }

            override fun onResult(o: ServiceResult<*>?): Any? {
                AppLogger.logDebug(logTag, "REGISTRATION getLocation() onPostExecute")
                // A user edit of the code field or a picked country clears this flag first, so
                // their choice wins over a late server reply.
                if (locationPending) {
                    applyLocationResult(o as ServiceResult<Map<String, String>>?)
                    locationPending = false
                }
                return null
            }
        })
    }

    /**
     * Reads "countryCode" from the location response body; a null result, a null body or a missing
     * key leaves the fields unchanged.
     */
    private fun applyLocationResult(result: ServiceResult<Map<String, String>>?) {
        val body = result?.body ?: return
        val countryCode = body["countryCode"]
        // The ISO goes to the activity only while a navigator exists; the country is then resolved
        // from local storage by that code.
        if (countryCode != null && navigator != null) {
            navigator?.let {
                it.setCountryIso(countryCode)
            }
            val service = MainApplication.getCommonStorageService()
            // Passing false makes applyCountry write the country's phone code into the code field.
            val country = service?.getCountryByCode(countryCode)
            applyCountry(country, false)
        }
    }

    /**
     * Applies a country to the form. isCountryLookupPending true means the user typed the code, so
     * the code field is left as typed; false means the country came from elsewhere, so the field
     * is rewritten or, for a null country, cleared.
     */
    private fun applyCountry(country: Country?, isCountryLookupPending: Boolean) {
        // Detaching the watcher stops setText from starting a new lookup that would call back into
        // this method.
        countryCodeField?.removeTextChangedListener(countryCodeWatcher)
        if (country != null) {
            countryIso = country.iso
            countryNameView?.text = country.name
            // Example: a country with phone code 44 coming from the location service sets
            // formattedPhone and writes it into the code field, then moves the keyboard to the
            // user id field.
            if (!isCountryLookupPending) {
                formattedPhone = MediaUtils.formatDigitsKeepZeros(country.phoneCode.toString())
                countryCodeField?.setText(String.format("%s", formattedPhone))
                userIdField?.let { showKeyboard(it) }
            }
        } else {
            countryNameView?.setText(R.string.choose_country)
            if (!isCountryLookupPending) {
                countryCodeField?.setText("")
            }
        }

        // Reattached only after all writes, so later user edits are looked up again.
        countryCodeField?.addTextChangedListener(countryCodeWatcher)
        // Without a country the form counts as valid only on the EMAIL screen.
        formValid = if (country != null) {
            true
        } else registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.EMAIL
        updateContinueState()
    }

    /**
     * Enables Continue from the two flags. Example: in phone mode with user id "555" but no
     * country, continueEnabled is true and formValid false, so the button stays disabled.
     */
    private fun updateContinueState() {
        // A hidden code field means e-mail mode, where only continueEnabled counts.
        if (countryCodeField != null && countryCodeField?.visibility == View.GONE) {
            continueButton?.isEnabled = continueEnabled
        } else {
            continueButton?.isEnabled = formValid && continueEnabled
        }
    }

    /**
     * Validates the entered code and number, shows a progress dialog, and calls one of two server
     * checks; every outcome ends by dismissing the dialog or handing on to a later step that
     * dismisses it.
     */
    private fun submitRegistration(countryCode: String?, r: String?, e: String?, countryName: String?, cIso: String?) {
        // Held in a Ref so the verifyNumber callback below can read the same text later.
        val progressText = Ref.ObjectRef<String>()
        progressText.element = ""

        // Fragment.getResources throws IllegalStateException when the fragment is not attached;
        // the text then stays empty and the dialog still shows.
        try {
            progressText.element = resources.getString(R.string.progress_text_check_number)
        }catch (e: IllegalStateException) {
            AppLogger.logError(logTag, e.message)
        }catch (e: Resources.NotFoundException) {
            AppLogger.logError(logTag, e.message)
        }

        ProgressDialogUtils.show(registrationActivity, "", progressText.element, true)

        lastSubmitTime = System.currentTimeMillis()

        var cc: String?
        var c: String? = null
        // Parsing through Long drops leading zeros and rejects non-digits. Example: code "007"
        // becomes "7" and number "0900" becomes "900".
        try {
            cc = java.lang.Long.valueOf(countryCode).toString()
            if (r != null) {
                c = r.toLong().toString()
            }
        }catch (ignore: NumberFormatException) {
            // On a parse failure c is still null, so cc also becomes null; an empty code field,
            // for example, makes cc null.
            cc = c
        }

        // Every branch below that does not start a request dismisses the progress dialog opened
        // above.
        if (isPhoneValid(c, cc)) {
            if (isNetworkConnected) {
                userIdField?.let {
                    hideKeyboard(it)
                }
                // AppConstants.isReadReceiptsEnabled selects verifyNumber, which also takes the
                // e-mail, or else checkNumber.
                if (AppConstants.isReadReceiptsEnabled) {
                    // The callback's onStart shows the progress dialog again, using the text held
                    // in the Ref.
                    getCallService().verifyNumber(c, e, cc, object : AuthCallback {
                        override fun onStart(): Any? {
                            activity?.let { activity ->
                                if (!activity.isFinishing) {
                                    ProgressDialogUtils.show(activity, "", progressText.element, true)
                                }
                            }
                            AppLogger.logDebug(logTag, "REGISTRATION onPreExecute")
                            return null
                        }

                        // A null result only dismisses the dialog; an OK body of "INVALID" shows
                        // an error, any other body goes to the next step, and a non-OK result
                        // shows a server error.
                        override fun onResult(o: ServiceResult<*>?): Any? {
                            if (o == null) {
                                registrationActivity?.let {
                                    if (!it.isFinishing) {
                                        ProgressDialogUtils.dismiss()
                                    }
                                }
                            } else {
                                if (o.isOk) {
                                    val responseBody = o.body as String?
                                    if ("INVALID" == responseBody) {
                                        showToastRes(R.string.invalid_number_new)
                                        ProgressDialogUtils.dismiss()
                                    } else {
                                        // A body of exactly "true" means the account signs in with
                                        // a password; any other non-INVALID body means it does
                                        // not.
                                        val passwordRequired: Boolean = "true" == responseBody
                                        navigator?.setCountryName(countryName)
                                        navigator?.setSignInWithPassword(passwordRequired)
                                        // On the e-mail screens the next step is email
                                        // validation, not the number approval dialog.
                                        if (registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.EMAIL || registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.BACK_TO_EMAIL) {
                                            val pwd = navigator?.getSignInWithPassword()
                                            if (pwd != null) {
                                                requestEmailValidation(e, countryIso, formattedPhone, pwd)
                                            }
                                        } else {
                                            // The approval dialog's confirm button navigates on;
                                            // the progress dialog is dismissed here rather than in
                                            // that dialog.
                                            val pwd = navigator?.getSignInWithPassword()
                                            if (pwd != null) {
                                                showApproveNumberDialog(cc, c, pwd)
                                            }
                                            val currentActivity = activity
                                            if (currentActivity == null || !currentActivity.isFinishing) {
                                                ProgressDialogUtils.dismiss()
                                            }
                                        }
                                    }
                                } else {
                                    activity?.let {
                                        if (!it.isFinishing) {
                                            ProgressDialogUtils.dismiss()
                                        }
                                    }
                                    showToastRes(R.string.not_connected_server_error)
                                }
                            }
                            AppLogger.logDebug(logTag, "REGISTRATION onPostExecute")
                            return null
                        }
                    })
                }else {
                    // checkNumber is the path taken when isReadReceiptsEnabled is false; its
                    // onStart reloads the progress text itself because the Ref is not used here.
                    getCallService().checkNumber(c, cc, object : AuthCallback {
                        override fun onStart(): Any? {
                            var progressText = ""
                            try {
                                progressText = resources.getString(R.string.progress_text_check_number);
                            }catch (e: IllegalStateException) {
                                AppLogger.logError(logTag, e.message)
                            }catch (e: Resources.NotFoundException) {
                                AppLogger.logError(logTag, e.message)
                            }
                            activity?.let { activity ->
                                if (!activity.isFinishing) {
                                    ProgressDialogUtils.show(activity, "", progressText, true)
                                    AppLogger.logDebug(logTag, "REGISTRATION onPreExecute")
                                }
                            }
                            return null
                        }

                        // An OK body of "INVALID" shows an error; otherwise the body decides
                        // between a new user, who must confirm the number, and a known user, who
                        // goes straight to the password step.
                        override fun onResult(o: ServiceResult<*>?): Any? {
                            if (o!!.isOk) {
                                val body = o.body as String?
                                if ("INVALID" == body) {
                                    showToastRes(R.string.invalid_number_new)
                                } else {
                                    //NEW user when server return body == "NONE"
                                    val isNewUser: Boolean = "NONE" == body
                                    navigator?.let {
                                        it.setIsNewUser(isNewUser)
                                        it.setCountryName(countryName)
                                    }
                                    val service = MainApplication.getCommonStorageService()
                                    // The registration entry key is the parsed code followed by
                                    // the parsed number.
                                    val regParams = service?.getRegistrationParams(cc + c)
                                    // A stored registration entry for code plus number with
                                    // generatedPassword 0 means a password sign-in. Example key: "7" +
                                    // "9001234567".
                                    val signInWithPassword = regParams != null && regParams.generatedPassword == 0
                                    navigator?.let {
                                        it.setSignInWithPassword(signInWithPassword)
                                    }
                                    // Only new users see the approval dialog; its confirm button
                                    // performs the same navigation as the else branch.
                                    if (isNewUser) {
                                        showApproveNumberDialog(cc, c, navigator?.getSignInWithPassword()!!)
                                    } else {
                                        //Navigate to next fragment
                                        navigateToStep(if (navigator?.getSignInWithPassword() == true) StackEnum.ENTER_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD, cc, c, "")
                                    }
                                }
                            } else {
                                showToastRes(R.string.not_connected_server_error)
                            }
                            activity?.let {activity ->
                                if (!activity.isFinishing) {
                                    ProgressDialogUtils.dismiss()
                                }
                            }
                            AppLogger.logDebug(logTag, "REGISTRATION onPostExecute")
                            return null
                        }
                    })
                }

            } else {
                // No network: the dialog is closed and a not-connected message is shown without
                // any request.
                registrationActivity?.let {
                    if (!it.isFinishing) {
                        ProgressDialogUtils.dismiss()
                    }
                }
                showToastRes(R.string.not_connected)
            }
        } else {
            // Validation failed; isPhoneValid has already shown the matching message.
            registrationActivity?.let {
                if (!it.isFinishing) {
                    ProgressDialogUtils.dismiss()
                }
            }
        }
    }

    /**
     * Checks the phone input unless the screen is in an e-mail mode, where it always passes; each
     * failure shows its own toast and returns false.
     */
    private fun isPhoneValid(cc: String?, c: String?): Boolean {
        if (registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.EMAIL || registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.BACK_TO_EMAIL) {
            return true
        }
        // The first argument must be present and numeric; a null produced by a parse failure lands
        // here.
        if (cc == null || TextUtils.isEmpty(cc) || !MediaUtils.isNumeric(cc)) {
            showToastRes(R.string.invalid_number_new)
            return false
        }
        // An empty second argument asks the user to choose a country.
        if (TextUtils.isEmpty(c)) {
            showToastRes(R.string.choose_country_to_join)
            return false
        }
        // A value that PhoneUtils.stripPlusSign reduces to empty is treated as an invalid number.
        return if (TextUtils.isEmpty(PhoneUtils.stripPlusSign(cc, c, false))) {
            showToastRes(R.string.invalid_number_new)
            false
        } else true
    }

    /**
     * Asks the user to confirm the number before continuing; sib picks the password screen over
     * password generation. cc must be non-null, since it is dereferenced with !!.
     */
    private fun showApproveNumberDialog(c: String?, cc: String?, sib: Boolean) {
        // The two parts are joined without a separator before formatting. Example: "44" and
        // "7700900123" become "447700900123".
        val sip = resources.getString(R.string.send_pin_code)
                .format(c + cc!!)

        // Confirming marks the flow as BACK_TO_PHONE, then moves to the next step with the same
        // two values passed in.
        val ok = DialogInterface.OnClickListener { dialog, whichButton ->
            registrationActivity?.setRegCurrentScreenEnum(RegScreenType.BACK_TO_PHONE)
            navigateToStep(if (sib) StackEnum.ENTER_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD, c, cc, "")
        }

        // Choosing to edit returns the keyboard to the user id field so the number can be changed.
        val cancel = DialogInterface.OnClickListener { dialog, whichButton ->
            userIdField?.let {
                showKeyboard(it)
            }
        }

        activity?.let {
            if (!it.isFinishing) {
                AlertDialogs.showTitledTwoButtonDialog(it, R.string.approve_number, sip, R.string.confirm, R.string.edit_number, ok, cancel, false);
            }
        }
    }

    /**
     * Continues an e-mail registration: without a password sign-in it asks the server to validate
     * the e-mail first, and with one it moves straight to password entry. A null or empty e does
     * nothing.
     */
    private fun requestEmailValidation(e: String?, cc: String?, ph: String?, sib: Boolean) {
        if (e != null && e.isNotEmpty()) {
            if (!sib) {
                HTTPServices.requestValidateByEmail(e, cc?: "", object : Callback<ServiceResult<String?>?> {
                    override fun onResponse(call: Call<ServiceResult<String?>?>, response: Response<ServiceResult<String?>?>) {
                        ProgressDialogUtils.dismiss()
                        // An OK body moves on, a non-OK body shows the server's own message, and a
                        // missing body shows a generic server error.
                        if (response.body() != null && response.body()!!.isOk) {
                            registrationActivity?.forgotBtnClickToBack(false)
                            registrationActivity?.setRegCurrentScreenEnum(RegScreenType.BACK_TO_EMAIL)
                            // In this branch sib is false, so the step is always
                            // GENERATE_PASSWORD; ph is passed as the country code and the number
                            // is empty.
                            navigateToStep(if (sib) StackEnum.ENTER_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD, ph, "", e)
                        } else if (response.body() != null && !response.body()!!.isOk) {
                            activity?.let {
                                if (!it.isFinishing) {
                                    AlertDialogs.showTextDialog(it, response.body()!!.message, false)
                                }
                            }
                        } else {
                            showStatusMessage(R.string.not_connected_server_error)
                        }
                    }

                    // Network or parsing failure: the dialog closes if the activity is still
                    // alive, and a server error message is shown.
                    override fun onFailure(call: Call<ServiceResult<String?>?>, t: Throwable) {
                        activity?.let {
                            if (!it.isFinishing) {
                                ProgressDialogUtils.dismiss()
                            }
                        }
                        showStatusMessage(R.string.not_connected_server_error)
                    }
                })
            } else {
                // With a password sign-in no validation request is sent; the flow goes straight to
                // password entry carrying the e-mail.
                registrationActivity?.setRegCurrentScreenEnum(RegScreenType.BACK_TO_EMAIL)
                navigateToStep(StackEnum.ENTER_PASSWORD_SCREEN, ph, "", e)
                activity?.let {
                    if (!it.isFinishing) {
                        ProgressDialogUtils.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Stores the entered values in the activity and shows the given step; a null country code
     * leaves the stored one unchanged, and c must be non-null because of the !!.
     */
    private fun navigateToStep(step: StackEnum, countryCode: String?, c: String?, e: String?) {
        if (registrationActivity != null) {
            navigator?.let {
                if (countryCode != null) {
                    it.setCountryCode(countryCode)
                }
                it.setUserNumber(c!!)
                it.setUserEmail(e)
                it.show(step)
            }
        }
    }


    /**
     * Handles the country picked in the screen opened by countryClickListener, using the same
     * request code 1915.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLogger.logInfo(logTag, "onActivityResult")
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {
            // A picked country overrides any location result that arrives later.
            locationPending = false
            var country: Country? = data!!.getSerializableExtra("com.pcglobalco.bingotelapp.active_country_new") as Country?
            if (country == null) {
                // When the result carries no country, the ISO saved in preferences is looked up
                // instead; a missing or unknown ISO leaves country null.
                val iso: String = getPreferences().getString("ACTIVE_COUNTRY_ISO", "")
                val service = MainApplication.getCommonStorageService()
                country = service?.getCountryByCode(iso)
            }
            if (country != null) {
                navigator?.let {
                    it.setCountryIso(country.iso)
                }
            }
            // false makes applyCountry write the picked country's phone code, or clear the field
            // when none was found.
            applyCountry(country, false)
        }
    }

    /**
     * Saves the largest keyboard height observed while this fragment existed.
     */
    override fun onDestroy() {
        super.onDestroy()
        getPreferences().putInt(AppConstants.keyboardHeightKey, keyboardHeight)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The e-mail and phone buttons only switch the RegScreenType and the visible fields; Continue
     * submits, fetching location first when no country ISO or phone code is known yet.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.btn_email) {
            registrationActivity?.setRegCurrentScreenEnum(RegScreenType.EMAIL)

            openInviteContacts()
        } else if (id == R.id.btn_phone) {
            registrationActivity?.setRegCurrentScreenEnum(RegScreenType.PHONE)

            openVideoCapture()
        } else if (id == R.id.continue_btn) {
            if (isNetworkConnected) {
                // The location is fetched first so the code field and country are filled before
                // the values are read for submission.
                if (countryIso.isNullOrEmpty() || formattedPhone.isNullOrEmpty()) {
                    HTTPServices.requestGetLocation(object : Callback<ServiceResult<Map<String, String>>> {
                        override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>) {
                            if (response.body() != null && response.body()!!.isOk) {
                                // The location is applied only when the user left the code field
                                // empty; applyLocationResult writes the field synchronously, so
                                // the reads below see the new code.
                                if (countryCodeField?.text.isNullOrEmpty()) {
                                    applyLocationResult(response.body())
                                }
                                // E-mail modes submit the e-mail with a null number after checking
                                // its format; phone mode submits the code and user id.
                                if (registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.EMAIL || registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.BACK_TO_EMAIL) {
                                    if (isEmailValid(emailField?.text.toString())) {
                                        submitRegistration(countryCodeField?.text.toString(), null, emailField?.text.toString(), countryNameView?.text.toString(), countryIso)
                                    }else {
                                        AlertDialogs.showTitledMessageDialog(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                                    }

                                }else {
                                    submitRegistration(countryCodeField?.text.toString(), userIdField?.text.toString(), null, countryNameView?.text.toString(), countryIso)
                                }

                            } else {
                                activity?.let {
                                    if (!it.isFinishing) {
                                        ProgressDialogUtils.dismiss()
                                    }
                                }

                                showStatusMessage(R.string.not_connected_server_error)
                            }
                        }

                        override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
                            activity?.let {
                                if (!it.isFinishing) {
                                    ProgressDialogUtils.dismiss()
                                }
                            }
                            showStatusMessage(R.string.not_connected_server_error)
                        }
                    })
                }else {
                    if (registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.EMAIL || registrationActivity?.getRegCurrentScreenEnum() == RegScreenType.BACK_TO_EMAIL) {
                        if (isEmailValid(emailField?.text.toString())) {
                            submitRegistration(countryCodeField?.text.toString(), null, emailField?.text.toString(), countryNameView?.text.toString(), countryIso)
                        }else {
                            AlertDialogs.showTitledMessageDialog(registrationActivity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
                        }

                    }else {
                        submitRegistration(countryCodeField?.text.toString(), userIdField?.text.toString(), null, countryNameView?.text.toString(), countryIso)
                    }
                }
            } else {
                showToastRes(R.string.not_connected)
            }
        }
    }

    /**
     * Matches with find(), so the text passes if any part of it matches AppConstants.emailPattern,
     * unless that pattern is anchored to the whole string.
     */
    fun isEmailValid(emailStr: String): Boolean {
        val matcher = AppConstants.emailPattern.matcher(emailStr)
        return matcher.find()
    }
}
