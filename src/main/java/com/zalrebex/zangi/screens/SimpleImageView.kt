package com.zalrebex.zangi.screens

import android.content.Context
import com.zalrebex.zangi.screens.widget.SimpleLoadTask

/**
 * An avatar view that also shows other images (thumbnails, stickers, file icons); the load for
 * them runs in its own task slot, apart from the avatar task.
 */
open class SimpleImageView(context: Context) : AvatarImageView(context) {
    /**
     * A slot of its own, so an image load and the avatar load never share one task field.
     */
    private var simpleTask: SimpleLoadTask? = null

    fun getSimpleTask(): SimpleLoadTask? {
        return simpleTask
    }

    fun setSimpleTask(task: SimpleLoadTask?) {
        simpleTask = task
    }
}
