/*
 * Declares a single callback that receives one String result.
 */
package com.zalrebex.zangi.core.interfaces

interface StringCallback {
    fun onResult(result: String)
}
