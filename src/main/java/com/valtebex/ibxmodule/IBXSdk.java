/*
 * A process-wide singleton that holds the SDK's configuration in static fields (app key, secret,
 * target id, device info, OAID settings) and keeps instance flags that shape the entry-URL
 * request. The host calls one of the init overloads and the optional setters, then start. start
 * opens IBXMainActivity only when the key, secret and target id are non-empty. The activity calls
 * init again with a device identifier, then requestIBXUrl or requestIBXHighUrl; these choose an
 * endpoint and call post. On a single-thread executor, post POSTs four parameters and hands the
 * listener the returned URL with query flags appended. OAID settings are also written to
 * preferences.
 */
package com.valtebex.ibxmodule;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.valtebex.ibxmodule.listener.IOpenWXMiniProgramListener;
import com.ayl.deviceinfo.util.PreferenceUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 数据载体、初始化功能、函数调用转接、获取入口H5地址
 */
public class IBXSdk {
    /**
     * Enforced by init; a 65-character target id is rejected and nothing is stored.
     */
    private final static int TARGET_ID_MAX_LENGTH = 64;
    private final static String DEBUG_URL = "http://test.staging.example/igame/h5/v1.0/access";
    private final static String RELEASE_URL = "https://api.service.example/igame/h5/v1.0/access";
    private final static String HIGH_RELEASE_URL = "https://api.service.example/igame/h5/v1.0/accessHight";
    private final static String HIGH_DEBUG_URL = "https://test.staging.example/igame/h5/v1.0/accessHight";

    /**
     * App key
     */
    static String mAppKey = "";
    /**
     * Fixed value sent as the "device" parameter in every POST.
     */
    static String mDevice = "android";
    /**
     * 设备标识
     */
    static String mDeviceInfo = "";
    /**
     * 用户账号
     */
    static String mTargetId = "";

    /**
     * Required by start and inited, but not among the POST parameters built in post.
     */
    static String mAppSecret = "";

    /**
     * OAID cert name, lib name and helper version are set by setOAIDCertFileName or setOAIDInfo
     * and read back through the static getters below.
     */
    static String mOAIDCertName = "";

    static String mOAIDLibName = "";

    static int mOAIDHelperVersion = 0;

    private boolean isDebug = false;

    private IBXListener listener;
    /**
     * One-shot switch: set by youCannotUseThisMethod, used by the next endpoint choice, then
     * cleared.
     */
    private boolean useDebugUrl = false;
    /**
     * Context for the preference writes; null until init or initApplication runs.
     */
    private static Application app;


    /**
     * Read by LogUtil.info; logging is off until showLog(true).
     */
    static boolean ibxShowLog = false;


