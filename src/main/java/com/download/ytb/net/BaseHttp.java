/*
 * Builds and sends asynchronous OkHttp requests to a configurable app server and to a mobile
 * home-page feed. Every server call follows the same path. getCommonPostParameters asks createSign
 * for a fresh map with a nonce, timestamp and signature, then copies it into a form builder. The
 * caller appends its own fields and targets the MMKV-overridable base URL plus a path. The request
 * is enqueued, so the DefaultRequestCallback runs later on an OkHttp thread. Some calls add an
 * ACCESS_TOKEN cookie through setCommonHeaders, and only the logged-in feed request uses the
 * cookie-jar client; both clients are lazily built shared singletons.
 */
package com.download.ytb.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.common.unit.ALog;
import com.common.unit.Tools;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.TimeUtils;
import com.download.ytb.home.CookieShareManager;
import com.download.ytb.login.LoginUtils;
import com.download.ytb.login.bean.UserTokenBean;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.DeviceUtil;
import com.download.ytb.utils.LanguageUtil;
import com.download.ytb.utils.PrivacyPassUtils;
import com.google.android.exoplayer3.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import us.zaltemex.common.app.BaseApp;
import us.zaltemex.common.utils.MMKVUtils;
import us.zaltemex.common.utils.StatUtils;

/**
 * Holds only static members, so every caller shares the same two clients and the same
 * parameter-building code.
 */
public class BaseHttp {

    /**
     * Client backed by CookieShareManager, so cookies from responses are stored and sent again on
     * later calls; in the shown code only getForyouList uses it, and only when the user is logged
     * in.
     */
    private static OkHttpClient okHttpClient;
    /**
     * Client with no cookie jar, used by every other request here, so any Cookie header these
     * requests carry is one added explicitly while building the request.
     */
    private static OkHttpClient okHttpNoCookieClient;

