/*
 * Shows the progress of a withdrawal as three steps fetched from the server when the screen opens.
 * The reply's data object holds keys "1", "2" and "3", each giving a title and subtitle for one
 * step. The third step's status picks the colours of the second icon, the connecting line and the
 * third subtitle. The whole reply is handled on the UI thread; on errors a network-error toast
 * appears, and any views not yet reached keep the layout's values.
 */
package com.download.ytb.wallet;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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

public class WalletWithdrawalDetailActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView tv_title1;
    private TextView tv_title2;
    private TextView tv_title3;
    private TextView tv_subtitle1;
    private TextView tv_subtitle2;
    private TextView tv_subtitle3;
    private ImageView imge_line2;
    private ImageView imge_icon2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_wallet_detail_layout);
        initViewForBack();
        // initView also starts the request through initData, so the views are looked up before any
        // reply can fill them.
        initView();
        initTitle();
    }

    private void initTitle() {
        final ImageView closeImage = findViewById(R.id.close);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletWithdrawalDetailActivity.this.finish();
            }
        });
        final TextView title_Bar = findViewById(R.id.title_bar);
        title_Bar.setText(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.wallet_cash_btn));
    }

    private void initView() {
        tv_title1 = (TextView) findViewById(R.id.tv_title1);
        tv_title2 = (TextView) findViewById(R.id.tv_title2);
        tv_title3 = (TextView) findViewById(R.id.tv_title3);

        tv_subtitle1 = (TextView) findViewById(R.id.tv_subtitle1);
        tv_subtitle2 = (TextView) findViewById(R.id.tv_subtitle2);
        tv_subtitle3 = (TextView) findViewById(R.id.tv_subtitle3);
        imge_line2 = (ImageView) findViewById(R.id.imge_line2);
        imge_icon2 = (ImageView) findViewById(R.id.imge_icon2);
        initData();
    }

    private void initData() {


        BaseHttp.getWalletRuseltInfoUrl(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                // The whole handler moves to the UI thread, so views can be set directly below.
                runOnUiThread(() -> {
                ALog.d(Tag, "WalletRuseltInfo response:" + response);
                try {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        // An empty body or a nonzero code changes nothing and shows no message.
                        if (jsonObject.optInt("code") == 0) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                // optJSONObject returns null when a step key is missing, and the
                                // following setText then throws NullPointerException. The catch
                                // turns that into a network-error toast, leaving earlier steps
                                // filled and later ones as in the layout.
                                JSONObject jsonObject1 = dataObject.optJSONObject("1");
                                tv_title1.setText(jsonObject1.optString("title"));
                                tv_subtitle1.setText(jsonObject1.optString("subtitle"));
                                JSONObject jsonObject2 = dataObject.optJSONObject("2");
                                tv_title2.setText(jsonObject2.optString("title"));
                                tv_subtitle2.setText(jsonObject2.optString("subtitle"));
                                JSONObject jsonObject3 = dataObject.optJSONObject("3");
                                tv_title3.setText(jsonObject3.optString("title"));
                                tv_subtitle3.setText(jsonObject3.optString("subtitle"));
                                // Status 2 gives an orange icon, an orange #FF9800 line and a
                                // near-black subtitle. Any other value, including 0 from a missing
                                // status, gives a gray icon, a faint line (alpha 0x0A, about 4%)
                                // and a #536DFE subtitle.
                                if (jsonObject3.optInt("status")==2){
                                    imge_icon2.setBackgroundResource(R.drawable.ic_icon_rupee_orange);
                                    imge_line2.setBackgroundColor(Color.parseColor("#FF9800"));
                                    tv_subtitle3.setTextColor(Color.parseColor("#DE000000"));
                                }else{
                                    imge_icon2.setBackgroundResource(R.drawable.ic_icon_rupee_gray);
                                    imge_line2.setBackgroundColor(Color.parseColor("#0A000000"));
                                    tv_subtitle3.setTextColor(Color.parseColor("#536DFE"));
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    ToastUtil.showToastCenter(WalletWithdrawalDetailActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                    e.printStackTrace();
                }
                });
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                ALog.d(Tag, " WalletRuseltInfo errMsg:" + errMsg);
                // Only a toast: the step views keep the layout's values and nothing retries.
                ToastUtil.showToastCenter(WalletWithdrawalDetailActivity.this, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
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

    /**
     * Log tag, the full class name.
     */
    private static final String Tag = WalletWithdrawalDetailActivity.class.getName();

}
