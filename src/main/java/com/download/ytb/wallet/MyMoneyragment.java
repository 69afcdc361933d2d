/*
 * Shows the cash withdrawal page: a two-column grid of amounts and a vertical list of withdrawal
 * methods. The chosen pair is handed to WalletWithdrawalActivity. Check listeners on both adapters
 * copy the tapped item's money and id into fields, and withdrawal() sends those fields as intent
 * extras. initData starts the cash info request, but the lists are filled with two local entries
 * each, built right after the request starts rather than from its response.
 */
package com.download.ytb.wallet;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syrenor.base.util.DensityUtil;
import com.common.unit.ALog;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ToastUtil;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytb.wallet.adpter.AmountAdapter;
import com.download.ytb.wallet.adpter.WithdrawalMethodAdapter;
import com.download.ytb.wallet.bean.WithdrawalCashBean;
import com.download.ytb.wallet.bean.WithdrawalMethodBean;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyMoneyragment extends Fragment {
    private final static String Tag = "com.download.ytb.wallet.MyMoneyragment";

    /**
     * mList1 and adapter1 show withdrawal methods, while mList2 and adapter2 show amounts; the
     * numbers pair each list with its adapter, not with its content.
     */
    private RecyclerView mList1;
    private AmountAdapter adapter2;

    private RecyclerView mList2;
    private WithdrawalMethodAdapter adapter1;

    private Button wallet_money_btn;
    /**
     * Amount of the checked entry, sent as key_money. It is set to the first entry's value by
     * initData and then by each check callback.
     */
    private int money;
    /**
     * Id of the checked withdrawal method, sent as key_channel.
     */
    private String id;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wallet_money_layout, container, false);
        wallet_money_btn = view.findViewById(R.id.wallet_money_btn);
        wallet_money_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdrawal();
            }
        });
        mList2 = view.findViewById(R.id.list2);
        // The 8dp spacing is converted to pixels; SpacesItemDecoration decides how it is placed
        // around each cell.
        mList2.addItemDecoration(new SpacesItemDecoration(DensityUtil.dip2px(getContext(), 8)));
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mList2.setLayoutManager(manager);
        adapter2 = new AmountAdapter(getContext());
        adapter2.setmCheckListener(new AmountAdapter.CheckItemListener() {
            @Override
            public void itemChecked(WithdrawalCashBean menuBean, boolean isChecked, int checkCount) {
                // Only the tapped bean's money is kept; isChecked and checkCount are not read, so
                // every callback overwrites the selection.
                money = menuBean.money;
            }
        });
        mList2.setAdapter(adapter2);

        mList1 = view.findViewById(R.id.list);
        mList1.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter1 = new WithdrawalMethodAdapter(getContext());
        adapter1.setmCheckListener(new WithdrawalMethodAdapter.CheckItemListener() {
            @Override
            public void itemChecked(WithdrawalMethodBean menuBean, boolean isChecked, int checkCount) {
                id = menuBean.id;
            }
        });
        mList1.setAdapter(adapter1);

        // initData runs after both adapters exist because it fills them directly.
        initData();

        return view;
    }

    private void initData() {
        BaseHttp.getWalletCashInfoUrl(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d(Tag, "response:" + response);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        int code = object.optInt("code");
                        if (code == 0) {
                            JSONObject dataObject = object.optJSONObject("data");
                        }
                    }
                } catch (Exception e) {
                    ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
        // Each loop runs twice, giving amounts 1 and 2 and method ids "10" and "11". The first of
        // each is pre-checked and copied into money and id, so withdrawal() has values before any
        // tap.
        List<WithdrawalCashBean> list2 = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            WithdrawalCashBean bean = new WithdrawalCashBean();
            bean.unit = "yuan";
            bean.money = i + 1;
            list2.add(bean);
            if (i == 0) {
                bean.checked = true;
                money = bean.money;
            }
            // setData receives the same growing list on each pass, so after the loop the adapter
            // holds both beans.
            adapter2.setData(list2);
        }
        adapter2.setCashNum(25);

        List<WithdrawalMethodBean> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            WithdrawalMethodBean bean = new WithdrawalMethodBean();
            bean.id = "1" + i;
            bean.name = "2" + i;
            bean.logo = "2" + i;
            if (i == 0) {
                bean.checked = true;
                id = bean.id;
            }
            list.add(bean);
        }
        adapter1.setData(list);
    }

    class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Each cell gets space on both sides and twice space below. With space 16, two
            // neighbouring cells end up 32 pixels apart horizontally, and rows are also 32 pixels
            // apart.
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space * 2;
        }
    }

    private void withdrawal() {
        Intent intent = new Intent();
        intent.setClass(getContext(), WalletWithdrawalActivity.class);
        // money goes as an int extra and id as a String extra, both holding the last checked
        // values.
        intent.putExtra("key_money", money);
        intent.putExtra("key_channel", id);
        startActivity(intent);
    }
}
