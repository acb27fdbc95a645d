/*
 * Runs a credit transfer as three steps inside one activity. The amount and confirmation steps are
 * fragments swapped into the main container, while the recipient step is a separate activity
 * started with the amount and currency as extras. Each fragment gets this activity as its screen
 * manager and moves the flow on by calling show. When the activity is recreated, the framework
 * restores the shown fragment as a new instance, so onCreate hands it the manager again.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import com.pcglobalco.bingotelapp.R

/**
 * Hosts the credit-transfer steps: the amount (BalanceTransferFragment), the recipient (the contact
 * list of ForwardMessageActivity in transfer mode) and the confirmation (TransferConfirmFragment).
 */
class BalanceTransferActivity : AppModeNotifierActivity(), TransferScreenManager {

    enum class ScreenType {
        BALANCE_TRANSFER, CONTACT_LIST, CONFIRM
    }

    /**
     * Kept so the recipient step can read the currency code. After recreation it is set only if
     * the amount fragment is the one in the container; otherwise it stays null and the currency
     * extra is null.
     */
    private var balanceFragment: BalanceTransferFragment? = null
    private var canGoBalanceTransfer = false
    private var canGoContactList = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only a fresh start adds the amount step. After recreation the fragment manager has
        // already put the restored fragment back, so adding it here would stack a second one.
        if (savedInstanceState == null) {
            show(ScreenType.BALANCE_TRANSFER, null, null, null, null)
        } else {
            when (val current = supportFragmentManager.findFragmentById(R.id.main_layout_general)) {
                is BalanceTransferFragment -> {
                    current.setScreenManager(this)
                    balanceFragment = current
                }
                is TransferConfirmFragment -> current.setScreenManager(this)
            }
        }
    }

    override fun setCanGoBalanceTransfer(canGo: Boolean) {
        canGoBalanceTransfer = canGo
    }

    override fun setCamGoContactList(camGo: Boolean) {
        canGoContactList = camGo
    }

    /** For CONTACT_LIST firstName is the amount; for CONFIRM it is the amount and currency ("5.00 USD"). */
    override fun show(screenType: ScreenType, firstName: String?, contact: ZangiContact?, selectedNumber: String?, mobileType: String?) {
        when (screenType) {
            ScreenType.BALANCE_TRANSFER -> {
                val fragment = BalanceTransferFragment()
                fragment.setScreenManager(this)
                balanceFragment = fragment
                // Kept off the back stack because it is the first step, so back from here closes
                // the activity.
                replace(fragment, false)
            }
            ScreenType.CONTACT_LIST -> {
                val intent = Intent(this, ForwardMessageActivity::class.java)
                intent.putExtra("TYP", 1)
                intent.putExtra("balanceForTransfer", firstName)
                intent.putExtra("currencyCode", balanceFragment?.getCurrencyCode())
                startActivity(intent)
            }
            ScreenType.CONFIRM -> {
                val fragment = TransferConfirmFragment()
                fragment.setScreenManager(this)
                // A null amount or number becomes an empty string. A null contact or mobile type
                // is not passed at all, so the fragment keeps its own value.
                fragment.setAmountAndCurrency(firstName ?: "")
                contact?.let { fragment.setContact(it) }
                fragment.setSelectedNumber(selectedNumber ?: "")
                mobileType?.let { fragment.setMobileType(it) }
                // Added to the back stack, so back or the Up arrow from confirmation pops to the
                // amount step instead of closing the activity.
                replace(fragment, true)
            }
        }
    }

    private fun replace(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
