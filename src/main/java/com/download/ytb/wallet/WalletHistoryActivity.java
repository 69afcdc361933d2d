/*
 * Hosts a swipe-to-close screen with two history tabs whose titles come from string resources.
 * onCreate sets the layout, then initView fills titleList and only afterwards builds the pager, so
 * the tabs and WalletHistoryFragmentAdapter both get the two titles. The adapter supplies the
 * pages to the ViewPager, and SmartTabLayout is bound to that pager so tab taps and swipes stay in
 * step. The close icon finishes the activity.
 */
package com.download.ytb.wallet;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.common.unit.util.ScreenUtils;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.wallet.adpter.WalletHistoryFragmentAdapter;
import com.download.ytbgp.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class WalletHistoryActivity extends SwipeBackActivity implements View.OnClickListener {


    private SmartTabLayout tabLayout;

    private ViewPager viewPager;

    private List<String> titleList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first, ahead
        // even of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_wallet_layout);
        initViewForBack();
        // Must run after setContentView, since it looks up views in the inflated layout; initTitle
        // likewise.
        initView();
        initTitle();
    }

    private void initTitle() {
        final ImageView closeImage = findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletHistoryActivity.this.finish();
            }
        });
        final TextView title_Bar = findViewById(R.id.title_bar);
        title_Bar.setText(ResourceUtils.readStrResToStr(R.string.history));
    }

    private void initView() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        initData();
        // Runs after initData so titleList already holds both titles when the adapter is built.
        initTablayout();
    }

    private void initData() {
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_his_tab_coin));
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_his_tab_cash));
    }

    private void initTablayout() {

        // With no titles the method returns before any pager setup, leaving the pager without an
        // adapter.
        if (titleList == null || titleList.size() == 0) {
            return;
        }

        // Both colours are black and differ only in alpha: 0x99 is 153 of 255 (about 60%) and 0xDE
        // is 222 of 255 (about 87%).
        tabLayout.setTabTextColor(0x99000000, 0xDE000000);
        // Sizes are given in dp and converted to pixels for this device, 14 dp and 16 dp.
        tabLayout.setTabTextSize(ScreenUtils.dipConvertPx(this, 14.0f),
                ScreenUtils.dipConvertPx(this, 16.0f));

        tabLayout.setBold(true);
        tabLayout.setStl_layout_weight(1);
        tabLayout.setIndicatorWidth(56);

        viewPager.setPageMargin(0);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(android.R.color.holo_green_dark)));
        // The adapter gets two titles, so a limit of 5 keeps both pages alive and switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(5);
        WalletHistoryFragmentAdapter adapter = new WalletHistoryFragmentAdapter(getSupportFragmentManager(), titleList);
        viewPager.setAdapter(adapter);
        // Bound after setAdapter, because the tab strip reads its tabs from the pager's adapter.
        tabLayout.setViewPager(viewPager);
        // Opens on the first title.
        viewPager.setCurrentItem(0);
    }

    private void initViewForBack() {
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
