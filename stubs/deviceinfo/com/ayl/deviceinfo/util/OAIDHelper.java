/*
 * Stand-in for com.ayl.deviceinfo.util.OAIDHelper, which asks the phone's OAID service (a device) for
 * its advertising IDs. This plain stand-in reads what IBXSdk.setOAIDCertFileName / setOAIDInfo keep in
 * "ibx_sp_device1": with no cert file name it answers unsupported; with one it answers the device's
 * Settings.Secure.ANDROID_ID as the OAID.
 */
package com.ayl.deviceinfo.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class OAIDHelper {

    public interface AppIdsUpdater {
        void OnIdsAvalid(boolean isSupport, String oaid, String aaid, String vaid);
    }

    private final Context context;
    private final AppIdsUpdater updater;

    public OAIDHelper(Context context, AppIdsUpdater updater) {
        this.context = context;
        this.updater = updater;
    }

    public void getDeviceIds(Context caller) {
        String cert = context.getSharedPreferences("ibx_sp_device1", Context.MODE_PRIVATE)
                .getString("OAID_CERT_FILE_NAME", "");
        if (TextUtils.isEmpty(cert)) {
            updater.OnIdsAvalid(false, "", "", "");
            return;
        }
        String id = Settings.Secure.getString(caller.getContentResolver(), Settings.Secure.ANDROID_ID);
        updater.OnIdsAvalid(true, id == null ? "" : id, "", "");
    }
}
