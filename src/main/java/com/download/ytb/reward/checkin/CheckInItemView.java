/*
 * Builds three centred text rows in code. bindView then sets their text and the background colour
 * from the entity's status, and sets or clears the tap action. Taps are forwarded to the callback.
 * If no callback is set when the user taps, the tap does nothing.
 */
package com.download.ytb.reward.checkin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.ytb.reward.checkin.entity.CheckInItemEntity;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

/**
 * One day of the check-in week: title, reward and state. Status "1" is checked in, "2" is today
 * (a tap checks in), "3" is a missed day (a tap reissues it), anything else is still to come.
 */
public class CheckInItemView extends LinearLayout {
    private final TextView title;
    private final TextView reward;
    private final TextView state;
    private CheckInCallback callback;

    /**
     * The child views are created here rather than inflated, so this two-argument inflation
     * constructor is the only one; the title, reward and state rows use 12, 14 and 11 sp.
     */
    public CheckInItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = addText(12);
        reward = addText(14);
        state = addText(11);
    }

    private TextView addText(int sp) {
        TextView t = new TextView(getContext());
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        addView(t, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return t;
    }

    public void setCallback(CheckInCallback callback) {
        this.callback = callback;
    }

    public void bindView(CheckInItemEntity entity) {
        title.setText(entity.getTitle());
        reward.setText("+" + entity.getReward());
        String status = entity.getStatus();
        // Drops the listener from an earlier bind so a reused view loses its old action.
        // setClickable(false) has to come after this, because setOnClickListener, even with null,
        // marks the view clickable.
        setOnClickListener(null);
        setClickable(false);
        if ("1".equals(status)) {
            state.setText(ResourceUtils.readStrResToStr(R.string.account_check_in_done));
            setBackgroundColor(Color.parseColor("#FFE0E0E0"));
        } else if ("2".equals(status)) {
            state.setText(ResourceUtils.readStrResToStr(R.string.account_check_in_today));
            setBackgroundColor(Color.parseColor("#FFFFE082"));
            // Setting a listener makes the view clickable again, so only today's and missed days
            // respond to taps.
            setOnClickListener(v -> {
                if (callback != null) callback.onCheckIn(entity);
            });
        } else if ("3".equals(status)) {
            state.setText(ResourceUtils.readStrResToStr(R.string.account_check_in_reissue));
            setBackgroundColor(Color.parseColor("#FFFFCCBC"));
            setOnClickListener(v -> {
                if (callback != null) callback.onReissue(entity);
            });
        } else {
            // Any other status, including null (equals is called on the literal), leaves the state
            // row blank.
            state.setText("");
            setBackgroundColor(Color.parseColor("#FFF5F5F5"));
        }
    }
}
