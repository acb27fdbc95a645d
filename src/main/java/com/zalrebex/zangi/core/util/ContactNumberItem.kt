/*
 * Holds a contact number, its type label and an internal-number flag, with equality and hashing
 * over all three fields so equal items collapse in sets and map keys.
 */
package com.zalrebex.zangi.core.util

class ContactNumberItem(var number: String, var type: String, private val isInternalNumber: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ContactNumberItem)
            return false
        return number == other.number &&
                type == other.type &&
                isInternalNumber == other.isInternalNumber
    }

    override fun hashCode(): Int {
        var result = number.hashCode()
        result = 31 * result + type.hashCode()
        // The flag adds 1 or 0 in the usual 31-multiplier hash, covering the same fields that
        // equals compares.
        result = 31 * result + (if (isInternalNumber) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AddContactNumbersItem(number=" + number + ", type=" + type + ", isInternalNumber=" + isInternalNumber + ")"
    }
}
