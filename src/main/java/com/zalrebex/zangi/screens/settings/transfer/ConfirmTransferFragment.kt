/*
 * Shows a read-only confirmation screen for a balance transfer. newInstance packs the recipient
 * name, amount, number, number label, position and currency code into the fragment's arguments.
 * onCreate unpacks them into fields, and onCreateView fills the inflated layout from those fields.
 * This order holds because the fragment lifecycle runs onCreate before onCreateView. The screen
 * also turns on its own options menu, and onSelectionCleared exposes the progress overlay to other
 * code.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.AvatarLoader
import com.zalrebex.zangi.utils.MediaUtils
import com.pcglobalco.bingotelapp.R
import java.util.Locale

class ConfirmTransferFragment : BaseScreenFragment() {

    private var displayName: String? = null
    private var amount: String? = null
    private var number: String? = null
    private var numberLabel: String? = null
    private var position: Int = -1
    private var currencyCode: String = ""

    private var confirmMenuItem: MenuItem? = null
    var progressLayout: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The keys must match the ones newInstance writes. A missing string becomes an empty one
        // and a missing position becomes -1. With no arguments at all, every string field stays
        // null.
        arguments?.let {
            displayName = it.getString("name", "")
            amount = it.getString("amount", "")
            number = it.getString("number", "")
            numberLabel = it.getString("numberLabel", "")
            position = it.getInt("position", -1)
            currencyCode = it.getString("currencyCode", "")
        }
    }


    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.confirm_transfer, container, false)

        val amountText: TextView = view.findViewById(R.id.amount_text)!!
        val avatar: ImageView = view.findViewById(R.id.avatar)!!
        val displayNameView: TextView = view.findViewById(R.id.display_name)!!
        val amountInfoView: TextView = view.findViewById(R.id.tv_amount_info)!!
        val numberView: TextView = view.findViewById(R.id.tv_number)!!
        progressLayout = view.findViewById<RelativeLayout>(R.id.progress_bar)

        // Joins the readable phone-type label and the raw number with a single space.
        numberView.text = MediaUtils.getPhoneTypeLabel(numberLabel, context) + " " + number
        val string = Locale.getDefault()
        // Puts the currency code into the amount_to_transfer_text format using the device locale;
        // the amount itself goes into its own view on the next line.
        amountInfoView.text = String.format(string, getString(R.string.amount_to_transfer_text), currencyCode)
        amountText.text = amount
        displayNameView.text = displayName
        // The avatar is looked up by the number, and chat_default_avatar is the placeholder.
        AvatarLoader.loadAvatar(context, avatar, number, null, false, R.drawable.chat_default_avatar, null)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item already in the menu before inflating this screen's menu, so only this
        // screen's items show.
        menu?.clear()
        inflater?.inflate(R.menu.confirm_transfer, menu)
        confirmMenuItem = menu?.findItem(R.id.confirm)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns the progress overlay found in onCreateView, which stays null until the view has been
     * created.
     */
    fun onSelectionCleared() = progressLayout

    companion object {
        /**
         * Stores the values as arguments in a Bundle so that they are still there when the system
         * re-creates the fragment.
         */
        fun newInstance(name: String, amount: String, number: String, numberLabel: String, position: Int, currencyCode: String): ConfirmTransferFragment {
            val fragment = ConfirmTransferFragment()
            val bundle = Bundle()
            bundle.putString("name", name)
            bundle.putString("amount", amount)
            bundle.putString("number", number)
            bundle.putString("numberLabel", numberLabel)
            bundle.putInt("position", position)
            bundle.putString("currencyCode", currencyCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}
