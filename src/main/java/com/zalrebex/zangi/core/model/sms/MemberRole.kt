/*
 * Names a member's role in a group and decodes it from stored integers.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberRole(value: Int) {
    DELETED(0), OWNER(1),ADMIN(2), MEMBER(3);

    companion object {

        fun valueOf(value: Int): MemberRole {
            when (value) {
                0 -> return DELETED
                1 -> return OWNER
                2 -> return ADMIN
                else -> return MEMBER
            }
        }
    }
}
