/*
 * Stores and reads chat member rows in the t_chat_members table through the shared group database
 * handles from DatabaseConnections. Writes use the write handle and lookups use the read handle,
 * and each method catches and logs its own exceptions instead of throwing them. A member row is
 * tied to a group both by a numeric group id and by a chat uid. GroupDao calls in here to insert,
 * replace, look up and clear members.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberDao {
    /**
     * Errors from this class are logged under GroupDao's simple class name, not this class's.
     */
    private static final String TAG = GroupDao.class.getSimpleName();
    private Context context;

    public ChatMemberDao(Context context) {
        this.context = context;
    }

    /**
     * Both queries use this projection, so ChatMember(Cursor) always receives columns in this
     * order; adding or reordering entries changes what that constructor reads.
     */
    public final String[] memberColumns = {"m_id", "m_chatjid", "m_chatemail", "m_memberjid", "m_memberrole", "m_member_group_id", "m_member_chat_uid", "m_member_configuration_id"};

    public void insertMember(ChatMember member) {
        if (member == null) {
            return;
        }
        try {
            // If the write handle is null, the first call on db throws inside the try, so the
            // insert is only logged and the member's id is left unchanged.
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("m_chatjid", member.getMemberJid());
            values.put("m_chatemail", member.getMemberEmail());
            values.put("m_member_group_id", member.getGroupId());
            values.put("m_member_chat_uid", member.getGroupUid());
            // The role is stored as the enum's ordinal, so reordering that enum's constants
            // changes the meaning of rows already stored.
            values.put("m_memberrole", member.getMemberType().ordinal());
            values.put("m_memberjid", member.getUserJidl());
            // Without a configuration, the column is left out of the insert entirely.
            if (member.getMemberConfiguration() != null)
                values.put("m_member_configuration_id", member.getMemberConfiguration().getId());
            // insert returns the new row id, or -1 when SQLite rejects the row, and that value is
            // written back to the member in either case.
            long insertId = db.insert("t_chat_members", null, values);
            member.setId(insertId);
            String membersid = "MEMBERS_INSERT_ID" + insertId;
            AppLogger.logInfo("DB_INSERT_ID", membersid);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public boolean deleteMember(ChatMember member) {
        if (member == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // The id is concatenated into the clause, so id 42 gives m_id = 42. True only
                // means the delete ran without throwing, even if no row matched.
                db.delete("t_chat_members", "m_id" + " = " + member.getId(), null);
                return true;
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        // Reached when the handle is null or after a logged exception.
        return false;
    }

    /**
     * Get-or-create like getGroupByUid: a missing uid makes a member whose chat uid is the uid, so
     * this query would find it again. It has no role, so insertMember logs and skips it.
     */
    public ChatMember getMemberByUid(String uid) {
        ChatMember member = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String where = "(m_member_chat_uid = ?)";
                // String.valueOf turns a null uid into the text "null", which is then matched
                // literally.
                cursor = db.query("t_chat_members", memberColumns, where, new String[]{String.valueOf(uid)}, null, null, null);
                if (cursor == null) {
                    return member;
                }

                if (cursor.moveToFirst()) {
                    // Only the first matching row is used, and the finally block still closes the
                    // cursor.
                    return new ChatMember(cursor);
                }
                member = new ChatMember();
                member.setGroupUid(uid);
                insertMember(member);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // On the create path, the new object is returned whether or not insertMember stored it. A
        // null handle or a thrown query yields null.
        return member;
    }

    public void deleteAllMembers() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // A null where clause removes every member row of every group.
                db.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public void deleteMembersByGroupId(Long groupId) {
        if (groupId == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // The id is quoted as text, so 7 gives m_member_group_id = '7'. A null id has
                // already returned above.
                db.delete("t_chat_members", "m_member_group_id" + " = '" + groupId + "'", null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /**
     * Returns a fresh list that is empty, never null, when there are no rows, when the handle is
     * null or when the query throws; rows keep the cursor's order.
     */
    public List<ChatMember> getMembersByGroupId(Long groupId) {
        List<ChatMember> members = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // Unlike the delete, this method does not filter out a null groupId, so it becomes
                // the text 'null' in the clause.
                String where = "m_member_group_id='" + groupId + "'";
                cursor = db.query("t_chat_members", memberColumns, where, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            ChatMember cm = new ChatMember(cursor);
                            members.add(cm);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return members;
    }
}
