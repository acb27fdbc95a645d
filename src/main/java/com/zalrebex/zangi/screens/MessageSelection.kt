/*
 * Tracks a multi-selection of chat messages: the selected messages, the type ordinal of each one,
 * and list positions, with each list created lazily on first access. Adding or removing a message
 * updates all three and reports the new count to the SelectionListener. Each type change also
 * reports whether selection actions are enabled. canDelete combines the selection with the
 * readOnly flag and a 48-hour age check.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.TimeFormatter

class MessageSelection(private var selectable: Boolean, private val readOnly: Boolean) {

    private var messages: ArrayList<ZangiMessage>? = null
    var listener: SelectionListener? = null
    private var messageTypes: ArrayList<Int>? = null
    private var positions: ArrayList<Int>? = null

    /**
     * Never returns null; the backing list is created on first call and reused afterwards.
     */
    fun getMessages() : ArrayList<ZangiMessage> {
        return messages ?: kotlin.run {
            messages = ArrayList()
            messages!!
        }
    }

    fun isSelectable() : Boolean {
        return selectable
    }

    fun getPositions(): ArrayList<Int> {
        if(positions == null) positions = ArrayList()
        return positions!!
    }

    fun getMessageTypes() : ArrayList<Int> {
        return messageTypes ?: kotlin.run {
            messageTypes = ArrayList()
            messageTypes!!
        }
    }

    /**
     * Positions are not cleared here; clearPositions must be called separately. The listener sees
     * count 0 and actions disabled.
     */
    fun clearSelection() {
        getMessages().clear()
        getMessageTypes().clear()
        listener?.onCountChanged(getMessages().size)
        listener?.onSelectionEnabled(false)
    }

    fun clearPositions() {
        positions?.clear()
    }

    fun addMessage(message: ZangiMessage, position: Int) {
        // Only positive positions are recorded, so position 0 is never tracked; removeMessage
        // applies the same rule.
        if(position > 0)
            getPositions().add(position)
        getMessages().add(message)
        addMessageType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    fun removeMessage(message: ZangiMessage, position: Int) {
        if(position > 0)
            // On a list of Int, Kotlin's remove takes an element, so this removes the first entry
            // equal to position, not the entry at that index.
            positions?.remove(position)
        getMessages().remove(message)
        removeMessageType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    fun addMessageType(type: Int?) {
        // A message with no type ordinal is still selected, but it neither adds a type nor
        // refreshes the enabled state.
        if(type == null) return
        getMessageTypes().add(type)
        updateListenerState()
    }

    fun removeMessageType(type: Int?) {
        if(type == null) return
        // Removes a single occurrence, so duplicates survive: with types [1, 1], removing one
        // message leaves [1] and actions stay enabled.
        getMessageTypes().remove(type)
        updateListenerState()
    }

    // Selection actions are enabled while any selected message has one of these type ordinals
    private fun updateListenerState() {
        // Example: types [0] disable the actions, while [0, 2] enable them because 2 is in the
        // set.
        when {
            getMessageTypes().contains(3)
                || getMessageTypes().contains(1)
                || getMessageTypes().contains(2)
                || getMessageTypes().contains(5)
                || getMessageTypes().contains(6)
                || getMessageTypes().contains(4)
            -> listener?.onSelectionEnabled(true)
            else -> listener?.onSelectionEnabled(false)
        }
    }

    fun containsIncoming(zangiMessageList: List<ZangiMessage>): Boolean {
        for (message in zangiMessageList) {
            if (message.isIncoming) return true
        }
        return false
    }

    private fun areAllRecent(list: List<ZangiMessage>): Boolean {
        for (message in list) {
            // The time must be non-null, or the assertion throws.
            if (!TimeFormatter.isWithin48Hours(message.time!!))
                return false
        }
        return true
    }

    fun canDelete() : Boolean {
        // Returns false as soon as any selected message is incoming. Otherwise every message must
        // be within 48 hours and the selection must not be read-only, so an empty selection gives
        // true unless readOnly is set.
        return if(containsIncoming(getMessages())) false else areAllRecent(getMessages()) && !readOnly
    }

    fun isRecent(zangiMessage: ZangiMessage): Boolean {
        return TimeFormatter.isWithin48Hours(zangiMessage.time!!)
    }

    fun isEmpty2() : Boolean {
        // Checks the field first, so a selection that was never touched reports empty without
        // allocating a list.
        return messages == null || getMessages().isEmpty()
    }

    interface SelectionListener {
        fun onCountChanged(count: Int)
        fun onSelectionEnabled(b: Boolean)
    }
}
