/*
 * Carries the fields of a create-group request, listing members and admins, and turns them into
 * JSON with Jackson; an IOException is logged and gives null.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.util.AppLogger
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class SendCreateGroupJson {

    private val TAG = SendCreateGroupJson::class.java.canonicalName
    var roomUid: String? = null

    var type: Int = 0

    var title: String? = null
    var description: String? = null
    var avatarSize: Long = 0

    var email: String? = null

    var members: List<String> = arrayListOf()

    var admins: List<String> = arrayListOf()

    @JsonIgnore
    fun toJsonString(): String? {
        val objectMapper = ObjectMapper()
        var retVal: String? = null
        try {
            // Jackson reads the object's public properties, so a property added here is sent too
            // unless it is marked @JsonIgnore.
            retVal = objectMapper.writeValueAsString(this)
        } catch (e: IOException) {
            AppLogger.logErrorException(TAG, e.message, e)
        }

        return retVal
    }
}
