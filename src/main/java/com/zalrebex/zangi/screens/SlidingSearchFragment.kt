/*
 * Base screen fragment that builds its whole layout in code: a white full-size container holding
 * an app bar, with a toolbar installed as the activity's support action bar. When swipeEnabled is
 * set, a touch listener on the root lets the user drag the screen right and, past a threshold,
 * slides it off and calls goBack. When searchEnabled is set before the menu is built, it adds a
 * search action whose text changes flow to onSearchQueryChanged for subclasses to handle.
 * Subclasses can rebuild the app bar with initAppBar, shift it below the status bar with
 * setToolbarPosition, and hook cleanup into clearCache, which runs when the view is destroyed.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import com.google.android.material.appbar.AppBarLayout
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.DensityUtils
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.sms.ChatFragment
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

@Suppress("DEPRECATION")
open class SlidingSearchFragment : BaseScreenFragment() {

    /**
     * Created in onCreateView; appBar and toolBar are built inside it, so setToolbarPosition and
     * the other helpers that touch them need onCreateView to have run first.
     */
    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar

    /**
     * These stay null until the options menu is built with searchEnabled set, so setSearchVisible
     * has no effect on them before then.
     */
    private var searchMenuItem: MenuItem? = null
    private var searchSrcText: SearchView.SearchAutoComplete? = null
    private var searchCloseButton: ImageView? = null


    // for swipe out
    private var touchStartX = 0.0f
    /**
     * Raw screen coordinates of the gesture origin; once a drag starts they are reset to that
     * point, so mainView.x equals the distance moved since the drag began.
     */
    private var touchStartY = 0.0f
    private var dragging = false
    /**
     * Both default to false; searchEnabled must be set before onCreateOptionsMenu runs to have any
     * effect.
     */
    var swipeEnabled = false
    var searchEnabled = false

    private var cache: HashMap<Any, Any>? = null

    /**
     * Rightward travel, in pixels, the finger must exceed before a drag starts, so taps and small
     * jitter never move the screen.
     */
    val minSwipeDistance = DensityUtils.dpToPx(20).toFloat()

    /**
     * Vertical drift allowed during a drag, up or down; going past it abandons the drag.
     */
    val maxSwipeOffset = DensityUtils.dpToPx(30).toFloat()

    private var toolbarPosition: ToolbarPosition = ToolbarPosition.NONE
    /**
     * Lazy because resources are only available once the fragment is attached; yields 0 when the
     * platform dimension is not found.
     */
    private val STATUS_BAR_HEIGHT by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        (if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0)
    }

    /**
     * NONE keeps the app bar at the top edge; STATUS_BAR_BOTTOM pushes it down by the status bar
     * height.
     */
    enum class ToolbarPosition {
        NONE, STATUS_BAR_BOTTOM
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = RelativeLayout(context)
        val mainViewLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainView.layoutParams = mainViewLayoutParams
        mainView.backgroundColor = ContextCompat.getColor(context!!, R.color.color_white)

        // Being clickable makes the view's own touch handling claim the gesture after ACTION_DOWN,
        // so later MOVE and UP events still reach the listener below, which always returns false.
        mainView.isClickable = true

        initAppBar()

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.status_bar_color)
        }

        // dragging the screen to the right far enough closes it
        mainView.setOnTouchListener { view, event ->
            if (VideoCallFragment.fullScreenVideo || !swipeEnabled) {
                // Full-screen video or disabled swiping: pass the event through untouched.
                return@setOnTouchListener false
            }
            view.performClick()
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    val diffX = event.rawX - touchStartX
                    val diffY = event.rawY - touchStartY

                    if (dragging) {
                        // The drag is abandoned if vertical movement outgrows horizontal or leaves
                        // the band; the screen animates back to x = 0, and setting touchStartX to
                        // the width keeps diffX at or below zero for the rest of a full-width
                        // gesture, so no new drag can start before the next ACTION_DOWN.
                        if (diffY > diffX || diffY > maxSwipeOffset || diffY < -maxSwipeOffset) {
                            dragging = false
                            touchStartX = mainView.width.toFloat()
                            mainView.animate()?.translationXBy(-mainView.x)?.setDuration(200)?.start()
                            return@setOnTouchListener false
                        }
                        // The screen follows the finger: a drag begun at rawX 120 with the finger
                        // now at 400 puts mainView at x = 280.
                        mainView.x = event.rawX - touchStartX
                    } else {
                        // Before a drag, the origin moves to the point where the threshold was
                        // crossed, so the screen does not jump by minSwipeDistance when dragging
                        // begins.
                        if (diffX > minSwipeDistance) {
                            touchStartX = event.rawX
                            touchStartY = event.rawY
                            dragging = true
                        }
                    }

                    // Clamps leftward movement so the screen never slides past its resting
                    // position.
                    if (mainView.x < 0) {
                        mainView.x = 0f
                    }

                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    // finishes the swipe below
                }
                else -> {
                    return@setOnTouchListener false
                }
            }

            // Release or cancel without an active drag: forget the origin and leave the screen as
            // it is.
            if (!dragging) {
                touchStartX = 0f
                touchStartY = 0f
                return@setOnTouchListener false
            }

            dragging = false

            // Example: width 1080 and a drag begun at rawX 120 give a threshold of (1080 - 120) /
            // 4 = 240; releasing at x = 200 snaps back, releasing at x = 300 slides the screen
            // out.
            if (mainView.x < (mainView.width - touchStartX) / 4) {
                mainView.animate()?.translationXBy(-mainView.x)?.setDuration(200)?.start()
            } else {
                // ViewPropertyAnimator reports through the Animator callbacks, so goBack runs only
                // after the view has moved one more full width to the right.
                mainView.animate()?.setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                    override fun onAnimationRepeat(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationStart(animator: Animator) {
                    }

                    override fun onAnimationStart(animation: Animation) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        goBack()
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        goBack()
                    }
                })?.translationXBy(mainView.width.toFloat())?.setDuration(200)?.start()
            }
            // Clears the origin after a completed drag so the next gesture starts fresh.
            touchStartX = 0f
            touchStartY = 0f

            return@setOnTouchListener false
        }

        return mainView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (searchEnabled) {
            // The item collapses its action view, so the SearchView expands from the icon and
            // folds back into it.
            menu?.add(0, ChatFragment.MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?

            searchMenuItem = menu?.getItem(MenuId.SEARCH_MENU_ID.ordinal)
            // The item just added is fetched by position, the ordinal of the private
            // MenuId.SEARCH_MENU_ID, which is 0, and gets a new SearchView as its expandable
            // action view.
            searchMenuItem?.setActionView(SearchView(context!!))

            val seatchWidget = searchMenuItem?.actionView as SearchView?

            seatchWidget?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                // When the query field loses focus, the show-as-action flags are applied again.
                override fun onFocusChange(view: View?, b: Boolean) {
                    if (!b) {
                        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    }
                }
            })

            // Reaches into the SearchView's inner views by the appcompat ids to restyle them.
            searchSrcText = seatchWidget?.findViewById(R.id.search_src_text)
            val iconLayout = seatchWidget?.findViewById<LinearLayout>(R.id.search_edit_frame)
            // The edit frame's side margins are zeroed and those params are given to the text
            // field; together with the padding change below, this puts the text flush with the
            // toolbar edges.
            if (iconLayout != null) {
                val lp = iconLayout.layoutParams as LinearLayout.LayoutParams
                lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin)
                searchSrcText?.layoutParams = lp
            }

            searchSrcText?.setPadding(0, searchSrcText!!.paddingTop, 0, searchSrcText!!.paddingBottom)
            // White text and a translucent white hint, on the app bar's main colour.
            searchSrcText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            searchSrcText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.color_white_trans_9))
            searchSrcText?.setHint(R.string.search)

            seatchWidget?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Forwards every keystroke to the subclass; returning false keeps the SearchView's
                // default handling.
                override fun onQueryTextChange(newText: String): Boolean {
                    onSearchQueryChanged(newText)
                    return false
                }
            })

            // Searchable info is attached only when the search service is available.
            if (searchManager != null) {
                seatchWidget?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }

            searchCloseButton = seatchWidget?.findViewById(R.id.search_close_btn)
            searchCloseButton?.setColorFilter(ContextCompat.getColor(context!!, R.color.color_white))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Empty hook; subclasses override it to filter their content as the query changes.
     */
    open fun onSearchQueryChanged(s: String) {

    }

    private enum class MenuId {
        SEARCH_MENU_ID
    }

    /**
     * Removes any earlier app bar first, so repeated calls leave exactly one app bar in mainView;
     * needs mainView to exist.
     */
    fun initAppBar() {
        // a screen that builds its own app bar after this fragment's replaces the one built here
        if (this::appBar.isInitialized) mainView.removeView(appBar)
        appBar = AppBarLayout(context!!)
        appBar.id = R.id.appbar_id
        appBar.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBar.backgroundColor = resources.getColor(R.color.app_main_color)

        val appBarLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        appBar.layoutParams = appBarLayoutParams

        // The toolbar goes into the app bar before the app bar is added to the root.
        initToolBar()
        mainView.addView(appBar)
    }

    fun setSearchVisible(visible: Boolean) {
        // With a menu present, the text field is enabled or disabled to match and its query is
        // cleared.
        if (searchMenuItem != null) {
            searchSrcText?.isEnabled = visible
            searchSrcText?.text = null
        }

        if (visible) {
            searchSrcText?.visibility = View.VISIBLE
            searchCloseButton?.visibility = View.VISIBLE
        } else {
            searchSrcText?.visibility = View.GONE
            searchCloseButton?.visibility = View.GONE
        }
    }

    /**
     * Builds fresh layout params each call, discarding any set before; appBar must already be
     * initialized.
     */
    fun setToolbarPosition(value: ToolbarPosition) {
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The status bar offset is applied only on API 21 and above; otherwise the margins are
        // zero.
        if (value == ToolbarPosition.STATUS_BAR_BOTTOM && android.os.Build.VERSION.SDK_INT >= 21) {
            lp.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
        } else {
            lp.setMargins(0, 0, 0, 0)
        }

        appBar.layoutParams = lp
        toolbarPosition = value
    }

    /**
     * Replaces toolBar on each call and installs it as the support action bar with the up arrow
     * shown; the host must be an AppCompatActivity, or the cast throws ClassCastException.
     */
    fun initToolBar() {
        toolBar = Toolbar(context!!)

        val toolbarLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar.layoutParams = toolbarLayoutParams
        toolBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar.setContentInsetsRelative(0, 0)
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)

        val appCompatActivity: AppCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolBar)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Requests the options menu so that onCreateOptionsMenu is called and can add the search
        // action.
        this.setHasOptionsMenu(true)
        appBar.addView(toolBar)
    }

    /**
     * Open cleanup hook; the base version only empties the cache map if one exists.
     */
    open fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown, so any subclass override of clearCache runs each time the
        // view is destroyed.
        clearCache()
    }
}
