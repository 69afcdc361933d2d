/*
 * Checks the invite-link path end to end against StandInServer: the inviter's reward page is
 * requested, a user is signed in by writing USER_DATA, and then the same link is copied twice,
 * with MainActivity brought back to the front after each copy. The server's friend list and reward
 * answer afterwards show that only the first copy was credited. signOut clears the stored user
 * after each test and re-inits LoginUtils, and stopServer shuts the server down after the class.
 */
package com.download.ytb.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.common.unit.VpnSharePreHelper;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.net.HttpUtils;
import com.download.ytb.start.MainActivity;
import com.google.gson.Gson;
import com.syrenor.spn.account.UserBean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

@RunWith(RobolectricTestRunner.class)
public class ClipboardInviteTest {

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Signs Bob out again: LoginUtils keeps the signed-in user for the rest of the run. */
    @After
    public void signOut() {
        // Empties the saved user; init then rereads USER_DATA so LoginUtils' in-memory user
        // matches it.
        SPUtil.put(RuntimeEnvironment.getApplication(), "USER_DATA", "");
        LoginUtils.getInstance().init();
    }

    /**
     * A signed-in user who copied a friend's VPN invite link has it reported once when the
     * main screen comes back to the front
     * (act/common/activefriend); the link is then dropped from the clipboard and the saved id.
     * Copied again, it is refused (already invited) and dropped all the same.
     */
    @Test
    public void clipboardInviteIsReportedOnceAndDroppedWhenRefused() throws Exception {
        String base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
        // The inviter's reward page is requested once before the invite and again at the end,
        // where it must show money 5.
        post(base, "inviter-device", "reward/reward/main", "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = main.get();
        // The user is written after setup, so it is in place before the resume that reads the
        // clipboard.
        SPUtil.put(activity, "USER_DATA", new Gson().toJson(new UserBean("bob@example.org", "Bob", "", "SID=1")));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int copy = 0; copy < 2; copy++) {
            clipboard.setPrimaryClip(ClipData.newPlainText("invite", "Join me: " + base + "vpn.share?id=inviter-device"));
            // Pausing and resuming brings the screen back to the front, which is when the
            // clipboard is read.
            main.pause().resume();
            // Waits up to 200 rounds of 25 ms for the clip to be emptied, idling the main looper
            // so the callback of the report runs.
            for (int i = 0; i < 200 && clip(clipboard).length() > 0; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("", clip(clipboard));
            assertEquals("", VpnSharePreHelper.getFriendInvitedUrl(activity));
        }
        String friends = post(base, "inviter-device", "act/cash/getfriendlist", "");
        // Counts the add_moneynum key in the JSON: split gives one piece more than there are
        // matches, so exactly one friend entry is listed after two copies.
        assertEquals(1, friends.split("\"add_moneynum\"").length - 1);
        assertTrue(post(base, "inviter-device", "reward/reward/main", "").contains("\"money\":5"));
    }

    private static String clip(ClipboardManager clipboard) {
        ClipData clip = clipboard.getPrimaryClip();
        // A missing clip, an empty clip or a first item without text all read as the empty string.
        return clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null ? "" : clip.getItemAt(0).getText().toString();
    }

    private static String post(String base, String mid, String path, String extra) throws Exception {
        // The sign is made by HttpUtils.createSign over the mid parameter alone, keyed by mid;
        // extra is appended after it and is not signed.
        String body = "mid=" + mid + "&sign=" + HttpUtils.createSign(Collections.singletonMap("mid", mid), mid) + extra;
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        // setDoOutput turns the request into a POST; the whole response is read as UTF-8 and the
        // connection is closed in finally.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
