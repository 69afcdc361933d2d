package com.common.unit;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.download.ytb.utils.DeviceUtil;

public class Tools {

    /** A download starts only with at least this much free external storage. */
    static final long MIN_FREE_BYTES_TO_DOWNLOAD = 100L * 1024 * 1024;

    /** The application, for the helpers that take no Context. */
    private static Application app() {
        return ActivityThread.currentApplication();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The Google Play build: its channel (cid in the assets file conf, read by DeviceUtil) is "gp",
     * the value its share links carry as cl=gp. Every build has the package com.download.ytbgp.
     */
    public static boolean isGoogleVersion() {
        Application app = app();
        return app != null && "gp".equals(DeviceUtil.getChannel(app, false));
    }

    /**
     * A filled rectangle in argb with corners of radiusPx pixels.
     */
    public static Drawable getCornerDrawable(int argb, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(argb);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * Loads a drawable resource, vector drawables included.
     */
    public static Drawable getDrawableBgCompat(Context context, int res) {
        return AppCompatResources.getDrawable(context, res);
    }

    /**
     * The authority of the app's FileProvider (declared in the manifest).
     */
    public static String getFileProviderId() {
        return app().getPackageName() + ".fileprovider";
    }

    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Whether the display has a cutout; needs the activity's window to be attached.
     */
    public static boolean hasNotchInScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static boolean isApkDebugable() {
        Application app = app();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the external storage has at least {@link #MIN_FREE_BYTES_TO_DOWNLOAD} free.
     */
    public static boolean isEnoughSpaceToDownload() {
        return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES_TO_DOWNLOAD;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Marks the developers' own test phone (its notifications get a prefix); no such device is
     * known to this build, so it is always false.
     */
    public static boolean isMyPhone() {
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Decodes an image file; null when it is missing or not an image.
     */
    public static Bitmap getBitmapFrom_sd(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
