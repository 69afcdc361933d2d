/*
 * Shows the app's download and playback settings and applies changes as they are made. initView
 * fills each label from stored preferences (parallel download count, play quality, Wi-Fi-only
 * flag, cache size, download folder) and routes every tappable view to onClick. Choices with
 * several options open a SettingDialogUtils sheet. Its dismiss callback re-reads the stored value
 * to refresh the label and, for downloads, language and notifications, pushes the change into the
 * download engine, the locale or ClipyService. A tap counter on the mode label leads to the mode
 * screen.
 */
package com.download.ytb.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrenor.spn.download.DownloadManager;
import com.syrenor.spn.settings.MainPreference;
import com.common.unit.Tools;
import com.download.ytb.clipservice.ClipyService;
import com.download.ytb.clipservice.ServiceNotificationManager;
import com.download.ytb.floatwindow.ServiceUtils;
import com.download.ytb.settings.mode.SettingsModeActivity;
import com.download.ytb.start.SettingActivity;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.CacheUtil;
import com.download.ytb.utils.LanguageUtil;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;
import com.ok.d.c.dispatcher.DownloadDispatcher;

import us.zaltemex.common.utils.SPUtil;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    private ImageView backBtn;
    private RelativeLayout downloadDirectoryRl;
    private TextView settingDownloadPath;
    private ImageView useWifiDownloadCheck;
    private RelativeLayout maxDownloadNumRl;
    private TextView maxDownloadNum;
    private RelativeLayout playQualityRl;
    private TextView playQuality;
    private TextView cacheNum;
    private RelativeLayout clearCache;
    private TextView settingMode;
    /**
     * Counts taps on the mode label; a tap on any other view except the download-directory row
     * resets it.
     */
    private int switchMode;
    private RelativeLayout rlLanguage;
    private RelativeLayout rlNotify;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up only once the inflated view exists, so initView must not run any
        // earlier.
        initView(view);
    }

    private void initView(View view) {
        backBtn = view.findViewById(com.syrenor.spn.R.id.back_btn);
        backBtn.setOnClickListener(this);

        downloadDirectoryRl = view.findViewById(R.id.download_directory_rl);
        downloadDirectoryRl.setOnClickListener(this);

        useWifiDownloadCheck = view.findViewById(R.id.use_wifi_download_check);
        useWifiDownloadCheck.setOnClickListener(this);

        maxDownloadNum = view.findViewById(R.id.max_download_num);
        // Stored count with default 3, the same default the dialog uses, shown as plain text, e.g.
        // "3".
        maxDownloadNum.setText(((Integer)SPUtil.get(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)) + "");

        maxDownloadNumRl = view.findViewById(R.id.max_download_num_rl);
        maxDownloadNumRl.setOnClickListener(this);

        rlLanguage = view.findViewById(R.id.rlLanguage);
        rlLanguage.setOnClickListener(this);
        rlNotify = view.findViewById(R.id.rlNotify);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            int count = Build.VERSION.SDK_INT;
        }
        rlNotify.setOnClickListener(this);


        playQualityRl = view.findViewById(R.id.play_quality_rl);
        playQualityRl.setOnClickListener(this);
        playQuality = view.findViewById(R.id.play_quality);
        // Stored height with a P suffix, e.g. 720 becomes "720P"; the default 720 matches the
        // dialog's.
        playQuality.setText(((Integer)SPUtil.get(getActivity(), "KEY_SETTING_PLAY_QUALITY", 720)) + "P");

        cacheNum = view.findViewById(R.id.cache_num);
        clearCache = view.findViewById(R.id.clear_cache);
        clearCache.setOnClickListener(this);
        // If computing the cache size fails, the label keeps its layout text and the error is only
        // logged.
        try {
            cacheNum.setText(CacheUtil.getTotalCacheSize(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The icon reflects the stored Wi-Fi-only flag, shown as off when the flag was never set.
        if ((Boolean)SPUtil.get(getActivity(), "KEY_SETTING_ONLY_WIFI", false)) {
            useWifiDownloadCheck.setImageResource(R.drawable.selection_control_switch_on);
        } else {
            useWifiDownloadCheck.setImageResource(R.drawable.selection_control_switch_off);
        }

        settingDownloadPath = view.findViewById(R.id.setting_download_path);
        settingDownloadPath.setText(MainPreference.INSTANCE.getDefaultDownloadDir());

        settingMode = view.findViewById(R.id.setting_mode);
        settingMode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the mode label three times, then the download directory, opens the mode screen
        if(v.getId() == R.id.download_directory_rl){
            // Opening the screen also resets the counter, but fewer than three taps leave it as
            // is: two taps, this row, one more tap and this row again opens the screen.
            if (switchMode >= 3) {
                startActivity(new Intent(getContext(), SettingsModeActivity.class));
                switchMode = 0;
            }
        }else if(v.getId() != R.id.setting_mode){
            switchMode = 0;
        }

        switch (v.getId()) {
            case com.syrenor.spn.R.id.back_btn:
                if (null == getActivity()) return;

                // The activity is finished only when it is a SettingActivity; in any other host
                // the back button does nothing.
                if (getActivity() instanceof SettingActivity) {
                    ((SettingActivity)getActivity()).finish();
                }
                break;
            case R.id.use_wifi_download_check:
                // Stores the inverse of the current flag, then reads it back so the icon matches
                // what was actually stored.
                SPUtil.put(getActivity(), "KEY_SETTING_ONLY_WIFI", !(Boolean)SPUtil.get(getActivity(), "KEY_SETTING_ONLY_WIFI", false));
                if ((Boolean)SPUtil.get(getActivity(), "KEY_SETTING_ONLY_WIFI", false)) {
                    useWifiDownloadCheck.setImageResource(R.drawable.selection_control_switch_on);
                } else {
                    useWifiDownloadCheck.setImageResource(R.drawable.selection_control_switch_off);
                }
                break;
            case R.id.max_download_num_rl:
                // A new dialog is built for each tap, and its title text is fixed in code.
                new SettingDialogUtils(getActivity()).setDialogTitle("max num").initMaxDownloadRecycler().setOnDismissListener(new SettingDialogUtils.OnDismissListener() {
                    @Override
                    public void onDismiss(SettingsItemBean bean) {
                        if (null != maxDownloadNum) {
                            // Runs on every dismiss, tapped or not, and takes the count from
                            // storage rather than from the bean, since the adapter has already
                            // saved the pick. Both the dispatcher and the download manager are
                            // updated before the label.
                            DownloadDispatcher.setMaxParallelRunningCount(((Integer)SPUtil.get(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)));
                            DownloadManager.INSTANCE.updateMaxDownloadTaskCount();
                            maxDownloadNum.setText(((Integer)SPUtil.get(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)) + "");
                        }
                    }
                }).showDialog();
                break;
            case R.id.play_quality_rl:
                new SettingDialogUtils(getActivity()).setDialogTitle("play_quality").initPlayQualityRecycler().setOnDismissListener(new SettingDialogUtils.OnDismissListener() {
                    @Override
                    public void onDismiss(SettingsItemBean bean) {
                        // Reads the saved height rather than the bean, so closing without a pick
                        // just redraws the current value.
                        if (null != playQuality) playQuality.setText(((Integer)SPUtil.get(getActivity(), "KEY_SETTING_PLAY_QUALITY", 720)) + "P");
                    }
                }).showDialog();
                break;
            case R.id.rlLanguage:
                new SettingDialogUtils(getActivity()).setDialogTitle(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.language)).initLanguageRecycler().setOnDismissListener(new SettingDialogUtils.OnDismissListener() {
                    @Override
                    public void onDismiss(SettingsItemBean bean) {
                        setLanguage(bean);
                    }
                }).showDialog();
                break;
            case R.id.rlNotify:
                new SettingDialogUtils(getActivity()).setDialogTitle(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.notify)).initNotifyRecycler().setOnDismissListener(new SettingDialogUtils.OnDismissListener() {
                    @Override
                    public void onDismiss(SettingsItemBean bean) {
                        setRlNotify(bean);
                    }
                }).showDialog();
                break;
            case R.id.clear_cache:
                // The size label is refreshed only when clearing reports success.
                if (CacheUtil.clearAllCache(getActivity())) {
                    try {
                        cacheNum.setText(CacheUtil.getTotalCacheSize(getActivity()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.setting_mode:
                switchMode ++;
                break;
        }
    }

    private void setRlNotify(SettingsItemBean bean) {
        // Returns without change when Tools.isGoogleVersion() is true or when the dialog closed
        // without a pick (null bean), so the screen stays open in both cases.
        if (Tools.isGoogleVersion()){return;}
        if (null == bean) return;
        if (TextUtils.isEmpty(bean.key)) return;
        // Key "1" turns notifications on: the setting is stored as 1 and stop_state is cleared.
        // ClipyService is started only below API 29, as a foreground service from API 26 (O) on,
        // and any failure is only logged.
        if ("1".equals(bean.key)) {
            try {
                SPUtil.put(getActivity(), "KEY_SETTING_NOTIFY", 1);
                ServiceNotificationManager.stop_state = false;
                if (Build.VERSION.SDK_INT < 29) {
                    Intent intent = new Intent(getActivity(), ClipyService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // Any other key turns notifications off: it stores 2, sets stop_state, stops
            // ClipyService and cancels its notification.
            SPUtil.put(getActivity(), "KEY_SETTING_NOTIFY", 2);
            ServiceNotificationManager.stop_state = true;
            Intent intent = new Intent(getActivity(), ClipyService.class);
            getActivity().stopService(intent);
            ServiceNotificationManager.getInstance().cancleNotification();
        }
        // The host activity is closed after either change.
        getActivity().finish();
    }

    private void setLanguage(SettingsItemBean bean) {
        if (null == bean) return;
        if (TextUtils.isEmpty(bean.key)) return;
        String language = bean.key;
        // Keys match the codes initLanguageData assigned, and an unknown code falls back to
        // English.
        if (LanguageUtil.LOCALE_ENGLISH.getLanguage().equals(language)) {
            LanguageUtil.justSaveChangeLanguage(YtbApplication.getContext(), LanguageUtil.LOCALE_ENGLISH);
        } else if (LanguageUtil.LOCALE_HINDI.getLanguage().equals(language)) {
            LanguageUtil.justSaveChangeLanguage(YtbApplication.getContext(), LanguageUtil.LOCALE_HINDI);
        } else {
            LanguageUtil.justSaveChangeLanguage(YtbApplication.getContext(), LanguageUtil.LOCALE_ENGLISH);
        }
        // Records that a language change was saved, then closes the host activity.
        LanguageUtil.hasModifyLanguage = true;
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request code 273 the float window is started with "S"; resultCode is not checked.
        if(requestCode == 273){
            ServiceUtils.getInstance().startFloatWindow(getActivity(), "S");
        }
    }
}
