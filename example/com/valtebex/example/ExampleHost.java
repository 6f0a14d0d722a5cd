/*
 * The example host app, run under Robolectric (the SDK's host here) by the README's start command:
 *   mvn -q test -Dtest=ExampleHost -Dibx.appKey=demo_app_key -Dibx.targetId=user_1001
 * It is not a test: surefire's default run does not pick it up. It starts the platform server's
 * replacement (stubs/server), lets a host activity init and start the SDK the way a host app does,
 * opens the IBXMainActivity that start() asked for, waits for the SDK's requests and prints what the
 * screen shows.
 */
package com.valtebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.valtebex.ibxmodule.IBXMainActivity;
import com.valtebex.ibxmodule.IBXSdk;
import com.valtebex.ibxmodule.R;
import com.valtebex.stubs.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** A host app's part: set the SDK up, then start it. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            IBXSdk.getInstance().showLog(true)
                    .init(getApplication(), System.getProperty("ibx.appKey", "demo_app_key"), "example_secret",
                            System.getProperty("ibx.targetId", "user_1001"))
                    .setOAIDCertFileName("example_oaid.cert.pem");
            IBXSdk.getInstance().start(this);
        }
    }

    @Test
    public void run() throws Exception {
        PlatformServer.install();
        // The phone's own identifier, which the OAID stand-in answers.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2c9a7be1d04c36");
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started != null) {
            IBXMainActivity screen = Robolectric.buildActivity(IBXMainActivity.class, started).setup().get();
            IBXSdk.getInstance().getExecutors().submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = screen.getSupportFragmentManager().findFragmentById(R.id.flContainer);
            System.out.println("WebView loaded: "
                    + (page == null ? "nothing" : shadowOf((WebView) page.getView()).getLastLoadedUrl()));
            System.out.println(String.format("Status bar colour: #%06X", 0xFFFFFF & screen.getWindow().getStatusBarColor()));
        } else {
            System.out.println("start() opened nothing");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ibx_sdk_log")) {
            System.out.println("Log: " + log.msg);
        }
    }
}
