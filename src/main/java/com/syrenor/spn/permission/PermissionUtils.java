/*
 * A singleton that checks groups of permissions and reports through a PermissionResult. check
 * reports granted at once when every permission is already held, and reports denied for a
 * non-Activity context. Otherwise it registers an observer with ActivityObservable and starts the
 * system request. When a result with its own request code arrives, the observer removes itself and
 * reports.
 */
package com.syrenor.spn.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrenor.spn.activity.ActivityObservable;
import com.sysatro.observer.Observer;

import kotlin.Unit;

/**
 * Asks for the storage and calendar permissions and tells the caller the outcome. Results of a
 * request arrive through {@link ActivityObservable}, so the asking activity must pass them on
 * (TxActivity does).
 */
public class PermissionUtils {

    /**
     * check calls at most one of these per request. If no result ever arrives for the code,
     * neither is called.
     */
    public interface PermissionResult {
        void onGranted();

        void onDenied();
    }

    /**
     * The distinct codes let each observer pick its own result out of all the results
     * ActivityObservable passes on.
     */
    private static final int REQUEST_STORAGE = 3001;
    private static final int REQUEST_CALENDAR = 3002;

    private static final PermissionUtils INSTANCE = new PermissionUtils();

    public static PermissionUtils getInstance() {
        return INSTANCE;
    }

    /** From Android 11 on, app-specific and media storage need no permission. */
    public void checkExternalStoragePermission(Context context, PermissionResult result) {
        // On API level 30 and later, no request is made and granted is reported at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.onGranted();
            return;
        }
        check(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE, result);
    }

    /** The same; reason tells what the permission is for. */
    public void checkExternalStoragePermission(Context context, PermissionResult result, String reason) {
        checkExternalStoragePermission(context, result);
    }

    public void checkCalendarPermission(Context context, PermissionResult result) {
        check(context, new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR, result);
    }

    private void check(Context context, String[] permissions, int requestCode, PermissionResult result) {
        if (allGranted(context, permissions)) {
            result.onGranted();
            return;
        }
        if (!(context instanceof Activity)) {
            result.onDenied();
            return;
        }
        // A one-slot array lets the lambda reach its own observer, which does not exist yet when
        // the lambda is created.
        final Observer<?, ?>[] registered = new Observer<?, ?>[1];
        Observer<ActivityObservable.RequestPermissionsResult, Unit> observer = new Observer<>(
                ActivityObservable.RequestPermissionsResult.class, (flow, res) -> {
            // A result for another code leaves this observer registered and waiting.
            if (res.getRequestCode() != requestCode) {
                return Unit.INSTANCE;
            }
            // The observer unregisters before reporting, so a later result with the same code is
            // not handled again.
            ActivityObservable.INSTANCE.removePermissionsObserver((Observer<ActivityObservable.RequestPermissionsResult, ?>) registered[0]);
            // An empty grant array counts as denied. Otherwise every entry must be granted, so
            // {GRANTED, DENIED} gives denied.
            boolean granted = res.getGrantResults().length > 0;
            for (int r : res.getGrantResults()) {
                granted &= r == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                result.onGranted();
            } else {
                result.onDenied();
            }
            return Unit.INSTANCE;
        });
        // The slot is filled before the observer is registered, so it is set whenever the lambda
        // runs.
        registered[0] = observer;
        ActivityObservable.INSTANCE.addPermissionsObserver(observer);
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    private static boolean allGranted(Context context, String[] permissions) {
        // The loop stops at the first permission not granted.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
