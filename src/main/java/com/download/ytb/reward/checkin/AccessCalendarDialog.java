/*
 * Asks the user to turn on a calendar reminder for check-in. The negative button only closes the
 * dialog. The positive button requests calendar permission and, once it is granted, adds the
 * recurring check-in event through CalendarReminderUtils. After a successful insert, it reports
 * the notice task as finished to the server and, if the answer's msg is ok, posts a chest toast
 * through CheckInHelper. If that request fails, the bundled check_in_check.json is read and
 * checked the same way. A failed insert shows a failure toast, and a denied permission does
 * nothing.
 */
package com.download.ytb.reward.checkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syrenor.spn.permission.PermissionUtils;
import com.common.unit.net.DefaultRequestCallback;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;
import com.google.android.exoplayer3.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaltemex.common.utils.FileUtils;

public class AccessCalendarDialog extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_access_calendar, container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.negtive_btn).setOnClickListener(this);
        view.findViewById(R.id.positive_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.negtive_btn:
                dismiss();
                break;
            case R.id.positive_btn:
                // The dialog is dismissed right after the request is made, so the result callbacks
                // use the application context and never touch this dialog.
                PermissionUtils.getInstance().checkCalendarPermission(getContext(), new PermissionUtils.PermissionResult() {
                    @Override
                    public void onGranted() {
                        if (CalendarReminderUtils.addCheckInCalendarEvent(YtbApplication.getContext())) {
                            BaseHttp.postTaskFinish("notice", new DefaultRequestCallback() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("hjy-task-finish", "postTaskFinish:: response = " + response);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // A missing msg key throws JSONException, which is only
                                        // printed, so no toast appears.
                                        if (jsonObject.getString("msg").equals("ok")) {
                                            CheckInHelper.getInstance().postToast(R.drawable.chest3, "Reminder is on, 2 chest for you.");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int code, String errMsg) {
                                    Log.d("hjy-task-finish", "postTaskFinish:: errMsg = " + errMsg);
                                    // When the request fails, the msg in the bundled asset decides
                                    // instead, so the toast can still be posted without a server
                                    // answer.
                                    String json = FileUtils.getConfigFromAssets(YtbApplication.getContext(), "check_in_check.json");
                                    try {
                                        JSONObject jsonObject = new JSONObject(json);
                                        if (jsonObject.getString("msg").equals("ok")) {
                                            Log.d("hjy-task-finish", "postTaskFinish:: ok");
                                            CheckInHelper.getInstance().postToast(R.drawable.chest3, "Reminder is on, 2 chest for you.");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Reached when no calendar could be found or created, or when the
                            // event insert or its reminder insert failed.
                            Toast.makeText(YtbApplication.getContext(), "Reminder is failed.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onDenied() {

                    }
                });
                // Closes the dialog at once, whatever the permission outcome turns out to be.
                dismiss();
                break;
        }
    }

}
