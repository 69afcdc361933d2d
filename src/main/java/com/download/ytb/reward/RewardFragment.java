/*
 * Shows the reward tab. When the view is created, it hides the login entry and splits the shorter
 * screen side between the coins box and the cash box. A pull to refresh requests reward info,
 * parses the user's score and money and the banner, box and invite lists into a RewardData, and
 * hands the score to CheckInHelper as the coin count. A click on the log_out view asks the server
 * for the check-in status and opens CheckInDialog, using a bundled asset when that fails. While
 * attached, the fragment registers its context, a main-thread handler and itself as callback with
 * CheckInHelper, and clears them again on detach.
 */
package com.download.ytb.reward;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.common.unit.ALog;
import com.common.unit.Tools;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.net.DefaultResponseBean;
import com.common.unit.util.ToastUtil;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.reward.checkin.CheckInCallback;
import com.download.ytb.reward.checkin.CheckInDialog;
import com.download.ytb.reward.checkin.CheckInHelper;
import com.download.ytb.reward.checkin.entity.CheckInItemEntity;
import com.download.ytb.reward.checkin.entity.CheckInStatusBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.util.Log;
import com.google.gson.Gson;

import org.json.JSONObject;

import us.zaltemex.common.utils.FileUtils;

public class RewardFragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        CheckInCallback {

    private SwipeRefreshLayout mSwipeLayout;

    private ImageView login_iv;
    private TextView login_tv;

    private TextView TotalCoins_value_tv;
    private TextView TotalCoins_tv;
    private TextView TotalCash_value_tv;
    private TextView TotalCash_tv;

    /**
     * 16 dp converted to pixels in onViewCreated and used as the corner radius of the label
     * backgrounds.
     */
    private int dp_16;

    private LinearLayout TotalCoins_out_ll;
    private LinearLayout TotalCash_out_ll;

    /**
     * Set in onAttach and cleared in onDetach, so any code that reads it must run in between.
     */
    private Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        CheckInHelper.getInstance().setContext(context);
        // The handler is bound to the main looper, so work posted through it runs on the UI thread
        // whichever thread posts it.
        CheckInHelper.getInstance().setMainHandler(new Handler(Looper.getMainLooper()));
        CheckInHelper.getInstance().setCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Everything handed over in onAttach is cleared here, so CheckInHelper keeps no reference
        // to this fragment or its context once detached.
        context = null;
        CheckInHelper.getInstance().setContext(null);
        CheckInHelper.getInstance().setMainHandler(null);
        CheckInHelper.getInstance().setCallback(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the context saved in onAttach, which runs before onViewCreated.
        dp_16 = Tools.dip2px(context, 16);

        View log_out = view.findViewById(R.id.log_out);
        log_out.setOnClickListener(this);

        mSwipeLayout = view.findViewById(R.id.list_refresh_out);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_blue_bright);
        mSwipeLayout.setDistanceToTriggerSync(Tools.dip2px(getContext(), 70));// in dips
        mSwipeLayout.setProgressBackgroundColor(R.color.white);
        mSwipeLayout.setSize(SwipeRefreshLayout.DEFAULT);

        login_iv = view.findViewById(R.id.login_iv);
        login_tv = view.findViewById(R.id.login_tv);
        login_tv.setBackground(Tools.getCornerDrawable(0xFFEBEEFF, dp_16));
        // hide the login entry
        login_iv.setVisibility(View.GONE);
        login_tv.setVisibility(View.GONE);

        TotalCoins_value_tv = view.findViewById(R.id.TotalCoins_value_tv);
        TotalCoins_tv = view.findViewById(R.id.TotalCoins_tv);
        TotalCoins_tv.setBackground(Tools.getCornerDrawable(0xFFEBEEFF, dp_16));
        TotalCash_value_tv = view.findViewById(R.id.TotalCash_value_tv);
        TotalCash_tv = view.findViewById(R.id.TotalCash_tv);
        TotalCash_tv.setBackground(Tools.getCornerDrawable(0xFFEBEEFF, dp_16));

        TotalCoins_out_ll = view.findViewById(R.id.TotalCoins_out_ll);
        TotalCash_out_ll = view.findViewById(R.id.TotalCash_out_ll);

        int screen_width = 0;

        FrameLayout.LayoutParams TotalCoins_out_ll_lp = (FrameLayout.LayoutParams)TotalCoins_out_ll.getLayoutParams();
        FrameLayout.LayoutParams TotalCash_out_ll_lp = (FrameLayout.LayoutParams)TotalCash_out_ll.getLayoutParams();

        // The shorter screen side is used, so the two boxes get the same width in portrait and
        // landscape.
        int[] screen = Tools.getScreenSize(context);
        if (screen[0] > screen[1]) {
            screen_width = screen[1];
        } else {
            screen_width = screen[0];
        }

