/*
 * Hosts the wallet screen: a swipe-back activity with a title bar, a history link and a tabbed
 * pager. onCreate sets the layout, enables edge swipe, builds the tab titles and pager, and then
 * wires the title bar. The titles are read from string resources and handed to
 * WalletFragmentAdapter. SmartTabLayout then follows the pager through setViewPager.
 */
package com.download.ytb.wallet;

import android.content.Intent;
import android.graphics.Color;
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
import com.download.ytb.wallet.adpter.WalletFragmentAdapter;
import com.download.ytbgp.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends SwipeBackActivity implements View.OnClickListener {
    private List<String> titleList = new ArrayList<>();
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before super.onCreate and setContentView, because window
        // features can't be requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_wallet_layout);

        initViewForBack();
        initView();
        initTitle();
    }

    private void initTitle() {
        ((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_bar)).setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_title));
        // The right-hand text of the title bar becomes a visible history link that opens
        // WalletHistoryActivity.
        TextView tv_right_orange = (TextView) findViewById(com.syrenor.spn.R.id.tv_right_orange);
        tv_right_orange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, WalletHistoryActivity.class);
                startActivity(intent);
            }
        });
        tv_right_orange.setText(ResourceUtils.readStrResToStr(R.string.history));
        tv_right_orange.setVisibility(View.VISIBLE);
    }

    private void initView() {
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // The titles must be filled before initTablayout, which returns early on an empty list and
        // would then leave the pager without an adapter.
        initData();
        initTablayout();
    }

    private void initData() {
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_tab_coin));
        titleList.add(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_tab_cash));
    }

    private void initTablayout() {
        if (titleList == null || titleList.size() == 0) return;
        tabLayout.setTabTextColor(Color.parseColor("#99000000"), Color.parseColor("#DE000000"));
        tabLayout.setTabTextSize(ScreenUtils.dipConvertPx(this, 14), ScreenUtils.dipConvertPx(this, 16));
        tabLayout.setBold(true);
        tabLayout.setStl_layout_weight(1);
        tabLayout.setIndicatorWidth(56);
        viewPager.setPageMargin(0);
        viewPager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(android.R.color.holo_green_dark)));
        // A limit of 5 is above the two titles, so if the adapter makes one page per title, every
        // page stays created while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        WalletFragmentAdapter pageAdapter = new WalletFragmentAdapter(getSupportFragmentManager(), titleList);
        viewPager.setAdapter(pageAdapter);
        // setViewPager comes after setAdapter so the tab strip can build its tabs from the
        // adapter's pages; page 0, the coin tab, is then selected.
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    private void initViewForBack() {
        // Swipe back from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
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
