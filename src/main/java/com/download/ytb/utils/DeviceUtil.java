/*
 * Builds device identifiers and reads the install channel from the app's assets. getM2 joins
 * getDeviceId1 (IMEI, else Wi-Fi MAC, else "default"), the Android ID and the serial number, then
 * hashes the result with MD5Util. If any of these steps throws, getM2 returns "default_mid"
 * instead. getChannel prefers the value cached in SPUtil storage; otherwise it reads key "cid"
 * from a properties asset named "conf", which is loaded once into the shared sProperties and kept
 * for later calls.
 */
package com.download.ytb.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import us.zaltemex.common.utils.SPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class DeviceUtil {
    public static int screen_width = 0;
    public static int screen_height = 0;
    /**
     * volatile so that a Properties object published by one thread under the double-checked lock
     * in getValueFromAssetsConf is seen fully built by other threads.
     */
    private static volatile Properties sProperties;

    private static String sImei  = "";
    private static String sImei2 = "";

    /**
     * 获取M2
     */
    public static String getM2(Context context) {
        String m2 = "default_mid";
        try {
            // The parts are concatenated with no separator before hashing, so each part changes
            // the result.
            m2 = MD5Util.md5LowerCase(getDeviceId1(context) + getAndroidId(context) + getSerialNo());
        } catch (Throwable throwable) {

        }
        return m2;
    }

    public static String getDeviceId1(Context context) {
        String imei1 = null;
        if (context != null) {
            // Fallback order is IMEI, then Wi-Fi MAC, then the literal "default".
            imei1 = getImei(context);
            if (TextUtils.isEmpty(imei1)) {
                imei1 = getWifiMac(context);
            }
        }

        // Also covers a null context, so this method never returns null or an empty string.
        if (TextUtils.isEmpty(imei1)) {
            imei1 = "default";
        }
        return imei1;
    }



    public static String getImei(Context context) {
        return Android28MatchHelper.getImei(context);
    }



    public static String getWifiMac(Context context) {
        String macAddress = null;
        try {
            if (context != null) {
                //此处兼容某些机型为空时异常
                WifiManager wifi = null;
                try {
                    // Its own catch means a failure here only leaves wifi null, so the method
                    // returns null rather than aborting.
                    wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {

                } catch (Error e) {

                }
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        // May still be null, which getDeviceId1 treats like an empty value.
                        macAddress = info.getMacAddress();
                    }
                }
            }
        } catch (Exception e) {

        } catch (Error e) {

        }
        return macAddress;
    }

    public static String getAndroidId(Context context) {
        String android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static String getSerialNo() {
        String serial_no = "";
        try {
            // android.os.SystemProperties is reached by reflection; if the class or method can't
            // be found or called, the catch yields "".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial_no = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception e) {
            serial_no = "";
        }
        return serial_no;
    }

    public static String getChannel(Context context, boolean forceupdate) {
        // 首先本地缓存
        String channel_id = (String) SPUtil.get(context, "channel_id", "");

        // forceupdate skips the cache and always reads the asset.
        if (!TextUtils.isEmpty(channel_id) && !forceupdate) {
            return channel_id;
        }

        channel_id = readChannel(context);

        // A forced read is returned but not cached. readChannel returns "" rather than null for a
        // missing key, so an empty value can be stored, but the isEmpty check above makes the next
        // call read the asset again.
        if (channel_id != null && !forceupdate) {
            SPUtil.put(context, "channel_id", channel_id);
        }
        return channel_id;
    }

    /**
     * 读取渠道号，从assets目录下的文件读取
     */
    private static String readChannel(Context context) {
        String channel = getValueFromAssetsConf(context, "cid");

        // Removes embedded NUL characters from the channel value.
        if (!TextUtils.isEmpty(channel) && channel.contains("\0")) {
            channel = channel.replace("\0", "");

        }
        return channel;
    }

    private static String getValueFromAssetsConf(Context ctx, String name) {

        // The outer check avoids taking the lock once the asset is loaded. The inner check stops
        // two threads that both saw null from loading it twice.
        if (sProperties == null) {
            synchronized (DeviceUtil.class) {
                if (sProperties == null) {
                    sProperties = getProperties(ctx, "conf");
                }
            }
        }
        // Returns "" when the key is absent or the asset could not be loaded.
        return sProperties.getProperty(name, "");
    }

    private static Properties getProperties(Context ctx, String name) {
        InputStream is = null;
        // Returned even when opening or loading fails, so sProperties then caches an empty set and
        // the asset is not read again.
        Properties properties = new Properties();
        try {
            is = ctx.getResources().getAssets().open(name);
            properties.load(is);
        } catch (Exception e) {

        } catch (Error e2) {

        } finally {
            // Closed in finally so the asset stream is released on both success and failure.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exp) {

                }
            }
        }
        return properties;
    }
}
