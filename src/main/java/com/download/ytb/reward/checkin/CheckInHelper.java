/*
 * Sends check-in requests to the server and reports the outcome. A reissue first passes a confirm
 * dialog. An accepted reply updates the stored coin count, then the registered callback and a
 * success dialog run through the main handler. The host has to set the handler and context before
 * any request: with no handler, results and toasts are dropped, and with no context no dialog or
 * toast is shown. A non-zero code, a parse error or a transport failure each ends in a centred
 * toast.
 */
package com.download.ytb.reward.checkin;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;

import com.common.unit.net.DefaultRequestCallback;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.reward.checkin.entity.CheckInItemEntity;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import org.json.JSONObject;

/**
 * Does the check-ins the check-in dialog asks for: today's ("checkin") or a missed day of the
 * week ("reissue", after a confirm), on the server's coin ledger (coin/checkin/check). The host
 * (RewardFragment) sets the context, the main-thread handler and the callback, which hears of each
 * check-in the server accepted; the coin count follows the server's.
 */
public class CheckInHelper {
    /**
     * Created lazily. The synchronized getter keeps two threads from creating two instances.
     */
    private static CheckInHelper instance;

    private Context context;
    private Handler mainHandler;
    private CheckInCallback callback;
    /**
     * The last coin total. Each accepted check-in replaces it with the reply's "coins" value, and
     * it keeps its old value when the reply has no "coins".
     */
    private long coinCount;

    public static synchronized CheckInHelper getInstance() {
        if (instance == null) {
            instance = new CheckInHelper();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public void setCallback(CheckInCallback callback) {
        this.callback = callback;
    }

    public void setCoinCount(long coinCount) {
        this.coinCount = coinCount;
    }

    /** Checks today in; the dialog tells the reward and the new coin count. */
    public void showCheckInSuccessDialog(CheckInItemEntity entity) {
        checkIn("checkin", entity);
    }

    /** Asks first, then makes up the missed day. */
    public void showConfirmReissueDialog(CheckInItemEntity entity) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setMessage(String.format(ResourceUtils.readStrResToStr(R.string.account_check_in_reissue_confirm), entity.getTitle()))
                .setPositiveButton(R.string.account_ok, (d, w) -> checkIn("reissue", entity))
                .setNegativeButton(R.string.account_cancel, null)
                .show();
    }

    private void checkIn(String ctype, CheckInItemEntity entity) {
        BaseHttp.postCheckIn(ctype, entity.getSeq(), new DefaultRequestCallback() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject object = new JSONObject(body);
                    // A missing code reads as -1, so a reply without one counts as a failure, and
                    // its "msg" (empty when absent) is toasted.
                    if (object.optInt("code", -1) != 0) {
                        postToast(0, object.optString("msg"));
                        return;
                    }
                    // When "data" is absent this is null, and the next line's call throws into the
                    // catch below, which shows the network-error toast.
                    JSONObject data = object.optJSONObject("data");
                    coinCount = data.optLong("coins", coinCount);
                    // Falls back to the entity's own reward when the server sends none.
                    String reward = data.optString("reward", entity.getReward());
                    // The callback and the dialog touch views, so they are posted through the main
                    // handler instead of running here.
                    post(() -> {
                        if (callback != null) {
                            // ctype picks the callback method, so the host can mark the day as
                            // reissued or as checked in.
                            if ("reissue".equals(ctype)) callback.onReissue(entity);
                            else callback.onCheckIn(entity);
                        }
                        if (context != null) {
                            new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.chest3)
                                    .setTitle(R.string.account_check_in_success)
                                    .setMessage(String.format(ResourceUtils.readStrResToStr(R.string.account_check_in_reward), reward, coinCount))
                                    .setPositiveButton(R.string.account_ok, null)
                                    .show();
                        }
                    });
                } catch (Exception e) {
                    postToast(0, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Every transport failure gets the same generic network-error toast, whatever its
                // code.
                postToast(0, ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.net_error));
            }
        });
    }

    /** A toast with an icon (0 for none), shown on the main thread. */
    public void postToast(@DrawableRes int icon, String text) {
        // The view is built inside the posted runnable, and context is checked there because the
        // host may have cleared it by the time this runs.
        post(() -> {
            if (context == null) return;
            LinearLayout view = new LinearLayout(context);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setBackgroundColor(0xCC000000);
            if (icon != 0) {
                ImageView image = new ImageView(context);
                image.setImageResource(icon);
                // The icon is 96 by 96 raw pixels, not dp.
                view.addView(image, new LinearLayout.LayoutParams(96, 96));
            }
            TextView textView = new TextView(context);
            textView.setTextColor(0xFFFFFFFF);
            textView.setText(text);
            view.addView(textView);
            Toast toast = new Toast(context);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

    /**
     * With no handler set, the runnable is dropped, not run.
     */
    private void post(Runnable r) {
        if (mainHandler != null) mainHandler.post(r);
    }
}
