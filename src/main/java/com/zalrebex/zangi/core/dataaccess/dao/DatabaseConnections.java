/*
 * Caches one readable and one writable SQLiteDatabase for each of two databases. The group
 * database is opened through ZangiDatabaseHelper's holder and the links database through
 * DatabaseManager. Each getter opens its handle lazily on first use with a double-checked lock.
 * Every later call returns the same shared object until the matching close method clears the
 * fields.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.dataaccess.DatabaseManager;
import com.zalrebex.zangi.core.dataaccess.ZangiDatabaseHelper;

public class DatabaseConnections {
    /**
     * A separate lock for each handle lets the four handles be opened independently of one
     * another.
     */
    private static final Object groupReadLock = new Object();
    private static final Object groupWriteLock = new Object();
    private static final Object linksReadLock = new Object();
    private static final Object linksWriteLock = new Object();
    private static SQLiteDatabase groupReadDb;
    private static SQLiteDatabase groupWriteDb;
    private static SQLiteDatabase linksReadDb;
    private static SQLiteDatabase linksWriteDb;


    public static SQLiteDatabase getGroupReadDb(Context context) {
        if (groupReadDb == null) {
            synchronized (groupReadLock) {
                if (groupReadDb == null) {
                    groupReadDb = ZangiDatabaseHelper.DatabaseHolder.getInstance(context).getReadableDatabase();
                }
            }
        }
        return groupReadDb;
    }

    public static SQLiteDatabase getGroupWriteDb(Context context ) {
        if (groupWriteDb == null) {
            synchronized (groupWriteLock) {
                if (groupWriteDb == null) {
                    // If the holder has no instance, the field stays null and null is returned, so
                    // the next call tries again.
                    if (ZangiDatabaseHelper.DatabaseHolder.getInstance(context) != null) {
                        groupWriteDb = ZangiDatabaseHelper.DatabaseHolder.getInstance(context).getWritableDatabase();
                    }
                }
            }
        }
        return groupWriteDb;
    }

    public static SQLiteDatabase getLinksReadDb(Context context) {
        if (linksReadDb == null) {
            synchronized (linksReadLock) {
                if (linksReadDb == null) {
                    linksReadDb = DatabaseManager.getInstance(context).getReadableDatabase();
                }
            }
        }
        return linksReadDb;
    }

    public static SQLiteDatabase getLinksWriteDb(Context context) {
        if (linksWriteDb == null) {
            synchronized (linksWriteLock) {
                if (linksWriteDb == null) {
                    linksWriteDb = DatabaseManager.getInstance(context).getWritableDatabase();
                }
            }
        }
        return linksWriteDb;
    }

    public static void closeGroupDbs() {
        // Only the cached references are dropped and the databases are not closed here, so the
        // next getter call asks the helper again.
        synchronized (groupReadLock) {
            groupReadDb = null;
        }

        synchronized (groupWriteLock) {
            groupWriteDb = null;
        }
    }

    public static void closeLinksDbs() {
        synchronized (linksReadLock) {
            linksReadDb = null;
        }

        synchronized (linksWriteLock) {
            linksWriteDb = null;
        }
    }
}
