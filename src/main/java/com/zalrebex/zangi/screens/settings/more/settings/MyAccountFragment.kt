package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.appcompat.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.callbacks.DeleteCallback
import com.zalrebex.zangi.core.model.registration.RegistrationParams
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.core.contact.cache.DimensionUtils
import com.zalrebex.zangi.enums.HomeScreenTarget
import com.zalrebex.zangi.managers.RegistrationManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType
import com.zalrebex.zangi.screens.ui.AddProfileUi
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.AlertDialogView.AlertDelegate
import com.zalrebex.zangi.utils.AlertDialogView.AlertType
import com.zalrebex.zangi.utils.ViewUtils
import com.facebook.FacebookException
import com.facebook.Request
import com.facebook.Response
import com.facebook.Session
import com.facebook.SessionState
import com.facebook.model.GraphUser
import com.facebook.widget.LoginButton
import com.pcglobalco.bingotelapp.R
import com.soundcloud.android.crop.Crop
import java.io.File

/**
 * One fragment class serves both the registration step and the settings account screen, so most
 * methods branch on isFromRegistration before touching mode-specific views.
 */
class MyAccountFragment : BaseScreenFragment() {
    companion object {
        /**
         * Canonical class name, used as the tag for every AppLogger call here and also handed to
         * setEmail during construction.
         */
        private val TAG18 = MyAccountFragment::class.java.canonicalName
    }

    /**
     * Non-null only in registration mode, where it is the fragment's root view and is repositioned
     * on every layout pass by the listener added in onViewCreated.
     */
    private var addProfileUi: AddProfileUi? = null
    lateinit private var avatarIcon: ImageView
    /**
     * Assigned only in settings mode, where it is looked up and then hidden; it stays unassigned
     * in registration mode.
     */
    lateinit var layoutVerifayPhoneNumber: RelativeLayout
    lateinit var verifyPhoneIcon: TextView

    /**
     * Loaded at construction and reloaded by pictureReceiver and the Continue button. When it is
     * null, updateEditMode and saveProfileChanges create a new Profile for userId, so a save
     * always has an object to write.
     */
    private var myProfile: Profile? = null
    /**
     * These three request codes, plus the literal codes used for the password screen and the crop
     * screen, tell onActivityResult which launched screen is returning.
     */
    private val selectImageRequestCode = 1945
    private val takePhotoRequestCode = 1954
    private val profileImageRequestCode = 2017
    lateinit private var editPhoto: TextView
    /**
     * Exists only in the settings layout, so setEditing touches it only when isFromRegistration is
     * false.
     */
    lateinit private var editInfoContainer: View
    /**
     * Null in registration mode, which is why setEditing reaches it with a safe call.
     */
    private var accountContainer: View? = null
    lateinit private var editFirstName: EditText
    lateinit private var editLastName: EditText
    /**
     * Settings mode only; it shows the display name and toggles edit mode when tapped.
     */
    lateinit private var accountFirstName: TextView
    /**
     * Settings mode only; the Facebook picker row forwards its clicks to this button, and
     * onActivityResult forwards results to it.
     */
    private var facebookLoginButton: LoginButton? = null
    /**
     * Registration mode only; textWatcher and editorActionListener use it, so they are attached
     * only in that mode.
     */
    lateinit private var continueBtn: TextView
    /**
     * Flipped only through setEditing. updateEditMode reads it after toggling to decide whether to
     * commit the edits or start editing.
     */
    private var isEditMode = false
    /**
     * Cleared when the user picks the delete choice on sign-out, so a later failed Facebook
     * session state does not show an error while the screen is closing.
     */
    private var isLoginActive = true
    /**
     * Computed by updatePasscodeText; it chooses between the change-password and set-password
     * texts.
     */
    private var isPasswordSet: Boolean = false
    /**
     * Set when a new picture arrives or when the delete option is chosen. The next commit reads it
     * to decide between an upload, a picture deletion or a names-only save, and then resets it.
     */
    private var isPhotoChanged = false
    /**
     * Set when a photo change starts from the avatar or the profile image screen. While it is
     * true, pictureReceiver saves the new picture as soon as it arrives instead of waiting for
     * Done.
     */
    private var isPhotoPending = false
    private var isFromRegistration = false
    /**
     * Image identifier for the owner, with an empty string meaning no photo. It starts from the
     * profile's img, is replaced by the hash in picture broadcasts and is cleared by delete. It
     * decides the Edit or Add label and whether delete is offered.
     */
    private var profileImage = ""
    /**
     * Absolute path of the camera output file, set before the camera starts and read back when the
     * camera result returns.
     */
    private var currentPhotoPath: String? = null
    private var photoUri: Uri? = null
    /**
     * Captured in onCreateOptionsMenu; it stays null until the menu exists, so icon and title
     * updates made through it are skipped until then.
     */
    private var editMenuItem: MenuItem? = null
    /**
     * Owner id from PhoneUtils, refreshed by pictureReceiver. It is the key for the avatar path,
     * new Profile objects, uploads and broadcast filtering.
     */
    private var userId: String = ""
    /**
     * Together with the two fields below, filled by updatePasscodeText when it looks up the stored
     * registration parameters.
     */
    private var identityPhone: String? = null
    private var countryCode: String? = null
    private var account: RegistrationParams? = null
    /**
     * The same view id is a RelativeLayout in the settings layout and a ProgressBar in
     * AddProfileUi, so each mode assigns only its own one of these two fields.
     */
    lateinit private var loadingProgres: RelativeLayout
    lateinit private var progressBar: ProgressBar
    /**
     * Both receivers are created in onCreateView and unregistered in onDestroyView;
     * loadProfileReceiver is registered only in registration mode.
     */
    private var pictureReceiver: BroadcastReceiver? = null
    private var loadProfileReceiver: BroadcastReceiver? = null
    /**
     * Settings mode only; updatePasscodeText writes both texts, so they must be assigned before it
     * runs.
     */
    lateinit private var passcode_title: TextView
    lateinit private var passcode_desc: TextView


    /**
     * Returns isPhotoPending, which tells whether a photo change begun from the avatar or the
     * profile image screen is still waiting for its picture.
     */
    fun onSelectionCleared(): Boolean {
        return isPhotoPending
    }

