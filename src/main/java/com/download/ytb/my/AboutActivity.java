/*
 * Shows the app version and drives a self-update flow. Update info arrives in the launching intent
 * or from a manual check, and initData turns it into either download mode or check mode. The
 * update button then downloads the APK, installs a copy already on disk, or asks the server again.
 * Downloads go to one fixed file under the default download directory and report through listener,
 * whose completion starts installation and reruns initData. On Android O and later, installation
 * first goes through the unknown-sources settings screen when that permission is missing, and
 * onActivityResult resumes it afterwards.
 */
package com.download.ytb.my;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.syrenor.spn.permission.PermissionUtils;
import com.syrenor.spn.settings.MainPreference;
import com.common.unit.Tools;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.ToastUtil;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.swipefinish.SwipeBackActivity;
import com.download.ytb.utils.FileDownloadHelper;
import com.download.ytbgp.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.StatUtils;

public class AboutActivity extends SwipeBackActivity implements View.OnClickListener {
    private ImageView backBtn;
    private TextView version_tv;
    private TextView upload_btn;
    private TextView uploadDesc;
    /**
     * Update info from the intent, replaced by each successful manual check; initData,
     * isApkCurrent and installAPK all read its android section.
     */
    private UploadBean uploadBean;
    private String downloadUrl;
    /**
     * True when the button should install or download rather than re-check; only initData sets it.
     */
    private boolean isDownload;
    /**
     * Target APK path; it stays null until the first initData call reaches its end, so the
     * branches there only see it on later calls.
     */
    private File file;
    private ProgressBar updateProgress;

