/*
 * Builds a bottom-anchored, full-width dialog with a titled list of setting choices and turns a
 * tap into a result. One of the init...Recycler methods fills the list from stored preferences and
 * attaches a SettingDialogRecyclerAdapter. A tap saves the choice, is recorded in settingsItemBean
 * and closes the dialog, and onDismiss then passes that bean to the caller's OnDismissListener.
 * Calls chain in this order: construct, setDialogTitle, one init method, setOnDismissListener,
 * then showDialog. Closing the dialog without a tap passes null, because the recorded bean starts
 * unset.
 */
package com.download.ytb.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.LanguageUtil;
import com.download.ytb.utils.ResourceUtils;
import com.download.ytbgp.R;

import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.utils.SPUtil;

public class SettingDialogUtils implements DialogInterface.OnDismissListener{
    private Activity activity;
    private Dialog dialog;
    private TextView dialog_title_tv;
    private RecyclerView setting_recycler;
    /**
     * Last row chosen in this dialog; it stays null until a row is tapped, and it is what
     * onDismiss reports.
     */
    private SettingsItemBean settingsItemBean;

    public SettingDialogUtils(Activity activity) {
        this.activity = activity;
        // Everything is built here so later calls only fill the views; with a null activity the
        // dialog and views stay null, and every later method returns without effect.
        initView(activity);
    }

