/*
 * Hosts the my-file screen. On creation it sets a flag on the VpnManager singleton, clears the
 * stored download red-dot flag, and finds the fragment already declared under its tag. It also
 * switches the status bar colour whenever the shared view model's isEditMode value changes.
 * onResume and onStop then tell that fragment whether the activity is in the foreground.
 */
package com.download.ytb.myfile;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.syrenor.spn.vpn.VpnManager;
import com.download.ytb.myfile.download.viewmodel.DownloadViewModelFactory;
import com.download.ytb.myfile.download.viewmodel.MyFileViewModel;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.utils.InjectorUtils;
import com.download.ytbgp.R;

import us.zaltemex.common.utils.MMKVUtils;

public class MyFileActivity extends BaseActivity {
    MyFileFragment myFileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_my_file);
        VpnManager.getInstance().isOnCreatTask = true;
        MMKVUtils.putBoolean("download_show_red_dot", false);
        // The fragment is looked up by tag, not created here, so the layout must declare it under
        // this tag. If it is absent the field stays null and the resume and stop callbacks skip
        // it.
        myFileFragment = (MyFileFragment) getSupportFragmentManager().findFragmentByTag(getString(com.syrenor.spn.R.string.tag_my_file_fragment));
        DownloadViewModelFactory factory = InjectorUtils.provideDownloadViewModelFactory(this);
        // The provider is scoped to this activity, so anyone asking for MyFileViewModel with this
        // activity as owner gets the same instance and the same isEditMode LiveData. Observing
        // with this activity as lifecycle owner stops updates once it is destroyed.
        new ViewModelProvider(this, factory).get(MyFileViewModel.class).isEditMode.observe(this, aBoolean -> {
            if (aBoolean) {
                setStatusBarColor(0xFF1E1E1E, false);
            } else {
                setStatusBarColor(0xFFFFFFFF, false);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairing onResume with onStop, not onPause, keeps the fragment marked as in the activity
        // from resume until the activity is fully hidden.
        if (myFileFragment != null)
            myFileFragment.setInActivity(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (myFileFragment != null)
            myFileFragment.setInActivity(false);
    }
}
