/*
 * Drives the settings and About screens through Robolectric, reaching each one the way a user
 * does: MainActivity is built, a row of its "My" list is tapped by title through openFromMy, and
 * the recorded intent is used to build the next activity. setUp starts StandInServer before every
 * test and stores its base URL under the debug server key, so app requests go to it; stopServer
 * shuts it down once after the whole class. Settings choices are checked by reading back what the
 * app stored through SPUtil or MMKVUtils, or by how objects built later behave, and dialog rows
 * are chosen with pickInDialog. The About tests poll the main looper until the asynchronous update
 * check and the download settle.
 */
package com.download.ytb.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.download.ytb.clipservice.ServiceNotificationManager;
import com.download.ytb.my.AboutActivity;
import com.download.ytb.settings.mode.SettingsModeActivity;
import com.download.ytb.start.MainActivity;
import com.download.ytb.start.SettingActivity;
import com.download.ytbgp.R;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.settings.MainPreference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

/**
 * Settings and About from the main screen's "My" list: the settings screen (Wi-Fi only, language, cache,
 * the hidden server switch) and About (the update found on the stand-in server and downloaded).
 * The parallel limit set here is held by the queue: DownloadEngineTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Base URL returned by StandInServer.start; tests build file URLs on it, for example base +
     * "file/a.zip".
     */
    private String base;

    @Before
    public void setUp() {
        base = StandInServer.start();
        // Runs before each test, so every test starts with the app's server key on the current
        // base; the hidden server switch test overwrites this key.
        MMKVUtils.putString("v2mate_debug_server_key", base);
    }

    /**
     * Runs once after all tests in the class, so the one server is shared by them.
     */
    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Taps the "My" row with this title on the main screen and returns the intent it started. */
    public static Intent openFromMy(MainActivity main, int title) {
        // The list is measured and laid out by hand at 800 by 4000 px so its rows get bound to
        // view holders; findViewHolderForAdapterPosition only returns holders for rows that are
        // laid out, and the tall height lets every row fit.
        RecyclerView list = main.findViewById(R.id.ytbstart_my_list);
        list.measure(0, 0);
        list.layout(0, 0, 800, 4000);
        // Walks each row's view tree with findText for a TextView whose text equals the resolved
        // title; the first matching row is clicked and the activity it started is returned.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView label = findText(list.findViewHolderForAdapterPosition(i).itemView, main.getString(title));
            if (label != null) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                // getNextStartedActivity removes the recorded intent, so a later call on the same
                // activity will not see it again.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // Reached when no row carries the title, so a renamed or missing entry fails the test with
        // the title in the message.
        throw new AssertionError("no My row " + main.getString(title));
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order, returning
     * the first TextView whose whole text equals text exactly, or null when none matches.
     */
    private static TextView findText(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * SettingActivity is built from the intent the "My" row actually started, not from a hand-made
     * one.
     */
    private static SettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = openFromMy(main, R.string.settings_title);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Picks the row at position in the settings dialog that is showing. */
    public static void pickInDialog(int position) {
        // Idles first so a dialog shown through a posted task is on screen before getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.setting_recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 800, 1000);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles again after the click so work the row click posts, such as saving or finishing the
        // screen, has run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiOnlyIsStoredAndReadByANewDownload() {
        SettingActivity settings = openSettings();
        // The checkbox click stores true under KEY_SETTING_ONLY_WIFI; the read below defaults to
        // false, so a missing key fails the test.
        settings.findViewById(R.id.use_wifi_download_check).performClick();
        assertEquals(true, SPUtil.get(settings, "KEY_SETTING_ONLY_WIFI", false));

        // A download built after the click must pick the flag up: buildTask marks its task as
        // needing Wi-Fi.
        DownloadItemData item = new DownloadParam().setUrl(base + "file/a.zip").setFileName("a.zip").setParentFileFolder(MainPreference.INSTANCE.getDefaultDownloadDir())
                .build();
        assertTrue(item.buildTask().isWifiRequired());
    }

    @Test
    public void clipboardNotificationTurnedOffIsStoredAndStopsTheService() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.rlNotify).performClick();
        // Row 1 of the notify dialog is stored as the value 2 under KEY_SETTING_NOTIFY (the read
        // defaults to 1), sets ServiceNotificationManager.stop_state and finishes the settings
        // screen.
        pickInDialog(1); // off
        assertEquals(2, SPUtil.get(settings, "KEY_SETTING_NOTIFY", 1));
        assertTrue(ServiceNotificationManager.stop_state);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void languageSwitchRecreatesTheMainScreenInIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = openFromMy(main.get(), R.string.settings_title);
        // The main screen is paused and stopped while settings are in front, so bringing it back
        // later runs its onRestart.
        main.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        settings.findViewById(R.id.rlLanguage).performClick();
        pickInDialog(1); // हिन्दी
        // Picking a language finishes the settings screen rather than leaving it open.
        assertTrue(settings.isFinishing());

        MainActivity before = main.get();
        main.restart().start().resume();
        ShadowLooper.idleMainLooper(); // MainActivity.onRestart asked to be recreated
        MainActivity after = main.get();
        // A new instance shows the recreation happened; both the first locale of its configuration
        // and a string from the library resources must be in the picked language.
        assertNotSame(before, after);
        assertEquals("hi", after.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("भाषा", after.getString(com.syrenor.spn.R.string.language));
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/thumb.bin");
        cached.getParentFile().mkdirs();
        // Writes 300000 zero bytes into a subfolder of the app cache dir before settings opens, so
        // the size shown at start includes them.
        Files.write(cached.toPath(), new byte[300000]);
        SettingActivity settings = openSettings();
        TextView size = settings.findViewById(R.id.cache_num);
        // 300000 / 1024 = 292.96875, shown with two decimals as 292.97K; the cache must hold
        // nothing else for the text to match.
        assertEquals("292.97K", size.getText().toString());

        // The click deletes the file and refreshes the label to 0K at once, with no looper idle
        // before the asserts.
        settings.findViewById(R.id.clear_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("0K", size.getText().toString());
    }

    @Test
    public void hiddenServerSwitchPointsBaseHttpAtAnotherBase() {
        SettingActivity settings = openSettings();
        // Three taps on setting_mode unlock the hidden entry; after that the download directory
        // row starts SettingsModeActivity.
        for (int i = 0; i < 3; i++) settings.findViewById(R.id.setting_mode).performClick();
        settings.findViewById(R.id.download_directory_rl).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsModeActivity.class.getName(), next.getComponent().getClassName());

        SettingsModeActivity mode = Robolectric.buildActivity(SettingsModeActivity.class, next).setup().get();
        mode.findViewById(R.id.setting_mode_text).performClick();
        // Checking the setting_mode_text option and saving finishes the screen and writes the
        // fixed test API base over the base set in setUp.
        mode.findViewById(R.id.setting_mode_save).performClick();
        assertTrue(mode.isFinishing());
        assertEquals("http://testapi.server.example/", MMKVUtils.getString("v2mate_debug_server_key", ""));
        SettingsModeActivity again = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
        // A fresh screen must open with the saved option checked, and saving it again unchanged
        // keeps the same URL.
        assertEquals(R.id.setting_mode_text, ((android.widget.RadioGroup) again.findViewById(R.id.setting_mode_group)).getCheckedRadioButtonId());
        again.findViewById(R.id.setting_mode_save).performClick();
        assertEquals("http://testapi.server.example/", MMKVUtils.getString("v2mate_debug_server_key", ""));
    }

    /** Opens About from the main screen's "My" list and taps its check button: the app asks cms/app/upgrade. */
    private static AboutActivity checkForUpdate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, openFromMy(main, R.string.settings_about)).setup().get();
        TextView button = about.findViewById(R.id.upload_btn);
        button.performClick();
        String checking = about.getString(com.syrenor.spn.R.string.my_item_about_btn_checking);
        // Polls in 50 ms main-looper slices for up to 10 s while the button still shows the
        // checking text, as the answer arrives asynchronously; on timeout it returns anyway and
        // the callers' asserts fail.
        for (long end = System.currentTimeMillis() + 10000; checking.equals(button.getText().toString()) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return about;
    }

    @Test
    public void noUpdateShownWhenNoneIsNewer() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Sets the installed versionName through Robolectric's mutable PackageInfo; at 1.0.5 the
        // check finds nothing newer, so the button returns to the check text and the description
        // says there is no new version.
        info.versionName = "1.0.5";
        AboutActivity about = checkForUpdate();
        TextView button = about.findViewById(R.id.upload_btn);
        assertEquals(about.getString(com.syrenor.spn.R.string.my_item_about_btn_check), button.getText().toString());
        assertEquals(about.getString(com.syrenor.spn.R.string.my_item_about_not_new_version), ((TextView) about.findViewById(R.id.upload_desc)).getText().toString());
    }

    @Test
    public void aboutFindsTheNewerVersionAndDownloadsIt() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        // Downloads go to a fresh temp folder set as the default download dir, which is where the
        // APK is looked for below.
        MainPreference.INSTANCE.setDefaultDownloadDir(dir.getAbsolutePath());
        ShadowStatFs.registerStats(dir, 100, 100, 100); // FileDownloader checks the free space; Robolectric's StatFs reports 0 for unregistered paths
        // Both storage permissions are granted before the check so the app sees them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AboutActivity about = checkForUpdate();
        // With the version name left as it is, the check reports an update: the description
        // switches to my_item_about_desc.
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        assertEquals(about.getString(com.syrenor.spn.R.string.my_item_about_desc), ((TextView) about.findViewById(R.id.upload_desc)).getText().toString());

        // A second tap on the same button starts downloading the update.
        about.findViewById(R.id.upload_btn).performClick();
        File apk = new File(dir, "downloader.apk");
        Intent install = null;
        boolean serviceStarted = false;
        // Loops for up to 20 s until the About screen starts an activity, which is the install
        // step.
        for (long end = System.currentTimeMillis() + 20000; install == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS); // FileDownloader posts its callbacks 10 ms delayed
            // FileDownloader starts its download service and waits for it: Robolectric records the start, the
            // test plays the system and runs the service's start command.
            Intent started = serviceStarted ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The service is run once; serviceStarted stops further getNextStartedService reads
            // after that.
            if (started != null && FileDownloadService.SharedMainProcessService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
                serviceStarted = true;
            }
            // Sleeps so the download's own threads move on between main-looper idles.
            Thread.sleep(40);
            install = shadowOf(about).getNextStartedActivity();
        }
        // The install step opens the unknown-app-sources settings, and the file on disk starts
        // with the zip signature PK 3 4, since every APK is a zip archive.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, java.util.Arrays.copyOf(Files.readAllBytes(apk.toPath()), 4));
    }
}
