package com.zalrebex.zangi.core.animation

import java.io.Serializable

/**
 * A GIF's frame in the GIF grid (or where an animation lays a GIF): its top-left position and its size. size.value is
 * the width, which the grid stretches or shrinks to fill a row; the height stays as made.
 */
class AnimationHelper(x: Float, y: Float, width: Float, val height: Float) : Serializable {

    /**
     * Lets callers pass an integer width; it is taken as a float.
     */
    constructor(x: Float, y: Float, width: Int, height: Float) : this(x, y, width.toFloat(), height)

    class Position(var x: Float, var y: Float) : Serializable

    class Size(var value: Float) : Serializable

    val position = Position(x, y)
    /**
     * Size is a mutable box: changing size.value moves width and right, while height stays fixed.
     */
    val size = Size(width)

    val width: Float get() = size.value
    val right: Float get() = position.x + size.value
    val bottom: Float get() = position.y + height

    companion object {
        /**
         * One shared instance: any change to its size or position is seen by every caller of
         * getInstance.
         */
        private val instance = AnimationHelper(0f, 0f, 0f, 0f)

        /** The grid's row: its width is the screen's. */
        @JvmStatic
        fun getInstance(): AnimationHelper = instance

        /** A new empty frame at 0,0. */
        @JvmStatic
        fun getDefaultAnimation(): AnimationHelper = AnimationHelper(0f, 0f, 0f, 0f)
    }
}
