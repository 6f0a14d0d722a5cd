/*
 * Shows the message as a short toast; call it on the main thread.
 */
package com.valtebex.ibxmodule.utils;

import android.content.Context;
import android.widget.Toast;

public class IBXToastUtil {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