    fun setPhotoPending(value: Boolean) {
        isPhotoPending = value
    }

    /**
     * Runs at construction, before any view exists, so it prepares only data state. A missing img
     * becomes an empty profileImage, which means no photo.
     */
    init {
        myProfile = profileService.getCurrentProfile()
        myProfile?.let {
            profileImage = it.img ?: ""
        }
        userId = PhoneUtils.getDisplayNameOrDefault("")
        setEmail(TAG18)
        setCurrentScreen(BaseScreenFragment.ScreenId.BALANCE_FRAGMENT)
    }

    /**
     * Used inside the receivers to choose which progress view to hide and whether continueBtn
     * exists.
     */
    fun isRegistration(): Boolean {
        return isFromRegistration
    }

    /**
     * Facebook session callback attached to the login button. When the session opens, it requests
     * the user's own Graph profile, fills the name fields, stores the result through
     * saveFacebookInfo and then closes the session. When login fails, it shows an error only while
     * isLoginActive is true.
     */
    private val sessionStatusCallback = object : Session.StatusCallback {
        override fun call(session: Session?, state: SessionState?, e: java.lang.Exception?) {
            if (session == null) return
            if (state != null) {
                when (state) {
                    SessionState.OPENED -> Request.newMeRequest(session, object : Request.GraphUserCallback {
                        override fun onCompleted(user: GraphUser?, response: Response?) {
                            if (user != null) {
                                val id = user.id
                                val name = user.name
                                // Splits on single spaces and drops trailing empty pieces. "Ann
                                // Lee Smith" gives first "Ann" and last "Lee", with "Smith"
                                // ignored; "Ann " gives ["Ann"], so the last name stays empty. The
                                // middle name is only logged.
                                var firstname = name.split(" ").dropLastWhile { it.isEmpty() }

                                val middlename = user.middleName
                                var firstname2 = ""
                                var lastname = ""
                                if (firstname.isNotEmpty()) {
                                    firstname2 = firstname[0]
                                    if (firstname.size > 1) lastname = firstname[1]
                                }
                                accountFirstName.text = firstname2 + " " + lastname
                                editFirstName.setText(firstname2)
                                editLastName.setText(lastname)
                                AppLogger.logDebug(TAG18, "PROF_ILE userId = " + id + " firstname = "
                                    + firstname2 + " lastname = " + lastname + " name = " + name + " middlename = " + middlename)
                                profileService.saveFacebookInfo(id, firstname2, lastname)
                            }
                            // After the profile is read, the active session's token is closed and
                            // cleared. If there is no active session, a new one is created, made
                            // active and cleared, so no token from this login stays stored.
                            val closableAccessToken = Session.getActiveSession()
                            if (closableAccessToken != null) {
                                if (!closableAccessToken.isClosed)
                                    closableAccessToken.closeAndClearTokenInformation()
                            } else {
                                val session = Session(this@MyAccountFragment.context)
                                Session.setActiveSession(session)
                                session.closeAndClearTokenInformation()
                            }
                        }
                    }).executeAsync()
                    SessionState.CLOSED_LOGIN_FAILED -> {
                        // Any exception from showing the message is logged here rather than thrown
                        // out of the SDK callback.
                        try {
                            if (isLoginActive) showStatusMessage(R.string.my_account_fb_error)
                        } catch (e: Exception) {
                            AppLogger.logError(TAG18, "" + SessionState.CLOSED_LOGIN_FAILED.toString() + " " + e.toString())
                        }

                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Sign-out dialog that tells the choice by its text. Delete stops Facebook error messages,
     * starts the data deletion, whose start finishes the activity, and deletes the crypto keys.
     * Keep deletes the keys, logs out and finishes. Any other text only dismisses the dialog,
     * which happens in every case.
     */
    private fun deleteHistory() {
        AlertDialogs.showOptionsDialog(context, Any(), AlertType.DELETE_USER_HISTORE, object : AlertDelegate {
            override fun onStringSelected(_itemStr: String) {
                // The choice arrives as item text, so it is matched against the uppercased
                // resource strings; changing the label or its case on either side breaks the
                // match.
                val resultDelete = getString(R.string.delete_history).toUpperCase()
                if (resultDelete == _itemStr) {
                    isLoginActive = false
                    MediaUtils.checkPermissionsAndDelete(activity, false, object : DeleteCallback {
                        override fun onDeleteStarted() {
                            onAccountDeleted()
                        }
                    })
                    Engine.getInstance().getCryptManager().deleteMyKeys()
                } else {
                    val resultKeep = getString(R.string.keep_history).toUpperCase()
                    if (resultKeep == _itemStr) {
                        Engine.getInstance().getCryptManager().deleteMyKeys()
                        closeActivity(activity)
                    }
                }
                AlertDialogs.dismissCurrentDialog()
            }

            // Left empty because this dialog reports a single string choice.
            override fun onListSelected(_strList: List<String>) {

            }

        })
    }

    /** The local data of a signed-out account is going: its screen closes, as the app restarts afresh. */
    private fun onAccountDeleted() {
        activity?.finish()
    }

    /**
     * A null activity, such as a detached fragment, returns before logout. Otherwise logout runs
     * before finish so it still has a live activity.
     */
    private fun closeActivity(activity: Activity?) {
        if (activity == null) return
        RegistrationManager.logout(activity)
        activity.finish()
    }

    /**
     * The cast holds only when the host is RegistrationActivity, so call this only when
     * isFromRegistration is true, as both callers here do.
     */
    fun getRegistrationNavigator(): RegistrationNavigator {
        return activity as RegistrationActivity
    }

    /**
     * Builds one of two view trees. The registration flag is read first because every later lookup
     * and lateinit assignment depends on it. The receivers are created and registered at the end
     * and removed in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View?
        if (arguments != null) {
            // A missing key defaults to false, which selects settings mode.
            isFromRegistration = arguments!!.getBoolean("is_from_registration", false)
        }
        if (isFromRegistration) {
            // Built in code rather than inflated; when the fragment has no context, the
            // application's main context is used instead.
            addProfileUi = AddProfileUi(context ?: MainApplication.getMainContext())
            view = addProfileUi
            getRegistrationNavigator().setToolbarVisibility(true)
            getRegistrationNavigator().setBackIconVisibility(false)
            // Asks the profile service for the owner's profile. In this mode, loadProfileReceiver
            // is registered below to take profile broadcasts and fill the avatar and names.
            val ownerId = PhoneUtils.getDisplayNameOrDefault("")
            Engine.getInstance().profileService.requestProfile(ownerId)
        } else {
            view = inflater.inflate(R.layout.screen_my_account, container, false)
            setHasOptionsMenu(true)
            layoutVerifayPhoneNumber = view!!.findViewById<View>(R.id.layout_verify_phone_number) as RelativeLayout
            verifyPhoneIcon = view!!.findViewById<View>(R.id.tv_verify_phone_icon) as TextView
            // On API 21 and above, the settings screen lays out behind the status bar, so the
            // toolbar gets a top margin equal to the status bar height to stay below it. The
            // toolbar must exist and sit in a LinearLayout, or the non-null assertion or cast
            // throws.
            if (Build.VERSION.SDK_INT >= 21) {
                val activity = activity
                if (activity != null) {
                    val window = activity.window
                    val decor = window.decorView
                    decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
                    val params = toolbar.layoutParams as LinearLayout.LayoutParams
                    params.topMargin = DimensionUtils.getStatusBarHeight()
                }
            }
        }

        // Safe cast because the picker row may be absent; a null result is checked before each
        // use.
        val layout_Facebook_profile_picker = view!!.findViewById(R.id.facebook_profile_picker) as? LinearLayout
        editPhoto = view!!.findViewById<View>(R.id.edit_photo) as TextView

        if (!isFromRegistration) {
            editInfoContainer = view!!.findViewById<View>(R.id.edit_info_container)!!
        }

        editFirstName = view!!.findViewById<View>(R.id.edit_first_name) as EditText
        editLastName = view!!.findViewById<View>(R.id.edit_last_name) as EditText

        if (isFromRegistration) {
            addProfileUi?.setOnClickListener { hideKeyboard(editFirstName) }
        }

        // Each branch looks up progress_bar_rel as the type it has in that mode's layout.
        if (!isFromRegistration) {
            loadingProgres = view!!.findViewById<View>(R.id.progress_bar_rel) as RelativeLayout
        } else {
            progressBar = view!!.findViewById<View>(R.id.progress_bar_rel) as ProgressBar
        }

        avatarIcon = view!!.findViewById<View>(R.id.account_icon_id) as ImageView
        editPhoto.setOnClickListener { showPhotoOptions() }
        if (!isFromRegistration) {
            // The Facebook picker row is hidden unless AppConstants.isNotificationsMuted is set.
            if (!AppConstants.isNotificationsMuted){
                if (layout_Facebook_profile_picker != null)
                    layout_Facebook_profile_picker.visibility = View.GONE
            }
            passcode_title = view!!.findViewById<View>(R.id.pass_code_title) as TextView
            passcode_desc = view!!.findViewById<View>(R.id.pass_code_text_desc) as TextView
            // Needs passcode_title and passcode_desc, which are assigned just above.
            updatePasscodeText()
            val passwordView = view!!.findViewById<View>(R.id.pass_code_container)!!
            // When AppConstants.isThemeEnabled is set, a tap opens RegistrationActivity in manual
            // reset-password mode, and its result under 4854 refreshes these texts. Otherwise the
            // row is hidden.
            if (AppConstants.isThemeEnabled){
                passwordView.setOnClickListener {
                    val intent = Intent(context, RegistrationActivity::class.java)
                    intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.StackEnum.RESET_PASSWORD)
                    intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
                    startActivityForResult(intent, 4854)
                }
            }else{
                passwordView.visibility = View.GONE
            }
            accountContainer = view!!.findViewById<View>(R.id.account_container)!!
            // Starts in view mode, which hides the edit controls and shows the account container;
            // it needs editInfoContainer and accountContainer assigned first.
            setEditing(false)
            facebookLoginButton = view!!.findViewById<View>(R.id.login_with_facebook_original_button) as LoginButton
            facebookLoginButton?.setApplicationId(resources.getString(R.string.app_id))
            // Passing the fragment makes the SDK start its login screen from here, so its result
            // comes back to this fragment's onActivityResult, which forwards it to the button.
            facebookLoginButton?.setFragment(this)
            facebookLoginButton?.setReadPermissions(listOf("public_profile"))
            facebookLoginButton!!.setSessionStatusCallback(sessionStatusCallback)
            facebookLoginButton!!.setOnErrorListener(object : LoginButton.OnErrorListener {
                override fun onError(exception: FacebookException?) {
                    showStatusMessage(R.string.my_account_fb_error)
                    AppLogger.logDebug(TAG18, "PROF_ILE onError Exeption = " + exception.toString())
                }
            })
            val signOut_btn = view!!.findViewById<View>(R.id.sign_out_btn) as RelativeLayout
            val loggedinText = view!!.findViewById<View>(R.id.account) as TextView
            accountFirstName = view!!.findViewById<View>(R.id.account_id) as TextView
            // Tapping the shown name toggles edit mode in the same way as the menu item.
            accountFirstName.setOnClickListener(View.OnClickListener { updateEditMode(editMenuItem, false) })
            val myRecentCalls = view!!.findViewById<View>(R.id.my_recent_calls)!!
            val myRecentCallsText = view!!.findViewById<View>(R.id.my_recent_calls_text)!!
            // Email accounts show the email address; other accounts show "+" followed by the
            // username.
            loggedinText.text = if (Identity.instance.hasEmail()) Identity.instance.email else "+" + Identity.instance.username
            // Sign-out goes through the history dialog, which decides between deleting data and
            // keeping it.
            signOut_btn.setOnClickListener { deleteHistory() }
            // The recent-calls rows and their divider are shown only when
            // AppConstants.isCallVibrationEnabled is set, and both rows open the web page through
            // the same listener.
            if (AppConstants.isCallVibrationEnabled) {
                myRecentCalls.visibility = View.VISIBLE
                myRecentCallsText.visibility = View.VISIBLE
                view!!.findViewById<View>(R.id.divider_line_0)!!.visibility = View.VISIBLE
                myRecentCalls.setOnClickListener(recentCallsClickListener)
                myRecentCallsText.setOnClickListener(recentCallsClickListener)
            } else {
                myRecentCalls.visibility = View.GONE
                myRecentCallsText.visibility = View.GONE
                view!!.findViewById<View>(R.id.divider_line_0)!!.visibility = View.GONE
            }
            layoutVerifayPhoneNumber.visibility = View.GONE
        } else {
            continueBtn = view!!.findViewById<View>(R.id.continue_btn) as TextView
            ViewUtils.setButtonColors(continueBtn, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
            // Email registrations start with Continue disabled; textWatcher enables it once both
            // names have non-space characters.
            if (Identity.instance.hasEmail()) {
                continueBtn.isEnabled = false
                continueBtn.text = resources.getString(R.string.continue_txt)
            }

            // Reloads the stored profile so the save compares against it. Registration never
            // toggles edit mode, so isEditMode stays false and updateEditMode(null, true) runs its
            // commit branch. The activity then finishes with its result, and the preference marks
            // registration as passed.
            continueBtn.setOnClickListener {
                myProfile = profileService.getProfile(userId)
                updateEditMode(null, true)
                getRegistrationNavigator().show(RegistrationActivity.StackEnum.FINISH_ACTIVITY_WITH_RESULT)
                getPreferences().putBoolean("isPassedAllRegistrationPages", true, true)
            }
            // Attached only in this mode because both listeners use continueBtn.
            editFirstName.addTextChangedListener(textWatcher)
            editLastName.addTextChangedListener(textWatcher)
            editFirstName.setOnEditorActionListener(editorActionListener)
            editLastName.setOnEditorActionListener(editorActionListener)
        }

        // Forwards the row's tap to the Facebook login button. callOnClick, used on API 15 and
        // above, runs the listener directly, while performClick also plays the click sound and
        // sends the accessibility event.
        if (layout_Facebook_profile_picker != null) {
            layout_Facebook_profile_picker.setOnClickListener {
                if (Build.VERSION.SDK_INT >= 15) {
                    facebookLoginButton?.callOnClick()
                } else {
                    facebookLoginButton?.performClick()
                }
            }
        }
        // Fills the name fields from the profile loaded at construction.
        updateProfileFields(myProfile)

        // The local avatar path is the picture directory, then userId, then "/avatar.png"; for
        // userId "123" it is profilePictureDir + "123/avatar.png". A stored img with a local file
        // is decoded and cropped to a circle. A stored img with no file starts a download for
        // states 1, 5 or 2. No img, or no profile at all, shows the default avatar and the Add
        // label.
        val profile = myProfile
        if (profile != null) {
            val imageUri = ChatDataService.profilePictureDir + userId + "/avatar.png"
            photoUri = Uri.parse(imageUri)
            val profileImg = profile.img
            if (profileImg != null && profileImg.isNotEmpty()) {
                if (profileService.hasProfilePicture(userId, true)) {
                    val bitmapOptions = BitmapFactory.Options()
                    bitmapOptions.inTargetDensity = 160
                    bitmapOptions.outHeight = avatarIcon.layoutParams.height
                    bitmapOptions.outWidth = avatarIcon.layoutParams.width
                    val bitmap = BitmapFactory.decodeFile(imageUri, bitmapOptions)
                    // If decoding fails, the avatar and label keep their layout defaults.
                    if (bitmap != null) {
                        avatarIcon.setImageBitmap(MediaFileUtils.cropCircle(bitmap, 0))
                        editPhoto.setText(R.string.my_account_photo_edit)
                    }
                } else {
                    myProfile?.let {
                        if (it.state == 1 || it.state == 5 || it.state == 2) {
                            profileService.downloadProfilePicture(myProfile, userId, "avatar")
                        }
                    }
                }
            } else {
                avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                editPhoto.setText(R.string.string_add)
            }
        } else {
            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
            editPhoto.setText(R.string.string_add)
        }
        // Handles PROFILE_PICTURE_INTENT broadcasts for the owner only. Broadcasts with the type
        // extra reload the profile and, when they carry the deleted flag, hide the progress and
        // show the default avatar when the flag is set. Other broadcasts carry a new picture: they
        // update the image id and avatar, set isPhotoChanged and save at once if a change is
        // pending.
        pictureReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var loadPhotoUri: String?
                var loadImageHash: String?
                var userNumber = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER")
                // Refreshed before the comparison so the filter uses the current owner id.
                userId = PhoneUtils.getDisplayNameOrDefault("")
                if (userNumber == null || userNumber != userId) {
                    return
                }
                if (intent.hasExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_TYPE")) {
                    myProfile = Engine.getInstance().profileService.getCurrentProfile()
                    if (intent.hasExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_IS_DELETEED")) {
                        val isDeleted = intent.getBooleanExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_IS_DELETEED", false)
                        if (!isRegistration()) {
                            loadingProgres.visibility = View.GONE
                        } else {
                            progressBar.visibility = View.GONE
                        }
                        if (isDeleted) {
                            avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                            editPhoto.setText(R.string.string_add)
                        }
                    }
                } else {
                    if (!isRegistration()) {
                        loadingProgres.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }
                    loadPhotoUri = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_HASH")) {
                        loadImageHash = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_HASH")
                        // A hash extra with a null value becomes an empty string. A later save
                        // then sees an empty img with isPhotoChanged set, so it takes the
                        // picture-deletion path.
                        if (loadImageHash == null) {
                            loadImageHash = ""
                        }
                        profileImage = loadImageHash
                    }
                    photoUri = Uri.parse(loadPhotoUri)
                    // Marks the picture as changed so the next commit uploads it or deletes the
                    // old one.
                    isPhotoChanged = true
                    val bitmapOptions = BitmapFactory.Options()
                    bitmapOptions.inTargetDensity = 160
                    bitmapOptions.outHeight = avatarIcon.layoutParams.height
                    bitmapOptions.outWidth = avatarIcon.layoutParams.width
                    val bitmap = BitmapFactory.decodeFile(photoUri?.path, bitmapOptions)
                    avatarIcon.setImageBitmap(MediaFileUtils.cropCircle(bitmap, 0))
                    if (isRegistration()) {
                        continueBtn.text = resources.getString(R.string.continue_txt)
                    }
                    if (profileImage.isNotEmpty()) {
                        editPhoto.setText(R.string.my_account_photo_edit)
                    } else {
                        editPhoto.setText(R.string.string_add)
                    }
                    // A change started from the avatar or the profile image screen is saved as
                    // soon as its picture arrives, without the user pressing Done.
                    if (isPhotoPending) {
                        saveProfileChanges()
                    }
                }
            }

        }

        // Registration-mode receiver for LOAD_PROFILE_AT_FIRST broadcasts about userId. It hides
        // the progress, takes the image hash and fills the avatar and both name fields from the
        // intent extras, using the extra keys exactly as written.
        loadProfileReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var userNumber = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER")
                if (userNumber == null || userNumber != userId) {
                    return
                }
                if (!isRegistration()) {
                    loadingProgres.visibility = View.GONE
                } else {
                    progressBar.visibility = View.GONE
                }
                var loadPhotoUri = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_URI")
                if (intent.hasExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_HASH")) {
                    var loadImageHash = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_HASH")
                    if (loadImageHash == null) {
                        loadImageHash = ""
                    }
                    // Cannot be null here because of the check just above.
                    profileImage = loadImageHash!!
                }
                val avatar: Bitmap? = MediaFileUtils.cropCircle(MediaUtils.loadBitmapFromFile(loadPhotoUri), 0)
                avatarIcon.setImageBitmap(avatar)
                editFirstName.setText(intent.getStringExtra("com.pcglobalco.bingotelapp.LOAD_PROFILE_AT_FIRST_NAME "))
                editLastName.setText(intent.getStringExtra("com.pcglobalco.bingotelapp.LOAD_PROFILE_AT_FIRST_LAST_NAME"))
                if (isRegistration()) {
                    continueBtn.text = resources.getString(R.string.continue_txt)
                }
            }
        }
        // Only registration mode registers this receiver, and onDestroyView checks the same flag,
        // so the two conditions have to change together.
        if (isFromRegistration) {
            getActivity()?.registerReceiver(loadProfileReceiver, IntentFilter("com.pcglobalco.bingotelapp.LOAD_PROFILE_AT_FIRST"))
        }
        getActivity()?.registerReceiver(pictureReceiver, IntentFilter("com.pcglobalco.bingotelapp.PROFILE_PICTURE_INTENT"))
        // With an existing avatar, the tap opens ProfileImageActivity for the owner; on API 21 and
        // above it uses a shared-element transition named from a string resource, and the result
        // returns under profileImageRequestCode. Without an avatar, it opens the photo options and
        // marks the change as pending so the picture is saved as soon as it arrives.
        avatarIcon.setOnClickListener {
            if (hasContactAvatar(null, userId)) {
                val intent = Intent(this.getActivity(), ProfileImageActivity::class.java)
                val b = Bundle()
                b.putString("profile_image", "profile_image")
                intent.putExtras(b)
                intent.putExtra("com.pcglobalco.bingotelapp.PROFILE_IMAGE_KEY", userId)
                if (Build.VERSION.SDK_INT < 21) {
                    startActivityForResult(intent, profileImageRequestCode)
                } else {
                    val TRANSITION_TAG = resources.getString(R.string.profile_image_transition_name)
                    avatarIcon.transitionName = TRANSITION_TAG
                    var pair = androidx.core.util.Pair<View, String>(avatarIcon, TRANSITION_TAG)
                    // Requires an attached activity for the scene transition.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!! as Activity, pair)
                    startActivityForResult(intent, profileImageRequestCode, options.toBundle())
                }
            } else {
                showPhotoOptions()
                setPhotoPending(true)
            }
        }
        return view
    }

    /**
     * In registration mode, each layout pass moves AddProfileUi to the Y position given by its
     * heightView, which must be non-null at that point.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addProfileUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                addProfileUi?.let { addProfileUi ->
                    val heightView = this@MyAccountFragment.addProfileUi?.heightView
                    addProfileUi.setY(heightView!!.toFloat())
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Registration shows the keyboard on the first name field each time the screen resumes.
        if (isFromRegistration) {
            showKeyboard(editFirstName)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.my_account, menu)
        // Keeps the item so updateEditMode can switch its icon and title between edit and done.
        editMenuItem = menu?.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null && item.itemId == R.id.edit_profile) {
            // Clears the pending flag so a picture chosen during a manual edit is saved with Done
            // instead of at once.
            isPhotoPending = false
            updateEditMode(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks up the stored registration parameters: email accounts use the stored phone value
     * alone, others use zip code plus phone, for example "1" + "5550100" gives "15550100". Missing
     * parameters count as no password set; otherwise a password counts as set when
     * generatedPassword is not 1.
     */
    private fun updatePasscodeText() {
        countryCode = PhoneUtils.getZipCode()
        identityPhone = getPreferences().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        account = if (Identity.instance.hasEmail()) {
            MainApplication.getCommonStorageService()?.getRegistrationParams(identityPhone)
        } else {
            MainApplication.getCommonStorageService()?.getRegistrationParams(countryCode + identityPhone)
        }
        isPasswordSet = false
        if (account != null) {
            isPasswordSet = account!!.generatedPassword != 1
        }
        if (isPasswordSet) {
            passcode_title.setText(R.string.my_account_change_password_title)
            passcode_desc.setText(R.string.my_account_change_password_desc)
        } else {
            passcode_title.setText(R.string.my_account_set_password_title)
            passcode_desc.setText(R.string.my_account_set_password_desc)
        }
    }

    /**
     * When the profile yields a non-empty display name, the edit fields get its names, with null
     * shown as empty. Every call here passes myProfile, so the settings label and the fields come
     * from the same object. An empty name shows the placeholder and clears both fields. A
     * non-empty name with a null profile leaves the fields unchanged.
     */
    private fun updateProfileFields(profile: Profile?) {
        val displayName = ProfileManager.getDisplayName(profile, "")
        if (displayName != null && displayName.isNotEmpty()) {
            if (profile != null) {
                val firstName = profile.firstName ?: ""
                val lastName = profile.lastName ?: ""
                if (!isFromRegistration) {
                    accountFirstName.text = ProfileManager.getDisplayName(myProfile, getString(R.string.your_name))
                }
                editFirstName.setText(firstName)
                editLastName.setText(lastName)
            }
        } else {
            if (!isFromRegistration) {
                accountFirstName.text = resources.getString(R.string.your_name)
            }
            editFirstName.setText("")
            editLastName.setText("")
        }
    }

    /**
     * The menu item and the name label call this with isFromButton false, which toggles edit mode;
     * Continue passes true and does not toggle. If edit mode ends up off, the edits are committed
     * and saved according to what changed. If it ends up on, the icon becomes confirm, the
     * keyboard opens and isPhotoChanged is cleared.
     */
    private fun updateEditMode(item: MenuItem?, isFromButton: Boolean) {
        if (!isFromButton) {
            // Email accounts cannot toggle in either direction while a name is blank once spaces
            // are removed; "  " counts as blank, so the method returns without any change.
            if (Identity.instance.hasEmail()) {
                if (editFirstName.getText().toString().replace(" ", "").isEmpty()) return
                if (editLastName.getText().toString().replace(" ", "").isEmpty()) return
            }
            setEditing(!isEditMode)
        } else {
            AppLogger.logError(TAG18, "profileEditDoneClickFunctional ->  } else {")
            if (myProfile == null && !isFromButton) {
                AppLogger.logError(TAG18, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                profileService.saveProfile(null)
                return
            }
        }
        if (!isEditMode) {
            item?.setIcon(R.drawable.ic_editor)
            item?.setTitle(R.string.edit)
            hideKeyboard(editFirstName)
            // A null Editable is read as an empty string.
            val firstname = editFirstName.text?.toString() ?: ""
            val lastname = editLastName.text?.toString() ?: ""
            var hasChanges = false
            // Names are compared as stored, so a null stored name against an empty field counts as
            // a change here, unlike saveProfileChanges, which first turns nulls into empty
            // strings.
            myProfile?.let {
                if (firstname != it.firstName || lastname != it.lastName) {
                    it.firstName = firstname
                    it.lastName = lastname
                    hasChanges = true
                }
                // The image id is written on every commit, whether or not the names changed.
                it.img = profileImage
            } ?: kotlin.run {
                myProfile = Profile(userId)
                if (firstname != myProfile?.firstName || lastname != myProfile?.lastName) {
                    myProfile?.firstName = firstname
                    myProfile?.lastName = lastname
                    hasChanges = true
                }
                myProfile?.img = profileImage
            }

            updateProfileFields(myProfile)
            // There are three outcomes. Names changed with no photo change set state 4, save the
            // profile and send the names and image through updateProfileInfo. A photo change with
            // an image sets state 3, clears the cached picture and uploads it. A photo change
            // without an image sets state 6 and deletes both the avatar and image copies. Nothing
            // is saved when neither names nor photo changed.
            if (!isPhotoChanged && hasChanges) {
                AppLogger.logError(TAG18, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                myProfile?.state = 4
                profileService.saveProfile(myProfile)
                profileService
                    .updateProfileInfo(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
            } else if (isPhotoChanged) {
                if (!myProfile?.img.isNullOrEmpty()) {
                    myProfile?.state = 3
                    profileService.clearProfilePicture(myProfile?.key)
                    Engine.getInstance().profileService
                        .uploadProfilePicture(myProfile, ChatDataService.profilePictureDir + "temp/image.png", userId, "image")
                } else {
                    myProfile?.state = 6
                    profileService.clearProfilePicture(myProfile?.key)
                    profileService.deleteProfilePicture(myProfile, myProfile?.key, "avatar")
                    profileService.deleteProfilePicture(myProfile, myProfile?.key, "image")
                }
                profileService.saveProfile(myProfile)
                // Reset after saving, so the next commit does not send the same picture again.
                isPhotoChanged = false
            }
        } else {
            item?.setIcon(R.drawable.confirm)
            item?.setTitle(R.string.done_btn)
            showKeyboard(editFirstName)
            isPhotoChanged = false
        }
    }

    /**
     * Same commit as updateEditMode without touching the menu or edit state. Stored null names
     * become empty strings before the comparison, and a photo removal deletes only the avatar
     * copy. It is called when a pending picture arrives and when the profile image screen asks to
     * delete.
     */
    private fun saveProfileChanges() {
        hideKeyboard(editFirstName)
        val firstname = editFirstName.text.toString()
        val lastname = editLastName.text.toString()
        var hasChanges = false
        myProfile?.let {
            if (it.firstName == null) it.firstName = ""
            if (it.lastName == null) it.lastName = ""
            if (it.firstName != firstname || it.lastName != lastname) {
                it.firstName = firstname
                it.lastName = lastname
                hasChanges = true
            }
            it.img = profileImage
        } ?: kotlin.run {
            myProfile = Profile(userId)
            if (myProfile?.firstName == null) myProfile?.firstName = ""
            if (myProfile?.lastName == null) myProfile?.lastName = ""
            if (myProfile?.firstName != firstname || myProfile?.lastName != lastname) {
                myProfile?.firstName = firstname
                myProfile?.lastName = lastname
                hasChanges = true
            }
            myProfile?.img = profileImage
        }

        updateProfileFields(myProfile)
        if (!isPhotoChanged && hasChanges) {
            myProfile?.state = 4
            profileService.saveProfile(myProfile)
            profileService
                .updateProfileInfo(myProfile?.firstName, myProfile?.lastName, myProfile?.img, false)
        } else if (isPhotoChanged) {
            if (!myProfile?.img.isNullOrEmpty()) {
                myProfile?.state = 3
                profileService.clearProfilePicture(myProfile?.key)
                Engine.getInstance().profileService
                    .uploadProfilePicture(myProfile, ChatDataService.profilePictureDir + "temp/image.png", userId, "image")
            } else {
                myProfile?.state = 6
                profileService.clearProfilePicture(myProfile?.key)
                profileService.deleteProfilePicture(myProfile, myProfile?.key, "avatar")
            }
            profileService.saveProfile(myProfile)
            isPhotoChanged = false
        }
    }


    /**
     * Switches between showing the edit controls and the account container. On entry it sets the
     * photo label to Edit or Add from profileImage; editInfoContainer exists only in settings
     * mode, and accountContainer is null in registration mode.
     */
    private fun setEditing(value: Boolean) {
        if (value) {
            isEditMode = true
            if (profileImage.isNotEmpty()) {
                editPhoto.setText(R.string.my_account_photo_edit)
            } else {
                editPhoto.setText(R.string.string_add)
            }
            editPhoto.visibility = View.VISIBLE
            if (!isFromRegistration) {
                editInfoContainer.visibility = View.VISIBLE
            }
            accountContainer?.visibility = View.GONE
        } else {
            isEditMode = false
            editPhoto.visibility = View.GONE
            if (!isFromRegistration) {
                editInfoContainer.visibility = View.GONE
            }
            accountContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the gallery either when checkPermission returns true or when its callback reports a
     * grant, using request code 1007. The outcome is recorded in AppConstants.isFirstLaunch as it
     * stands.
     */
    private fun requestGalleryPermission() {
        if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(resultList: ArrayList<Pair<kotlin.String, Boolean>>, result: Boolean) {
                    if (result) {
                        AppConstants.isFirstLaunch = true
                        openGallery()
                    } else {
                        AppConstants.isFirstLaunch = false
                    }
                }
            })) {
            AppConstants.isFirstLaunch = true
            openGallery()
        } else {
            AppConstants.isFirstLaunch = false
        }
    }

    /**
     * The gallery returns its choice in onActivityResult under selectImageRequestCode, with the
     * file path in the PHOTO_URI extra.
     */
    private fun openGallery() {
        getNavigator().showGalleryFragment(this, GalleryActionType.SELECT_IMAGE_FOR_PROFILE, selectImageRequestCode, null)
    }

    /**
     * Same pattern as the gallery check with request code 1011; the camera starts on an immediate
     * grant or on a granted callback.
     */
    private fun checkCameraPermission() {
        if (PermissionHelper.checkPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(resultList: ArrayList<Pair<String, Boolean>>, result: Boolean) {
                    if (result){
                        takePhoto()
                    }
                }
            }))
            takePhoto()
    }

    private fun takePhoto() {
        launchCamera(takePhotoRequestCode)
    }

    /**
     * Offers take, choose, and delete when a photo exists; without a photo there are only two
     * items, so index 2 cannot be picked. Delete only changes local state: it marks the photo as
     * changed, clears profileImage and shows the default avatar, and the actual removal happens at
     * the next commit or pending save.
     */
    private fun showPhotoOptions() {
        val builder = AlertDialogs.createBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        val items: Array<CharSequence>
        if (profileImage.isNotEmpty()) {
            items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.delete_photo))
        } else {
            items = arrayOf(getString(R.string.take_photo), getString(R.string.choose_photo))
        }
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> checkCameraPermission()
                1 -> requestGalleryPermission()
                2 -> {
                    isPhotoChanged = true
                    profileImage = ""
                    avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                    editPhoto.setText(R.string.string_add)
                }
            }
        }
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        // The width is applied after show(), and window!! relies on the created dialog having a
        // window.
        alertDialog.window!!.setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogs.setCurrentDialog(alertDialog)

        builder.setOnCancelListener {
            setPhotoPending(false)
        }
    }

    /**
     * Shared by both recent-calls rows.
     */
    private val recentCallsClickListener = View.OnClickListener {
        openWebCabinet()
    }

    /**
     * Opens the browser on a login URL built from the phone number without its country code, the
     * stored password and the country code, each URI-encoded. For owner "15550100" and zip "1",
     * the phone part is "5550100". The owner id must be at least as long as the zip code or
     * substring throws.
     */
    private fun openWebCabinet() {
        val ownerId = PhoneUtils.getDisplayNameOrDefault("")
        val password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val countryCode = PhoneUtils.getZipCode()
        val phoneNumberWithoutCountryCode = ownerId.substring(countryCode.length, ownerId.length)
        val url = "https://cabinet.example/login/loginr?username=" + Uri.encode(phoneNumberWithoutCountryCode) + "&password=" + Uri.encode(password) + "&country=" + Uri.encode(countryCode) + "&uri_string=recents"
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    private fun launchCamera(requestCode: Int) {
        val imageUri: Uri

        // Returns without launching when the storage directories cannot be prepared.
        if (!MediaFileUtils.initStorageDirectories())
            return

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var file: File = File(ChatDataService.profilePictureDir + "temp")
        if (!file.exists()) {
            file.mkdirs()
        }
        var image: File = File(file.getPath() + "/avatar.png")
        currentPhotoPath = image.absolutePath
        if (Build.VERSION.SDK_INT <= 23) {
            imageUri = Uri.fromFile(image)
        } else {
            imageUri = FileProvider.getUriForFile(
                activity!!,
                "com.pcglobalco.bingotelapp.provider",
                image)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        intent.putExtra("return-data", true)
        if (intent.resolveActivity(context!!.getPackageManager()) != null) {
            startActivityForResult(intent, requestCode)
        } else {
            AppLogger.logError(TAG18, "Activity with action " + MediaStore.ACTION_IMAGE_CAPTURE + " not found")
        }
    }

    /**
     * A path that is not an image file shows a toast and hides the progress shown by the caller.
     * Otherwise the image is cropped to a square into cropFile, and the result comes back to this
     * fragment's onActivityResult.
     */
    private fun cropImage(source: Uri) {
        val uri = source.path
        if (!MediaFileUtils.isImageFile(uri)) {
            showToastMessage(context?.getString(R.string.not_supported_image_type))
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }

            return
        }
        val destination = Uri.fromFile(cropFile)
        Crop.of(source, destination).asSquare().start(activity, this)
    }

    /**
     * On success the cropped file goes to setProfilePicture, and the progress stays visible until
     * pictureReceiver hides it. On cancel the cropped file is deleted and the progress hidden.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val uri = Crop.getOutput(result)
            val path = uri.path
            profileService.setProfilePicture(path)
        } else if (resultCode != 404) {
            // 404 is the crop error result, which keeps the progress shown
            deleteCropFile()
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Creates the temp directory on each access if it is missing. The file name is fixed, so each
     * crop overwrites the previous one.
     */
    private val cropFile: File
        get() {
            val file = File(ChatDataService.tempDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            return File(file.path + "/" + "cropped")
        }

    /**
     * Removes the same fixed "cropped" file without creating any directory.
     */
    private fun deleteCropFile() {
        val tempDir = File(ChatDataService.tempDir)
        if (tempDir.exists()) {
            val cropFile = File(tempDir.path + "/" + "cropped")
            if (cropFile.exists()) {
                cropFile.delete()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Forwards results to the Facebook button only in settings mode, where it exists, then
     * dispatches on the request code. Any exception is logged and the progress hidden, so a failed
     * result does not leave the spinner showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (!isFromRegistration) {
            facebookLoginButton?.onActivityResult_2(requestCode, resultCode, intent)
        }
        AppLogger.logDebug(TAG18, "onActivityResult")

        try {
            // A successful gallery pick shows the progress and crops the chosen file. A missing
            // path extra makes File(null) throw, which the catch below handles by hiding the
            // progress.
            if (requestCode == selectImageRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!isFromRegistration) {
                        loadingProgres.visibility = View.VISIBLE
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                    val uriStr = intent?.getStringExtra("com.pcglobalco.bingotelapp.PHOTO_URI")
                    val file = File(uriStr)
                    if (file.exists()) {
                        val uri = Uri.fromFile(file)
                        cropImage(uri)
                    }
                }
            } else if (requestCode == takePhotoRequestCode) {
                if (!isFromRegistration) {
                    loadingProgres.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
                // Depends on currentPhotoPath set by launchCamera before the camera started.
                val file = File(currentPhotoPath)
                val contentUri = Uri.fromFile(file)
                if (resultCode == Activity.RESULT_OK) {
                    AppLogger.logInfo(TAG18, "!!!!!mCurrentPhotoPath=" + currentPhotoPath)
                    AppLogger.logInfo(TAG18, "!!!!!contentUri.getPath() = " + contentUri.path)
                    cropImage(contentUri)
                } else {
                    if (file.exists()) {
                        file.delete()
                    }
                    if (!isFromRegistration) {
                        loadingProgres.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.GONE
                    }

                }
            } else if (requestCode == 4854) {
                if (resultCode == Activity.RESULT_OK) {
                    if (!intent!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        return
                    }
                    val activityNavigation = intent.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as HomeScreenTarget
                    AppLogger.logInfo(TAG18, "onActivityResult() ActivityNavigation = " + activityNavigation.name)
                    when (activityNavigation) {
                        HomeScreenTarget.SHOW_HOME_SCREEN -> {
                            updatePasscodeText()
                        }
                        else -> {
                        }
                    }
                }
            } else if (requestCode == profileImageRequestCode) {
                if (resultCode == Activity.RESULT_OK) {
                    val uriStr = intent?.getStringExtra("com.pcglobalco.bingotelapp.PHOTO_URI")
                    val take_photo_str = intent?.getStringExtra("take_photo")
                    if (uriStr != null) {
                        AppLogger.logDebug(TAG18, "onActivityResult URI = " + uriStr)
                        val file = File(uriStr)
                        if (file.exists()) {
                            val uri = Uri.fromFile(file)
                            cropImage(uri)
                        }
                        isPhotoPending = true
                    }
                    if (intent?.getStringExtra("delete") != null && intent.getStringExtra("delete") == "delete") {
                        isPhotoChanged = true
                        profileImage = ""
                        avatarIcon.setImageResource(R.drawable.ic_default_contact_avatar)
                        saveProfileChanges()
                    }
                    if (take_photo_str != null) {
                        if (!isFromRegistration) {
                            loadingProgres.visibility = View.VISIBLE
                        } else {
                            progressBar.visibility = View.VISIBLE
                        }
                        val file = File(take_photo_str)
                        val contentUri = Uri.fromFile(file)
                        AppLogger.logInfo(TAG18, "!!!!!mCurrentPhotoPath=" + currentPhotoPath)
                        AppLogger.logInfo(TAG18, "!!!!!contentUri.getPath() = " + contentUri.path)
                        cropImage(contentUri)
                        isPhotoPending = true
                    }
                }
            } else if (requestCode == 6709) {
                // Result of the crop screen
                handleCropResult(resultCode, intent!!)
            }
        } catch (e: Exception) {
            AppLogger.logError(TAG18, "Error during capture from camera e = " + e.message)
            if (!isFromRegistration) {
                loadingProgres.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
            }
        }

    }

    /**
     * pictureReceiver is registered in both modes, so it is unregistered whatever the mode.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // This receiver is only registered when opened from registration
        if (loadProfileReceiver != null && isFromRegistration) {
            getActivity()?.unregisterReceiver(loadProfileReceiver)
        }
        getActivity()?.unregisterReceiver(pictureReceiver)
    }

    /**
     * Registration only. For email accounts, Continue is enabled only when both names have
     * non-space characters: "Ann" with " " keeps it disabled. For other accounts it is not
     * disabled here; typing in either field switches its label to the continue text, and clearing
     * the fields does not switch it back.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            val firstName = editFirstName.getText().toString()
            val lastName = editLastName.getText().toString()
            val emailRegistration = Identity.instance.hasEmail()
            if (emailRegistration) {
                continueBtn.isEnabled = !(firstName.replace(" ", "").isEmpty() || lastName.replace(" ", "").isEmpty())
            } else {
                if (firstName.isNotEmpty() || lastName.isNotEmpty()) {
                    context?.let {
                        continueBtn.text = it.resources.getString(R.string.continue_txt)
                    }
                }
            }
        }
    }
    /**
     * The keyboard's Done action presses Continue and consumes the event; other actions return
     * false and keep their default handling.
     */
    private val editorActionListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
            return if (actionId == EditorInfo.IME_ACTION_DONE) {
                continueBtn.callOnClick()
                true
            } else {
                false
            }
        }
    }
}
