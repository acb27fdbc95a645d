/*
 * Hosts a ForwardTransferFragment in either forward or transfer mode, where transfer mode is
 * chosen only when the intent's TYP extra equals 1. onCreate reads the intent extras, sets up the
 * fragment and toolbar, and installs the fragment without a back-stack entry. The fragment later
 * calls replaceFragment, through the FragmentReplacer interface, to push a follow-up screen onto
 * the back stack. The toolbar search view sends every query change to the fragment's filterItems,
 * and the confirm action calls its handleSendClick. Back handling either pops that pushed screen
 * or finishes the activity.
 */
package com.zalrebex.zangi.screens.sms

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.zangi.core.util.AppConstants
import com.zalrebex.zangi.core.util.AppLogger
import com.zalrebex.zangi.screens.settings.transfer.ConfirmTransferFragment
import com.pcglobalco.bingotelapp.R

class ForwardMessageActivity : AppModeNotifierActivity(), ForwardTransferFragment.FragmentReplacer {

    /**
     * Used both as the log tag and as the tag of every fragment transaction in this activity.
     */
    private val TAG = ForwardMessageActivity::class.java.canonicalName

    /**
     * Assigned in onCreate, then read by the search listener, the confirm action and nothing else,
     * so those callbacks rely on onCreate having run first.
     */
    private lateinit var fragment: ForwardTransferFragment
    var myMenu: Menu? = null
    var searchItem: MenuItem? = null
    var searchView: SearchView? = null
    var searchTextView: SearchView.SearchAutoComplete? = null
    var linearLayout: LinearLayout? = null

    /**
     * The single constant's ordinal, 0, is used as the menu item id of the search entry.
     */
    private enum class SearchMenuId {
        SEARCH_MENU_ID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.logInfo(TAG, "aaaaaaaaa oncreate")
        setContentView(R.layout.base_fragment_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val v = findViewById<View?>(R.id.toolbar_shadow)
            v?.visibility = View.GONE
        }

        val intent = intent
        // A missing extra gives -1, which falls through to FORWARD mode below; only the value 1
        // selects TRANSFER.
        val typ = intent?.getIntExtra("TYP", -1)
        val sender = intent?.getStringExtra("balanceForTransfer")
        val currancyCode = intent?.getStringExtra("currencyCode")
        fragment = Fragment.instantiate(this, ForwardTransferFragment::class.java.getCanonicalName()) as ForwardTransferFragment
        fragment.fragmentListener = this
        // isNullOrEmpty has already excluded null, so the `!!` below cannot throw; an empty sender
        // leaves the fragment's own default in place.
        if (!sender.isNullOrEmpty())
            fragment.senderNumber = sender!!

        if (currancyCode != null)
            fragment.messageInfo = currancyCode
        if (typ != null && typ == 1)
            fragment.mode = ForwardTransferFragment.ForwardMode.TRANSFER
        else
            fragment.mode = ForwardTransferFragment.ForwardMode.FORWARD

        val toolbar = findViewById<View?>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setShowHideAnimationEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // A title resource id passed in the intent overrides the default, which is forward_title
        // in forward mode and select_contact when TYP is 1.
        var titleResId = R.string.forward_title;
        if (intent != null) {
            if (typ == null || typ != 1)
                supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, titleResId))
            else {
                titleResId = R.string.select_contact;
                supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, titleResId))
            }
        }
        // Not added to the back stack, so backStackEntryCount stays 0 until replaceFr runs.
        supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, fragment, TAG)
                .commit()

    }

    /**
     * addToBackStack lets a back press return to the screen being replaced instead of closing the
     * activity.
     */
    fun replaceFr(fragment: Fragment) {
        var transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.main_layout_general, fragment, TAG).addToBackStack(TAG).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        myMenu = menu
        if (myMenu != null) {
            var item = myMenu!!.add(0, SearchMenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            item?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        searchItem = myMenu?.getItem(SearchMenuId.SEARCH_MENU_ID.ordinal)
        searchItem?.setActionView(SearchView(this))
        // setActionView was called just above, so the action view is a SearchView whenever
        // searchItem was found.
        val searchView = (searchItem?.actionView as SearchView?)!!
        // Without this cap removal, the expanded search field would stop short of the full toolbar
        // width.
        searchView.maxWidth = Int.MAX_VALUE;
        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    searchItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                }
            }
        })
        searchTextView = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        linearLayout = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        // Copies the edit frame's layout params with the left and right margins set to 0 onto the
        // text field, keeping the top and bottom margins, so the text lines up with the toolbar
        // edges.
        if (linearLayout != null) {
            val params = linearLayout!!.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            searchTextView?.layoutParams = params;
        }

        searchView.findViewById<View>(R.id.search_plate)?.setBackgroundColor(Color.TRANSPARENT);

        if (searchTextView != null) {
            val paddingTop = searchTextView!!.getPaddingTop()
            val paddingBottom = searchTextView!!.getPaddingBottom()
            searchTextView!!.setPadding(0, paddingTop, 0, paddingBottom)
        }
        searchTextView?.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        searchTextView?.setHintTextColor(ContextCompat.getColor(this, R.color.search_view_text_color));
        searchTextView?.setHint(R.string.search);
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Each keystroke refilters the fragment's list; returning false leaves the
            // SearchView's default handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                fragment.filterItems(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        // Connects the searchable configuration declared for this activity, if any, so submitting
        // uses the system search setup.
        if (searchManager != null) {
            val searchableInfo = searchManager.getSearchableInfo(componentName)
            searchView.setSearchableInfo(searchableInfo)
        }
        val closeIcon = searchView.findViewById<ImageView?>(R.id.search_close_btn);
        closeIcon?.setColorFilter(ContextCompat.getColor(this, R.color.color_white));
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * If the first fragment in the manager is a ConfirmTransferFragment, the default back press
     * pops it. Otherwise, with one entry or none, the activity finishes. For example, after one
     * replaceFr call with a different fragment, the count is 1, so finish() runs.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.fragments.size > 0) {
            val fragment = fragmentManager.fragments[0]
            if (fragment is ConfirmTransferFragment) {
                super.onBackPressed()
                return
            }
        }
        if (fragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    /**
     * Returns true for every item, so the superclass never handles any selection, including
     * unknown ids.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item?.itemId
        when (id) {
            android.R.id.home -> onBackPressed()
            // The search item opens its action view by itself, so nothing is done here.
            SearchMenuId.SEARCH_MENU_ID.ordinal -> {

            }
            R.id.confirm -> {
                fragment.handleSendClick();
            }
        }
        return true
    }

    /**
     * Sets the title before the transaction so it shows for the pushed screen; the intent extra
     * overrides confirm_transfer_title.
     */
    override fun replaceFragment(fragment: Fragment) {
        supportActionBar!!.setTitle(intent.getIntExtra(AppConstants.forwardMessageTitleKey, R.string.confirm_transfer_title))
        replaceFr(fragment);
    }


}