    /**
     * Lazily builds the cookie client with a double-checked null test, using a 20 second connect
     * timeout and a 30 second read timeout. Both getters lock on HttpUtils.class, so building one
     * client waits while the other is being built.
     */
    private static OkHttpClient getInstance() {
        if (okHttpClient == null) {
            synchronized (HttpUtils.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .cookieJar(CookieShareManager.getInstance()).connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS).build();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * Same lazy pattern and timeouts as getInstance, but without a cookie jar, so responses here
     * never change shared cookie state.
     */
    private static OkHttpClient getInstanceNoCookie() {
        if (okHttpNoCookieClient == null) {
            synchronized (HttpUtils.class) {
                if (okHttpNoCookieClient == null) {
                    okHttpNoCookieClient = new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                }
            }
        }
        return okHttpNoCookieClient;
    }

    /**
     * 获取主页信息
     *
     * @param ctoken
     * @param requestCallback
     */
    public static void getForyouList(String key, int length, String ctoken, DefaultRequestCallback requestCallback) {
        // The login state is read once and decides both the header helper and which client sends
        // the request, so the two always agree for a single call.
        boolean login = LoginUtils.getInstance().isLogin();
        String url = MMKVUtils.getString("v2mate_debug_outside_key", "https://") + "m.youtube.com/?pbj=1"
                + (TextUtils.isEmpty(ctoken) ? "" : "&ctoken=" + ctoken);
        Request.Builder builder = new Request.Builder().get().url(url);
        // Both header helpers currently return the builder unchanged, so the logged-in and
        // anonymous requests differ only in the client chosen below; each carries the tag
        // "foryou", which lets code holding the request or call identify it.
        Request request = login ? setYoutubeRequestHeader(builder).tag("foryou").build()
                : setYoutubeRequestHeaderNoLogin(builder).tag("foryou").build();

        // Only this branch sends through the cookie-jar client, so cookies set by the feed are
        // kept only for logged-in users.
        if (login) {
            getInstance().newCall(request).enqueue(requestCallback);
        } else {
            getInstanceNoCookie().newCall(request).enqueue(requestCallback);
        }
    }


    /**
     * 获取当前版本名
     *
     * @param context
     * @return
     */
    public static String getVersion(Context context) {
        // Looks up this app's own package, so the lookup normally succeeds; if anything throws,
        // the empty string is returned and becomes the appver field in createSign.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static void getUpdateData(String lang, String appcode, DefaultRequestCallback requestCallback) {
        // Returns without sending anything, so the callback is never invoked in this case and
        // callers must not wait on it.
        if (Tools.isGoogleVersion()) {
            return;
        }

        // The path is appended with no separator, so any base URL stored under
        // "v2mate_debug_server_key" must end with "/" just as the default does.
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") + "cms/app/upgrade";

        // The body here is just the common signed parameter set built by getCommonPostParameters.
        FormBody formBody = getCommonPostParameters().build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 获取配置信息
     *
     * @param requestCallback
     */
    public static void getOnlineConfig(DefaultRequestCallback requestCallback) {
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") + "cms/key/mget";

        FormBody.Builder formBody = getCommonPostParameters();
        // The server receives one comma-joined field with no spaces, for example
        // "dl_appswitchs,dl_vpnswitchs,…"; adding a key means appending "," and the new name to
        // this chain.
        formBody.add("key_list", new StringBuffer()
                .append("dl_appswitchs")
                .append(",")
                .append("dl_vpnswitchs")
                .append(",")
                .append("dl_seswitchs")
                .append(",")
                .append("dl_main_ytb_switchs")
                .toString());
        Request request = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    // ---------------------Check In---------------------

    /**
     * 获取签到信息
     */
    public static void postCheckInStatus(DefaultRequestCallback requestCallback) {
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/")
                + "coin/checkin/status";
        // Logs the resolved URL, so the effect of any debug override shows up in the log.
        Log.d("dev-check-in-status", "postCheckInStatus:: url = " + url);
        FormBody formBody = getCommonPostParameters().build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 签到
     */
    public static void postCheckIn(String ctype, String seq, DefaultRequestCallback requestCallback) {
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/")
                + "coin/checkin/check";
        Log.d("dev-check-in-check", "postCheckIn:: url = " + url);

        // ctype and seq are appended after the signed parameters, so they are sent alongside the
        // signature but are not part of the map given to HttpUtils.createSign.
        FormBody.Builder formBody = getCommonPostParameters();
        formBody.add("ctype", ctype);
        formBody.add("seq", seq);
        Request request = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    // ---------------------Task---------------------

    /**
     * 上报任务完成
     *
     * @param requestCallback
     */
    public static void postTaskFinish(String taskType, DefaultRequestCallback requestCallback) {
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/")
                + "coin/task/finish";
        Log.d("dev-task-finish", "postTaskFinish:: url = " + url);

        FormBody.Builder formBody = getCommonPostParameters();
        // tasktype tells the server which task is being reported; it is likewise outside the
        // signed map.
        formBody.add("tasktype", taskType);

        Request request = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 获取任务状态
     *
     * @param requestCallback
     */
    public static void postTaskStatus(String taskType, DefaultRequestCallback requestCallback) {
        String url = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/")
                + "coin/task/status";
        Log.d("dev-task-status", "postTaskStatus:: url = " + url);

        FormBody.Builder formBody = getCommonPostParameters();
        formBody.add("tasktype", taskType);

        Request request = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 注册用户，密码取自本地保存的密码
     *
     * @param username
     * @param requestCallback
     */
    public static void getUserReg(String username, DefaultRequestCallback requestCallback) {
        // The password is read from PrivacyPassUtils at call time; a null value is sent as an
        // empty string, so the password field is always present in the form.
        String password = PrivacyPassUtils.getPassword();
        FormBody.Builder formBody = getCommonPostParameters();
        formBody.add("email", username);
        formBody.add("password", password == null ? "" : password);
        Request request = new Request.Builder()
                .url(MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") + "user/auth/reg")
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 注册用户
     *
     * @param username
     * @param password
     * @param requestCallback
     */
    public static void getUserReg(String username, String password, DefaultRequestCallback requestCallback) {
        // Same endpoint and null handling as the one-argument overload, but the caller supplies
        // the password instead of it being read from PrivacyPassUtils.
        FormBody.Builder formBody = getCommonPostParameters();
        formBody.add("email", username);
        formBody.add("password", password == null ? "" : password);
        Request request = new Request.Builder()
                .url(MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") + "user/auth/reg")
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 找回密码
     *
     * @param username
     * @param requestCallback
     */
    public static void getUserFindPwd(String username, DefaultRequestCallback requestCallback) {
        // Only the email is added, so the request carries no password.
        FormBody.Builder formBody = getCommonPostParameters();
        formBody.add("email", username);
        Request request = new Request.Builder()
                .url(MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") + "user/auth/findpwd")
                .post(formBody.build())
                .build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 金币转换
     *
     * @param number 金币数量
     */
    public static void getWalletCoinConvertUrl(String number, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        // The coin amount is passed through as the caller's string, with no parsing or range check
        // here.
        requestBody.add("coinNum", number);
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "wallet/wallet/convert";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 提现
     *
     * @param price 提现金额
     */
    public static void getWalletCashConvertUrl(String price, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        // Concatenating with "" keeps a String as is, but a null price becomes the text "null"
        // instead of failing.
        requestBody.add("cashNum", "" + price);
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "wallet/wallet/cashout";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取提现信息
     */
    public static void getWalletCashInfoUrl(DefaultRequestCallback requestCallback) {
        // The body carries only the common signed parameters; the server's answer alone decides
        // what comes back.
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "wallet/wallet/drawinginfo";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取提现信息
     */
    public static void getWalletCoinInfoUrl(DefaultRequestCallback requestCallback) {
        // Posts the same body to the same drawinginfo path as getWalletCashInfoUrl.
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "wallet/wallet/drawinginfo";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 获取提现结果
     */
    public static void getWalletRuseltInfoUrl(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "wallet/wallet/result";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取金币历史记录
     */
    public static void getWalletCoinHistoryInfoUrl(int pageNo, int pageSize, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        // Paging values are sent as decimal strings, for example pageNo 2 and pageSize 20 become
        // "2" and "20"; no bounds are checked here.
        requestBody.add("pageno", "" + pageNo);
        requestBody.add("pagesize", "" + pageSize);
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "coin/act/record";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取奖励列表
     */
    public static void getRewardList(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "act/cash/getrewardlist";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 获取好友列表
     */
    public static void getFriendList(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "act/cash/getfriendlist";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取现金数据
     */
    public static void getMoneyData(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "act/cash/newandget";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取奖励信息
     */
    public static void getRewardInfor(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "reward/reward/main";

        // Logs the reward URL through ALog, while other methods here use Log or MLogUtil.
        ALog.d("200902r-BaseHttp-getRewardInfor-url->" + cashWithdrawaUrl);
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取排行
     */
    public static void getRank(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "act/cash/getrank";
        Request request = new Request.Builder().post(formBody).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 上报用户token，isRefresh 为 true 时上报 refresh token，否则上报 id token
     */
    public static void reportUserToken(String token, boolean isRefresh, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        String type;
        // isRefresh picks a matching pair: grant_type "refresh_token" with cookie name
        // REFRESH_TOKEN, or "auth_code" with ID_TOKEN.
        if (isRefresh) {
            requestBody.add("grant_type", "refresh_token");
            type = "REFRESH_TOKEN";
        } else {
            requestBody.add("grant_type", "auth_code");
            type = "ID_TOKEN";
        }
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "user/user/token";
        // The token travels only in the Cookie header, for example "REFRESH_TOKEN=t1" for token
        // "t1". setCommonHeaders is not applied, so no ACCESS_TOKEN cookie is added, and the
        // no-cookie client adds no other cookies.
        Request request = new Request.Builder().post(formBody).addHeader("Cookie", type + "=" + token).url(cashWithdrawaUrl).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 获取VPN任务时长
     */
    public static void getVpnTastTime(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "vpn/task/index";
        Request.Builder requestBuild = new Request.Builder().post(formBody).url(cashWithdrawaUrl);
        // setCommonHeaders adds the ACCESS_TOKEN cookie when a token is stored, so this request is
        // sent as the signed-in user if there is one and anonymously otherwise.
        Request request = setCommonHeaders(requestBuild).build();
        MLogUtil.d("mtest", "getVpnTastTime  enqueue call");
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 上报VPN任务完成
     */
    public static void reportTastTime(String type, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        requestBody.add("tasktype", type);
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "vpn/task/finish";
        Request.Builder requestBuild = new Request.Builder().post(formBody).url(cashWithdrawaUrl);
        // Same signed body plus tasktype and the optional access-token cookie as getVpnTastTime,
        // but sent to the finish path.
        Request request = setCommonHeaders(requestBuild).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }


    /**
     * 上报分享好友激活
     */
    public static void reportCommonActivefriend(String shareId, DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        requestBody.add("share_id", shareId);
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "act/common/activefriend";
        Request.Builder requestBuild = new Request.Builder().post(formBody).url(cashWithdrawaUrl);
        // The share_id field and the optional access-token cookie are added to the common signed
        // body before sending.
        Request request = setCommonHeaders(requestBuild).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * 获取VPN信息
     */
    public static void getVpnInfo(DefaultRequestCallback requestCallback) {
        ALog.d("VPN", "requestVpnInfo getVpnInfo ");
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "vpn/info/get";
        Request.Builder requestBuild = new Request.Builder().post(formBody).url(cashWithdrawaUrl);
        ALog.d("VPN", "requestVpnInfo getVpnInfo url " + cashWithdrawaUrl);
        // The URL is logged before the access-token header is added, so the log shows the URL but
        // not the cookie.
        Request request = setCommonHeaders(requestBuild).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);

    }

    /**
     * 获取VPN剩余时长
     */
    public static void getVpnremainTime(DefaultRequestCallback requestCallback) {
        FormBody.Builder requestBody = getCommonPostParameters();
        FormBody formBody = requestBody.build();
        String cashWithdrawaUrl = MMKVUtils.getString("v2mate_debug_server_key", "https://api.app.example/") +
                "vpn/info/getremainseconds";
        ALog.d("vpn", "vpn:response url:" + cashWithdrawaUrl);
        Request.Builder requestBuild = new Request.Builder().post(formBody).url(cashWithdrawaUrl);
        // Built exactly like getVpnInfo but sent to the remaining-seconds path.
        Request request = setCommonHeaders(requestBuild).build();
        getInstanceNoCookie().newCall(request).enqueue(requestCallback);
    }

    /**
     * Adds the user's access token as a cookie to a builder and returns that same builder so calls
     * can be chained; the VPN and friend-activation requests pass their builders through it.
     */
    public static Request.Builder setCommonHeaders(Request.Builder builder) {
        // A null builder yields null, and the callers in this file call build() on the result
        // right away.
        if (builder == null)
            return null;
        UserTokenBean userTokenBean = LoginUtils.getInstance().getUserTokenBean();
        MLogUtil.d("mtest", "setCommonHeaders  userTokenBean: " + (userTokenBean != null));
        // The cookie is added only when a token bean exists and its access token is non-empty;
        // otherwise the request goes out with no Cookie header. addHeader appends, so running this
        // twice on one builder gives two Cookie headers.
        if (userTokenBean != null && !TextUtils.isEmpty(userTokenBean.getAccess_token())) {
            builder.addHeader("Cookie", "ACCESS_TOKEN=" + userTokenBean.getAccess_token());
        }
        return builder;
    }


    /**
     * Returns the builder as is, so the logged-in feed request gets no extra headers.
     */
    static Request.Builder setYoutubeRequestHeader(Request.Builder builder) {
        return builder;
    }

    /**
     * Also returns the builder unchanged, making both feed branches identical apart from the
     * client.
     */
    static Request.Builder setYoutubeRequestHeaderNoLogin(Request.Builder builder) {
        return builder;
    }

    /**
     * 公共请求参数（含签名）
     */
    public static FormBody.Builder getCommonPostParameters() {
        // createSign runs on every call, so each request gets a fresh nonce and timestamp. The
        // returned builder is new each time, so callers can add their own fields without affecting
        // other requests.
        Map<String, String> params = createSign();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        // HashMap iteration order is unspecified, so the order of fields in the encoded body is
        // not fixed between runs.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBodyBuilder.add(entry.getKey(), entry.getValue());
        }

        return formBodyBuilder;
    }

    /**
     * Collects the fixed request fields, computes the signature over them with
     * HttpUtils.createSign using the user id, then adds sign, lang and timezone. It returns a raw
     * Map, which getCommonPostParameters treats as a map from strings to strings.
     */
    private static Map createSign() {
        String lang = LanguageUtil.getJustLanguage(YtbApplication.getContext());

        Map<String, String> dicdate = new HashMap<>();
        // The same user id is sent as mid and passed to HttpUtils.createSign as its second
        // argument.
        String userId = StatUtils.getUserId(BaseApp.getApp());

        dicdate.put("device", "1");
        dicdate.put("appver", getVersion(YtbApplication.getContext()));
        dicdate.put("format", "JSON");
        dicdate.put("sign_method", "SHA256");
        dicdate.put("sign_version", "1.0.0");
        // The nonce is the current millis followed by a random int from 0 to 9999 with no padding,
        // for example millis 123456 and random 42 give "12345642", so its length varies.
        dicdate.put("signnonce", System.currentTimeMillis() + "" + (int) (Math.random() * 10000));
        // The timestamp comes from TimeUtils.parseTimeStandardZone and is set for each request
        // alongside the nonce.
        dicdate.put("timestamp", TimeUtils.parseTimeStandardZone());
        dicdate.put("version", "20200316");
        dicdate.put("mid", userId);
        String channel = DeviceUtil.getChannel(YtbApplication.getContext(), false);
        dicdate.put("channel", channel);
        // lang 和 timezone 在签名之后加入，不参与签名
        String sign = HttpUtils.createSign(dicdate, userId);
        // The signature is added only after it has been computed, so it is never part of its own
        // input.
        dicdate.put("sign", sign);
        dicdate.put("lang", lang);
        // Sends the device's default time zone ID, such as "UTC".
        dicdate.put("timezone", TimeZone.getDefault().getID());

        return dicdate;
    }

}
