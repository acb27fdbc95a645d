/*
 * Feeds a RecyclerView with recent-call rows from a RecentChat list that setRecentGroups replaces
 * as a whole. Each bind resets the reused holder, sets the call-type label with its colour and
 * icon, finds a display name and avatar from the contact cache or else the profile service, and
 * attaches click handlers that lead to onItemClick and the registered OnRecentActionListener. For
 * ZANGI_OUT rows whose unreadCount equals the current virtual network's networkId, the holder also
 * keeps a call-name LiveData observer, which the next bind of that holder removes. Row clicks pass
 * a permission check, with request code 1001, before onGroupClick fires.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCallType
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.Identity
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.utils.MediaUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.pcglobalco.bingotelapp.R
import java.util.Locale

/**
 * The three label colours are read once, in init, from the constructor context and reused on every
 * bind.
 */
class RecentAdapter(val context: Context) :
    RecyclerView.Adapter<RecentAdapter.RecentViewHolder>() {
    private var missedTextColor: Int = 0
    private var outgoingTextColor: Int = 0
    private var zangiOutTextColor: Int = 0
    /**
     * The list is assigned by reference in setRecentGroups, not copied, so changes a caller makes
     * to that list later are seen by getItemCount and bind.
     */
    private var recentGroups: List<RecentChat> = ArrayList()
    private var boundPosition: Int? = null

    private var listener: OnRecentActionListener? = null

    /**
     * Positions passed to these callbacks are the positions captured when the row was bound.
     */
    interface OnRecentActionListener {
        fun onItemLongClick(position: Int)
        fun onGroupsChanged(recentGroups: List<RecentChat>, isEmpty: Boolean)
        fun onGroupClick(recentGroup: RecentChat)
        fun onInfoClick(position: Int)
    }

    init {
        initColors()
    }

    private fun initColors() {
        missedTextColor = ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        outgoingTextColor =
                ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        zangiOutTextColor =
                ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)
    }

    fun getListener(): OnRecentActionListener? {
        return listener
    }

    fun setListener(listener: OnRecentActionListener?) {
        this.listener = listener
    }

    /**
     * Caches the child views of one RecentItemView, plus the call-name observer attached for it,
     * so that the next bind can detach that observer.
     */
    class RecentViewHolder(itemView: RecentItemView) : RecyclerView.ViewHolder(itemView) {
        private val infoLayout: LinearLayout = itemView.recentInfoLayout
        val displayNumberView: TextView = itemView.tvDisplayNumber
        val dateView: TextView = itemView.recentDate
        val callCountView: TextView = itemView.tvRecentCallCount
        val infoImage: ImageView = itemView.recentInfoImg
        val avatarView: AvatarImageView = itemView.avatarImg
        /**
         * Set only on ZANGI_OUT binds that pass the network check, and never reset to null here,
         * so a later bind may remove an observer that was already removed.
         */
        var callNameObserver: Observer<String>? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        // Every row uses the same view type, so viewType is not used.
        val recentItemView = RecentItemView(parent.context)
        return RecentViewHolder(recentItemView)
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        bindRecentItem(holder, position)
    }

    override fun getItemCount(): Int {
        return recentGroups.size
    }

    /**
     * Returns every index whose key, after PhoneUtils.stripPlusSign with the current zip code,
     * equals displayNumber as a plain string, so the caller must pass the number in that same
     * stripped form. The result is an empty list when nothing matches or the adapter holds no
     * rows.
     */
    fun findPositionsByNumber(displayNumber: String): List<Int> {
        val positions = mutableListOf<Int>()
        val size = recentGroups.size
        for (i in 0 until size) {
            val key = PhoneUtils.stripPlusSign(
                recentGroups[i].key,
                PhoneUtils.getZipCode(),
                true
            )
            // Rows whose stripped key is empty are never matched, even when displayNumber is empty
            // too.
            if (TextUtils.isEmpty(key)) continue
            if (key == displayNumber) positions.add(i)
        }
        return positions
    }

    /**
     * Synchronized on the adapter. The listener is told about the new list before every row is
     * redrawn.
     */
    @Synchronized
    fun setRecentGroups(zangiRecentGroups: List<RecentChat>) {
        recentGroups = zangiRecentGroups
        listener?.onGroupsChanged(zangiRecentGroups, true)
        super.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun bindRecentItem(holder: RecentViewHolder, position: Int) {
        boundPosition = holder.adapterPosition
        // position must still be valid in recentGroups, or this lookup throws.
        val recentGroup = recentGroups[position]
        // The observer of the row this holder showed before stops with this bind.
        holder.callNameObserver?.let { Identity.instance.callNameLiveData.removeObserver(it) }
        // The name view is cleared first because holders are reused, and its text is set again
        // near the end of the bind.
        ViewUtils.resetView(holder.displayNumberView)
        holder.dateView.text = recentGroup.name
        // Stays empty for a null type and for any type not handled below, so such a row shows only
        // the count suffix, for example " (3)", or nothing at all.
        var callCount = ""
        val type = recentGroup.type
        if (type != null) {
            when (type) {
                RecentCallType.MISSED -> {
                    callCount = context.resources.getString(R.string.status_missed)
                    holder.callCountView.setTextColor(missedTextColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_missing,
                        0,
                        0,
                        0
                    )
                }
                RecentCallType.OUTGOING -> {
                    callCount = context.resources.getString(R.string.status_outgoing)
                    holder.callCountView.setTextColor(outgoingTextColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_outgoing,
                        0,
                        0,
                        0
                    )
                }
                RecentCallType.INCOMING -> {
                    callCount = context.resources.getString(R.string.status_incoming)
                    holder.callCountView.setTextColor(outgoingTextColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_incoming,
                        0,
                        0,
                        0
                    )
                }

                RecentCallType.ZANGI_OUT -> {
                    // The live call name is used only when a virtual network is set and its
                    // networkId equals this row's unreadCount; otherwise the subtitle is shown, or
                    // the out_call string when the subtitle is empty. Example: networkId 5,
                    // unreadCount 5 and a null call name give the out_call string.
                    callCount = if (Identity.instance.virtualNetworkLiveData.value != null && Identity.instance.virtualNetworkLiveData.value!!.networkId == recentGroup.unreadCount) {
                        Identity.instance.callNameLiveData.value
                            ?: context.resources.getString(R.string.out_call)
                    } else {
                        if (!TextUtils.isEmpty(recentGroup.subtitle)) recentGroup.subtitle else context.resources.getString(
                            R.string.out_call
                        )
                    }
                    holder.callCountView.setTextColor(zangiOutTextColor)
                    holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_outgoing,
                        0,
                        0,
                        0
                    )
                    // Keeps the label in sync with the current virtual network's call name
                    if (holder.callCountView.context is AppCompatActivity && Identity.instance.virtualNetworkLiveData.value != null && Identity.instance.virtualNetworkLiveData.value!!.networkId == recentGroup.unreadCount && recentGroup.unreadCount > 0) {
                        // The observer is tied to the hosting activity's lifecycle, so it stops
                        // receiving updates when that activity is destroyed; until then it
                        // rewrites this holder's label whenever the call name changes, until the
                        // holder is bound again.
                        holder.callNameObserver = object : Observer<String> {
                            override fun onChanged(t: String?) {
                               applyNetworkLabel(t)
                            }

                            private fun applyNetworkLabel(label: String?) {
                                // An empty update falls back to the subtitle only while
                                // unreadCount is positive and the subtitle is non-empty, and
                                // otherwise to the out_call string.
                                val resolved = if (TextUtils.isEmpty(label)) {
                                    if (recentGroup.unreadCount > 0 && !TextUtils.isEmpty(recentGroup.subtitle)) {
                                        recentGroup.subtitle
                                    } else {
                                        context.resources.getString(R.string.out_call)
                                    }
                                } else {
                                    label!!
                                }
                                // This is the same callCount variable the bind uses, so a value
                                // delivered while observe is still attaching is kept by the text
                                // assignment after the when block.
                                callCount = resolved
                                // Uses the same suffix rule as the bind: count 2 with label L
                                // gives "L (2)".
                                if (recentGroup.count > 1) {
                                    holder.callCountView.text = callCount + String.format(Locale.getDefault(), " (%d)", recentGroup.count)
                                } else {
                                    holder.callCountView.text = callCount
                                }
                            }

                        }
                        // The cast to LifecycleOwner holds because the condition above checked
                        // that the context is an AppCompatActivity.
                        Identity.instance.callNameLiveData.observe((holder.callCountView.context as LifecycleOwner), holder.callNameObserver!!)
                    }
                }
                else -> {}
            }
        }
        // Appends the group size when the group holds more than one call. For example, count 3
        // with label L shows "L (3)", while a count of 0 or 1 shows the label alone.
        if (recentGroup.count > 1) {
            holder.callCountView.text =
                    callCount + String.format(Locale.getDefault(), " (%d)", recentGroup.count)
        } else {
            holder.callCountView.text = callCount
        }
        var extId: String? = null
        val description = recentGroup.description
        val key = recentGroup.key
        var contact: ZangiContact? = null
        // A non-empty description is looked up as the second argument of getContactByNumber;
        // otherwise the key, with every '+' removed, is passed as the first argument.
        if (description != null && description != "") {
            contact =
                    Engine.getInstance().contactService.contactCache.getContactByNumber(
                        null,
                        description
                    )
        } else {
            contact =
                    Engine.getInstance().contactService.contactCache.getContactByNumber(
                        key.replace("+", ""),
                        null
                    )
        }
        val displayName: String?
        val buddyPPUriSuffix: String?
        if (contact != null) {
            displayName = contact.displayName
            buddyPPUriSuffix = contact.ppUriSuffix
            // The avatar id is the contact's ppUriSuffix when it is set, and otherwise the key
            // without '+'.
            if (buddyPPUriSuffix == null || buddyPPUriSuffix.isEmpty()) {
                extId = key.replace("+", "")
            } else {
                extId = buddyPPUriSuffix
            }
        } else {
            extId = key.replace("+", "")
            // With no contact, the profile is looked up by the raw key and then by the '+'-less
            // key. That second result, which may be null, is cached under the raw key, so the next
            // bind finds it on the first lookup.
            var profile = Engine.getInstance().profileService.getProfile(key)
            if (profile == null) {
                profile =
                        Engine.getInstance().profileService.getProfile(
                            extId
                        )
                Engine.getInstance().profileService.cacheProfile(key, profile)
            }
            displayName = ProfileManager.getDisplayName(profile, key)
        }
        // A found contact's own extId drives the avatar. The computed extId is used only for
        // unknown numbers, and when it is empty loadAvatar is not called.
        if (contact != null) {
            holder.avatarView.loadAvatar(contact.extId)
        } else if (extId != null && extId.isNotEmpty()) {
            holder.avatarView.loadAvatar(extId)
        }
        var formatDigitsKeepZeros = MediaUtils.formatDigitsKeepZeros(displayName)
        holder.displayNumberView.text = formatDigitsKeepZeros

        // These listeners capture the position from bind time, not a live adapter position, so
        // they refer to that index until the row is bound again.
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                listener?.onItemLongClick(position)
                return true
            }

        })
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onItemClick(v!!, position)
            }
        })
        holder.infoImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onItemClick(v!!, position)
            }
        })
    }

    /**
     * Routes by view id. A view with id R.id.recent_info_button goes to onInfoClick, and any other
     * view, including the whole row, asks PermissionHelper first. onGroupClick runs right away
     * when checkPermission returns true, and from the callback when its result is true.
     */
    fun onItemClick(view: View, position: Int) {
        // The group is read before the permission request, so the callback acts on this group even
        // if the list is replaced in the meantime.
        val recentGroup = recentGroups[position]
        val viewId = view.id
        if (viewId != R.id.recent_info_button) {
            val dell = PermissionHelper.checkPermission(
                context,
                1001,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(
                        permissionsList: java.util.ArrayList<Pair<String, Boolean>>?,
                        result: Boolean
                    ) {
                        if (result)
                            listener?.onGroupClick(recentGroup)
                    }
                })
            if(dell) listener?.onGroupClick(recentGroup)
            return
        } else {
            listener?.onInfoClick(position)
            return
        }
    }

    fun notifyGroupChanged(zangiRecentGroup: RecentChat) {
        // indexOf finds the first entry equal to the given group by RecentChat equality.
        notifyItemChanged(recentGroups.indexOf(zangiRecentGroup))
    }

    fun getRecentGroup(position: Int): RecentChat? {
        // Out-of-range positions, including negative ones, return null instead of throwing.
        return if (position < recentGroups.size && position >= 0) recentGroups.get(position) else null
    }
}
