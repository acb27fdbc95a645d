/*
 * Shows per-conversation cache usage in a vertical list, or an empty-state message when there is
 * nothing to show. Conversation sizes and a jid-to-conversation map can be pushed in through the
 * two setters before or after the view exists. onCreateView fills in whatever was not supplied
 * from the stored size list and the storage service, then builds the UI and hands both to the
 * adapter. Setters called before onCreateView only store their values, because the adapter does
 * not exist yet; after it, they update the adapter directly.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ForwardCacheAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.SimpleTextView
import com.pcglobalco.bingotelapp.R

class CacheListFragment : BaseScreenFragment() {


    /**
     * An empty list hides the recycler and shows the empty-cache text through onSelectionCleared,
     * while a non-empty one makes the adapter redraw every row. With no adapter yet, the sizes are
     * only kept for onCreateView.
     */
    fun setConversationSizes(sizes: List<ConversationSize>?) {
        this.conversationSizes = sizes
        adapter?.let {
            it.conversationSizes = sizes
            if (sizes!!.size == 0) {
                onSelectionCleared()
            } else
                it.notifyDataSetChanged()
        }
    }

    /**
     * Unlike setConversationSizes, no redraw is requested here.
     */
    fun setConversations(conversations: HashMap<String, Conversation>?) {
        this.conversations = conversations
        adapter?.conversationMap = conversations
    }

    private var cacheUi: CacheFragmentUi? = null
    private var recyclerView: RecyclerView? = null
    private var emptyInfoView: SimpleTextView? = null
    private var adapter: ForwardCacheAdapter? = null
    private var conversationSizes: List<ConversationSize>? = null
    private var conversations: HashMap<String, Conversation>? = null
    private var cache: HashMap<*, *>? = null
    private var isRtl: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        activity!!.setTitle(R.string.cache_usage)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context
        // Builds the jid-to-conversation map from the sizes when no map was supplied; the stored
        // size list is loaded when conversationSizes was not set beforehand.
        if (conversations == null) {
            conversations = HashMap()
            for (conversationSize in conversationSizes ?: ConversationSize.getList()) {
                // Each jid maps to its stored conversation, and a jid listed twice keeps only the
                // last lookup.
                conversations?.put(conversationSize.jid, Engine.getInstance().storageService.getConversationByJid(conversationSize.jid))
            }
        }
        // Without a fragment context the application context is used, so the UI and adapter are
        // still built.
        if (context != null) {
            isRtl = context.resources.getBoolean(R.bool.is_rtl)
            cacheUi = CacheFragmentUi(context)
            adapter = ForwardCacheAdapter(context, activity, conversations!!, isRtl)
        } else {
            this.isRtl = MainApplication.getAppContext().resources.getBoolean(R.bool.is_rtl)
            cacheUi = CacheFragmentUi(MainApplication.getAppContext())
            adapter = ForwardCacheAdapter(MainApplication.getAppContext(), activity, conversations!!, isRtl)
        }
        recyclerView = cacheUi?.recyclerView
        emptyInfoView = cacheUi?.emptyCacheInfo
        recyclerView?.adapter = adapter
        conversationSizes?.let {
            if (it.size == 0) {
                onSelectionCleared()
            } else
                adapter!!.conversationSizes = it
        } ?: run {
            // The adapter exists by now, so this call already pushes the stored sizes into it and
            // handles the empty case; the lines below repeat that check.
            setConversationSizes(ConversationSize.getList())
            if (conversationSizes!!.size == 0) {
                onSelectionCleared()
            } else
                adapter!!.conversationSizes = conversationSizes
        }
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false)
        return cacheUi
    }


    fun onSelectionCleared() {
        recyclerView?.visibility = View.GONE
        emptyInfoView?.visibility = View.VISIBLE
    }

    fun openInviteContacts() {
        if (cache != null)
            cache!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        openInviteContacts()
    }
}
