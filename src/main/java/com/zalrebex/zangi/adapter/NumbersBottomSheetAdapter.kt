package com.zalrebex.zangi.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.zangi.addcontact.ContactLabels
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.pcglobalco.bingotelapp.R

/**
 * The numbers of one contact in the contact action sheet, one row each (label and number or
 * e-mail). showAll false keeps only the app users' numbers; callOut drops e-mail entries, which
 * can't be dialled.
 */
class NumbersBottomSheetAdapter(
    context: Context?,
    contact: ZangiContact?,
    type: NumberType,
    showAll: Boolean,
    callOut: Boolean
) : BaseAdapter() {

    enum class NumberType { ALL }

    private val inflater = LayoutInflater.from(context)

    /**
     * Filtered once at construction, so later changes to the contact are not seen. A null contact
     * gives no rows. showAll false keeps only app users' numbers, and callOut drops any entry that
     * has an e-mail.
     */
    val zangiNumbers: List<ZangiNumber> = (contact?.numbers ?: emptyList<ZangiNumber>())
            .filter { (showAll || it.isZangi) && !(callOut && !TextUtils.isEmpty(it.email)) }

    override fun getCount(): Int = zangiNumbers.size

    override fun getItem(position: Int): Any = zangiNumbers[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.bottom_sheet_list_item, parent, false)
        val number = zangiNumbers[position]
        // An entry's e-mail, when set, is shown instead of its number. A null value shows as empty
        // text after the label.
        val shown = if (TextUtils.isEmpty(number.email)) number.number else number.email
        view.findViewById<TextView>(R.id.sheet_item_text)?.text =
                ContactLabels.getLabelText(number.label, view.context) + "  " + (shown ?: "")
        return view
    }
}
