/*
 * Builds the group settings screen from three parts: a RecyclerView added to mainView, a toolbar
 * titled group_settings_title, and an options menu with next, edit and leave.
 * RoomSettingsViewModel supplies the list's adapter. It gets the activity as a WeakReference and
 * the context in onViewCreated, and it is released in onDestroy. Menu choices act on
 * RoomManager.conversation: they open the members screen, open the GroupAddMemberActivity editor
 * in GROUP_EDIT mode, or handle leaving.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.screens.SlidingSearchFragment
import com.zalrebex.zangi.toPx
import com.pcglobalco.bingotelapp.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class RoomSettingsFragment : SlidingSearchFragment() {

    /**
     * Set in onViewCreated, so it must not be used before the view exists.
     */
    lateinit var model: RoomSettingsViewModel
    lateinit var recyclerView: RecyclerView

    private var nextItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var leaveItem: MenuItem? = null

    /**
     * Left and right list margin in pixels, converted from 18 by toPx.
     */
    private val horizontalMargin = 18.toPx()

    /**
     * Fixed item ids that onOptionsItemSelected uses to tell the three menu entries apart.
     */
    private val nextMenuId = 91
    private val editMenuId = 92
    private val leaveMenuId = 93

    /**
     * The RecyclerView is created here, before onViewCreated attaches the model's adapter to it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        swipeEnabled = true

        // The theme is set on the context before any views are built below.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        initRecyclerView()
        initAppBar()

        setToolbarPosition(ToolbarPosition.STATUS_BAR_BOTTOM)

        val toolbar = toolBar

        toolbar.title = context?.getString(R.string.group_settings_title)

        return mainView
    }


    /**
     * Places the list 80 (via toPx) below the top of mainView, with the side margins on both
     * edges. Nested scrolling is disabled.
     */
    private fun initRecyclerView() {
        recyclerView = RecyclerView(context!!)
        val layoutManager = LinearLayoutManager(context)
        val width = matchParent
        val height = wrapContent
        val layoutParams = RelativeLayout.LayoutParams(width, height)
        layoutParams.topMargin = 80.toPx()
        layoutParams.rightMargin = horizontalMargin
        layoutParams.leftMargin = horizontalMargin
        recyclerView.layoutParams = layoutParams
        recyclerView.layoutManager = layoutManager
        recyclerView.isNestedScrollingEnabled = false
        mainView.addView(recyclerView)
    }


    /**
     * ViewModelProviders.of(this) scopes the model to this fragment. The activity is passed only
     * as a WeakReference, so the model does not hold it strongly.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(RoomSettingsViewModel::class.java)
        model.setActivity(WeakReference(activity as AppCompatActivity))
        model.setContext(context)
        recyclerView.adapter = model.getAdapter()
    }


    /**
     * Rebuilds the menu from scratch each time. Next is in group 0 and is shown as an action when
     * there is room; edit and leave are in group 1 and stay in the overflow.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()

        nextItem = menu?.add(0, nextMenuId, 100, R.string.next_btn)
        editItem = menu?.add(1, editMenuId, 100, R.string.edit)
        leaveItem = menu?.add(1, leaveMenuId, 100, R.string.leave_group_text)

        nextItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        nextItem?.setIcon(R.drawable.next)
        editItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
        leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
    }


    /** Next opens the members and their admin rights; edit opens the group's name and photo editor; an owner who leaves first hands the group over. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // With no current conversation, no menu id is handled here and every item goes to the base
        // class.
        val conversation = RoomManager.conversation ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            nextMenuId -> getNavigator().startActivity(RoomMembersFragment::class.java)
            editMenuId -> startActivity(Intent(context, GroupAddMemberActivity::class.java)
                    .putExtra("conversation", conversation).putExtra("Key", GroupAddMemberActivity.AddMemberMode.GROUP_EDIT))
            // An owner cannot leave directly and is first sent to pick a new owner. Any other
            // member leaves at once, and the hosting activity is closed.
            leaveMenuId -> if (conversation.getMyState() == MemberRole.OWNER) {
                getNavigator().startActivity(SelectOwnerFragment::class.java)
            } else {
                getMediaService().leaveGroup(conversation, false)
                activity?.finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks the item as consumed.
        return true
    }

    /**
     * The model is released when the fragment itself is destroyed, not when only its view is torn
     * down.
     */
    override fun onDestroy() {
        super.onDestroy()
        model.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
