/*
 * Hosts the app's main screen: a four-page ViewPager (messages, recent calls, contacts, profile)
 * kept in step with a TabLayout, a floating action button whose icon and action follow the current
 * page, and badges for unread messages and missed calls. The current tab index is shared through
 * the navigator's saved state under the CURRENT_TAB_POSITION key. It is written on tab selection,
 * on pause and by notification intents, and read when the pager is built, in setMissedBadge and in
 * showFABButton. Incoming intents, in onCreate and onNewIntent, go through checkCalling,
 * SwitchScreenIfNeeded and missedCallChecker to jump to the call screen, a chat, a contact or a
 * tab. onResume registers observers and receivers and onPause drops them, while onStart and onStop
 * set up and dispose the in-app billing helper. After a successful registration, queryIab checks
 * for unconsumed purchases and confirms them with the server.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.MainPagerAdapter;
import com.zalrebex.zangi.billing.utils.BillingProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.interfaces.ActivityCallback;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.signal.BaseCallSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Notifications;
import com.zalrebex.zangi.core.util.Notifications.NotificationId;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.enums.HomeScreenTarget;
import com.zalrebex.zangi.enums.NotificationAction;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.managers.ContactManager;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.RecentListScreen;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ChatFragment;
import com.zalrebex.zangi.screens.sms.SmsFragment;
import com.zalrebex.zangi.utils.StatusBarUtils;
import com.zalrebex.zangi.utils.ThemeManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pcglobalco.bingotelapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import kotlin.Unit;

/**
 * The overridden setVisibilityMenu, setVisibilityToolbar and onItemLongClicked let the messages
 * fragment swap the normal toolbar for an extended action bar while items are selected.
 */
public class HomeActivity extends AppModeNotifierActivity implements ActivityCallback, SmsFragment.ExtendedBarCallback {
    private static final String TAG = HomeActivity.class.getCanonicalName();
    /**
     * Static so other screens can reach the tabs without an instance. It is reassigned by each
     * setupTabsWithBadge call, so it holds the tabs of the most recently created home screen.
     */
    public static TabLayout tabLayout;
    private BadgeView recentBadge;
    private BadgeView smsBadge;
    private MainPagerAdapter mTabsAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout rootLayout;
    /**
     * Both receivers are rebuilt by initBroadcastRecvs on every full resume and set back to null
     * in unRegisterBroadcastRecvs.
     */
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private AppBarLayout.Behavior behavior;
    private FloatingActionButton mFABButton;
    private ActionBar actionBar;
    private String title;
    private Handler handler = new Handler();
    private View returnToCall;
    private RelativeLayout extendBarContainer;
    /**
     * Active call session found on resume; the banner observer is attached to it, and onPause
     * calls deleteObservers on it.
     */
    private CallSession avSession;
    /**
     * Reacts to session notifications whose data is the CallSession. Once that session reports
     * TERMINATED, the return-to-call banner is hidden, posted through runOnUiThread so the view
     * change happens on the main thread whichever thread notifies.
     */
    private Observer avSessionObserver = (observable, data) -> {
        if (((CallSession) data).getConnectionState() == BaseCallSession.ConnectionState.TERMINATED) {
            runOnUiThread(() -> hideReturnToCall());
        }
    };
    private Runnable runnable = null;
    /**
     * Weak so the static holder does not keep a destroyed activity alive. It is set at the end of
     * onCreate and cleared in onDestroy.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<>(null);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Synchronized on the class lock shared with setInstance. Returns null before onCreate
     * finishes, after onDestroy, or once the activity has been collected.
     */
    public synchronized static HomeActivity getInstance() {
        return thisWeak.get();
    }

