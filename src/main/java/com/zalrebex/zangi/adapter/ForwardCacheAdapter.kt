/*
 * Lists per-conversation storage use and lets the user clear chosen media kinds, either for one
 * conversation or for all of them. Position 0 is a total-size row and position 1 a fixed label
 * row, and each later position maps to conversationSizes[position - 2]. A click opens an options
 * dialog, and a background thread matches the chosen labels against string resources and deletes
 * matching messages through the storage service. That thread then saves and reloads the sizes. The
 * reloaded list is pushed into the adapter, and into a DataStorageActivity host, on the UI thread.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.utils.AvatarCache
import com.zalrebex.zangi.utils.AlertDialogView
import com.zalrebex.zangi.utils.AlertDialogs
import com.pcglobalco.bingotelapp.R
import kotlin.concurrent.thread

class ForwardCacheAdapter(
        var context: Context,
        var activity: Activity?,
        conversationMap: HashMap<String, Conversation>,
        private val showSizes: Boolean?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = ForwardCacheAdapter::class.java.simpleName

    /**
     * The three view types depend on position alone, not on the data at that position.
     */
    private val footerViewType = 1
    private val subViewType = 2
    private val cacheViewType = 3

    private val avatarLoader: AvatarCache

    /**
     * Backing field: the getter below turns null into an empty map, and the setter ignores null,
     * so the current map is kept.
     */
    private var conversationMapValue: HashMap<String, Conversation>? = null
    /**
     * Get conversationMap
     */

    /**
     * Set conversationMap
     */
    var conversationMap: HashMap<String, Conversation>?
        get() {
            if (conversationMapValue == null) {
                conversationMapValue = HashMap()
            }
            return conversationMapValue
        }
        set(conversationMap) {
            if (conversationMap != null) {
                this.conversationMapValue = conversationMap
            }
        }

    private var viewContext: Context? = null

    /**
     * Backing list, read through conversationSizes, whose getter turns null into an empty list.
     */
    private var conversationSizesValue: List<ConversationSize>? = null
    /**
     * Get conversationSizes
     */

    /**
     * Set conversationSizes
     */
    var conversationSizes: List<ConversationSize>?
        get() {
            if (conversationSizesValue == null) {
                conversationSizesValue = ArrayList()
            }
            return conversationSizesValue
        }
        set(conversationSizes) {
            if (conversationSizes != null) {
                this.conversationSizesValue = conversationSizes
            }
            // Passing null keeps the old list but still refreshes if that list is non-empty, while
            // an empty resulting list triggers no refresh.
            if (conversationSizesValue!!.isNotEmpty()) {
                this.notifyDataSetChanged()
            }
        }

    init {
        avatarLoader = AvatarCache(context, R.drawable.chat_default_avatar)
        viewContext = context
        // Assigned through the property setter, so the map lands in conversationMapValue.
        this.conversationMap = conversationMap
    }

    /**
     * Example: with three sizes, getItemCount is 5; position 0 is the total row, position 1 the
     * label row, and positions 2 to 4 are cache rows.
     */
    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> return footerViewType
            1 -> return subViewType
        }
        return cacheViewType
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createViewHolderForType(group, viewType)
    }

    private fun createViewHolderForType(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == footerViewType) {
            return createFooterViewHolder(group)
        } else if (viewType == subViewType) {
            return createSubViewHolder(group)
        }

        return createCacheViewHolder(group)
    }

    private fun createFooterViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        // The parent group is not used; each row view is built from viewContext and told whether
        // to show sizes.
        val view = FooterView(viewContext!!, showSizes)
        return FooterViewHolder(view)
    }

    private fun createSubViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val view = SubView(viewContext!!, showSizes)
        return SubViewHolder(view)
    }

    private fun createCacheViewHolder(group: ViewGroup): RecyclerView.ViewHolder {
        val view = CacheItemView(viewContext!!, showSizes)
        // The holder keeps a reference to the map object returned now, so assigning a different
        // map later does not reach holders already created.
        return CacheViewHolder(view, conversationMap)
    }

    private fun bindHolderOfType(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = holder.itemViewType
        if (itemViewType == footerViewType) {
            bindFooter(holder as FooterViewHolder)
        } else if (itemViewType == subViewType) {
            bindSubView(holder as SubViewHolder)
        } else {
            bindCacheViewHolder(holder as CacheViewHolder, position)
        }
    }

    private fun bindCacheClick(holder: CacheViewHolder, size: ConversationSize) {
        // The conversation and its jid are looked up in the map when the row is tapped, not when
        // it is bound.
        holder.itemView.setOnClickListener {
            val conversation = conversationMap?.get(size.jid)
            val conversationJid = conversation?.conversationJid
            AlertDialogs.showOptionsDialog(context, size, AlertDialogView.AlertType.CACHE_USAGE_MEDIA_TYPE, object : AlertDialogView.AlertDelegate {
                // Only the multi-choice result acts; a single string selection is ignored.
                override fun onStringSelected(value: String) {

                }

                override fun onListSelected(list: List<String>) {
                    // clearing runs off the UI thread
                    thread {
                        for (listItem in list) {
                            // Selections are matched by their localized label. Each match zeroes
                            // that part of the size object and deletes the conversation's messages
                            // of the type passed for it: 1, 2, 6 and 4 for photos, videos, files
                            // and voice.
                            if (listItem == context.getString(R.string.photos)) {
                                size.imagesSize = 0
                                clearChatsOfMediaType(conversationJid!!, 1)
                            } else if (listItem == context.getString(R.string.videos)) {
                                size.videosSize = 0
                                clearChatsOfMediaType(conversationJid!!, 2)
                            } else if (listItem == context.getString(R.string.files)) {
                                size.filesSize = 0
                                clearChatsOfMediaType(conversationJid!!, 6)
                            } else if (listItem == context.getString(R.string.voice)) {
                                size.voiceSize = 0
                                clearChatsOfMediaType(conversationJid!!, 4)
                            }
                        }

                        // When no last message remains, the whole conversation is deleted through
                        // the contact manager.
                        if (Engine.getInstance().storageService.getLastMessage(conversationJid) == null) {
                            removeConversation(conversationJid!!)
                        }
                        // The zeroed size object is saved before the change notification is
                        // posted, and the list is reloaded from ConversationSize afterwards on the
                        // UI thread.
                        ConversationSize.updateConversationSize(size)
                        notifyConversationChanged(conversationJid!!)

                        // Adapter state and the host activity are touched only on the UI thread.
                        // With a null activity the list is not refreshed, although the deletions
                        // have already run.
                        activity?.runOnUiThread {
                            conversationSizes = ConversationSize.getList()
                            notifyDataSetChanged()
                            // Keeps the host activity's caches the same as the adapter's list.
                            if (activity is DataStorageActivity) {
                                (activity as DataStorageActivity).caches = conversationSizes
                            }
                        }
                    }
                }
            })
        }
    }

    private fun removeConversation(conversationJid: String) {
        // Loads the conversation again by jid right before passing it to the contact manager for
        // deletion.
        val conversation: Conversation = Engine.getInstance().storageService.getConversationByJid(conversationJid)
        BaseScreenFragment.getContactManager().deleteConversation(conversation)
    }

    private fun notifyConversationChanged(conversationJid: String) {
        // The jid travels under this extra key with a CONVERSATION_CHANGED notification, so other
        // listeners can refresh that conversation.
        val eventData = Intent()
        eventData.putExtra("com.pcglobalco.bingotelapp.c_jid", conversationJid)
        Notifications.postNotification(Notifications.NotificationId.CONVERSATION_CHANGED, eventData)
    }

    private fun clearChatsOfMediaType(conversationJid: String, type: Int) {
        // Asks storage for one conversation's message ids of the given type and deletes each one,
        // passing true to deleteMessageForAll.
        val conversations = Engine.getInstance().storageService.getMessageIdsOf(conversationJid, type)
        for (conversation in conversations) {
            Engine.getInstance().storageService.deleteMessageForAll(conversation, true)
        }
    }

    private fun clearConversationsOfType(type: Int) {
        // Same as above, but the items to delete come from getMessageJidList(type) rather than
        // from a single conversation.
        val conversations = Engine.getInstance().storageService.getMessageJidList(type)
        for (conversation in conversations) {
            Engine.getInstance().storageService.deleteMessageForAll(conversation, true)
        }
    }

    private fun bindFooterClick(holder: FooterViewHolder) {
        // Totals are summed when the row is bound, not when it is tapped, so the dialog shows the
        // sizes as of the last bind. Example: rows with imagesSize 10 and 5 give imagesTotal 15.
        var imagesTotal: Long = 0
        var videoTotal: Long = 0
        var filesTotal: Long = 0
        var voiceTotal: Long = 0

        val list = conversationSizes
        for (size in list!!) {
            imagesTotal += size.imagesSize
            videoTotal += size.videosSize
            filesTotal += size.filesSize
            voiceTotal += size.voiceSize
        }

        val size = ConversationSize(imagesTotal, videoTotal, filesTotal, voiceTotal)

        holder.itemView.setOnClickListener {
            AlertDialogs.showOptionsDialog(context, size, AlertDialogView.AlertType.CACHE_USAGE_MEDIA_TYPE, object : AlertDialogView.AlertDelegate {
                override fun onStringSelected(value: String) {

                }

                override fun onListSelected(list: List<String>) {
                    // clearing runs off the UI thread
                    thread {
                        // Each stored size entry is reloaded, its selected parts are zeroed, and
                        // it is saved. clearConversationsOfType runs once per entry for each
                        // selected label.
                        val updated = ConversationSize.getList()
                        for (sizeItem in updated) {
                            for (i in list.indices) {
                                val listItem = list[i]
                                if (listItem == context.getString(R.string.photos)) {
                                    sizeItem.imagesSize = 0
                                    clearConversationsOfType(1)
                                } else if (listItem == context.getString(R.string.videos)) {
                                    sizeItem.videosSize = 0
                                    clearConversationsOfType(2)
                                } else if (listItem == context.getString(R.string.files)) {
                                    sizeItem.filesSize = 0
                                    clearConversationsOfType(6)
                                } else if (listItem == context.getString(R.string.voice)) {
                                    sizeItem.voiceSize = 0
                                    clearConversationsOfType(4)
                                }
                            }
                            ConversationSize.updateConversationSize(sizeItem)
                        }
                        // Read again after every entry has been saved, so the UI receives the
                        // stored state.
                        val conversationSizes = ConversationSize.getList()

                        activity?.runOnUiThread {
                            // This setter notifies only when the list is non-empty, which is why
                            // notifyDataSetChanged is also called explicitly.
                            this@ForwardCacheAdapter.conversationSizes = conversationSizes
                            notifyDataSetChanged()
                            if (activity is DataStorageActivity) {
                                (activity as DataStorageActivity).caches = this@ForwardCacheAdapter.conversationSizes
                            }
                        }
                    }
                }
            })
        }
    }

    private fun bindCacheViewHolder(holder: CacheViewHolder, position: Int) {
        // Cache rows start at position 2, so position 2 reads index 0.
        val pos = position - 2
        val size = conversationSizes!![pos]

        // The click listener is set again on each bind, so it always uses the size object
        // currently at this position.
        bindCacheClick(holder, size)
        holder.bindSize(viewContext!!, size)
    }

    private fun bindFooter(holder: FooterViewHolder) {
        val list = conversationSizes
        // The total is the sum of every row's total; for example, rows of 1024 and 2048 give 3072
        // before formatting.
        var cache: Any = ""
        if (list != null) {
            var total: Long = 0
            for (size in list) {
                total += size.total
            }
            cache = PhoneUtils.formatFileSize(total)
        }

        bindFooterClick(holder)
        holder.bindFooterText(cache)
    }

    private fun bindSubView(holder: SubViewHolder) {
        // The label row always shows the messages indicator string.
        val res = viewContext!!.resources
        val leftIndicator = res.getString(R.string.indicator_messages)
        holder.bindText(leftIndicator)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolderOfType(holder, position)
    }

    /**
     * Adds two for the total and label rows; the map size is used only when the sizes getter
     * returns null.
     */
    override fun getItemCount(): Int {
        val sizes = conversationSizes
        if (sizes != null) {
            return sizes.size + 2
        }
        return conversationMap!!.size + 2
    }
}