        // Each box gets half of what is left after 48 px, so a 1080 x 2340 screen gives (1080 -
        // 48) / 2 = 516 px. The params are edited in place and apply when the view is first laid
        // out, which comes after onViewCreated.
        TotalCoins_out_ll_lp.width = (screen_width - 48) / 2;
        TotalCash_out_ll_lp.width = TotalCoins_out_ll_lp.width;

    }

    @Override
    public void onRefresh() {
        BaseHttp.getRewardInfor(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d("200902r-RewardFragment-getRewardInfor-currentThread->" + Thread.currentThread() + "-onResponse->" + response);
                // The spinner is stopped first, whatever the outcome. post runs the change on the
                // UI thread, which matters if the callback arrives on another thread.
                mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(false));
                try {
                    if ((response == null) || (response.equals(""))) {
                        // Calls this callback's own onFailure, which stops the spinner again and
                        // shows the network error toast.
                        onFailure(-1, "data is empty");
                        return;
                    }

                    DefaultResponseBean bean = JSON.parseObject(response, DefaultResponseBean.class);
                    ALog.d("200902r-RewardFragment-getRewardInfor-bean.code->" + bean.code + "-bean.msg->" + bean.msg + "-bean.data->" + bean.data);
                    // Success needs code 0 and msg equal to "ok". A null msg throws and lands in
                    // the catch below.
                    if ((0 == bean.code) && (bean.msg.equals("ok"))) {
                        RewardData bean_data = new RewardData();
                        // data holds a JSON object as text. A missing user object, or a missing or
                        // non-numeric score or money, throws here. The catch only prints the
                        // trace, so no toast appears and the coin count is left unchanged.
                        JSONObject resp_json = new JSONObject(bean.data);
                        JSONObject resp_json_user = resp_json.optJSONObject("user");
                        bean_data.score = resp_json_user.getLong("score");
                        bean_data.money = resp_json_user.getLong("money");

                        bean_data.bannerLsit = JSON.parseArray(resp_json.optString("banner"), RewardData.Banner.class);
                        bean_data.boxLsit = JSON.parseArray(resp_json.optString("box"), RewardData.Box.class);
                        bean_data.inviteLsit = JSON.parseArray(resp_json.optString("invite"), RewardData.Invite.class);

                        ALog.d("200902r-RewardFragment-getRewardInfor-99");

                        // The parsed score is handed to CheckInHelper as the coin count.
                        CheckInHelper.getInstance().setCoinCount(bean_data.score);
                    } else {
                        onFailure(-1, "data formatting error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                ALog.d("200902r-RewardFragment-getRewardInfor-currentThread->" + Thread.currentThread() + "-code->" + code + "-errMsg->" + errMsg);
                mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(false));
                // The same network error text is shown for every failure, including the empty and
                // format cases raised from onResponse.
                ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    /**
     * On failure, or for an answer without a list, the bundled check_in_status.json stands in for
     * the server status, so the dialog still opens. Either source must supply at least seven items
     * in day order, because CheckInDialog reads indexes 0 to 6.
     */
    private void showCheckInDialog() {
        BaseHttp.postCheckInStatus(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                Log.d("hjy-check-in-status", "postCheckInStatus:: response = " + response);
                CheckInStatusBean statusBean = null;
                try {
                    // A Gson parse error is printed and leaves statusBean null, which the check
                    // below routes to onFailure.
                    statusBean = new Gson().fromJson(response, CheckInStatusBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (statusBean == null || statusBean.getData() == null || statusBean.getData().getList() == null) {
                    onFailure(-1, "data is empty");
                    return;
                }
                // getParentFragmentManager needs the fragment to be attached, so no dialog is
                // shown when the answer arrives after detach.
                if (!isAdded()) return;
                //Check in dialog
                CheckInDialog checkInDialog = new CheckInDialog(statusBean.getData().getList());
                checkInDialog.show(getParentFragmentManager(), "RewardFragment");
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Log.d("hjy-check-in-status", "postCheckInStatus:: errMsg = " + errMsg);
                // onResponse sends empty answers here before its own attach check, so this check
                // covers them as well.
                if (!isAdded()) return;
                // The bundled check_in_status.json is parsed without null checks, so it must
                // contain data.list.
                String json = FileUtils.getConfigFromAssets(YtbApplication.getContext(), "check_in_status.json");
                CheckInStatusBean statusBean = new Gson().fromJson(json, CheckInStatusBean.class);
                //Check in dialog
                CheckInDialog checkInDialog = new CheckInDialog(statusBean.getData().getList());
                checkInDialog.show(getParentFragmentManager(), "RewardFragment");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_out:
                // The view with id log_out opens the check-in dialog.
                showCheckInDialog();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckIn(CheckInItemEntity entity) {
    }

    @Override
    public void onReissue(CheckInItemEntity entity) {
    }
}
