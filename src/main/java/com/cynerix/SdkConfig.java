/*
 * Holds SDK-wide settings and runtime flags in a lazily created singleton: context, app id, base
 * directory, server URL, BLE and network status, and a Volley request queue built on first use.
 * context must be set before the first getRequestQueue call, because the queue is created from its
 * application context. useUid and sdkVersion are static, so they apply to the whole process.
 */
package com.cynerix;

import android.content.Context;

import com.cynerix.core.SDKCoreHelper;
import com.android.volley.RequestQueue;
import com.cynerix.volley.toolbox.Volley;

/**
 * SDK初始化配置参数
 */
public final class SdkConfig {
    /**
     * Taken from SDKCoreHelper's class name, so setBleConnected logs under that name.
     */
    private static final String TAG = SDKCoreHelper.class.getSimpleName();
    private static SdkConfig instance;
    /**
     * 上下文环境
     */
    public Context context;
    /**
     * 项目用户唯一编号
     */
    public String appId;
    /**
     * UpdateManager reads this once, when that class is first loaded, to build its update path. It
     * must be set before then.
     */
    public String baseDir;
    /**
     * 锁服务地址（不带末尾的"/"），所有NwModel都使用它
     */
    public String serverUrl = ApiConstants.BASE_URL;

    /**
     * 为true时初始化会话，优先使用uid，没有uid时使用appId
     */
    public static boolean useUid = true;
    /**
     * SDK版本号
     */
    public static String sdkVersion = "1.0.0";
    public boolean sdkReady;
    public boolean isDebug = false;
    String ysUrl;
    /**
     * volatile so that a value written by setBleConnected on one thread is visible to readers on
     * other threads.
     */
    public volatile boolean bleConnected = false;
    public boolean isNetConnected = true;
    public long lastTime = 0L;
    boolean initialized = false;
    private RequestQueue mRequestQueue;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public final RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Created once and then reused. The fixed hex string is passed unchanged as the second
            // argument of this Volley toolbox factory.
            mRequestQueue = Volley.newRequestQueue(getInstance().context.getApplicationContext(),"30820122300d06092a864886f70d01010105000382010f003082010a0282010100b0f458bad32972bcb7a8faf86652146f12d053e861a39e0f7bf21b5a3df620caf86cf7a28f3f3f77badf09a9ed8e14bbb450811380941b5e0b6526d2617217530f0942f983e460d5929b6db51c419b0d3ab3e5025832d94d7a0f8899435bb0210aad1bb30af764c5087c969bdd08bfcec79a61c0434078427cbfd97b8ae5b44ec82d0fdbeb60b10021edab5bd268538d80be3a196c509fa1a857d249e35cf2a9b5d0ef916b7f76e07f3fc989dad329415307a25591e06775ab312bde1cea37e713f2413db0e03cf63554a48d4490ad3037d6af7345800d933426c84c8a33dec2dbcde109a1e660b116c54a553047960ca4075e040e0941a43853d633334d8ef70203010001");
        }
        return mRequestQueue;
    }


    public final void setBleConnected(boolean bleConnected) {
        BleLog.info(SdkConfig.TAG, "setBleConnected="+bleConnected);
        this.bleConnected = bleConnected;
    }
}
