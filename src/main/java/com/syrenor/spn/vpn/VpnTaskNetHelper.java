/*
 * Sends two requests through the VPNAgencyInf taken from SlaveBridge: one fetches task time, the
 * other reports a finished task. Each call shows the optional progress bar, checks the network,
 * then sends the result to one of two listeners, chosen by request code 0 or 1 and run on the UI
 * thread. The stored activity is shared by both calls and is overwritten by whichever ran last.
 * Listeners must be set before results arrive, or results are dropped.
 */
package com.syrenor.spn.vpn;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.syrenor.spn.vpn.bean.VPNTaskTimeBean;
import com.syrenor.videoplayer.utils.NetworkUtils;
import com.common.unit.VPNAgencyInf;
import com.common.unit.net.ErrorEnum;
import com.common.unit.net.SelfDefaultRequestCallback;
import com.common.unit.thread.LibTaskController;
import com.common.unit.util.MLogUtil;
import com.common.unit.util.MaterialBaseHelper;

public class VpnTaskNetHelper {


    /**
     * Used only to reach runOnUiThread. A null value makes both result-delivery methods do
     * nothing.
     */
    private Activity activity;
    /**
     * Request code 0 sends results to onGetVpnTastTimekInf.
     */
    private final int getVpnTastTimeCode = 0;
    private OnGetVpnTastTimekInf onGetVpnTastTimekInf;

