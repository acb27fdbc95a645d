/*
 * Runs sign-in and registration as a single activity that swaps fragments in
 * R.id.registration_fragment_container, each keyed by a StackEnum value. The fragments call back
 * through the RegistrationNavigator methods, which store the user id parts, password and flags in
 * this activity's fields. show() either places a fragment or runs a network step through the
 * account service from getRegistrationService(). Each AuthCallback shows a progress dialog in
 * onStart and picks the next StackEnum in onResult, so the flow moves as a chain of show() calls.
 * A successful login ends in saveInfoAndStartEngine, which stores the account off the main thread
 * and starts or reconnects the Engine. finishActivityWithResult then hands a HomeScreenTarget back
 * to the caller.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.core.content.ContextCompat
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.enums.HomeScreenTarget
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.interfaces.AuthCallback
import com.zalrebex.zangi.core.model.registration.RegistrationParams
import com.zalrebex.zangi.core.model.http.LoginResultItem
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.services.AccountService
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.core.util.PreferenceKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.LoginManager
import com.zalrebex.zangi.screens.settings.more.settings.MyAccountFragment
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.ProgressDialogUtils
import com.pcglobalco.bingotelapp.R
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class RegistrationActivity : AbstractZangiActivity(), RegistrationNavigator {

    /**
     * Log tag used with every AppLogger call in this class.
     */
    private val TAG = RegistrationActivity::class.java.canonicalName
    /**
     * Set through forgotBtnClickToBack. When it is true and regCurrentScreenEnum is BACK_TO_EMAIL,
     * the PIN_CODE branch of show switches the screen type to ENTER_PIN_FOR_EMAIL.
     */
    private var isBackForgotPage: Boolean = false
    private var mUserEmail: String = ""
    /**
     * Computed once, when the activity object is built. It is true only if
     * AppConstants.isSyncEnabled is on and the GETTING_STARTED_IS_ENDED preference is still false.
     * It picks the first screen in onCreate and decides whether HTTP_REGISTRATION_OK ends at
     * ADD_PROFILE_SCREEN or finishes.
     */
    private var mIsGettingStartedEnable = AppConstants.isSyncEnabled && !Engine.getInstance().configurationService.getBoolean("GETTING_STARTED_IS_ENDED", false)
    private var mUserNumber: String? = null
    private var mUserCountryCode: String? = null
    private var mUserCountryName: String? = null
    private var mUserCountryIso: String? = null
    private var mIsNewUser: Boolean = false
    private var mIsPasswordManuallyMode: Boolean = false
    private var enterUserIDFragment: EnterUserIdFragment? = null
    private var pinFragment: PinCodeFragment? = null
    private var mPassword: String? = null
    private var isForgetPassword = false
    private var virtualNetworkList: List<VirtualNetwork>? = null
    /**
     * Chooses where RESET_PASSWORD leads: true goes to CREATE_PASSWORD_SCREEN and false goes to
     * GENERATE_PASSWORD.
     */
    private var mIsSignInWithPassword: Boolean = false
    /**
     * Set by the GENERATE_PASSWORD step. saveInfoAndStartEngine sends it as generatedPassword, 1
     * when true and 0 when false.
     */
    private var mIsGeneratedPassword: Boolean = false
    private var mIsAutoPinSuccessful: Boolean = false
    /**
     * Keeps the latest save task so that a new saveInfoAndStartEngine call can cancel the earlier
     * one before starting its own.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    /**
     * Starts as NONE. It changes only through onEmailSignIn, setRegCurrentScreenEnum and the
     * PIN_CODE branch of show.
     */
    private var regCurrentScreenEnum = RegScreenType.NONE

    /**
     * Records the screen type, ignoring null, then runs the same back handling as the system back
     * key.
     */
    fun onEmailSignIn(screenType: RegScreenType?) {
        if (screenType != null) {
            regCurrentScreenEnum = screenType
        }
        onBackPressed()
    }

    override fun getUserEmail(): String {
        // Falls back to Identity.email only while the field is empty, and caches it. A later
        // setUserEmail(null) is ignored, so the cached value stays.
        if (TextUtils.isEmpty(mUserEmail)) {
            mUserEmail = Identity.email
        }
        return mUserEmail
    }

    override fun forgotBtnClickToBack(isForgotBtnClick: Boolean?) {
        // The !! makes a null argument throw a NullPointerException.
        isBackForgotPage = isForgotBtnClick!!
    }

    override fun getForgotBtnClickToBack(): Boolean {
        return isBackForgotPage
    }

    override fun setUserEmail(userEmail: String?) {
        if (userEmail != null) {
            mUserEmail = userEmail
        }
    }

    override fun setIsForgetPassword(value: Boolean) {
        isForgetPassword = value
    }

    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun getVirtualNetworkList(): List<VirtualNetwork>? {
        return virtualNetworkList
    }

    override fun setVirtualNetworkList(list: List<VirtualNetwork>?) {
        virtualNetworkList = list
    }

    fun getRegCurrentScreenEnum(): RegScreenType {
        return regCurrentScreenEnum
    }

    fun setRegCurrentScreenEnum(regCurrentScreenEnum: RegScreenType?) {
        // A null argument is ignored, so the field never becomes null.
        if (regCurrentScreenEnum != null) {
            this.regCurrentScreenEnum = regCurrentScreenEnum
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait here. Screens that isTablet reports as large or xlarge are
        // not locked by this code.
        if (!isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.registration_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val shadow = findViewById<View>(R.id.toolbar_shadow)
            shadow?.visibility = View.GONE
        }
        // Below KitKat the window resizes for the soft keyboard, so input fields are not hidden
        // behind it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setShowHideAnimationEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            // The up arrow is tinted with app_main_color using MULTIPLY before it is set as the
            // home indicator.
            val upArrow = ContextCompat.getDrawable(this, R.drawable.arrow_back)
            upArrow?.setColorFilter(ContextCompat.getColor(this, R.color.app_main_color), PorterDuff.Mode.MULTIPLY)
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        }
        // The account service is reset before the intent is read and before any screen is shown.
        getRegistrationService().reset()
        var scr: StackEnum? = null
        intent?.let {
            // The extra names the screen to open when getting started is not enabled.
            scr = it.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY) as StackEnum
            val oldPasswordManually = it.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false)
            // In password-manual mode, the country code comes from PhoneUtils.getZipCode and the
            // number from the IDENTITY_PHONE_NUMBER preference. Sign-in with password is forced
            // on, so a later RESET_PASSWORD leads to CREATE_PASSWORD_SCREEN.
            if (oldPasswordManually) {
                val code = PhoneUtils.getZipCode()
                val number = Engine.getInstance().configurationService.getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                setCountryCode(code)
                setUserNumber(number)
                setSignInWithPassword(true)
            }
            setPasswordManuallyMode(oldPasswordManually)
        }
        // Getting started takes priority over the requested screen. Without either, the flow
        // starts at ENTER_USER_ID.
        show(if (mIsGettingStartedEnable) StackEnum.GETTING_STARTED_SCREEN else (scr
            ?: StackEnum.ENTER_USER_ID))
    }

    fun isTablet(context: Context): Boolean {
        // Masks screenLayout with SCREENLAYOUT_SIZE_MASK and compares the result with
        // Configuration's XLARGE value 4 and LARGE value 3. Small and normal screens return false.
        val xlarge = (context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) == 4
        val large = (context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) == 3
        return xlarge || large
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        // back() is true when more than one entry is on the back stack. With more than two
        // entries, a PIN_CODE fragment that exists but is hidden sends the app to the background
        // instead of popping. In every other case with more than one entry, the stack pops. With
        // one entry or none, manual mode closes the activity and normal mode backgrounds the app,
        // so the first screen is never popped away.
        if (back()) {
            if (supportFragmentManager.backStackEntryCount > 2) {
                // The tag matches StackEnum.PIN_CODE.name, which show uses as the fragment tag.
                val fragment = supportFragmentManager.findFragmentByTag("PIN_CODE")
                if (fragment != null) {
                    if (fragment.isVisible) {
                        super.onBackPressed()
                    } else {
                        AbstractZangiActivity.goToBackground()
                    }
                } else {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            if (isPasswordManuallyMode()) {
                finish()
            } else {
                AbstractZangiActivity.goToBackground()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back key. The super call still runs after
            // it.
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setToolbarVisibility(visible: Boolean) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (visible) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    override fun setTitle(resId: Int) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(resId)
        }
    }

    fun setPasswordManuallyMode(mode: Boolean) {
        mIsPasswordManuallyMode = mode
    }

    override fun isPasswordManuallyMode(): Boolean {
        return mIsPasswordManuallyMode
    }

    override fun isNewUser(): Boolean {
        return mIsNewUser
    }

    override fun setIsNewUser(isNew: Boolean?) {
        // The !! makes a null argument throw a NullPointerException.
        mIsNewUser = isNew!!
    }

    override fun setCountryCode(countryCode: String?) {
        mUserCountryCode = countryCode
    }

    override fun getCountryCode(): String? {
        return mUserCountryCode
    }

    override fun setCountryName(countryName: String?) {
        mUserCountryName = countryName
    }

    override fun getCountryName(): String? {
        return mUserCountryName
    }

    override fun getCountryIso(): String? {
        return mUserCountryIso
    }

    override fun setCountryIso(isoCountry: String?) {
        mUserCountryIso = isoCountry
    }

    override fun setUserNumber(userNumber: String?) {
        mUserNumber = userNumber
    }

    override fun getUserNumber(): String? {
        return mUserNumber
    }

    // Without an e-mail the user id is the country code followed by the number
    override fun getUserID(): String? {
        return if (getUserEmail().isEmpty()) {
            // For example, code 374 and number 91234567 give 37491234567. With an e-mail, only the
            // number is used, and a successful loginByPassword replaces it with the server's
            // number.
            getCountryCode() + getUserNumber()
        } else {
            getUserNumber()
        }
    }

    override fun setPassword(password: String?) {
        mPassword = password
    }

    override fun getPassword(): String? {
        return mPassword
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    override fun setSignInWithPassword(signIn: Boolean) {
        // The flag becomes true whenever AppConstants.isStickerAutoUpdate is set, whatever the
        // argument.
        mIsSignInWithPassword = signIn || AppConstants.isStickerAutoUpdate
    }

    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    override fun setIsGeneratedPassword(isGenerated: Boolean) {
        mIsGeneratedPassword = isGenerated
    }

    fun getIsAutoPinSuccessful(): Boolean? {
        return mIsAutoPinSuccessful
    }

    override fun setIsAutoPinSuccessful(isSuccessful: Boolean?) {
        // A null argument leaves the flag unchanged.
        if (isSuccessful != null) {
            mIsAutoPinSuccessful = isSuccessful
        }
    }

    override fun setBackIconVisibility(visible: Boolean?) {
        val actionBar = supportActionBar
        // A null argument, or a missing action bar, leaves the up button as it is.
        if (visible != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible)
        }
    }

    override fun show(screen: StackEnum) {
        // Every fragment screen replaces the container's content and joins the back stack under
        // the enum's name. That name is what goBackTo and the PIN_CODE lookup in onBackPressed
        // search for. commitAllowingStateLoss lets network callbacks commit even after the
        // activity's state has been saved. The non-fragment values run an action, and most of them
        // call show again.
        when (screen) {
            StackEnum.GETTING_STARTED_SCREEN -> {
                val gettingStartedFragment = GettingStartedFragment()
                // Clears the launcher badge count through ShortcutBadger before the
                // getting-started screen appears.
                ShortcutBadger.applyCount(this, 0)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, gettingStartedFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.ENTER_USER_ID -> {
                enterUserIDFragment = EnterUserIdFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, enterUserIDFragment!!, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.ENTER_PASSWORD_SCREEN -> {
                val enterPasswordFragment = EnterPasswordFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, enterPasswordFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.CREATE_PASSWORD_SCREEN -> {
                val createPassword = CreatePasswordFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, createPassword, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.GENERATE_PASSWORD -> {
                // The generated password is kept in memory and flagged as generated. A new user
                // then continues to REGISTER_USER and an existing user to PIN_CODE.
                val password = getRegistrationService().generatePassword()
                setIsGeneratedPassword(true)
                setPassword(password)
                val stackEnum = if (isNewUser()) StackEnum.REGISTER_USER else StackEnum.PIN_CODE
                show(stackEnum)
            }
            StackEnum.RESET_PASSWORD -> {
                // getSignInWithPassword decides the target. For example, after password-manual
                // onCreate the flag is true, so the user reaches CREATE_PASSWORD_SCREEN; otherwise
                // a password is generated.
                val screenType = if (getSignInWithPassword() != null) {
                    if (getSignInWithPassword()!!) StackEnum.CREATE_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD
                } else {
                    StackEnum.GENERATE_PASSWORD
                }
                show(screenType)
            }
            // CHECK_ID_AND_PASSWORD logs in with popUpIsShow true, so a successful non-dummy login
            // moves on to RESET_PASSWORD. REGISTER_USER and LOGIN_USER go to HTTP_REGISTRATION_OK
            // instead.
            StackEnum.CHECK_ID_AND_PASSWORD -> registerLogin(true)
            StackEnum.REGISTER_USER, StackEnum.LOGIN_USER -> registerLogin(false)
            StackEnum.CONFIRM_FORGOTTEN_PASSWORD -> approveNumberForgotPassword()
            StackEnum.PIN_CODE -> {
                // Returning to e-mail after pressing forgot turns the screen type into
                // ENTER_PIN_FOR_EMAIL before the PIN fragment is built.
                if (regCurrentScreenEnum == RegScreenType.BACK_TO_EMAIL && getForgotBtnClickToBack()) {
                    regCurrentScreenEnum = RegScreenType.ENTER_PIN_FOR_EMAIL
                }
                pinFragment = PinCodeFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, pinFragment!!, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                // The permission fragment receives its own enum value under reg_permisison_id.
                val bundle = getBundle(screen)
                val storageFragment = RegistrationPermissionFragment()
                storageFragment.arguments = bundle
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, storageFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
                // Unlike the two permission screens below, this one also saves the account and
                // starts the engine. It passes finish as false, so the activity stays open.
                saveInfoAndStartEngine(false)
            }
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val bundle2 = getBundle(screen)
                val storageFragment = RegistrationPermissionFragment()
                storageFragment.arguments = bundle2
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, storageFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                val bundle3 = getBundle(screen)
                val contactsFragment = RegistrationPermissionFragment()
                contactsFragment.arguments = bundle3
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, contactsFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.ADD_PROFILE_SCREEN -> {
                val bundle5 = Bundle()
                // Tells MyAccountFragment it was opened from registration.
                bundle5.putBoolean("is_from_registration", true)
                val startFragment = MyAccountFragment()
                startFragment.arguments = bundle5
                supportFragmentManager.beginTransaction()
                    .replace(R.id.registration_fragment_container, startFragment, screen.name)
                    .addToBackStack(screen.name)
                    .commitAllowingStateLoss()
            }
            StackEnum.HTTP_REGISTRATION_OK -> {
                // Saves the account and starts the engine first, then checks the remaining steps
                // in order: the 1006 permission check, then the 1007 check, then profile or
                // finish. Each failed check shows its screen and returns early.
                saveInfoAndStartEngine(false)

                val isContactsGranted = PermissionHelper.checkPermission(this, 1006, false, null)

                // AppConstants.isFirstLaunch holds the result of the 1007 check and is tested just
                // below.
                AppConstants.isFirstLaunch = PermissionHelper.checkPermission(this, 1007, false, null)

                if (!isContactsGranted) {
                    show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                    return
                }

                if (!AppConstants.isFirstLaunch) {
                    show(StackEnum.STORAGE_PERMISSION_SCREEN)
                    return
                }

                // ADD_PROFILE_SCREEN is reached only when getting started is enabled. Otherwise
                // the activity finishes right away.
                if (mIsGettingStartedEnable) {
                    show(StackEnum.ADD_PROFILE_SCREEN)
                } else {
                    show(StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                }
            }
            StackEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                // finish() only schedules the activity's end, so addKeysToServer still runs
                // afterward.
                finishActivityWithResult(Activity.RESULT_OK, HomeScreenTarget.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }
            StackEnum.SET_PASSWORD -> setPasswordV3()
            StackEnum.LOGIN_BY_PASSWORD -> loginByPassword()
        }
    }

    private fun loginByPassword() {
        var udid = configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        // The device id is created once as a random UUID and stored, so later sign-ins send the
        // same value.
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            configurationService.putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }

        val brand = Build.MANUFACTURER + " " + Build.DEVICE
        val oS = Build.VERSION.RELEASE
        // The version value is fetched from ZangiWrapper using the ENGINE_VERSION ordinal.
        val appVersion = ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal)

        // The language stays en if URL encoding throws.
        var language = "en"
        try {
            language = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            AppLogger.logError(TAG, e.toString())
        }

        val engine = Engine.getInstance()
        // An empty string is sent when no token is stored.
        val token = engine.configurationService.getString(PreferenceKeys.FIREBASE_RUNTIME_TOKEN, "")
        getRegistrationService().signInWithPassword(getUserID(), getUserEmail(), getPassword(), udid, brand, oS, "1.0.5", appVersion, language, "2", token, object : AuthCallback {
            override fun onStart(): Any? {
                // If the resource lookup throws, the progress dialog still appears, with empty
                // text.
                var text = ""
                try {
                    text = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    AppLogger.logError(TAG, e.message)
                } catch (notFoundException: Resources.NotFoundException) {
                    AppLogger.logError(TAG, notFoundException.message)
                }
                ProgressDialogUtils.show(this@RegistrationActivity, "", text, true)
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                // The dialog is dismissed only while the activity is not finishing.
                if (!isFinishing) {
                    ProgressDialogUtils.dismiss()
                }


                // A null result means no answer, so a server error dialog is shown and the flow
                // stops.
                if (result == null) {
                    AlertDialogs.showMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    return null
                }
                if (result.isOk) {
                    // An ok result can still carry "Password is wrong". It is handled as a failed
                    // sign-in and returns before the body is read.
                    if (result.message != null && result.message.contains("Password is wrong")) {
                        // Routes to RESET_PASSWORD in manual mode and to PIN_CODE otherwise.
                        val onCancelClickListener = DialogInterface.OnClickListener { dialog, which ->
                            if (isPasswordManuallyMode()) {
                                show(StackEnum.RESET_PASSWORD)
                            } else {
                                show(StackEnum.PIN_CODE)
                            }
                        }
                        AlertDialogs.showTwoButtonDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid,
                                R.string.button_try_again, R.string.forgot_pass_btn, null, onCancelClickListener, false)
                        return null
                    }
                    // The access token is stored under IDENTITY_PASSWORD and the number under
                    // IDENTITY_USERNAME. saveInfoAndStartEngine and registerLogin read that stored
                    // IDENTITY_PASSWORD value later.
                    val body = result.body as SignInResponse
                    Engine.getInstance().configurationService.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", body.getAccessToken())
                    Engine.getInstance().configurationService.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", body.getNumber())

                    // For e-mail sign-in, the server's number replaces the stored one, and
                    // getUserID returns the number directly.
                    if (!TextUtils.isEmpty(getUserEmail())) {
                        setUserNumber(body.getNumber())
                    }
                    // Only a non-empty list replaces the list already held.
                    if (body.virtualNetworkList != null && !body.virtualNetworkList.isNullOrEmpty()) {
                        virtualNetworkList = body.virtualNetworkList
                    }
                    val isContactsGranted = PermissionHelper.checkPermission(this@RegistrationActivity, 1006, false, null)
                    val isReadFilesGranted = PermissionHelper.checkPermission(this@RegistrationActivity, 1007, false, null)

                    // When both checks pass, the permission screens are skipped and the activity
                    // finishes after the save. Otherwise HTTP_REGISTRATION_OK saves the account
                    // and shows whichever screen is still missing.
                    if (isContactsGranted && isReadFilesGranted) {
                        AppConstants.isFirstLaunch = true
                        saveInfoAndStartEngine(true)
                    } else {
                        show(StackEnum.HTTP_REGISTRATION_OK)
                    }
                } else {
                    // Only these three messages raise the dialog. Any other failure just dismisses
                    // the progress dialog and stays on the current screen.
                    if (result.message == "User does not exist." || result.message == "Invalid ID or password." || result.message?.contains("Password is wrong") == true) {
                        val onCancelClickListener = DialogInterface.OnClickListener { dialog, which ->
                            if (isPasswordManuallyMode()) {
                                show(StackEnum.RESET_PASSWORD)
                            } else {
                                show(StackEnum.PIN_CODE)
                            }
                        }
                        AlertDialogs.showTwoButtonDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, onCancelClickListener, false)
                    }
                }
                return null
            }
        })
    }

    fun getCurrentLanguage(): String {
        // A stored code is returned as is. For "default", the device language is used only if it
        // appears in R.array.language_cod. For example, device "fr" with no "fr" in that array
        // returns "en".
        val defaultSystemLanguage = "default"
        var localCode = configurationService.getString(AppConstants.languageCodeKey, defaultSystemLanguage)
        val appLanguages = resources.getStringArray(R.array.language_cod)
        val languageList = ArrayList(Arrays.asList(*appLanguages))
        if (localCode == defaultSystemLanguage) {
            localCode = Locale.getDefault().language
            if (!languageList.contains(localCode)) {
                localCode = "en"
            }
        }
        return localCode
    }

    private fun setPasswordV3() {
        // Sends mPassword to the account service. An ok result continues to HTTP_REGISTRATION_OK;
        // a failed or null result shows the server error dialog.
        getRegistrationService().setPassword(mPassword, object : AuthCallback {
            override fun onStart(): Any? {
                var text = ""
                try {
                    text = resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    AppLogger.logError(TAG, e.message)
                } catch (notFoundException: Resources.NotFoundException) {
                    AppLogger.logError(TAG, notFoundException.message)
                }
                ProgressDialogUtils.show(this@RegistrationActivity, "", text, true)
                return null
            }

            override fun onResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (!isFinishing) {
                        ProgressDialogUtils.dismiss()
                    }
                    if (result.isOk) {
                        show(StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        AlertDialogs.showMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    }
                } else {
                    // On a null result the dialog is dismissed even while the activity is
                    // finishing.
                    ProgressDialogUtils.dismiss()
                    AlertDialogs.showMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }

        })
    }

    private fun getBundle(screenType: StackEnum): Bundle {
        // Wraps the screen enum under reg_permisison_id for RegistrationPermissionFragment.
        val bundle = Bundle()
        bundle.putSerializable("reg_permisison_id", screenType)
        return bundle
    }

    // Stores the account data in the background, then starts or reconnects the engine
    private fun saveInfoAndStartEngine(finish: Boolean) {
        // cancel(false) does not interrupt a doInBackground that is already running. A task
        // cancelled before it completes gets onCancelled instead of onPostExecute, so in that case
        // only the newest call starts the engine and finishes.
        regOkAsyncTask?.let { task ->
            if (!task.isCancelled) task.cancel(false)
        }

        regOkAsyncTask = object : AsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg params: Void?): Void? {
                val engine = Engine.getInstance()
                // This is the token that loginByPassword stored.
                val password = engine.configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
                val info = RegistrationParams()
                info.userId = getUserID()
                info.email = getUserEmail()
                // When AppConstants.isReadReceiptsEnabled is on, the stored token is used as the
                // password. Otherwise the in-memory password is used.
                info.userPassword = if (AppConstants.isReadReceiptsEnabled) password else getPassword()
                info.generatedPassword = if (getIsGeneratedPassword()) 1 else 0
                // Runs on the executor thread and reads this activity's getters from there.
                LoginManager.register(info, getUserNumber(), getCountryCode(), getCountryName(), getCountryIso(), isNewUser(), password, virtualNetworkList)
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                val engine = Engine.getInstance()
                // A first registration starts the engine services, both phases as the app's start
                // runs them for a signed-in user. If the engine is already running, it only
                // reconnects and syncs so the new credentials take effect.
                if (!engine.isStarted) {
                    AppLogger.logDebug(TAG, "Starts the engine from the splash screen")
                    engine.startServices()
                    engine.startServices2()
                } else {
                    RegistrationService.register()
                    Engine.getInstance().contactService.startDiffCheck()
                }
                // With finish true, the activity closes with RESULT_OK and SHOW_HOME_SCREEN after
                // the engine step has run.
                if (finish) {
                    if (isFinishing) {
                        ProgressDialogUtils.dismiss()
                    }
                    finishActivityWithResult(Activity.RESULT_OK, HomeScreenTarget.SHOW_HOME_SCREEN)
                }
            }
        }
        // Runs on the shared executor from MainApplication.
        regOkAsyncTask?.executeOnExecutor(MainApplication.getExecutor())
    }

    private fun registerLogin(popUpIsShow: Boolean) {
        val engine = Engine.getInstance()
        val registrationService = getRegistrationService()
        // Chosen by the same isReadReceiptsEnabled rule as in saveInfoAndStartEngine.
        val hPassword = engine.configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        registrationService.login(getUserID(), if (AppConstants.isReadReceiptsEnabled) hPassword else getPassword(),
                object : AuthCallback {

                    override fun onStart(): Any? {
                        var text = ""
                        try {
                            text = resources.getString(R.string.progress_text_register_login)
                        } catch (e: IllegalStateException) {
                            AppLogger.logError(TAG, e.message)
                        } catch (notFoundException: Resources.NotFoundException) {
                            AppLogger.logError(TAG, notFoundException.message)
                        }
                        ProgressDialogUtils.show(this@RegistrationActivity, "", text, true)
                        return null
                    }

                    override fun onResult(result: ServiceResult<*>?): Any? {
                        // A null result dismisses the progress dialog shown in onStart and shows
                        // a connection error.
                        if (result == null) {
                            ProgressDialogUtils.dismiss()
                            AlertDialogs.showMessageDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                            return null
                        }
                        if (!isFinishing) {
                            ProgressDialogUtils.dismiss()
                        }
                        if (result.isOk) {
                            // A message starting with "Please verify user." (case ignored) leads
                            // to PIN_CODE. Any other non-null message leaves the screen as it is.
                            // The body is read as a LoginResultItem only when the message is null,
                            // and a dummy account also goes to PIN_CODE.
                            result.message?.let {
                                if (it.startsWith("Please verify user.", true)) {
                                    show(StackEnum.PIN_CODE)
                                }
                            } ?: run {
                                val item = result.body as LoginResultItem
                                if (item.isDummy()) {
                                    show(StackEnum.PIN_CODE)
                                } else {
                                    val lastScreen = if (popUpIsShow) StackEnum.RESET_PASSWORD else StackEnum.HTTP_REGISTRATION_OK
                                    show(lastScreen)
                                }
                            }
                        } else {
                            // Only these two exact messages raise the dialog. Outside manual mode
                            // the route is CONFIRM_FORGOTTEN_PASSWORD, which itself shows
                            // RESET_PASSWORD.
                            if (result.message == "Invalid ID or password." || result.message == "Password is wrong") {
                                val onCancelClickListener = DialogInterface.OnClickListener { _, _ ->
                                    if (isPasswordManuallyMode()) show(StackEnum.RESET_PASSWORD) else show(StackEnum.CONFIRM_FORGOTTEN_PASSWORD)
                                }
                                AlertDialogs.showTwoButtonDialog(this@RegistrationActivity, R.string.invalid_passweord, R.string.password_not_correct_invalid,
                                        R.string.button_try_again, R.string.forgot_pass_btn, null, onCancelClickListener, false)
                            }
                        }
                        return null
                    }
                })
    }

    private fun approveNumberForgotPassword() {
        // The forgotten-password step goes straight to RESET_PASSWORD.
        show(StackEnum.RESET_PASSWORD)
    }

    override fun goBackTo(screen: StackEnum): Boolean {
        // Flag 0 pops the entries above the named one and keeps it. The return value uses the same
        // test as back().
        supportFragmentManager.popBackStack(screen.name, 0)
        return supportFragmentManager.backStackEntryCount > 1
    }

    fun back(): Boolean {
        return supportFragmentManager.backStackEntryCount > 1
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the getting-started flag once the activity is destroyed.
        mIsGettingStartedEnable = false
    }

    override fun gettingStartedEnded() {
        // Stores GETTING_STARTED_IS_ENDED so later launches skip that screen. It then pops
        // GETTING_STARTED_SCREEN inclusive and shows ENTER_USER_ID. Nothing happens while the
        // activity is finishing.
        if (supportFragmentManager != null && !isFinishing) {
            Engine.getInstance().configurationService.putBoolean("GETTING_STARTED_IS_ENDED", true, true)
            supportFragmentManager.popBackStack(StackEnum.GETTING_STARTED_SCREEN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            show(StackEnum.ENTER_USER_ID)
        }
    }

    fun finishActivityWithResult(resultCode: Int?, showScreen: HomeScreenTarget?) {
        // The result intent carries showScreen under BUNDLE_REGISTRATION_FINISH_RESULT_KEY. When
        // the activity is embedded in a parent, the result is set on the parent. A null resultCode
        // throws.
        val intent = Intent()
        intent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, showScreen)
        AppLogger.logDebug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? ${parent == null}")
        if (parent == null) {
            setResult(resultCode!!, intent)
        } else {
            parent.setResult(resultCode!!, intent)
        }
        finish()
    }

    private fun getRegistrationService(): AccountService {
        // This account service serves every network step in this activity.
        return Engine.getInstance().servicesD
    }

    /**
     * Kept in regCurrentScreenEnum. The PIN_CODE branch of show turns BACK_TO_EMAIL into
     * ENTER_PIN_FOR_EMAIL.
     */
    enum class RegScreenType {
        NONE, EMAIL, PHONE, BACK_TO_EMAIL, BACK_TO_PHONE, ENTER_PIN_FOR_EMAIL
    }

    /**
     * Names both fragment screens and action steps. For fragment values, the name doubles as the
     * transaction tag and the back-stack name.
     */
    enum class StackEnum {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD
    }

    companion object {
        /**
         * Intent extra keys: onCreate reads the screen and manual-mode extras, and
         * finishActivityWithResult writes the result key.
         */
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
    }
}
