/*
 * Reads and writes per-group member permission settings in t_member_configuration, turning rows
 * into MemberConfiguration objects and objects into rows. It is a singleton that gets its read or
 * write database from DatabaseConnections using the application context. Permission fields are
 * stored as enum ordinals, and a null field is written as a fixed default: ALL_MEMBERS for adding
 * members, ALL_ADMIN for admin state, and ONLY_ADMINS for editing the name and photo. An insert
 * copies the generated row id into the object, while an update matches on the group id rather than
 * the row id. Errors are logged and not rethrown, so a failed lookup looks the same as a missing
 * row.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberConfiguration
import com.zalrebex.zangi.core.util.AppLogger

object MemberConfigurationDao {

    private val tag = javaClass.canonicalName
    /**
     * Projection for both lookups; neither insert nor update writes t_m_c_member_id.
     */
    private val columns = arrayOf("t_m_c_id", "t_m_c_add_member", "t_m_c_admin_state", "t_m_c_edit_name", "t_m_c_edit_photo", "t_m_c_group_id", "t_m_c_member_id")


    /**
     * An id of 0 returns null without querying. If more than one row matches, the last row read is
     * returned.
     */
    fun getMemberConfigurationById(id: Long): MemberConfiguration? {
        var tmp: MemberConfiguration? = null
        var cursor: Cursor? = null
        if (id == 0L){
            return null
        }
        try {
            val db = DatabaseConnections.getGroupReadDb(MainApplication.getMainContext())

            if (db != null) {
                // The Long is embedded as a quoted literal, so only digits and a minus sign can
                // appear; for example, id 42 gives t_m_c_id='42'.
                val whereclause = "t_m_c_id='" + id + "'"

                cursor = db.query("t_member_configuration",
                        columns, whereclause, null, null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        tmp = cursorToMemberConfiguration(cursor)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cursor?.close()
        }
        return tmp
    }



    /**
     * The jid is bound as a parameter. A null jid returns null, and when several rows match, the
     * last row read wins.
     */
    fun getMemberConfigurationByGroupId(groupJid: String?): MemberConfiguration? {
        var tmp: MemberConfiguration? = null
        var cursor: Cursor? = null
        if (groupJid == null){
            return null
        }
        try {
            val db = DatabaseConnections.getGroupReadDb(MainApplication.getMainContext())

            if (db != null) {
                val whereclause = "t_m_c_group_id=?"

                cursor = db.query("t_member_configuration",
                        columns, whereclause, arrayOf(groupJid), null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        tmp = cursorToMemberConfiguration(cursor)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        } finally {
            cursor?.close()
        }
        return tmp
    }


    private fun cursorToMemberConfiguration(cursor: Cursor): MemberConfiguration {
        val result = MemberConfiguration(cursor)
        return result
    }


    fun insertMemberConfiguration(memberConfiguration: MemberConfiguration?, jid: String) {
        synchronized(this@MemberConfigurationDao) {
            if (null==memberConfiguration)
                return
            try {
                val db = DatabaseConnections.getGroupWriteDb(MainApplication.getMainContext())
                val value = ContentValues()
                // For example, a configuration whose addMember is null stores ALL_MEMBERS.ordinal.
                value.put("t_m_c_add_member", (memberConfiguration.addMember?.ordinal ?: MemberConfigeState.ALL_MEMBERS.ordinal))
                value.put("t_m_c_admin_state", memberConfiguration.adminState?.ordinal ?: AdminState.ALL_ADMIN.ordinal)
                value.put("t_m_c_edit_name", memberConfiguration.editName?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
                value.put("t_m_c_edit_photo", memberConfiguration.editPhoto?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
                value.put("t_m_c_group_id", jid)
                // insert returns the new row id, or -1 when SQLite rejects the row; either value
                // is copied into memberConfiguration.id.
                val id = db.insert("t_member_configuration", null, value)

                memberConfiguration.id = id
                AppLogger.logInfo("DB_INSERT_ID", "MEMBER_CONFIGURATION_INSERT_ID" + id)
            } catch (ex: Exception) {
                AppLogger.logError(tag, ex.message)
            }

        }
    }

    @Synchronized
    fun updateMemberConfiguration(memberConfiguration: MemberConfiguration?) {
        if (null==memberConfiguration)
            return
        try {
            val db = DatabaseConnections.getGroupWriteDb(MainApplication.getMainContext())
            val value = ContentValues()

            value.put("t_m_c_add_member", memberConfiguration.addMember?.ordinal ?: MemberConfigeState.ALL_MEMBERS.ordinal)
            value.put("t_m_c_admin_state", memberConfiguration.adminState?.ordinal?: AdminState.ALL_ADMIN.ordinal)
            value.put("t_m_c_edit_name", memberConfiguration.editName?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            value.put("t_m_c_edit_photo", memberConfiguration.editPhoto?.ordinal ?: MemberConfigeState.ONLY_ADMINS.ordinal)
            db.update("t_member_configuration", value, "t_m_c_group_id=?", arrayOf("${memberConfiguration.conversationId}"))

        } catch (ex: Exception) {
            AppLogger.logError(tag, ex.message)
        }

    }
}
