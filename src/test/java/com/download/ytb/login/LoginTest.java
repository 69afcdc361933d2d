/*
 * Drives a full sign-in from the invite screen and checks that the token is stored and later
 * refreshed. Before each test, both debug server keys point at the base URL from StandInServer, so
 * the sign-in page the app opens starts with it. A share tap with no account starts the sign-in
 * screen. The form submit is made with HttpURLConnection, and its cookie and redirect are handed
 * to the screen's web view. The screen's result is then fed back to the invite screen. The test
 * counts EventBus token reports in a field and advances the main looper by an hour to trigger the
 * refresh.
 */
package com.download.ytb.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bean.EventbusEvents;
import com.common.unit.util.EventbusUtils;
import com.download.ytb.pullnew.LongPullNewActivity;
import com.download.ytb.web.WebViewActivity;
import com.download.ytbgp.R;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.SPUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base URL returned by StandInServer.start(); paths are appended to it directly, both here and
     * in the app's sign-in URL.
     */
    private String base;
    /**
     * Counted by onTokenReported, which runs only between EventbusUtils.register and unregister in
     * the test; a snapshot of it tells a refresh's report apart from the first one.
     */
    private int tokenReports;

    @Before
    public void pointAtStandIn() {
        base = StandInServer.start();
        // The asserted sign-in URL starts with base, which is how these keys are seen to take
        // effect.
        MMKVUtils.putString("v2mate_debug_server_key", base);
        MMKVUtils.putString("v2mate_debug_outside_key", base);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Signs Ann out again: LoginUtils keeps the signed-in user for the rest of the run. */
    @After
    public void signOut() {
        // Emptying USER_DATA and re-running init() leaves LoginUtils with no account, so the next
        // test again starts signed out.
        SPUtil.put(RuntimeEnvironment.getApplication(), "USER_DATA", "");
        LoginUtils.getInstance().init();
    }

    @Subscribe
    public void onTokenReported(EventbusEvents.ReportUserTokenOkEvent event) {
        tokenReports++;
    }

    /**
     * Polls up to 200 times, sleeping 25 ms and running the main looper's queued work each time,
     * which gives about 5 s; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A logged-out share tap opens the sign-in page (request 274); after the user signs in
     * there, the account is kept, the token is reported (user/user/token) and stored, and an hour
     * before it expires it is refreshed with the refresh token.
     */
    @Test
    public void loginStoresTheTokenAndRefreshesIt() throws Exception {
        EventbusUtils.register(this);
        // No account is kept (USER_DATA is empty): init() drops any session an earlier test left.
        LoginUtils.getInstance().init();
        LongPullNewActivity invite = Robolectric.buildActivity(LongPullNewActivity.class).setup().get();
        invite.findViewById(R.id.pull_new_share_layout).performClick();
        // With no account, the share tap starts the sign-in screen for a result instead of
        // sharing.
        ShadowActivity.IntentForResult login = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(274, login.requestCode);
        String page = login.intent.getStringExtra("URL");
        assertTrue(page.startsWith(base + "accounts.google.com/ServiceLogin"));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, login.intent).setup().get();
        // The user fills in the form; its submit sets the session cookie and goes on to the page
        // the sign-in continues to, which the sign-in screen then loads.
        String submit = base + "ServiceLogin/submit?email=" + URLEncoder.encode("ann@example.org", "UTF-8")
                + "&name=Ann&continue=" + URLEncoder.encode(Uri.parse(page).getQueryParameter("continue"), "UTF-8");
        // Redirects stay off so the 302 itself is read, with its Set-Cookie and Location headers.
        HttpURLConnection conn = (HttpURLConnection) new URL(submit).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        // The session cookie is set for base so the web view sends it when it loads the redirect
        // target.
        android.webkit.CookieManager.getInstance().setCookie(base, conn.getHeaderField("Set-Cookie"));
        // The web view is taken as the first child of the content root.
        com.tx.webkit.WebView webView = (com.tx.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        webView.loadUrl(conn.getHeaderField("Location"));
        conn.disconnect();
        waitFor(web::isFinishing);
        assertEquals(1, shadowOf(web).getResultCode());

        // Hands the invite screen the same result code 1 the sign-in screen set, with no data.
        shadowOf(invite).receiveResult(login.intent, 1, null);
        SharedPreferences tokens = RuntimeEnvironment.getApplication().getSharedPreferences("user_token", Context.MODE_PRIVATE);
        // Both must hold: the access token is written to the user_token preferences and a report
        // event has arrived.
        waitFor(() -> tokens.getString("access_token", null) != null && tokenReports > 0);
        assertTrue(LoginUtils.getInstance().isLogin());
        assertEquals("ann@example.org", LoginUtils.getInstance().getUserBean().getEmail());
        String access = tokens.getString("access_token", null);
        String refresh = tokens.getString("refresh_token", null);
        assertEquals(access, MMKVUtils.getString("mmkv_key_user_access_token", ""));
        assertEquals(3600L, tokens.getLong("expires_token", 0));

        int reports = tokenReports;
        // Advancing the clock by 3600 s, the stored expires_token value, runs any refresh
        // scheduled within that span; a new token report then signals that it ran.
        ShadowLooper.idleMainLooper(3600, TimeUnit.SECONDS);
        waitFor(() -> tokenReports > reports);
        assertNotEquals(access, tokens.getString("access_token", null));
        assertNotEquals(refresh, tokens.getString("refresh_token", null));
        // LoginUtils must hold the refreshed access token, not the one read before the refresh.
        assertEquals(tokens.getString("access_token", null), LoginUtils.getInstance().getUserTokenBean().getAccess_token());
        EventbusUtils.unregister(this);
    }
}
