/*
 * Lets the user pick which backend base URL the app uses, and stores that choice in MMKV under the
 * debug server key. onCreate binds the views, then initData reads the stored URL, checks the
 * matching radio button and copies the URL into settingModeNum. Changing the selection only
 * updates settingModeNum. Pressing save writes it to MMKV and closes the screen, while back closes
 * the screen without writing anything.
 */
package com.download.ytb.settings.mode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.download.ytb.start.BaseActivity;
import com.download.ytbgp.R;

import us.zaltemex.common.utils.MMKVUtils;

public class SettingsModeActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    private ImageView settingModeBack;
    private TextView settingModeSave;
    private RadioGroup settingModeGroup;

    /**
     * Holds the URL for the selected option; it reaches storage only when save is clicked.
     */
    private String settingModeNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mode);

        settingModeBack = (ImageView) findViewById(R.id.setting_mode_back);
        settingModeSave = (TextView) findViewById(R.id.setting_mode_save);
        settingModeGroup = (RadioGroup) findViewById(R.id.setting_mode_group);
        initData();
    }

    private void initData() {
        // The production URL is both the default for the read and the fallback. Any stored value
        // other than the test or gray URL, including the one the vpn option writes, checks formal
        // and leaves this field at production, so saving with no change stores the production URL.
        settingModeNum = "https://api.server.example/";

        String server = MMKVUtils.getString("v2mate_debug_server_key",settingModeNum);
        if ("http://testapi.server.example/".equals(server)){
            settingModeGroup.check(R.id.setting_mode_text);
            settingModeNum = server;
        }else if ("http://grayapi.server.example/".equals(server)){
            settingModeGroup.check(R.id.setting_mode_gray);
            settingModeNum = server;
        }else {
            settingModeGroup.check(R.id.setting_mode_formal);
        }

        // Listeners are attached after the initial check(), so the preselection does not go
        // through onCheckedChanged. settingModeNum is set above to match it; a later user change
        // updates it.
        settingModeBack.setOnClickListener(this);
        settingModeSave.setOnClickListener(this);
        settingModeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.setting_mode_back:
                finish();
                break;
            case R.id.setting_mode_save:
                MMKVUtils.putString("v2mate_debug_server_key",settingModeNum);
                finish();
                break;
            // Has the same effect as save: it stores the current selection and closes the screen.
            case R.id.setting_mode_vpn:
                MMKVUtils.putString("v2mate_debug_server_key",settingModeNum);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only these four ids change the pending URL; any other id leaves the previous value in
        // place.
        switch (checkedId){
            case R.id.setting_mode_formal:
                settingModeNum = "https://api.server.example/";
                break;
            case R.id.setting_mode_text:
                settingModeNum = "http://testapi.server.example/";
                break;
            case R.id.setting_mode_vpn:
                settingModeNum = "http://qa2.test.server.example/";
                break;
            case R.id.setting_mode_gray:
                settingModeNum = "http://grayapi.server.example/";
                break;
            default:
                break;
        }
    }

}