    /**
     * Returns with no callback when activity, the bridge manager or the agency is null. With no
     * network it reports ErrorEnum.NET. A response is dropped if checkLife rejects the activity.
     * An empty message is only logged, with no callback. A parse exception reports PARSE, a null
     * bean reports EMPTY, and otherwise the bean goes to onSuccess.
     */
    public void getVpnTastTime(Activity activity, final ProgressBar progressBar) {
        if (activity == null) {
            return;
        }
        this.activity = activity;

        //先判断网络异常
        if (!NetworkUtils.isNetworkConnected(activity)) {
            returnErrorDataToView( getVpnTastTimeCode, ErrorEnum.NET.getId(), "网络异常");
            return;
        }

        final Activity finalActivity = activity;
        //先判断VPNAgencyInf是不是获取的到
        if (com.common.unit.SlaveBridge.getInstance().getBridgeManagerImpl() == null) return;
        VPNAgencyInf vpnAgencyImpl = com.common.unit.SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp();
        if (vpnAgencyImpl == null) return;

        // The bar is shown only after every early return, so those paths never leave it visible.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        vpnAgencyImpl.getVpnTastTime(new SelfDefaultRequestCallback() {
            @Override
            public void onResponse(String message) {

                // If the activity is no longer alive, the bar is not hidden and no listener is
                // called.
                if (!MaterialBaseHelper.checkLife(finalActivity)) return;
                dismissProgressBar(progressBar,  false);

                if(TextUtils.isEmpty(message)) {
                    MLogUtil.e("mtest", "返回数据为空");
                    return;
                }

                //开始解析
                VPNTaskTimeBean taskTimeBean = null;
                try{
                    taskTimeBean = JSON.parseObject(message, VPNTaskTimeBean.class);
                }catch (Exception e) {
                    e.printStackTrace();
                    returnErrorDataToView( getVpnTastTimeCode, ErrorEnum.PARSE.getId(), "数据返回异常，解析失败");
                    return;
                }

                if (taskTimeBean != null) {
                    returnDataToView(taskTimeBean, getVpnTastTimeCode);
                } else {
                    returnErrorDataToView( getVpnTastTimeCode, ErrorEnum.EMPTY.getId(), "数据返回空");
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // Unlike onResponse, this path skips the checkLife test and relies on
                // returnErrorDataToView's null-activity check.
                dismissProgressBar(progressBar,  false);
                returnErrorDataToView( getVpnTastTimeCode, errCode, errMsg);
            }
        });
    }


    /**
     * Code 1 must match the literal 1 tested in returnDataToView.
     */
    private final int reportGetTimerCode = 1;
    private OnReportVpnTastkInf onReportVpnTastkInf;

    /**
     * Follows the same flow as getVpnTastTime, with two differences. An empty tasktype reports
     * PARAMETER. A missing agency reports PARAMETER too, though a missing bridge manager still
     * returns silently. The response body is ignored, and success is reported with a null payload.
     */
    public void reportTastTime(Activity activity, final ProgressBar progressBar, final String tasktype) {
        if (activity == null) {
            return;
        }
        this.activity = activity;

        if (!NetworkUtils.isNetworkConnected(activity)) {
            returnErrorDataToView( reportGetTimerCode, ErrorEnum.NET.getId(), "网络异常");
            return;
        }

        if (TextUtils.isEmpty(tasktype)) {
            returnErrorDataToView(reportGetTimerCode, ErrorEnum.PARAMETER.getId(), "异常 tasktype is null");
            return;
        }

        final Activity finalActivity = activity;
        //先判断VPNAgencyInf是不是获取的到
        if (com.common.unit.SlaveBridge.getInstance().getBridgeManagerImpl() == null) return;
        VPNAgencyInf vpnAgencyImpl = com.common.unit.SlaveBridge.getInstance().getBridgeManagerImpl().getVPNAgencyImp();
        if (vpnAgencyImpl == null){
            returnErrorDataToView(reportGetTimerCode, ErrorEnum.PARAMETER.getId(), "异常 vpnAgencyImpl is null");
            return;
        }

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        vpnAgencyImpl.reportVpnTastTime(tasktype, new SelfDefaultRequestCallback() {
            @Override
            public void onResponse(String message) {

                if (!MaterialBaseHelper.checkLife(finalActivity)) return;
                dismissProgressBar(progressBar,  false);

                // A null object cannot match the bean check, so routing falls to request code 1
                // and calls onSuccess().
                returnDataToView(null, reportGetTimerCode);

            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                dismissProgressBar(progressBar,  false);
                returnErrorDataToView( reportGetTimerCode, errCode, errMsg);
            }
        });
    }

    /**
     * Chooses the listener from requestCode. Codes other than 0 and 1 are dropped, as are results
     * for a listener that is not set.
     */
    private void returnErrorDataToView(final int requestCode, final int code, final String errMsg) {

        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == getVpnTastTimeCode) {
                    if (onGetVpnTastTimekInf != null) {
                        onGetVpnTastTimekInf.onFailure(code, errMsg);
                    }
                } else if (requestCode == reportGetTimerCode) {
                    if (onReportVpnTastkInf != null) {
                        onReportVpnTastkInf.onFailure(code, errMsg);
                    }
                }
            }
        });
    }

    /**
     * The VPNTaskTimeBean test comes first, so a bean always reaches the time listener whatever
     * code is passed. A null obj reaches a listener only with code 1.
     */
    private void returnDataToView(final Object obj, final int code) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (obj instanceof VPNTaskTimeBean) {
                    if (onGetVpnTastTimekInf != null) {
                        onGetVpnTastTimekInf.onSuccess((VPNTaskTimeBean) obj);
                    }
                } else if (1 == code) {
                    if (onReportVpnTastkInf != null) {
                        onReportVpnTastkInf.onSuccess();
                    }
                }
            }
        });
    }

    /**
     * When useDelay is true the bar is hidden at once on the calling thread; when false the hide
     * is posted through LibTaskController. Every call here passes false.
     */
    private void dismissProgressBar(final ProgressBar progressBar, final boolean useDelay) {
        if (useDelay) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            LibTaskController.post(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    private Activity getActivity() {
        return activity;
    }

    public void setOnGetVpnTastTimekInf(OnGetVpnTastTimekInf onGetVpnTastTimekInf) {
        this.onGetVpnTastTimekInf = onGetVpnTastTimekInf;
    }

    public void setOnReportVpnTastkInf(OnReportVpnTastkInf onReportVpnTastkInf) {
        this.onReportVpnTastkInf = onReportVpnTastkInf;
    }

    /**
     * Both methods run on the activity's UI thread.
     */
    public interface OnGetVpnTastTimekInf {
        void onSuccess(VPNTaskTimeBean vpnTaskTimeBean);
        void onFailure(int code, String errMsg);
    }

    /**
     * Both methods run on the activity's UI thread. onSuccess carries no data because the report
     * response is not parsed.
     */
    public interface OnReportVpnTastkInf {
        void onSuccess();
        void onFailure(int code, String errMsg);
    }
}
