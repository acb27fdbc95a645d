/*
 * Carries a group's settings with its member and owner lists and turns them into a JSON string
 * with Jackson; a failed write is logged and gives null instead of throwing.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.util.AppLogger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.io.Serializable

class GroupInfoJson : Serializable {
    private val TAG = GroupInfoJson::class.java.canonicalName
    var roomUid: String? = null
    var type: Int = 0
    var title: String? = null
    var description: String? = null
    var avatarSize: Long = 0
    var email: String? = null
    var members: List<String> = ArrayList()
    var owners: List<String> = ArrayList()

    @JsonIgnore
    fun toJsonString(): String? {
        // A new ObjectMapper is built on each call, so no mapper state is shared between calls.
        val objectMapper = ObjectMapper()
        var retVal: String? = null
        try {
            retVal = objectMapper.writeValueAsString(this)
        } catch (e: IOException) {
            AppLogger.logErrorException(TAG, e.message, e)
        }
        return retVal
    }
}
