package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.model.ChatInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.contactinfo.ContactInfoFragment
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.ItemListener, ContactInfoFragment, AlertScreen.AlertListener {
    private var rootView: View? = null

    private var headerLayout: LinearLayout? = null
    private var nameTextView: SimpleTextView? = null
    private var dividerView: View? = null
    private var avatarView: View? = null
    private var addContactLayout: LinearLayout? = null
    private var addFavoritesDivider: View? = null
    private var chatLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var favoriteLayout: LinearLayout? = null
    private var blockLayout: LinearLayout? = null
    private var notInContactsText: TextView? = null

    private var contactReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var profileReceiver: BroadcastReceiver? = null
    private var menu: Menu? = null

    private var adapter: InfoNumberAdapter? = null
    private var numbersRecyclerView: RecyclerView? = null
    private var contact: ZangiContact? = null
    private var recentContact: RecentChat? = null
    private var conversation: Conversation? = null
    private var contactModel: ChatInfo? = null

    private fun bindContact() {
        if (contact?.numbers != null) {
            var name = contact?.name ?: ""
            var nameQuery = ""

            if (name.startsWith("0") || name.startsWith("+")) {
                if (name.length > 1) {
                    // For a name like "+12345" this takes "123": the leading sign and the last
                    // character are both dropped, so nameQuery is a partial match key rather than
                    // the full digits.
                    nameQuery = name.substring(1, name.length - 1);
                }
            }

            // The profile name replaces the contact name only when there is no name, or when the
            // name looks like a number whose digits appear in ppUriSuffix, so a real saved name is
            // never overwritten.
            if (contact!!.ppUriSuffix != null && (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(nameQuery) && contact!!.ppUriSuffix!!.contains(nameQuery)))) {
                val profile = Engine.getInstance().profileService.getProfile(contact!!.ppUriSuffix)
                if (profile != null) {
                    name = ProfileManager.getDisplayName(profile, contact!!.displayNumber)
                }
            }

            if (!TextUtils.isEmpty(name)) {
                nameTextView?.setText(name)
            }

            hideKeyboard(headerLayout);
            // The favorite option is shown only for contacts found in the address book by extId; a
            // non-favorite without a stored contact leaves the layout as it was.
            if (contact!!.isFavorite == false) {
                if (ContactManager.getContactByExtId(contact!!.extId) != null) {
                    favoriteLayout?.let { DensityUtils.show(it) }
                    addFavoritesDivider?.let { DensityUtils.show(it) }
                }
            } else {
                favoriteLayout?.let { DensityUtils.hide(it) }
                addFavoritesDivider?.let { DensityUtils.hide(it) }
            }
            if (isNumberBlocked()) {
                blockLayout?.let { setLabelResource(it, R.string.unblock_contact) }
            } else {
                blockLayout?.let { setLabelResource(it, R.string.block_contact) }
            }
            dividerView?.let { DensityUtils.show(it) }

            populateNumbers(contact?.numbers)
            loadNumberEmailPairs(contact as ZangiContact)

            // When isZangi is false, the flag is recomputed from onlyZangiNumbersList, so a
            // contact with at least one Zangi number still shows the avatar and block options.
            var isNotZangiContact = contact!!.isZangi()

            if (contact!!.isZangi == false) {
                val onlyZangiNumbersList = contact!!.onlyZangiNumbersList
                isNotZangiContact = onlyZangiNumbersList != null && !onlyZangiNumbersList.isEmpty()
            }
            setAvatarVisible(isNotZangiContact)
            setBlockedVisible(isNotZangiContact)

            if (contact?.numbers != null) {
                // One profile fetch is started per number with a non-empty fullNumber; entries
                // with a null or empty fullNumber are skipped.
                for (item in contact!!.numbers!!) {
                    if (item.fullNumber != null && item.fullNumber != "") {
                        ProfileManager.ProfileFetchTask(item.fullNumber, null).executeOnExecutor(
                            MainApplication.getExecutor())
                    }
                }
            }
        }
    }

    private fun bindRecentGroup() {
        var recentGroup = recentContact
        if (recentGroup != null) {
            if (TextUtils.isEmpty(recentGroup.getDescription())) {
                notInContactsText?.setText(getString(R.string.this_number_is_not_in_your_contacts));
            } else {
                notInContactsText?.setText(getString(R.string.this_email_is_not_in_your_contacts));
            }
            contact = ZangiContact()
            val list = ArrayList<ZangiNumber>()

            // The stripped number is used as the lookup key for the Zangi number, the contact
            // repository and ppUriSuffix, while the raw displayNumber is kept for display.
            var number = PhoneUtils.stripPlusSign(recentGroup.displayNumber, PhoneUtils.getZipCode(), false)
            var zangiNumber : ZangiNumber? = Engine.getInstance().zangiNumberService.getZangiNumber(number)
            // Numbers not known as Zangi, including ones with no record at all, are imported
            // before the placeholder below is built.
            if(zangiNumber == null || !zangiNumber!!.isZangi){
                importUnknownNumber(number)
            }

            // With no stored record, a fresh ZangiNumber labelled as mobile stands in, so the list
            // always holds exactly one entry.
            if (zangiNumber == null) {
                zangiNumber = com.zalrebex.zangi.core.model.contact.ZangiNumber()
                zangiNumber!!.setLabel(getString(R.string.title_mobile))
            }

            zangiNumber!!.number = recentGroup.displayNumber
            zangiNumber!!.email = recentGroup.description

            val profile = Engine.getInstance().profileService.getProfile(recentGroup.displayNumber)
            // Display text falls back in order: description, then displayNumber, then the profile
            // name, then the repository name; first and last name are joined with a space when
            // both exist.
            var displayNumber: String? = recentGroup.getDescription()
            if (TextUtils.isEmpty(displayNumber))
                displayNumber = recentGroup.displayNumber

            if (profile != null) {
                contact!!.firstName = profile.getFirstName()
                contact!!.lastName = profile.getLastName()
            }
            // Repository names are assigned after profile names, so a saved contact's names win;
            // with no match, extId is set to -1.
            val contactModel = Engine.getInstance().contactService.contactsRepository.findContact(number, zangiNumber!!.email)

            if (contactModel != null) {
                contact!!.firstName = contactModel.getFirstName()
                contact!!.lastName = contactModel.getLastName()
                contact!!.extId = contactModel.getExtId()
            } else {
                contact!!.extId = -1L
            }
            if (!TextUtils.isEmpty(contact!!.firstName)) {
                displayNumber = contact!!.firstName
            }
            if (!TextUtils.isEmpty(contact!!.lastName)) {
                if (!TextUtils.isEmpty(contact!!.firstName)) {
                    displayNumber = "${contact!!.firstName} ${contact!!.lastName}";
                } else {
                    displayNumber = contact!!.lastName
                }
            }

            contact!!.ppUriSuffix = number
            contact!!.displayNumber = displayNumber

            // name is never left empty when displayNumber has text; otherwise an existing name is
            // kept and the raw number is used only as a last resort.
            if (!TextUtils.isEmpty(displayNumber)) {
                contact!!.name = displayNumber
            } else if (TextUtils.isEmpty(contact!!.name)) {
                contact!!.name = recentGroup.displayNumber
            }

            nameTextView?.setText(displayNumber);

            // The favorite option appears only for a matching saved contact that is not already a
            // favorite.
            if (contactModel != null && contactModel.isFavorite == false) {
                favoriteLayout?.let { DensityUtils.show(it) }
                addFavoritesDivider?.let { DensityUtils.show(it) }
            } else {
                favoriteLayout?.let { DensityUtils.hide(it) }
                addFavoritesDivider?.let { DensityUtils.hide(it) }
            }

            list.add(zangiNumber!!)
            contact!!.setNumbers(list)
            val listN = ArrayList<ZangiNumber>()
            listN.add(zangiNumber!!)
            populateNumbers(listN)


            dividerView?.let { DensityUtils.show(it) }
        }
    }

    private fun bindGroup() {
        resetViewVisibility()
        var isNotZangiContact = false
        // Set to true as soon as any number is Zangi; a null numbers list leaves it false.
        if (contactModel?.getNumbers() != null) {
            for (it in contactModel!!.getNumbers()!!) {
                if (it.isZangi) {
                    isNotZangiContact = true
                    break
                }
            }
        }

        // isRegisteredNumber only tests the email pattern, so the "number" text is shown when
        // neither the number nor the display name looks like an email.
        if (!(isRegisteredNumber(contactModel!!.getNumber()) || isRegisteredNumber(contactModel!!.getDisplayName()))) {
            notInContactsText?.setText(getString(R.string.this_number_is_not_in_your_contacts));
        } else {
            notInContactsText?.setText(getString(R.string.this_email_is_not_in_your_contacts));
        }

        val number = PhoneUtils.stripPlusSign(contactModel?.getNumber(), PhoneUtils.getZipCode(), false)
        var zangiNumber : ZangiNumber? = Engine.getInstance().zangiNumberService.getZangiNumber(number)
        if(zangiNumber == null || !zangiNumber!!.isZangi){
            importUnknownNumber(number)
        }

        // Unlike the recent-chat path, no placeholder is created when the lookup finds nothing.
        if (zangiNumber != null) {
            zangiNumber!!.number = contactModel?.getNumber()
        }

        val profile = Engine.getInstance().profileService.getProfile(contactModel?.getNumber())
        if (profile != null) {
            contactModel?.setFirstName(profile.getFirstName())
        }

        if (contactModel?.getNumbers() != null) {
            val name = if (contactModel?.getDisplayName() != null) contactModel!!.getDisplayName() else ""
            if (!TextUtils.isEmpty(name)) {
                nameTextView?.setText(name);
            }
            val contact = com.zalrebex.zangi.core.model.contact.ZangiContact()
            contact.numbers = contactModel?.getNumbers()


            dividerView?.let { DensityUtils.show(it) }
            populateNumbers(contactModel?.getNumbers())
            loadNumberEmailPairs(contact)
        }
        setAvatarVisible(isNotZangiContact)
        setBlockedVisible(isNotZangiContact)
        // Add-contact and avatar are hidden when any number is Zangi or no first name is known,
        // after the generic visibility calls above.
        if (isNotZangiContact || contactModel?.getFirstName() == null) {
            addContactLayout?.let { DensityUtils.hide(it) }
            avatarView?.let { DensityUtils.hide(it) }
        }
        chatLayout?.let { DensityUtils.show(it) }
    }

    private fun populateNumbers(list: List<ZangiNumber>?) {
        numbersRecyclerView?.let { DensityUtils.show(it) }
        // A new adapter is built on each call, so repeated binds replace the list rather than
        // adding to it.
        adapter = InfoNumberAdapter(context)
        // The listener is held weakly, so the adapter does not keep this fragment alive.
        adapter?.setDelegate2(WeakReference<InfoNumberAdapter.ItemListener>(this))
        numbersRecyclerView?.setAdapter(adapter)
        fillNumbers(list)
    }

    private fun isRegisteredNumber(number: String?): Boolean {
        if (number.isNullOrEmpty() == true) {
            return false;
        }

        return AppConstants.emailPattern.matcher(number).find()
    }

    private fun fillNumbers(list: List<ZangiNumber>?) {
        if (list == null) {
            return
        }
        val list = ArrayList(list.map { item ->
            var isConversationNumber = false
            if (conversation != null) {
                // A conversation takes priority: its jid must match fullNumber exactly, while a
                // recent chat matches when displayNumber contains fullNumber.
                isConversationNumber = item.fullNumber == conversation!!.conversationJid
            } else if (recentContact != null) {
                if (recentContact!!.displayNumber != null && item.fullNumber != null) {
                    isConversationNumber = recentContact!!.displayNumber.contains(item.fullNumber)
                }
            }

            // Entries with neither a number nor an email are dropped from the list.
            if (item.number.isNullOrEmpty() && item.email.isNullOrEmpty()) {
                return@map null
            }
            InfoNumberItemSource(item.number, item.email, item.label, getStatusText(item),
                item.isZangi, item.isFavorite, item, isConversationNumber)
        }.filterNotNull())
        adapter?.setItems(list)
    }
}
