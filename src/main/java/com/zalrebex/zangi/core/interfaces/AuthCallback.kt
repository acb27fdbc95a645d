package com.zalrebex.zangi.core.interfaces

import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * Callback of an account request: onStart before it is sent, onResult with the server's reply,
 * or null when the request failed.
 */
interface AuthCallback {
    /**
     * onResult gets null when the request failed, so check before reading the result.
     */
    fun onStart(): Any?
    fun onResult(result: ServiceResult<*>?): Any?
}
