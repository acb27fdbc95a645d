/*
 * Lays out locally stored GIFs in justified rows of equal height and shows each cell either as a
 * static bitmap or as an animated Fresco image. The constructor writes the screen width into the
 * AnimationHelper from getInstance(). layoutItems then turns each Giphy into a GiphyResult whose
 * frame holds its computed size and row position, and bindGif applies that frame size to the cell.
 * isPaused picks the display mode: when false only the decoded thumbnail shows, and when true the
 * Fresco view plays the GIF. pause and resume flip that flag and rebind every cell; a tap sends
 * the GIF and a long press reports it to the listener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.animation.AnimationHelper
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.screens.ConversationHolder
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.utils.MediaUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import java.io.File

/**
 * list must not be null, because the !! in init throws otherwise.
 */
class GiphyGridAdapter(list: ArrayList<Giphy>?, private val context: Context, screenWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Laid-out items in display order; layoutItems replaces the whole list, and bindGif and the
     * click listeners index it by adapter position.
     */
    var giphies = ArrayList<GiphyResult>()
        private set
    private var lastIndex: Int? = 0
    private val className: String = javaClass.canonicalName
    /**
     * Items of the row currently being filled in layoutItems; it is cleared at the start of each
     * layout and whenever a new row begins.
     */
    private val optionalFrames: ArrayList<GiphyResult> = ArrayList()
    var gridLayoutManager: GridLayoutManager? = null

    /**
     * Row height in dp; layoutItems converts it to pixels and scales each GIF's width to that
     * height.
     */
    private val imageSize = 120f
    /**
     * Inset in pixels on each side of the thumbnail, so the thumbnail is the frame size minus 2 *
     * padding in each direction.
     */
    private val padding = 1

    /**
     * The constructor overwrites its size with the screen width before layoutItems reads its width
     * as the row limit.
     */
    private val frameConfig: AnimationHelper = AnimationHelper.getInstance()

    /**
     * True means animated mode, where bindGif shows the Fresco view; false shows only the static
     * thumbnail.
     */
    var isPaused = false
        private set

    var listener: OnGiphyListener? = null

    private var imageLoader: BaseImageLoader? = null

    init {
        frameConfig.size.value = screenWidth.toFloat()
        lastIndex = list!!.size - 1
        // Decodes the thumbnail straight from a file path, so every gifUrl passed to loadImage
        // must be a local file path.
        imageLoader = object : BaseImageLoader(context, true) {
            override fun loadBitmap(data: Any): Bitmap? {
                return BitmapFactory.decodeFile(data as String)
            }
        }
        // listener is still null here, so the initial layout fires no onGiphiesChanged.
        setGiphies(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return buildViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGif(holder as GiphyViewHolder, position)
    }

    override fun getItemCount(): Int {
        return giphies.size
    }

    /**
     * Cells are built in code with the fixed ids that GiphyViewHolder looks up. Both children
     * start GONE as an imageSize dp square until bindGif resizes and shows them.
     */
    fun buildViewHolder(parent: ViewGroup, viewType: Int): GiphyViewHolder {
        val relativeLayout = RelativeLayout(context)
        relativeLayout.id = GiphyViewHolder.getContainerId()

        val rlParams = RelativeLayout.LayoutParams(MediaUtils.dpToPxFloat(imageSize).toInt(), MediaUtils.dpToPxFloat(imageSize).toInt())
        relativeLayout.layoutParams = rlParams

        val imageParams = RelativeLayout.LayoutParams(MediaUtils.dpToPxFloat(imageSize).toInt(), MediaUtils.dpToPxFloat(imageSize).toInt())

        val imageView = SimpleDraweeView(context)
        imageView.id = GiphyViewHolder.getImageId()
        imageView.visibility = View.GONE
        imageView.layoutParams = imageParams
        relativeLayout.addView(imageView)

        val thumbView = ImageView(context)
        thumbView.id = GiphyViewHolder.getThumbId()
        thumbView.visibility = View.GONE
        thumbView.layoutParams = imageParams
        thumbView.scaleType = ImageView.ScaleType.CENTER_CROP
        relativeLayout.addView(thumbView)

        return GiphyViewHolder(relativeLayout)
    }

    /**
     * layoutItems already calls notifyDataSetChanged, so the listener is told only after giphies
     * holds the new layout.
     */
    fun setGiphies(giphyResults: ArrayList<Giphy>) {
        layoutItems(giphyResults)
        if (listener != null) listener!!.onGiphiesChanged()
    }

    fun bindGif(holder: GiphyViewHolder, position: Int) {
        val imageResult = giphies[position]
        val params = RelativeLayout.LayoutParams(imageResult.frame.width.toInt(), imageResult.frame.height.toInt())
        holder.layout!!.layoutParams = params
        holder.imageView.layoutParams = params
        holder.imageView.setPadding(padding, padding, padding, padding)

        // Static mode: show only the decoded thumbnail and stop any animation still running on a
        // recycled cell.
        if (!isPaused) {
            holder.imageView.visibility = View.GONE
            holder.thumbView.visibility = View.VISIBLE

            var thumbParams = RelativeLayout.LayoutParams(imageResult.frame.width.toInt() - padding * 2, imageResult.frame.height.toInt() - padding * 2)
            thumbParams.rightMargin = padding
            thumbParams.leftMargin = padding
            thumbParams.topMargin = padding
            thumbParams.bottomMargin = padding
            holder.thumbView.layoutParams = thumbParams
            holder.thumbView.tag = imageResult.id

            imageLoader?.loadImage(imageResult.gifUrl, holder.thumbView, 0)

            var animatable = holder.imageView.controller?.animatable
            animatable?.stop()

        } else {
            // Animated mode: the thumbnail stays visible under the Fresco view until the final
            // image arrives, so the cell is not blank while loading.
            holder.thumbView.visibility = View.VISIBLE

            val thumbParams = RelativeLayout.LayoutParams(imageResult.frame.width.toInt() - padding * 2, imageResult.frame.height.toInt() - padding * 2)
            thumbParams.rightMargin = padding
            thumbParams.leftMargin = padding
            thumbParams.topMargin = padding
            thumbParams.bottomMargin = padding
            holder.thumbView.layoutParams = thumbParams

            holder.imageView.visibility = View.VISIBLE

            // The controller is rebuilt only when the cell shows a different item. Rebinding the
            // same id keeps the current load and just restarts its animation below.
            if (holder.imageView.tag != imageResult.id) {
                holder.imageView.tag = imageResult.id
                holder.imageView.controller = Fresco.newDraweeControllerBuilder()
                        .setUri(Uri.fromFile(File(imageResult.gifUrl)))
                        .setAutoPlayAnimations(true)
                        .setControllerListener(object : ControllerListener<ImageInfo> {
                            override fun onSubmit(id: String?, callerContext: Any?) {}
                            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                                showFinalImage(id, imageInfo, anim)
                            }

                            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                                showIntermediateImage(id, imageInfo)
                            }

                            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

                            override fun onFailure(id: String?, throwable: Throwable?) {}

                            override fun onRelease(id: String?) {}

                            private fun showFinalImage(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                // Hides the thumbnail 200 ms later, and only if the adapter is
                                // still in animated mode; a resume in between leaves the thumbnail
                                // showing.
                                MainApplication.getMainHandler().postDelayed(object : Runnable {
                                    override fun run() {
                                        if (isPaused) holder.thumbView.visibility = View.GONE
                                    }
                                }, 200)
                            }

                            private fun showIntermediateImage(id: String?, imageInfo: ImageInfo?) {

                            }
                        })
                        .build()
                // These listeners are set only when the controller is rebuilt, and they read
                // the holder's current position when tapped.
                holder.imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val pos = holder.adapterPosition
                        // NO_POSITION means the cell is not currently bound to an adapter
                        // position, so the tap is ignored.
                        if (pos != RecyclerView.NO_POSITION) sendGif(giphies[pos])
                    }

                })

                holder.imageView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        val pos = holder.adapterPosition
                        if (pos != RecyclerView.NO_POSITION) listener?.onGiphySelected(giphies[pos])
                        // Returning true consumes the long press, so the click listener does not
                        // also send the GIF.
                        return true
                    }
                })
            }

            // Runs on every animated bind, including when the controller was kept. If no
            // animatable exists yet, nothing starts here and setAutoPlayAnimations starts playback
            // once the image loads.
            var animatable = holder.imageView.controller?.animatable
            animatable?.start()
        }
    }

    /**
     * Switches to animated mode; calling it while already paused does nothing. With annimate true,
     * the rebind waits 300 ms and is dropped if resume ran meanwhile; with false, every cell
     * rebinds at once.
     */
    fun pause(annimate: Boolean = true) {
        if (!isPaused) {
            isPaused = true
            if (annimate) {
                MainApplication.getMainHandler().postDelayed(object : Runnable {
                    override fun run() {
                        if (isPaused) {
                            notifyDataSetChanged()
                        }
                    }
                }, 300)
            } else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Switches back to static mode and rebinds every cell immediately; it does nothing if not
     * paused.
     */
    fun resume() {
        if (isPaused) {
            isPaused = false
            this.notifyDataSetChanged()
        }
    }

    /**
     * Packs items left to right into rows of frameConfig.width. When the next item does not fit,
     * it either shrinks the current row to take the item in or widens the row and starts a new
     * one. Frame sizes and positions are mutated in place on the GiphyResult objects.
     */
    private fun layoutItems(giphiesDB: ArrayList<Giphy>): ArrayList<Giphy> {
        val gifSearchObjects = ArrayList<GiphyResult>()
        optionalFrames.clear()

        // minWidth is the smallest width seen, capped at 300 and reset when a new row starts;
        // currentMinWidth is the smallest width seen, starting from 1000. Together they decide
        // between shrinking and starting a new row.
        var minWidth = 300f
        var currentMinWidth = 1000f

        for (i in giphiesDB.indices) {
            val giphyImageResult = giphiesDB[i]
            // Entries lacking either file are skipped, so giphies can be shorter than the input
            // list.
            if (giphyImageResult.path == null || giphyImageResult.thumbPath == null) continue

            // Each frame starts at the origin with height imageSize dp and its width scaled to
            // that height.
            val anman = AnimationHelper(0f, 0f, MediaUtils.dpToPx(computeWidth(giphyImageResult, imageSize.toInt())), MediaUtils.dpToPxFloat(imageSize))

            val item = GiphyResult(giphyImageResult.id, giphyImageResult.path, giphyImageResult.thumbPath, giphyImageResult.width, giphyImageResult.height, anman)
            gifSearchObjects.add(item)

            // A GIF wider than the row is clamped to exactly the row width; a zero width gets
            // minWidth instead.
            if (item.frame.width > frameConfig.width) {
                item.frame.size.value = frameConfig.width
            }

            if (item.frame.width == 0f) {
                item.frame.size.value = minWidth
            }

            if (minWidth > item.frame.width) {
                minWidth = item.frame.width
            }

            if (item.frame.width < currentMinWidth) {
                currentMinWidth = item.frame.width
            }

            // Skipped entries have no item, so the previous item is looked up in the built list
            if (gifSearchObjects.size > 1) {
                val lastItem = gifSearchObjects[gifSearchObjects.size - 2]
                val frame = item.frame

                // The item fits strictly inside the row, so it is placed right after the previous
                // item on the same row.
                if (lastItem.frame.right + item.frame.width < frameConfig.width) {
                    frame.position.x = lastItem.frame.right
                    frame.position.y = lastItem.frame.position.y
                    item.frame = frame
                    optionalFrames.add(item)

                } else {
                    // The overflow past the row end is spread over the row's items plus the new
                    // one.
                    val summaryEnlarge = lastItem.frame.right + item.frame.width - frameConfig.width
                    val eachEnlarge = summaryEnlarge / (optionalFrames.size + 1)

                    // Shrinking is rejected if it would take the narrowest width to minWidth or
                    // below. Example: row 1000 with items 500 and 480, new item 420: overflow 400,
                    // eachEnlarge 133, and 420 − 133 = 287 ≤ 300. So both items grow by (1000 −
                    // 980) / 2 = 10, and the new item moves to x 0 under them.
                    if (currentMinWidth - eachEnlarge <= minWidth) {
                        var lastBottom = 0f
                        // optionalFrames is never empty here, because every earlier path leaves at
                        // least the previous item in it.
                        val amountEnlarge = (frameConfig.width - lastItem.frame.right) / optionalFrames.size

                        for (j in 0 until optionalFrames.size) {
                            val item1 = optionalFrames[j]
                            item1.frame.size.value += amountEnlarge

                            if (j != 0) {
                                val item2 = optionalFrames[j - 1]
                                item1.frame.position.x = item2.frame.right
                                item1.frame.position.y = item2.frame.position.y
                            }
                            lastBottom = item1.frame.bottom
                        }

                        // The new item opens the next row at the bottom of the last item of the
                        // finished row.
                        item.frame.position.x = 0f
                        item.frame.position.y = lastBottom

                        item.frame = item.frame

                        // minWidth restarts at the new item's width, capped at 300.
                        if (300f > item.frame.size.value) {
                            minWidth = item.frame.size.value
                        } else {
                            minWidth = 300f
                        }

                        currentMinWidth = item.frame.size.value

                        optionalFrames.clear()
                        optionalFrames.add(item)

                    } else {

                        // Every row item and the new item lose eachEnlarge, and x positions are
                        // re-chained so the new item ends the same row. Example: row 1000 holding
                        // one item of 700, new item 400: overflow 100, eachEnlarge 50, and 400 −
                        // 50 = 350 > 300. The widths become 650 and 350, and the new item starts
                        // at x 650.
                        for (j in 0 until optionalFrames.size) {
                            val item1 = optionalFrames[j]

                            item1.frame.size.value -= eachEnlarge

                            if (item1.frame.width < currentMinWidth) {
                                currentMinWidth = item1.frame.width
                            }

                            if (j != 0) {
                                val item2 = optionalFrames[j - 1]
                                item1.frame.position.x = item2.frame.right
                            }

                            if (j == optionalFrames.size - 1) {
                                item.frame.size.value -= eachEnlarge

                                if (item.frame.width < currentMinWidth) {
                                    currentMinWidth = item.frame.width
                                }

                                item.frame.position.x = item1.frame.right
                                item.frame.position.y = item1.frame.position.y
                            }
                        }
                        optionalFrames.add(item)
                    }
                }
            } else {
                optionalFrames.clear()

                val frame = item.frame
                frame.position.x = 0f
                frame.position.y = 0f
                item.frame = frame

                optionalFrames.add(item)
            }
        }

        // Replaces the whole list and rebinds every cell.
        giphies = gifSearchObjects
        this.notifyDataSetChanged()
        return ArrayList<Giphy>()
    }

    /**
     * Keeps the aspect ratio at the given height; for example, 480×270 at height 120 gives 480 /
     * 2.25 = 213.
     */
    private fun computeWidth(imageResult: Giphy, height: Int): Int {
        return (imageResult.width / (imageResult.height / height.toDouble())).toInt()
    }

    private fun sendGif(gif: GiphyResult) {
        // Sends the GIF to the active conversation with its pending quote, then clears the quote
        // so later messages do not carry it.
        Engine.getInstance().messagingService.sendGifMessage(gif, ConversationHolder.ActiveConversation.getConversation()?.conversationJid, ConversationHolder.ActiveConversation.getConversation()?.isGroup, false, ConversationHolder.activeConversation.quoteMessage)
        ConversationHolder.activeConversation.quoteMessage = null
    }

    /**
     * onGiphiesChanged follows each setGiphies; onGiphySelected follows a long press on an
     * animated cell.
     */
    interface OnGiphyListener {
        fun onGiphiesChanged()
        fun onGiphySelected(giphy: GiphyResult)
    }

    /**
     * Looks up its children by the fixed ids from buildViewHolder. imageView and thumbView are
     * forced non-null, so it works only with cells built there.
     */
    class GiphyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: SimpleDraweeView
        val thumbView: ImageView
        val layout: RelativeLayout?

        init {
            imageView = (itemView.findViewById(imageId) as SimpleDraweeView?)!!
            thumbView = (itemView.findViewById(thumbId) as ImageView?)!!
            layout = itemView.findViewById(containerId) as RelativeLayout?
        }

        companion object {
            private var containerId = 1
            private var thumbId = 2
            private var imageId = 3

            fun getContainerId(): Int {
                return containerId
            }

            fun getThumbId(): Int {
                return thumbId
            }

            fun getImageId(): Int {
                return imageId
            }
        }
    }
}
