/*
 * Runs a withdrawal form for an amount passed in the starting intent. The user fills in two fields
 * whose background and text colour change with focus. Pressing the button checks that both fields
 * are non-empty, then asks for confirmation in a CommonWalletDialog that names the amount and the
 * entered id. Only on confirmation is the conversion request sent. Its reply decides whether a
 * success or failure dialog appears, while a network failure just toasts.
 */
package com.download.ytb.wallet;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.common.unit.ALog;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ToastUtil;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import org.json.JSONObject;

public class WalletWithdrawalActivity extends SwipeBackActivity implements View.OnClickListener {

    private EditText wallet_edit_phone;
    private EditText wallet_edit_id;
    private Button wallet_withdraw_btn;
    /**
     * Amount from the "key_money" extra, 0 when the extra is absent.
     */
    private int money;
    /**
     * From the "key_channel" extra; null when the extra is absent.
     */
    private String channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        money = getIntent().getIntExtra("key_money", 0);
        channel = getIntent().getStringExtra("key_channel");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.wallet_withdrawal_layout);
        initViewForBack();
        initView();
        initTitle();

    }

    private void initTitle() {
        final ImageView closeImage = findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletWithdrawalActivity.this.finish();
            }
        });
        final TextView title_Bar = findViewById(R.id.title_bar);
        title_Bar.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_cash_btn));
    }

    private void initView() {
        wallet_edit_phone = (EditText) findViewById(R.id.wallet_edit_phone);
        wallet_edit_id = (EditText) findViewById(R.id.wallet_edit_id);
        // Focus swaps the background drawable and text colour: focused uses black at 0x99 alpha
        // (about 60%), unfocused black at 0xDE (about 87%). The id field below follows the same
        // rule.
        wallet_edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    wallet_edit_phone.setBackgroundResource(R.drawable.wallet_edit_focus);
                    wallet_edit_phone.setTextColor(Color.parseColor("#99000000"));
                } else {
                    wallet_edit_phone.setBackgroundResource(R.drawable.wallet_edit_default);
                    wallet_edit_phone.setTextColor(Color.parseColor("#DE000000"));
                }
            }
        });
        wallet_edit_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    wallet_edit_id.setBackgroundResource(R.drawable.wallet_edit_focus);
                    wallet_edit_id.setTextColor(Color.parseColor("#99000000"));
                } else {
                    wallet_edit_id.setBackgroundResource(R.drawable.wallet_edit_default);
                    wallet_edit_id.setTextColor(Color.parseColor("#DE000000"));
                }

            }
        });

        wallet_withdraw_btn = (Button) findViewById(R.id.wallet_withdraw_btn);
        // The activity itself handles this click, through onClick below.
        wallet_withdraw_btn.setOnClickListener(this);
    }

    private void walletWithdrawal() {

        // Both fields must be non-empty. TextUtils.isEmpty only checks for zero length, so a field
        // holding just spaces passes, and no format is checked.
        if (wallet_edit_id.getText() == null || TextUtils.isEmpty(wallet_edit_id.getText().toString())
                || wallet_edit_phone.getText() == null || TextUtils.isEmpty(wallet_edit_phone.getText().toString())) {
            ToastUtil.showToastCenter(this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_enter));
            return;
        } else {
            // The confirmation text is tip1, the amount, tip2 and the entered id joined directly:
            // money 100 and id "abc" give tip1 + "100" + tip2 + "abc".
            CommonWalletDialog commonWalletDialog = new CommonWalletDialog(this,
                    ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_withdraw_tip1) + money + ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_withdraw_tip2) + wallet_edit_id.getText().toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The request is sent only from the dialog's confirm listener.
                            walletWithdrawalNet();
                        }
                    }, null, true);
            commonWalletDialog.show();
        }
    }

    private void walletWithdrawalNet() {
        // The amount travels as a decimal string, so 100 becomes "100".
        BaseHttp.getWalletCashConvertUrl(money + "", new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                ALog.d(Tag, "response:" + response);

                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt("code") == 0) {
                            // A missing outer "data" object falls through to the failure dialog.
                            JSONObject jsonObject2 = jsonObject.optJSONObject("data");
                            if (jsonObject2 != null) {
                                // getJSONObject throws when the nested "data" is absent, which
                                // leads to the catch and its failure dialog.
                                JSONObject jsonObject3 = jsonObject2.getJSONObject("data");
                                // optBoolean gives false when "bool" is missing, so only an
                                // explicit true counts as success.
                                if (jsonObject3.optBoolean("bool")) {
                                    // The success dialog is built on the UI thread, so it is
                                    // posted through a view.
                                    wallet_edit_phone.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CommonWalletDialog(
                                                    WalletWithdrawalActivity.this,
                                                    ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_withdraw_suc),
                                                    null, null, false).show();
                                        }
                                    });

                                    // Returns so the failure dialog below is not also shown.
                                    return;
                                }

                            }
                        }

                    }
                    // Reached for an empty body, a nonzero code, a missing outer data object or a
                    // false flag.
                    runOnUiThread(() -> new CommonWalletDialog(WalletWithdrawalActivity.this,
                            ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_withdraw_fail),
                            null, null, false).show());

                } catch (Exception e) {
                    // A parsing error gives both a network-error toast and the failure dialog.
                    ToastUtil.showToastCenter(WalletWithdrawalActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                    e.printStackTrace();
                    runOnUiThread(() -> new CommonWalletDialog(WalletWithdrawalActivity.this,
                            ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_withdraw_fail),
                            null, null, false).show());
                }

            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                ALog.d(Tag, "errMsg:" + errMsg);
                // A transport failure only toasts; no result dialog appears, and the user may
                // press the button again.
                ToastUtil.showToastCenter(WalletWithdrawalActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    private void initViewForBack() {
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wallet_withdraw_btn) {
            walletWithdrawal();
        }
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

    private static final String Tag = WalletWithdrawalActivity.class.getName();
}
