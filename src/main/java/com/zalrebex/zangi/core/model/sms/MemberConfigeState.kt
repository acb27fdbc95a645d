/*
 * Says who may change a group setting, decoded from stored integers.
 */
package com.zalrebex.zangi.core.model.sms

enum class MemberConfigeState(value: Int) {
    ONLY_ADMINS(0),  ALL_MEMBERS(1);

    companion object {

        fun valueOf(value: Int): MemberConfigeState {
            when (value) {
                0 -> return ONLY_ADMINS
                1 -> return ALL_MEMBERS
                else -> return ALL_MEMBERS
            }
        }
    }
}
