package com.zalrebex.zangi.screens.contacts

import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.hideView
import com.zalrebex.zangi.showView
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.enums.ContactAction
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.utils.AlertDialogView
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import java.util.ArrayList

/**
 * Screen showing one contact's details, built from a ZangiContact, a RecentChat or a ChatInfo, and
 * routing call, message, invite, favorite and add-contact actions.
 */
class ContactInfoScreen :  BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertScreenDelegate {

    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var videoButton: Button? = null
    private var inviteButton: Button? = null

    private var headerLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var callLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var addFavoriteLayout: LinearLayout? = null
    private var headerLayout2: LinearLayout? = null
    private var addressLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null

    private var callRowView: View?= null
    private var messageRowView: View?= null
    private var addressRowView: View?= null
    private var avatarView: View?= null

    private var callIcon: View?= null

    private var addFavoritesDivider: View? = null

    private var blockContainer: View? = null
    private var blockDivider: View? = null
    private var addContactPending: Boolean = false
    private var numberPairs: ArrayList<Pair<String, String>>? = null

    private var optionsMenu: Menu? = null

    private var active: Boolean = false
    private var pendingUpdate: Boolean = false
    private var sharedMediaOpened: Boolean = false

    private var rootView: View? = null
    private var showAllNumbers: Boolean = true

    private var contact: ZangiContact? = null
    private var recentContact: RecentChat? = null
    private var contactModel: ChatInfo? = null


    /**
     * Switches between two layouts: with visible true the action rows show and the header and
     * avatar hide, and with false the reverse. In both cases a contact found by findContact() also
     * hides callLayout and blockContainer.
     */
    private fun setBlockedVisible(visible: Boolean) {
        if (visible) {
            actionLayout?.showView()
            addressRowView?.showView()
            favoriteLayout?.showView()
            callIcon?.showView()
            addressLayout?.showView()
            callRowView?.showView()
            headerLayout2?.showView()
            messageRowView?.showView()
            blockLayout?.showView()
            blockDivider?.showView()
            headerLayout?.hideView()
            avatarView?.hideView()
            if (findContact() != null) {
                callLayout?.hideView()
                blockContainer?.hideView()
            }
        } else {
            actionLayout?.hideView()
            addressRowView?.hideView()
            favoriteLayout?.hideView()
            callIcon?.hideView()
            addressLayout?.hideView()
            callRowView?.hideView()
            headerLayout2?.hideView()
            messageRowView?.hideView()
            blockLayout?.hideView()
            blockDivider?.hideView()
            headerLayout?.showView()
            avatarView?.showView()
            if (findContact() != null) {
                callLayout?.hideView()
                blockContainer?.hideView()
            }
        }
    }

    private fun setCallButtonsEnabled(enabled: Boolean) {
        callButton?.isEnabled = enabled
        messageButton?.isEnabled = enabled
        videoButton?.isEnabled = enabled
        inviteButton?.isEnabled = enabled
    }

