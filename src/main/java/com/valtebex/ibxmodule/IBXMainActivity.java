/*
 * Hosts the SDK screen: it obtains a device identifier, initializes the IBXSdk singleton with it,
 * asks the SDK for an entry URL and shows that URL in an IBXFragment placed in flContainer.
 * onCreate picks the identifier source. Device info already held by IBXSdk is used directly;
 * otherwise the activity reads the IMEI below Android 6, reads it after a phone-state permission
 * check on Android 6–9, and runs an asynchronous OAID lookup guarded by a five-second timer from
 * Android 10. Successful paths end in init, which calls getH5Url to request the entry URL and,
 * separately, a status-bar colour. Failures show non-cancelable dialogs whose negative button
 * closes the activity.
 */
package com.valtebex.ibxmodule;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtebex.ibxmodule.constants.Constants;
import com.valtebex.ibxmodule.utils.IBXAppUtils;
import com.valtebex.ibxmodule.utils.IBXToastUtil;
import com.ayl.deviceinfo.util.IMEIUtil;
import com.ayl.deviceinfo.util.OAIDHelper;
import com.bumptech.glide.Glide;

/**
 * sdk 运行载体，为活动类，初始化SDK 显示Fragment
 */
public class IBXMainActivity extends AppCompatActivity {


    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the phone-state request.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 2020;
    public static final String NO_INTERNET_CONNECT = "请检查网络";
    public static final String SYSTEM_ERROR = "系统异常，请稍后再试";
    /**
     * Static state filled by the OAID callback and read by the five-second timer; static fields
     * outlive an activity instance, so onCreate resets supportOAID and oaid.
     */
    static boolean supportOAID = false;
    static String oaid = "", vaid = "-1", aaid = "-1";
    private ProgressBar loading;
    private ImageView ivLoading;
    /**
     * Last colour passed to setStatusBarColor; static, so it is shared across instances and
     * readable from outside the activity.
     */
    public static int themeColor;

    /**
     * Set only by initFragment; it stays null until the entry URL loads, so until then the back
     * key gets default handling.
     */
    IBXFragment ibxFragment;

