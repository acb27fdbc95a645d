package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.enums.ContactListMode
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.managers.PreferencesManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.pcglobalco.bingotelapp.R
import java.io.Serializable
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment,
	AlertScreen.AlertScreenDelegate {
	private var contact: ZangiContact? = null
	private var recentContact: RecentChat? = null
	private var conversation: Conversation? = null
	private var recentContacts: List<RecentChat>? = null
	private var contactModel: ChatInfo? = null

	private var optionsMenu: Menu? = null
	private var avatarSize3: Int? = null

	private var numberList: ArrayList<String>? = null
	private var numberPairs: ArrayList<Pair<String, String>>? = null
	private var active: Boolean = false
	private var showInfoWhenReady: Boolean = false
	private var reloadContactOnResume: Boolean = false
	private var rootView: View? = null
	private var headerLayout: LinearLayout? = null
	private var headerLayout2: LinearLayout? = null
	private var avatarBitmap2: Bitmap? = null
	private var blockLayout: LinearLayout? = null
	private var showAllNumbers = true
	private var alertDialog: AlertDialog? = null

	private val observer: Lazy<Any>

    private val isAvailable: Boolean

	/**
	 * Builds the notification setting label for this contact's numbers. The default text follows
	 * the global SHOW_PREVIEW preference, and its resource id is kept in avatarSize3 for the
	 * fallback below.
	 */
	private fun getNotificationPreviewText(): String {
		var lastText = MainApplication.getMainContext().getString(R.string.show_preview_default_on)
		val preferences = PreferencesManager()
		avatarSize3 = if (preferences.getBoolean("com.pcglobalco.bingotelapp.SHOW_PREVIEW")) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        // Without a number list the method returns the "on" default, whatever the SHOW_PREVIEW
        // preference says.
        val numberList1 = numberList ?: return lastText

        // Only the first source that is present is used, checked in this order: saved contact
        // numbers, then the recent chat key, then the chat model numbers.
        when {
        contact?.numbers != null -> {
            for (pair in contact!!.numbers) {
                // Numbers are appended to the numberList field itself, so each call adds them
                // again to whatever earlier calls left there.
                numberList1.add(pair.fullNumber)
            }
        }
        recentContact != null -> {
            var num = recentContact!!.key
            // replace removes every '+', not just the leading one, so "+37410" is stored as
            // "37410".
            if (num.startsWith("+")) {
                num = num.replace("+", "")
            }
            numberList1.add(num)
        }
	    contactModel?.numbers != null -> {
            for (pair in contactModel!!.numbers!!) {
                numberList1.add(pair.fullNumber)
            }
        }
        }

        if (numberList1.isEmpty()) {
            return lastText
        }
        // Only the setting stored for the last number decides the text
        var lastState: Boolean? = null
        for (number in numberList1) {
            lastState = preferences.getNullableBoolean("NOTIFICATION" + number);
        }
        // Null means no per-number setting was ever stored, so the text falls back to the
        // SHOW_PREVIEW default chosen above.
        if (lastState == null) {
            lastText = MainApplication.getMainContext().getString(avatarSize3!!);
        } else if (lastState == true) {
            lastText = resources.getString(R.string.on);
        } else {
            lastText = resources.getString(R.string.off);
        }
		return lastText
	}

	/**
	 * For a recent chat, the description is looked up before the key, and the key is searched
	 * without '+'. If both are empty the result is null. The stored contact is returned only when
	 * no chat model is set.
	 */
	private val resolveContact: ZangiContact?
		get() {
			if (recentContact != null) {
                if (!TextUtils.isEmpty(recentContact?.getDescription())) {
                    return Engine.getInstance().contactService.contactsCache.getContactByNumber(null, recentContact?.getDescription() ?: "")
                } else if (!TextUtils.isEmpty(recentContact?.key)) {
                    val key = recentContact?.key?.replace("+", "") ?: ""
                    return Engine.getInstance().contactService.contactsCache.getContactByNumber(key, null)
                }
                return null
			}
            return if (contactModel == null) contact else null
        }

	fun showNotInContactsDialog(block: Boolean) {
        val ctx = context ?: return
		val builder = AlertDialog.Builder(ctx, R.style.CustomAlertDialog);
		builder.setCancelable(true);
		val alert = AlertScreen(ctx, getString(R.string.this_number_is_not_in_your_contacts), block);
		alert.setDelegate(this);
		builder.setView(alert);
		alertDialog = builder.create();
		alertDialog?.show();
	}

	override fun onSelectionCleared() {
		addContact();
		alertDialog?.dismiss();
	}

	override fun openInviteContacts() {
		val intent = Intent();
		intent.putExtra(AppConstants.loadOnlyNotZangiContactsAction, ContactListMode.CONVERSTAION_CONTACTS as Serializable);
		intent.putExtra("isExisting", true);
		BaseScreenFragment.getNavigator().openScreen(MultiSelectFragment::class.java, intent, null, false);
		alertDialog?.dismiss();
	}

	override fun openVideoCapture() {
		fillNumbersLayout();
		alertDialog?.dismiss();
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		settings.setConversation(conversation)
		registerListeners()
		active = true
		// showContactInfo may be requested through showProgress before the view exists. Here that
		// deferred request is carried out once the view and listeners are ready.
		if (showInfoWhenReady) {
			showContactInfo(contact, contactModel, recentContact, recentContacts, false)
		}
	}

	override fun onResume() {
		super.onResume()
		if (reloadContactOnResume) {
			// The flag is cleared before loading starts, so a later resume does not reload again
			// unless the flag is set anew.
			reloadContactOnResume = false
			// The status view is held weakly, so the load task does not keep a destroyed view
			// alive. It may be null when there is no second header.
			val contactLoadTask = ContactLoadTask(WeakReference(
				if (headerLayout2 != null)
					findStatusView(headerLayout2!!)
				else
					null
			))
			contactLoadTask.execute(contact)
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
        // Clears the static reference so it no longer points at this fragment once its view is
        // gone.
        instance = WeakReference(null)
		settings.clear()
        unregisterListeners()
		releaseResources()
	}

	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		// Clearing first keeps repeated menu creation from adding the items twice.
		menu?.clear()
		inflater?.inflate(R.menu.contact_info_page, menu)
		optionsMenu = menu
        // Must run after optionsMenu is assigned, since it only changes items through that field.
        resetContactState()
	    super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		val id = item?.itemId
		if (id == R.id.edit_contact_button) {
			val extId = contact!!.extId
			openContactEditor(extId)
		} else if (id == R.id.recent_add_contact_button) {
			val label = if (blockLayout != null) getLabelText(blockLayout!!) else null
			// The current label of the block row decides which mode the "not in contacts" dialog
			// opens with.
			if (label == activity?.getString(R.string.block_contact)) {
				showNotInContactsDialog(false)
			} else {
				showNotInContactsDialog(true)
			}
		} else if (id == android.R.id.home) {
			if (Build.VERSION.SDK_INT >= 16) {
			} else {
			}
			activity!!.onBackPressed()
		}
		return super.onOptionsItemSelected(item)
	}

    private fun resetContactState() {
        // A missing contact, or one whose extId is null or negative, is treated as unsaved. Such a
        // contact gets only the add button, with no edit or favorite button.
        if (contact == null || contact!!.extId == null || contact!!.extId < 0L) {
            optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
            optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
        } else {
            if (getContact() != null) {
                optionsMenu?.findItem(R.id.favorite_button)?.isVisible = getContact()?.isFavorite ?: false
                optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
                optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = true
            } else {
                optionsMenu?.findItem(R.id.favorite_button)?.isVisible = false
                optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
                optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
            }
        }
    }

    override fun showProgress(flag: Boolean) {
		// Only records the flag. onViewCreated reads it to decide whether to show the contact
		// info.
		showInfoWhenReady = flag
	}

	companion object {
        private var instance = WeakReference<ContactInfoScreen>(null)
	}
}
