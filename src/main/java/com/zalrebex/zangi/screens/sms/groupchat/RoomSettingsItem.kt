/*
 * Holds one settings row: fixed text and checked flag, a GroupCommand, and a changeable
 * description, enabled flag and loading flag. New rows start disabled and loading unless told
 * otherwise. equals is not overridden, so lookups such as indexOf match only the same instance.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.core.managers.GroupCommand

class RoomSettingsItem(
    private val text: String,
    private var description: String,
    private val checked: Boolean,
    private var command: GroupCommand,
    private var enabled: Boolean = false,
    private var loading: Boolean = true
) {

    fun getText(): String {
        return text
    }

    fun setDescription(description: String) {
        this.description = description
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun getDescription(): String {
        return description
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun getCommand(): GroupCommand {
        return command
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun isLoading(): Boolean {
        return loading
    }

}
