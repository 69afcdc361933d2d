/*
 * Gates android.util.Log output behind the static flag mark, which setDebugable derives from
 * Tools.isApkDebugable, with notDebug kept as its inverse. Each i, e, d and w overload writes only
 * while mark is true. Until setDebugable runs, mark keeps its default false, so every wrapped call
 * is silent. One-argument overloads log under the fixed tag wjw02, and two-argument ones use the
 * caller's tag.
 */
package com.common.unit;

import android.util.Log;

public class ALog {

    public static boolean infoEnabled;


    public static boolean mark;
    public static boolean notDebug;



    /**
     * Must run before any output is expected. The direct Log.i call below prints the flag even
     * when mark is false, while the ALog calls after it are themselves gated.
     */
    public static void setDebugable() {
        mark = Tools.isApkDebugable();
        notDebug = !mark;
        Log.i("wjw02", "ALog--mark-->" + mark);
        ALog.i("wjw02","TemplateScaleMoveFragment-setData->-XXXXX->333333" + "-XXXXX->444444");
        ALog.i("wjw02", !mark ? "" : "XXXX-XXXx-xxxx->555555");
        ALog.i("wjw02","TemplateScaleMoveFragment-setData->-XXXXX->333333" + "-XXXXX->444444");
        ALog.i("wjw02", !mark ? "" : "XXXX-XXXx-xxxx->555555");
        ALog.i("wjw02", !mark ? "" : "XXXX-XXXx-xxxx->555555");
        ALog.i(!notDebug ? "200717s-VideoDetailsActiv-setListHeadData-xxxxx->xxxxx" : "");

    }



    public static void i(String msg) {
        if (mark)
            Log.i("wjw02", msg);
    }

    public static void e(String msg) {
        if (mark)
            Log.e("wjw02", msg);
    }

    public static void d(String msg) {
        if (mark)
            Log.d("wjw02", msg);
    }

    public static void w(String msg) {
        if (mark)
            Log.w("wjw02", msg);
    }

    public static void i(String tag, String msg) {
        if (mark)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (mark)
            Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (mark)
            Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (mark)
            Log.w(tag, msg);
    }

}
