/*
 * Hosts a four-page tab screen in which the bottom navigation bar and swipes on the pager stay in
 * step with each other. While its local receiver is registered, it turns order and lineup update
 * broadcasts into system notifications. It also carries out external link commands that arrive on
 * launch or through new intents, often by loading a store and opening that store's home screen.
 * onCreate must run first, because it finds the views, builds the adapter that later callbacks
 * read by fixed position, and registers the receiver. Page order is home 0, search 1, rewards 2,
 * account 3, and every index used here depends on it.
 */
package io.dalvimex.snappy.client.main.activity.system_tab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.HomeSplashActivity;
import io.dalvimex.snappy.client.main.activity.login.ResetPasswordActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.rewards.SystemRewardsFragment;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.order.OrderREST;
import io.dalvimex.snappy.client.model.store.StoreGroup;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyActivity;
import io.dalvimex.snappy.util.SnappyRESTClient;
import io.dalvimex.snappy.util.UIUtils;
import io.dalvimex.snappy.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SystemTabActivity extends SnappyActivity
        implements SystemBaseTabFragment.OnFragmentInteractionListener,
            SystemHomeFragment.OnFragmentInteractionListener {

    /**
     * Key of the Parcelable ExternalLinkCommand extra that handleExternalLink reads from launch
     * and new intents.
     */
    public static String INTENT_EXTERNAL_LINK_COMMAND_KEY = "ExternalLink";
    /**
     * One channel id is used for both notification kinds, so recreating the channel before each
     * notification keeps reusing the same channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "updates";

    /**
     * Built in setupViewPager; onSearchQuery, onFilterQuery and onActivityResult reach fragments
     * through it by position.
     */
    private SystemTabViewPagerAdapter fragmentPagerAdapter;
    private ViewPager viewPager;
    /**
     * Guards against double registration, since both onCreate and onResume call registerReceiver;
     * only onDestroy clears it, so notifications are still posted while the activity is paused.
     */
    private boolean isReceiverRegistered = false;
    private BottomNavigationView navigationView;

    /**
     * Maps each navigation item to a pager page; setSelectedItemId calls elsewhere also go through
     * here, which is how they move the pager.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case  R.id.navigation_system_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_system_search:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_system_rewards:
                    viewPager.setCurrentItem(2);
                    return true;
                case R.id.navigation_system_account:
                    viewPager.setCurrentItem(3);
                    return true;
            }
            // An unknown item returns false, so the bar does not mark it as selected.
            return false;
        }

    };

    /**
     * Handles the two actions registered in registerReceiver, and each broadcast carries its
     * payload in a "data" bundle.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Actions other than the two cases fall through the switch and do nothing.
            switch (action) {
                case "Order_Update_Event":
                    Bundle bundle = intent.getBundleExtra("data");
                    String category = bundle.getString("category");
                    // Only the exact category ORDER_ACCEPT gives the accept text; a missing
                    // category or any other value, such as ORDER_READY, gives the reject text.
                    String message = category == null ?
                            getString(R.string.order_reject_message) :
                            category.equals("ORDER_ACCEPT") ?
                                    getString(R.string.order_accept_message) :
                                    getString(R.string.order_reject_message);

                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Notification.Builder builder = new Notification.Builder (getApplicationContext())
                            .setSmallIcon(R.drawable.app_icon)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSound(notificationSoundUri);
                    // Must run before build so that on Android 8 and later the notification
                    // carries the channel id.
                    setNotificationChannel(notificationManager, builder);
                    // Tapping the notification reopens this activity.
                    Intent intent1 = new Intent (SystemTabActivity.this, SystemTabActivity.class);
                    PendingIntent pendingIntent;
                    // FLAG_IMMUTABLE only exists from API 23, so older devices get the flag set
                    // without it; both branches use request code 0 with the same target, so both
                    // kinds share and update one PendingIntent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingIntent = PendingIntent
                                .getActivity(SystemTabActivity.this, 0, intent1,
                                        PendingIntent.FLAG_UPDATE_CURRENT |
                                                PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent
                                .getActivity(SystemTabActivity.this, 0, intent1,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder.setContentIntent(pendingIntent);
                    // Fixed id 7 makes each new order update replace the previous one in the shade
                    // instead of stacking.
                    notificationManager.notify(7, builder.build());
                    break;
                // The lineup text comes straight from the bundle and is shown with BigTextStyle,
                // so a long message expands instead of being cut to one line.
                case "LINEUP_Update_Event":
                    bundle = intent.getBundleExtra("data");
                    message = bundle.getString("message");
                    notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder = new Notification.Builder (getApplicationContext())
                            .setSmallIcon(R.drawable.app_icon)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setContentText(message)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setSound(notificationSoundUri);
                    setNotificationChannel(notificationManager, builder);
                    Intent lineupIntent = new Intent (SystemTabActivity.this, SystemTabActivity.class);
                    PendingIntent lineupPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lineupPendingIntent = PendingIntent
                                .getActivity(SystemTabActivity.this, 0, lineupIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT |
                                                PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        lineupPendingIntent = PendingIntent
                                .getActivity(SystemTabActivity.this, 0, lineupIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    builder.setContentIntent(lineupPendingIntent);
                    // Id 6 differs from the order id, so a lineup update never replaces an order
                    // update or the other way round.
                    notificationManager.notify(6, builder.build());
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_tab);
        // The bar is styled once and then hidden; onFragmentSelected shows it again for pages that
        // report hasActionBar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            UIUtils.setActionBarStyles(this, ab);
            ab.hide();
        }

        // A new instance starts with the flag false, so this always registers here and the
        // onResume call that follows skips.
        if (!isReceiverRegistered) {
            registerReceiver();
        }
        navigationView = findViewById(R.id.system_tab_navigation);
        if (Utils.isWhiteLabeledApp(this)) { // system view custom navigation menu
            Menu navigationMenu = navigationView.getMenu();
            // Only the second item, the search tab, gets the stores title; the size check keeps
            // getItem(1) within range.
            if (navigationMenu.size() >= 2) {
                navigationMenu.getItem(1)
                        .setTitle(R.string.stores_nav_title);
            }
        }
        // Set before the pager exists; the listener only runs on user or setSelectedItemId
        // selection, after onCreate has assigned viewPager.
        navigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        viewPager = findViewById(R.id.system_tab_view_pager);
        viewPager.setOffscreenPageLimit(4); // keep all tab pages in memory
        setupViewPager(viewPager);
        // The welcome overlay is shown once, over the home screen, when the activity is first created
        // with a user and a current store, whose names it shows.
        if (savedInstanceState == null && SnappySingleton.getUser() != null && SnappySingleton.getStore() != null) {
            startActivity(new Intent(this, HomeSplashActivity.class));
        }
        handleExternalLink(getIntent()); // handle intent if activity initialized with incoming link (e.g pwd reset)
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isReceiverRegistered) {
            registerReceiver();
        }
    }

    @Override
    public void onDestroy() {
        // Errors from unregistering are logged and swallowed so that super.onDestroy still runs.
        try {
            if (mEventReceiver != null && isReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
                isReceiverRegistered = false;
            }
        } catch (Exception e) {
            Log.e("Main", "Error on destroy", e);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() { } // do nothing, only allow switching on the navigation

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExternalLink(intent);
    }

    /*
    Handle behavior to carry out incoming deep link or notification
    Takes an Intent with an ExternalLinkCommand as input and performs
    the appropritate actions including making network calls if needed (e.g verify user for password reset)
    */
    private void handleExternalLink(Intent intent) {
        if (intent == null) {
            return;
        }
        // An intent without this extra, such as a normal launch, leaves the screen unchanged.
        ExternalLinkCommand code = intent.getParcelableExtra(INTENT_EXTERNAL_LINK_COMMAND_KEY);
        if (code == null) {
            return;
        }
        switch(code.type) {
            case DISH:
                // A dish link only opens the store; nothing here uses a dish value.
                if (code.storeId != null) {
                    proceedToStore(code.storeId, null);
                }
                break;
            case LINEUP:
                // Joins the lineup first and opens the store only if the join succeeds; a failure
                // shows an error toast and stays here.
                if (code.lineupCode != null && code.storeId != null) {
                    SnappyRESTClient.joinLineupAsGuest(
                            this, code.lineupCode, code.storeId,
                            success -> proceedToStore(code.storeId, null),
                                (e) -> UIUtils.showToastError(this, e, R.string.error_join_lineup));
                }
                break;
            case PASSWORD_RESET:
                if (code.loginHash != null) {
                    // A reset link is refused while someone is logged in, before any network call.
                    if (SnappySingleton.getUser() != null) {
                        Toast.makeText(this, R.string.error_password_reset_user_logged, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A successful hash login passes the response to ResetPasswordActivity under
                    // request code 16; onActivityResult hands that code to super, because only
                    // code 3 is handled there.
                    SnappyRESTClient.loginWithHash(this, code.loginHash, response -> {
                        Intent resetIntent = new Intent(this, ResetPasswordActivity.class);
                        resetIntent.putExtra("user", response);
                        startActivityForResult(resetIntent, 16);
                    }, error -> {
                        // Any login failure is reported as an expired link.
                        Toast.makeText(this, getString(R.string.password_reset_expired), Toast.LENGTH_SHORT).show();
                    });
                }
                break;
            case REFER:
                // Only a present promo code is saved; the toast and the login screen follow in
                // every case.
                if (code.promoCode != null) {
                    PreferenceUtils.setReferCode(this, code.promoCode);
                }
                StoreGroup group = SnappySingleton.getInstance().whiteLabelGroup;
                // The white-label group's shared message is used only when the group exists and
                // the message is non-empty; otherwise the default referral text is shown.
                String toastMessage = group != null && !TextUtils.isEmpty(group.settings.rewardsSettings.sharedMessage) ?
                        group.settings.rewardsSettings.sharedMessage : getString(R.string.referred_body);
                Toast.makeText(
                        this,
                        toastMessage,
                        Toast.LENGTH_LONG).show();
                Intent loginIntent = new Intent(this, SpeedLoginActivity.class);
                startActivity(loginIntent);
                break;
            case STORE:
                if (code.storeId != null) {
                    proceedToStore(code.storeId, null);
                }
                break;
            case SCAN:
                // handle scan code
                if (code.storeId != null) {
                    // Only scan links pass a table id, which proceedToStore applies to the current
                    // order.
                    proceedToStore(code.storeId, code.tableId);
                }
                break;
        }
    }

    /**
     * Shows a loading state, loads the store and its menus, and switches the app context to that
     * store; the callback always hides the loading state.
     */
    private void proceedToStore(String storeId, @Nullable String tableId) {
        showLoading();
        Utils.loadStoreAndMenusAndChangeContext(this, storeId,
                success -> {
                    hideLoading();
                    // A false or null result leaves the user on this screen with nothing further
                    // shown.
                    if (success == Boolean.TRUE) {
                        OrderREST order = SnappySingleton.getOrder();
                        // The table is set only when an order exists after the context switch, and
                        // only for scan links.
                        if (order != null && tableId != null) {
                            order.setTableNumberManually(tableId);
                        }
                        startActivity(StoreHomeActivity
                                .getCreateIntent(this, storeId, null, null));
                        // Slides the store screen in from the right.
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                });
    }

    /**
     * From Android 8 a notification without a channel is dropped, so the updates get their own.
     */
    private void setNotificationChannel(NotificationManager notificationManager, Notification.Builder builder) {
        // Channels exist only from API 26, so on older devices the builder is used unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_updates), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Order_Update_Event");
        filter.addAction("LINEUP_Update_Event");
        // LocalBroadcastManager only delivers broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, filter);
        isReceiverRegistered = true;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Fragments are added in navigation order; a different order would desynchronise the bar,
        // the pager and the fixed indices used below.
        fragmentPagerAdapter = new SystemTabViewPagerAdapter(getSupportFragmentManager());
        fragmentPagerAdapter.addFragment(SystemHomeFragment.newInstance());
        fragmentPagerAdapter.addFragment(SystemSearchFragment.newInstance());
        fragmentPagerAdapter.addFragment(SystemRewardsFragment.newInstance());
        fragmentPagerAdapter.addFragment(SystemAccountFragment.newInstance(false));
        viewPager.setAdapter(fragmentPagerAdapter);
        // Swipes reach onPageSelected directly, and navigation taps reach it through
        // setCurrentItem, so onSelected runs for both.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                // A swipe changes the page without the navigation, so its item is checked here.
                navigationView.getMenu().getItem(i).setChecked(true);
                // getItem returns the fragment kept in the list, which instantiateItem keeps as
                // the one the pager shows.
                Fragment fragment = fragmentPagerAdapter.getItem(i);
                // Only pages that extend SystemBaseTabFragment get the selection callback.
                if (fragment instanceof SystemBaseTabFragment) {
                    ((SystemBaseTabFragment) fragment).onSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 3 refreshes whichever page is current with onRefresh(true), ignoring the
        // result code and data, and returns without calling super.
        if (requestCode == 3) {
            Fragment fragment = fragmentPagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof SystemBaseTabFragment) {
                ((SystemBaseTabFragment) fragment).onRefresh(true);
            }
            return;
        }

        // Any other request code, including 16 from the password reset, goes to the default
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentSelected(SystemBaseTabFragment fragment) {
        // Lets each page decide whether the action bar shows when it becomes selected.
        if (getSupportActionBar() != null) {
            if (!fragment.hasActionBar()) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        }
    }

    @Override
    public void onFragmentCreated(SystemBaseTabFragment fragment) {

    }

    @Override
    public void onSearchQuery(String query) {
        // Position 1 is assumed to hold the search fragment; the cast fails if the page order
        // changes.
        SystemSearchFragment searchFragment = (SystemSearchFragment) fragmentPagerAdapter.getItem(1);
        searchFragment.setSearchFilterAndQuery(null, query);
        searchFragment.setForwardAction(null);
        // Selecting the item runs the navigation listener, which moves the pager to page 1.
        navigationView.setSelectedItemId(R.id.navigation_system_search);
    }

    @Override
    public void onFilterQuery(StoreSearchCriteria.StoreSearchFilter filter) {
        SystemSearchFragment searchFragment = (SystemSearchFragment) fragmentPagerAdapter.getItem(1);
        // A null filter only sets the open-menu forward action and keeps the search fragment's
        // existing filter and query.
        if (filter == null) {
            searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_MENU);
        } else {
            searchFragment.setSearchFilterAndQuery(filter, null);
            // A filter without its own action (order ahead) must not keep an earlier shortcut's.
            searchFragment.setForwardAction(null);
            // For example, HAS_DELIVERY sets the filter, sets the forward action to SET_DELIVERY,
            // and then switches to search; a filter with no case, such as order ahead, keeps the
            // cleared action.
            switch (filter) {
                case HAS_DELIVERY:
                    searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.SET_DELIVERY);
                    break;
                case HAS_TAKEOUT:
                    searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.SET_PICKUP);
                    break;
                case HAS_LINEUP:
                    searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_LINEUP);
                    break;
                case HAS_RESERVATION:
                    searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_RESERVATION);
                    break;
                case HAS_REWARDS:
                    // White-labelled apps open the rewards tab for a rewards filter, leaving the
                    // filter already set on search but not switching to it.
                    if (Utils.isWhiteLabeledApp(this)) {
                        navigationView.setSelectedItemId(R.id.navigation_system_rewards);
                        return;
                    }
                    searchFragment.setForwardAction(StoreHomeActivity.PENDING_ACTION.OPEN_REWARDS);
                    break;
            }
        }
        navigationView.setSelectedItemId(R.id.navigation_system_search);
    }

    @Override
    public void onSwitchToRewards() {
        // Goes through the navigation listener, which moves the pager to page 2.
        navigationView.setSelectedItemId(R.id.navigation_system_rewards);
    }

    /**
     * Keeps the page fragments in a list whose order is the page order; it is filled by
     * addFragment before setAdapter.
     */
    private class SystemTabViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        SystemTabViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the listed fragment, which instantiateItem replaces with the attached one
            // once the pager has created that page.
            return mFragmentList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After re-creation the pager shows the restored fragment, not the one in the list.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The position must already exist in the list, because set cannot append; addFragment
            // guarantees this for every page the pager asks for.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Always four here, once setupViewPager has added its pages.
            return mFragmentList.size();
        }

        /**
         * Must be called before the adapter is given to the pager, because the count is read from
         * this list.
         */
        void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

    }

}