    /**
     * Timestamps of recent title taps, trimmed to the last seven by dealContinuousClick.
     */
    private List<Long> hitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// May be null; initData treats a missing bean or a missing android section as no update
		// available.
		uploadBean = (UploadBean) getIntent().getExtras().get("v2mate_update_about");
		initView();
		initData();
    }

    private void initView(){
        backBtn = (ImageView)findViewById(com.syrenor.spn.R.id.back_btn);
        version_tv = (TextView)findViewById(R.id.version_tv);
        upload_btn = (TextView)findViewById(R.id.upload_btn);
        uploadDesc = (TextView)findViewById(R.id.upload_desc);
        updateProgress = (ProgressBar)findViewById(R.id.update_progress);

        backBtn.setOnClickListener(this);
        upload_btn.setOnClickListener(this);
        String versionName = BaseHttp.getVersion(this);
        version_tv.setText("V"+versionName);
        getSwipeBackLayout().setEdgeTrackingEnabled(1);

        findViewById(R.id.about_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dealContinuousClick();
            }
        });
    }

    //确定是否在2600毫秒内连续点击7次，是就显示mid
    private void dealContinuousClick() {
        try {
            // Sliding window: each tap appends its time, and the oldest is dropped once there are
            // eight, so at most the last seven taps remain. Example: taps at 0, 300, 600 … 1800 ms
            // give 1800 − 0 = 1800 < 2600, so the id is shown, while taps spread out to 2700 ms
            // would not show it. Clearing afterwards means the next reveal needs seven fresh taps.
            hitList.add(System.currentTimeMillis());
            if (hitList.size() > 7) {

                hitList.remove(0);
            }
            if (hitList.size() == 7) {
                if (hitList.get(6) - hitList.get(0) < 3000 - 400) {
                    hitList.clear();
                    show_mid();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void show_mid() {
        TextView mid = findViewById(R.id.mid);
        // The id is read again on long press rather than taken from this text, so the clipboard
        // gets the bare id without the "mid: " prefix.
        mid.setText("mid: " + StatUtils.getUserId(BaseApp.getApp()));

        mid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("", StatUtils.getUserId(BaseApp.getApp())));
                ToastUtil.showToastCenter(AboutActivity.this, "Copied to clipboard");
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }

    private void initData(){
        // An update is offered only when a download URL exists; any gap in the bean chain falls
        // through to check mode.
        if(uploadBean != null && uploadBean.getData() != null && uploadBean.getData().getAndroid() != null && !TextUtils.isEmpty(uploadBean.getData().getAndroid().getDl_url())){
            // Exact string match between the server's new version and the installed version name;
            // any other value, older or newer, goes to the else branch.
            if(uploadBean.getData().getAndroid().getNew_version().equals(BaseHttp.getVersion(YtbApplication.getContext()))){
                //当前是最新版本
                isDownload = false;
                if(file != null) {
                    uploadDesc.setVisibility(View.VISIBLE);
                    uploadDesc.setTextColor(getResources().getColor(R.color.transparent_black_38));
                    uploadDesc.setText(com.syrenor.spn.R.string.my_item_about_not_new_version);
                }
                upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_check);
            }else {
                // A differing version is offered only when the server sets the notice or force
                // flag to 1; otherwise the screen stays in check mode.
                if(uploadBean.getData().getAndroid().getIsnotice() == 1 || uploadBean.getData().getAndroid().getIsforce() == 1){
                    //有新版本
                    downloadUrl = uploadBean.getData().getAndroid().getDl_url();
                    isDownload = true;
                    uploadDesc.setVisibility(View.VISIBLE);
                    uploadDesc.setText(com.syrenor.spn.R.string.my_item_about_desc);
                    uploadDesc.setTextColor(getResources().getColor(R.color.new_green));
                    upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_text);
                }else {
                    isDownload = false;
                    //当前是最新版本
                    if(file != null) {
                        uploadDesc.setVisibility(View.VISIBLE);
                        uploadDesc.setTextColor(getResources().getColor(R.color.transparent_black_38));
                        uploadDesc.setText(com.syrenor.spn.R.string.my_item_about_not_new_version);
                    }
                    upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_check);
                }
            }
        }else {
            isDownload = false;
            upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_check);
        }
        // Assigned after the branches above, so they see the file from the previous call.
        file = new File(downloadPath+"/downloader.apk");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.syrenor.spn.R.id.back_btn) {
            AboutActivity.this.finish();
        } else if (id == R.id.upload_btn) {
            if(isDownload){
                // An existing APK whose version name differs from the advertised one, or that
                // can't be parsed, is deleted so that a fresh download replaces it.
                if(file.exists() && !isApkCurrent(file)){
                    file.delete();
                }
                if(file.exists()){
                    installAPKO(file);
                }else{
                    // Storage permission comes before writing into the download directory; on
                    // denial nothing changes and the button stays as it was.
                    PermissionUtils.getInstance().checkExternalStoragePermission(AboutActivity.this, new PermissionUtils.PermissionResult() {
                        @Override
                        public void onGranted() {
                            uploadApk();
                            // The button is hidden during the download; completed brings it back
                            // after a delay.
                            uploadDesc.setVisibility(View.VISIBLE);
                            uploadDesc.setText(com.syrenor.spn.R.string.my_item_about_downloading);
                            uploadDesc.setTextColor(getResources().getColor(R.color.new_green));
                            updateProgress.setVisibility(View.VISIBLE);
                            upload_btn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDenied() {

                        }
                    }, "download apk");
                }
            }else {
                uploadDesc.setVisibility(View.INVISIBLE);
                upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_checking);
                //人为检查最新版本
                artificialCheck();
            }
        }
    }

    private boolean isApkCurrent(File apk) {
        // Reads the archive's own manifest without installing it; flags 0 asks for no extra info,
        // and a null result counts as not current.
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info != null && uploadBean.getData().getAndroid().getNew_version().equals(info.versionName);
    }

    private void artificialCheck(){
        BaseHttp.getUpdateData("","",new DefaultRequestCallback(){
            @Override
            public void onResponse(String response) {
                if(response != null && !response.isEmpty()){
                    try {
                        Gson gson = new Gson();
                        // If parsing throws, uploadBean keeps its previous value and the checks
                        // below run on that value.
                        uploadBean = gson.fromJson(response, UploadBean.class);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(uploadBean != null && uploadBean.getData() != null && uploadBean.getData().getAndroid() != null) {
                        if (uploadBean.getData().getAndroid().getDl_url() != null && !uploadBean.getData().getAndroid().getDl_url().isEmpty()){
                            downloadUrl = uploadBean.getData().getAndroid().getDl_url();
                            if (upload_btn != null) {
                                // View.post runs initData on the UI thread, where the views it
                                // updates must be touched.
                                upload_btn.post(() -> initData());
                            }
                        }
                    }

                }
            }

            @Override
            public void onFailure(int error_code, String msg) {
                Log.d("MainActivity",msg);
                if (upload_btn != null) {
                    // Resets the button text on the UI thread, replacing the "checking" label set
                    // in onClick.
                    upload_btn.post(() -> upload_btn.setText(com.syrenor.spn.R.string.my_item_about_btn_check));
                }
            }
        });
    }

    private void uploadApk(){
        // Does nothing without a URL; only initData's download branch or artificialCheck sets one.
        if(!TextUtils.isEmpty(downloadUrl)){
			FileDownloadHelper fileDownloadHelper = new FileDownloadHelper();
			File downloadDir = new File(downloadPath);
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			// Same path that initData stores in file, so completed can install file directly.
			fileDownloadHelper.download(this, downloadUrl, downloadPath+"/downloader" + ".apk", listener);
        }
    }

    protected void installAPKO(File apk) {
        // From Android O an app needs the user's permission to request installs. Without it, the
        // unknown-sources screen for this package opens, and request code 10005 returns control to
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission;

            haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                Uri packageURI = Uri.parse("package:com.download.ytbgp");
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent, 10005);
            } else {
                installAPK(apk);
            }
        } else {
            installAPK(apk);
        }
    }

    protected void installAPK(File apk) {

        if (!apk.exists()) {
            return;
        }

        Uri uri;
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= 24) {
            String authority = Tools.getFileProviderId();
            uri = FileProvider.getUriForFile(this, authority, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        try {
            startActivity(intent);

            // The version being installed is recorded only after the installer starts; if
            // startActivity throws, the key is not written.
            MMKVUtils.putString("v2mate_update_version_key",uploadBean.getData().getAndroid().getNew_version());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-enabled whether or not the installer launched, undoing the disable done in pending.
        upload_btn.setEnabled(true);
    }

    /**
     * Set when the activity is constructed and read by initData and uploadApk to build the same
     * APK path.
     */
    String downloadPath = MainPreference.INSTANCE.getDefaultDownloadDir();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10005) {
            // Retries the install when the user granted the permission; otherwise only re-enables
            // the button so they can try again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                installAPKO(file);
            } else {
                upload_btn.setEnabled(true);
            }
        }
    }

    /**
     * Download callbacks: pending disables the button, paused, error and warn re-enable it, and
     * completed installs the file and then resets the UI.
     */
    FileDownloadHelper.FileDownloadListener listener = new FileDownloadHelper.FileDownloadListener() {
        @Override
        public void pending(long soFarBytes, long totalBytes) {
            Log.d("AboutActivity", "pending: ");
            upload_btn.setEnabled(false);
        }

        @Override
        public void progress(long soFarBytes, long totalBytes, int progress) {
            // Values above 100 are ignored, leaving the bar at its last value.
            if (progress <= 100) {
				updateProgress.setProgress(progress);
            }
        }

        @Override
        public void paused(long soFarBytes, long totalBytes) {
            Log.d("AboutActivity", "paused: ");
            upload_btn.setEnabled(true);
        }

        @Override
        public void completed() {
            Log.d("AboutActivity", "completed: ");

            // Installation starts at once, while the UI reset waits 500 ms.
            installAPKO(file);
            // 延迟 500ms 用于UI显示更新
            if (upload_btn != null) {
				upload_btn.postDelayed(() -> {
					if (upload_btn == null || updateProgress == null) {
						return;
					}
					upload_btn.setVisibility(View.VISIBLE);
					updateProgress.setVisibility(View.GONE);
					updateProgress.setProgress(0);
					// initData reruns to restore the button for the current mode; while the
					// installed version still differs, download mode stays on and the next tap
					// installs the existing file.
					initData();
				}, 500);
            }
        }

        @Override
        public void error(Throwable e) {
            Log.d("AboutActivity", "error: " + e.getMessage());
            upload_btn.setEnabled(true);
        }

        @Override
        public void warn() {
            Log.d("AboutActivity", "warn: ");
            upload_btn.setEnabled(true);
        }
    };
}
