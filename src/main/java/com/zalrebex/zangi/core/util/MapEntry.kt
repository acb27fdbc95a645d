/*
 * A mutable Map.Entry whose key and value are set through updateKey and updateValue; reading
 * either one before it is set throws NullPointerException.
 */
package com.zalrebex.zangi.core.util

class MapEntry<K, V> : Map.Entry<K, V> {

    private var entryKey: K? = null

    private var entryValue: V? = null

    override val key: K
        get() = entryKey!!

    override val value: V
        get() = entryValue!!

    fun updateValue(newValue: V) {
        entryValue = newValue
    }

    fun updateKey(newKey: K) {
        entryKey = newKey
    }
}
