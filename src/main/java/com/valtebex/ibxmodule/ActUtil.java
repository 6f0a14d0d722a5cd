/*
 * Sends the user from the given activity to the phone's main Settings screen; nothing comes back
 * to the caller.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class ActUtil {

    /**
     * 打开系统设置
     */
    public static void startSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
