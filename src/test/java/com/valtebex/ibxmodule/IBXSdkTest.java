/*
 * Checks IBXSdk without its screen: how init stores or refuses values, where OAID settings are
 * kept, when start opens IBXMainActivity, log output, the entry address the server returns, and
 * how staging and incomplete settings affect requests. answers collects each listener callback as
 * text in arrival order, and drain() waits until queued requests have called back.
 */
package com.valtebex.ibxmodule;

import static com.valtebex.ibxmodule.TestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IBXSdkTest {
    private Application app;
    private final IBXSdk sdk = IBXSdk.getInstance();
    private final List<String> answers = new ArrayList<>();
    private final IBXListener listener = new IBXListener() {
        @Override
        public void success(String result) {
            answers.add(result);
        }

        @Override
        public void failed(Object reason) {
            answers.add("failed " + reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    private static String values() {
        // Prints the static fields in the order key, target, secret, device info, which matches
        // neither init overload's argument order.
        return IBXSdk.mAppKey + " " + IBXSdk.mTargetId + " " + IBXSdk.mAppSecret + " " + IBXSdk.mDeviceInfo;
    }

    @Test
    public void initStoresValuesAndRefusalKeepsThem() {
        // The four-argument form takes key, secret and target and leaves device info null; the
        // five-argument form takes key, target, device info and secret.
        sdk.init(app, "k4", "s4", "t4");
        assertEquals("k4 t4 s4 null", values());
        sdk.init(app, "k5", "t5", "d5", "s5");
        // A null context and a 65-character target are both refused, and a refused call changes
        // none of the stored values.
        sdk.init(null, "x", "x", "x", "x");
        sdk.init(app, "x", new String(new char[65]).replace('\0', 't'), "x", "x");
        assertEquals("k5 t5 s5 d5", values());
        // Device info is also written to the ibx_sp_device1 preferences file.
        assertEquals("d5", TestSupport.prefs(app).getString("deviceInfo", null));
    }

    @Test
    public void oaidSettingsAreKept() {
        // The cert name, library name and version all land in ibx_sp_device1, where the OAID
        // helper reads the cert name.
        sdk.setOAIDInfo("cert.pem", "oaidlib", 2);
        SharedPreferences prefs = TestSupport.prefs(app);
        assertEquals("cert.pem oaidlib 2", prefs.getString("OAID_CERT_FILE_NAME", null) + " "
                + prefs.getString("OAID_LIB_SO_NAME", null) + " " + prefs.getInt("OAID_VERSION", 0));
    }

    @Test
    public void startNeedsKeySecretAndTarget() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row blanks one of key, secret and target, and start must then open nothing.
        for (String[] missing : new String[][]{{"", "s", "t"}, {"k", "", "t"}, {"k", "s", ""}}) {
            sdk.init(app, missing[0], missing[1], missing[2]);
            sdk.start(host);
            assertNull(shadowOf(host).getNextStartedActivity());
        }
        sdk.init(app, "k", "s", "t");
        sdk.start(host);
        assertEquals(IBXMainActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showLogWritesErrorsOnlyWhenOn() {
        // Logged while logging is off, so it must not appear; with logging on, info writes at
        // ERROR level, and the expected text shows the null argument dropped and a trailing space.
        LogUtil.info("quiet");
        sdk.showLog(true);
        LogUtil.info("loud", null, 1);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ibx_sdk_log");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("loud 1 ", logs.get(0).msg);
    }

    @Test
    public void entryAddressIsDecorated() throws Exception {
        // The first call uses reset()'s defaults and gets the bare address; with H5 routing off
        // and tab type on, the address gains &v=2.1.6&is_tab=1.
        sdk.requestIBXUrl(listener);
        drain();
        sdk.setH5Route(false);
        sdk.setIsTabType(true);
        sdk.requestIBXUrl(listener);
        drain();
        assertEquals(Arrays.asList(TestSupport.ADDRESS, TestSupport.ADDRESS + "&v=2.1.6&is_tab=1"), answers);
    }

    @Test
    public void stagingServesOnlyTheNextRequest() throws Exception {
        // The staging switch covers only the next request: the first access call goes to the
        // staging host, the next high-cost call back to release, and a second switch sends the
        // last call to staging. The test expects the answers in submission order.
        sdk.youCannotUseThisMethod();
        sdk.requestIBXUrl(listener);
        sdk.requestIBXHighUrl(listener);
        sdk.youCannotUseThisMethod();
        sdk.requestIBXHighUrl(listener);
        drain();
        String[] expected = {"h5.test.staging.example/igame/index.html?from=access&",
                "h5.api.service.example/igame/index.html?from=accessHight&",
                "h5.test.staging.example/igame/index.html?from=accessHight&"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(answers.get(i), answers.get(i).startsWith("https://" + expected[i]));
        }
    }

    @Test
    public void nothingIsSentBeforeAllFourValuesAndAnUnknownKeyFails() throws Exception {
        // With device info unset, the listener gets no answer at all.
        sdk.init(app, TestSupport.KEY, "secret", "user_1");
        sdk.requestIBXUrl(listener);
        drain();
        assertTrue(answers.isEmpty());
        sdk.init(app, "unknown_key", "user_1", "device_1", "secret");
        // All four values set but a key unknown to the server gives failed with status 400.
        sdk.requestIBXUrl(listener);
        drain();
        assertEquals(Arrays.asList("failed 400"), answers);
    }
}
