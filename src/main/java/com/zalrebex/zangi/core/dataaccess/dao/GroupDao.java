/*
 * Persists groups in the t_group table and keeps their member rows in step through a ChatMemberDao
 * built with the same context. insertGroup writes the group row before its members, while
 * updateGroup rewrites the members before updating the row; either way each member gets the
 * group's row id and uid. The uid lookup is get-or-create: an unknown uid gets a new
 * MemberConfiguration and a new group row. Inserting a group also get-or-creates a member keyed by
 * that uid. All SQL goes through the shared group handles in DatabaseConnections.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.util.AppLogger;

public class GroupDao {
    private static final String TAG = "i";
    private Context context;
    private ChatMemberDao memberDao;

    public GroupDao(Context context) {
        this.context = context;
        this.memberDao = new ChatMemberDao(context);
    }

    /**
     * Both lookups use this projection, so ZangiGroup(Cursor) is built from cursors with these
     * columns in this order.
     */
    public final String[] groupColumns = {"g_group_id", "g_name", "g_uid", "g_state", "g_status", "g_members", "g_avatar", "g_type", "g_syncProfile", "g_configuration_id"};

    /**
     * The method is synchronized on this GroupDao instance only, so two instances can still insert
     * at the same time.
     */
    public synchronized void insertGroup(final ZangiGroup zangiGroup) {
        if (zangiGroup == null) {
            return;
        }

        try {
            // The handle is not null-checked. A null handle throws at db.insert, after the member
            // lookup below has already run, and the call is only logged.
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("g_name", zangiGroup.getFiledName());
            values.put("g_uid", zangiGroup.getFiledUid());
            values.put("g_state", zangiGroup.getFiledState());
            values.put("g_status", zangiGroup.getFiledStatus());
            values.put("g_members", zangiGroup.getMembers());
            values.put("g_avatar", zangiGroup.getAvatar());
            // Stored as 1 or 0 here, while both update methods put the boolean value itself.
            values.put("g_syncProfile", zangiGroup.isSyncProfile() ? 1 : 0);
            values.put("g_type", zangiGroup.getFiledType());
            if (zangiGroup.getConfiguration() != null)
                values.put("g_configuration_id", zangiGroup.getConfiguration().getId());
            // This runs before the group row exists, so any member it creates carries only the uid
            // and not the new row id.
            zangiGroup.setGroupChatMember(memberDao.getMemberByUid(zangiGroup.getFiledUid()));
            long insertId = db.insert("t_group", null, values);
            // A failed insert returns -1, which becomes the group's id and is then copied into
            // every member below.
            zangiGroup.setFiledId(insertId);
            // Members get both the new row id and the group uid here, so lookups by either will
            // find them.
            if (zangiGroup.getAllMembers() != null && zangiGroup.getAllMembers().size() > 0) {
                for (ChatMember chatMember : zangiGroup.getAllMembers()) {
                    chatMember.setGroupId(zangiGroup.getFiledId());
                    chatMember.setGroupUid(zangiGroup.getFiledUid());
                    memberDao.insertMember(chatMember);
                }
            }
            String groupid = "GROUP_INSERT_ID" + insertId;
            AppLogger.logInfo("DB_INSERT_ID", groupid);
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public void resetSyncProfiles() {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db != null) {
            Cursor cursor = null;
            try {
                // The full-table query only checks that at least one group exists. If any does,
                // every row's g_syncProfile is cleared to 0; an empty table is left untouched.
                cursor = db.query("t_group", null, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("g_syncProfile", 0);
                        db.update("t_group", values, null, null);
                    }
                }
            } catch (Exception e) {
                // failures here are silently ignored
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    /**
     * There is no try block, so unlike most methods here a database error reaches the caller.
     * Every row whose uid matches gets the flag set to 1, the counterpart of resetSyncProfiles.
     */
    public void setSyncProfileFlagByUid(String uid) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("g_syncProfile", 1);
            db.update("t_group", values, "g_uid=?", new String[]{String.valueOf(uid)});
        }
    }


    public boolean updateGroup(ZangiGroup zangiGroup) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("g_name", zangiGroup.getFiledName());
            values.put("g_uid", zangiGroup.getFiledUid());
            values.put("g_state", zangiGroup.getFiledState());
            values.put("g_status", zangiGroup.getFiledStatus());
            values.put("g_members", zangiGroup.getMembers());
            values.put("g_avatar", zangiGroup.getAvatar());
            values.put("g_syncProfile", zangiGroup.isSyncProfile());
            values.put("g_type", zangiGroup.getFiledType());
            if (zangiGroup.getConfiguration() != null)
                values.put("g_configuration_id", zangiGroup.getConfiguration().getId());
            // A null list leaves the stored members alone, but an empty list deletes them all and
            // adds none. Members are replaced before the group row itself is updated.
            if (zangiGroup.getAllMembers() != null) {
                memberDao.deleteMembersByGroupId(zangiGroup.getFiledId());
                for (ChatMember chatMember : zangiGroup.getAllMembers()) {
                    chatMember.setGroupId(zangiGroup.getFiledId());
                    chatMember.setGroupUid(zangiGroup.getFiledUid());
                    memberDao.insertMember(chatMember);
                }
            }
            // The row is matched by its id quoted as text, so id 12 gives g_group_id='12'. True is
            // returned even if no row matched.
            db.update("t_group", values, "g_group_id='" + zangiGroup.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Makes the same column writes as updateGroup but leaves member rows as they are.
     */
    public boolean updateGroupRecord(ZangiGroup zangiGroup) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = new ContentValues();
            values.put("g_name", zangiGroup.getFiledName());
            values.put("g_uid", zangiGroup.getFiledUid());
            values.put("g_state", zangiGroup.getFiledState());
            values.put("g_status", zangiGroup.getFiledStatus());
            values.put("g_members", zangiGroup.getMembers());
            values.put("g_avatar", zangiGroup.getAvatar());
            values.put("g_syncProfile", zangiGroup.isSyncProfile());
            values.put("g_type", zangiGroup.getFiledType());
            if (zangiGroup.getConfiguration() != null)
                values.put("g_configuration_id", zangiGroup.getConfiguration().getId());
            db.update("t_group", values, "g_group_id='" + zangiGroup.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        return false;
    }

    public void deleteGroupById(Long id) {
        if (id == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // Only t_group is touched; this method deletes no member rows itself.
                db.delete("t_group", "g_group_id" + " = '" + id + "'", null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public ZangiGroup getGroupById(Long id) {
        ZangiGroup group = null;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);

            if (db != null) {
                String where = "g_group_id='" + id + "'";
                c = db.query("t_group", groupColumns, where, null, null, null, null);
                // Every matching row is read and the last one is kept.
                if (c != null && c.moveToFirst()) {
                    do {
                        group = new ZangiGroup(c);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return group;
    }

    public ZangiGroup getGroupByUid(String uid) {
        ZangiGroup group = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                String where = "(g_uid = ?)";
                // A null uid becomes the text "null" through String.valueOf.
                cursor = db.query("t_group", groupColumns, where, new String[]{String.valueOf(uid)}, null, null, null);
                if (cursor == null) {
                    return group;
                }

                if (cursor.moveToFirst()) {
                    return new ZangiGroup(cursor);
                }
                // Nothing matched, so a group is created. Its configuration is handed to
                // MemberConfigurationDao with the uid before insertGroup reads the configuration's
                // id for g_configuration_id.
                group = new ZangiGroup();
                group.setFiledUid(uid);
                MemberConfiguration configuration = new MemberConfiguration();
                MemberConfigurationDao.INSTANCE.insertMemberConfiguration(configuration, uid);
                group.setConfiguration(configuration);
                insertGroup(group);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // On the create path, the new group is returned even if insertGroup only logged a failure.
        // A null handle or a thrown query gives null.
        return group;
    }

    public void deleteAllGroups() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("t_group", null, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        // This call sits outside the try, so member rows are cleared even when deleting the groups
        // threw.
        memberDao.deleteAllMembers();
    }
}
