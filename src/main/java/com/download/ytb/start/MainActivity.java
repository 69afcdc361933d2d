/*
 * Builds the main screen from a layout with a drawer, places a single HomeFragment in the home
 * container, and fills the drawer list with rows that each close the drawer and start another
 * screen. It registers on the event bus in onCreate and unregisters in onDestroy. Between those
 * two calls, events open the drawer, store the sticky feed event, rebuild the rows after sign-in
 * and reload the home views from a stored switch. On restart it recreates itself if the language
 * flag is set, and on each resume it runs a clipboard check.
 */
package com.download.ytb.start;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.util.EventbusUtils;
import com.download.ytb.home.bean.EventbusEvents;
import com.download.ytb.home.fragment.HomeFragment;
import com.download.ytb.my.AboutActivity;
import com.download.ytb.my.MyItemBean;
import com.download.ytb.my.MyRecyclerAdapter;
import com.download.ytb.my.PrivacyPolicyActivity;
import com.download.ytb.pullnew.LongPullNewActivity;
import com.download.ytb.pullnew.ShortPullNewActivity;
import com.download.ytb.reward.RewardActivity;
import com.download.ytb.utils.LanguageUtil;
import com.download.ytb.vpn.VpnFriendsInvitedHelper;
import com.download.ytb.wallet.WalletActivity;
import com.download.ytbgp.R;
import com.syrenor.spn.download.DownloadActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.MMKVUtils;

/**
 * The main screen: the home page, and the "My" list in a side drawer that the home menu button
 * opens (OpenDrawerEvent). It keeps the home feed LoadingActivity fetched (ForyouEvent), lays
 * the home out again when the online switches change, and recreates itself after a language
 * change made in the settings.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set by LoadingActivity before this screen starts.
     */
    public static boolean hasNotchInScreen;

    /**
     * Tag under which the fragment manager keeps the home fragment, so it can be found again after
     * recreation.
     */
    private static final String TAG_HOME = "ytb_home";

    private DrawerLayout drawerLayout;
    private MyRecyclerAdapter myAdapter;
    private HomeFragment homeFragment;
    /**
     * Latest ForyouEvent received; it stays null until one arrives, and this class only stores it.
     */
    EventbusEvents.ForyouEvent foryouEvent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ytbstart_activity_main);
        drawerLayout = findViewById(R.id.ytbstart_drawer_layout);

        // After a recreate the fragment manager restores the HomeFragment under this tag, so it is
        // reused instead of being added a second time.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            // commitNow adds it synchronously, so homeFragment is attached before onCreate returns
            // and before any bus handler can call reloadViews on it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ytbstart_home_container, homeFragment, TAG_HOME).commitNow();
        }

        RecyclerView myList = findViewById(R.id.ytbstart_my_list);
        myList.setLayoutManager(new LinearLayoutManager(this));
        myAdapter = new MyRecyclerAdapter(this);
        // setMyItemBeans returns the adapter, as its use here shows, so the list is filled and
        // attached in one call.
        myList.setAdapter(myAdapter.setMyItemBeans(buildMyItems()));

        // Registered only after the drawer, adapter and fragment exist, so no handler can find
        // them null.
        EventbusUtils.register(this);
    }

    /**
     * One row for each screen that nothing else opens; the last row is About (the hint badge).
     */
    private List<MyItemBean> buildMyItems() {
        // Rows appear in the order they are added, and each carries its own click action as a
        // lambda that goes through openFromMy.
        List<MyItemBean> items = new ArrayList<>();
        items.add(new MyItemBean(R.drawable.ytbstart_my_privacy, getString(R.string.ytbstart_my_privacy),
                () -> openFromMy(PrivacyPolicyActivity.class)));
        items.add(new MyItemBean(R.drawable.account_my_invite_short, getString(R.string.account_my_invite_short),
                () -> openFromMy(ShortPullNewActivity.class)));
        items.add(new MyItemBean(R.drawable.account_my_rewards, getString(R.string.account_my_rewards),
                () -> openFromMy(RewardActivity.class)));
        items.add(new MyItemBean(R.drawable.account_my_wallet, getString(R.string.account_my_wallet),
                () -> openFromMy(WalletActivity.class)));
        items.add(new MyItemBean(R.drawable.account_my_invite, getString(R.string.account_my_invite),
                () -> openFromMy(LongPullNewActivity.class)));
        items.add(new MyItemBean(R.drawable.ytbstart_my_browser, getString(R.string.ytbstart_my_browser),
                () -> openFromMy(com.syrenor.spn.MainActivity.class)));
        items.add(new MyItemBean(R.drawable.abc_menu_download_d, getString(R.string.download_title),
                () -> openFromMy(DownloadActivity.class)));
        items.add(new MyItemBean(R.drawable.settings_my_settings, getString(R.string.settings_title),
                () -> openFromMy(SettingActivity.class)));
        items.add(new MyItemBean(R.drawable.settings_my_about, getString(R.string.settings_about),
                () -> openFromMy(AboutActivity.class)));
        return items;
    }

    private void openFromMy(Class<?> screen) {
        // The drawer is shut before the new screen starts, so it is already closed when the user
        // comes back.
        drawerLayout.closeDrawer(GravityCompat.START);
        // AboutActivity reads its extras for an update handed to it; from here there is none.
        startActivity(new Intent(this, screen).putExtras(new Bundle()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared before recreate so that the next restart does not recreate the
        // screen again.
        if (LanguageUtil.hasModifyLanguage) {
            LanguageUtil.hasModifyLanguage = false;
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new helper is made on every resume, so the clipboard check runs each time this screen
        // returns to the front.
        new VpnFriendsInvitedHelper().checkVpnClipboard(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle back itself.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        EventbusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenDrawer(EventbusEvents.OpenDrawerEvent event) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * The feed LoadingActivity fetched (sticky), or its failure (isUpdate false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onForyou(EventbusEvents.ForyouEvent event) {
        foryouEvent = event;
    }

    /**
     * After a sign-in the My list is built again for the new session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogin(EventbusEvents.LoginEvent event) {
        // Replaces all rows with a fresh list, with the labels read from resources again.
        myAdapter.setMyItemBeans(buildMyItems());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeSwitchesChanged(EventbusEvents.GoogleMainYtbShow event) {
        // The stored switch defaults to false when it was never written.
        homeFragment.reloadViews(MMKVUtils.getBoolean("mmkv_key_need_show_download_button", false));
    }
}