    public static final String NO_PASSPORT_NOTICE = "您未允许获取通行证，无法开始试玩，请前往设置允许获取通行证";
    public static final String NO_IMEI_NOTICE = "您还未获取手机状态权限，现在去获取？";
    public static final String NO_OAID_NOTICE = "哎呀，获取不到您的设备标识，无法显示内容";
    public static final String NO_OAID_HW_NOTICE = "暂无法获取到设备信息\n请您开启对应权限\n(前往：设置-隐私-广告-限制广告跟踪，关闭限制广告跟踪开关)";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibx_activity_fragment);
        // Without this reset, a previous launch's supported, non-empty oaid would make the OAID
        // callback return at its first guard and init would never run.
        supportOAID = false;
        oaid = "";
        // getSupportActionBar can return null under a theme without an action bar; the catch keeps
        // that from stopping startup.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loading = findViewById(R.id.loading);
        ivLoading = findViewById(R.id.ivLoading);

        StatusBarUtils.setIBXColor(this, Color.BLACK);
        try {
            // A failed load of the animated loading image is caught so the rest of onCreate still
            // runs.
            Glide.with(this).load(R.drawable.ibx_loading).into(ivLoading);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Non-empty device info means IBXSdk.init already received an identifier, so the
        // permission and OAID steps are skipped.
        if (!TextUtils.isEmpty(IBXSdk.mDeviceInfo)) {
            init(IBXSdk.mDeviceInfo);
        } else {

            // Example: API 28 is at least M and below Q, so it takes the IMEI-with-permission
            // path; API 29 and above take the OAID path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                initForAndroid5();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                initForAndroid6();
            } else {
                initForAndroid10();
            }
        }
    }

    /*
     * 初始化 Fragment
     * */
    private void initFragment(String url) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ibxFragment = IBXFragment.getInstance(url);
        ft.replace(R.id.flContainer, ibxFragment);
        // Called from a network callback posted to the UI thread, possibly after
        // onSaveInstanceState; a plain commit would throw IllegalStateException then.
        ft.commitAllowingStateLoss();
    }

    private void setStatusBarColor(final int color) {
        try {
            // Stored on the calling thread before the view update is posted.
            themeColor = color;
            // The colour listener may run on the SDK executor thread, so the status-bar change is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StatusBarUtils.setIBXColor(IBXMainActivity.this, color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a fragment exists, back is forwarded to it and always consumed, so the activity
        // does not close on back; the fragment decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK && ibxFragment != null) {
            ibxFragment.onKeyDown(keyCode, event);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //android10都用这个
    private void initForAndroid10() {
        // Runs for 5000 ms with unused 1000 ms ticks; at the end it shows the dialog only if no
        // oaid has been stored by then.
        CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                //5秒之后还没获取呢
                LogUtil.info("CountDownTimer oaid=" + oaid);
                if (TextUtils.isEmpty(oaid)) {
                    showNoPermission(NO_OAID_NOTICE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        };
        countDownTimer.start();
        // The callback can arrive on a non-UI thread; showNoPermission posts its dialog to the UI
        // thread itself.
        OAIDHelper helper = new OAIDHelper(getApplicationContext(), new OAIDHelper.AppIdsUpdater() {
            @Override
            public void OnIdsAvalid(boolean isSupport, String _oaid, String _aaid, String _vaid) {
                LogUtil.info("oaid return  isSupport=" + isSupport + "  oaid=" + _oaid + "  aaid=" + _aaid + "    vaid=" + _vaid);
                // Ignores further callbacks once a supported, non-empty oaid has been recorded, so
                // init is not run twice.
                if (supportOAID && !TextUtils.isEmpty(oaid)) {
                    return;
                }
                // Unsupported device: both dialog buttons finish the activity.
                if (!isSupport) {
                    //不支持OAID ，直接返回取消
                    showNoPermission(NO_OAID_NOTICE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }
                // Always true here because of the return above; when unsupported, aaid and vaid
                // keep their "-1" defaults.
                if (isSupport) {
                    oaid = _oaid;
                    aaid = _aaid;
                    vaid = _vaid;
                }
                // An oaid that is non-empty is accepted, except a value made of five
                // hyphen-separated groups of zeros when Build.MANUFACTURER equals the specific
                // string tested; zero-group values from other manufacturers still go to init.
                if (!TextUtils.isEmpty(_oaid) && !(_oaid.matches("(0*)-(0*)-(0*)-(0*)-(0*)") && "HUAWEI".equals(Build.MANUFACTURER))) {
                    init(oaid);
                } else {
                    // The positive button opens settings through ActUtil and then closes the
                    // activity; the message tells the user which switch to change.
                    showNoPermission(NO_OAID_HW_NOTICE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActUtil.startSetting(IBXMainActivity.this);
                            finish();
                        }
                    });
                }
                // Recorded after init so the guard at the top of the callback blocks later calls.
                supportOAID = isSupport;

            }
        });
        // Starts the lookup; the result arrives through OnIdsAvalid above.
        helper.getDeviceIds(this);
    }


    //android6-android9都用这个
    private void initForAndroid6() {
        // A missing permission is requested and handled in onRequestPermissionsResult; a granted
        // permission with an empty IMEI shows a dialog leading to permission settings.
        if (IBXAppUtils.lacksPermissions(this, Constants.IMEI_PERMISSIONS)) {
            //手机状态权限没有
            requestPermissions(Constants.IMEI_PERMISSIONS, READ_PHONE_STATE_REQUEST_CODE);
        } else {
            final String imei = IMEIUtil.getIMEI(this);
            if (TextUtils.isEmpty(imei)) {
                showNoPermission(NO_IMEI_NOTICE);
            } else {
                initForAndroid5();
            }
        }
    }

    //android5以下都用这个
    private void initForAndroid5() {
        // The IMEI may be empty on this path; init still runs, and IBXSdk.post then skips the
        // request because inited() needs non-empty device info.
        init(IMEIUtil.getIMEI(this));
    }

    /*
     * 初始化SDK
     * */
    private void init(String info) {
        // Key, target id and secret come from the host's earlier IBXSdk.init; if that init rejects
        // a target id longer than 64 characters, nothing is stored and getH5Url still runs.
        IBXSdk.getInstance().
                init(this.getApplication(), IBXSdk.mAppKey, IBXSdk.mTargetId, info, IBXSdk.mAppSecret, "");
        getH5Url();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each returned permission is handled in turn: a granted phone-state permission re-reads
        // the IMEI, storage results are ignored, and any other entry, granted or denied, shows
        // NO_IMEI_NOTICE.
        if (requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意授权
                    String imei = IMEIUtil.getIMEI(this);
                    // An empty IMEI after the grant shows the passport notice only when
                    // belowAndroid10 reports true; otherwise init runs with whatever getIMEI
                    // returned.
                    if (TextUtils.isEmpty(imei) && IBXAppUtils.belowAndroid10()) {
                        //仍然获取不到imei号， 提示授权
                        showNoPermission(NO_PASSPORT_NOTICE);
                    } else {
                        initForAndroid5();
                    }
                } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    //存储权限的结果不做处理
                } else {
                    //用户拒绝授权，显示提示说明
                    showNoPermission(NO_IMEI_NOTICE);
                }

            }
        }
    }


    /**
     * Single-argument form: the positive button opens permission settings and leaves the activity
     * open.
     */
    private void showNoPermission(String notice) {
        showNoPermission(notice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IBXAppUtils.jumpPermissionSetting(IBXMainActivity.this);
            }
        });
    }


    /**
     * Posts to the UI thread so the timer and the OAID callback can call it; setCancelable(false)
     * forces a button choice, and the negative button always finishes.
     */
    private void showNoPermission(final String notice, final DialogInterface.OnClickListener onClickListener) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(IBXMainActivity.this);
                        builder.setCancelable(false);
                        builder.setMessage(notice);
                        builder.setTitle("温馨提示");
                        builder.setPositiveButton("确定", onClickListener);
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the entry-URL request on the SDK's single-thread executor, then queues the status-bar
     * colour fetch on the same executor, so the colour task runs only after the URL task.
     */
    private void getH5Url() {
        final IBXListener listener = new IBXListener() {
            @Override
            public void success(final String url) {
                LogUtil.info("加载 - " + url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //隐藏加载中
                        try {
                            // Loading views are hidden before the fragment is added over the
                            // container.
                            if (loading != null) {
                                loading.setVisibility(View.GONE);
                            }
                            if (ivLoading != null) {
                                ivLoading.setVisibility(View.GONE);
                            }
                            // replace drops any fragment already in flContainer, so a second
                            // success swaps the page.
                            initFragment(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void failed(Object reason) {
                LogUtil.info("加载失败 getH5Url ", reason);
                //提示网络或系统异常
                IBXAppUtils.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With neither Wi-Fi nor mobile connected, the no-network toast is shown,
                        // otherwise the system-error toast; the activity stays open with no retry.
                        if (!IBXAppUtils.isWifiConnection(getApplicationContext()) && !IBXAppUtils.isMobileConnection(getApplicationContext())) {
                            IBXToastUtil.showToast(getApplicationContext(), NO_INTERNET_CONNECT);
                        } else {
                            IBXToastUtil.showToast(getApplicationContext(), SYSTEM_ERROR);
                        }
                    }
                });
                if (loading != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loading != null) {
                                loading.setVisibility(View.GONE);
                            }
                            if (ivLoading != null) {
                                ivLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        };
        if (IBXSdk.getInstance().isHighCost()) {
            IBXSdk.getInstance().requestIBXHighUrl(listener);
        } else {
            IBXSdk.getInstance().requestIBXUrl(listener);
        }

        IBXSdk.getInstance().getExecutors().submit(new Runnable() {
            @Override
            public void run() {
                // The colour endpoint is keyed by the app key.
                String url = "https://api.service.example/igame/h5/v1.0/imoney/getStateColor?appKey=" + IBXSdk.mAppKey;
                BepHttpClient client = new BepHttpClient(url);
                IBXListener iListener = new IBXListener() {
                    @Override
                    public void success(String color) {
                        try {
                            // parseColor accepts forms such as "#FF0000" (red); any other text
                            // throws IllegalArgumentException and black is used instead.
                            setStatusBarColor(Color.parseColor(color));
                        } catch (Exception e) {
                            e.printStackTrace();
                            setStatusBarColor(Color.BLACK);
                        }
                    }

                    @Override
                    public void failed(Object reason) {
                        LogUtil.info("加载失败 getcolor");
                        setStatusBarColor(Color.BLACK);
                    }
                };
                // No parameters are sent with the GET.
                client.request(null, "GET", iListener);
            }
        });

    }
}
