/*
 * Shows one of two fragments for a group conversation, chosen by the AddMemberMode in the "Key"
 * intent extra: a contacts picker for adding members, or GroupInfoEditFragment. The layout is
 * built in code as a vertical LinearLayout. It holds an AppBarLayout whose Toolbar becomes the
 * action bar, then a FrameLayout whose id receives the fragment. Both back and the Up arrow pass
 * through onBackPressed, which lets the edit fragment run removeRoomModel before the default back
 * handling.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ConversationHolder;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

public class GroupAddMemberActivity extends AppModeNotifierActivity {

    private LinearLayout linearLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private Conversation conversation;
    /**
     * onCreate overwrites this default with the "Key" extra. If that extra is absent the value
     * becomes null, which fails the ADD_MEMBERS check and takes the edit branch.
     */
    private AddMemberMode createEnumTypes = AddMemberMode.ADD_MEMBERS;
    private GroupInfoEditFragment groupEditFragment;
    private boolean isgroupEditFragment = false;

    public GroupAddMemberActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs first so the axmax container exists before a fragment is placed into it. It
        // also makes sure the action bar exists before the edit branch sets its title.
        setContentView(getView());

        if (getIntent() != null) {
            conversation = (Conversation) getIntent().getSerializableExtra("conversation");
            createEnumTypes = (AddMemberMode) getIntent().getSerializableExtra("Key");
        }

        if (createEnumTypes == AddMemberMode.ADD_MEMBERS) {
            isgroupEditFragment = false;
            ContactsTabFragment fragment = new ContactsTabFragment();
            fragment.setScreenType(ContactsTabFragment.ContactsScreenType.GROUP_INFO, conversation);
            // The fragment gets the currently active conversation, and the pending contacts are
            // then set to null before the fragment is attached.
            fragment.onConversationChanged(ConversationHolder.ActiveConversation.getConversation());
            ConversationHolder.ActiveConversation.setPendingContacts((ArrayList) null);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, fragment).commit();
        } else {
            isgroupEditFragment = true;
            groupEditFragment = new GroupInfoEditFragment();
            groupEditFragment.setConversation(conversation);
            getSupportFragmentManager().beginTransaction().replace(R.id.axmax, groupEditFragment).commit();
            getSupportActionBar().setTitle(getResources().getString(R.string.msg_status_info));
        }
    }

    private View getView() {
        linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The app bar is added before the FrameLayout, so the toolbar sits above the fragment
        // container.
        createAppBarLayout();

        FrameLayout axmax = new FrameLayout(this);
        axmax.setId(R.id.axmax);
        linearLayout.addView(axmax);
        return linearLayout;
    }

    void createAppBarLayout() {
        appBarLayout = new AppBarLayout(this);
        setTheme(R.style.AppTheme_AppBarOverlay);
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        // createToolbar calls setSupportActionBar, so it must run before the getSupportActionBar
        // calls below.
        createToolbar();
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        linearLayout.addView(appBarLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The Up arrow reuses back handling so edit-mode cleanup runs, and super is still
            // called afterward.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In edit mode the fragment leaves the room model list before the normal back handling.
        if (isgroupEditFragment) {
            if (groupEditFragment != null) {
                groupEditFragment.removeRoomModel();
            }
        }
        super.onBackPressed();
    }


    void createToolbar() {
        toolbar = new Toolbar(this);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleAppearance);
        appBarLayout.addView(toolbar);
        setSupportActionBar(toolbar);
    }


    /**
     * Sent as the "Key" extra. ADD_MEMBERS shows the contacts picker, and any other value,
     * including null, shows the edit fragment.
     */
    public enum AddMemberMode {
        ADD_MEMBERS,
        GROUP_EDIT
    }

}
