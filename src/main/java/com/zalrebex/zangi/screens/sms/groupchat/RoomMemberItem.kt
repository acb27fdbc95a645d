/*
 * Holds one group member row and fixes its sort order and value equality. compareTo delegates to
 * compareWith, so sorting these items uses that ranking. Equality and hashing cover all eight
 * constructor fields, including the three mutable flags.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.model.sms.MemberRole

/**
 * source is read only by equals, hashCode and toString. The three var flags let a row's check,
 * loading and enabled state change in place.
 */
class RoomMemberItem(
    private val source: Any,
    val role: MemberRole,
    val number: String,
    val name: CharSequence,
    val type: String,
    var isChecked: Boolean,
    var isLoading: Boolean,
    var isEnabled: Boolean
) : Comparable<RoomMemberItem> {


    // Empty numbers first, then the current user, then owners, then by role, then by name
    fun compareWith(other: RoomMemberItem): Int {
        if (number == "") return -1
        if (other.number == "") return 1
        if (number == Identity.username) return -1
        if (other.number == Identity.username) return 1
        if (role == MemberRole.OWNER) return -1
        if (other.role == MemberRole.OWNER) return 1
        // Non-owner roles fall back to MemberRole's own ordering, so the smaller role sorts first.
        if (role < other.role) return -1
        if (role > other.role) return 1
        // Ties go to a case-sensitive String.compareTo of the names. With equal roles, "Zed" sorts
        // before "bob" because uppercase letters have lower char codes.
        return name.toString().compareTo(other.name.toString())
    }

    override fun compareTo(other: RoomMemberItem): Int {
        return compareWith(other)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is RoomMemberItem -> false
            else -> {
                this.source == other.source
                        && this.role == other.role
                        && this.number == other.number
                        && this.name == other.name
                        && this.type == other.type
                        && this.isChecked == other.isChecked
                        && this.isLoading == other.isLoading
                        && this.isEnabled == other.isEnabled

            }
        }
    }

    /**
     * Mixes the same fields in the same order as equals, using multiplier 31, so equal items hash
     * alike. isChecked, isLoading and isEnabled are vars, so changing them after storing an item
     * in a hash-based set or map changes its hash.
     */
    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + role.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + if (isChecked) 1 else 0
        result = 31 * result + if (isLoading) 1 else 0
        result = 31 * result + if (isEnabled) 1 else 0
        return result
    }

    override fun toString(): String {
        return "RoomMembersItemInfo(source=$source, " +
                "role=$role, " +
                "number=$number, " +
                "name=$name, " +
                "type=$type, " +
                "isChecked=$isChecked, " +
                "isLoading=$isLoading, " +
                "isEnabled=$isEnabled)"
    }

}
