/*
 * Stores and reads call-history rows in the "recents" table through the group database handles
 * from DatabaseConnections, and turns each row into a RecentItem through cursorToRecent, which
 * every query shares. Reads return the last month of rows newest first, optionally only missed
 * calls, or look up one row by E.164 number. Writes insert one item, rename rows by network id on
 * a background thread and then broadcast a refresh intent, or delete one row or all rows. Errors
 * inside the try blocks are logged and swallowed, so callers get false, an empty list or null
 * rather than an exception.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class RecentDao{
    private static final String TAG = "q";
    private Context context;

    public RecentDao(Context context) {
        this.context = context;
    }

    /**
     * Projection passed to every query in this class. cursorToRecent looks columns up by name, so
     * their order here does not matter, but a column left out of this list makes getColumnIndex
     * return -1 for it.
     */
    public final String[] columns = {
            "id",
            "startTime",
            "endTime",
            "status",
            "number",
            "email",
            "e164number",
            "call_traffic",
            "call_id",
            "network_id",
            "network_call_name",
            "recent_back_termination"
    };

    /**
     * Copies the row the cursor already sits on into a new RecentItem, matched by column name:
     * status becomes the type via RecentCallType.fromCode, number the text, email the description,
     * e164number the title, call_traffic the sort order, call_id the preview, network_id the badge
     * and network_call_name the thumbnail. The cursor is not moved.
     */
    private RecentItem cursorToRecent(Cursor cursor) {
        RecentItem item = new RecentItem();

        int idIndex = cursor.getColumnIndex("id");
        int typeIndex = cursor.getColumnIndex("status");
        int startTimeIndex = cursor.getColumnIndex("startTime");
        int endTimeIndex = cursor.getColumnIndex("endTime");
        int textIndex = cursor.getColumnIndex("number");
        int descriptionIndex = cursor.getColumnIndex("email");
        int titleIndex = cursor.getColumnIndex("e164number");
        int sortOrderIndex = cursor.getColumnIndex("call_traffic");
        int previewIndex = cursor.getColumnIndex("call_id");
        int badgeIndex = cursor.getColumnIndex("network_id");
        int thumbnailIndex = cursor.getColumnIndex("network_call_name");
        int readIndex = cursor.getColumnIndex("recent_back_termination");

        if (idIndex != -1) item.setId(cursor.getLong(idIndex));
        if (idIndex != -1) item.setType(RecentCallType.fromCode(cursor.getInt(typeIndex)));
        if (idIndex != -1) item.setStartTime(cursor.getLong(startTimeIndex));
        if (idIndex != -1) item.setEndTime(cursor.getLong(endTimeIndex));
        if (idIndex != -1) item.setText(cursor.getString(textIndex));
        if (idIndex != -1) item.setDescription(cursor.getString(descriptionIndex));
        if (idIndex != -1) item.setTitle(cursor.getString(titleIndex));
        if (idIndex != -1) item.setSortOrder(cursor.getInt(sortOrderIndex));
        if (idIndex != -1) item.setPreview(cursor.getString(previewIndex));
        if (idIndex != -1) item.setBadge(cursor.getLong(badgeIndex));
        if (idIndex != -1) item.setThumbnail(cursor.getString(thumbnailIndex));
        // The flag is stored as an integer, and only 1 reads as true, so 0 or any other value
        // gives an unread item.
        if (readIndex != -1) item.setRead(cursor.getInt(readIndex) == 1);

        return item;
    }

    /**
     * Returns true only when SQLite reports a positive row id. insert gives -1 on failure, and any
     * exception, such as one from a null type, is logged and returned as false. A null item
     * returns false without opening the database.
     */
    public boolean insertRecent(RecentItem recent) {
        if (recent == null) {
            return false;
        }
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);

            ContentValues values = new ContentValues();
            values.put("status", recent.getType().getCode());
            values.put("startTime", recent.getStartTime());
            values.put("endTime", recent.getEndTime());
            values.put("number", recent.getText());
            values.put("email", recent.getDescription());
            // An item whose title is null or empty stores its text in e164number, so
            // getRecentByE164Number can still match it. For example, title "" and text "+100"
            // writes "+100".
            values.put("e164number", ((recent.getTitle() == null) || "".equals(recent.getTitle())) ? recent.getText() : recent.getTitle());
            values.put("call_traffic", recent.getSortOrder());
            // A null preview, thumbnail or badge is written as "" or 0, so this method never puts
            // null into these three columns.
            values.put("call_id", recent.getPreview() != null ? recent.getPreview() : "");
            values.put("network_call_name", recent.getThumbnail() != null ? recent.getThumbnail() : "");
            values.put("network_id", (recent.getBadge() != null) ? recent.getBadge() : 0);

            // Stored as 1 or 0 to match the == 1 check in cursorToRecent.
            if(recent.isRead()) {
                values.put("recent_back_termination", 1);
            } else {
                values.put("recent_back_termination", 0);
            }

            long insertId = db.insert("recents", null, values);

            if (insertId > 0) {
                return true;
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Returns the rows whose startTime lies within the last month, newest first. An unavailable
     * database or a query error gives an empty list, never null.
     */
    public List<RecentItem> getRecents() {
        List<RecentItem> recents = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            // 2629746000 ms is 30.436875 days, the average Gregorian month, so the cutoff is a
            // fixed span back from now rather than a calendar month. A call from 31 days ago is
            // therefore excluded.
            if (db != null) {

                // Get timestamp for one month ago
                long oneMonthAgo = System.currentTimeMillis() - 2629746000L;

                // Where clause to filter by date
                String whereClause = "startTime >= " + oneMonthAgo;

                // Get recent items from database
                cursor = db.query("recents", columns, whereClause, null, null, null, "startTime DESC");

                // moveToFirst returns false on an empty result, so the do-while body runs only
                // when at least one row exists.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        RecentItem recent = cursorToRecent(cursor);
                        recents.add(recent);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recents;
    }

    /**
     * Uses the same one-month window and newest-first order as getRecents, limited further to rows
     * whose status equals the MISSED code. Both the cutoff and the code are written into the SQL
     * as numbers rather than bound as arguments.
     */
    public List<RecentItem> getMissedCalls() {
        List<RecentItem> recents = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            if (db != null) {
                // Calculate timestamp for one month ago
                long oneMonthAgo = System.currentTimeMillis() - 2629746000L;

                // Create WHERE clause that filters by both status and date
                String whereClause = "(" +
                        "status" + " = " + RecentCallType.MISSED.getCode() +
                        " AND " + "startTime" + " >= " + oneMonthAgo +
                        ")";

                // Query database
                cursor = db.query(
                        "recents",
                        columns,
                        whereClause,
                        null,
                        null,
                        null,
                        "startTime DESC"
                );

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        RecentItem recent = cursorToRecent(cursor);
                        recents.add(recent);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recents;
    }

    /**
     * Adds a leading "+" when it is missing before matching, so "100" and "+100" find the same
     * row. The argument must be non-null, because the prefix check runs before the try. When
     * several rows match, each pass overwrites recent, so the last row the cursor yields is
     * returned. No match returns null.
     */
    public RecentItem getRecentByE164Number(String e164Number) {

        if (!e164Number.startsWith("+")) {
            e164Number = "+" + e164Number;
        }

        RecentItem recent = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "e164number=?";
            if (db != null) {
                cursor = db.query("recents", columns, where, new String[]{e164Number}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        recent = cursorToRecent(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recent;
    }

    /**
     * Returns at once, while the lookup, update and broadcast run on a new thread, so the rows may
     * not be changed yet when this returns.
     */
    public void updateNetworkCallName(Long networkId, String networkCallName) {
        new Thread(() -> {
            updateNetworkCallNameInDb(networkId, networkCallName);
        }).start();
    }

    /**
     * First collects the rows whose network_id equals networkId. Then, for each one, it sets
     * network_call_name on every row with that network_id, and finally it broadcasts the
     * list-refresh intent. The broadcast sits outside both try blocks, so it is sent even when
     * nothing matched or an update failed.
     */
    private void updateNetworkCallNameInDb(Long networkId, String networkCallName) {
        List<RecentItem> recents = new ArrayList<>();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            String where = "network_id = " + networkId;
            if (db != null) {
                cursor = db.query("recents", columns, where, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        RecentItem recent = cursorToRecent(cursor);
                        recents.add(recent);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            for (RecentItem item : recents) {
                SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
                ContentValues values = new ContentValues();
                values.put("network_call_name", networkCallName);
                String whereClause = "network_id='" + item.getBadge() + "'";
                db.update("recents", values, whereClause, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }

        // The broadcast uses the application context from MainApplication rather than the context
        // field, which this local variable shadows.
        Context context = MainApplication.Companion.getContext();
        context.sendBroadcast(new Intent("com.pcglobalco.bingotelapp.UPDATE_RECENT_LIST_UI_KEY"));

    }

    /**
     * The id is bound as a query argument, and deleting an id that has no row is not an error. The
     * log line is written whenever the database handle was available, whether or not a row was
     * removed.
     */
    public void deleteRecent(String id) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("recents", "id = ?", new String[]{id});
                AppLogger.logError(TAG, "!!!!!Delete Recent" + id);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    public void deleteAllRecents() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                // A null where clause makes SQLiteDatabase.delete remove every row in the table.
                db.delete("recents", null, null);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }
}
