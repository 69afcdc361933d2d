/*
 * Shows a paged list of wallet coin history, fetched ten records at a time. Creating the view
 * wires the list, divider, refresh layout and page-state layout, then requests the first page.
 * After that, pulling up for more calls getData again, and a tap on the network-error page
 * retries. getData parses each response into WalletHistoryBean objects and posts the list update
 * to the UI thread, where it sets or appends to the adapter. The page field is the shared cursor:
 * it moves forward only when a page comes back with records, so empty or failed responses leave it
 * on the same page.
 */
package com.download.ytb.wallet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.unit.ALog;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ToastUtil;
import com.download.ytb.home.fragment.HomeBaseFragment;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.view.PageStateLayout;
import com.download.ytb.wallet.adpter.WalletHistoryAdapter;
import com.download.ytb.wallet.bean.WalletHistoryBean;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletHistoryFragment extends HomeBaseFragment {

    private RecyclerView recyclerView;

    private WalletHistoryAdapter adapter;
    private SmartRefreshLayout smartRefreshLayout;

    /**
     * One-based number of the next page to request.
     */
    private int page = 1;

    /**
     * Set only through the one-argument constructor; otherwise it stays 0.
     */
    private int mType;

    public WalletHistoryFragment() {
    }

    public WalletHistoryFragment(int type) {
        this.mType = type;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies every view this fragment looks up: the refresh layout, the
        // list, the page-state layout and the default container.
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        initView(rootView);
        return rootView;
    }

    private void initSmartRefreshLayout(View rootView) {
        smartRefreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.smartRefreshLayout);
        smartRefreshLayout.setRefreshHeader(new MaterialHeader(getContext()));
        smartRefreshLayout.setRefreshFooter(new BallPulseFooter(getContext()));
        // Pull-to-refresh is off, so the empty refresh listener below is never triggered; new data
        // arrives only through load-more.
        smartRefreshLayout.setEnableRefresh(false);
        smartRefreshLayout.setEnableLoadMore(true);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
            }
        });
        smartRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Asks for the page currently held in page.
                getData();
            }
        });
    }

    private void initView(View rootView) {
        initSmartRefreshLayout(rootView);
        recyclerView = rootView.findViewById(R.id.list);
        adapter = new WalletHistoryAdapter(getContext());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        // Uses a colour resource as the divider drawable between rows.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), com.syrenor.spn.R.color.transparent_black_20));
        recyclerView.addItemDecoration(dividerItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // These are inherited fields, assigned here before getData first calls showDefaultView or
        // hideDefaultView.
        pageStateLayout = (PageStateLayout) rootView.findViewById(R.id.pageStateLayout);
        mFlDefaultContainer = rootView.findViewById(R.id.fl_default_container);
        pageStateLayout.setOnStatePageClickListener(new PageStateLayout.OnStatePageClickListener() {
            @Override
            public void onErrorNetStateClick() {
                // Brings back the loading view and reloads the page that failed, since a failed
                // request never advances page.
                showDefaultView(1);
                getData();
            }
        });

        // Loads the first page as soon as the views exist.
        getData();
    }

    private void getData() {
        // Only the first page covers the screen with the loading view; later pages show just the
        // load-more footer.
        if (page == 1) {
            showDefaultView(1);
        }
        // Requests the page held in page, with ten records per page.
        BaseHttp.getWalletCoinHistoryInfoUrl(page, 10, new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d(Tag, "CoinHistory response:" + response);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only code 0 counts as success; any other code falls through to the
                        // empty-result path below.
                        if (jsonObject.optInt("code") == 0) {
                            // getJSONObject throws when "data" is absent or not an object, which
                            // jumps to the catch.
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            if (dataObject != null) {
                                JSONArray listArray = dataObject.optJSONArray("list");
                                List<WalletHistoryBean> walletHistoryBeans = new ArrayList<WalletHistoryBean>();
                                // A missing or empty list is treated like no results: nothing is
                                // built and control continues to the empty-result path.
                                if (listArray != null && listArray.length() > 0) {
                                    for (int i = 0; i < listArray.length(); i++) {
                                        // An element that is not a JSON object throws
                                        // ClassCastException, which also ends in the catch.
                                        JSONObject listObject = (JSONObject) listArray.get(i);
                                        WalletHistoryBean historyBean = new WalletHistoryBean();
                                        // Each opt call falls back to 0, or an empty string for
                                        // desc, when its key is missing, so a partial record still
                                        // becomes a row.
                                        historyBean.time = listObject.optInt("ctime");
                                        historyBean.num = listObject.optInt("amount");
                                        historyBean.category = listObject.optInt("category");
                                        historyBean.form = listObject.optString("desc");
                                        historyBean.state = listObject.optInt("state");
                                        walletHistoryBeans.add(historyBean);
                                    }

                                    // List changes are posted to the view's UI thread rather than
                                    // made inside the callback.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideDefaultView(1);
                                            smartRefreshLayout.finishLoadMore();
                                            if (page == 1) {
                                                adapter.setData(walletHistoryBeans);
                                            } else {
                                                adapter.addData(walletHistoryBeans);
                                            }
                                        }
                                    });
                                    // Advances the cursor only after a page that had records, so
                                    // the next load-more requests the following page.
                                    page++;
                                    // Skips the empty-result handling below.
                                    return;
                                }
                            }
                        }

                    }

                    // Reached for an empty body, a nonzero code or an empty list. On the first
                    // page this shows the empty state with its message, and on later pages a "no
                    // more data" toast. Either way the load-more ends.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            smartRefreshLayout.finishLoadMore();
                            if (page == 1) {
                                hideDefaultView(1);
                                showEmpty();
                                // The iv_content view inside the page-state layout holds the
                                // empty-result message.
                                TextView tv_content = pageStateLayout.findViewById(R.id.iv_content);
                                tv_content.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.search_resule_empty));
                            } else {
                                ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.no_more_data));
                            }
                        }
                    });

                } catch (Exception e) {
                    // Exceptions are only printed; no UI update is posted on this path.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                ALog.d(Tag, "CoinHistory onFailure:" + errMsg);
                // On a later page a failure toasts and ends the load-more. page keeps its value, so
                // the next load-more asks for the same page again.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                        // Passing false reports the load to the footer as failed.
                        smartRefreshLayout.finishLoadMore(false);
                        // On the first page the loading view gives way to the error state, whose
                        // tap retries through onErrorNetStateClick.
                        if (page == 1) {
                            hideDefaultView(1);
                            showError();
                        }
                    }
                });
            }
        });
    }


    /**
     * Log tag, the full class name.
     */
    private static final String Tag = WalletHistoryFragment.class.getName();


}
