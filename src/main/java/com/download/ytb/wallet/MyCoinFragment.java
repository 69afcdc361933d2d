/*
 * Lets the user turn an entered amount into coins at a rate fetched from the server. initData
 * loads the balance and ratio into coinnum and ratio and shows them. The text watcher keeps the
 * exchange button enabled only for valid amounts. exChange opens a CoinEXchangeDialog with the
 * coin count, and its confirm button calls exChangeNet, which sends the amount and, on success,
 * lowers the shown balance. Both the button and exChange refuse to act while ratio is 0.
 */
package com.download.ytb.wallet;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrenor.spn.locationbar.customedittext.CustomEditText;
import com.common.unit.ALog;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ToastUtil;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import org.json.JSONObject;

public class MyCoinFragment extends Fragment {
    private final static String Tag = "com.download.ytb.wallet.MyCoinFragment";

    private CustomEditText wallet_edit_text;
    private TextView wallet_coin_tv, wallet_exchang_tv;
    private Button wallet_coin_btn;
    /**
     * Balance last read from the server and shown in wallet_coin_tv; exChangeNet lowers it after a
     * successful exchange.
     */
    private long coinnum;
    /**
     * Amount per coin. The default of 1000 holds until initData replaces it, and a response
     * without ratio sets it to 0 through optInt.
     */
    private int ratio = 1000;

    /**
     * Kept in a field so the confirm listener built in exChange can dismiss the dialog it belongs
     * to.
     */
    CoinEXchangeDialog dialog;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up before the balance request starts, so the response callbacks can
        // write into them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wallet_coin_layout, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        wallet_coin_tv = view.findViewById(R.id.wallet_coin_tv);
        wallet_exchang_tv = view.findViewById(R.id.wallet_exchang_tv);
        wallet_edit_text = view.findViewById(R.id.wallet_edit_text);
        wallet_edit_text.requestFocus();
        wallet_edit_text.setEnabled(true);
        wallet_edit_text.requestFocusFromTouch();
        wallet_edit_text.setFocusable(true);
        wallet_edit_text.setFocusableInTouchMode(true);
        wallet_edit_text.setCursorVisible(true);
        wallet_edit_text.requestFocus();
        // The watcher reads the wallet_coin_btn field when the text changes, so it relies on the
        // button being looked up further below before any input arrives.
        wallet_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is only enabled for amounts that are a multiple of the exchange ratio
                if (s != null && !TextUtils.isEmpty(s.toString())) {
                    // Text that is not a decimal long counts as 0 and disables the button.
                    // Text that turns empty leaves the button in its previous state.
                    long money;
                    try {
                        money = Long.parseLong(s.toString());
                    } catch (NumberFormatException e) {
                        money = 0;
                    }
                    // Example: with ratio 1000, "2500" leaves 500 over and disables the button,
                    // while "3000" enables it. The ratio test comes first, so the modulo never
                    // divides by zero.
                    if (ratio == 0 || !(money > 0 && money % ratio == 0)) {
                        wallet_coin_btn.setTextColor(Color.parseColor("#61000000"));
                        wallet_coin_btn.setEnabled(false);
                    } else {
                        wallet_coin_btn.setTextColor(Color.parseColor("#DE000000"));
                        wallet_coin_btn.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        wallet_coin_btn = view.findViewById(R.id.wallet_coin_btn);
        // The button starts dimmed and disabled, matching the watcher's invalid state, until a
        // valid amount is typed.
        wallet_coin_btn.setTextColor(Color.parseColor("#61000000"));
        wallet_coin_btn.setEnabled(false);
        wallet_coin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exChange();
            }
        });

    }


    private void initData() {
        BaseHttp.getWalletCoinInfoUrl(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d(Tag, "response:" + response);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        // optInt yields 0 when code is absent, so a response without code is
                        // treated as success and parsed further.
                        int code = object.optInt("code");
                        if (code == 0) {
                            JSONObject dataObject = object.getJSONObject("data");
                            if (dataObject != null) {
                                // "coin" is read from "data". A missing key makes getJSONObject
                                // throw, which the catch below reports, keeping the old values.
                                JSONObject coinObject = dataObject.getJSONObject("coin");
                                // optInt gives 0 for a missing num or ratio; a ratio of 0 then
                                // keeps the button disabled and exChange idle.
                                coinnum = coinObject.optInt("num");
                                ratio = coinObject.optInt("ratio");
                                // The text updates are posted to wallet_coin_tv so they run on the
                                // UI thread, whatever thread delivers the response.
                                wallet_coin_tv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wallet_coin_tv.setText(coinnum + "");
                                        // The rate text is the first string, then the ratio, then
                                        // the second string, joined with no added spaces.
                                        wallet_exchang_tv.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_coin_exchange) + ratio + ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_coin_exchange1));
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse errors show the same generic network error toast as request failures.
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
    }

    private void exChange() {
        String money_str = wallet_edit_text.getText().toString();
        if (!TextUtils.isEmpty(money_str)) {
            long num = Long.parseLong(money_str);
            // The watcher's checks are repeated here, since ratio may have changed after the
            // button was last enabled; the dialog opens only for a positive multiple of ratio.
            if (num <= 0 || ratio == 0 || num % ratio != 0) {
                return;
            }
            // Example: 3000 entered with ratio 1000 gives coin 3, which is the text the dialog
            // shows. The division is exact because of the check above.
            long coin =  num/ratio;
            dialog = new CoinEXchangeDialog(getContext(), "" + coin, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request carries the entered amount num, not the coin count, and the
                    // dialog closes at once without waiting for the response.
                    exChangeNet(num);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void exChangeNet(long num) {
        BaseHttp.getWalletCoinConvertUrl(num + "", new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d(Tag, "response:" + response);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject object = new JSONObject(response);
                        int code = object.optInt("code");
                        if (code == 0) {
                            // The outer data is read with optJSONObject, so if it is missing the
                            // update is skipped. The nested data object is required, and its
                            // absence throws into the catch.
                            JSONObject dataObject = object.optJSONObject("data");
                            if (dataObject != null) {
                                JSONObject info = dataObject.getJSONObject("data");
                                boolean bool = info.optBoolean("bool");
                                // Only an explicit true updates the balance; false or a missing
                                // bool leaves it as is, with no message.
                                if (bool)
                                    wallet_coin_tv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The entered amount is taken off coinnum, which
                                            // is then shown.
                                            coinnum -= num;
                                            wallet_coin_tv.setText("" + coinnum);
                                            ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_coin_exchange_suc));
                                        }
                                    });

                            }
                        }
                    }
                } catch (Exception e) {
                    ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // Failures only log and show a toast; coinnum and the shown balance are not
                // touched.
                ALog.d(Tag, "errMsg:" + errMsg);
                ToastUtil.showToastCenter(getContext(), ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }
}
