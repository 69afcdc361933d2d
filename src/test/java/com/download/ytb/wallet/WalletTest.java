/*
 * Robolectric tests of the reward centre, wallet, withdrawal and invite screens, run against the
 * server from StandInServer. Before each test that server is stopped and started again, and its
 * base URL is stored under v2mate_debug_server_key; one test instead points the key at a bare
 * HttpServer of its own. The tests cannot tell when a screen's answer has been handled, so they
 * poll with waitFor, which idles the main looper between checks. friendActivates and post send
 * signed form posts straight to the server to create invite cash, which the screens then read.
 */
package com.download.ytb.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.download.ytb.net.HttpUtils;
import com.download.ytb.pullnew.LongPullNewActivity;
import com.download.ytb.reward.RewardActivity;
import com.download.ytbgp.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Supplier;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.StatUtils;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Base URL of the current server, replaced before each test and used by post to build request
     * URLs.
     */
    private String base;

    @Before
    public void pointAtStandIn() {
        // Stopped before each start, so each test works against a server started for it.
        StandInServer.stop();
        base = StandInServer.start();
        MMKVUtils.putString("v2mate_debug_server_key", base);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart, idling the main looper before each read so posted
     * callbacks run. A non-null value that is not Boolean.FALSE ends the wait and is returned. The
     * same helper therefore waits for an object to exist or for a condition to become true; for
     * example, "10".equals(...) returning false keeps it looping. On timeout it throws
     * AssertionError, which fails the test.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns null when the view is absent, so a caller such as "10".equals(text(...)) yields
     * false and keeps waitFor polling instead of throwing.
     */
    private static String text(Activity a, int id) {
        TextView t = a.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /**
     * The reward centre's check-in dialog checks today in on the server's ledger; the coins
     * show in the wallet, an exchange amount must be a multiple of the ratio, the exchange is
     * confirmed, and both the check-in and the exchange are listed in the wallet history.
     */
    @Test
    public void checkInCoinsAreExchangedAndListed() throws Exception {
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // The click is expected to show the DialogFragment tagged RewardFragment, which is found
        // by that tag once the fragment manager has added it.
        reward.findViewById(R.id.log_out).performClick();
        DialogFragment checkIn = waitFor(() -> (DialogFragment) reward.getSupportFragmentManager().findFragmentByTag("RewardFragment"));
        // The fragment exists before its view is created, so a second wait is needed before its
        // views can be searched.
        waitFor(() -> checkIn.getView());
        checkIn.getView().findViewById(R.id.first_day).performClick();
        AlertDialog done = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The 10 coins from day one are the amount the wallet then shows and the history lists as
        // +10.
        assertTrue(shadowOf(done).getMessage().toString().contains("You have 10 coins"));

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        waitFor(() -> "10".equals(text(wallet, R.id.wallet_coin_tv)));
        EditText amount = wallet.findViewById(R.id.wallet_edit_text);
        // 15 is not a multiple of the ratio, so the button stays disabled. The 20-digit value is
        // beyond the range of a long, and that input too must leave the button disabled rather
        // than end the test with an exception.
        amount.setText("15");
        assertFalse(wallet.findViewById(R.id.wallet_coin_btn).isEnabled());
        amount.setText("99999999999999999999");
        assertFalse(wallet.findViewById(R.id.wallet_coin_btn).isEnabled());
        amount.setText("10");
        assertTrue(wallet.findViewById(R.id.wallet_coin_btn).isEnabled());
        wallet.findViewById(R.id.wallet_coin_btn).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        // Ten coins exchange for 1, so the ratio here is 10 coins per unit of cash; the same 1
        // appears in the history text.
        assertEquals("1", ((TextView) exchange.findViewById(R.id.wallet_coin_tv)).getText().toString());
        exchange.findViewById(R.id.get_tv).performClick();
        // Waits for the balance to read 0 after confirming, and only then checks the toast.
        waitFor(() -> "0".equals(text(wallet, R.id.wallet_coin_tv)));
        assertEquals("Exchanged", ShadowToast.getTextOfLatestToast());

        Activity history = Robolectric.buildActivity(WalletHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.list);
        // Two entries are expected: the check-in and the exchange. The list is then measured and
        // laid out by hand so getChildAt returns row views. Row 0 is the later exchange (-10) and
        // row 1 the check-in (+10).
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 800, 1600);
        assertEquals("Exchanged for 1 cash", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_history_desc)).getText().toString());
        assertEquals("-10", ((TextView) list.getChildAt(0).findViewById(R.id.wallet_history_num)).getText().toString());
        assertEquals("Check-in day 1", ((TextView) list.getChildAt(1).findViewById(R.id.wallet_history_desc)).getText().toString());
        assertEquals("+10", ((TextView) list.getChildAt(1).findViewById(R.id.wallet_history_num)).getText().toString());
    }

    /**
     * With cash from an invited friend, a withdrawal with an empty field is refused; a full
     * one is confirmed, recorded and shown as pending (nothing is paid out); one beyond the cash
     * left is answered with the failure dialog.
     */
    @Test
    public void withdrawalNeedsEveryFieldAndStaysPending() throws Exception {
        // This install's user id acts as the inviter whose invite the friend activates, so the
        // wallet has cash to withdraw.
        String me = StatUtils.getUserId(BaseApp.getApp());
        friendActivates(me);

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = wallet.findViewById(R.id.viewPager);
        // Switches to the second page before clicking wallet_money_btn; the form it starts carries
        // key_money, which is 1 here, the cash from the friend's activation.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        wallet.findViewById(R.id.wallet_money_btn).performClick();
        Intent form = shadowOf(wallet).getNextStartedActivity();
        assertEquals(1, form.getIntExtra("key_money", 0));

        WalletWithdrawalActivity withdrawal = Robolectric.buildActivity(WalletWithdrawalActivity.class, form).setup().get();
        ((EditText) withdrawal.findViewById(R.id.wallet_edit_phone)).setText("5550100");
        // Only the phone field is filled, so the form refuses with a toast and opens no dialog.
        withdrawal.findViewById(R.id.wallet_withdraw_btn).performClick();
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) withdrawal.findViewById(R.id.wallet_edit_id)).setText("A1");
        // With both fields filled, the click opens a confirmation naming the amount from key_money
        // and the account id.
        withdrawal.findViewById(R.id.wallet_withdraw_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Withdraw 1 to account A1", ((TextView) confirm.findViewById(R.id.content_tv)).getText().toString());
        confirm.findViewById(R.id.yes_tv).performClick();
        // The confirm dialog stays the latest until another opens, so the lambda returns null
        // while it is still the latest and returns the result dialog once that is shown.
        Dialog result = waitFor(() -> ShadowDialog.getLatestDialog() == confirm ? null : ShadowDialog.getLatestDialog());
        assertEquals("Withdrawal submitted, it is pending", ((TextView) result.findViewById(R.id.content_tv)).getText().toString());

        // The detail screen reads the recorded withdrawal back; the test waits for status Pending,
        // then checks the amount of 1.
        Activity detail = Robolectric.buildActivity(WalletWithdrawalDetailActivity.class).setup().get();
        waitFor(() -> "Pending".equals(text(detail, R.id.tv_subtitle3)));
        assertEquals("Amount 1", text(detail, R.id.tv_subtitle2));

        // Copies the first form's intent and raises key_money to 5, beyond the cash left, so the
        // confirmed request is answered with the failure dialog.
        Intent more = new Intent(form).putExtra("key_money", 5);
        WalletWithdrawalActivity again = Robolectric.buildActivity(WalletWithdrawalActivity.class, more).setup().get();
        ((EditText) again.findViewById(R.id.wallet_edit_phone)).setText("5550100");
        ((EditText) again.findViewById(R.id.wallet_edit_id)).setText("A1");
        again.findViewById(R.id.wallet_withdraw_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.yes_tv).performClick();
        Dialog refused = waitFor(() -> ShadowDialog.getLatestDialog() == ask ? null : ShadowDialog.getLatestDialog());
        assertEquals("Withdrawal failed", ((TextView) refused.findViewById(R.id.content_tv)).getText().toString());
    }

    /**
     * Pulling the reward centre down ends when its answer comes; so does pulling the history up
     * for more, with no more to show.
     */
    @Test
    public void rewardRefreshAndHistoryLoadMoreEnd() throws Exception {
        RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
        SwipeRefreshLayout swipe = reward.findViewById(R.id.list_refresh_out);
        // setRefreshing(true) plus a direct onRefresh call replace a pull gesture: the fragment in
        // account_reward_container is cast to the listener and told to refresh, and the wait ends
        // when its answer turns the spinner off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) reward.getSupportFragmentManager().findFragmentById(R.id.account_reward_container)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());

        Activity history = Robolectric.buildActivity(WalletHistoryActivity.class).setup().get();
        SmartRefreshLayout more = history.findViewById(R.id.smartRefreshLayout);
        // The empty-result text marks that the first page has loaded with no entries; the drag
        // starts only after that.
        String empty = history.getString(com.syrenor.spn.R.string.search_resule_empty);
        waitFor(() -> empty.equals(text(history, R.id.iv_content)));
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y 800, moves to 750 and then 200, and an up at 200, all with the same
        // timestamp: a 600-pixel upward drag. This must put the layout into Loading at once, and
        // it must return to None after the answer brings nothing more.
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 800, 0));
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 750, 0));
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 200, 0));
        more.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals(RefreshState.Loading, more.getState());
        waitFor(() -> more.getState() == RefreshState.None);
    }

    /** The open check-in dialog and the wallet history come back when the system recreates them. */
    @Test
    public void checkInDialogAndHistoryComeBackAfterRecreation() throws Exception {
        // Keeps the controller, since recreate() acts on it and get() returns the new activity
        // afterwards.
        ActivityController<RewardActivity> reward = Robolectric.buildActivity(RewardActivity.class).setup();
        reward.get().findViewById(R.id.log_out).performClick();
        waitFor(() -> reward.get().getSupportFragmentManager().findFragmentByTag("RewardFragment"));
        // Idles once more after the fragment appears, so pending fragment work is done before
        // recreation.
        ShadowLooper.idleMainLooper();
        reward.recreate();
        // After recreate, the fragment is looked up by its tag in the new activity's manager; no
        // click reopens it, so finding it shows it was restored.
        DialogFragment checkIn = waitFor(() -> (DialogFragment) reward.get().getSupportFragmentManager().findFragmentByTag("RewardFragment"));
        waitFor(() -> checkIn.getView());
        assertTrue(checkIn.getView().findViewById(R.id.first_day).isClickable());

        // The history screen only has to survive recreate without throwing; nothing is asserted.
        Robolectric.buildActivity(WalletHistoryActivity.class).setup().recreate();
    }

    /**
     * Answers without data (a server that says only code 0) fall back to the bundled ones: the
     * check-in days, then the reminder status, which opens the calendar access dialog.
     */
    @Test
    public void checkInAnswersWithoutDataFallBackToTheBundledOnes() throws Exception {
        // Port 0 asks the system for a free port, read back later through getAddress. Every path
        // answers 200 with the same body holding only code 0, so each request from the screens
        // gets no data.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        try {
            // Points the app at this server instead of the one from pointAtStandIn; the next
            // @Before writes the key again.
            MMKVUtils.putString("v2mate_debug_server_key", "http://127.0.0.1:" + bare.getAddress().getPort() + "/");
            RewardActivity reward = Robolectric.buildActivity(RewardActivity.class).setup().get();
            reward.findViewById(R.id.log_out).performClick();
            DialogFragment checkIn = waitFor(() -> (DialogFragment) reward.getSupportFragmentManager().findFragmentByTag("RewardFragment"));
            waitFor(() -> checkIn.getView());
            // The check is only that the reminder switch click leads to the dialog tagged
            // CheckInDialog; waitFor fails the test if it never appears.
            checkIn.getView().findViewById(R.id.notification_switch).performClick();
            waitFor(() -> reward.getSupportFragmentManager().findFragmentByTag("CheckInDialog"));
        } finally {
            // Stopped in finally, so the server is shut down even when a wait times out.
            bare.stop(0);
        }
    }

    /** Another device (a friend) opens this user's invite, which earns the user cash. */
    /**
     * Once a friend activated an invite, the long invite event's ticker and ranking list the
     * inviter from the server; signed out, the first ranking row asks to sign in, and the share
     * button starts the sign-in first.
     */
    @Test
    public void longInviteEventRanksTheInviterAndAsksToSignIn() throws Exception {
        // The inviter is a separate id, not this install's user; the ranking waits for exactly one
        // row, from this one activation.
        friendActivates("inviter-device");
        LongPullNewActivity event = Robolectric.buildActivity(LongPullNewActivity.class).setup().get();
        RecyclerView rank = event.findViewById(R.id.pull_new_rcy);
        RecyclerView ticker = event.findViewById(R.id.pull_new_auto_poll);
        waitFor(() -> rank.getAdapter().getItemCount() == 1 && ticker.getAdapter().getItemCount() > 0);
        rank.measure(0, 0);
        rank.layout(0, 0, 800, 800);
        // The expected row text is the HTML string resource rendered to plain text, so markup in
        // the resource does not affect the comparison.
        assertEquals(android.text.Html.fromHtml(event.getString(com.syrenor.spn.R.string.pull_new_earned_logout_text)).toString(),
                ((TextView) rank.getChildAt(0).findViewById(R.id.item_pull_new_rank_user)).getText().toString());

        // Signed out, the share button is expected to start WebViewActivity rather than share.
        event.findViewById(R.id.pull_new_share_layout).performClick();
        assertEquals(com.download.ytb.web.WebViewActivity.class.getName(),
                shadowOf(event).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The inviter posts to reward/reward/main first; then friend-device posts to
     * act/common/activefriend with share_id naming the inviter. Each post must be answered with
     * 200.
     */
    private void friendActivates(String inviter) throws Exception {
        post(inviter, "reward/reward/main", "");
        post("friend-device", "act/common/activefriend", "&share_id=" + inviter);
    }

    private void post(String mid, String path, String extra) throws Exception {
        // The form body carries mid, a sign made by HttpUtils.createSign from a map holding only
        // mid (with mid also as its second argument), and then any extra fields, which are not
        // part of the sign input.
        String body = "mid=" + mid + "&sign=" + HttpUtils.createSign(Collections.singletonMap("mid", mid), mid) + extra;
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        // setDoOutput makes HttpURLConnection send this body as a POST; getResponseCode then waits
        // for the answer.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }
}
