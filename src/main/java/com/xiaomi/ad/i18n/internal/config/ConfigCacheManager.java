/*
 * Keeps the ad config in step between server replies and local storage. syncLoadConfig builds a
 * fresh MiAdConfig from the disk cache. updateAdConfig checks a parsed server map, writes it to
 * that cache and then tells registered observers. shouldPullNewConfig uses the stored timestamp
 * and cache time to decide whether a new request is due. All state lives in the disk cache, so
 * each call reads the values as stored at that moment.
 */
package com.xiaomi.ad.i18n.internal.config;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.ad.i18n.internal.utils.LogUtil;

import java.util.Map;
import java.util.Observable;

public class ConfigCacheManager extends Observable {

    private static final String TAG = "ConfigCacheManager";
    private static final String MESS_OK = "ok";
    private static final String MESS_UPDATE = "updated";
    private MiAdConfigDiskCache mDiskCache;
    private Context mContext;

    public ConfigCacheManager(Context context) {
        mContext = context;
        mDiskCache = new MiAdConfigDiskCache(mContext);
    }

    /**
     * return current adconfig
     */
    protected MiAdConfig syncLoadConfig() {
        // A new object is built on every call; the keyword list is set only when the stored text
        // is non-empty, otherwise that field keeps its null default.
        MiAdConfig config = new MiAdConfig();
        config.setLocalVersionCode(mDiskCache.getLocalVersionCode());
        config.setLastModified(mDiskCache.getLastModifiedTime());
        config.setCacheTime(mDiskCache.getCacheTime());
        config.setBlackConfigList(mDiskCache.getBlackListFromFile());
        LogUtil.debug("MiAdConfig", "syncLoadConfig");
        return config;
    }


    protected void updateAdConfig(Map<String, String> map) {

        if (!isRemoteDataValid(map)) {
            LogUtil.debug("MiAdConfig", "updateAdConfig : remote data is invalid");
            return;
        }

        // Values are parsed with getLong, so a missing or non-numeric cacheTime falls back to 12
        // hours. The modification time is the local clock, so expiry counts from when this reply
        // was stored.
        mDiskCache.setLocalVersionCode(getLong(map.get("version"), MiAdConfigDiskCache.DEFAULT_LONG_VALUE));
        mDiskCache.setLastModifiedTime(System.currentTimeMillis());
        mDiskCache.setCacheTime(getLong(map.get("cacheTime"), MiAdConfigDiskCache.DEFAULT_CACHETIME));
        mDiskCache.setBlackList(map.get("keywords"));
        LogUtil.debug("MiAdConfig", "updateAdConfig");
        // notify all observers
        notifyAllObservers();
    }

    private void notifyAllObservers() {
        LogUtil.debug("MiAdConfig", "notifyAllObservers");
        // Observable ignores notifyObservers unless setChanged was called first; observers receive
        // a null argument.
        setChanged();
        notifyObservers();
    }

    /**
     * Accepts only status 0, message "updated", a non-empty keyword list and a version strictly
     * greater than the stored one. A missing or non-numeric status or version falls back to -1.
     */
    private boolean isRemoteDataValid(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        long status = getLong(map.get("status"), MiAdConfigDiskCache.DEFAULT_LONG_VALUE);
        String message = map.get("message");
        String keywordList = map.get("keywords");
        long version = getLong(map.get("version"), MiAdConfigDiskCache.DEFAULT_LONG_VALUE);
        long localVersion = mDiskCache.getLocalVersionCode();
        return status == 0 && MESS_UPDATE.equals(message)
                && version > localVersion && !TextUtils.isEmpty(keywordList);
    }

    protected boolean shouldPullNewConfig() {
        long lastModified = mDiskCache.getLastModifiedTime();
        long cacheTime = mDiskCache.getCacheTime();
        // The defaults are boxed Long values that unbox here, so these are numeric comparisons,
        // and a timestamp that was never stored forces a pull. Example: stored at 1,000 with the
        // 12-hour default of 43,200,000 ms, a pull is due once the clock reaches 43,201,000.
        if (lastModified == MiAdConfigDiskCache.DEFAULT_LONG_VALUE
                || cacheTime == MiAdConfigDiskCache.DEFAULT_LONG_VALUE) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        long lastModifiedDeadLine = lastModified + cacheTime;
        return lastModifiedDeadLine <= currentTime;
    }

    protected long getVersionCode(){
       return mDiskCache.getLocalVersionCode();
    }

    protected long getCacheTime() {
        return mDiskCache.getCacheTime();
    }
    /**
     * Returns defaultValue for null, empty or non-numeric text; for example "12" gives 12 and
     * "abc" gives the default.
     */
    private long getLong(String str, long defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        long s = defaultValue;
        try {
            s = Long.parseLong(str);
        } catch (NumberFormatException e) {
            //nothing to do
        }
        return s;
    }
}
