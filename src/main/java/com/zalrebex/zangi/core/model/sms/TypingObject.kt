/*
 * Records who is typing, keyed by the sender, with a creation time from Timestamped. Equality,
 * hashing and ordering all use only from, so two typing records from the same sender count as the
 * same.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.util.Timestamped

import java.io.Serializable

class TypingObject(var from: String, var email: String, var jid: String?, private var isGroup: Boolean)
    : Timestamped, Serializable, Comparable<TypingObject> {
    /**
     * Stays 0 until a caller sets it.
     */
    override var createTime: Long = 0

    fun isGroup(): Boolean {
        return isGroup
    }

    fun setGroup(group: Boolean) {
        isGroup = group
    }

    override fun compareTo(other: TypingObject): Int {
        return from.compareTo(other.from)
    }

    override fun equals(obj: Any?): Boolean {
        // Throws ClassCastException for a non-TypingObject argument; hashCode is overridden to
        // match.
        return from == (obj as TypingObject).from
    }

    override fun hashCode(): Int {
        return from.hashCode()
    }
}
