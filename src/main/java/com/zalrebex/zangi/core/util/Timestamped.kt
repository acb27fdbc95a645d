/*
 * Anything with a creation time in seconds, which TimeoutQueue sets and checks.
 */
package com.zalrebex.zangi.core.util

interface Timestamped {
    var createTime: Long
}
