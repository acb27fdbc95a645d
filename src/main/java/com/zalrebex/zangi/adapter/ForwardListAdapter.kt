/*
 * Drives a RecyclerView of forward targets (contacts, favorites, chats and a create-contact row)
 * and tracks which of them the user has picked. Each row is a ForwardListItem built from its
 * type's ordinal, and row clicks come back through onItemClick, which hands selectable rows to
 * updateSelection. Selection is kept per number: selectNumber and deselectNumber walk the whole
 * list, mark every row that owns the number, tick visible rows through the weakly held layout
 * manager, and keep selectedItems in step. Changes are reported to the weakly held
 * SelectionCallback, which, like layoutManager, does nothing until assigned.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.items.ForwardListItem
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.utils.AlertDialogs
import com.zalrebex.zangi.utils.ContactItem
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class ForwardListAdapter(private val context: Context, private var items: List<ContactItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ForwardListItem.OnItemClickListener {
    /**
     * Distinct rows currently selected, in the order they were first selected; a row is left out
     * if another selected row already holds one of its numbers (see addSelectedItem), and removed
     * once its last number is deselected.
     */
    val selectedItems = ArrayList<ContactItem>()

    /**
     * Held weakly so the adapter does not keep its owner alive; when unset or collected, selection
     * changes happen without any callback.
     */
    var listener: WeakReference<SelectionCallback>? = null

    /**
     * Used only to find on-screen rows and flip their check mark directly; rows not currently laid
     * out give null and are skipped.
     */
    var layoutManager: WeakReference<LinearLayoutManager>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ItemViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    @SuppressLint("SetTextI18n")
    fun bindItem(holder: ItemViewHolder, position: Int) {
        // The cast holds because createHolder always wraps a ForwardListItem.
        val view = holder.itemView as ForwardListItem
        view.configureItem(items[position], position)
    }

    fun setItems(dataSource: List<ContactItem>) {
        // Replaces the whole list and redraws every row; selectedItems is not cleared, so it may
        // still hold items from the previous list.
        this.items = dataSource
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // The enum ordinal is the view type, turned back into the enum by fromOrdinal in
        // createHolder.
        return item.type.ordinal
    }

    fun createHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // fromOrdinal must resolve every ordinal that getItemViewType returns, since the !! throws
        // otherwise. The row reports clicks back to this adapter through a weak delegate.
        val item = ForwardListItem(context, ContactItem.ForwardItemType.Companion.fromOrdinal(viewType)!!)
        item.delegate = WeakReference(this)
        return ItemViewHolder(item)
    }

    override fun onItemClick(position: Int, item: ForwardListItem) {
        when (item.type) {
            // Tapping the create-contact row selects nothing; it only tells the listener to clear
            // its selection.
            ContactItem.ForwardItemType.CREATE_CONTACT_TYPE -> listener?.get()?.onSelectionCleared()
            ContactItem.ForwardItemType.PERSONAL_TYPE -> updateSelection(position, item, items[position])
            ContactItem.ForwardItemType.FAVORITE_TYPE -> updateSelection(position, item, items[position])
            ContactItem.ForwardItemType.CONTACT_TYPE -> updateSelection(position, item, items[position])
            ContactItem.ForwardItemType.CHAT_TYPE -> updateSelection(position, item, items[position])
            else -> return
        }
    }

    fun updateSelection(position: Int, item: ForwardListItem, info: ContactItem) {
        // Contact and favorite rows are selected number by number; all other types fall to the
        // conversation branch at the end.
        if (item.type == ContactItem.ForwardItemType.CONTACT_TYPE || item.type == ContactItem.ForwardItemType.FAVORITE_TYPE) {
            // The is-check makes the cast valid. Afterwards the contact holds only entries with a
            // non-empty number, full number or email, and every count below uses that filtered
            // list.
            if (info.contact?.numbers != null && info.contact?.numbers is ArrayList<*>?) {
                info.contact?.numbers = filterValidNumbers(info.contact?.numbers as ArrayList<ZangiNumber>?)
            }
            if (info.contact?.numbers != null && info.contact!!.numbers.size > 1) {
                // Every number of a multi-number contact is selected, e.g. 3 of 3, so the tap
                // clears all of them. The copy is iterated because deselectNumber removes from
                // info.numbers.
                if (info.contact!!.numbers.size == info.numbers.size) {
                    val temp = ArrayList(info.numbers)
                    for (number in temp) {
                        deselectNumber(number)
                    }
                    listener?.get()?.onItemChecked(position, item.isChecked)
                    return
                }
                // With nothing selected the row is unchecked, and control falls through to the
                // !info.isSelected branch, which offers the numbers to pick from.
                if (info.numbers.size == 0) {
                    info.isSelected = false
                    item.isChecked = false
                } else if (info.numbers.size + 1 == info.contact!!.numbers.size) {
                    // Only the first selected number is toggled
                    for (number in info.numbers) {
                        // With all but one number selected, e.g. 2 of 3, only the first selected
                        // number is examined; when it is one of the contact's numbers, flag is
                        // false and it is deselected, leaving 1 of 3, and the method returns.
                        var flag = true
                        for (zangiNumber in info.contact!!.numbers) {
                            if (number == zangiNumber.number) {
                                flag = false
                            }
                        }

                        if (flag) {
                            selectNumber(number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        } else {
                            deselectNumber(number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        }
                        return
                    }
                    return
                }
                // An unselected row picks a number: a chooser dialog when the contact has several
                // Zangi numbers, the lone one directly when it has one, and nothing when it has
                // none.
                if (!info.isSelected) {
                    val zangiNubers = info.contact!!.onlyZangiNumbersList
                    if (zangiNubers != null && !zangiNubers.isEmpty()) {
                        if (zangiNubers.size > 1) {
                            val title = TextView(context)
                            title.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            title.setTextSize(20f)
                            title.setTextColor(ContextCompat.getColor(context, R.color.color_black))
                            title.setPadding(DensityUtils.dpToPx(20), DensityUtils.dpToPx(12), 0, 0)
                            title.setTypeface(null, Typeface.BOLD)
                            title.setText(R.string.indicator_messages)

                            val builder = AlertDialogs.createBuilder(context)
                            builder.setCustomTitle(title)

                            val adapter = AledtDialogAdapter(context, info.contact, AledtDialogAdapter.NumberFilter.ZANGI_CONTACTS)

                            // which indexes the dialog adapter's zangiNumbers; a null number is
                            // skipped, but the listener is still told the row's current check
                            // state.
                            builder.setAdapter(adapter) { dialog, which ->
                                if (adapter.zangiNumbers.get(which).number != null) {
                                    selectNumber(adapter.zangiNumbers.get(which).number)
                                }
                                listener?.get()?.onItemChecked(position, item.isChecked)
                            }

                            val dialog = builder.create()
                            dialog.show()

                            val window = dialog.getWindow()
                            // The width is applied to the dialog's window after show().
                            window!!.setLayout(AlertDialogs.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        } else if (zangiNubers.size == 1) {
                            selectNumber(zangiNubers[0].number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        }
                    }
                } else {
                    // Only the first selected number is toggled
                    for (number in info.numbers) {
                        // Same single-number toggle as above: the first selected number is
                        // deselected if the contact owns it, otherwise selected, and the method
                        // returns after it.
                        var flag = true
                        run {
                            for (zangiNumber in info.contact!!.numbers) {
                                if (number == zangiNumber.number) {
                                    flag = false
                                }
                            }
                        }

                        if (flag) {
                            selectNumber(number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        } else {
                            deselectNumber(number)
                            listener?.get()?.onItemChecked(position, item.isChecked)
                        }
                        return
                    }
                }
                return
            }
            // A single-number contact toggles that number on each tap, based on isSelected.
            if (info.contact!!.numbers != null && info.contact!!.numbers.size == 1) {
                if (info.isSelected) {
                    deselectNumber(info.contact!!.numbers[0].number)
                } else {
                    selectNumber(info.contact!!.numbers[0].number)
                }
                listener?.get()?.onItemChecked(position, item.isChecked)
            }

        } else {
            // Chat and personal rows take the view's own checked state and select or deselect by
            // conversation JID; a null JID leaves the selection unchanged, yet the listener is
            // still called.
            info.isSelected = item.isChecked
            if (info.isSelected) {
                selectNumber(info.conversation?.conversationJid)
            } else {
                deselectNumber(info.conversation?.conversationJid)
            }
            listener?.get()?.onItemChecked(position, item.isChecked)
        }
    }

    /**
     * Returns a new list, empty for null input, so the contact's list is replaced rather than
     * edited in place.
     */
    private fun filterValidNumbers(numbers: ArrayList<ZangiNumber>?): ArrayList<ZangiNumber> {
        val filtered = ArrayList<ZangiNumber>()
        if (numbers == null) {
            return filtered
        }
        for (zangiNumber in numbers) {
            if (!TextUtils.isEmpty(zangiNumber.number) || !TextUtils.isEmpty(zangiNumber.fullNumber) || !TextUtils.isEmpty(zangiNumber.email)) {
                filtered.add(zangiNumber)
            }
        }
        return filtered
    }

    private fun selectNumber(number: String?) {
        if (number == null) {
            return
        }
        // Every row that owns the number is selected, so the same number appearing under a
        // favorite and a contact ticks both rows; rows are matched by contact number or by
        // conversation JID.
        for (item in items) {
            if (item.contact != null) {
                if (item.contact?.numbers != null && item.contact!!.numbers.size > 0) {
                    for (zangiNumber in item.contact!!.numbers) {
                        if (zangiNumber.number == number) {
                            item.isSelected = true

                            // flag keeps item.numbers free of duplicates when the same number is
                            // selected again.
                            var flag = true
                            for (s in item.numbers) {
                                if (s == number) {
                                    flag = false
                                    break
                                }
                            }
                            if (flag) {
                                item.numbers.add(number)
                            }
                            // Only a row at position 0 is looked up at position 2; other rows use
                            // their own index.
                            var position = items.indexOf(item)
                            if (position == 0) {
                                position = 2
                            }
                            val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                            view?.isChecked = true
                            // Called for every matching row; addSelectedItem decides whether it
                            // joins selectedItems.
                            addSelectedItem(item)
                        }
                    }
                }
            } else if (item.conversation != null) {
                if (item.conversation?.conversationJid == number) {
                    item.isSelected = true
                    var flag = true
                    for (s in item.numbers) {
                        if (s == number) {
                            flag = false
                            break
                        }
                    }
                    if (flag) {
                        item.numbers.add(number)
                    }
                    var position = items.indexOf(item)
                    if (position == 0) {
                        position = 2
                    }
                    val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                    view?.isChecked = true
                    addSelectedItem(item)
                }
            }
        }
    }

    private fun deselectNumber(number: String?) {
        if (number == null) {
            return
        }
        // A row stays selected while any of its numbers remains; only removing the last one
        // unselects it, unticks its view and drops it from selectedItems.
        for (item in items) {

            if (item.contact != null) {
                if (item.contact?.numbers != null && item.contact!!.numbers.size > 0) {
                    for (zangiNumber in item.contact!!.numbers) {
                        if (zangiNumber.number == number) {
                            item.numbers.remove(number)
                            if (item.numbers.size == 0) {
                                item.isSelected = false
                                var position = items.indexOf(item)
                                if (position == 0) {
                                    position = 2
                                }
                                val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                                view?.isChecked = false
                                selectedItems.remove(item)
                            }
                        }
                    }
                }
            } else if (item.conversation != null) {
                if (item.conversation?.conversationJid == number) {
                    item.numbers.remove(number)
                    if (item.numbers.size == 0) {
                        item.isSelected = false
                        var position = items.indexOf(item)
                        if (position == 0) {
                            position = 2
                        }
                        val view = layoutManager?.get()?.findViewByPosition(position) as ForwardListItem?
                        view?.isChecked = false
                        selectedItems.remove(item)
                    }
                }
            }
        }
    }

    /**
     * position indexes selectedItems, not items, and an out-of-range index is ignored. Clearing
     * each number of the chosen item also clears every other row sharing those numbers.
     */
    fun deselectItem(position: Int) {
        if (selectedItems.size == 0 || position > selectedItems.size - 1) return
        val item = selectedItems[position]
        // A copy is iterated because deselectNumber removes from item.numbers.
        val temp = ArrayList(item.numbers)
        for (number in temp) {
            deselectNumber(number)
        }
        // notifyItemChanged receives that same selectedItems index.
        notifyItemChanged(position)
    }

    private fun addSelectedItem(item: ContactItem) {
        // The item is skipped if it is already present or if any selected item already holds one
        // of its numbers. E.g. when number N is selected, the first row in list order carrying N
        // is added, and a later row carrying N finds N in that entry and is left out. The scan
        // stops at the first clash.
        var flag = true
        top@ for (info in selectedItems) {
            if (info == item) {
                flag = false
                break
            }
            for (number in item.numbers) {
                if (info.numbers.contains(number)) {
                    flag = false
                    break@top
                }
            }
        }
        if (flag) {
            selectedItems.add(item)
        }
    }

    /**
     * Implemented by the owner; onItemChecked receives the clicked row's position and its view's
     * checked state.
     */
    interface SelectionCallback {
        fun onSelectionCleared()
        fun onItemChecked(position: Int, isChecked: Boolean)
    }
}
