/*
 * Shared constants; here, the two runtime permissions requested together before the IMEI is read.
 */
package com.valtebex.ibxmodule.constants;

import android.Manifest;

public class Constants {

    /**
     * 获取 IMEI 时申请的权限
     */
    public static final String[] IMEI_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
