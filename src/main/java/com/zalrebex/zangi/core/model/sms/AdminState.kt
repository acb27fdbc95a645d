package com.zalrebex.zangi.core.model.sms

/**
 * Group permission mode; stored by ordinal (t_m_c_admin_state) and read back through valueOf.
 */
enum class AdminState {
    NONE, ALL_ADMIN;

    companion object {

        /** 1 is ALL_ADMIN, any other code NONE. */
        fun valueOf(value: Int): AdminState {
            // ALL_ADMIN's ordinal is 1, so this matches what is stored; keep the order of the
            // constants.
            return if (value == 1) ALL_ADMIN else NONE
        }
    }
}
