/*
 * Drives IBXMainActivity under Robolectric against the local platform server and checks what the
 * user sees: the loaded entry address, status bar colour, loading views, toasts, dialogs, back
 * handling, the mini program bridge and how the device identifier is obtained. Each test starts
 * from TestSupport.reset(), which installs the server and reinitialises the singleton SDK. open()
 * builds the activity and drain() waits for the SDK's executor and then runs the main looper, so
 * the server's answer has been applied before anything is asserted.
 */
package com.valtebex.ibxmodule;

import static com.valtebex.ibxmodule.TestSupport.drain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valtebex.ibxmodule.constants.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IBXMainActivityTest {
    private Application app;
    /**
     * The SDK is a process-wide singleton, so each test relies on reset() to undo settings an
     * earlier test changed.
     */
    private final IBXSdk sdk = IBXSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; drain() then waits for
     * the requests started meanwhile and their main-thread callbacks.
     */
    private static IBXMainActivity open() throws Exception {
        IBXMainActivity activity = Robolectric.buildActivity(IBXMainActivity.class).setup().get();
        drain();
        return activity;
    }

    private static String loadedUrl(IBXMainActivity activity) {
        // The fragment's view is the WebView itself, so the shadow reports the last URL passed to
        // loadUrl.
        return shadowOf((WebView) activity.ibxFragment.getView()).getLastLoadedUrl();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Idles the main looper after the click so the button's listener and anything it posts run
     * before the next assertion.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheEntryPageInTheAppsColour() throws Exception {
        IBXMainActivity activity = open();
        ImageView ivLoading = activity.findViewById(R.id.ivLoading);
        // The loading image is set asynchronously, so this polls up to 200 times at 25 ms, about 5
        // seconds, idling the main looper each round.
        for (int i = 0; i < 200 && ivLoading.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ivLoading.getDrawable());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, ivLoading.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // With target user_1 and device info device_1 from reset(), the server echoes exactly
        // TestSupport.ADDRESS.
        assertEquals(TestSupport.ADDRESS, loadedUrl(activity));
        // The app's colour, as opposed to the black bar shown on failure in the test below.
        assertEquals(Color.parseColor("#3F51B5"), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void highCostUsesAccessHight() throws Exception {
        // High cost switches the call to the accessHight endpoint, whose name the server puts into
        // from=.
        sdk.setHighCostState(true);
        assertEquals(TestSupport.ADDRESS.replace("from=access", "from=accessHight"), loadedUrl(open()));
    }

    @Test
    public void failureToastsAndHidesLoadingWithBlackBar() throws Exception {
        // An app key the server does not know gives status 400, which the activity reports with
        // the SYSTEM_ERROR toast and a black bar.
        sdk.init(app, "unknown_key", "user_1", "device_1", "secret");
        IBXMainActivity activity = open();
        assertEquals(IBXMainActivity.SYSTEM_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivLoading).getVisibility());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void backGoesBackInThePageThenFinishes() throws Exception {
        IBXMainActivity activity = open();
        WebView webView = (WebView) activity.ibxFragment.getView();
        shadowOf(webView).pushEntryToHistory(TestSupport.ADDRESS);
        shadowOf(webView).pushEntryToHistory("https://h5.api.service.example/next");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is taken by the page history, so goBack runs once and the activity stays
        // open; the second back finds no history left and finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageOpensMiniProgramThroughTheHostsListener() throws Exception {
        // The fragment registers itself as the ibxsdk JavaScript interface, so this is the same
        // object the page would call.
        IBXFragment page = (IBXFragment) shadowOf((WebView) open().ibxFragment.getView())
                .getJavascriptInterface("ibxsdk");
        // With no listener set the call is dropped without error, so only the later call reaches
        // the list.
        sdk.setOpenWXMiniProgramListener(null);
        page.openWXMiniProgram("gh_0", "pages/none");
        List<String> opened = new ArrayList<>();
        sdk.setOpenWXMiniProgramListener((userName, path) -> opened.add(userName + " " + path));
        page.openWXMiniProgram("gh_1", "pages/index");
        assertEquals(Arrays.asList("gh_1 pages/index"), opened);
    }

    @Test
    public void oaidGivesTheDeviceIdOrAPrompt() throws Exception {
        // The four-argument init leaves device info unset, so the activity must find an identifier
        // itself; with no OAID cert name stored, the OAID helper answers unsupported and the
        // NO_OAID_NOTICE dialog appears, whose negative button finishes the activity.
        sdk.init(app, TestSupport.KEY, "secret", "user_1");
        IBXMainActivity activity = open();
        assertEquals(IBXMainActivity.NO_OAID_NOTICE, dialogMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // Once a cert file name is stored, the OAID helper answers with ANDROID_ID, which takes
        // device_1's place in the address.
        sdk.setOAIDCertFileName("cert.pem");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertEquals(TestSupport.ADDRESS.replace("device_1", "a1b2c3d4"), loadedUrl(open()));

        // Re-init clears device info again while the stored cert name stays; an all-zero OAID on a
        // HUAWEI device then gives NO_OAID_HW_NOTICE, whose positive button opens the general
        // Settings screen and finishes the activity.
        sdk.init(app, TestSupport.KEY, "secret", "user_1");
        ShadowBuild.setManufacturer("HUAWEI");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "00000000-0000-0000-0000-000000000000");
        activity = open();
        assertEquals(IBXMainActivity.NO_OAID_HW_NOTICE, dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imeiNeedsReadPhoneStateBelowAndroid10() throws Exception {
        sdk.init(app, TestSupport.KEY, "secret", "user_1");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        int sdkInt = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 28 puts the activity on the pre-Android 10 path, where it requests
        // IMEI_PERMISSIONS; finally restores the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            IBXMainActivity activity = open();
            assertArrayEquals(Constants.IMEI_PERMISSIONS,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            int denied = PackageManager.PERMISSION_DENIED;
            // The test passes 2020 as the request code; with both permissions denied the activity
            // shows NO_IMEI_NOTICE, whose positive button opens this app's details page in
            // Settings.
            activity.onRequestPermissionsResult(2020, Constants.IMEI_PERMISSIONS, new int[]{denied, denied});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(IBXMainActivity.NO_IMEI_NOTICE, dialogMessage());
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    shadowOf(activity).getNextStartedActivity().getAction());

            // Granting only READ_PHONE_STATE is enough: the IMEI is then read and takes device_1's
            // place in the address, though the storage permission stays denied.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            activity.onRequestPermissionsResult(2020, Constants.IMEI_PERMISSIONS,
                    new int[]{PackageManager.PERMISSION_GRANTED, denied});
            drain();
            assertEquals(TestSupport.ADDRESS.replace("device_1", "860000000000001"), loadedUrl(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }
}
