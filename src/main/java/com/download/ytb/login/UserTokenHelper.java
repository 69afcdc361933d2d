/*
 * Sends a user token to the backend through BaseHttp and turns the reply into a UserTokenBean for
 * one registered listener. reportUserToken checks context and network, shows an optional progress
 * bar, and on a parsed reply stores the access token in MMKV before calling onSuccess. Network,
 * parse and HTTP errors go to onFailure with an ErrorEnum id or the server's code. saveToken
 * persists the token fields to the user_token SharedPreferences file, and jWTGenerate builds the
 * signed JWT that a non-refresh report sends. The listener must be set before reportUserToken for
 * results to arrive.
 */
package com.download.ytb.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.syrenor.spn.account.UserBean;
import com.syrenor.videoplayer.utils.NetworkUtils;
import com.common.unit.net.ErrorEnum;
import com.common.unit.net.SelfDefaultRequestCallback;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.MLogUtil;
import com.download.ytb.login.bean.UserTokenBean;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.start.YtbApplication;
import com.download.ytb.utils.MD5Util;

import java.nio.charset.StandardCharsets;

import us.zaltemex.common.utils.MMKVUtils;

public class UserTokenHelper{



    /**
     * A null context returns silently and calls no listener; with no connection onFailure receives
     * the NET id. progressBar may be null.
     */
    public void reportUserToken(Context context, ProgressBar progressBar, String token, boolean isRefresh) {

        if (context == null) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(YtbApplication.getContext())) {
            returnErrorDataToView(0,ErrorEnum.NET.getId(),"网络异常");
            return;
        }

        if (progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        BaseHttp.reportUserToken(token,isRefresh, new SelfDefaultRequestCallback() {
            @Override
            public void onResponse(String jsonStr) {

                dismissProgressBar(progressBar, false);

                // An empty body only logs; neither listener method is called.
                if (TextUtils.isEmpty(jsonStr)) {
                    MLogUtil.e("mtest", "返回数据为空");
                    return;
                }

                UserTokenBean data = null;
                // A null parse result throws on getAccess_token and is reported as a PARSE
                // failure, the same as malformed JSON.
                try {
                    data = JSON.parseObject(jsonStr, UserTokenBean.class);
                    MMKVUtils.putString("mmkv_key_user_access_token", data.getAccess_token());
                }catch (Exception e){
                    e.printStackTrace();
                    returnErrorDataToView(0,ErrorEnum.PARSE.getId(),"数据返回异常，解析失败");
                    return;
                }
                if (data!=null) {
                    returnDataToView(data,null);
                }else{
                    returnErrorDataToView(0,ErrorEnum.EMPTY.getId(),"数据返回空");
                }
            }

            @Override
            public void onFailure(int code,String msg) {
                dismissProgressBar(progressBar, false);
                returnErrorDataToView(0,code,msg);
            }
        });

    }

    /**
     * Only type 0 reaches the listener; every caller here passes 0.
     */
    private void returnErrorDataToView(int type,int code,String msg) {

        if (type == 0) {
            if (onReportUserTokenkInf != null) {
                onReportUserTokenkInf.onFailure(code,msg);
            }
        }
    }

    /**
     * Only a UserTokenBean is forwarded; any other value is dropped.
     */
    private void returnDataToView(Object data,Object obj) {

        if (data instanceof UserTokenBean) {

            if (onReportUserTokenkInf != null) {
                onReportUserTokenkInf.onSuccess((UserTokenBean) data);
            }
        }
    }

    private final int reportUserTokenCode = 0;

