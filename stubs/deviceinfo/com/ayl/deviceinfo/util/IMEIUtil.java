/*
 * Stand-in for com.ayl.deviceinfo.util.IMEIUtil, a device-info library that no registry serves:
 * a small working replacement with the members the SDK calls.
 */
package com.ayl.deviceinfo.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class IMEIUtil {

    /**
     * The phone's IMEI, or "" where the phone gives none or READ_PHONE_STATE is missing.
     */
    public static String getIMEI(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
