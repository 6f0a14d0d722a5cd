/*
 * Static Android helpers: checking runtime permissions, detecting versions before Android 10,
 * opening this app's page in Settings, posting work to the main thread and testing Wi-Fi or mobile
 * connectivity. None of them keeps state; each reads the given Context or the platform at call
 * time.
 */
package com.valtebex.ibxmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class IBXAppUtils {

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array gives false, and a null array
        // is not accepted because the loop throws.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean belowAndroid10() {
        // Q is API 29, so API 28 and lower give true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * 打开本应用的设置页（权限）
     */
    public static void jumpPermissionSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static void runInUiThread(Runnable runnable) {
        // A new main-looper Handler each call; the runnable always runs later, never inline, even
        // when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isWifiConnection(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnection(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no network of that type counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
