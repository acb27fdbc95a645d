/*
 * A fragment that shows grouped recent calls, with search, clear-all, per-number delete and
 * tap-to-call. Every list refresh goes through loadRecentGroups, which starts
 * UpdateAllRecentGroupsTask on the app executor. The task reads all recent chats, and on a search
 * filters them in the background through filterRecents. On the main thread it then hands the
 * result to setRecents, which switches the empty-state views, fills the adapter and enables or
 * disables the clear menu item. Broadcast receivers and a contact-list observer are registered in
 * onCreateView and trigger reloads or row refreshes; onDestroy removes them and cancels the tasks.
 */
package com.zalrebex.zangi.screens.recent

import android.app.Activity
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.RecentAdapter
import com.zalrebex.zangi.core.audio.CallHelper
import com.zalrebex.zangi.core.model.recent.RecentCallType
import com.zalrebex.zangi.core.model.recent.RecentChat
import com.zalrebex.zangi.core.services.BadgeManager
import com.zalrebex.zangi.core.services.impl.ProfileManager
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.core.util.CollectionUtils
import com.zalrebex.zangi.core.util.ItemFilter
import com.zalrebex.zangi.core.util.Notifications
import com.zalrebex.zangi.core.util.NumberUtils
import com.zalrebex.zangi.core.util.PhoneUtils
import com.zalrebex.zangi.managers.ContactManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.utils.AvatarCache
import com.zalrebex.zangi.utils.AlertDialogs
import com.pcglobalco.bingotelapp.R
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executor

/**
 * The fragment is its own RecentView: onCreate stores this as the delegate, so the load task calls
 * back here for progress, filtering, lifecycle checks and results.
 */
class RecentListScreen : BaseScreenFragment(), RecentAdapter.OnRecentActionListener, RecentView {

    private var noRecentText: TextView? = null

    private var itemClickListener: AdapterView.OnItemClickListener? = null

    private var itemLongClickListener: AdapterView.OnItemLongClickListener? = null

    /**
     * Set in onCreate; loadRecentGroups dereferences it with !!, so no load may start before
     * onCreate.
     */
    private var delegate: RecentView? = null

    private var viewCache: HashMap<Any, Any>? = null

    private var updateReceiver: BroadcastReceiver? = null

    private var contactChangeReceiver: BroadcastReceiver? = null

    private var avatarUpdateReceiver: BroadcastReceiver? = null

    /**
     * The most recent list load; a newer load cancels it while it is running, and onDestroy
     * cancels it.
     */
    private var loadTask: AsyncTask<Void, Void, List<RecentChat>?>? = null

    private var secondaryLoadTask: AsyncTask<Void, Void, List<RecentChat>?>? = null

    private var adapter: RecentAdapter? = null

    private var textSize: Float = 0f

    private var headerTextSize: Float = 0f

    private var searchView: SearchView? = null

    private var tabView: ScreenTabRecentView? = null

    private var clearMenuItem: MenuItem? = null

    private var searchMenuItem: MenuItem? = null

    /**
     * The last non-empty query handed to scheduleSearch; the timer reads it only when it fires, so
     * it searches with the newest text.
     */
    private var searchQuery: String? = null

    /**
     * The pending debounce timer; each new query cancels it and replaces it.
     */
    private var searchTimer: CountDownTimer? = null

    private var recyclerView: RecyclerView? = null

    private var progressLayout: LinearLayout? = null
    /**
     * Captured in onCreate and used for the adapter, menu inflation, dialogs and receiver
     * registration.
     */
    private var activity: Activity? = null

    private val TAG = RecentListScreen::class.java.canonicalName

    /**
     * Remembers whether clearing is allowed, because onPrepareOptionsMenu re-inflates the menu and
     * must restore the item's enabled state.
     */
    private var clearEnabled: Boolean = true

    private var noRecentTitle: TextView? = null

    private var noRecentLayout: LinearLayout? = null

    init {
        setEmail(TAG)
        currentScreen = BaseScreenFragment.ScreenId.TAB_RECENT_T
    }

