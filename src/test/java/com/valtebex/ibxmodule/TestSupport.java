package com.valtebex.ibxmodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valtebex.stubs.PlatformServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The server replacement, a known SDK state, and waiting for the SDK's requests. */
final class TestSupport {
    static final String KEY = "demo_app_key";
    static final String ADDRESS = "https://h5.api.service.example/igame/index.html?from=access"
            + "&app_key=demo_app_key&device=android&device_info=device_1&target_id=user_1&ibxsdk=android";

    static Application reset() throws Exception {
        PlatformServer.install();
        Application app = RuntimeEnvironment.getApplication();
        IBXSdk sdk = IBXSdk.getInstance().showLog(false);
        sdk.init(app, KEY, "user_1", "device_1", "secret");
        sdk.setH5Route(true);
        sdk.setIsTabType(false);
        sdk.setHighCostState(false);
        return app;
    }

    static SharedPreferences prefs(Application app) {
        return app.getSharedPreferences("ibx_sp_device1", 0);
    }

    /** Runs what the SDK's executor holds, then what it posted to the main thread. */
    static void drain() throws Exception {
        IBXSdk.getInstance().getExecutors().submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
