/*
 * Writes SDK log lines at error level under one tag, only when IBXSdk.showLog has enabled logging.
 */
package com.valtebex.ibxmodule;

import android.util.Log;

public class LogUtil {

    private final static String TAG = "ibx_sdk_log";
    /**
     * Joins the non-null arguments with spaces; null arguments are skipped, and a null array logs
     * nothing.
     */
    public static void info(Object... msg) {
        if (IBXSdk.ibxShowLog && msg != null) {
            try {
                StringBuilder sb = new StringBuilder();
                for (Object m : msg) {
                    if (m != null) {
                        sb.append(m.toString()).append(" ");
                    }
                }
                Log.e(TAG, sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
