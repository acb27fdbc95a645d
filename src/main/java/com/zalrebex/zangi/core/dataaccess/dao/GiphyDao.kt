/*
 * Stores GIF records in gif_Table, keyed by gif_id, and reads them back as Giphy objects. Reads
 * use the group read connection from DatabaseConnections and writes use the write connection.
 * saveGiphy first queries for the id and then inserts or updates, so it works as an upsert.
 * getAllGiphy returns rows newest first and, while walking them, deletes through deleteGiphy every
 * row whose file path no longer exists on disk. Most methods catch exceptions and only log them,
 * so callers get no failure signal.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.util.AppLogger
import java.io.File

class GiphyDao(private var context: Context?) : BaseDao<Giphy>() {
    private val tag = javaClass.canonicalName

    override fun deleteGiphy(giphy: Giphy?) {
        if (giphy == null || giphy.id == "")
            return
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf("${giphy.id}"))

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

    }

    /**
     * Rewrites the time, size and path columns of the row matching giphy.id and leaves the id
     * unchanged. A missing row only means that zero rows are updated.
     */
    override fun updateGiphy(giphy: Giphy?, forceUpdate: Boolean) {
        if (giphy == null)
            return

        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            val values = ContentValues()
            values.put("gif_time", giphy.time)
            values.put("gif_width", giphy.width)
            values.put("gif_height", giphy.height)
            values.put("gif_path", giphy.path)
            values.put("gif_thumb_path", giphy.thumbPath)
            db.update("gif_Table", values, "gif_id=?", arrayOf("${giphy.id}"))

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

    }

    /**
     * Projection used by getGiphyById; it lists the same six columns that saveGiphy writes.
     */
    fun getColumnNames(): Array<String> {
        return arrayOf("gif_id", "gif_path", "gif_thumb_path", "gif_time", "gif_height", "gif_width")
    }

    override fun saveGiphy(giphy: Giphy?) {
        val db = DatabaseConnections.getGroupReadDb(context)
        if (db != null) {
            // This lookup only decides between insert and update; its rows are never read.
            val cursor = db.rawQuery("Select * from gif_Table WHERE gif_id=?;", arrayOf("${giphy?.id}"))
            if (null != cursor) {
                try {
                    val dbs = DatabaseConnections.getGroupWriteDb(context)
                    val values = ContentValues()
                    values.put("gif_id", giphy?.id)
                    values.put("gif_path", giphy?.path)
                    values.put("gif_thumb_path", giphy?.thumbPath)
                    values.put("gif_time", giphy?.time)
                    values.put("gif_width", giphy?.width)
                    values.put("gif_height", giphy?.height)

                    // Insert when no row exists for this id, otherwise update it
                    if (cursor.count == 0) {
                        dbs.insert("gif_Table", null, values)
                    } else {
                        dbs.update("gif_Table", values, "gif_id= ?", arrayOf("${giphy?.id}"))
                    }


                } catch (e: Exception) {
                    AppLogger.logError(tag, "!!!!!Can't from DB Gifs")
                    AppLogger.logError(tag, e.message)
                } finally {
                    cursor.close()
                }
            }
        }

    }

    fun cursorToGiphy(cursor: Cursor): Giphy {
        return Giphy(cursor)
    }


    /**
     * Returns null for a null id or when nothing matches. If several rows share the id, the loop
     * keeps the last one read.
     */
    fun getGiphyById(gifId: String?): Giphy? {
        if (gifId == null)
            return null
        var giphy: Giphy? = null
        var cursor: Cursor? = null

        val db = DatabaseConnections.getGroupReadDb(context)

        if (db != null) {
            val whereclause = "gif_id=?"

            cursor = db.query("gif_Table",
                    getColumnNames(), whereclause, arrayOf(gifId), null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    giphy = cursorToGiphy(cursor)
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return giphy
    }

    fun deleteGiphyById(id: String?) {
        if (id == null || id == "")
            return
        try {
            val db = DatabaseConnections.getGroupWriteDb(context)
            db?.delete("gif_Table", "gif_id = ?", arrayOf(id))

        } catch (e: Exception) {
            AppLogger.logError(tag, e.message)
        }

    }

    /**
     * Rows come newest first by gif_time. Each row is wrapped into a Giphy once to check its file
     * and once more to add it or to delete it.
     */
    fun getAllGiphy(): ArrayList<Giphy> {
        val list = ArrayList<Giphy>()
        val db = DatabaseConnections.getGroupReadDb(context)
        if (db != null) {
            val cursor = db.rawQuery("Select * from gif_Table ORDER BY gif_time DESC", null)
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        // Entries whose file no longer exists are removed from the table
                        val file = File(Giphy(cursor).path)
                        if (file.exists()) {
                            list.add(Giphy(cursor))
                        } else {
                            // Removal goes through deleteGiphy, so the returned list holds only
                            // GIFs whose files are present.
                            deleteGiphy(Giphy(cursor))
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
        return list
    }

}
