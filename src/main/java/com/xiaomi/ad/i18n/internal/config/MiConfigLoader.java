/*
 * Drives fetching of the ad config. The shared instance is set up once by init, which creates the
 * cache manager and parser, schedules a repeating alarm at the stored cache time and listens for
 * that alarm and for connectivity changes. Each broadcast calls checkConfig, which requests only
 * when nothing is in flight, 10 seconds have passed, the network is up and the cache has expired.
 * A reply goes through the parser to the cache manager, which stores it and notifies observers; an
 * empty reply schedules a limited retry. Other public methods use objects made in init, so init
 * must run first.
 */
package com.xiaomi.ad.i18n.internal.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.ad.i18n.internal.receiver.BaseReceiver;
import com.xiaomi.ad.i18n.internal.receiver.ReceiverCallback;
import com.xiaomi.ad.i18n.internal.utils.LogUtil;
import com.xiaomi.ad.i18n.internal.utils.NetUtil;
import com.xiaomi.ad.i18n.internal.utils.NetworkUtils;
import com.xiaomi.ad.i18n.internal.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiConfigLoader {

    private static final String TAG = "MiAdConfigManager";
    public static final Long DEFAULT_VERSIONCODE = -1L;
    private static long TIME_ONE_SECOND = 1000;
    /**
     * Retry timing: wait 60,000 ms before each retry, and allow at most 3 retries within a
     * 1,800,000 ms window; REQUEST_INTERVAL keeps requests at least 10,000 ms apart.
     */
    private static long RETRY_INTERVAL = 1 * 60 * TIME_ONE_SECOND;
    private static long RETRY_TIME = 30 * 60 * TIME_ONE_SECOND;
    private static int RETRY_TIMES_MAX = 3;
    private static long REQUEST_INTERVAL = 10 * 1 * TIME_ONE_SECOND;
    private static MiConfigLoader sInstance;
    private Context mContext;
    private int mRetryTimes = 0;
    private long mLastRetryTime = 0;
    private long mLastRequestTime = 0;
    /**
     * Serialises checkConfig's check-and-mark step, the posting in asyncLoadConfig and
     * addObserver; the network request itself runs on another thread outside it.
     */
    private Object mLock;

    private ConfigCacheManager mCacheManager;
    private ConfigParser mParser;
    private boolean mIsLoading = false;
    private BaseReceiver mReceiver;
    private AtomicBoolean mIsInited = new AtomicBoolean(false);

    private MiConfigLoader() {
        mLock = new Object();
    }

    public void init(Context context) {
        // Locking on the flag makes concurrent first calls run one at a time; a later call returns
        // early and keeps the first context.
        synchronized (mIsInited) {
            LogUtil.debug("MiAdConfig", "MiConfigLoader init");

            if (mIsInited.get()) {
                LogUtil.debug("MiAdConfig", "MiConfigLoader has been inited");
                return;
            }

            mContext = context;
            mCacheManager = new ConfigCacheManager(mContext);
            mParser = new ConfigParser();

            registerReceiver();
            mIsInited.set(true);
        }
    }

    private void registerReceiver() {
        // startTimer reads the cache time through mCacheManager, so it must come after the manager
        // is created in init. The receiver's actions match the filter below.
        startTimer();
        mReceiver = new BaseReceiver().addAction("android.net.conn.CONNECTIVITY_CHANGE")
                .addAction("MiAdConfig_Timer_Action").addCallback(new MyReceiverCallback());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("MiAdConfig_Timer_Action");
        mContext.registerReceiver(mReceiver, filter);
    }

    private void startTimer() {
        Intent intent = new Intent();
        intent.setAction("MiAdConfig_Timer_Action");
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        long first = System.currentTimeMillis();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long cacheTime = mCacheManager.getCacheTime();
        // First fires one cache time from now, then every cache time after that. Only init reaches
        // this, so the interval is the value stored at init. With RTC the alarm does not wake a
        // sleeping device.
        am.setRepeating(AlarmManager.RTC, first + cacheTime, cacheTime, sender);
    }

    public static MiConfigLoader getInstance() {
        if (sInstance == null) {
            synchronized (MiConfigLoader.class) {
                if (sInstance == null) {
                    sInstance = new MiConfigLoader();
                }
            }
        }
        return sInstance;
    }


    public void asyncLoadConfig(final ILoadConfigListener listener) {
        synchronized (mLock) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("MiAdConfig", "asyncLoadConfig");
                    // The disk read is posted through ThreadUtils, and the result is handed to the
                    // listener via runOnUiThread; the lock covers only the posting.
                    MiAdConfig config = mCacheManager.syncLoadConfig();
                    onCallback(listener, config);
                }
            });
        }
    }

    private void onCallback(final ILoadConfigListener listener, final MiAdConfig config) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    // nothing to do
                } else if (config == null) {
                    LogUtil.debug("MiAdConfig", "onCallback failed");
                    listener.onLoadFailed(11111);
                } else {
                    LogUtil.debug("MiAdConfig", "onCallback success");
                    listener.onLoadSuccess(config);
                }
            }
        });
    }

    public void checkConfig() {
        synchronized (mLock) {
            LogUtil.debug("MiAdConfig", "check config!");
            if (!shouldLoadConfig()) {
                return;
            }
            // Marking loading and the request time inside the lock makes a concurrent call fail
            // shouldLoadConfig until the background request finishes.
            mIsLoading = true;
            mLastRequestTime = System.currentTimeMillis();
            requestConfig();
        }
    }

    private boolean shouldLoadConfig() {
        if (mIsLoading) {
            LogUtil.debug("MiAdConfig", "last http url is loading");
        }

        long currentTime = System.currentTimeMillis();
        // A zero time means no request yet. Example: with the last request at 100,000 ms, a check
        // at 105,000 is rejected because 110,000 is not below 105,000, while one at 111,000
        // passes.
        boolean isOutofInterval = (mLastRequestTime == 0) ? true : (mLastRequestTime + REQUEST_INTERVAL < currentTime);

        if (!isOutofInterval) {
            LogUtil.debug("MiAdConfig", "must be out of interval ");
        }

        return !mIsLoading && isOutofInterval && isNetworkAvailable()
                && mCacheManager.shouldPullNewConfig();
    }

    private boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkConnected(mContext);
    }

    private void requestConfig() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug("MiAdConfig", "start to request url");
                Map<String, String> params = getHttpParams();
                String result = NetUtil.post(params,
                        "https://adconfig.example/filter/text");
                // Cleared once the post returns, whatever its result, so a later check can start a
                // new request.
                mIsLoading = false;
                handleResponse(result);
            }
        });

    }

    private Map<String, String> getHttpParams() {
        Map<String, String> params = new HashMap<String, String>();
        long versionCode = mCacheManager.getVersionCode();
        params.put("clientInfo", "test");
        params.put("appKey", "MiAdSdk_i18n");
        // Negative stored versions are sent as -1; for example a stored 7 is sent as "7" and a
        // never-stored value as "-1".
        params.put("version", ((versionCode < 0) ? DEFAULT_VERSIONCODE : versionCode) + "");
        return params;
    }

    public void addObserver(Observer observer) {
        synchronized (mLock) {
            if (observer == null) {
                return;
            }
            LogUtil.debug("MiAdConfig", "add observer");
            mCacheManager.addObserver(observer);
        }
    }

    private class MyReceiverCallback implements ReceiverCallback {

        @Override
        public void onReceived(Intent intent) {
            LogUtil.debug("MiAdConfig", "MiConfigLoader network status change or timeout : " + intent.getAction());
            // Timer and connectivity broadcasts both pass through the full gate in checkConfig, so
            // a broadcast alone does not force a request.
            checkConfig();
        }

    }

    private void handleResponse(String responseJson) {
        LogUtil.debug("MiAdConfig", "handleResponse");
        // An empty reply or the text "MethodException" counts as failure and schedules a retry.
        // Any other reply resets the retry count, and a reply that does not parse is dropped in
        // handleParseSuccess without a retry.
        if (TextUtils.isEmpty(responseJson)
                || "MethodException".equals(responseJson)) {
            handleError("", 1001);
            retry();
            return;
        } else {
            LogUtil.debug("MiAdConfig", "request retry : success reset times");
            mRetryTimes = 0;
            Map<String, String> map = mParser.analysisJson(responseJson);
            handleParseSuccess(map);
        }
    }

    private void retry() {
        // Runs after RETRY_INTERVAL on the calling thread's Looper. After three retries it refuses
        // further ones until 30 minutes have passed since the last retry, then counts from zero
        // again. Example: retries at minutes 1, 2 and 3 bring the count to 3, so one at minute 4
        // is refused. The count rises even when checkConfig declines to request.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRetryTimes >= RETRY_TIMES_MAX) {
                    if (mLastRetryTime + RETRY_TIME > System.currentTimeMillis()) {
                        LogUtil.debug("MiAdConfig", "request retry : can't retry more than 3 times in 30 minutes!");
                        return;
                    }
                    mRetryTimes = 0;
                    LogUtil.debug("MiAdConfig", "request retry : timeout reset times");
                }
                checkConfig();
                mRetryTimes++;
                mLastRetryTime = System.currentTimeMillis();
                LogUtil.debug("MiAdConfig", "request retry : " + mRetryTimes);
            }
        }, RETRY_INTERVAL);
    }

    private void handleParseSuccess(Map<String, String> result) {
        if (result == null || result.isEmpty()) {
            return;
        }
        LogUtil.debug("MiAdConfig", "response parsed success");
        mCacheManager.updateAdConfig(result);
    }

    private void handleError(String url, int errorType) {
    }
}
