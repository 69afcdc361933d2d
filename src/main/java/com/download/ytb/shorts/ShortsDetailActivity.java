/*
 * Full-screen swipe-back screen that pages through short videos in a YtbViewPager. The pages are
 * ShortsDetailFragment instances supplied by HomePagerAdapter. actionStart is the entry point: it
 * passes the starting video position in the "init_position" extra, which init reads back and hands
 * to the adapter. As a PlayerHelper it reports floating window and local playback as off, and its
 * other player hooks do nothing. The back icon finishes the activity.
 */
package com.download.ytb.shorts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.syrenor.videoplayer.exo.FloatingWindowControl;
import com.syrenor.videoplayer.exo.PlayerHelper;
import com.download.ytb.shorts.adapter.HomePagerAdapter;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytb.view.YtbViewPager;
import com.download.ytbgp.R;

public class ShortsDetailActivity extends SwipeBackActivity implements View.OnClickListener, PlayerHelper {
    private int mInitVideoPosition;

    private ImageView mIvBack;

    private YtbViewPager mYtbViewPager;
    private HomePagerAdapter mHomePagerAdapter;
    private int mCurrentPosition = 0;

    /**
     * Starts this screen at the given video index. The index travels in the "init_position" extra,
     * which init() reads back.
     */
    public static void actionStart(Context context, int initVideoPosition) {
        Intent intent = new Intent(context, ShortsDetailActivity.class);
        intent.putExtra("init_position", initVideoPosition);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_shorts_detail);
        init();
    }

    private void init() {
        // Falls back to 0 when the activity is started without the extra.
        mInitVideoPosition = getIntent().getIntExtra("init_position", 0);

        mYtbViewPager = (YtbViewPager) findViewById(R.id.view_pager);
        // The adapter gives every page it creates this same start position.
        mHomePagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager(), mInitVideoPosition);
        mYtbViewPager.setAdapter(mHomePagerAdapter);
        // Keeps one page on each side of the current one alive while the user swipes.
        mYtbViewPager.setOffscreenPageLimit(1);

        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mIvBack.setOnClickListener(this);

        // swipe back from the left edge
        getSwipeBackLayout().setEdgeTrackingEnabled(1);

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
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Floating window and local playback are both reported as off. The remaining PlayerHelper
     * hooks below do nothing and return null or false.
     */
    @Override
    public boolean isFloatingWindow() {
        return false;
    }

    @Override
    public boolean isLocalVideoPlay() {
        return false;
    }

    @Override
    public void onClickToFloatingW(View view) {

    }

    @Override
    public void checkExternalStoragePermission(Context context, Runnable runnable, String path) {

    }

    @Override
    public void setFloatingCloseOnClickListener(ImageView iv_close) {

    }

    @Override
    public FloatingWindowControl getFloatingWindowControl() {

        return null;
    }

    @Override
    public boolean onFloatingWindowStartMove(float x1, float y1, float x2, float y2) {

        return false;
    }

    @Override
    public void onFloatingWindowEnd() {

    }

    @Override
    public SeekBar getLittleSeekBar() {
        return null;
    }

    public void onEndRePlayClick(View view) {

    }
}
