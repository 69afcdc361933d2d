/*
 * Abstract application base that exposes itself and a Context through static getters. It stores a
 * session id from SystemUtils.getUUID and the process name when it is created, then runs a
 * synchronous and an asynchronous per-process setup that subclasses implement.
 */
package us.zaltemex.common.app;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import us.zaltemex.common.utils.ProcessUtils;
import us.zaltemex.common.utils.SystemUtils;
import us.zaltemex.common.utils.ThreadPool;

public abstract class BaseApp extends MultiDexApplication {

    public static boolean sIsOnBackground = false;
    protected static volatile BaseApp instance;
    protected static String processName;
    protected volatile Context context;

    protected static String sessionId;//每次应用启动分配一个sessionId

    @Override
    public void onCreate() {
        super.onCreate();
        instance = getThis();
        sessionId = SystemUtils.getUUID();
        processName = ProcessUtils.getProcessName(this);
        // The synchronous step finishes before the asynchronous one is submitted; both receive the
        // process name so subclasses can set up each process differently.
        syncInitByProcess(processName);
        ThreadPool.serialExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any Exception from the asynchronous step is caught and printed, so it does
                    // not escape the Runnable.
                    asyncInitByProcess(processName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public BaseApp getThis() {
        return this;
    }


    protected abstract void syncInitByProcess(String process);

    protected abstract void asyncInitByProcess(String process);

    @Override
    public void attachBaseContext(Context base) {
        // Android calls attachBaseContext before onCreate, so instance and context are set early;
        // getContext returns this base until setLanguageContext replaces it.
        super.attachBaseContext(base);
        instance = getThis();
        context = base;
    }

    public void setLanguageContext(Context base) {
        // A null argument is ignored and the previous context is kept.
        if (base == null) {
            return;
        }
        context = base;
    }

    public static Context getContext() {
        return getApp().context;
    }

    public static BaseApp getApp() {
        return instance;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
