/*
 * Supplies the main tab fragments to a pager by position: 0 is SMS, 1 is recent, 2 is contacts and
 * 3 is settings. It also keeps a reference to the fragment at each slot so getFragmentAt can
 * return it. FragmentStatePagerAdapter calls getItem only when it must create a new fragment. When
 * it reuses or restores an existing one, only instantiateItem runs, which is why both methods
 * record the result. getCount returns the constructor's pageCount, which is not tied to these four
 * cases.
 */
package com.zalrebex.zangi.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.recent.RecentListScreen;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.screens.sms.SmsFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;
    private Fragment smsFragment;
    private Fragment recentFragment;
    private Fragment contactsFragment;
    private Fragment settingsFragment;

    public MainPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns either the fragment it already holds for this position or a new
        // one from getItem. The switch then records whichever it is.
        Object obj = super.instantiateItem(container, position);

        switch (position) {
            case 0: {
                smsFragment = (Fragment) obj;
            }
            break;
            case 1: {
                recentFragment = (Fragment) obj;
            }
            break;
            case 2: {
                contactsFragment = (Fragment) obj;
            }
            break;
            case 3: {
                settingsFragment = (Fragment) obj;
            }
            break;
        }

        return obj;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 to 3 leaves this null, so getItem returns null for it.
        BaseScreenFragment fragment = null;
        switch (position) {
            case 0: {
                fragment = new SmsFragment();
                smsFragment = fragment;
            }
            break;
            case 1: {
                fragment = new RecentListScreen();
                recentFragment = fragment;
            }
            break;
            case 2: {
                fragment = new ContactsTabFragment();
                contactsFragment = fragment;
            }
            break;
            case 3: {
                fragment = new SettingsFragment();
                settingsFragment = fragment;
            }
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * A slot holds null until the pager has instantiated that page. Positions outside 0 to 3 also
     * give null.
     */
    public Fragment getFragmentAt(int position) {
        switch (position) {
            case 0: {
                return smsFragment;
            }
            case 1: {
                return recentFragment;
            }
            case 2: {
                return contactsFragment;
            }
            case 3: {
                return settingsFragment;
            }
            default:
                return null;
        }
    }
}
