/*
 * Sorts chat members into a fixed order. First comes any member whose jid contains the configured
 * identity username. Next come plain names, compared case-insensitively, then names that are
 * entirely numeric, ordered by value. Names containing "+" come last, compared case-insensitively
 * among themselves. compare only unwraps its arguments and hands them to compareMembers.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.math.BigDecimal
import java.util.Comparator
import java.util.regex.Pattern

class ChatMemberComparator : Comparator<ChatMember> {

    /**
     * Read once when the comparator is built, so a later configuration change is not seen by an
     * existing instance.
     */
    private val username: String = Engine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

    /**
     * Optional sign, optional digits, optional point, then at least one digit: "-3.5", ".5" and
     * "42" match, "5." does not.
     */
    private val numberRegex: String = "[-+]?\\d*\\.?\\d+"
    private val numberPattern: Pattern = Pattern.compile(numberRegex)

    override fun compare(o: ChatMember?, o2: ChatMember?): Int {
        // The !! turns a null argument into a NullPointerException instead of sorting it.
        return compareMembers(o!!, o2!!)
    }

    private fun isEitherNumeric(str1: String, str2: String): Boolean {
        return isNumeric(str1) || isNumeric(str2)
    }

    private fun isNumeric(strNum: String): Boolean {
        val matcher = numberPattern.matcher(strNum)
        return matcher.matches()
    }

    /**
     * A negative result puts first ahead of second. So non-"+" names return -1 against "+" names,
     * and non-numeric names return -1 against numeric ones.
     */
    fun compareMembers(first: ChatMember, second: ChatMember): Int {
        // Two members that both match are equal, so the order stays symmetric.
        if (second.memberJid.contains(username)) {
            return if (first.memberJid.contains(username)) 0 else 1
        } else if (first.memberJid.contains(username)) {
            return -1
        } else if (second.displayName.contains("+")) {
            return if (first.displayName.contains("+")) (first.displayName.toString().toUpperCase()).compareTo((second.displayName.toString()).toUpperCase()) else -1
        } else if (first.displayName.contains("+")) {
            return 1
        } else if (isNumeric(second.displayName.toString())) {
            return if (isNumeric(first.displayName.toString())) {
                // Numeric names are compared by their numeric value.
                BigDecimal(first.displayName.toString()).compareTo(BigDecimal(second.displayName.toString()))
            } else {
                -1
            }
        } else {
            // Here second is known not to be numeric. If first is numeric it sorts after second;
            // otherwise second must be the numeric one and first goes ahead.
            return if (isEitherNumeric(first.displayName.toString(), second.displayName.toString())) {

                if (isNumeric(first.displayName.toString())) 1 else -1

            } else {
                (first.displayName.toString().toUpperCase()).compareTo((second.displayName.toString()).toUpperCase())
            }
        }
    }
}
