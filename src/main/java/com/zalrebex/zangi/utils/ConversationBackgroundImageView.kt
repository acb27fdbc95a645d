/*
 * Draws a conversation's chat background as one bitmap, scaled to cover the display.
 * setBitmapByConversation classifies the conversation's background path as a plain colour, the
 * default image or a custom image, then assigns the bitmap property. A custom image comes from
 * ConversationManager's loadBitmap, or otherwise later through a BitmapCallback. The bitmap setter
 * swaps a null value for the manager's default and posts invalidate to the UI thread, so
 * assignments made from callbacks also lead to a redraw. onDraw recomputes the source and
 * destination rectangles against the display size on every frame before drawing.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.content.ContextCompat
import android.view.View
import android.view.WindowManager
import com.zalrebex.zangi.callbacks.BitmapCallback
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.sms.ChatFragment.BackgroundType
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.runOnUiThread

class ConversationBackgroundImageView : View {
    private var bitmap: Bitmap? = null
        set(value) {
            field = if (value == null) {
                ConversationManager.loadDefaults()
                ConversationManager.defaultBitmap()
            } else value

            context.runOnUiThread {
                invalidate()
            }
        }
    private var srcRect: Rect? = null
    private var dstRect: Rect? = null
    var rotation: Int = 0
    private val paint = Paint()

    constructor(context: Context) : super(context) {
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        rotation = display.rotation
    }

    fun setBitmapByConversation(conversation: Conversation?) {
        if (conversation == null) {
            bitmap = ConversationManager.defaultBitmap()
            return
        }

        val type = run {
            // A non-empty path that differs from the default path is custom, unless it starts with
            // "def", which selects a plain colour fill; a null, empty or default path gives
            // DEF_BG.
            if (conversation.backgroundPath != null && conversation.backgroundPath!!.isNotEmpty() && conversation.backgroundPath != ConversationManager.defaultBackgroundPath()) {
                if (conversation.backgroundPath!!.startsWith("def"))
                    BackgroundType.NO_BG
                else
                    BackgroundType.CUSTOM_BG
            } else
                BackgroundType.DEF_BG
        }

        when(type) {
            BackgroundType.NO_BG -> {
                val width = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width
                val height = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height
                // Requires ConversationManager to hold a live activity, because the display width
                // and height are force-unwrapped; the new bitmap is then painted with the tab
                // background colour.
                bitmap = Bitmap.createBitmap(width!!, height!!, Bitmap.Config.ARGB_8888)
                val canvas =  Canvas(bitmap!!)
                canvas.drawColor(ContextCompat.getColor(context, R.color.extra_tab_bg_color))
            }
            BackgroundType.DEF_BG -> {
                // A null default still passes through the setter, which calls loadDefaults before
                // reading the default again.
                if (ConversationManager.defaultBitmap() != null)
                    bitmap = ConversationManager.defaultBitmap()
                else
                    bitmap = null
            }
            BackgroundType.CUSTOM_BG -> {
                val bitmap = ConversationManager.loadBitmap(conversation.backgroundPath ?: "")
                // On a cache miss, loadBackground delivers the image later; a null result there
                // also falls back to the default through the setter.
                if (bitmap == null) {
                    ConversationManager.loadBackground(conversation, object : BitmapCallback {
                        override fun onBitmap(bitmap: Bitmap?) {
                            this@ConversationBackgroundImageView.bitmap = bitmap
                        }
                    })
                } else {
                    this@ConversationBackgroundImageView.bitmap = bitmap
                }
            }
        }
    }
    // scales the bitmap by the larger ratio so it covers the whole view
    private fun viewAndBitmapRelation(bitmap: Bitmap?, viewWidth: Int, viewHeight: Int) {
        if (bitmap != null) {
            val wrate = viewWidth / bitmap.width.toDouble()
            val hrate = viewHeight / bitmap.height.toDouble()

            srcRect = Rect(0, 0, bitmap.width, bitmap.height)

            // For example, a 1080x1920 display and a 540x1280 bitmap give wrate 2.0 and hrate 1.5,
            // so dstRect becomes 0,0,1080,2560 and the part below the canvas is clipped.
            dstRect = if (wrate > hrate)
                Rect(0, 0, (bitmap.width * wrate).toInt(), (bitmap.height * wrate).toInt())
            else
                Rect(0, 0, (bitmap.width * hrate).toInt(), (bitmap.height * hrate).toInt())
        }
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.also {
            // The view's own size is not used; the target is the activity's display, or
            // MediaUtils' screen size when no activity is held.
            val width = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.width ?: MediaUtils.getScreenSize().x
            val height = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.height ?: MediaUtils.getScreenSize().y
            viewAndBitmapRelation(it, width, height)

            bitmap?.also { bm ->
                if (dstRect != null && canvas != null) {
                    canvas.drawBitmap(bm, srcRect, dstRect!!, paint)
                }
            }
        }
    }
}