    /**
     * With isFromThread false the hide is posted through LibTaskController instead of running
     * inline; the callers here pass false.
     */
    private void dismissProgressBar(ProgressBar progressBar, boolean isFromThread) {
        if (isFromThread) {
            if (progressBar!=null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {

            LibTaskController.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar!=null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Single listener; setOnReportUserTokenkInf replaces it, and while it is null results are
     * dropped.
     */
    private OnReportUserTokenkInf onReportUserTokenkInf;

    public interface OnReportUserTokenkInf {
        void onSuccess(UserTokenBean data);
        void onFailure(int code,String msg);
    }


    public void setOnReportUserTokenkInf(OnReportUserTokenkInf onGetThePreGenrationInf) {

        this.onReportUserTokenkInf = onGetThePreGenrationInf;
    }


    /**
     * Serialized by fastjson into the JWT header JSON.
     */
    public class JWTHeader {
        public String alg;
        public String typ;
    }

    /**
     * Serialized by fastjson into the JWT payload JSON; exp is in seconds since the epoch.
     */
    public class JWTPayload {

        public String email;
        public String aud;
        public String sub;
        public String name;
        public String picture;
        public long exp;
    }
    private final String CACHE_NAME_USER_TOKEN = "user_token";
    private final String CACHE_KEY_ACCESS_TOKEN = "access_token";

    private final String CACHE_KEY_REFRESH_TOKEN = "refresh_token";
    private final String CACHE_KEY_EXPIRES_TOKEN = "expires_token";

    /**
     * Writes only non-empty tokens and a positive expiry, so fields missing from the reply keep
     * their earlier stored values. apply() commits asynchronously.
     */
    public void saveToken(Context context, UserTokenBean data) {


        if (data == null) {
            return;
        }

        if (context == null) return;

        SharedPreferences preferences = context.getSharedPreferences(CACHE_NAME_USER_TOKEN,
                Context.MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        String access_token =data.getAccess_token();
        String refresh_token =data.getRefresh_token();
        long expires_in =data.expires_in;

        if (!TextUtils.isEmpty(access_token)) {
            editor.putString(CACHE_KEY_ACCESS_TOKEN, access_token);
        }
        if (!TextUtils.isEmpty(refresh_token)) {
            editor.putString(CACHE_KEY_REFRESH_TOKEN, refresh_token);
        }
        if (expires_in > 0) {
            editor.putLong(CACHE_KEY_EXPIRES_TOKEN, expires_in);
        }
        editor.apply();

    }
    /**
     * Builds header.payload.signature: each JSON part is Base64 URL-safe encoded without line
     * wraps, with padding kept, then the two are joined by a dot, and the HMAC-SHA256 signature of
     * that string is encoded the same way. Any exception, including a null bean, returns an empty
     * string.
     */
    public String jWTGenerate(UserBean bean) {

       try {

           JWTHeader header = new JWTHeader();
           header.alg = "HS256";
           header.typ = "JWT";

           JWTPayload payload = new JWTPayload();
           payload.email = bean.getEmail();
           payload.aud = "<GOOGLE_CLIENT_ID>";
           payload.sub = "<GOOGLE_SUBJECT_ID>";
           // Expires 24 hours later: at 1,000 s now, exp is 1,000 + 86,400 = 87,400.
           payload.exp = System.currentTimeMillis() / 1000 + 24 * 60 * 60;
           payload.name = bean.getDisplayName();
           payload.picture = bean.getPhotoUrl();

           String headerStr = JSON.toJSONString(header);
           String payloadStr = JSON.toJSONString(payload);

           String headerBase64 =  Base64.encodeToString(headerStr.getBytes(StandardCharsets.UTF_8),Base64.URL_SAFE | Base64.NO_WRAP);
           String payloadBase64 =  Base64.encodeToString(payloadStr.getBytes(StandardCharsets.UTF_8),Base64.URL_SAFE | Base64.NO_WRAP);

           String headAndPayLoad = String.format("%s.%s", headerBase64, payloadBase64);


           byte[] signBytes = MD5Util.hmacSHA256Signature("<HMAC_SECRET_KEY>", headAndPayLoad);

           String signBase64 =  Base64.encodeToString(signBytes,Base64.URL_SAFE | Base64.NO_WRAP);

           return String.format("%s.%s", headAndPayLoad, signBase64);
       }catch (Exception e){
           e.printStackTrace();
           return "";
       }

    }


}
