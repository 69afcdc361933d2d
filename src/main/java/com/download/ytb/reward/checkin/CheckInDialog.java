/*
 * Shows the seven-day check-in grid and the reminder switch. Each day view is bound to the
 * matching list entry and reports taps back here. A check-in or reissue closes this dialog and
 * hands the entity to CheckInHelper. The switch is hidden when today already has an occurrence of
 * the check-in event. Tapping it fetches the notice task status, from the server or, on failure,
 * from the bundled task_status.json. Status 0 opens AccessCalendarDialog, and any other status
 * requests calendar permission and adds the event directly. Either way this dialog closes.
 */
package com.download.ytb.reward.checkin;

import android.os.Bundle;
import android.util.Log;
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
import com.download.ytb.reward.checkin.entity.CheckInItemEntity;
import com.download.ytb.reward.checkin.entity.TaskStatusBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytbgp.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.zaltemex.common.utils.FileUtils;

public class CheckInDialog extends DialogFragment implements View.OnClickListener, CheckInCallback {

    private static final String TAG = "CheckInDialog";

    /**
     * Filled by initView in day order, first to seventh, so index i holds day i + 1.
     */
    private List<CheckInItemView> itemViews = new ArrayList<>();
    /**
     * Set by the list constructor, or rebuilt from the items argument in onCreate.
     */
    private List<CheckInItemEntity> checkInItemEntityList;

    /**
     * The system recreates a fragment through this no-argument constructor, and the list then
     * comes back from the arguments.
     */
    public CheckInDialog() {
    }

    /**
     * The list needs at least seven entries in day order, because item i is bound to entry i. It
     * is kept in the arguments too, so a dialog that the system restores binds the same days.
     */
    public CheckInDialog(List<CheckInItemEntity> checkInItemEntityList) {
        this.checkInItemEntityList = checkInItemEntityList;
        Bundle args = new Bundle();
        args.putString("items", new Gson().toJson(checkInItemEntityList));
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog built with the no-argument constructor, as on restore, arrives here with a null
        // list. Arrays.asList gives a fixed-size list backed by the parsed array.
        if (checkInItemEntityList == null && getArguments() != null) {
            checkInItemEntityList = Arrays.asList(new Gson().fromJson(getArguments().getString("items"), CheckInItemEntity[].class));
        }
        // setStyle has to run before the dialog is created, and that happens after onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogCredit);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_check_in, container);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);

        // The count is fixed at seven to match the seven day views added in initView.
        for (int i = 0; i < 7; i++) {
            CheckInItemView checkInItemView = itemViews.get(i);
            // The callback is set before binding, so taps on a bound item reach onCheckIn or
            // onReissue here.
            checkInItemView.setCallback(this);
            checkInItemView.bindView(checkInItemEntityList.get(i));
        }
    }

    private void initView(View view) {
        itemViews.add(view.findViewById(R.id.first_day));
        itemViews.add(view.findViewById(R.id.second_day));
        itemViews.add(view.findViewById(R.id.third_day));
        itemViews.add(view.findViewById(R.id.fourth_day));
        itemViews.add(view.findViewById(R.id.fifth_day));
        itemViews.add(view.findViewById(R.id.sixth_day));
        itemViews.add(view.findViewById(R.id.seventh_day));
        // Without READ_CALENDAR, queryCalendarEvent returns false, so the switch stays visible.
        view.findViewById(R.id.notification_switch).setOnClickListener(this);

        // hide the reminder switch when today's check-in event already exists
        if (CalendarReminderUtils.queryCalendarEvent(view.getContext(), "vidora Check in")) {
            view.findViewById(R.id.notification_switch).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.notification_switch).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReissue(CheckInItemEntity entity) {
        // This dialog is dismissed first, and then CheckInHelper is asked for the reissue
        // confirmation for the tapped day.
        dismiss();
        CheckInHelper.getInstance().showConfirmReissueDialog(entity);
    }

    @Override
    public void onCheckIn(CheckInItemEntity entity) {
        // Dismissed first, then CheckInHelper shows the success dialog for the tapped day.
        dismiss();
        CheckInHelper.getInstance().showCheckInSuccessDialog(entity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notification_switch:
                BaseHttp.postTaskStatus("notice", new DefaultRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("hjy-task-status", "onResponse:: response = " + response);
                        // The attach check comes first because both branches below call
                        // getParentFragmentManager or getContext on this dialog.
                        if (!isAdded()) return;
                        TaskStatusBean statusBean = null;
                        try {
                            // A malformed body makes Gson throw. The exception is printed, and the
                            // null bean falls through to onFailure.
                            statusBean = new Gson().fromJson(response, TaskStatusBean.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (statusBean == null || statusBean.getData() == null || statusBean.getData().getNotice() == null) {
                            // Calling the sibling onFailure reuses the asset fallback for an empty
                            // or partial answer.
                            onFailure(-1, "data is empty");
                            return;
                        }
                        // Status 0 sends the user to AccessCalendarDialog first. Any other status
                        // skips that step and goes straight to the permission request.
                        if (statusBean.getData().getNotice().getStatus() == 0) {
                            //Switch open dialog
                            AccessCalendarDialog accessCalendarDialog = new AccessCalendarDialog();
                            accessCalendarDialog.show(getParentFragmentManager(), TAG);
                            CheckInDialog.this.dismiss();
                        } else {
                            //Reminder dialog
                            //Access calendar
                            PermissionUtils.getInstance().checkCalendarPermission(getContext(), new PermissionUtils.PermissionResult() {
                                @Override
                                public void onGranted() {
                                    if (CalendarReminderUtils.addCheckInCalendarEvent(YtbApplication.getContext())) {
                                        Toast.makeText(YtbApplication.getContext(), "Reminder is success.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(YtbApplication.getContext(), "Reminder is failed.", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                            // Dismissal follows the request at once, not the permission result.
                            CheckInDialog.this.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int code, String errMsg) {
                        Log.d("hjy-task-status", "onFailure:: errMsg = " + errMsg);
                        if (!isAdded()) return;
                        // If the request fails or its answer has no notice status, the bundled
                        // task_status.json supplies the status, and the same branching follows.
                        String json = FileUtils.getConfigFromAssets(YtbApplication.getContext(), "task_status.json");
                        TaskStatusBean statusBean = new Gson().fromJson(json, TaskStatusBean.class);
                        // The asset is parsed without null checks, so it must contain
                        // data.notice.status.
                        if (statusBean.getData().getNotice().getStatus() == 0) {
                            //Switch open dialog
                            AccessCalendarDialog accessCalendarDialog = new AccessCalendarDialog();
                            accessCalendarDialog.show(getParentFragmentManager(), TAG);
                            CheckInDialog.this.dismiss();
                        } else {
                            //Reminder dialog
                            //Access calendar
                            PermissionUtils.getInstance().checkCalendarPermission(getContext(), new PermissionUtils.PermissionResult() {
                                @Override
                                public void onGranted() {
                                    if (CalendarReminderUtils.addCheckInCalendarEvent(YtbApplication.getContext())) {
                                        Toast.makeText(YtbApplication.getContext(), "Reminder is success.", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(YtbApplication.getContext(), "Reminder is failed.", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                            CheckInDialog.this.dismiss();
                        }
                    }
                });

                break;
        }
    }

}
