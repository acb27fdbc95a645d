/*
 * Shows contacts in a RecyclerView, builds each row in code, and narrows the list with a Filter.
 * setItems keeps the given list as the displayed list and copies it into filteredItems, the full
 * list that non-empty queries search. ContactFilter computes matches on Filter's worker thread,
 * and publishResults swaps the displayed list and redraws. Rows come from buildItemLayout using
 * fixed view IDs that ContactViewHolder looks up again, so the builders and the holder must agree
 * on them. onBindViewHolder styles rows and wires clicks one of two ways depending on
 * selectionMode, and reports clicks to the listener set with setOnItemClickListener.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.os.Build
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.AvatarImageView
import com.pcglobalco.bingotelapp.R

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * The constructor accepts a null context, but every row builder dereferences it with !!, so
 * creating a row without a context throws NullPointerException.
 */
class ContactsAdapter2(private val context: Context?) : RecyclerView.Adapter<ContactsAdapter2.ContactViewHolder>(),
        Filterable {

    private var selectionMode = false
    /**
     * The displayed list, read by binding and getItemCount. setItems stores the caller's list
     * object itself here, not a copy.
     */
    private var contactItems = mutableListOf<ContactItem>()
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Only setItems and the result of an empty query replace this list. A non-empty query never
     * does.
     */
    private val filteredItems = mutableListOf<ContactItem>()
    private val itemsLock = Object()
    /**
     * Reads and writes go through itemsLock, which also guards filteredItems, the full list that
     * the filter reads on Filter's worker thread.
     */
    private var contactListFiltered: List<ContactItem>
        get() = synchronized(itemsLock) { contactItems }
        set(list) {
            synchronized(itemsLock) { contactItems = list as MutableList<ContactItem> }
        }

    interface OnItemClickListener {
        /**
         * Receives the row's checkbox, the position captured when the row was bound, and the
         * contact.
         */
        fun onItemClick(holder: CheckBox, pos: Int, contact: ZangiContact)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * Call on the main thread, since it ends with notifyDataSetChanged.
     */
    fun setItems(list: List<ContactItem>) {
        contactListFiltered = list
        synchronized(itemsLock) { filteredItems.clear(); filteredItems.addAll(list) }
        notifyDataSetChanged()
    }

    /**
     * Does not redraw by itself. Rows already bound keep their old style until the adapter is
     * notified.
     */
    fun setSelectionMode(mode: Boolean) {
        selectionMode = mode
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder
            = ContactViewHolder(buildItemLayout())

    /**
     * Both branches read the item at position, set the name and checkbox state, and load the
     * avatar by extId. They differ in where the name comes from, whether the icon shows, and what
     * a click does.
     */
    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        if(selectionMode) {
            val click = contactListFiltered[position]
            val contact = click.contact
            // In selection mode the checkbox is hidden, but its checked state is still updated
            // below, and it is still passed to the listener.
            holder.checkBox.visibility = View.GONE
            val name = contact.displayName
            holder.contactNameView.text = name
            // Measuring with zero specs (UNSPECIFIED) gives the checkbox's natural width even
            // though it is GONE. The end padding is twice that width, so a 40px checkbox leaves
            // 80px free at the end of the name.
            holder.checkBox.measure(0, 0)
            holder.contactNameView.setPadding(0, 0, holder.checkBox.measuredWidth * 2, 0)
            holder.contactNameView.gravity = Gravity.CENTER_VERTICAL
            holder.checkBox.isChecked = contactListFiltered[position].isChecked
            if (contact.numbers != null && contact.numbers.isNotEmpty()) {
                val phone = contact.numbers[0].fullNumber
            }
            val cph = contact.extId
            holder.avatarView.loadAvatar(cph)
            // The icon is shown only in this branch, and only for contacts whose isZangi is true.
            if (contactListFiltered[position].contact.isZangi) {
                holder.iconView.visibility = View.VISIBLE
            } else {
                holder.iconView.visibility = View.GONE
            }
            // position is captured at bind time and used to index contactListFiltered at click
            // time. This depends on every list swap being followed by notifyDataSetChanged, as
            // setItems and publishResults do.
            holder.container.setOnClickListener() {
                if (itemClickListener != null) {
                    // Selection is updated twice, once with the list item and once with its
                    // contact, and only when a listener is set.
                    ContactManager.updateSelection(contactListFiltered[position])
                    ContactManager.updateSelection(contact)
                    itemClickListener?.onItemClick(holder.checkBox, position, contactListFiltered[position].contact)
                }
            }
        } else {
            var contactNumber: String? = null
            var isZangi = false
            // contactItems is the same list the contactListFiltered getter returns, read here
            // without the lock.
            val contact = contactItems[position].contact
            contactListFiltered[position].refresh()
            // Stores the bind position on the checkbox so code holding only the checkbox can find
            // the row.
            holder.checkBox.tag = position
            // Prefers name, then displayName, then first and last name joined by a space. For
            // example, name and displayName both null with first "Ann" and last "Lee" gives "Ann
            // Lee".
            val name = contact.name ?: (if (contact.displayName != null) contact.displayName else contact.firstName + " " + contact.lastName)
            holder.contactNameView.text = name
            holder.checkBox.isChecked = contactItems[position].isChecked
            val contactPhoto = contact.extId
            holder.avatarView.loadAvatar(contactPhoto)
            // Reads selectionMode when clicked, not when bound. Only if it is on at that moment
            // does the handler look up the engine's contact and update selection for both the item
            // and that contact. The listener is told either way, as long as one is set.
            holder.container.setOnClickListener() {
                if (itemClickListener != null) {
                    if (isZangi) {
                        if (selectionMode) {
                            if (Engine.getInstance().contactService.getContactById(contact.extId) != null) {
                                val mContact = Engine.getInstance().contactService.getContactById(contact.extId)
                                ContactManager.updateSelection(contactItems[position])
                                ContactManager.updateSelection(mContact)
                            }
                        }

                    } else {
                        if (selectionMode) {
                            if (Engine.getInstance().contactService.getContactByNumber(contactNumber) != null) {
                                val mContact = Engine.getInstance().contactService.getContactByNumber(contactNumber)
                                ContactManager.updateSelection(contactItems[position])
                                ContactManager.updateSelection(mContact)
                            }
                        }
                    }
                    itemClickListener?.onItemClick(holder.checkBox, position, contact)
                }
            }
        }
    }

    /**
     * Counts the displayed list, read through the lock.
     */
    override fun getItemCount(): Int {
        return contactListFiltered.size
    }

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            /**
             * These IDs are both the lookup keys for the holder and the anchors for RelativeLayout
             * rules in the builders, so they must stay distinct within a row.
             */
            var CONTAINER_ID = 1
                private set
            var AVATAR_ID = 2
                private set
            var CONTACT_NAME_ID = 3
                private set
            var CHECKBOX_ID = 5
                private set
            var ICON_ID = 6
                private set
        }

        /**
         * !! throws if the row was built without a view carrying this ID.
         */
        val container= itemView.findViewById<LinearLayout>(CONTAINER_ID)!!
        val avatarView = itemView.findViewById<AvatarImageView>(AVATAR_ID)!!
        val contactNameView= itemView.findViewById<TextView>(CONTACT_NAME_ID)!!
        val checkBox = itemView.findViewById<AppCompatCheckBox>(CHECKBOX_ID)!!
        val iconView = itemView.findViewById<TextView>(ICON_ID)!!
    }

    /**
     * An outer vertical LinearLayout, which is the click target, holds one RelativeLayout. That
     * RelativeLayout contains the avatar, the text column, the checkbox and the icon.
     */
    private fun buildItemLayout() = LinearLayout(context).apply {
        id = ContactViewHolder.CONTAINER_ID
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        // add child views
        buildAvatarContainer().apply {
            // The text column's rules point at the avatar and the checkbox by ID, so all of them
            // must be children of this same RelativeLayout.
            addView( buildTextContainer() )
            addView( buildCheckBox() )
            addView( buildIconView() )
        }.also { addView(it) }
    }

    private fun buildIconView() = TextView(context).apply {
        id = ContactViewHolder.ICON_ID
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            // From API 17 the END and START rules follow layout direction, so the icon moves to
            // the left in right-to-left locales. Older versions always use the right edge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        backgroundDrawable = this@ContactsAdapter2.context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        gravity = Gravity.CENTER
        setPadding(DensityUtils.toPx(10), 0, DensityUtils.toPx(10), DensityUtils.toPx(0))
        text = this@ContactsAdapter2.context!!.resources.getString(R.string.titel_zangi_lowCase)
        textColor = this@ContactsAdapter2.context!!.resources.getColor(R.color.color_white)
        textSize = 10F
        // Starts hidden. Only a selection-mode bind makes it visible.
        visibility = View.GONE
    }

    /**
     * Wrapping the context in a ContextThemeWrapper applies CheckBoxStyle to this checkbox only.
     */
    private fun buildCheckBox() = AppCompatCheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle)).apply {
        id = ContactViewHolder.CHECKBOX_ID
        layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }
        isChecked = true
        // The checkbox takes no clicks or focus, so a tap falls through to the container, whose
        // listener is set at bind time.
        isClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        visibility = View.VISIBLE
    }

    private fun buildTextContainer() = LinearLayout(context).apply {
        // Fills the row's height and sits between the avatar and the checkbox, so a long name
        // stops before the checkbox.
        layoutParams = RelativeLayout.LayoutParams(wrapContent, matchParent).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                addRule(RelativeLayout.END_OF, ContactViewHolder.AVATAR_ID)
            else addRule(RelativeLayout.RIGHT_OF, ContactViewHolder.AVATAR_ID)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                addRule(RelativeLayout.START_OF, ContactViewHolder.CHECKBOX_ID)
            else addRule(RelativeLayout.LEFT_OF, ContactViewHolder.CHECKBOX_ID)
            addRule(RelativeLayout.CENTER_VERTICAL)
            // A 5dp start gap from the avatar. marginStart follows layout direction from API 17,
            // and setMargins fixes it on the left before that.
            val leftMargin = DensityUtils.toPx(5)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                marginStart = leftMargin
            else setMargins(leftMargin, 0, 0, 0)
        }
        orientation = LinearLayout.VERTICAL
        TextView(this@ContactsAdapter2.context).apply {
            id = ContactViewHolder.CONTACT_NAME_ID
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
            textColor = this@ContactsAdapter2.context!!.resources.getColor(R.color.primary_text_color_in_settings_page)
            textSize = 16F
            // Long names stay on one line and end with an ellipsis.
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            addView(this)
        }
    }

    private fun buildAvatarContainer() = RelativeLayout(context).apply {
        layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        leftPadding = DensityUtils.toPx(4)
        rightPadding = DensityUtils.toPx(4)

        // The same dimension is used for top and bottom padding, which keeps the avatar vertically
        // centered in the row.
        topPadding = this@ContactsAdapter2.context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        bottomPadding = this@ContactsAdapter2.context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()

        AvatarImageView(this@ContactsAdapter2.context).apply {
            id = ContactViewHolder.AVATAR_ID
            // The avatar is square, using the SMALL avatar size for both sides.
            layoutParams = RelativeLayout.LayoutParams(
                    AvatarImageView.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL),
                    AvatarImageView.getAvatarSize(AvatarImageView.AvatarCache.AvatarSizeType.SMALL)
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                rightMargin = this@ContactsAdapter2.context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
            }
            isClickable = false
            isSaveEnabled = true
        }.also { addView(it) }
    }


    /**
     * Each call returns a new ContactFilter. All the state it relies on lives in the adapter.
     */
    override fun getFilter(): Filter = ContactFilter()

    inner class ContactFilter : Filter() {
        // An empty query rebuilds the list from every contact in the contact manager, with new
        // ContactItem wrappers. Any other query filters the full list kept in filteredItems, so
        // deleting characters restores matching contacts.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val charText = constraint.toString()
            val filterResults = FilterResults()
            val filteredList = mutableListOf<ContactItem>()
            if (charText == "") {
                // Every contact from the contact service gets a new ContactItem wrapper, so the
                // result does not reuse the adapter's existing items.
                val contacts = Engine.getInstance().contactService.allContacts
                for (contact in contacts) {
                    val filterContactItem = ContactItem()
                    filterContactItem.setContact(contact)
                    filteredList.add(filterContactItem)
                }
            } else {
                // Copying under the lock gives a snapshot, so a setItems call on the main thread
                // cannot change the list while this loop runs.
                val source = synchronized(itemsLock) { filteredItems.toList() }
                for (click in source) {
                    val contact = click.contact
                    if (contact != null) {
                        if (!TextUtils.isEmpty(contact.name)) {
                            // Name matching ignores case, so the query "an" matches "Anna".
                            if (contact.name.toLowerCase().contains(charText.toLowerCase())) {
                                filteredList.add(click)
                                continue
                            }
                        }
                        if (contact.numbers != null && contact.numbers.size > 0) {
                            for (phone in contact.numbers) {
                                // Numbers and emails are matched as case-sensitive substrings, so
                                // "555" matches "15551234". The break adds each contact at most
                                // once.
                                if ((phone.getNumber() != null && phone.getNumber().contains(charText)) || (phone.getEmail() != null && phone.getEmail().contains(charText))) {
                                    filteredList.add(click)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // The list is swapped in publishResults on the main thread.
            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults
        }

        // Swaps in the filtered list and redraws on the main thread.
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            val list = filterResults.values as MutableList<ContactItem>
            contactListFiltered = list
            // Only an empty query resets the full list, replacing it with the rebuilt one, so the
            // next non-empty query searches every contact from the contact service.
            if (constraint.toString() == "") synchronized(itemsLock) { filteredItems.clear(); filteredItems.addAll(list) }
            notifyDataSetChanged();
        }
    }
}
