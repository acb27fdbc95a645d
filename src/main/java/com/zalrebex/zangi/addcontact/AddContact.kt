/*
 * Lets the user enter a new contact and save it through ContactLabels.createContact. The contact
 * has a first and last name, any number of labelled phone numbers and emails, and an optional
 * avatar. Starting values come from the static contactInfoItem, which is set by start or built in
 * onCreate from intent extras, and configureUi reads it and then clears it. The menu's confirm
 * item picks a mode from existing raw contacts with the same name, then two permission checks run
 * before the save. The avatar goes from the gallery through a square crop to a 250-pixel bitmap
 * kept in bitmap.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.Toast

import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ChatDataService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.ContactNumberItem
import com.zalrebex.zangi.core.util.ContactsHelper
import com.zalrebex.zangi.core.util.MediaFileUtils
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.settings.more.settings.NumbersAdapter
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.AlertDialogView
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.PhoneNumberHelper
import com.pcglobalco.bingotelapp.R
import com.soundcloud.android.crop.Crop
import org.jetbrains.anko.wrapContent

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * As ItemClickListener it receives row clicks from both adapters in onClick and their keypad
 * requests in openKeyPad.
 */
class AddContact : AppModeNotifierActivity(), ItemClickListener {
    /**
     * Request codes for onActivityResult: 101 is the gallery pick and 102 the crop that follows
     * it.
     */
    private val AVATAR_REQUEST_CODE = 101
    private val AVATAR_CROP_REQUEST_CODE = 102
    val TAG = "javaClass"
    //UI
    private lateinit var ui: AddContactUI
    // other fields
    private var extId: Long = -1
    /**
     * Scratch value that configureUi reuses for each entry in turn, so after the loop it holds the
     * last entry processed.
     */
    private var mNumber: String? = null
    /**
     * The form of the number, normalized or raw, that matched a device contact; it is set only
     * when a lookup finds one.
     */
    private var validNumber: String? = null
    private var mNumbersAdapter: NumbersAdapter? = null
    private var mEmailsAdapter: EmailsAdapter? = null
    /**
     * Lists handed to the adapters in configureUi. The add buttons append to them, and the save
     * passes them whole to ContactLabels.createContact.
     */
    private var numberItems = java.util.ArrayList<ContactNumberItem>()
    private var emailItems = java.util.ArrayList<ContactEmail>()
    /**
     * Stays true in the shown code, so the email adapter is set up on every start.
     */
    private var hasEmail = true
    /**
     * Lazy, so each label array is read only when its popup first opens.
     */
    private val numberLabels by lazy { ContactLabels.getNumberLabels() }
    private val emailLabels by lazy { ContactLabels.getEmailLabels() }
    /**
     * Path of the last crop output; bitmap holds the avatar made from it, and bitmap is what the
     * save uses.
     */
    private var newPhotoUri: String? = null
    private var bitmap:Bitmap?=null
    private var firstNameString:String?=null
    private var lastNameString:String?=null
    /**
     * Read from the Screen_flag extra. When true, a successful save also stores a ZangiContact and
     * opens the contact info screen.
     */
    private var screenContactFlag:Boolean?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent=this.intent
        if (intent!=null) {
            screenContactFlag = intent.getBooleanExtra("Screen_flag", false)
            // Values given with the intent (AbstractZangiActivity.startAddContactActivity) fill the form
            // when no contact was handed over.
            val number = intent.getStringExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_NUMBER")
            val email = intent.getStringExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_EMAIL")
            // The extras are used only when start has not already supplied an item. A number wins
            // over an email when both are given, so a number "123" plus an email gives a single
            // entry holding the number.
            if (contactInfoItem == null && (!number.isNullOrEmpty() || !email.isNullOrEmpty())) {
                val first = ZangiNumber()
                if (number.isNullOrEmpty()) first.email = email else first.setNumber(number)
                contactInfoItem = ContactInfoItem(firstName = intent.getStringExtra("com.pcglobalco.bingotelapp.ADD_CONTACT_NAME"), zNumbers = arrayListOf(first))
            }
        }
        ui = AddContactUI(this, hasEmail)
        setContentView(ui)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Fills the form from contactInfoItem and clears it, so a later start of this screen
        // begins blank unless start is called again.
        configureUi()
        clickListeners()
    }

    /**
     * Wires the three tap targets. A view getter that returns null leaves that target without a
     * handler.
     */
    private fun clickListeners() {
        ui.getAddPhoneLayout()?.setOnClickListener {
            addNewPhoneNumber()
        }
        ui.getAddEmailLayout()?.setOnClickListener {
            addNewEmail()
        }
        ui.getAvatarContainer()?.setOnClickListener {
            chooseAvatar()
        }

        // Adapters are created in configureUi, which runs before this.
        mNumbersAdapter?.setListener(this)
        mEmailsAdapter?.listener = this
    }

    companion object {
        /**
         * Shared by all instances: whichever instance runs configureUi next consumes it and sets
         * it back to null.
         */
        var contactInfoItem: ContactInfoItem? = null

        /** Hands the form its first values; the next AddContact started shows them. */
        fun start(item: ContactInfoItem) {
            contactInfoItem = item
        }
    }

    /**
     * Each zNumbers entry with an email goes to emailItems. Every other entry is normalized and
     * looked up among device contacts, and a hit sets extId and validNumber. With no zNumbers, a
     * given extId switches the title to edit mode.
     */
    private fun configureUi() {
        if (contactInfoItem != null) {
            firstNameString = contactInfoItem?.firstName
            lastNameString = contactInfoItem?.lastName
            ui.getFirstName()?.setText(firstNameString)
            ui.getLastName()?.setText(lastNameString)
            if (contactInfoItem?.zNumbers != null && !contactInfoItem?.zNumbers!!.isEmpty()) {
                for (item in contactInfoItem?.zNumbers!!.iterator()) {
                    if (!TextUtils.isEmpty(item.email)) {
                        mNumber = item.email
                        val contact: ZangiContact?
                        contact = ContactManager.getContact(mNumber)
                        // The title becomes add-contact when the email maps to no known contact,
                        // or to one whose extId is below 0.
                        if (contact == null || contact.extId < 0) {
                            supportActionBar!!.title = resources.getString(R.string.add_contact)
                        }
                        emailItems.add(ContactEmail(mNumber!!, ContactLabels.getLabelText(item.label, this)!!, item.isZangi))
                    } else {
                        mNumber = item.getNumber()
                        var countryCode = PhoneNumberHelper.getInstance().getCountryCode(mNumber)
                        // On the result "-1", the number is converted to international form and
                        // the country code is read again.
                        if (countryCode == "-1") {
                            mNumber = PhoneUtils.toInternationalNumber(mNumber)
                            countryCode = PhoneNumberHelper.getInstance().getCountryCode(mNumber)
                        }
                        mNumber = PhoneUtils.normalizePhoneNumber(mNumber, countryCode,false)
                        // Falls back to the raw number when normalization yields null, so the !!
                        // below holds.
                        if (mNumber == null) mNumber = item.getNumber()
                        // The normalized form is tried first, then the raw one. A later entry that
                        // matches overwrites extId and validNumber set by an earlier one.
                        if (MediaUtils.lookupContactId(mNumber, this) >= 0) {
                            extId = MediaUtils.lookupContactId(mNumber, this)
                            validNumber = mNumber
                        } else if (MediaUtils.lookupContactId(item.getNumber(), this) >= 0) {
                            extId = MediaUtils.lookupContactId(item.getNumber(), this)
                            validNumber = item.getNumber()
                        } else {
                            supportActionBar!!.title = resources.getString(R.string.add_contact)
                        }
                        // The row keeps the normalized number, not the one that was passed in.
                        numberItems.add(ContactNumberItem(mNumber!!, ContactLabels.getLabelText(item.label, this)!!,item.isZangi))
                    }
                }
            } else if (contactInfoItem?.extId != null) {
                extId = contactInfoItem?.extId!!
                supportActionBar!!.title = resources.getString(R.string.edit_contact)
            }
            mNumbersAdapter = NumbersAdapter(numberItems, this,false)
            ui.getNumbersRecyclerView()?.adapter = mNumbersAdapter
            if (hasEmail) {
                // When the item carries its own emails list, that list replaces emailItems,
                // including any emails collected from zNumbers above.
                if (contactInfoItem?.emails != null) emailItems = (contactInfoItem?.emails)!!
                mEmailsAdapter = EmailsAdapter(emailItems, this,false)
                ui.getEmailsRecyclerView()?.adapter = mEmailsAdapter
            }
            if (contactInfoItem?.bitmap != null) {
                bitmap=contactInfoItem?.bitmap
                ui.getAvatar()?.setImageBitmap(MediaFileUtils.cropCircle(bitmap, 0))
                // A supplied photo disables the avatar container, so the gallery picker can't be
                // opened to replace it.
                ui.getAvatarContainer()?.isClickable=false
                ui.getAvatarContainer()?.isEnabled=false
            }
            // Cleared here so the shared value doesn't fill the next screen.
            contactInfoItem = null
        }
        showKeyPad(ui.getFirstName(), true)
        // Without a starting item the adapters are still needed, so they are built here over the
        // empty lists.
        if (mNumbersAdapter==null) {
            mNumbersAdapter = NumbersAdapter(numberItems, this,false)
            ui.getNumbersRecyclerView()?.adapter = mNumbersAdapter
        }
        if (hasEmail && mEmailsAdapter==null) {
            mEmailsAdapter = EmailsAdapter(emailItems, this,false)
            ui.getEmailsRecyclerView()?.adapter = mEmailsAdapter
        }
    }


    /**
     * position is the adapter row. Labels are changed through a popup, while deletes go straight
     * to the adapter.
     */
    override fun onClick(position: Int, view: View) {
        when (view.id) {
            R.id.number_adapter_delete_button -> {
                mNumbersAdapter?.removeItem(position)
            }
            R.id.number_adapter_tv_label -> {
                showPopUp(view, position, numberLabels, 0)
            }
            R.id.email_adapter_tv_label -> {
                showPopUp(view, position, emailLabels, 1)
            }
            R.id.email_adapter_delete_button -> {
                mEmailsAdapter?.removeItem(position)
            }
        }
    }

    /**
     * type 0 edits a number row's label and 1 an email row's; the picked text is turned back into
     * a LabelType. The popup is 100 dp wide and as tall as its items.
     */
    @SuppressLint("RestrictedApi")
    private fun showPopUp(view: View, position: Int, labels: Array<String>, type: Int) {
        val listPopupWindow = ListPopupWindow(this)
        listPopupWindow.setAdapter(ArrayAdapter<String>(this, R.layout.popaup_item, labels.asList()))
        listPopupWindow.setAnchorView(view)
        listPopupWindow.width = DensityUtils.dpToPx(100)
        listPopupWindow.height = wrapContent
        listPopupWindow.setOnItemClickListener(AdapterView.OnItemClickListener { adapterView, _view, i, l ->
            when (type) {
                0 -> {
                    mNumbersAdapter?.setItemLabel(position, ContactLabels.LabelType.getLabelType(labels[i]))
                }
                1 -> {
                    mEmailsAdapter?.setItemLabel(position, ContactLabels.LabelType.getLabelType(labels[i]))
                }
            }
            listPopupWindow.dismiss()
        })
        listPopupWindow.show()
    }

    private fun addNewPhoneNumber() {
        // New rows start empty with the mobile label; notifyDataSetChanged redraws the adapter
        // built from this list.
        numberItems.add(ContactNumberItem("", this.getString(R.string.title_mobile), false))
        mNumbersAdapter?.notifyDataSetChanged()
    }

    override fun openKeyPad(view: View) {
        // Passes animate false, so the view is not asked to take focus; only the keyboard is
        // requested.
        showKeyPad(view,false)

    }

    private fun addNewEmail() {
        // New email rows start empty with the home label.
        emailItems.add(ContactEmail("", this.getString(R.string.title_home), false))
        mEmailsAdapter?.notifyDataSetChanged()
    }

    private fun hideKeyPad(view: View?) {
        if (view == null) {
            return
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Asks for the keyboard at once, then again after 200 ms. When animate is set, the delayed
     * step first requests focus, and an EditText also gets its cursor moved to the end of its
     * text.
     */
    private fun showKeyPad(view: View?, animate: Boolean) {
        if (view == null)
            return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.postDelayed({
            if (animate) {
                view.requestFocus()
            }
            if (view is EditText) {
                view.setSelection(view.getText().length)
            }
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
        imm.showSoftInput(view, 0)
    }

    private fun editInNative(contactId: Long) {
        val resolver = MainApplication.getMainContext()?.contentResolver
        val cursor = resolver?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val intent = Intent(Intent.ACTION_EDIT)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
                intent.data = uri
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            cursor.close()
        }
        finish()
    }

    private fun deleteContact() {
        val builder = AlertDialogs.createBuilder(this)
        builder.setTitle(getString(R.string.delete_contact_dialog_title))
        builder.setCancelable(true)
        builder.setPositiveButton(getString(R.string.delete).toUpperCase(), DialogInterface.OnClickListener { dialogInterface, _ ->
            if (ContactLabels.deleteContactById(this@AddContact, extId)) {
                validNumber?.let { AvatarLoader.removeAvatar(it) }
                ConversationHolder.clearActiveConversation()
                finish()
            } else {
                val toast=Toast.makeText(this@AddContact, "Can not delete contact", Toast.LENGTH_SHORT)
                toast.show()
            }

        })
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), DialogInterface.OnClickListener { _, _ -> })
        val dialog = builder.create()
        dialog.show()
        AlertDialogs.setCurrentDialog(dialog)
    }


    /**
     * PermissionHelper.requestPermission returning true means the permission is already held, so
     * the next step runs at once. Otherwise the callback continues only when the user grants it.
     * Permission 1010 must be granted before 1006 is requested, and services are reloaded before
     * each add.
     */
    private fun addNewContact(_name: String, _rawIds: ArrayList<Int>, _mode: Int) {
        if (PermissionHelper.checkPermission(this, 1010, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(grantResults: ArrayList<Pair<String, Boolean>>, result: Boolean) {
                    // A denied request ends the flow with no message shown.
                    if (result) {
                        addWithReadPermission(_name, _rawIds, _mode)
                    }
                }
            })) {
            addWithReadPermission(_name, _rawIds, _mode)
        }
    }

    /** Permission 1006, then the contact check and the add. */
    private fun addWithReadPermission(_name: String, _rawIds: ArrayList<Int>, _mode: Int) {
        if (PermissionHelper.checkPermission(this, 1006, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(grantResults: ArrayList<Pair<String, Boolean>>, result: Boolean) {
                    if (result) {
                        Engine.getInstance().servicesI.triggerContactCheck()
                        _addNewContact(_name, _rawIds, _mode)
                    }
                }
            })) {
            Engine.getInstance().servicesI.triggerContactCheck()
            _addNewContact(_name, _rawIds, _mode)
        }
    }

    /**
     * Saves through ContactLabels.createContact, passing the avatar as PNG bytes or null. On
     * success with screenContactFlag set, it also builds a ZangiContact from the current form and
     * saves it before opening contact info; on success without the flag it just closes. On failure
     * the screen stays open with no message.
     */
    private fun _addNewContact(_name: String, _rawIds: ArrayList<Int>, _mode: Int) {
        if (ContactLabels.createContact(MainApplication.getMainContext(), _name, numberItems, emailItems, if(bitmap!=null) getImageAsByteArray(bitmap!!) else null, _rawIds, _mode)) {
            if (screenContactFlag==true) {
                ConversationHolder.clearActiveConversation()
                val zangiContact=ZangiContact()
                // These locals shadow the fields and read what the user has typed, not the
                // starting values.
                val firstNameString=ui.getFirstName()!!.text.toString()
                val lastNameString=ui.getLastName()!!.text.toString()
                zangiContact.setFirstName(firstNameString)
                zangiContact.setLastName(lastNameString)
                val numberList=ArrayList<ZangiNumber>()
                for (i in 0..numberItems.size-1) {
                    val number=ZangiNumber()
                   // Blank rows are skipped, so rows "" and "555" give a contact with one number.
                   if(numberItems[i].number.isNullOrEmpty()){
                        continue
                   }else {
                       number.setNumber(numberItems[i].number)
                       numberList.add(number)
                   }
                }
                zangiContact.numbers = numberList
                zangiContact.setName(_name)
                // extId is -1 unless configureUi found or was given a device id.
                zangiContact.setExtId(extId)
                if (bitmap!=null) ContactManager.saveAvatar(bitmap!!)
                ContactManager.saveContact(zangiContact)
                AbstractZangiActivity.startContactInfoACtivity(this, false)
                finish()
            }else{
                finish()
            }
        }
        // Runs whether or not the save worked, posting a cache-removal notification for every
        // number row.
        for (item in numberItems) {
            Notifications.postNotification(Notifications.NotificationId.REMOVE_BITMAP_FROM_CACHE, item.number)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_contact) {
            // Confirm needs a first name that isn't blank after trimming; otherwise a toast is
            // shown and nothing is saved.
            if (ui.getFirstName() != null && ui.getFirstName()!!.text.trim().length > 0) {
                if (ui.getLastName() != null && !ui.getLastName()!!.equals("")) {
                    // First and last name are joined with one space, so an empty last name gives a
                    // name like "Ann " with a trailing space.
                    val fullName = ui.getFirstName()!!.text.toString() + " " + ui.getLastName()!!.text.toString()
                    val _handle = MainApplication.getMainContext()
                    val _rawIds = ContactsHelper.findRawContactIds(_handle, fullName)
                    // On Android M and later, existing raw contacts with this name bring up the
                    // SAME_CONTACT dialog, and no match means mode 1. Below M the mode is always
                    // 2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (_rawIds.size > 0) {
                            AlertDialogs.showOptionsDialog(this, Any(), AlertDialogView.AlertType.SAME_CONTACT, object : AlertDialogView.AlertDelegate {
                                override fun onIndexSelected(index: Int) {
                                    // The first option passes mode 2 and the second mode 1. Any
                                    // other index adds nothing.
                                    if (index == 0) {
                                        addNewContact(fullName, _rawIds, 2)
                                    } else if (index == 1) {
                                        addNewContact(fullName, _rawIds, 1)
                                    }
                                }
                            })

                        } else {
                            addNewContact(fullName, _rawIds, 1)
                        }
                    } else {
                        addNewContact(fullName, _rawIds, 2)
                    }
                }
            } else {
                val toast=Toast.makeText(this, R.string.empty_first_name, Toast.LENGTH_LONG)
                toast.show()
            }
        }else if (item.itemId == android.R.id.home) {
            this.finish()
        }
        // Every item is reported as handled, including items that neither branch matches.
        return true
    }

    private fun chooseAvatar() {
        Engine.getInstance().navigator.openGalleryForResult(this, GalleryActionType.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that aren't RESULT_OK are dropped here, so the crop handler only ever sees
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            AVATAR_REQUEST_CODE -> {
                avatarRequestActions(data)
            }
            AVATAR_CROP_REQUEST_CODE -> {
                avatarCropRequestAction(data, resultCode)
            }
        }
    }

    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        AppLogger.logDebug(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        data?.let {
            handleCrop(resultCode, data)
        }
    }

    private fun avatarRequestActions(data: Intent?) {
        AppLogger.logDebug(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        // The gallery returns a file path in this extra. If that file doesn't exist, the flow ends
        // without cropping.
        val path = data!!.getStringExtra("com.pcglobalco.bingotelapp.PHOTO_URI")
        val fl = File(path)
        if (fl.exists()) {
            val uri = Uri.fromFile(fl)
            beginCrop(uri)
        }
    }

    /**
     * Only image files are cropped. The square crop is written to the fixed temp file and comes
     * back under code 102.
     */
    private fun beginCrop(source: Uri) {
        if(MediaFileUtils.isImageFile(source.path)) {
            val destination = Uri.fromFile(getCroppedFile())
            Crop.of(source, destination).asSquare().start(this, AVATAR_CROP_REQUEST_CODE)
        }
    }

    /**
     * Builds the avatar from the crop output and shows it as a circle. If decoding yields null,
     * the shown avatar is left as it was.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == RESULT_OK) {
            val resultUri = Crop.getOutput(result)
            newPhotoUri = resultUri.path
            bitmap=makeAvatar(newPhotoUri!!)
            if(bitmap!=null) ui.getAvatar()!!.setImageBitmap(MediaFileUtils.cropCircle(bitmap, 0))
        }
    }

    /**
     * Decodes the file downsampled toward 250×250, turns it upright using its EXIF orientation,
     * then centre-crops it to exactly 250×250 and recycles the intermediate bitmap. Returns null
     * when decoding fails.
     */
    private fun makeAvatar(path: String): Bitmap? {
        val imageHeightPixels = 250
        val imageWidthPixels = 250
        var avatarImage: Bitmap? = MediaFileUtils.decodeFileSampled(path, imageHeightPixels, imageWidthPixels)
        val orientation = MediaFileUtils.getExifOrientation(path)
        if (avatarImage != null) {
            avatarImage = MediaFileUtils.rotateBitmap(avatarImage, orientation)
            avatarImage = ThumbnailUtils.extractThumbnail(avatarImage, imageWidthPixels,
                    imageHeightPixels, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }
        return avatarImage
    }

    /**
     * Every crop goes to the same file name in the chat temp directory, so each new crop
     * overwrites the previous one.
     */
    private fun getCroppedFile(): File {
        val cacheDir = File(ChatDataService.tempDir)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val avatarFile = File(cacheDir.path + "/" + "cropped")
        return avatarFile
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the bytes.
     */
    private fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        return byteArray
    }
}