    public static IBXSdk getInstance() {
        return ourInstance;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final IBXSdk ourInstance = new IBXSdk();

    /**
     * A single thread, so URL posts and the activity's colour fetch run one at a time in
     * submission order.
     */
    private ExecutorService executors = Executors.newFixedThreadPool(1);
    /**
     * When false, post appends a version parameter to the returned URL.
     */
    private boolean h5Route = true;


    public ExecutorService getExecutors() {
        return executors;
    }

    private boolean isTabType = false;

    private boolean highCostState = false;

    private IBXSdk() {
    }


    /**
     * A null application or an over-long target id logs and returns with no field changed; an
     * empty or null target id passes. Otherwise all four values are replaced, null included, and
     * the device info is saved under "deviceInfo".
     */
    public void init(Application application, String appkey, String targetId, String
            devicesId,
            String appSecret, String notifyUrl) {
        if (application == null) {
            LogUtil.info("application 为空");
            return;
        }
        if (!TextUtils.isEmpty(targetId) && targetId.length() > TARGET_ID_MAX_LENGTH) {
            LogUtil.info("targetId 最长支持64位");
            return;
        }
        app = application;

        mAppKey = appkey;
        mTargetId = targetId;
        mDeviceInfo = devicesId;
        mAppSecret = appSecret;
        PreferenceUtil.putValue(app, "ibx_sp_device1", "deviceInfo", devicesId);
    }


    public IBXSdk init(Application application, String appkey, String targetId, String
            devicesId,
            String appSecret) {
        init(application, appkey, targetId, devicesId, appSecret, null);
        return ourInstance;
    }

    /**
     * The argument order here is key, secret, target id, unlike the other overloads; the device
     * info passes as null, so IBXMainActivity must look one up.
     */
    public IBXSdk init(Application application, String appKey, String appSecret, String
            targetId) {
        init(application, appKey, targetId, null, appSecret, null);
        return ourInstance;
    }

    /**
     * Also persisted in the "ibx_sp_device1" preferences, using app as the context.
     */
    public IBXSdk setOAIDCertFileName(String certFileName) {
        mOAIDCertName = certFileName;
        LogUtil.info("set oaid certFileName ", certFileName);
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_CERT_FILE_NAME", certFileName);
        return ourInstance;
    }

    /**
     * All three values are kept in memory and persisted to the same preference file.
     */
    public IBXSdk setOAIDInfo(String certFileName, String libName, int helperVersion) {
        mOAIDCertName = certFileName;
        mOAIDLibName = libName;
        mOAIDHelperVersion = helperVersion;
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_CERT_FILE_NAME", certFileName);
        PreferenceUtil.putValue(app, "ibx_sp_device1", "OAID_LIB_SO_NAME", libName);
        PreferenceUtil.putIntValue(app, "ibx_sp_device1", "OAID_VERSION", helperVersion);
        return ourInstance;
    }

    public static String getOAIDCertName() {
        return mOAIDCertName;
    }

    public static String getOAIDLibName() {
        return mOAIDLibName;
    }

    public static int getOAIDVersion() {
        return mOAIDHelperVersion;
    }


    /**
     * Device info is not required here because IBXMainActivity obtains it; the secret is masked as
     * "***" in the log.
     */
    public void start(Activity activity) {
        if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret) || TextUtils.isEmpty
                (mTargetId)) {
            LogUtil.info(String.format("请检查必传参数 appKey=%s appSecret=%s targetId=%s",
                    mAppKey,
                    TextUtils.isEmpty(mAppSecret) ? "" : "***"
                    , mTargetId));
            return;
        }
        Intent intent = new Intent(activity, IBXMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Sets only the context; no configuration is changed.
     */
    public void initApplication(Application application) {
        app = application;
    }

    public static Application getApplication() {
        return app;
    }

    public static String getUserId() {
        return mTargetId;
    }


    private IOpenWXMiniProgramListener mOpenMiniProgramListener;


    /**
     * 设置渠道微信开启小程序监听
     *
     * @param listener 该方法需要实现渠道如何调用微信
     */
    public void setOpenWXMiniProgramListener(IOpenWXMiniProgramListener listener) {
        mOpenMiniProgramListener = listener;
    }

    /**
     * 获取渠道微信开启小程序监听
     */
    IOpenWXMiniProgramListener getOpenWXMiniProgramListener() {
        return mOpenMiniProgramListener;
    }

    /**
     * targetId
     */
    static String getTargetId() {
        return mTargetId;
    }

    /**
     * Read when a response arrives, so it affects any request still in flight.
     */
    public void setH5Route(boolean h5Route) {
        this.h5Route = h5Route;
    }

    /**
     * 是否开启固定底栏 选填
     * True 开启固定底栏
     * False 不开启固定底栏
     *
     * @param isTab 默认false（不开启固定底栏），需在请求入口地址之前设置
     */
    public IBXSdk setIsTabType(boolean isTab) {
        // Also read at response time, not when the request is queued.
        isTabType = isTab;
        return ourInstance;
    }


    /**
     * 设置高成本渠道走新地址
     *
     * @param status true：走高成本地址 false（默认）
     */
    public IBXSdk setHighCostState(boolean status) {
        highCostState = status;
        return ourInstance;
    }

    /**
     * IBXMainActivity uses this to choose between the high-cost and normal endpoints.
     */
    public boolean isHighCost() {
        return highCostState;
    }

    /**
     * 保留接口，当前不生效
     */
    public void setDebug(boolean isDebug) {
    }


    public IBXSdk showLog(boolean showLog) {
        ibxShowLog = showLog;
        return ourInstance;
    }

    /**
     * post checks this on the executor thread, after building the map.
     */
    public boolean inited() {
        return !TextUtils.isEmpty(mAppKey) && !TextUtils.isEmpty(mDeviceInfo) && !TextUtils
                .isEmpty
                        (mAppSecret) && !TextUtils.isEmpty(mTargetId);
    }

    /**
     * 获取 加载地址的POST请求
     *
     * @param url
     */
    public void post(final String url, final IBXListener iListener) {
        // The static values are read when the task runs, not when post is called, so an init in
        // between changes what is sent.
        executors.submit(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                map.put("app_key", mAppKey);
                map.put("device", mDevice);
                map.put("device_info", mDeviceInfo);
                map.put("target_id", mTargetId);
                LogUtil.info("初始化请求参数 mAppKey=" + mAppKey + " mDevice=" + mDevice + " " +
                        "mDeviceInfo" + mDeviceInfo + " mTargetId=" + mTargetId);
                // When not initialized, the task returns without calling either listener method.
                if (!inited()) {
                    LogUtil.info("请检查请求参数 mAppKey=" + mAppKey + " mDevice=" + mDevice + " " +
                            "mDeviceInfo" + mDeviceInfo + " mTargetId=" + mTargetId);
                    return;
                }
                new BepHttpClient(url).request(map, "POST", new IBXListener() {
                    @Override
                    public void success(String url) {
                        LogUtil.info("获取URL成功" + url);
                        // Appends with "&" on the basis that the URL already has a query; for
                        // example "...?a=1" with tab mode on becomes
                        // "...?a=1&ibxsdk=android&is_tab=1".
                        StringBuffer buffer = new StringBuffer(url);
                        buffer.append("&ibxsdk=android");
                        if (!h5Route) {
                            buffer.append("&v=").append("2.1.6");
                        }
                        if (isTabType) {
                            buffer.append("&is_tab=1");
                        }
                        // A null listener is allowed; the result is then only logged.
                        if (iListener != null) {
                            iListener.success(buffer.toString());
                        }
                    }

                    @Override
                    public void failed(Object reason) {
                        LogUtil.info("获取URL失败" + (reason == null ? "" : reason.toString()));
                        if (iListener != null) {
                            iListener.failed(reason);
                        }
                    }
                });
            }
        });

    }

    /**
     * Makes only the next endpoint choice use the debug URL.
     */
    public void youCannotUseThisMethod() {
        useDebugUrl = true;
    }

    public void post(IBXListener listener) {
        if (useDebugUrl) {
            post(DEBUG_URL, listener);
        } else {
            post(RELEASE_URL, listener);
        }
        // Cleared after every choice, so the debug URL applies to one request only.
        useDebugUrl = false;
    }

    public void requestIBXUrl(IBXListener listener) {
        post(listener);
    }

    /**
     * Same one-shot choice as post(listener), between the high-cost endpoints.
     */
    public void requestIBXHighUrl(IBXListener listener) {
        if (useDebugUrl) {
            post(HIGH_DEBUG_URL, listener);
        } else {
            post(HIGH_RELEASE_URL, listener);
        }
        useDebugUrl = false;
    }

}