    private fun openContactEditor(contactId: Long) {
        val ctx = context
        val contentResolver = ctx?.contentResolver
        // Looks up the single row whose _ID equals contactId. With no context or content resolver
        // the cursor stays null and nothing opens.
        val c: Cursor? = if (ctx != null && contentResolver != null) contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null) else null
        if (c != null) {
            if (c.moveToFirst()) {
                // Sync is switched off before the editor opens.
                preferences.setBooleanPreference(AppConstants.syncingKey, false)
                val id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID))
                val intent = Intent(Intent.ACTION_EDIT)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
                intent.data = uri
                // Extra read by the contacts editor so it finishes once the save completes and
                // control comes back here.
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            // The cursor is closed whether or not a row matched.
            c.close()
        }
    }

    private fun addContact() {
        // The pending flag is set before the early return, so it stays true when there is nothing
        // to add. Only the contactModel path clears it.
        addContactPending = true
        if (recentContact == null && contactModel == null) {
            return
        }
        if (recentContact != null) {
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.key, recentContact?.description ?: null, "", true)
        } else if (contactModel != null) {
            val numbers = ArrayList<String>()
            var zangiNumbers = ArrayList<ZangiNumber>()
            if (contactModel != null) {
                addContactPending = false
                if (contactModel!!.numbers != null) {
                    // Uses the model's own list object rather than a copy, so the item built below
                    // refers to the same numbers.
                    zangiNumbers = contactModel!!.numbers as ArrayList<ZangiNumber>
                    for (phoneNumber in contactModel!!.numbers!!) {
                        // Prefers the full number and falls back to the plain number. An entry
                        // where both are empty is left out.
                        if (phoneNumber.fullNumber.isNotEmpty()) {
                            numbers.add(phoneNumber.fullNumber)
                        } else if (phoneNumber.number.isNotEmpty()) {
                            numbers.add(phoneNumber.number)
                        }
                    }
                }
                // The avatar is loaded from the numbers with -1L as the contact id, because this
                // contact is not yet stored.
                val item = ContactInfoItem(contactModel?.firstName, null, numbers, null, null, zangiNumbers, null, MediaUtils.loadAvatarBitmap(zangiNumbers, -1L, context, false), false)
                AddContact.start(item)
            }
            // AddContact.start must receive the item before the add-contact activity is launched.
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {

            AbstractZangiActivity.startAddContactActivity(activity, contactModel?.email, contactModel?.lastName, contactModel?.firstName, true)
        }
    }

    private fun inviteContact() {
        if (contact == null || contact?.numbers == null) return
        // Makes the bottom sheet below list only the filtered numbers rather than every number.
        showAllNumbers = false
        // With exactly one entry, an email address takes priority over SMS to its e164 number.
        if (contact!!.numbers!!.size == 1) {
            if (!TextUtils.isEmpty(contact!!.numbers!![0].email)) {
                sendInvitationEmail(contact!!.numbers!![0].email, context)
            } else {
                sendInviteSms(contact!!.numbers!![0].e164Number)
            }
        } else if (contact!!.numbers!!.size > 1) {
            val activity = activity ?: return
            val numbers = ArrayList<ZangiNumber>()
            for (number in contact!!.numbers!!) {

                // Entries with neither a number nor an email cannot be invited and are dropped.
                // For example, three entries with one blank leave two, and the sheet opens.
                if (TextUtils.isEmpty(number.number) && TextUtils.isEmpty(number.email)) continue
                numbers.add(number)
            }
            if (numbers.size == 1) {
                if (!TextUtils.isEmpty(numbers.get(0).email)) {
                    sendInvitationEmail(numbers.get(0).email, context)
                } else {
                    sendInviteSms(numbers.get(0).e164Number)
                }
            } else if (numbers.size > 1) {
                // The contact's numbers are replaced by the filtered list, and this change remains
                // after the sheet closes.
                contact?.numbers = numbers
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.NumberType.ALL, showAllNumbers, false)
                showNumbersSheet(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, adapter)
            }

        }
    }

    private fun chooseNumberToCreate() {
        // Without a stored contact, a temporary one is built from the model's numbers and extId.
        var currentContact = contact
        if (currentContact == null) {
            if (contactModel == null) return
            currentContact = ZangiContact()
            currentContact.numbers = contactModel!!.numbers
            currentContact.extId = contactModel!!.extId
        }

        val numbers = currentContact.numbers
        if (numbers == null || numbers.isEmpty()) return

        // A single number opens the chat directly with the contact's extId.
        if (currentContact.numbers != null && currentContact.numbers.size == 1) {
            openSingleChatSelection(numbers[0].number, numbers[0].email, currentContact.extId)
        } else {
            val onlyZangiNumbers = currentContact.onlyZangiNumbersList
            // With several numbers but exactly one Zangi number, that number's own contactExtId is
            // used and no sheet is shown.
            if (onlyZangiNumbers != null && onlyZangiNumbers.isNotEmpty() && onlyZangiNumbers.size == 1) {
                openSingleChatSelection(onlyZangiNumbers[0].number, onlyZangiNumbers[0].email, onlyZangiNumbers[0].contactExtId)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, currentContact, NumbersBottomSheetAdapter.NumberType.ALL, true, false)
                showNumbersSheet(ContactAction.CREATE_GROUP, resources.getText(R.string.choose_number) as String, adapter)
            }
        }
    }

    private fun markFavorite() {
        val currentContact = contact ?: return
        Engine.getInstance().contactService.contactCache.setFavorite(currentContact, true)
        if (optionsMenu != null) {
            optionsMenu!!.findItem(R.id.favorite_button)?.isVisible = true
        }
        addFavoriteLayout?.hideView()
        addFavoritesDivider?.hideView()
    }

    private fun checkContactsPermission() {
        // The return value tells whether a request had to be shown. The callback later sets
        // isFirstLaunch again from the actual grant, and a grant reloads the contact.
        val needRequest = PermissionHelper.requestPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
            override fun onResult(results: ArrayList<android.util.Pair<String, Boolean>>?, granted: Boolean) {
                if (granted) {
                    AppConstants.isFirstLaunch = true
                    refreshContact(this@ContactInfoScreen)
                } else {
                    AppConstants.isFirstLaunch = false
                }
            }
        })
        if (needRequest) {
            AppConstants.isFirstLaunch = true
            openChatBackgroundScreen()
        } else {
            AppConstants.isFirstLaunch = false
        }
    }

    private fun shareContactMedia() {
        val defaultZipCode = PhoneUtils.getZipCode()
        if (contact != null && contact?.onlyZangiNumbersList != null) {
            // Uses only the Zangi numbers, since media is shared through the app's own numbers.
            val nums = (0 until contact?.onlyZangiNumbersList!!.size).map { contact?.onlyZangiNumbersList!![it].number }

            // Numbers are normalized against the device's zip code. Numbers that cannot be
            // stripped come back null and are dropped.
            val numbers = nums.mapNotNull { PhoneUtils.stripPlusSign(it, defaultZipCode, false) }.toTypedArray()
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, numbers)
            startActivity(intent)
            // Recorded so the screen knows shared media was opened from here.
            sharedMediaOpened = true
        }
    }

    private fun showNotificationPreview() {
        AlertDialogs.showOptionsDialog(context, Any(), AlertDialogView.AlertType.NOTIFICATION_PREVIEW, NotificationPreferenceListener(this))
    }


}
