/*
 * Shows a chat's shared media as two pages. A tab strip above a frame is built in code, and the
 * selected tab's page is swapped into the frame. Pages report their picked items through
 * setMediaList and setLinkList, and that count becomes the title: zero shows the default title,
 * and three picks show "3". Switching pages clears the count.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.List;

/**
 * The shared media of a chat (its numbers come in the intent under AppConstants.userPhoneNumberForMediaKey, which
 * the pages read): a photos-and-videos page and a links page, and the count of items picked on the page shown.
 */
public class SharedMediaActivity extends AppModeNotifierActivity {
    public int selectedItemsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.shared_media_text);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setText(R.string.shared_media_tab_media));
        tabs.addTab(tabs.newTab().setText(R.string.shared_media_tab_links));
        root.addView(tabs);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.shared_media_content);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // After recreation the links page comes back on its own. Its tab is selected before the
        // listener is attached, so this selection does not replace the restored page.
        if (getSupportFragmentManager().findFragmentById(R.id.shared_media_content) instanceof SharedMediaLinkFragment) {
            tabs.getTabAt(1).select();
        }

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each switch builds a fresh page. Reselecting the shown tab does nothing, so its
                // picks and count stay.
                show(tab.getPosition() == 0 ? new SharedMediaFragment() : new SharedMediaLinkFragment());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Only a fresh start adds the media page; on recreation the restored page is already in
        // the frame.
        if (savedInstanceState == null) {
            show(new SharedMediaFragment());
        }
    }

    private void show(Fragment page) {
        // a picked item belongs to the page it was picked on
        setSelected(0);
        getSupportFragmentManager().beginTransaction().replace(R.id.shared_media_content, page).commit();
    }

    public void setMediaList(List<String> selectedIds) {
        // The count is the list's size, so an id listed twice is counted twice.
        setSelected(selectedIds.size());
    }

    public void setLinkList(List<String> selectedIds) {
        setSelected(selectedIds.size());
    }

    private void setSelected(int count) {
        selectedItemsCount = count;
        if (count == 0) {
            setTitle(R.string.shared_media_text);
        } else {
            setTitle(String.valueOf(count));
        }
    }
}
