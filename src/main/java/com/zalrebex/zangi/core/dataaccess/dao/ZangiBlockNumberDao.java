/*
 * Keeps a list of blocked numbers, each with an extra text field, in the blocked_numbers table of
 * the group database. getAll and getByNumber read rows through fromCursor, which finds columns by
 * name. insert2, deleteByNumber and deleteAll write and catch and log exceptions, while the reads
 * let exceptions reach the caller. getByNumber passes its input through digit conversion and
 * checks before querying, and only a numeric string is ever queried.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.List;

public class ZangiBlockNumberDao {
    public final String[] columns = {
            "id",
            "ext_field",
            "number"
    };

    private static final String TAG = "b";

    private Context context;

    public ZangiBlockNumberDao(Context context) {
        this.context = context;
    }

    /**
     * Columns are located by name, so the order of the columns array does not matter here.
     */
    private ZangiBlockNumber fromCursor(Cursor cursor) {
        ZangiBlockNumber zangiBlockNumber = new ZangiBlockNumber();
        int id = cursor.getColumnIndex("id");
        int exfield = cursor.getColumnIndex("ext_field");
        int number = cursor.getColumnIndex("number");
        zangiBlockNumber.setId(cursor.getLong(id));
        zangiBlockNumber.setBlockedExField(cursor.getString(exfield));
        zangiBlockNumber.setBlockedNumber(cursor.getString(number));
        return zangiBlockNumber;

    }

    /**
     * Returns every blocked number in database order; the list is empty if there are none.
     */
    public List<ZangiBlockNumber> getAll() {
        List<ZangiBlockNumber> res = new ArrayList<ZangiBlockNumber>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            cursor = db.query("blocked_numbers", columns, null, null, null, null, null);
            res = readRows(res, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Returns null for null input, for a null result from MediaFileUtils.convertArabicDigits, for
     * "Sample Carrier" in any letter case, for a string that fails ContactsHelper.isNumeric, or
     * when no row matches. The checks and the query all use the converted string.
     */
    public ZangiBlockNumber getByNumber(String num) {
        if (num == null)
            return null;

        num = MediaFileUtils.convertArabicDigits(num);

        if (num == null)
            return null;

        if (num.equalsIgnoreCase("Sample Carrier")) {
            return null;
        }
        if (!ContactsHelper.isNumeric(num)) {
            return null;
        }
        ZangiBlockNumber blockedNumber = null;
        Cursor cursor = null;
        // This line is reached only after the isNumeric check above. The number is embedded
        // unquoted as a numeric literal, so 5551234 gives (number = 5551234).
        String where = "(number = " + num + ")";
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupReadDb(context);
            cursor = db.query("blocked_numbers", columns, where, null, null, null, null);
            // Only the first matching row is returned.
            if (cursor != null && cursor.moveToFirst()) {
                blockedNumber = fromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return blockedNumber;
    }

    /**
     * Appends every row to res and returns that list; a null cursor leaves res unchanged.
     */
    private List<ZangiBlockNumber> readRows(List<ZangiBlockNumber> res, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                res.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        return res;
    }

    /**
     * The id is not put into the values, so the database assigns it, and the object's own id is
     * left as it was.
     */
    public void insert2(ZangiBlockNumber zangiBlockNumber) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            ContentValues values = toContentValues(zangiBlockNumber);
            db.insert("blocked_numbers", null, values);
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Column names match those in columns.
     */
    private ContentValues toContentValues(ZangiBlockNumber zangiBlockNumber) {
        ContentValues values = new ContentValues();
        values.put("number", zangiBlockNumber.getBlockedNumber());
        values.put("ext_field", zangiBlockNumber.getBlockedExField());
        return values;
    }

    /**
     * The number is bound as given, without the digit conversion getByNumber applies. The deletion
     * is logged at error level each time it runs.
     */
    public void deleteByNumber(String number) {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("blocked_numbers", "number = ?",
                        new String[] { number });
                AppLogger.logError(TAG, "!!!!!Delete Recent" + number);
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }

    /**
     * Removes every row of blocked_numbers.
     */
    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseConnections.getGroupWriteDb(context);
            if (db != null) {
                db.delete("blocked_numbers", null, null);
            }
        } catch (Exception ex) {
            AppLogger.logError(TAG, ex.getMessage());
        }
    }
}
