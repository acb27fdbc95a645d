/*
 * Reads country rows (id, iso, title, code) from the countries table of the links database;
 * nothing here writes. Each query fills a cursor that is closed in a finally block, and fromCursor
 * turns each row into a Country by column position, so it depends on the order of the columns
 * array. Lookups by iso or title return the first match or null. Lookups by code, the full listing
 * and the prefix search return lists, empty when nothing matches. Exceptions are not caught here
 * and reach the caller.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.country.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryDao {
    /**
     * Position matters: fromCursor reads index 0 as id, 1 as iso, 2 as title and 3 as an int code.
     */
    public static final String[] columns = {
            "id",
            "iso",
            "title",
            "code"
    };

    private static final String TAG = "f";

    private Context context;

    public CountryDao(Context context) {
        this.context = context;
    }


    /**
     * Synchronized on this instance; the other reads are not.
     */
    public synchronized Country getByIso(String iso) {
        return getByColumn("iso", iso);
    }
    @Deprecated
    public Country getByTitle(String title) {
        title.replaceAll("'", "''");
        return getByColumn("title", title);
    }

    /**
     * The int goes straight into the selection, so code 44 gives "code=44". All matching rows are
     * returned in database order.
     */
    public List<Country> getByCode(int code) {
        List<Country> res = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseConnections.getLinksReadDb(context);
        Cursor cursor = null;
        try {
            cursor = db.query("countries", columns, "code=" + code, null, null, null, null);
            res = readRows(res, cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return res;
    }

    public List<Country> getAll() {
        List<Country> res = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseConnections.getLinksReadDb(context);
        Cursor cursor = null;
        try {
            // Rows are sorted by title in ascending order.
            cursor = db.query("countries", columns, null, null, null, null, "title ASC");
            res = readRows(res, cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return res;
    }

    /**
     * Prefix match on title or code: the input "uni" becomes the pattern "uni%". If the input
     * contains % or _, '!' is declared the escape character and those characters are escaped so
     * they match literally, so "a_b" becomes "a!_b%". Existing '!' are doubled first so the
     * escapes added afterwards are not doubled as well.
     */
    public List<Country> search(String str) {
        List<Country> res = new ArrayList<Country>();
        SQLiteDatabase db = DatabaseConnections.getLinksReadDb(context);
        String likeClause = " like ? ";
        if (str.contains("%") || str.contains("_")) {
            likeClause = likeClause + " escape '!' ";
            str = str.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
        }
        // The same pattern is bound to both placeholders, so a country matches when either its
        // title or its code text starts with the input. SQLite LIKE ignores ASCII case, so "uni"
        // also matches titles starting with "Uni".
        String s = str + "%";
        String sql = "select c.* from countries c " +
                " where (c.title" + likeClause + " OR c.code" + likeClause + ")"
                + " ORDER BY c.title" + " ASC" + " ;";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{s, s});
            res = readRows(res, cursor);
        } finally {
            if (cursor != null) cursor.close();
        }
        return res;
    }

    /**
     * Appends each row to res and returns that same list; the cursor must not be null.
     */
    private List<Country> readRows(List<Country> res, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                res.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        return res;
    }

    /**
     * The column name is joined into the SQL while the value is bound as a parameter; the callers
     * shown pass only the fixed names "iso" and "title". Only the first matching row is used.
     */
    private Country getByColumn(String column, String value) {
        SQLiteDatabase db = DatabaseConnections.getLinksReadDb(context);
        Country country = null;
        Cursor c = null;
        try {
            c = db.query("countries", columns, column + "=?", new String[]{String.valueOf(value)}, null, null, null);
            if (c != null && c.moveToFirst()) {
                country = fromCursor(c);
            }
        } finally {
            if (c != null) c.close();
        }
        return country;
    }

    private Country fromCursor(Cursor c) {
        Country country = new Country();
        country.setId(c.getInt(0));
        country.setIso(c.getString(1));
        country.setTitle(c.getString(2));
        country.setCode(c.getInt(3));

        return country;
    }
}
