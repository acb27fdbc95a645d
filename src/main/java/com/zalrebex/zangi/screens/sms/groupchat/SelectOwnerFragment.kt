/*
 * Builds the screen for choosing a new group owner. It places a searchable SelectOwnerView under a
 * toolbar titled owner_select_fragment_title. In onViewCreated, SelectOwnerViewModel supplies the
 * adapter for the view's RecyclerView and registers this fragment as its listener. After that,
 * search text is sent to model.filter, and the model's visibility callbacks reach the view. The
 * model is released in onDestroy.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.screens.SlidingSearchFragment
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

class SelectOwnerFragment : SlidingSearchFragment(), SelectOwnerViewModel.Listener {

    lateinit var model: SelectOwnerViewModel
    lateinit var selectOwnerView: SelectOwnerView

    /**
     * Turns on search and swipe, and builds the SelectOwnerView before onViewCreated reads its
     * recyclerView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        searchEnabled = true
        swipeEnabled = true

        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        selectOwnerView = SelectOwnerView(context!!)

        mainView.addView(selectOwnerView)

        initAppBar()

        setToolbarPosition(ToolbarPosition.STATUS_BAR_BOTTOM)

        val toolbar = toolBar

        toolbar.title = context?.getString(R.string.owner_select_fragment_title)

        return mainView
    }


    /**
     * The adapter is attached before the listener is registered. The model's callbacks therefore
     * find the list already wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(SelectOwnerViewModel::class.java)
        model.setActivity(WeakReference(activity as AppCompatActivity))
        val recyclerView = selectOwnerView.recyclerView
        recyclerView.adapter = model.getAdapter()
        model.setListener(this)
    }

    /**
     * Clears the menu, then lets the base class build on the empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onSearchQueryChanged(query: String) {
        model.filter(query)
    }

    /**
     * Forwards the model's request directly to the list view.
     */
    override fun setAdapterVisibility(isEnabled: Boolean) {
        selectOwnerView.setAdapterVisibility(isEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
        model.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
