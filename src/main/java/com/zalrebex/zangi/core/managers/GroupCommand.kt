/*
 * Lists group commands, each with an integer code from 0 to 6 in declaration order.
 */
package com.zalrebex.zangi.core.managers

enum class GroupCommand private constructor(value: Int) {
    CHANGE_ROLE_ALL(0),
    CHANGE_ROLE(1),
    MEMBER_EDIT_AVATAR(2),
    MEMBER_EDIT_NAME(3),
    MEMBER_ADD(4),
    DELETE(5),
    CHANGE_ROLE_LEAVE(6)
}