    public synchronized static void setInstance(HomeActivity val) {
        thisWeak = new WeakReference<>(val);
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedInstanceState) {
        String newLocaleLoad;
        // The language-change flag is cleared before anything else so this block runs once per
        // change. The new locale is pushed into the resources before super.onCreate and
        // setContentView, so the layout below inflates with the chosen language's strings.
        if (Engine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            Engine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
            Engine.getInstance().getNavigator().startActivity(ChooseLanguageFragment.class);
            newLocaleLoad = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
            Locale locale = new Locale(newLocaleLoad);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        }
        super.onCreate(savedInstanceState);
        // Only the Lollipop layout has a coordinator and app bar, so appbarLayout and rootLayout
        // stay null on older versions. collapseToolbar, expandToolbar and setVisibilityToolbar
        // check for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = findViewById(R.id.layout_top);
            rootLayout = findViewById(R.id.coordinator);
            // Context.getColor(int) exists from API 23; older versions use the Resources variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = findViewById(R.id.toolbar);
        extendBarContainer = findViewById(R.id.container_extend_bar);
        mFABButton = findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);
        returnToCall = findViewById(R.id.return_to_call_tv);
        // The banner opens the call screen and hides itself. onResume shows it again while a call
        // is still active.
        returnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Engine.getInstance().getNavigator().showCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Sets the messages title before the tabs exist. setupTabsWithBadge later resets it for
        // the stored tab.
        setBarTitleByTab(0);
        // Runs before setupTabsWithBadge so the tab index it may store (1 for a missed call, 2 for
        // contact sharing) is picked up when the pager restores its position. It may also finish
        // this screen and open the call screen.
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();
        // A first entry straight from login lands on the contacts page. On API levels below 23 it
        // also checks Google Play services and shows its error dialog for any result other than 0
        // (success).
        if (!RegistrationManager.isLoggedIn() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            if (Engine.getInstance().getNavigator().getSavedState().getBoolean("com.pcglobalco.bingotelapp.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < 23) {
                    int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
                    if (availability != 0) {
                        GooglePlayServicesUtil.getErrorDialog(availability, HomeActivity.this, GOOGLE_PLAY_SERVICE_REQUEST_CODE).show();
                    }
                }
            }
        }
        // Both intent handlers need viewPager and mTabsAdapter, so they must stay after
        // setupTabsWithBadge.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }
        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }
        // Published only after views and tabs exist, so code that goes through getInstance, such
        // as the FAB handler, sees a set-up screen.
        setInstance(this);
        ThemeManager.Companion.getInstance().applyTheme(this);
        StatusBarUtils.applyStatusBar(this);
        // Redraws the messages badge whenever conversation badge counts change. Added once per
        // creation, it is removed by removeObserverFromAll in onDestroy, not in onPause.
        Notifications.INSTANCE.addObserver(this, NotificationId.CONVERSATION_BADGES_CHANGED, value -> {
            setMessagesBadge();
            return Unit.INSTANCE;
        });
    }

    /**
     * Chooses a target screen from the intent. An explicit NAVIGATION_TYPE extra wins. Otherwise,
     * a saved-state flag requests virtual-network sign-in, and that flag and its id are removed so
     * the request fires once. For example, NAVIGATION_TYPE = SHOW_CONTACT turns contact edit mode
     * off and opens contact info. With no target it returns without doing anything. SHOW_CHAT can
     * only come from a non-null extras bundle, which is then passed on to open the conversation.
     */
    private void SwitchScreenIfNeeded(Intent intent) {
        HomeScreenTarget homeScreenTarget = null;
        String id = null;
        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("com.pcglobalco.bingotelapp.NAVIGATION_TYPE")) {
            homeScreenTarget = (HomeScreenTarget) extras.get("com.pcglobalco.bingotelapp.NAVIGATION_TYPE");
        } else if (Engine.getInstance().getNavigator().getSavedState().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
            homeScreenTarget = HomeScreenTarget.VIRTUAL_NETWORK_SIGN_IN;
            id = Engine.getInstance().getNavigator().getSavedState().getString("id", null);
            Engine.getInstance().getNavigator().getSavedState().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
            Engine.getInstance().getNavigator().getSavedState().remove("id");
        }
        if (null == homeScreenTarget) {
            return;
        }
        switch (homeScreenTarget) {
            case SHOW_CHAT:
                ConversationHolder.ActiveConversation.openConversationFromExtras(extras, this, Integer.valueOf(R.id.drawer_layout));
                break;
            case SHOW_CONTACT:
                ContactManager.INSTANCE.setEditMode(false);
                AbstractZangiActivity.startContactInfoACtivity(this, false);
                break;
            case VIRTUAL_NETWORK_SIGN_IN:
                BaseScreenFragment.getNavigator().startActivityWithAction(VirtualNetworkFragment.class, id);
                break;
        }
    }

    /**
     * The order of the addTab calls fixes the indexes used throughout the class: 0 messages, 1
     * recent, 2 contacts, 3 profile/settings. An indicator height of 0 hides the selection
     * underline, and gravity 0 is TabLayout.GRAVITY_FILL.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.setTabGravity(0);

        viewPager = findViewById(R.id.pager);
        // When a scroll settles (offset and pixel offset both 0), any message selection is cleared
        // and the normal toolbar restored. The activity is also re-registered as the messages
        // fragment's bar listener on every callback, so a recreated fragment gets it again.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                SmsFragment smsFragment = (SmsFragment) mTabsAdapter.getFragmentAt(0);
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    smsFragment.clearSelection();
                    setVisibilityToolbar();
                }
                if (smsFragment != null) {
                    smsFragment.setBarListener((SmsFragment.ExtendedBarCallback) HomeActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        // The adapter is sized from the tab count, so pages and tabs stay one-to-one.
        mTabsAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);

        // A limit of 4 keeps every page alive instead of destroying pages beyond the default
        // neighbour range.
        viewPager.setOffscreenPageLimit(4);
        // Swipes select the matching tab through this listener, so onTabSelected below runs for
        // swipes as well as for taps.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Restores the last tab from saved state, which checkCalling may just have overwritten.
        int position = Engine.getInstance().getNavigator().getSavedState().getInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 0);
        viewPager.setCurrentItem(position);
        setBarTitleByTab(position);

        // On each tab change, the toolbar is expanded, the FAB animated back in, the title and FAB
        // icon updated, the pager moved, and the index saved. Entering recent calls zeroes the
        // stored missed-call count and badge. Entering contacts asks the contact service to
        // re-check contacts.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                ScrollingFABBehavior.animate(mFABButton, -1);
                int tabPosition = tab.getPosition();
                setBarTitleByTab(tabPosition);
                setFABButtonByTab(tabPosition);
                viewPager.setCurrentItem(tab.getPosition());
                Engine.getInstance().getNavigator().getSavedState().putInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", tabPosition);
                if (tabPosition == 1) {
                    BadgeManager.INSTANCE.setStoredCount(0);
                    setMissedBadge();
                }
                if (tabPosition == 2) {
                    Engine.getInstance().getContactService().triggerContactCheck();
                }
            }

            // Leaving messages with a selection active restores the normal toolbar. Leaving recent
            // calls with a pending missed count clears it, so the badge does not reappear for
            // calls already seen.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    SmsFragment smsFragment = (SmsFragment) mTabsAdapter.getFragmentAt(0);
                    if (smsFragment != null && smsFragment.isSelectionActive()) {
                        setVisibilityToolbar();
                    }
                }
                if (position == 1 && BadgeManager.INSTANCE.getStoredCount() > 0) {
                    BadgeManager.INSTANCE.setStoredCount(0);
                    setMissedBadge();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Badges are anchored to tab indexes 1 and 0. A construction failure is only printed and
        // leaves the field null, which setMissedBadge and setMessagesBadge check before use.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Billing setup starts before super.onStart and is torn down in onStop, so each visible
        // period gets a fresh helper.
        initIab();
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        // A dispose attempted while an async billing call is running throws; the exception is
        // printed and stopping continues.
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every Notifications observer this activity added, including the CRASH and
        // REGISTRATION_EVENT ones that onPause leaves in place.
        Notifications.INSTANCE.removeObserverFromAll(this);
        setInstance(null);
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The toolbar is set again as the support action bar before default back handling.
            setSupportActionBar(toolbar);
        }
        setSupportActionBar(toolbar);
        super.onBackPressed();
    }

    /**
     * Uses the same isVideoCallEnabled gate as initIab. dispose is only called if setup reported
     * success. The helper is dropped either way, so queryIab returns early until the next initIab.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (!AppConstants.isVideoCallEnabled) {
            return;
        }
        if (iabHelper != null) {
            if (iabStarted) {
                iabHelper.dispose();
                this.iabStarted = false;
            }
        }
        iabHelper = null;
    }

    /**
     * Handles intents delivered to the running screen. Here missedCallChecker runs before
     * checkCalling, the reverse of onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        missedCallChecker(intent);
        AppLogger.logInfo(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent);
    }

    /**
     * Only REGISTRATION_OK is handled. It updates the title, starts the contact diff check, makes
     * sure the user's own profile is fetched or uploaded, checks for unconsumed purchases and
     * clears the first-login flag. It is called through runOnUiThread from the REGISTRATION_EVENT
     * observer, so the inner runOnUiThread runs its lambda at once on the main thread.
     */
    public void actionRegisterEvent(ZangiRegistrationEventArgs args) {
        switch (args.getEventType()) {
            case REGISTRATION_OK:
                runOnUiThread(() -> connectionStatusChanged(true));
                Engine.getInstance().getContactService().startDiffCheck();
                String phone = PhoneUtils.getDisplayNameOrDefault("");
                ProfileService profileService = Engine.getInstance().getProfileService();
                Profile profile = profileService.getProfile(phone);
                // No cached profile means one is requested from the server. An existing one is
                // uploaded with the path "avatar" when the condition below holds.
                if (profile == null) {
                    profileService.requestProfile(phone);
                } else if (profile.getState() == 1
                        || !profileService.isProfileSynced(phone, true) && (profile.getState() == 5 || profile.getState() == 2)) {
                    String newPath = "avatar";
                    profileService.uploadProfile(profile, phone, newPath);
                }
                try {
                    // Returns at once if billing setup has not finished or failed. Any error is
                    // only logged so registration handling continues.
                    queryIab();
                } catch (Exception e) {
                    AppLogger.logError(TAG, e.getMessage());
                }

                // Same first-login reset as the loginSuccess receiver. Only an entry marked
                // fromLogin clears the persisted flag.
                if (!RegistrationManager.isLoggedIn() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (Engine.getInstance().getNavigator().getSavedState().getBoolean("com.pcglobalco.bingotelapp.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                break;
        }
    }

    /**
     * Fresh receiver objects are made on each full resume because unRegisterBroadcastRecvs nulls
     * the fields. The missed-call receiver refreshes the recent badge whenever the badge broadcast
     * arrives.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };
        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!RegistrationManager.isLoggedIn() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (Engine.getInstance().getNavigator().getSavedState().getBoolean("com.pcglobalco.bingotelapp.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };

    }

    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
        }
    }

    /**
     * Subscribes to connection changes (title update), crash (finishes the registered instance)
     * and registration events (handed to the UI thread). It also registers the two broadcast
     * receivers built by initBroadcastRecvs, which must run first.
     */
    private void registerBroadcastRecvs() {
        Notifications.INSTANCE.addObserver(this, NotificationId.CONNECTION_STATUS_CHANGED, value -> {
            connectionStatusChanged((Boolean) value);
            return Unit.INSTANCE;
        });
        Notifications.INSTANCE.addObserver(this, NotificationId.CRASH, value -> {
            HomeActivity.getInstance().finish();
            return Unit.INSTANCE;
        });
        Notifications.INSTANCE.addObserver(this, NotificationId.REGISTRATION_EVENT, value -> {
            ZangiRegistrationEventArgs args = (ZangiRegistrationEventArgs) value;
            runOnUiThread(() -> actionRegisterEvent(args));
            return Unit.INSTANCE;
        });
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.pcglobalco.bingotelapp.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.pcglobalco.bingotelapp.LOGIN_SUCCESS"));
    }

    /**
     * Only the connection-status observer is removed here; the others last until onDestroy. The
     * fields are nulled after unregistering so a second pause without a full resume does not call
     * unregisterReceiver again, which throws for a receiver that is not registered.
     */
    private void unRegisterBroadcastRecvs() {
        Notifications.INSTANCE.removeObserver(this, NotificationId.CONNECTION_STATUS_CHANGED);
        if (mMissedCallReceiver != null) {
            unregisterReceiver(mMissedCallReceiver);
            mMissedCallReceiver = null;
        }
        if (loginSuccess != null) {
            unregisterReceiver(loginSuccess);
            loginSuccess = null;
        }
    }

    /**
     * Despite its name, this only clears the persisted first-login flag when the user is not
     * logged in or the flag is set.
     */
    public void showFreeMinutes() {
        if (!RegistrationManager.isLoggedIn() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    private void notifyUnreadMessages() {
        BadgeManager.INSTANCE.refresh();
    }

    /**
     * Reads the action extra, using -1 when it is absent. If a calling screen exists and the
     * action is neither -1 nor 4, this screen finishes and the call screen comes forward. A
     * missed-call action stores tab 1, closes any open chat and broadcasts the badge refresh. A
     * contact-share action stores tab 2. These branches only write saved state; the pager reads it
     * in setupTabsWithBadge or setMissedBadge.
     */
    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            int val = intent.getIntExtra(AppConstants.zangiAction, -1);
            if (CallingFragmentActivity.getInstance() != null && val != -1 && val != 4) {
                finish();
                Engine.getInstance().getNavigator().showCallScreen();
            } else if (NotificationAction.ACTION_SHOW_MISSED_CALL.ordinal() == val) {
                AppLogger.logInfo(TAG, "!!!!!Missed notification");
                Engine.getInstance().getNavigator().getSavedState().putInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 1);
                backConversationView();
                MainApplication.Companion.getContext().sendBroadcast(new Intent("com.pcglobalco.bingotelapp.ScreenRecent.badge"));
            } else if (NotificationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal() == val) {
                Engine.getInstance().getNavigator().getSavedState().putInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 2);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the visible tab so a later setupTabsWithBadge or setMissedBadge restores it.
        Engine.getInstance().getNavigator().getSavedState().putInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
        if (avSession != null) {
            avSession.deleteObservers();
        }
        // Leaving while on recent calls counts its missed calls as seen.
        if (viewPager.getCurrentItem() == 1) {
            BadgeManager.INSTANCE.setStoredCount(0);
            setMissedBadge();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a call is active the banner is shown and the method returns early. Badges,
        // receivers and the connection title are then not set up on this resume, and the later
        // unregister in onPause skips the receivers that are missing.
        if (CallSession.hasActiveSession() && returnToCall != null) {
            returnToCall.setVisibility(View.VISIBLE);
            avSession = CallSession.findActiveSession();
            if (avSession != null) {
                avSession.addObserver(avSessionObserver);
            }
            return;
        } else {
            // On API 18 and below with a right-to-left layout, the FAB gets fresh layout params
            // anchored to the parent's bottom, with margins from FabLayoutHelper.
            if (Build.VERSION.SDK_INT <= 18 && getResources().getBoolean(R.bool.is_rtl)) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                FabLayoutHelper.applyMargins(layoutParams);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mFABButton.setLayoutParams(layoutParams);
            }
        }
        setMessagesBadge();
        setMissedBadge();
        initBroadcastRecvs();
        registerBroadcastRecvs();
        AppLogger.logInfo("TAG", "Screen Home Resume!!!!!");
        // A persisted flag opens the dialer on top of this screen after every full resume while it
        // stays set.
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }
        // Syncs the title with the signalling state read now, as the status may have changed while
        // paused.
        connectionStatusChanged(Engine.getInstance().getSignallingService().isConnected());
    }

    /**
     * Acts only when the intent's CURRENT_TAB_POSITION extra is 2. It shows page 1 (recent),
     * refreshes the adapter, removes the extra from the activity's own intent, then posts
     * MISSED_NOTIFICATION with the intent. The delay is 2000 ms when the splash-screen flag is set
     * and 0 otherwise, and the flag is cleared when the post runs. For example, extra 2 with the
     * flag set means recent shows at once and the notification follows two seconds later.
     */
    private void missedCallChecker(Intent intent) {
        int tabPosition = intent.getIntExtra("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 0);
        if (tabPosition == 2) {
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION");
            long delay;
            if (getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false)) {
                delay = 2000;
            } else {
                delay = 0;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Notifications.INSTANCE.postNotification(NotificationId.MISSED_NOTIFICATION, intent);
                    getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false, true);
                }
            }, delay);
        }
    }

    /**
     * A positive unread count shows the number with a pop: animIn scales from 0 to 120% about the
     * centre in 300 ms, and animOut from 120% to 100% in 150 ms. A count of zero or less hides the
     * badge.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) {
            return;
        }
        int count = BadgeManager.INSTANCE.getUnreadCount();
        if (count > 0) {
            smsBadge.setText(Integer.toString(count));
            ScaleAnimation animIn = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation animOut = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animIn.setFillAfter(false);
            animIn.setDuration(300);
            animOut.setDuration(150);
            smsBadge.show(animIn, animOut);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Uses BadgeManager's stored missed-call count. For example, 3 shows "3" with the same pop as
     * the messages badge. Exactly 0 hides the badge, moves the pager back to the saved tab and
     * cancels the missed-call system notification. A negative count matches neither branch and
     * changes nothing.
     */
    private void setMissedBadge() {
        if (recentBadge == null) {
            return;
        }
        int count = BadgeManager.INSTANCE.getStoredCount();
        if (viewPager == null) {
            return;
        }
        if (count > 0) {
            recentBadge.setText(Integer.toString(count));
            ScaleAnimation animIn = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation animOut = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animIn.setFillAfter(false);
            animIn.setDuration(300);
            animOut.setDuration(150);
            recentBadge.show(animIn, animOut);
        }
        if (count == 0) {
            recentBadge.hide();
            viewPager.setCurrentItem(Engine.getInstance().getNavigator().getSavedState().getInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 0));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(AppConstants.missedCallNotificationId);
        }
    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    public void hideShowFABButton(boolean showButton) {
        mFABButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }

    /**
     * The FAB is hidden while the saved tab is 3, the profile page, and shown on every other tab.
     */
    public void showFABButton() {
        int item = Engine.getInstance().getNavigator().getSavedState().getInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 0);
        if (item == 3) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the FAB icon per tab: 0 new message, 1 dialer keypad, 2 add contact, 3 hidden. Any
     * other index falls back to the messages icon.
     */
    public void setFABButtonByTab(int posistion) {
        switch (posistion) {
            case 0:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.ic_keypad);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.ic_add_contact);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void createNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    /**
     * The title is recomputed for the tab and kept in the title field even when it is not shown.
     * The toolbar is only updated when contact info is not visible and the waiting-for-network
     * text is not showing, so the offline indicator is not overwritten. connectionStatusChanged
     * later restores the stored title.
     */
    public void setBarTitleByTab(int posistion) {
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        switch (posistion) {
            case 0:
                title = getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                title = getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                title = getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                title = getResources().getString(R.string.indicator_settings);
                break;
            default:
                title = getResources().getString(R.string.titel_zangi);
                break;
        }
        ContactInfoScreen contactInfo = (ContactInfoScreen) getSupportFragmentManager().findFragmentByTag(ContactInfoScreen.class.getCanonicalName());
        if ((contactInfo == null || !contactInfo.isVisible()) && !TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network))) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Only the Lollipop layout has the app bar. A synthetic vertical fling of +10000 is handed to
     * the app bar's behaviour to push it toward collapsed.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Mirrors collapseToolbar with a fling of -10000 and consumed=false, which pulls the app bar
     * back to fully expanded.
     */
    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }

    /**
     * Created in initIab and set to null in destroyIab, so it can be null whenever the screen is
     * not started or billing is switched off.
     */
    private IabHelper iabHelper;
    /**
     * Written by the async setup callback. queryIab refuses to run until it is true.
     */
    private Boolean iabStarted = false;
    /**
     * Product ids sent to the inventory query.
     */
    List skus = new ArrayList();
    /**
     * Product details gathered by queryIab; validatePurchase looks up a purchase's price and
     * currency here.
     */
    List<BillingProduct> skudLst = new ArrayList<>();


    /**
     * Skipped unless isVideoCallEnabled is set. Both lists are cleared first so repeated onStart
     * calls do not stack up ids. A new helper is created with the public key from AppConstants,
     * and setup finishes asynchronously, setting iabStarted from the result.
     */
    private void initIab() {
        if ( !AppConstants.isVideoCallEnabled) {
            return;
        }

        skus.clear();
        skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");
        String rsaPublicKey = AppConstants.rsaPublicKey;
        iabHelper = new IabHelper(this, rsaPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    AppLogger.logError(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Queries the four products with details (true) and no subscription list. For each product,
     * its details are added to skudLst before the purchase check, so validatePurchase can find
     * that product's price. Any product still owned is sent for server validation.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper == null || !iabStarted) {
            return;
        }
        AppLogger.logInfo(TAG, "Iab setup successful");
        iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    AppLogger.logError(TAG, "Query inventory error: " + result);
                    return;
                }
                for (int i = 0; i < skus.size(); i++) {
                    BillingProduct product = inv.getProductDetails((String) skus.get(i));
                    if (product != null) {
                        skudLst.add(product);
                    }

                    if (inv.hasPurchase((String) skus.get(i))) {
                        Purchase purchase = inv.getPurchase((String) skus.get(i));
                        try {
                            validatePurchase(purchase, false);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        AppLogger.logInfo(TAG, "has not consumed prods");
                    }
                }
            }
        });
    }

    /**
     * Looks up the matching product in skudLst for its price and currency; with no match both are
     * sent as null. The package, product id and token then go to the server. Price micros follow
     * the billing convention of a millionth of a unit, so 990000 stands for 0.99.
     */
    private void validatePurchase(Purchase purchase, boolean isConsumable) throws IabHelper.IabAsyncInProgressException {
        if (purchase == null) {
            return;
        }

        BillingProduct product = null;
        for (int i = 0; i < skudLst.size(); i++) {
            if (purchase.getProductId().equals(skudLst.get(i).getProductId())) {
                product = skudLst.get(i);
                break;
            }
        }

        String priceMicrodollars = null;
        String currencyCode = null;
        if (product != null) {
            priceMicrodollars = String.valueOf(product.getPriceAmountMicros());
            currencyCode = product.getPriceCurrencyCode();
        }

        String packageName = getPackageName();
        String productId = purchase.getProductId();
        String purchaseToken = purchase.getToken();
        // Stays null if the request throws, which is reported as "no connection" below.
        ServiceResult<Boolean> result = null;
        try {
            result = ZangiHttpService.getInstance().verifyAndroidPurchase(packageName, productId, purchaseToken, priceMicrodollars, currencyCode);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Error" + e.getMessage());
        }
        if (result != null) {
            // After the server accepts the purchase, the user is told, a balance refresh is
            // broadcast and the purchase is consumed so the same product can be bought again. A
            // rejected purchase stays unconsumed and is checked again on the next query.
            if (result.isOk()) {
                BaseScreenFragment.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase);
                sendBroadcast(new Intent("com.pcglobalco.bingotelapp.GET_BALANCE_REQUEST"));
                iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {

                    }
                });
                AppLogger.logInfo(TAG, "purchase validated successfully");
            } else {
                AppLogger.logInfo(TAG, "!!!! purchase NOT validated successfully");
            }
        } else {
            AppLogger.logInfo(TAG, "no connection");
        }
    }


    /**
     * Request code for the Play services error dialog shown in onCreate.
     */
    private static final int GOOGLE_PLAY_SERVICE_REQUEST_CODE = 69;
    /**
     * Holds the last reported connection state. The delayed check in connectionStatusChanged reads
     * it to tell whether the connection came back during the wait.
     */
    private Boolean isNetwork = true;

    /**
     * AppConstants.lastLaunchTime is a static field in AppConstants, so the one-second guard
     * applies to any code that updates it, not just this button. The FAB acts on the current page:
     * 0 opens a blank one-to-one conversation and clears any message selection, 1 opens the
     * dialer, and 2 opens add-contact with empty fields. Page 3 does nothing, since the button is
     * hidden there.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ignore clicks that come within a second of the previous one
            if (SystemClock.elapsedRealtime() - AppConstants.lastLaunchTime < 1000) {
                return;
            }
            AppConstants.lastLaunchTime = SystemClock.elapsedRealtime();
            int item = viewPager.getCurrentItem();
            switch (item) {
                case 0:
                    Conversation newConversation = new Conversation();
                    newConversation.setNew(true);
                    newConversation.setGroup(false);
                    ConversationHolder.ActiveConversation.openConversation(newConversation, HomeActivity.getInstance(), Integer.valueOf(R.id.drawer_layout), null, false, false);
                    SmsFragment smsFragment = (SmsFragment) mTabsAdapter.getFragmentAt(0);
                    if (smsFragment.isSelectionActive()) {
                        smsFragment.clearSelection();
                        setVisibilityToolbar();
                    }
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", true);
                    break;
            }
        }
    };

    /**
     * Closes the active chat only when its weakly held fragment still exists and is visible.
     * Returns true so callers treat the back press as handled.
     */
    public boolean backConversationView() {
        if (ConversationHolder.ActiveConversation.getConversationViewRef() != null) {
            ChatFragment conversationView = (ChatFragment) ConversationHolder.ActiveConversation.getConversationViewRef().get();
            if (conversationView != null && conversationView.isVisible()) {
                conversationView.closeConversation();
                return true;
            }
        }
        return false;
    }

    /**
     * Back is handled in this order: an active call brings the call screen forward, an open chat
     * is closed, then the current page may end a message selection or collapse an expanded search.
     * Only if none of these applies does the default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (CallSession.hasActiveSession()) {
                Engine.getInstance().getNavigator().showCallScreen();
                return true;
            }

            if (backConversationView()) {
                return true;
            }

            int position = viewPager.getCurrentItem();
            switch (position) {
                case 0:
                    SmsFragment smsFragment = (SmsFragment) mTabsAdapter.getFragmentAt(0);
                    if (smsFragment.isSelectionActive()) {
                        smsFragment.clearSelection();
                        setVisibilityToolbar();
                        return true;
                    } else if (smsFragment != null && smsFragment.isSearchExpanded()) {
                        if (smsFragment.collapseSearch()) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    RecentListScreen recentListScreen = (RecentListScreen) mTabsAdapter.getFragmentAt(1);
                    if (recentListScreen != null && recentListScreen.isSearchExpanded()) {
                        if (recentListScreen.collapseSearchView()) {
                            return true;
                        }
                    }
                    break;
                case 2:
                    ContactsTabFragment contactFragment = (ContactsTabFragment) mTabsAdapter.getFragmentAt(2);
                    if (contactFragment != null && contactFragment.isSearchExpanded()) {
                        if (contactFragment.collapseSearch()) {
                            return true;
                        }
                    }
                    break;
                case 3:
                    SettingsFragment settingsFragment = (SettingsFragment) mTabsAdapter.getFragmentAt(3);
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Called by the messages fragment when a selection starts. It fades in the extended bar
     * container and greys the status bar.
     */
    @Override
    public void setVisibilityMenu() {
        Animation opAnim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.alpha_swipe);
        extendBarContainer.setVisibility(View.VISIBLE);
        extendBarContainer.startAnimation(opAnim);
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    /**
     * Undoes setVisibilityMenu: it hides the extended bar, shows the toolbar, restores the app
     * bar's main colour and the normal status bar colour.
     */
    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.status_bar_color);
    }

    /**
     * Takes a colour resource id, not a colour value. The system-bar-backgrounds flag must be set
     * for setStatusBarColor to take effect.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * Shows the return-to-call banner while at least one call session exists.
     */
    public void returnToCallSetVisibility() {
        if (CallSession.sessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        } else {
            returnToCall.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 1006, posts a contact-list change and broadcasts an image-cache update.
        if (requestCode == 1006) {
            Notifications.INSTANCE.postNotification(NotificationId.CONTACT_LIST_CHANGED, new Intent());
            sendBroadcast(new Intent("com.pcglobalco.bingotelapp.updateImageCache"));
        }
    }

    /**
     * On connect, the stored tab title comes back at once. On disconnect, the waiting-for-network
     * title is only shown if there is still no connection 7000 ms later, both by isNetwork and by
     * a fresh check of the signalling service. For example, dropping at 0 s and reconnecting at 3
     * s sets isNetwork true again, so the check at 7 s changes nothing.
     */
    void connectionStatusChanged(Boolean isConnected) {
        AppLogger.logInfo(TAG, "connectionStatusChanged -> START");
        if (isConnected) {
            AppLogger.logInfo(TAG, "connectionStatusChanged -> isConnected == true, title = " + title);
            isNetwork = true;
            if (actionBar != null) {
                AppLogger.logInfo(TAG, "connectionStatusChanged -> setTitlel isConnected == true");
                actionBar.setTitle(title);
            }
        } else {
            AppLogger.logInfo(TAG, "connectionStatusChanged -> isConnected == false");
            isNetwork = false;

            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                AppLogger.logInfo(TAG, "connectionStatusChanged -> async task start");
                if (!isNetwork) {
                    AppLogger.logInfo(TAG, "connectionStatusChanged -> !this.isNetwork isConnected == false");
                    if (actionBar != null) {
                        boolean isWorking = Engine.getInstance().getSignallingService().isConnected();
                        if (isWorking) {
                            isNetwork = true;
                            actionBar.setTitle(title);
                        } else {
                            actionBar.setTitle(R.string.waiting_network);
                        }
                    }
                }
            }, 7000);
        }
        AppLogger.logInfo(TAG, "connectionStatusChanged -> FINISH");
    }

    /**
     * Switches to the messages page in code, repeating onTabSelected's steps for index 0, and ends
     * any active message selection.
     */
    public void scrollToChatScreen() {
        viewPager.scrollTo(0, 0);
        expandToolbar();
        ScrollingFABBehavior.animate(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        Engine.getInstance().getNavigator().getSavedState().putInt("com.pcglobalco.bingotelapp.CURRENT_TAB_POSITION", 0);
        mFABButton.setImageResource(R.drawable.ic_new_message);
        mFABButton.setVisibility(View.VISIBLE);
        SmsFragment smsFragment = (SmsFragment) mTabsAdapter.getFragmentAt(0);
        if (smsFragment.isSelectionActive()) {
            smsFragment.clearSelection();
            setVisibilityToolbar();
        }
    }

    /**
     * Puts the fragment's extended bar into the container and shows it; a null bar is ignored.
     */
    @Override
    public void onItemLongClicked(ExtendedBar bar) {
        if (bar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(bar);
        }
    }

}
