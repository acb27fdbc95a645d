package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.model.sms.MemberRole

/**
 * One candidate owner row: the member it stands for, shown by number, avatar and role.
 */
class SelectOwnerItem(
    val source: Any,
    val number: String,
    val avatarUrl: String?,
    val contactId: String?,
    val role: MemberRole,
    var isLoading: Boolean = false
)
