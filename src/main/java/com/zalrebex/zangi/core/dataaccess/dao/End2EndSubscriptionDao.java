/*
 * Persists an integer end-to-end subscription status for each user in the end_to_end_subscription
 * table of the group database, keyed by username (jid). Each public method does its database work
 * while holding syncObj, and the private insert, update and get helpers run only inside those
 * locked sections. setUserSubscription reads the existing row to choose between insert and update,
 * then writes inside the lock. getUserSubscriptionsByUsers and deleteUserSubscription catch and
 * log exceptions, while getUserSubscription and the write path let them reach the caller.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.endtoend.UserSubscription;
import com.zalrebex.zangi.core.endtoend.enums.CryptStatusInfo;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class End2EndSubscriptionDao {
    private final String TAG = End2EndSubscriptionDao.class.getSimpleName();

    private Context context;

    public End2EndSubscriptionDao(Context context) {
        this.context = context;
    }

    /**
     * This is the query projection; get looks columns up by name, so their order here is not
     * relied on.
     */
    public final String[] columns = {
            "end_to_end_subscription_id",
            "end_to_end_subscription_status"
    };

    /**
     * Each instance has its own lock, so two instances of this DAO do not exclude each other.
     */
    private final Object syncObj = new Object();

    /**
     * Returns null for a null jid, a missing database, a null cursor or no matching row; otherwise
     * it returns the first matching row.
     */
    public UserSubscription getUserSubscription(String jid) {
        synchronized (syncObj) {
            UserSubscription endToEndSubscription = null;
            Cursor cursor = null;
            if (jid == null) {
                return null;
            }

            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db == null) {
                    return null;
                }
                String whereClause = "(end_to_end_subscription_id = ?)";
                cursor = db.query("end_to_end_subscription", columns, whereClause, new String[]{jid}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                AppLogger.logDebug(TAG, "getUserSubscription _OPEN_");
                if (cursor.moveToFirst()) {
                    endToEndSubscription = get(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    AppLogger.logDebug(TAG, "getUserSubscription _CLOSE_");
                }
            }
            return endToEndSubscription;
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input, a missing database, a null cursor
     * or no matching rows. If an exception is caught inside the loop, the rows read so far are
     * returned; if it comes earlier, the result is null.
     */
    public List<UserSubscription> getUserSubscriptionsByUsers(List<String> usernames) {
        synchronized (syncObj) {
            Cursor cursor = null;
            List<UserSubscription> subscriptionList = null;
            if (usernames == null || usernames.isEmpty()) {
                return subscriptionList;
            }

            try {
                SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
                if (db == null) {
                    return null;
                }
                // each username is quoted and escaped as an SQL string literal
                StringBuilder quotedUsernames = new StringBuilder();
                for (String username : usernames) {
                    if (quotedUsernames.length() > 0) {
                        quotedUsernames.append(" , ");
                    }
                    // String.valueOf turns a null entry into the text "null", which is then quoted
                    // like any other name; the list ["a", "b'c"] gives 'a' , 'b''c'.
                    quotedUsernames.append(DatabaseUtils.sqlEscapeString(String.valueOf(username)));
                }
                // For that example the clause becomes (end_to_end_subscription_id IN ('a' ,
                // 'b''c')).
                String whereClause = "(end_to_end_subscription_id IN (" + quotedUsernames + "))";
                cursor = db.query("end_to_end_subscription", columns, whereClause, null, null, null, null);
                if (cursor == null) {
                    return null;
                }
                AppLogger.logDebug(TAG, "getUserSubscriptionsByUsers _OPEN_");
                if (cursor.moveToFirst()) {
                    // The list is sized to the row count so it does not grow while rows are added.
                    int amount = cursor.getCount();

                    subscriptionList = new ArrayList<>(amount);

                    do {
                        UserSubscription record = get(cursor);
                        subscriptionList.add(record);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                AppLogger.logDebug(TAG, "getUserSubscriptionsByUsers EX = "+ex.toString());
            } finally {
                if (cursor != null) {
                    AppLogger.logDebug(TAG, "getUserSubscriptionsByUsers _CLOSE_");
                    cursor.close();
                }
            }
            return subscriptionList;
        }
    }

    /**
     * The existing row is looked up first, and that call takes and releases syncObj on its own. If
     * no row is found the subscription is inserted; otherwise only its status is updated. The
     * argument must not be null.
     */
    public CryptStatusInfo setUserSubscription(UserSubscription endToEndSubscription) {
        CryptStatusInfo result = null;
        UserSubscription endToEndSubscriptionDB = getUserSubscription(endToEndSubscription.getUsername());
        synchronized (syncObj) {
            if (endToEndSubscriptionDB == null) {
                insert(endToEndSubscription);
            } else {
                update(endToEndSubscription);
            }
        }
        return result;
    }

    /**
     * Writes both columns through constructValues, with the username as the key.
     */
    private void insert(UserSubscription endToEndSubscription) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues values = constructValues(endToEndSubscription);
        db.insert("end_to_end_subscription", null, values);
    }

    /**
     * The status is stored as the int from getStatusInt, and get turns it back with setStatusInt.
     */
    private ContentValues constructValues(UserSubscription endToEndSubscription) {
        ContentValues values = new ContentValues();
        values.put("end_to_end_subscription_id", endToEndSubscription.getUsername());
        values.put("end_to_end_subscription_status", endToEndSubscription.getStatusInt());
        return values;
    }

    /**
     * Maps the cursor's current row, finding the columns by name, so any projection that includes
     * both columns works.
     */
    private UserSubscription get(Cursor cursor) {
        UserSubscription endToEndSubscription = new UserSubscription();
        int endToEndSubscriptionId = cursor.getColumnIndex("end_to_end_subscription_id");
        int endToEndSubscriptionStatus = cursor.getColumnIndex("end_to_end_subscription_status");
        endToEndSubscription.setUsername(cursor.getString(endToEndSubscriptionId));
        endToEndSubscription.setStatusInt(cursor.getInt(endToEndSubscriptionStatus));
        return endToEndSubscription;
    }

    /**
     * Changes only the status column; the row is matched by the username, bound as a parameter.
     */
    private void update(UserSubscription endToEndSubscription) {
        SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
        ContentValues values = new ContentValues();
        values.put("end_to_end_subscription_status", endToEndSubscription.getStatusInt());
        db.update("end_to_end_subscription", values, "end_to_end_subscription_id=?", new String[]{String.valueOf(endToEndSubscription.getUsername())});
    }

    /**
     * A null or empty jid is ignored, and a jid with no row deletes nothing.
     */
    public void deleteUserSubscription(String jid) {
        synchronized (syncObj) {
            if (jid == null || jid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                if (db != null) {
                    String whereClause = "end_to_end_subscription_id = ?";
                    db.delete("end_to_end_subscription", whereClause, new String[]{jid});
                }
            } catch (Exception ex) {
                AppLogger.logError(TAG, ex.getMessage());
            }
        }
    }
}
