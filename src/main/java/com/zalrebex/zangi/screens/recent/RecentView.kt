package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.RecentChat

/**
 * Contract between the recent screen and whatever drives it.
 */
interface RecentView {
    fun setProgressVisible(visible: Boolean)
    fun hasRecents(): Boolean
    fun isSearching(): Boolean
    fun openPhotoCapture()
    fun setRecents(recents: List<RecentChat>, selfAvatar: String?)
    /**
     * Returns the subset matching query; keepSelf decides whether the self entry is kept.
     */
    fun filterRecents(recents: List<RecentChat>, query: String, keepSelf: Boolean): List<RecentChat>
}
