package com.syvavia.Home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.BroadcastCompose.BroadcastComposeFragment;
import com.syvavia.EventBus.NetworkDataChangedEventBus;
import com.syvavia.Login.TutorialActivity;
import com.syvavia.Login.UserAgreementActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.AppNavigationItemDB;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.UserDB;
import com.syvavia.People.PeopleFragment;
import com.syvavia.PublicGroups.NetworkFragment;
import com.syvavia.Settings.SettingFragment;
import com.syvavia.Thread.AnnouncementFragment;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.Fragments.ConnectionStatusFragment;
import com.syvavia.eko.R;

import org.telegram.messenger.PagerSlidingTabStrip;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: a tab per entry of the network's appNavigationItems, rebuilt when
 * NetworkDataChangedEventBus says they changed. Its Realm serves the tab fragments. On the first
 * start after signing in it opens the tutorial, and the user agreement the login returned until
 * it is accepted.
 */
public class HomeActivity extends BaseActivity implements RealmProvider {

    /**
     * Told when its tab becomes the selected one.
     */
    public interface OnTabSelectedListener {
        void onTabSelect();
    }

    /**
     * Told when its tab is tapped while already selected.
     */
    public interface OnTabReselectListener {
        boolean onTabReselect();
    }

    /**
     * Asked first when back is pressed on its tab; true means it used the press.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * The appNavigationItems names with a tab, in the order of their fragment ids.
     */
    private static final List<String> TAB_NAMES = Arrays.asList("home", "network", "people", "announcement", "broadcast", "settings");
    private static final int[] TAB_TITLES = {R.string.tab_home, R.string.tab_network, R.string.tab_people, R.string.tab_announcement, R.string.tab_broadcast, R.string.tab_settings};

    private Realm realm;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private TabAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = RealmLogger.getRealmInstance();
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setIndicatorColor(CustomNetworkValues.PrimaryColor());
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = getTabFragment(position);
                if (fragment instanceof OnTabSelectedListener) {
                    ((OnTabSelectedListener) fragment).onTabSelect();
                }
            }
        });

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.connection_status, new ConnectionStatusFragment()).commit();
        }

        setTabs();
        NetworkDataChangedEventBus.getInstance().register(this);

        showFirstRunScreens();
    }

    @Override
    protected void onDestroy() {
        NetworkDataChangedEventBus.getInstance().unregister(this);
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    @Override
    public Realm getRealm() {
        return realm;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(NetworkDataChangedEventBus.AppNavItemsChangedEvent event) {
        setTabs();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getTabFragment(pager.getCurrentItem());
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The broadcast tab shows only when the network allows broadcasts. Names without a tab are
     * skipped. A new adapter picks up the tabs' fragments again by their ids.
     */
    private void setTabs() {
        List<String> names = new ArrayList<>();
        NetworkDB network = Account.getAccount(realm).db.getNetwork();
        if (network != null && network.getAppNavigationItems() != null) {
            for (AppNavigationItemDB item : network.getAppNavigationItems()) {
                String name = item.getName();
                if (TAB_NAMES.contains(name) && !names.contains(name) && (!"broadcast".equals(name) || network.isAllow_broadcast())) {
                    names.add(name);
                }
            }
        }
        adapter = new TabAdapter(getFragmentManager(), names);
        pager.setAdapter(adapter);
        // The strip reads its tab at the pager's position on every scroll, so with no tabs (signed
        // out, or a network without items) it is taken off the pager and hidden.
        if (names.isEmpty()) {
            pager.setOnPageChangeListener(null);
            tabs.setVisibility(View.GONE);
        } else {
            tabs.setVisibility(View.VISIBLE);
            tabs.setViewPager(pager);
            listenToTabTaps();
        }
    }

    /**
     * The strip's tab views are the children of its first child. A tap on the selected tab is a
     * reselect; any other tap selects that tab, as the strip does.
     */
    private void listenToTabTaps() {
        ViewGroup tabsContainer = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            final int position = i;
            tabsContainer.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager.getCurrentItem() == position) {
                        Fragment fragment = getTabFragment(position);
                        if (fragment instanceof OnTabReselectListener) {
                            ((OnTabReselectListener) fragment).onTabReselect();
                        }
                    } else {
                        pager.setCurrentItem(position);
                    }
                }
            });
        }
    }

    /**
     * FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<item id>".
     */
    private Fragment getTabFragment(int position) {
        if (position >= adapter.getCount()) {
            return null;
        }
        return getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + adapter.getItemId(position));
    }

    /**
     * Only while signed in (signed out, AppManager opens the login screen). The agreement opens
     * on top of the tutorial.
     */
    private void showFirstRunScreens() {
        UserDB me = Account.getAccount(realm).db.getUser();
        if (me == null) {
            return;
        }
        List<Intent> intents = new ArrayList<>();
        SharedPreferences pref = getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, MODE_PRIVATE);
        if (!pref.getBoolean(TutorialActivity.SHARED_PREF_ALREADY_SHOWED_TUTORIAL, false)) {
            intents.add(new Intent(this, TutorialActivity.class));
        }
        String uaUrl = pref.getString(UserAgreementActivity.SHARED_PREF_PRESENT_USER_AGREEMENT, null);
        if (!TextUtils.isEmpty(uaUrl) && !Boolean.TRUE.equals(UserAgreementActivity.getAlreadyShowedUserAgreementTo(this, me.get_id(), uaUrl).get())) {
            intents.add(new Intent(this, UserAgreementActivity.class)
                    .putExtra(WebViewActivity.INTENT_EXTRA_URL, uaUrl)
                    .putExtra(WebViewActivity.INTENT_EXTRA_TITLE, getString(R.string.user_agreement)));
        }
        if (!intents.isEmpty()) {
            startActivities(intents.toArray(new Intent[intents.size()]));
        }
    }

    private class TabAdapter extends FragmentPagerAdapter {
        private final List<String> names;

        TabAdapter(FragmentManager fm, List<String> names) {
            super(fm);
            this.names = names;
        }

        @Override
        public Fragment getItem(int position) {
            switch (names.get(position)) {
                case "home":
                    return new HomeFragment();
                case "network":
                    return new NetworkFragment();
                case "people":
                    return new PeopleFragment();
                case "announcement":
                    return new AnnouncementFragment();
                case "broadcast":
                    return new BroadcastComposeFragment();
                default:
                    return new SettingFragment();
            }
        }

        @Override
        public long getItemId(int position) {
            return TAB_NAMES.indexOf(names.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[TAB_NAMES.indexOf(names.get(position))]);
        }

        @Override
        public int getCount() {
            return names.size();
        }
    }
}
