/*
 * Shows the last step of a balance transfer and carries it out. Before the view is created, the
 * host must call the setters for the screen manager, contact, number, mobile type and
 * amount-with-currency, and onCreateView fills the layout from those fields. A tap on the confirm
 * menu item calls transferCredit on a background thread, but only while the network and signaling
 * are connected. On success it stores and sends a balance-type chat message to the recipient,
 * opens that conversation and finishes the activity. On failure it shows a dialog and hides the
 * progress overlay.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.utils.AvatarCache
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import java.util.Locale

class TransferConfirmFragment : BaseScreenFragment() {
    /**
     * Used as the log tag in sendMessageToContact.
     */
    private val TAG = TransferConfirmFragment::class.java.canonicalName

    private var screenManager: TransferScreenManager? = null
    private var amount: String? = null
    private var contact: ZangiContact? = null
    private var selectedNumber: String? = null
    private var currency: String? = null
    private var mobileType: String? = null

    private var amountCountView: TextView? = null
    private var amountView: TextView? = null
    private var avatarIcon: ImageView? = null
    private var contactNameView: TextView? = null
    private var selectedNumberView: TextView? = null
    private var mobileTypeView: TextView? = null
    private var progressLayout: FrameLayout? = null
    private var confirmLayout: LinearLayout? = null
    /**
     * Created together with the fragment from the application context, so creating it does not
     * depend on the fragment being attached.
     */
    private var avatarLoader: AvatarCache? = AvatarCache(MainApplication.getMainContext(), R.drawable.chat_default_avatar)
    /**
     * Set once a confirm tap starts a transfer; from then on, further confirm taps return false at
     * once.
     */
    private var transferInProgress = false

    @SuppressLint("WrongViewCast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.transfer_confirm_layout, container, false)
        setHasOptionsMenu(true)
        // Passes true to the screen manager's setCamGoContactList, and is skipped when no manager
        // was set.
        screenManager?.setCamGoContactList(true)
        (activity as AppCompatActivity).supportActionBar!!.title = getString(R.string.confirm_transfer_title)
        amountCountView = view.findViewById(R.id.amount_count_text)
        amountView = view.findViewById(R.id.amount_text)
        avatarIcon = view.findViewById(R.id.avatar_icon)
        contactNameView = view.findViewById(R.id.contact_name)
        selectedNumberView = view.findViewById(R.id.selected_number)
        mobileTypeView = view.findViewById(R.id.mobile_type)
        progressLayout = view.findViewById(R.id.progress_bar)
        confirmLayout = view.findViewById(R.id.confirm_layout)

        // Reads the fields set through the setters, so those setters must run before the view is
        // created.
        updateConfirmViews()
        avatarLoader?.loadContactAvatar(contact, avatarIcon, R.drawable.chat_default_avatar)
        return view
    }

    private fun updateConfirmViews() {
        // amountView gets the format text filled with the currency. amountCountView gets the
        // amount with its comma turned into a dot, so "12,50 USD" given to setAmountAndCurrency
        // shows 12.50.
        amountView?.text = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), openInviteContacts())
        amountCountView?.text = onSelectionCleared()
        contact?.let { contactNameView?.text = it.name }
        selectedNumberView?.text = openPhotoCapture()
        // The let block yields Unit when mobileType is set. So the elvis branch runs only when no
        // mobile type was given, and it then shows the title_mobile text.
        mobileType?.let {
            mobileTypeView?.text = MediaUtils.getPhoneTypeLabel(it, MainApplication.getMainContext())
        }
                ?: mobileTypeView?.setText(R.string.title_mobile)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_confirm_fragment_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_item) {
            if (transferInProgress) return false
            // Both the network and the signaling connection must be up. If either is down, the
            // code only shows the not-connected toast and the screen stays usable.
            if (Engine.getInstance().networkService.isOnline()) {
                val signalingService = getRegistrationService()
                if (signalingService.isConnected()) {
                    transferInProgress = true
                    progressLayout?.visibility = View.VISIBLE
                    confirmLayout?.alpha = 0.5f
                    // The non-null assertions require that setSelectedNumber and
                    // setAmountAndCurrency were called. The amount is sent with a dot as its
                    // decimal separator.
                    transferMoney(openPhotoCapture()!!, onSelectionCleared()!!)
                } else {
                    showToastRes(R.string.not_connected)
                }
            } else {
                showToastRes(R.string.not_connected)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs transferCredit in doInBackground, off the main thread. The result is handled in
     * onPostExecute on the main thread, where views and dialogs can be touched.
     */
    private fun transferMoney(selectedNumber: String, amount: String) {
        object : AsyncTask<Void, Void, ServiceResult<Boolean>?>() {
            private var transferResult: ServiceResult<Boolean>? = null
            override fun doInBackground(vararg params: Void): ServiceResult<Boolean>? {
                transferResult = ZangiHttpService.getInstance().transferCredit(selectedNumber, amount, false)
                return transferResult
            }

            override fun onPostExecute(result: ServiceResult<Boolean>?) {
                super.onPostExecute(result)
                // Only a body whose text is exactly "true" counts as success. Any other body shows
                // the generic failure dialog.
                if (result != null && result.body != null) {
                    if (result.body.toString() == "true") {
                        sendMessageToContact(selectedNumber)
                    } else {
                        AlertDialogs.showTitledMessageDialog(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                        progressLayout?.visibility = View.GONE
                        confirmLayout?.alpha = 1f
                    }
                } else if (result != null && result.message != null && result.message == "user not found") {
                    AlertDialogs.showTitledMessageDialog(context, R.string.not_zangi_number_title, R.string.not_zangi_number_text, true)
                    progressLayout?.visibility = View.GONE
                    confirmLayout?.alpha = 1f
                } else {
                    AlertDialogs.showTitledMessageDialog(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                    progressLayout?.visibility = View.GONE
                    confirmLayout?.alpha = 1f
                }
            }
        }.execute()
    }

    /**
     * Builds an outgoing single-chat message to the recipient. Its text is the amount, number and
     * currency joined by spaces, for example "12.50 <number> USD", and its msgInfo is "12.50 USD".
     * After sending, it opens the conversation with that number and closes the hosting activity.
     */
    private fun sendMessageToContact(selectedNumber: String) {
        AppLogger.logInfo(TAG, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        val message = ZangiMessage()
        // The chat address is the plain number, as the conversation opened below and the app's other sends use.
        val jid = selectedNumber
        message.to = jid
        message.chat = jid
        message.from = getUsername()
        message.msg = amount + " " + selectedNumber + " " + openInviteContacts()
        message.isIncoming = false
        message.isGroup = false
        // The balance type marks this as a transfer notice.
        message.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_BALANCE)
        message.setType(ZangiMessage.MessageBaseType.SINGLE_CHAT)
        message.msgInfo = amount + " " + openInviteContacts()
        val currentTimeMillis = System.currentTimeMillis()
        message.time = currentTimeMillis
        // The id reuses the same millisecond timestamp as the message time, with msgId in front.
        message.msgId = "msgId" + currentTimeMillis.toString()
        // Stored locally (marked to be encrypted) so it shows in the conversation that opens next, then sent.
        getMessageService().encryptMessage(message, CryptType.NEED_TO_ENCRYPT)
        getMessageService().sendMessage(message)
        startConversation(selectedNumber, selectedNumber, null, false)
        activity?.finish()
    }

    // Normalizes the decimal separator of the amount to a dot.
    fun onSelectionCleared(): String? {
        // Writes the result back into the field, which is why sendMessageToContact later sees the
        // dot form. For example, "12,50" becomes "12.50", and a null amount stays null.
        amount = amount?.replace(",", ".")
        return amount
    }

    // Expects the amount and the currency separated by a space.
    fun setAmountAndCurrency(amountForTransfer: String) {
        // dropLastWhile removes trailing empty pieces, so "12,50 USD " still gives amount "12,50"
        // and currency "USD". Input without a space yields one piece, and reading the second piece
        // then throws.
        val strings = amountForTransfer.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        amount = strings[0]
        currency = strings[1]
    }

    /**
     * Returns the currency parsed in setAmountAndCurrency, or null before that call.
     */
    fun openInviteContacts() = currency

    /**
     * Returns the screen manager given to setScreenManager, or null if none was given.
     */
    fun openVideoCapture() = screenManager

    fun setScreenManager(screenManager: TransferScreenManager) {
        this.screenManager = screenManager
    }

    fun setContact(zangiContact: ZangiContact) {
        contact = zangiContact
    }

    /**
     * Returns the number given to setSelectedNumber; both the transfer call and the chat message
     * use it.
     */
    fun openPhotoCapture() = selectedNumber

    fun setSelectedNumber(selectedNumber: String) {
        this.selectedNumber = selectedNumber
    }

    fun setMobileType(label: String) {
        this.mobileType = label
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Messages are stored and sent through the service that the base class's getMediaService
     * returns.
     */
    private fun getMessageService() = getMediaService()
}