    /**
     * The adapter is built only when an activity is attached; otherwise it stays null and every
     * adapter call below is skipped through ?.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = this
        activity = getActivity()
        if (activity != null) {
            adapter = RecentAdapter(activity as FragmentActivity)
        }
        adapter?.setListener(this)

        // getDimension returns pixels with density (and font scale for sp) applied, so dividing by
        // density gives back a scaled sp-like number: 36 px at density 2.0 gives 18.
        val screenWidth = resources.getDimension(R.dimen.text_size_18sp)
        val screenDensity = resources.displayMetrics.density
        textSize = screenWidth / screenDensity
        val headerScreenWidth = resources.getDimension(R.dimen.header_text_size_sp)
        val headerScreenDensity = resources.displayMetrics.density
        headerTextSize = headerScreenWidth / headerScreenDensity
    }

    /**
     * Views are bound before the receivers are registered and the first load starts, so any early
     * broadcast or result finds recyclerView and the empty-state views in place. The first load
     * shows no progress and no search filter.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // Throws if the fragment is not attached to a context.
        tabView = ScreenTabRecentView(context!!)
        // Tapping anywhere on the tab hides the keyboard, but only once the menu has created
        // searchView.
        tabView?.setOnClickListener({ searchView?.let { hideKeyboard(it) } })
        setOnItemClickListener(itemClickListener)
        setOnItemLongClickListener(itemLongClickListener)
        bindTabView(tabView)
        registerReceivers()
        loadRecentGroups(false, null)
        return tabView
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener?) {
        itemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: AdapterView.OnItemLongClickListener?) {
        itemLongClickListener = listener
    }

    /**
     * recyclerView was already bound by bindTabView inside onCreateView; nested scrolling is only
     * switched on from API 21.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= 21) {
            recyclerView?.setNestedScrollingEnabled(true)
        }
    }

    /**
     * The layout manager and adapter are attached here, after the view exists; if onCreate had no
     * activity, the list gets a null adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
    }

    /**
     * Copies the tab view's children into fields used by setRecents and the progress methods, and
     * starts with the progress spinner hidden.
     */
    fun bindTabView(view: ScreenTabRecentView?) {
        recyclerView = view?.recyclerView
        progressLayout = view?.progressLayout
        recyclerView?.setHasFixedSize(true)
        noRecentLayout = view?.noRecentLayout
        noRecentTitle = view?.noRecentTitle
        noRecentText = view?.noRecentText
        progressLayout?.visibility = View.GONE
    }

