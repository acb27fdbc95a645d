package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import com.zalrebex.zangi.core.services.impl.ChatDataService
import java.io.File
import java.io.Serializable

/**
 * A GIF kept on the device (table gif_Table): its id, the GIF and thumbnail files, when it was
 * last used, and its size. GIF files live in animationsDir as <id>.gif, thumbnails as <id>.jpg.
 */
class Giphy : Serializable {
    /**
     * Also the file name in animationsDir: <id>.gif and <id>.jpg.
     */
    var id: String? = null
    var path: String? = null
    var thumbPath: String? = null
    var time: Long = 0
    /**
     * 0 until set.
     */
    var width: Float = 0f
    var height: Float = 0f

    constructor()

    constructor(cursor: Cursor) {
        id = cursor.getString(cursor.getColumnIndex("gif_id"))
        path = cursor.getString(cursor.getColumnIndex("gif_path"))
        thumbPath = cursor.getString(cursor.getColumnIndex("gif_thumb_path"))
        time = cursor.getLong(cursor.getColumnIndex("gif_time"))
        width = cursor.getFloat(cursor.getColumnIndex("gif_width"))
        height = cursor.getFloat(cursor.getColumnIndex("gif_height"))
    }

    companion object {
        /**
         * Plain concatenation, so animationsDir must end with a separator; a null id gives a name
         * ending "null.gif".
         */
        fun gifPath(id: String?): String = ChatDataService.animationsDir + id + ".gif"

        fun gifThumbPath(id: String?): String = ChatDataService.animationsDir + id + ".jpg"

        /**
         * A null id gives false before any path is built.
         */
        fun isGifExist(id: String?): Boolean = id != null && File(gifPath(id)).exists()

        fun isGifThumbExist(id: String?): Boolean = id != null && File(gifThumbPath(id)).exists()
    }
}
