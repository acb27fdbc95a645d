/*
 * Pairs an observer object with the optional callback that Notifications calls for it.
 */
package com.zalrebex.zangi.core.util

class ObserverEntry(val observer: Any, val callback: ((o: Any?) -> Unit)?)