    private void initView(Activity activity) {
        if (null == activity) return;

        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        // Inflated with a null parent, so the layout root's own params are dropped and the window
        // attributes below set the size instead.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_setting, null);
        dialog_title_tv = view.findViewById(R.id.dialog_title_tv);
        setting_recycler = view.findViewById(R.id.setting_recycler);

        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            // Width is the screen width in pixels, so with bottom gravity the sheet spans the
            // screen, e.g. 1080 px on a display 1080 px wide.
            params.width = activity.getResources().getDisplayMetrics().widthPixels;
            window.setAttributes(params);
        }
        // Routes every dismissal, whatever its cause, through onDismiss below, so the listener
        // always hears about it.
        dialog.setOnDismissListener(this);
    }

    public SettingDialogUtils setDialogTitle(String dialogTitle) {
        if (null != dialog_title_tv) dialog_title_tv.setText(dialogTitle);
        return this;
    }

    public SettingDialogUtils initMaxDownloadRecycler() {
        if (null == setting_recycler || null == activity) return this;
        List<SettingsItemBean> beanList = initMaxDownloadData();
        SettingDialogRecyclerAdapter settingDialogRecyclerAdapter = new SettingDialogRecyclerAdapter(activity)
                .setOnItemClickListener(new SettingDialogRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void OnItemClick(int position) {
                        // position indexes beanList directly because the adapter was given this
                        // same list.
                        settingsItemBean = beanList.get(position);
                        dismissDialog();
                    }
                });

        settingDialogRecyclerAdapter.setSettingsItemBeans(beanList);
        // This is the same key initMaxDownloadData reads, so the row saved on a tap is the one
        // shown as selected next time.
        settingDialogRecyclerAdapter.setSaveKey("KEY_SETTING_MAX_DOWNLOAD_NUM");
        setting_recycler.setAdapter(settingDialogRecyclerAdapter);
        setting_recycler.setLayoutManager(new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false));
        return this;
    }

    public SettingDialogUtils initPlayQualityRecycler() {
        if (null == setting_recycler || null == activity) return this;
        List<SettingsItemBean> beanList = initPlayQualityData();
        SettingDialogRecyclerAdapter settingDialogRecyclerAdapter = new SettingDialogRecyclerAdapter(activity)
                .setOnItemClickListener(new SettingDialogRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void OnItemClick(int position) {
                        settingsItemBean = beanList.get(position);
                        dismissDialog();
                    }
                });
        settingDialogRecyclerAdapter.setSettingsItemBeans(beanList);
        // Paired with initPlayQualityData, which reads this key with 720 as the default.
        settingDialogRecyclerAdapter.setSaveKey("KEY_SETTING_PLAY_QUALITY");
        setting_recycler.setAdapter(settingDialogRecyclerAdapter);
        setting_recycler.setLayoutManager(new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false));
        return this;
    }

    public SettingDialogUtils initLanguageRecycler() {
        if (null == setting_recycler || null == activity) return this;
        List<SettingsItemBean> beanList = initLanguageData();
        SettingDialogRecyclerAdapter settingDialogRecyclerAdapter = new SettingDialogRecyclerAdapter(activity)
                .setOnItemClickListener(new SettingDialogRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void OnItemClick(int position) {
                        settingsItemBean = beanList.get(position);
                        dismissDialog();
                    }
                });
        settingDialogRecyclerAdapter.setSettingsItemBeans(beanList);
        // The adapter stores the row index under this key, while the language change itself is
        // applied by whoever receives the bean in onDismiss.
        settingDialogRecyclerAdapter.setSaveKey("KEY_SETTING_LANGUAGE");
        setting_recycler.setAdapter(settingDialogRecyclerAdapter);
        setting_recycler.setLayoutManager(new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false));
        return this;
    }

    public SettingDialogUtils initNotifyRecycler() {
        if (null == setting_recycler || null == activity) return this;
        List<SettingsItemBean> beanList = initNotifyData();
        SettingDialogRecyclerAdapter settingDialogRecyclerAdapter = new SettingDialogRecyclerAdapter(activity)
                .setOnItemClickListener(new SettingDialogRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void OnItemClick(int position) {
                        settingsItemBean = beanList.get(position);
                        dismissDialog();
                    }
                });

        // The chosen bean reaches the caller only through onDismiss, as the recorded
        // settingsItemBean.
        settingDialogRecyclerAdapter.setSettingsItemBeans(beanList);
        setting_recycler.setAdapter(settingDialogRecyclerAdapter);
        setting_recycler.setLayoutManager(new LinearLayoutManager(activity, OrientationHelper.VERTICAL, false));
        return this;
    }

    private List<SettingsItemBean> initMaxDownloadData() {
        List<SettingsItemBean> beanList = new ArrayList<>();
        // Rows 1 to 3; the row equal to the stored count, or 3 when nothing is stored, is marked
        // selected. The preference is read once per row.
        beanList.add(new SettingsItemBean("1", 1, 1 == (Integer)SPUtil.get(activity, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)));
        beanList.add(new SettingsItemBean("2", 2, 2 == (Integer)SPUtil.get(activity, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)));
        beanList.add(new SettingsItemBean("3", 3, 3 == (Integer)SPUtil.get(activity, "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)));
        return beanList;
    }

    private List<SettingsItemBean> initPlayQualityData() {
        List<SettingsItemBean> beanList = new ArrayList<>();
        // Stored quality defaults to 720, so with nothing saved the 720P row is checked; a stored
        // 1080 checks only the third row.
        beanList.add(new SettingsItemBean("480P", 480, 480 == (Integer)SPUtil.get(activity, "KEY_SETTING_PLAY_QUALITY", 720)));
        beanList.add(new SettingsItemBean("720P", 720, 720 == (Integer)SPUtil.get(activity, "KEY_SETTING_PLAY_QUALITY", 720)));
        beanList.add(new SettingsItemBean("1080P", 1080, 1080 == (Integer)SPUtil.get(activity, "KEY_SETTING_PLAY_QUALITY", 720)));
        return beanList;
    }

    private List<SettingsItemBean> initLanguageData() {
        // Selection follows the language LanguageUtil reports for the application context rather
        // than a stored index.
        String language = LanguageUtil.getLocaleLanguage(YtbApplication.getContext());

        List<SettingsItemBean> beanList = new ArrayList<>();
        // Each row carries its locale's language code as its key, which is what the dismiss
        // listener compares; neither row is checked if the current language matches neither code.
        beanList.add(new SettingsItemBean(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.english), LanguageUtil.LOCALE_ENGLISH.getLanguage(), 1, LanguageUtil.LOCALE_ENGLISH.getLanguage().equals(language)));
        beanList.add(new SettingsItemBean(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.yindi), LanguageUtil.LOCALE_HINDI.getLanguage(), 2, LanguageUtil.LOCALE_HINDI.getLanguage().equals(language)));
        return beanList;
    }

    private List<SettingsItemBean> initNotifyData() {
        List<SettingsItemBean> beanList = new ArrayList<>();
        // The on row is checked for any stored value other than 2, including the default 1, and
        // only a stored 2 checks the off row, so exactly one row is checked.
        beanList.add(new SettingsItemBean(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.notify_on),"1", 1, 2 != (Integer)SPUtil.get(activity, "KEY_SETTING_NOTIFY", 1)));
        beanList.add(new SettingsItemBean(ResourceUtils.readStrResToStr(com.syrenor.spn.R.string.notify_off),"2", 2, 2 == (Integer)SPUtil.get(activity, "KEY_SETTING_NOTIFY", 1)));
        return beanList;
    }

    public void showDialog() {
        if (null != dialog) {
            // Guarded so that a second call while the dialog is visible does nothing.
            if (isShowing()) return;
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (null != dialog) {
            // Only a visible dialog is dismissed, so onDismiss fires once per showing.
            if (!isShowing()) return;
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        boolean showing = false;
        // Reports false when the dialog was never built.
        if (null != dialog) showing = dialog.isShowing();
        return showing;
    }
    /**
     * Receives the tapped bean, or null, after the dialog closes; set it before showDialog or the
     * result goes nowhere.
     */
    OnDismissListener onDismissListener;
    public SettingDialogUtils setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The DialogInterface argument is ignored; only the recorded bean is forwarded.
        if (null != onDismissListener) onDismissListener.onDismiss(settingsItemBean);
    }

    public interface OnDismissListener {
        void onDismiss(SettingsItemBean bean);
    }
}
