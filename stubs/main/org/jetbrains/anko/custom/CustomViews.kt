// Stand-in for the Anko library (org.jetbrains.anko.custom), not served by any registry: only the members this app calls.
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

/**
 * Creates a view with [factory] (in a context with [theme] when it is not 0), runs [init] on it and adds it to
 * the receiver: a ViewGroup (with its default layout params) or an AnkoContext.
 */
fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val base = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("$this is neither a ViewGroup nor an AnkoContext")
    }
    val view = factory(if (theme != 0) ContextThemeWrapper(base, theme) else base)
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}
