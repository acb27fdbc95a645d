// Stand-in for the Anko library (org.jetbrains.anko), not served by any registry: only the members this app calls.
// The layout DSL: builders that create a view, run its init block and add it to the receiver, `lparams` for the
// children of the DSL layouts, and AnkoComponent.setContentView.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

/** RelativeLayout of the DSL: its children take RelativeLayout.LayoutParams through [lparams]. */
open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** LinearLayout of the DSL: its children (and itself) take LinearLayout.LayoutParams through [lparams]. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        this.layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** A new RelativeLayout, not attached to anything. */
fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout = _RelativeLayout(this).apply(init)

/** A new LinearLayout, not attached to anything. */
fun Context.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = _LinearLayout(this).apply(init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout = ankoView(::_RelativeLayout, 0, init)

fun ViewManager.textView(init: TextView.() -> Unit): TextView = ankoView(::TextView, 0, init)

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = ankoView(::ImageView, 0, init)

/** A UI written in code for an owner (an activity): [createView] builds its views into the given context. */
interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

/** Where a component's root view goes; [owner] is the component's owner and [ctx] the context to build with. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
}

/** Takes one root view; with [setContentView] the owner activity shows it as its content. */
private class AnkoContextImpl<T>(override val ctx: Context, override val owner: T, private val setContentView: Boolean) : AnkoContext<T> {
    private var view: View? = null

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(this.view == null) { "The root view is already set" }
        this.view = view
        if (setContentView) (owner as Activity).setContentView(view)
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
    }
}

/** Builds the component for [activity]; the root view it adds to its AnkoContext becomes the activity's content. */
fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View =
        createView(AnkoContextImpl(activity, activity, true))
