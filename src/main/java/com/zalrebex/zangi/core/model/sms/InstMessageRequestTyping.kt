/*
 * Builds the typing request body from a recipient, a group flag and an email, as a flat JSON
 * object of string values.
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

class InstMessageRequestTyping(var to: String, private var isGroup: Int, var email: String) {

    fun isGroup(): Int {
        return isGroup
    }

    fun setGroup(group: Int) {
        isGroup = group
    }

    @JsonIgnore
    fun toJsonString(): String? {
        val map = HashMap<String, String>()

        map["to"] = to
        map["is_group"] = isGroup.toString()
        map["email"] = email

        val objectMapper = ObjectMapper()
        var retVal: String? = null
        try {
            retVal = objectMapper.writeValueAsString(map)
        } catch (e: IOException) {
        }
        return retVal
    }
}
