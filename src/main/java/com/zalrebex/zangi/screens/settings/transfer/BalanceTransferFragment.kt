/*
 * Lets the user pick a transfer amount no larger than their loaded balance, using either a seek
 * bar or a decimal text field, and enables the next menu item only when the amount is positive.
 * Each onResume fetches the balance on a background thread, stores it in maxBalance and
 * balanceResult, and posts the view updates back to the UI thread. The text watcher and the seek
 * bar listener update each other. Each one detaches the other while it writes, so a change does
 * not echo back. Tapping next checks connectivity and the loaded balance, then passes the amount
 * as a string to the screen manager's contact-list step.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.appcompat.app.AppCompatActivity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.ZangiUserBalance
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DecimalInputFilter
import com.pcglobalco.bingotelapp.R

import java.util.Locale

class BalanceTransferFragment : BaseScreenFragment() {

    private var balanceView: TextView? = null
    private var balanceLoader: ProgressBar? = null
    private var balanceResult: ServiceResult<ZangiUserBalance>? = null
    private var amountText: TextView? = null
    private var seekBar: SeekBar? = null
    private var amountEditText: EditText? = null
    private var balanceText: String? = null
    private var screenManager: TransferScreenManager? = null
    /**
     * Stays 0.0 until a load succeeds, and both the seek-bar mapping and the over-limit checks
     * read it.
     */
    private var maxBalance: Double = 0.0
    private var nextMenuItem: MenuItem? = null
    private var amountValue: Double? = null
    private var transferAmount: String? = null
    private val tag = BalanceTransferFragment::class.java!!.canonicalName
    private var currencyCode: String? = null
    private var cachedViews: HashMap<*, *>? = null
    private lateinit var mView: View
    /**
     * Variable b holds the text before the edit and c the field length after it. If the new value
     * is above maxBalance, the field is reset to b and the cursor is set to c.
     */
    private val amountWatcher = object : TextWatcher {

        private var c: Int = 0
        private var b: String = ""
        private var d: String = ""

        // The seek listener is removed so that the setProgress call in onTextChanged does not
        // write a formatted amount back into the field while the user is typing.
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            b = amountEditText?.text.toString()
            seekBar?.setOnSeekBarChangeListener(null)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            c = amountEditText?.length() ?: 0
            // For example, with maxBalance 50 the text "12.7" is truncated to 12, giving 1200 / 50
            // = 24.
            seekBar?.setProgress(calculateSeekProgress())
        }

        override fun afterTextChanged(editable: Editable?) {
            if (amountEditText?.text?.length == 0) {
                openVideoCapture()?.setVisible(false)
            }
            d = editable.toString()
            if (editable == null && (editable as String?).equals("")) {
                openVideoCapture()?.setVisible(false)
            } else {
                // Text such as "5" parses both as a double and as an int, so this block and the
                // integer block below both run on it; "5.5" only reaches this one.
                if (isDouble(d)) {
                    if (d.toDouble() > maxBalance) {
                        showToastRes(R.string.import_amount_is_much_text)
                        amountEditText?.setText(b)
                        amountEditText?.setSelection(c)
                    } else if (d.toDouble() == 0.toDouble()) {
                        openVideoCapture()?.setVisible(false)
                    } else if (d.toDouble() > 0.toDouble()) {
                        openVideoCapture()?.setVisible(true)
                    }
                }
                if (isInteger(d)) {
                    if (d.toInt() > maxBalance) {
                        showToastRes(R.string.import_amount_is_much_text)
                        amountEditText?.setText(b)
                        amountEditText?.setSelection(c)
                    } else if (d.toInt() == 0) {
                        openVideoCapture()?.setVisible(false)
                    } else if (d.toInt() > 0) {
                        openVideoCapture()?.setVisible(true)
                    }
                }
            }
            // The seek listener is attached again only here, after all the checks on the new text
            // are done.
            seekBar?.setOnSeekBarChangeListener(openInviteContacts())
        }
    }

    /**
     * Maps the bar position to an amount and writes it as two decimals. Any comma is replaced with
     * a dot, because String.format uses the default locale. For example, maxBalance 80 at progress
     * 25 gives 20.0, which is written as "20.00".
     */
    private var seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        private var b: String = ""
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val amount = calculateAmount(progress)
            b = String.format("%.2f", amount)
            b = b.replace(",", ".")
            // The watcher is removed around setText, so its limit checks and its setProgress call
            // do not run on text the bar itself produced.
            amountEditText?.removeTextChangedListener(amountWatcher)
            amountEditText?.setText(b)
            amountEditText?.addTextChangedListener(amountWatcher)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        // On release, the next item is shown only if the last formatted amount is above zero, and
        // the cursor moves to the end of the text.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (b.length > 0) {
                openVideoCapture()?.setVisible(b.toDouble() > 0)
            }
            amountEditText?.setSelection(amountEditText?.text?.length ?: 0)
        }
    }
    fun getCurrencyCode(): String? {
        return currencyCode
    }
    fun setCurrencyCode(currencyCode: String?) {
        this.currencyCode = currencyCode
    }

    init {
        setCurrentScreen(ScreenId.BALANCE_TRANSFER)
    }

    /**
     * Any exception, including the one from s!! on null, makes this return false.
     */
    private fun isDouble(s: String?): Boolean {
        return try {
            s!!.toDouble()
            true
        } catch (e: java.lang.Exception) {
            false
        }
    }

    /**
     * Returns false on null as well as on any text that is not a plain integer.
     */
    private fun isInteger(s: String?): Boolean {
        return try {
            s!!.toInt()
            true
        } catch (e: java.lang.Exception) {
            false
        }
    }

    /**
     * amountValue is set only by getAmountValue, so a view created again after the next button was
     * pressed starts with that amount. The filter is set before the text is restored. The watcher
     * is added only after the text is set, so restoring does not run its checks.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        mView = inflater.inflate(R.layout.balance_transfer_layout, container, false)
        (activity as AppCompatActivity).supportActionBar?.setTitle(getString(R.string.balance_tranfer_fragment_title))
        balanceView = mView.findViewById(R.id.balance)
        balanceLoader = mView.findViewById(R.id.balance_loader)
        amountText = mView.findViewById(R.id.amount_text)
        seekBar = mView.findViewById(R.id.seek_bar)
        amountEditText = mView.findViewById(R.id.amount_count_edit_text)
        amountEditText?.filters = arrayOf<InputFilter>(DecimalInputFilter())
        if (amountValue != null) {
            amountEditText?.setText(amountValue.toString())
        }
        amountEditText?.addTextChangedListener(amountWatcher)
        amountEditText?.setSelection(amountEditText?.text?.length ?: 0)
        seekBar?.setOnSeekBarChangeListener(seekBarListener)
        setupTouchListeners(mView)
        openPhotoCapture()?.setCamGoContactList(false)
        openPhotoCapture()?.setCanGoBalanceTransfer(false)
        return mView
    }

    /**
     * Recursively gives every view except EditText a touch listener that hides the keyboard. The
     * listener returns false, so the touch is still handled by the view as normal.
     */
    fun setupTouchListeners(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideKeyboard(mView)
                    return false
                }
            })
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupTouchListeners(innerView)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The balance is fetched again every time the screen resumes.
        loadBalance()
    }
    /**
     * For example, maxBalance 40 at progress 30 gives 12.0.
     */
    private fun calculateAmount(progress: Int): Double {
        return maxBalance * progress / 100.0
    }
    // The entered amount is truncated to a whole number before it is turned into a percentage
    private fun calculateSeekProgress(): Int {
        var d: Int = 0
        val string = amountEditText?.text.toString()
        if (isDouble(string)) {
            d = string.toDouble().toInt()
        } else if (isInteger(string)) {
            d = string.toInt()
        }
        // When maxBalance is still 0.0, a zero amount gives NaN, which converts to 0. A positive
        // amount gives Infinity, which converts to Int.MAX_VALUE.
        val percent = (d * 100).toDouble() / maxBalance
        return percent.toInt()
    }
    private fun loadBalance() {
        // Clearing the result first means a tap on next shows not_connected until the new load
        // finishes.
        balanceResult = null
        Thread(BalanceLoader()).start()
    }
    fun openInviteContacts(): SeekBar.OnSeekBarChangeListener? {
        return seekBarListener
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_fragment_menu, menu)
        nextMenuItem = menu.findItem(R.id.next_button)
    }
    private fun getAmountValue(): Double {
        // Gives 0.0 when the field is empty or not a number.
        amountValue = amountEditText?.text.toString().toDoubleOrNull()
        return amountValue ?: 0.0
    }
    fun openVideoCapture(): MenuItem? {
        return nextMenuItem
    }
    /**
     * When offline, or when the registration service is not connected, this shows
     * iab_no_connection. With no loaded balance body it shows not_connected. An amount in the
     * range (0, maxBalance] opens the contact list. An amount of zero or less shows
     * no_transfer_count, and an amount above maxBalance shows nothing. The superclass result is
     * returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next_button -> {
                val mNetworkService = Engine.getInstance().networkService
                if (mNetworkService.isOnline()) {
                    val registrationService = BaseScreenFragment.getRegistrationService()
                    if (registrationService!!.isConnected) {
                        if (balanceResult?.body != null) {
                            if (getAmountValue() > 0 && getAmountValue() <= maxBalance) {
                                hideKeyboard(view)
                                transferAmount = getAmountValue().toString()
                                openPhotoCapture()?.show(BalanceTransferActivity.ScreenType.CONTACT_LIST, transferAmount, null, null, "")
                            } else if (getAmountValue() <= 0) {
                                showToastRes(R.string.no_transfer_count)
                            }
                        } else {
                            showToastRes(R.string.not_connected)
                        }
                    } else {
                        showToastRes(R.string.iab_no_connection)
                    }
                } else {
                    showToastRes(R.string.iab_no_connection)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    fun openPhotoCapture(): TransferScreenManager? {
        return screenManager
    }
    fun setScreenManager(screenManager: TransferScreenManager) {
        this.screenManager = screenManager
    }
    /**
     * Runs on a plain thread started by loadBalance. An exception is only logged, which leaves
     * result null, so balanceText is cleared and no UI update is posted.
     */
    private inner class BalanceLoader : Runnable {
        override fun run() {
            var result: ServiceResult<ZangiUserBalance>? = null
            try {
                result = ZangiHttpService.getInstance().getUserBalance(true)
                balanceResult = result
            } catch (e: java.lang.Exception) {
                AppLogger.logError(tag, "Error" + e.message)
            }
            if (result == null) {
                balanceText = null
            } else if (result?.isOk == true && result?.body?.balance != null) {
                setCurrencyCode(result?.getBody()?.getCurrencyCode())
                maxBalance = result?.getBody()?.getBalance()!!.toDouble()
                // The currency code is saved to preferences only when no value is stored yet, so
                // later loads do not replace it.
                val str = BaseScreenFragment.getContactManager().getPreference(AppConstants.CURRENCY_CODE_VALUE, "")
                if (str.isEmpty()) {
                    BaseScreenFragment.getContactManager().setPreference(AppConstants.CURRENCY_CODE_VALUE, result?.getBody()?.getCurrencyCode())
                }
                // For example, a balance of 12.5 becomes "12.50" followed by a space and the
                // currency code. The decimal separator follows the default locale.
                balanceText = String.format(
                    Locale.getDefault(),
                    "%.2f %s",
                    maxBalance,
                    result?.getBody()?.getCurrencyCode()
                )
                // If the fragment is detached, activity is null and no update is posted.
                val activity = activity
                activity?.runOnUiThread(BalanceSuccessUpdater(activity, this@BalanceLoader))
            } else {
                balanceText = null
                val activity = activity
                activity?.runOnUiThread(BalanceErrorUpdater(activity, this@BalanceLoader))
            }
        }
        /**
         * Runs on the UI thread. It shows the formatted balance, hides the spinner and fills the
         * amount label with the currency code.
         */
        private inner class BalanceSuccessUpdater internal constructor(
            private val activity: FragmentActivity,
            private val b: BalanceLoader
        ) : Runnable {
            override fun run() {
                balanceView?.text = balanceText
                balanceLoader?.visibility = View.GONE
                amountText?.text = java.lang.String.format(Locale.getDefault(), activity.getString(R.string.amount_to_transfer_text), balanceResult?.body?.currencyCode)
            }
        }
        /**
         * Leaves the spinner visible and clears the field. Clearing the field goes through the
         * text watcher, which hides the next item for empty text.
         */
        private inner class BalanceErrorUpdater internal constructor(
            private val activity: FragmentActivity,
            private val b: BalanceLoader
        ) : Runnable {
            override fun run() {
                balanceLoader?.visibility = View.VISIBLE
                amountText?.text = activity.getString(R.string.amount_to_transfer_text)
                amountEditText?.setText("")
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }
    fun clearCachedViews() {
        cachedViews?.clear()
    }
}
