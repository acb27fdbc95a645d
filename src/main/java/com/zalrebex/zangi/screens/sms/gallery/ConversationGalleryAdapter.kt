/*
 * Backs a conversation gallery grid where the user picks photos or videos to attach, with a cap on
 * how many can be picked and no mixing of the two kinds. A tap on a cell runs selectItem or
 * deselectItem, tells the weakly held listener, updates the cell's selected look, and then puts a
 * thumbnail for the picked file into the shared BaseImageLoader cache. selectedItems and the two
 * per-type counters are shared state that must change together. setItems has to run before any
 * binding, because several methods dereference items with !!.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.core.enums.MediaType
import com.zalrebex.zangi.core.util.MediaItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.utils.BaseImageLoader
import com.zalrebex.zangi.screens.utils.ImageCache
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.MessageFileHelper
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference
import java.util.Locale

class ConversationGalleryAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val logTag = "myLogs"
    private var items: MutableList<MediaItem>? = null
    private val selectedItems = ArrayList<MediaItem>()
    /**
     * Held weakly, so a listener that has been collected is skipped without an error.
     */
    var listener: WeakReference<SelectionListener>? = null

    /**
     * These track how many of each kind are in selectedItems, so selectItem can refuse mixing
     * without scanning the list.
     */
    private var selectedVideoCount = 0
    private var selectedPhotoCount = 0


    private val videoViewType = 1
    private var photoViewType = 0


    enum class AddResult {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL;
    }

    /**
     * viewType is ignored here, so photos and videos use the same ConversationGalleryItem cell.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ConversationGalleryItem(context)
        view.setOnClickListener {
            val isSelected: Boolean
            if (selectedItems.contains(view.source)) {
                // deselectItem reports whether the item was removed, so a failed removal leaves
                // the cell shown as selected.
                isSelected = !deselectItem(view.source)
            } else {
                val mediaItem = view.source!!
                when (selectItem(mediaItem)) {
                    AddResult.ADDED_SUCCESSFUL -> {
                        isSelected = true
                    }
                    AddResult.VIDEO_WITH_PHOTO_LIMIT -> {
                        BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_image_or_video_limit)
                        isSelected = false
                    }
                    AddResult.VIDEO_WITH_VIDEO_LIMIT -> {
                        BaseScreenFragment.showCustomToastRes(MainApplication.getMainContext(), R.string.gallery_video_limit)
                        isSelected = false
                    }
                    AddResult.MAX_COUNT_LIMIT -> {
                        // The cap from MediaUtils.getSignalRetryDelay is formatted into the
                        // message, so the toast shows the same number that selectItem checks
                        // against.
                        val message = String.format(Locale.getDefault(),
                                MainApplication.getMainContext().getString(R.string.gallery_selected_items_limit),
                                MediaUtils.getSignalRetryDelay())
                        BaseScreenFragment.showCustomToast(MainApplication.getMainContext(), message)
                        isSelected = false
                    }
                    else -> {
                        isSelected = false
                    }
                }
            }
            // This runs after every tap, even a refused one, so the listener can fire a second
            // time when selectItem has already notified it.
            listener?.get()?.onSelectionChanged(selectedItems)

            view.setSelected(isSelected)

            if (isSelected) {
                if (view.source is VideoEntry) {
                    val item = view.source as VideoEntry
                    // If a bitmap is cached under the key from R.id.item, a mutable copy is stored
                    // under the file path. Otherwise a background task builds the thumbnail.
                    val bitmap = BaseImageLoader.getCache().getBitmap(R.id.item.toString())
                    if (bitmap != null) {
                        val cacheBitmap = bitmap.copy(bitmap.config!!, true)
                        BaseImageLoader.getCache().putBitmap(item.path, cacheBitmap)
                    } else {
                        CacheThumbnailTask(item.path, true).execute()
                    }

                } else if (view.source is PhotoEntry) {
                    val item = view.source as PhotoEntry
                    val bitmap = BaseImageLoader.getCache().getBitmap(R.id.item.toString())
                    if (bitmap != null) {
                        val cacheBitmap = bitmap.copy(bitmap.config!!, true)
                        BaseImageLoader.getCache().putBitmap(item.path, cacheBitmap)
                    } else {
                        CacheThumbnailTask(item.path, false).execute()
                    }
                }

            }
        }
        return ItemViewHolder(view)
    }

    /**
     * Fills the shared image cache off the main thread and does nothing if the path already has a
     * bitmap.
     */
    private class CacheThumbnailTask(private val filePath: String, private val isVideo: Boolean?) : AsyncTask<Void, Void, Void>() {
        private val imageCache: ImageCache = BaseImageLoader.getCache()

        override fun doInBackground(vararg params: Void): Void? {
            // This check skips rebuilding the thumbnail when an earlier tap has already cached it.
            if (imageCache.getBitmap(filePath) == null) {
                val thumb = MessageFileHelper.createThumbnail(filePath, isVideo)
                imageCache.putBitmap(filePath, thumb)
            }
            return null
        }
    }

    override fun getItemCount(): Int {
        // This returns 0 before setItems is called, so RecyclerView never asks to bind or type a
        // position while items is still null.
        return if (items != null) items!!.size else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as ConversationGalleryItem
        val item = items!![position]
        view.configureItem(item, selectedItems.contains(items!![position]))
    }

    fun setItems(_items: MutableList<MediaItem>) {
        items = _items
        notifyDataSetChanged()
    }

    /**
     * This returns the backing list itself, so callers see later changes to the selection.
     */
    fun getSelectedItems(): List<MediaItem> {
        return selectedItems
    }

    /**
     * The counters are reset together with the list so that the limits in selectItem start again
     * from zero.
     */
    fun clearSelection() {
        selectedPhotoCount = 0
        selectedVideoCount = 0
        selectedItems.clear()
        listener?.get()?.onSelectionChanged(selectedItems)
        notifyDataSetChanged()
    }


    override fun getItemViewType(position: Int): Int {
        val item = items!![position]

        when (item.type) {
            MediaType.VIDEO_ENTRY -> return videoViewType

            MediaType.PHOTO_ENTRY -> return photoViewType

            else -> return 0
        }
    }

    fun resetCounters() {
        selectedPhotoCount = 0
        selectedVideoCount = 0
    }

    /**
     * The counter is lowered only when removal succeeds. The listener is called only when a kind's
     * count drops to 0, for example when the last selected video is removed.
     */
    fun deselectItem(item: MediaItem?): Boolean {
        val removed = selectedItems.remove(item)
        if (removed) {
            when (item?.type) {
                MediaType.VIDEO_ENTRY -> {
                    selectedVideoCount--
                    if (selectedVideoCount == 0) {
                        listener?.get()?.onSelectionChanged(selectedItems)
                    }
                }
                MediaType.PHOTO_ENTRY -> {
                    selectedPhotoCount--
                    if (selectedPhotoCount == 0) {
                        listener?.get()?.onSelectionChanged(selectedItems)
                    }
                }
                else -> {}
            }

        }
        return removed
    }

    /**
     * Replaces each item whose imageId matches an incoming entry and rebuilds the selection from
     * those matches. Two grid items with the same imageId would both be replaced, and the entry
     * would be added twice. selectedPhotoCount and selectedVideoCount are not changed here.
     */
    fun updateSelectedPhotos(selectedItems: List<PhotoEntry>) {
        this.selectedItems.clear()
        for (entry in selectedItems) {
            var i = 0
            val size = items!!.size
            while (i < size) {
                if (items!![i] is PhotoEntry) {
                    if ((items!![i] as PhotoEntry).imageId == entry.imageId) {
                        items!![i] = entry
                        this.selectedItems.add(entry)
                    }
                }
                i++
            }
        }

        listener?.get()?.onSelectionChanged(this.selectedItems)

        notifyDataSetChanged()
    }

    /**
     * Works the same way as updateSelectedPhotos, but matches VideoEntry items by videoId.
     */
    fun updateSelectedVideos(selectedItems: List<VideoEntry>) {
        this.selectedItems.clear()
        for (entry in selectedItems) {
            var i = 0
            val size = items!!.size
            while (i < size) {
                if (items!![i] is VideoEntry) {
                    if ((items!![i] as VideoEntry).videoId == entry.videoId) {
                        items!![i] = entry
                        this.selectedItems.add(entry)
                    }
                }
                i++
            }
        }

        listener?.get()?.onSelectionChanged(this.selectedItems)

        notifyDataSetChanged()
    }

    // Photos and videos can't be selected together
    private fun selectItem(item: MediaItem): AddResult {
        // The cap is checked before the media type, so a full selection returns MAX_COUNT_LIMIT
        // for any item. For example, with a cap of 10 and 10 items selected, the eleventh tap is
        // refused.
        if (selectedItems.size >= MediaUtils.getSignalRetryDelay()) {
            return AddResult.MAX_COUNT_LIMIT
        }
        when (item.type) {
            MediaType.VIDEO_ENTRY -> {
                if (selectedPhotoCount != 0) {
                    return AddResult.VIDEO_WITH_PHOTO_LIMIT
                }
            }
            MediaType.PHOTO_ENTRY -> {
                if (selectedVideoCount != 0) {
                    // A photo after a video returns the same result as a video after a photo, so
                    // users see the same toast in both cases.
                    return AddResult.VIDEO_WITH_PHOTO_LIMIT
                }
            }
            else -> {
                // Items that are neither photos nor videos are always refused.
                return AddResult.VIDEO_WITH_PHOTO_LIMIT
            }
        }


        if (selectedItems.add(item)) {
            when (item.type) {
                MediaType.VIDEO_ENTRY -> {
                    // The listener is told only when a kind gets its first item, going from 0 to
                    // 1, before the counter is increased.
                    if (selectedVideoCount == 0) {
                        listener?.get()?.onSelectionChanged(selectedItems)
                    }
                    selectedVideoCount++
                }
                MediaType.PHOTO_ENTRY -> {
                    if (selectedPhotoCount == 0) {
                        listener?.get()?.onSelectionChanged(selectedItems)
                    }
                    selectedPhotoCount++
                }
                else -> {}
            }
            return AddResult.ADDED_SUCCESSFUL
        }
        return AddResult.ADDED_UNSUCCESSFUL
    }

    interface SelectionListener {
        fun onSelectionChanged(selectedItems: ArrayList<MediaItem>)
    }
}
