/*
 * Places a RoomMembersView inside the sliding search fragment's mainView and connects it to a
 * RoomMembersModel. onCreateView builds the view first. onViewCreated then fetches the model and
 * gives it the activity, the context and that view, wrapped in weak references where the model
 * asks for them, so the view must already exist when the model is attached. Search text goes
 * straight to model.filterMembers, and onDestroy detaches the model.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.lifecycle.ViewModelProviders
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.screens.SlidingSearchFragment
import com.pcglobalco.bingotelapp.R
import java.lang.ref.WeakReference

/**
 * The group's members with their roles and the admin switches (RoomMembersModel), opened from the
 * group settings' "next" item.
 */
class RoomMembersFragment : SlidingSearchFragment() {

    lateinit var model: RoomMembersModel
    lateinit var roomMembersView: RoomMembersView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        searchEnabled = true
        swipeEnabled = true

        // The theme is set on the context before RoomMembersView is constructed with that context.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        roomMembersView = RoomMembersView(context!!)

        mainView.addView(roomMembersView)

        initAppBar()

        setToolbarPosition(ToolbarPosition.STATUS_BAR_BOTTOM)

        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProviders returns the same RoomMembersModel for this fragment while it lives,
        // so attach and setView run again on each new view.
        model = ViewModelProviders.of(this).get(RoomMembersModel::class.java)
        model.activity = WeakReference(activity as AppCompatActivity)
        model.attach(context)
        model.setView(WeakReference(roomMembersView))
    }

    override fun onSearchQueryChanged(query: String) {
        model.filterMembers(query)
    }

    override fun onDestroy() {
        super.onDestroy()
        model.detach()
    }
}
