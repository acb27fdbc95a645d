/*
 * Holds one member's permission settings for a conversation, built either empty with defaults or
 * from a database cursor row. The cursor constructor looks up each column by name and overwrites a
 * default only when that column is present. Stored integers are turned into enums through their
 * valueOf(Int) helpers.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor

import java.io.Serializable

class MemberConfiguration : Serializable {

    var id: Long = 0
    var conversationId: String? = null
    var memberId: String? = null
    var adminState: AdminState? = AdminState.ALL_ADMIN
    var editPhoto: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var editName: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var addMember: MemberConfigeState? = MemberConfigeState.ALL_MEMBERS

    constructor() {}

    constructor(cursor: Cursor) {
        val idIndex = cursor.getColumnIndex("t_m_c_id")
        val addMemberIndex = cursor.getColumnIndex("t_m_c_add_member")
        val adminStateIndex = cursor.getColumnIndex("t_m_c_admin_state")
        val editNameIndex = cursor.getColumnIndex("t_m_c_edit_name")
        val editPhotoIndex = cursor.getColumnIndex("t_m_c_edit_photo")
        val memberIdIndex = cursor.getColumnIndex("t_m_c_member_id")
        val groupIdIndex = cursor.getColumnIndex("t_m_c_group_id")

        // getColumnIndex gives -1 for a missing column, so a query that leaves a column out keeps
        // that field's default; for example, editPhoto stays ONLY_ADMINS.
        if (idIndex > -1) {
            this.id = cursor.getLong(idIndex)
        }

        if (adminStateIndex > -1) {
            this.adminState = AdminState.valueOf(cursor.getInt(adminStateIndex))
        }

        if (addMemberIndex > -1) {
            this.addMember = MemberConfigeState.valueOf(cursor.getInt(addMemberIndex))
        }

        if (editNameIndex > -1) {
            this.editName = MemberConfigeState.valueOf(cursor.getInt(editNameIndex))
        }

        if (editPhotoIndex > -1) {
            this.editPhoto = MemberConfigeState.valueOf(cursor.getInt(editPhotoIndex))
        }

        if (memberIdIndex > -1) {
            this.memberId = cursor.getString(memberIdIndex)
        }

        if (groupIdIndex > -1) {
            // The group id column is stored as conversationId.
            this.conversationId = cursor.getString(groupIdIndex)
        }
    }
}
