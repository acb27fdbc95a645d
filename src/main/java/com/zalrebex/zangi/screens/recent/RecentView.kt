package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.RecentChat

/**
 * Contract between the recent screen and whatever drives it.
 */
interface RecentView {
    fun setProgressVisible(visible: Boolean)
    fun hideProgress()
    fun isFragmentDestroyed(): Boolean
    fun isFragmentDetached(): Boolean
    fun setRecents(recents: List<RecentChat>, searchText: String?)
    /**
     * Returns the subset matching query; cancelled stops the scan once the load is dropped.
     */
    fun filterRecents(recents: List<RecentChat>, query: String?, cancelled: Boolean): List<RecentChat>
}
