package com.syrenor.base.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Asks for runtime permissions and answers each waiting action once the activity reports the
 * result through notifyPermissionsChange.
 */
public class PermissionsManager {

    private static final PermissionsManager INSTANCE = new PermissionsManager();
    private static final int REQUEST_CODE = 1;

    private final List<Pending> pending = new ArrayList<>();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /** Answers at once when every permission is held; else asks for the missing ones. */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.add(new Pending(missing, action));
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** Hands a permission result to the waiting actions; each is answered once all of its are known. */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            boolean done = false;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (!p.permissions.remove(permissions[i])) {
                    continue;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    p.action.onDenied(permissions[i]);
                    done = true;
                    break;
                }
            }
            if (!done && p.permissions.isEmpty()) {
                p.action.onGranted();
                done = true;
            }
            if (done) {
                it.remove();
            }
        }
    }

    private static class Pending {
        final List<String> permissions;
        final PermissionsResultAction action;

        Pending(List<String> permissions, PermissionsResultAction action) {
            this.permissions = new ArrayList<>(permissions);
            this.action = action;
        }
    }
}
