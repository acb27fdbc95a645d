/*
 * Shows a contact's phone numbers or emails as RecyclerView rows, each with a checkbox, and
 * records the checked entries in checkedMap. Every row view is built in code by createItemLayout,
 * which gives each child a fixed id from NumberViewHolder's companion; onBindViewHolder then finds
 * those children by the same ids and fills them. The constructor marks every given entry checked.
 * After that, ticking a box puts its entry back into the map and clearing it removes the entry.
 * For non-email entries, the text that bind works out is written back into fullNumber.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.PhoneNumberHelper
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundDrawable

import java.util.ArrayList
import java.util.HashMap

/**
 * checkboxAtEnd only picks whether the text column gets a LEFT_OF or a RIGHT_OF rule against the
 * checkbox; the checkbox itself is always aligned to the parent's start.
 */
class NumberListAdapter(
    private val context: Context?,
    numbers: ArrayList<ZangiNumber>?,
    private val checkboxAtEnd: Boolean
) :
    RecyclerView.Adapter<NumberListAdapter.NumberViewHolder>() {

    /**
     * The init block replaces this empty list with the constructor argument itself, not a copy, so
     * it is null when null is passed and getItemCount then returns 0.
     */
    var numbers: ArrayList<ZangiNumber>? = ArrayList()
        private set
    /**
     * Holds true for each checked entry; unchecked entries are removed rather than stored as
     * false. Because it is a HashMap, lookups rely on ZangiNumber's equals and hashCode.
     */
    val checkedMap: HashMap<ZangiNumber, Boolean>? = HashMap()
    /**
     * These four fields point at the views of the most recently built row only; onBindViewHolder
     * uses its own local lookups instead.
     */
    private var checkBox: AppCompatCheckBox? = null
    private var labelView: TextView? = null
    private var numberView: TextView? = null
    private var zangiIcon: TextView? = null

    init {
        this.numbers = numbers
        // every number starts out checked
        this.numbers?.forEach {
            checkedMap?.put(it, true)
        }
    }

    /**
     * The shown text is the email when one is present, else fullNumber, else number normalized
     * with a looked-up country code. For example, an empty email and a fullNumber of "+15550100"
     * show "+15550100".
     */
    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        var number = numbers?.get(position)
        val fullNumber = if (TextUtils.isEmpty(number?.email)) {
            if (!TextUtils.isEmpty(number?.fullNumber)) {
                number?.fullNumber
            } else {
                // Reached only when both email and fullNumber are empty, so the raw number is
                // normalized on the fly.
                val countryCode = PhoneNumberHelper.getInstance().getCountryCode(number?.number)
                PhoneUtils.normalizePhoneNumber(number?.number, countryCode, false)
            }
        } else {
            number?.email
        }

        // checkBox, numberView, labelView and zangiIcon are this holder's own row views, looked up
        // by the ids createItemLayout assigns.
        val checkBox = holder.itemView.findViewById<AppCompatCheckBox>(NumberViewHolder.getCheckboxId())
        val numberView = holder.itemView.findViewById<TextView>(NumberViewHolder.getContactNumberId())
        val labelView = holder.itemView.findViewById<TextView>(NumberViewHolder.getContactNumberTypeId())
        val zangiIcon = holder.itemView.findViewById<TextView>(NumberViewHolder.getIconId())
        checkBox?.visibility = View.GONE
        zangiIcon?.visibility = View.GONE

        // Caches the computed text in fullNumber so later binds take the fullNumber branch. The
        // null check differs from isEmpty above: an entry whose email is "" is displayed by number
        // but is never cached.
        if (number?.email == null) {
            if (numbers?.get(position)?.fullNumber == null) {
                numbers?.get(position)?.fullNumber = fullNumber
            }
        }

        // fullNumber is null only when the chosen source yields null; the fallback shows the raw
        // number and leaves the icon hidden.
        if (fullNumber != null) {
            numberView?.text = fullNumber
            // The icon is hidden at the start of each bind and shown here only for Zangi numbers.
            if (number != null && number.isZangi) {
                zangiIcon?.visibility = View.VISIBLE
            }
            labelView?.text = MediaUtils.getPhoneTypeLabel(number?.label, context)
            checkBox?.visibility = View.VISIBLE
        } else {
            numberView?.text = number?.number
            labelView?.text = MediaUtils.getPhoneTypeLabel(number?.label, context)
            checkBox?.visibility = View.VISIBLE
        }

        // The old listener is cleared first because a recycled holder still carries a listener
        // bound to another position; setting isChecked with it attached would rewrite that
        // position's map entry.
        checkBox?.setOnCheckedChangeListener(null)
        // A null entry or one missing from the map shows as unchecked.
        checkBox?.isChecked = number != null && checkedMap?.get(number) == true

        // The listener captures position as it was at bind time and uses that index into numbers
        // when the box changes.
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkedMap?.put(numbers?.get(position)!!, isChecked)
            } else {
                checkedMap?.remove(numbers?.get(position))
            }
        }
    }

    /**
     * Rows are built in code rather than inflated, so parent and viewType are unused.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        return NumberViewHolder(createItemLayout())
    }

    override fun getItemCount(): Int {
        return numbers?.size ?: 0
    }

    /**
     * The init block requires every id below to be present, so itemView must come from
     * createItemLayout.
     */
    class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkBox: CheckBox
        private val numberView: TextView
        private val icon: TextView
        private val container: RelativeLayout

        private val numberTypeView: TextView

        init {

            checkBox = itemView.findViewById<CheckBox>(CHECKBOX_ID)!!
            icon = itemView.findViewById<TextView>(ICON_ID)!!
            numberTypeView = itemView.findViewById<TextView>(CONTACT_NUMBER_TYPE_ID)!!
            numberView = itemView.findViewById<TextView>(CONTACT_NUMBER_ID)!!
            container = itemView.findViewById<RelativeLayout>(CONTAINER)!!
        }

        companion object {
            /**
             * These ids only have to be distinct within one row, since findViewById searches the
             * row's own descendants.
             */
            private var CHECKBOX_ID: Int = 1
            private var CONTACT_NUMBER_ID: Int = 2
            private var CONTACT_NUMBER_TYPE_ID: Int = 3
            private var ICON_ID: Int = 4
            private var CONTAINER: Int = 5

            fun getCheckboxId(): Int = CHECKBOX_ID

            fun getContactNumberId(): Int = CONTACT_NUMBER_ID

            fun getContactNumberTypeId(): Int = CONTACT_NUMBER_TYPE_ID

            fun getIconId(): Int = ICON_ID

            fun getContainerId(): Int = CONTAINER
        }
    }

    /**
     * Builds one 60dp row: a checkbox centered and aligned to start, plus a vertical column
     * holding the number text above a label row that holds the type label and the icon.
     */
    private fun createItemLayout(): RelativeLayout {
        val container = RelativeLayout(context)
        container.id = NumberViewHolder.getContainerId()

        val containerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(60))
        // These margins are raw pixels, while the height above is converted from dp.
        containerParams.setMargins(40, 9, 0, 0)
        container.layoutParams = containerParams

        // The checkbox is assigned to the field before tintCheckBox runs, because tintCheckBox
        // reads that field.
        checkBox = AppCompatCheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
        checkBox?.id = NumberViewHolder.getCheckboxId()

        val checkBoxParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        checkBoxParam.addRule(RelativeLayout.CENTER_IN_PARENT)

        // START rules and marginStart exist only from API 17 onward; older versions fall back to
        // LEFT rules and leftMargin.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxParam.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            checkBoxParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }


        checkBox?.layoutParams = checkBoxParam
        // This initial state is overwritten by onBindViewHolder from checkedMap.
        checkBox?.isChecked = true
        checkBox?.isClickable = true
        checkBox?.isFocusable = false
        checkBox?.isFocusableInTouchMode = false
        tintCheckBox()
        container.addView(checkBox)

        val linearLayout = LinearLayout(context)
        val linearLayoutParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)


        if (checkboxAtEnd) {
            linearLayoutParam.addRule(RelativeLayout.LEFT_OF, NumberViewHolder.getCheckboxId())
        } else {
            linearLayoutParam.addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.getCheckboxId())
        }
        linearLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            linearLayoutParam.marginStart = DensityUtils.dpToPx(20)
        } else {
            linearLayoutParam.leftMargin = DensityUtils.dpToPx(20)
        }


        linearLayout.layoutParams = linearLayoutParam
        linearLayout.orientation = LinearLayout.VERTICAL

        numberView = TextView(context)
        numberView?.id = NumberViewHolder.getContactNumberId()

        val numberViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        numberView?.layoutParams = numberViewParams
        numberView?.setTextColor(ContextCompat.getColor(
                context!!,
                R.color.color_black
        ))
        numberView?.textSize = 16f
        numberView?.setPadding(0, 5, 5, 5)

        linearLayout.addView(numberView)

        val labelContainer = RelativeLayout(context)
        labelContainer.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        labelView = TextView(context)
        labelView?.id = NumberViewHolder.getContactNumberTypeId()
        val numberTypeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        labelView?.layoutParams = numberTypeParams
        labelView?.setTextColor(ContextCompat.getColor(
                context!!,
                R.color.contact_info_call_button_grey_color
        ))
        labelView?.textSize = 13f
        labelView?.setPadding(0, 5, 5, 5)

        labelContainer.addView(labelView)

        zangiIcon = TextView(context)
        zangiIcon?.id = NumberViewHolder.getIconId()
        // The icon is 14dp tall and placed after the label by the label's id. This works because
        // both views share labelContainer, and RelativeLayout rules resolve only among siblings.
        val iconParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(14))
        iconParam.addRule(RelativeLayout.CENTER_IN_PARENT)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconParam.addRule(RelativeLayout.END_OF, NumberViewHolder.getContactNumberTypeId())
        } else {
            iconParam.addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.getContactNumberTypeId())
        }

        // Raw pixels, unlike the dp-converted padding on the next line.
        iconParam.leftMargin = 20

        zangiIcon?.layoutParams = iconParam
        zangiIcon?.setPadding(DensityUtils.dpToPx(10), 0, DensityUtils.dpToPx(10), 0)
        zangiIcon?.backgroundDrawable = context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        zangiIcon?.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiIcon?.includeFontPadding = false
        zangiIcon?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white));
        zangiIcon?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        // Starts hidden; onBindViewHolder shows it only for entries whose isZangi is true.
        zangiIcon?.visibility = View.GONE
        zangiIcon?.text = context?.getString(R.string.titel_zangi_lowCase)

        labelContainer.addView(zangiIcon)

        linearLayout.addView(labelContainer)

        container.addView(linearLayout)

        return container
    }


    /**
     * Both states get app_main_color, so the tint stays the same whether the box is checked or
     * not. The empty state array matches every state and must stay last, since ColorStateList uses
     * the first spec that matches.
     */
    fun tintCheckBox() {
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())

        //set Color code here based on checkbox status.

        val colors = intArrayOf(
                (ContextCompat.getColor(
                        context!!,
                        R.color.app_main_color
                )), (ContextCompat.getColor(
                context!!,
                R.color.app_main_color
        )))
        CompoundButtonCompat.setButtonTintList(checkBox!!, ColorStateList(states, colors))
    }
}