    /**
     * Sets up three refresh paths: a full reload on the update broadcast, an avatar-cache wipe
     * plus reload on a contact-image change, and a refresh of only the rows for one number on a
     * single-avatar change. The contact-list observer only redraws the current rows and loads
     * nothing.
     */
    fun registerReceivers() {
        if (updateReceiver != null) {
            Notifications.removeObserverFromAll(this)
            activity?.unregisterReceiver(updateReceiver)
            activity?.unregisterReceiver(contactChangeReceiver)
            activity?.unregisterReceiver(avatarUpdateReceiver)
        }
        updateReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                AppLogger.logInfo(TAG, "recent update")
                loadRecentGroups(false, null)
            }
        }
        // These registrations are undone in onDestroy, and earlier ones are undone above when the
        // view is created again.
        activity?.registerReceiver(updateReceiver, IntentFilter("com.pcglobalco.bingotelapp.UPDATE_RECENT_LIST_UI_KEY"))
        Notifications.addObserver(this, Notifications.NotificationId.CONTACT_LIST_CHANGED) {
            AppLogger.logInfo(TAG, "contactListUpdateUIReceiver")
            adapter?.notifyDataSetChanged()
        }

        contactChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                AppLogger.logInfo(TAG, "contct change recent update")
                // The cache is cleared before the reload, so the reloaded rows do not show
                // pictures cached before the contact change.
                AvatarCache.getInstance().clear()
                loadRecentGroups(false, null)
            }
        }
        activity?.registerReceiver(contactChangeReceiver, IntentFilter("com.pcglobalco.bingotelapp.updateImageCache"))

        avatarUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                val number = intent.getStringExtra("com.pcglobalco.bingotelapp.PROFILE_PICTURE_USER_NUMBER")
                AppLogger.logDebug(TAG, "singleContactAvatarUpdateReceiver")
                // A missing or empty number refreshes nothing.
                if (!TextUtils.isEmpty(number)) {
                    // The adapter and number are passed as untyped params, and
                    // RecentAdapterRefreshTask casts them by position, so this order must stay.
                    RecentAdapterRefreshTask().execute(adapter, number)
                }
            }
        }
        activity?.registerReceiver(avatarUpdateReceiver, IntentFilter("com.pcglobalco.bingotelapp.UPDATE_SINGLE_CONTACT_AVATAR"))
    }

    /**
     * The menu is cleared and re-inflated on every call, so the clearMenuItem, searchMenuItem and
     * searchView fields are replaced each time and the clear item takes its state from
     * clearEnabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu != null) {
            menu.clear()
            val inflater = activity?.getMenuInflater()
            inflater?.inflate(R.menu.tab_recent_menu, menu)
            clearMenuItem = menu.findItem(R.id.clear_calls).setEnabled(clearEnabled)
            searchMenuItem = menu.findItem(R.id.search_calls)
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView = searchMenuItem?.actionView as SearchView
            // Without a maximum width the expanded search view would not fill the toolbar.
            searchView?.maxWidth = Integer.MAX_VALUE
            searchView?.setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    isSearchExpanded()
                }
            }
            // The text field takes the edit frame's vertical margins with zero horizontal margins
            // and padding, so the typed text lines up with the frame's left edge.
            val editText = searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
            val linearLayout = searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout
            val params = linearLayout.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            editText.layoutParams = params
            editText.setPadding(0, editText.paddingTop, 0, editText.paddingBottom)
            editText.setTextColor(resources.getColor(R.color.color_white))
            editText.setHintTextColor(resources.getColor(R.color.color_white_trans_9))
            editText.setHint(R.string.search)
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // The query is lower-cased here because filterRecents lower-cases only the fields
                // it compares against; returning false leaves the SearchView's default handling in
                // place.
                override fun onQueryTextChange(newText: String): Boolean {
                    val newQuery = newText.toLowerCase()
                    scheduleSearch(newQuery)
                    return false
                }
            })

            searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            super.onPrepareOptionsMenu(menu)
        }
    }

    /**
     * Only the clear item is handled here, and every selection is still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.clear_calls) {
            clearCalls()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns false before the menu has been prepared, because there is no item to collapse yet.
     */
    fun collapseSearchView(): Boolean {
        val item = searchMenuItem
        if (item != null) {
            MenuItemCompat.collapseActionView(item)
            return true
        }
        return false
    }

    /**
     * The confirmation appears only when the adapter holds at least one row.
     */
    fun clearCalls() {
        if (getAdapter()?.itemCount!! > 0) {
            showClearConfirmDialog()
        }
    }

    /**
     * Confirming deletes every recent entry, reloads the now-empty list, broadcasts a badge
     * update, disables the clear item and reports the status change. Cancel relies on the
     * AlertDialog buttons' default dismissal.
     */
    private fun showClearConfirmDialog() {
        val builder = AlertDialogs.createBuilder(activity)
        builder.setTitle(R.string.delete_all)
        builder.setMessage(R.string.clear_history)
        builder.setPositiveButton(activity?.getString(R.string.delete)?.toUpperCase(), DialogInterface.OnClickListener { _, _ ->
            Engine.getInstance().recentService.clearRecents()
            loadRecentGroups(false, null)
            val context = MainApplication.getMainContext()
            if (context != null) {
                context.sendBroadcast(Intent("com.pcglobalco.bingotelapp.ScreenRecent.badge"))
            }
            setClearMenuEnabled(clearMenuItem, false)
            onStatusChanged("ScreenTabRecent All")
        })
        builder.setNegativeButton(activity?.getString(R.string.cancel)?.toUpperCase(), DismissNoOpListener)
        val dialog = builder.create()
        dialog.show()
        // The width is set after show(), once the dialog window exists, so AlertDialogs' width
        // replaces the default layout.
        val window = dialog.window
        if (window != null) {
            val contributed = AlertDialogs.getDialogWidth()
            window.setLayout(contributed, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        AlertDialogs.setCurrentDialog(dialog)
    }

    // Runs the search 300 ms after the latest query change
    private fun scheduleSearch(query: String?) {
        // An empty query cancels any pending search and reloads the full list at once, without
        // progress.
        if (NumberUtils.isNullOrEmpty(query)) {
            searchTimer?.cancel()
            loadRecentGroups(false, null)
            return
        }
        // Only the same String instance is skipped; an equal but new string still restarts the
        // timer.
        if (searchQuery != null && searchQuery === query) {
            return
        }
        searchQuery = query
        searchTimer?.cancel()
        // If "a" and then "ab" arrive within 300 ms, the first timer is cancelled and only "ab" is
        // searched. onTick does nothing, and onFinish runs on the main looper that created the
        // timer.
        searchTimer = object : CountDownTimer(300, 300) {
            override fun onTick(l: Long) {}

            override fun onFinish() {
                loadRecentGroups(true, searchQuery)
            }
        }.start()
    }

    /**
     * A running load is interrupted before the new one starts. A cancelled AsyncTask never reaches
     * onPostExecute, so an older, slower load cannot overwrite newer results. Only a RUNNING task
     * is cancelled; one still pending in the executor is left alone.
     */
    fun loadRecentGroups(showProgress: Boolean, searchText: String?) {
        if (loadTask != null && loadTask?.status == AsyncTask.Status.RUNNING) {
            loadTask?.cancel(true)
        }
        loadTask = UpdateAllRecentGroupsTask(delegate!!, showProgress, searchText)
                .executeOnExecutor(MainApplication.getExecutor() as Executor)
    }

    /**
     * The flag is stored even when the item is null, so the next menu inflation still uses it.
     */
    private fun setClearMenuEnabled(item: MenuItem?, enabled: Boolean) {
        clearEnabled = enabled
        if (item != null) {
            item.setEnabled(enabled)
        }
    }

    /**
     * Replaces all of the adapter's groups with the loaded list.
     */
    fun updateAdapter(result: List<RecentChat>, keepScroll: Boolean) {
        getAdapter()?.setRecentGroups(result)
    }

    /**
     * The empty-state title used when a search matched nothing.
     */
    private fun showNoResultsState() {
        tabView?.noRecentTitle?.setText(R.string.no_found_results)
        tabView?.noRecentTitle?.setTextColor(resources.getColor(R.color.bef_text_color_trans_6))
    }

    /**
     * The empty-state title used when there is no call history at all.
     */
    private fun showNoRecentState() {
        tabView?.noRecentTitle?.setText(R.string.no_recent_title)
        tabView?.noRecentTitle?.setTextColor(resources.getColor(R.color.color_black_text_color))
    }

    /**
     * The spinner is shown only when the search field is empty; before the menu exists,
     * query?.length is null, so nothing is shown. This method never hides the spinner;
     * hideProgress and setRecents do that.
     */
    override fun setProgressVisible(isVisible: Boolean) {
        if (isVisible) {
            val query = searchView?.query
            if (query?.length == 0) {
                progressLayout?.visibility = View.VISIBLE
            }
        }
    }

    override fun hideProgress() {
        if (progressLayout?.visibility == View.VISIBLE) {
            progressLayout?.visibility = View.GONE
        }
    }

    /**
     * Read from the load task's background thread to drop results for a screen that is gone.
     */
    override fun isFragmentDestroyed(): Boolean {
        return isDestroyed
    }

    override fun isFragmentDetached(): Boolean {
        return isDetached
    }

    /**
     * Runs on the load task's background thread. searchText arrives already lower-cased. A group
     * matches on its key, then on its contact's name, then on the profile's display, first or last
     * name, and the first hit wins. For example, with search "ann", key "+15550001" fails, but a
     * contact named "Anna" returns 1. A group with neither a contact nor a profile name that
     * matches is dropped.
     */
    override fun filterRecents(allLst: List<RecentChat>, searchText: String?, cancelled: Boolean): List<RecentChat> {
        // 1 keeps a group, 0 drops it, -1 once the screen is gone or the load was cancelled
        val smallList = CollectionUtils.filterWhile(allLst, object : ItemFilter<RecentChat> {
            override fun evaluate(item: RecentChat): Int {
                if (!isDestroyed && !isDetached && !cancelled) {
                    // Groups with a null key are always dropped.
                    if (item.key != null) {
                        if (searchText != null) {
                            if (item.key.toLowerCase().contains(searchText)) {
                                return 1
                            }
                        }
                        val contact = Engine.getInstance().contactService.getContact(item.key)
                        if (searchText != null && contact != null && contact.name != null) {
                            if (contact.name.toLowerCase().contains(searchText)) {
                                return 1
                            }
                        }
                        // The profile check runs even when searchText is null, but without a
                        // search it always ends at return 0.
                        val profile = getProfileService().getProfile(item.key)
                        if (profile != null) {
                            val displayName = profile.displayName
                            val firstName = profile.firstName
                            val lastName = profile.lastName
                            if (searchText != null) {
                                if (displayName != null && displayName.toLowerCase().contains(searchText)) {
                                    return 1
                                }
                                if (firstName != null && firstName.toLowerCase().contains(searchText)) {
                                    return 1
                                }
                                // Here the display and first names have already failed, so the
                                // last name alone decides.
                                if (lastName == null) {
                                    return 0
                                }
                                if (!lastName.toLowerCase().contains(searchText)) {
                                    return 0
                                }
                                return 1
                            }
                        }
                    }
                    return 0
                }
                return -1
            }
        })
        return smallList
    }

    /**
     * An empty result shows the empty layout. With no search it shows the no-recent text and
     * title; with a search such as "bob" it hides the text and shows the no-results title. In
     * every case the adapter gets the list, the clear item is enabled only for a non-empty list,
     * and the spinner is hidden.
     */
    override fun setRecents(result: List<RecentChat>, searchText: String?) {
        if (result.size == 0) {
            noRecentLayout?.visibility = View.VISIBLE
            if (NumberUtils.isNullOrEmpty(searchText)) {
                noRecentText?.visibility = View.VISIBLE
                noRecentText?.setText(R.string.no_recent_text)
                showNoRecentState()
            } else {
                noRecentText?.visibility = View.GONE
                showNoResultsState()
            }
        } else {
            noRecentLayout?.visibility = View.GONE
        }
        updateAdapter(result, true)
        setClearMenuEnabled(clearMenuItem, result.size > 0)
        progressLayout?.visibility = View.GONE
    }

    /**
     * Returns false until the menu has created searchMenuItem.
     */
    fun isSearchExpanded(): Boolean {
        val item = searchMenuItem
        return item != null && MenuItemCompat.isActionViewExpanded(item)
    }

    fun getAdapter(): RecentAdapter? = adapter

    /**
     * The contact, group, position and from-recent flag are stored in ContactManager before the
     * contact-info activity is started. The contact may be null when the key is not in the contact
     * service.
     */
    private fun openContactInfo(selPosition: Int) {
        val recentGroup = adapter?.getRecentGroup(selPosition)
        if (recentGroup != null) {
            ContactManager.setContact(Engine.getInstance().contactService.getContact(recentGroup.key))
            ContactManager.setRecentGroup(recentGroup)
            ContactManager.setPosition(selPosition)
            ContactManager.setFromRecent(true)
            AbstractZangiActivity.startContactInfoACtivity(context!!, true)
        }
    }

    override fun onInfoClick(position: Int) {
        openContactInfo(position)
    }

    /**
     * The title uses the contact's name when one exists for the key; otherwise ProfileManager
     * builds a display name from the profile and the key. Confirming removes every recent entry
     * for that key and reloads with the progress spinner.
     */
    private fun showDeleteDialog(selPosition: Int) {
        val recentGroup = getAdapter()?.getRecentGroup(selPosition)
        if (recentGroup != null) {
            var name: String?
            val contact = ContactManager.getContactByNumber(recentGroup.key)
            if (contact != null) {
                name = contact.name
            } else {
                val profile = Engine.getInstance().profileService.getProfile(recentGroup.key)
                name = ProfileManager.getDisplayName(profile, recentGroup.key)
            }
            val builder = AlertDialogs.createBuilder(getActivity())
            builder.setTitle(name)
            builder.setMessage(R.string.delete_all_numbers)
            builder.setPositiveButton(R.string.delete, DialogInterface.OnClickListener { _, _ ->
                Engine.getInstance().recentService.removeRecent(recentGroup.key)
                onStatusChanged("screenTabRecent")
                loadRecentGroups(true, null)
            })
            builder.setNegativeButton(R.string.cancel, DismissClickListener)
            val dialog = builder.create()
            dialog.show()
            val window = dialog.window
            if (window != null) {
                val p = AlertDialogs.getDialogWidth()
                window.setLayout(p, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            AlertDialogs.setCurrentDialog(dialog)
        }
    }

    /**
     * A long press asks whether to delete the number's history.
     */
    override fun onItemLongClick(selPosition: Int) {
        showDeleteDialog(selPosition)
    }

    /**
     * A tap on a group calls that number.
     */
    override fun onGroupClick(recentGroup: RecentChat) {
        showRecentCall(recentGroup)
    }

    /**
     * Runs on a new thread for each call. For each group it resolves a contact, first by key and
     * then by number, and caches it under the key. Without a contact it looks up a profile by the
     * normalized number, then by the key without '+', and requests one if both fail. Whatever was
     * found, including null, is cached under the key. An exception for one group moves on to the
     * next.
     */
    override fun onGroupsChanged(groups: List<RecentChat>, updateContacts: Boolean) {
        Thread(Runnable {
            val toUpdate = ArrayList<String>()
            for (group in groups) {
                try {
                    val key = group.key
                    var contact = Engine.getInstance().contactService.getContact(key)
                    if (contact == null) {
                        contact = Engine.getInstance().contactService.findContactByNumber(key)
                    }
                    val number = PhoneUtils.normalizePhoneNumber(key, PhoneUtils.getZipCode(), true)
                    if (contact != null) {
                        Engine.getInstance().contactService.putContact(key, contact)
                    } else {
                        var profile = Engine.getInstance().profileService.getProfile(number)
                        if (profile == null) {
                            // For example, a key of "+15550001" is looked up as "15550001".
                            profile = Engine.getInstance().profileService.getProfile(group.key.replace("+", "", false))
                            if (profile == null) {
                                Engine.getInstance().profileService.requestProfile(group.key.replace("+", "", false))
                            }
                        }
                        Engine.getInstance().profileService.cacheProfile(key, profile)
                    }
                    // The contains check keeps each normalized number in toUpdate at most once.
                    if (updateContacts && !toUpdate.contains(number)) {
                        val number1 = Engine.getInstance().storageService.getContactNumber(number)
                        // A number is queued for sync only when it has no contact and its stored
                        // entry is missing or not marked isZangi.
                        if (contact == null && (number1 == null || !number1.isZangi)) {
                            toUpdate.add(number)
                        }
                    }
                    getAdapter()?.notifyGroupChanged(group)
                } catch (e: Exception) {

                }
            }
            // All queued numbers are synced in one call after the loop.
            if (updateContacts && !toUpdate.isEmpty()) {
                Engine.getInstance().contactService.syncZangiNumbers(toUpdate)
            }
        }).start()
    }

    /**
     * The stored badge count is reset to 0 and broadcast before any call starts. Pinned groups and
     * ZANGI_OUT groups go straight to makeCall. All other groups go through startCallChecked,
     * after which the preference key stores the number only when the group has no description, and
     * an empty string otherwise.
     */
    private fun showRecentCall(recentGroup: RecentChat) {
        BadgeManager.setStoredCount(0)
        val cont = MainApplication.getMainContext()
        cont.sendBroadcast(Intent("com.pcglobalco.bingotelapp.ScreenRecent.badge"))
        val number = recentGroup.key
        val displayName = recentGroup.description
        if (recentGroup.isPinned) {
            CallHelper.makeCall(activity, number, displayName)
        } else {
            val type = recentGroup.type
            if (type == RecentCallType.ZANGI_OUT) {
                CallHelper.makeCall(activity, number, displayName)
                return
            }

            CallHelper.setPreferenceFlag(false)
            CallHelper.startCallChecked(activity, number, displayName)
            if (!TextUtils.isEmpty(displayName)) {
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true)
            } else {
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
            }
        }
    }

    /**
     * Mirrors registerReceivers: the observer and all three receivers are removed. The tasks are
     * cancelled without interrupting, so a running load finishes its work but delivers nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        Notifications.removeObserverFromAll(this)
        getActivity()!!.unregisterReceiver(updateReceiver)
        getActivity()!!.unregisterReceiver(contactChangeReceiver)
        getActivity()!!.unregisterReceiver(avatarUpdateReceiver)
        AppLogger.logInfo(TAG, "!!! onPause")
        if (loadTask != null) {
            loadTask?.cancel(false)
        }
        if (secondaryLoadTask != null) {
            secondaryLoadTask?.cancel(false)
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * A static nested task, so the screen is reached only through the RecentView delegate. The
     * progress setting is applied on the main thread before loading, the load and any filtering
     * run in the background, and the result is delivered back on the main thread.
     */
    class UpdateAllRecentGroupsTask(private val delegate: RecentView, private val showProgress: Boolean, private val searchText: String?) : AsyncTask<Void, Void, List<RecentChat>?>() {

        override fun onPreExecute() {
            delegate.setProgressVisible(showProgress)
        }

        override fun doInBackground(vararg voids: Void): List<RecentChat>? {
            return loadInBackground()
        }

        protected override fun onPostExecute(result: List<RecentChat>?) {
            deliverResult(result)
        }

        /**
         * Without a search, the full list is returned with no lifecycle check. With a search, a
         * destroyed, detached or cancelled state returns null before filtering. isCancelled is
         * passed to the filter as its value at this moment.
         */
        protected fun loadInBackground(): List<RecentChat>? {
            var time = System.currentTimeMillis()
            val result = Engine.getInstance().recentService.getRecentChats(false)
            if (NumberUtils.isNullOrEmpty(searchText)) return result
            if (delegate.isFragmentDestroyed() || delegate.isFragmentDetached() || isCancelled) return null
            AppLogger.logInfo("ddddddddddddddd", "search time db=" + (System.currentTimeMillis() - time))
            time = System.currentTimeMillis()
            return delegate.filterRecents(result, searchText, isCancelled)
        }

        /**
         * A null result, or one that arrives after the screen is gone or the task was cancelled,
         * only hides the spinner and leaves the list unchanged.
         */
        private fun deliverResult(result: List<RecentChat>?) {
            if (delegate.isFragmentDestroyed() || delegate.isFragmentDetached() || isCancelled || result == null) {
                delegate.hideProgress()
                return
            }
            delegate.setRecents(result, searchText)
        }
    }

    /**
     * Expects params in the order adapter, then number. Positions matching the number are found in
     * the background, and only those rows are redrawn on the main thread.
     */
    private class RecentAdapterRefreshTask : AsyncTask<Any?, Void?, List<Int>>() {
        private var adapter: RecentAdapter? = null
        private var number: String? = null

        protected override fun doInBackground(vararg params: Any?): List<Int> {
            return findMatchingPositions(*params)
        }

        protected override fun onPostExecute(positions: List<Int>) {
            notifyPositionsChanged(positions)
        }

        /**
         * The casts keep the adapter and number in fields, so onPostExecute can notify the same
         * adapter.
         */
        protected fun findMatchingPositions(vararg params: Any?): List<Int> {
            adapter = params[0] as RecentAdapter
            number = params[1] as String
            return adapter?.findPositionsByNumber(number!!)!!
        }

        protected fun notifyPositionsChanged(positions: List<Int>) {
            super.onPostExecute(positions)
            for (pos in positions) {
                adapter?.notifyItemChanged(pos)
            }
        }
    }
}
