/*
 * Plain holder for one snapshot of the ad config: version, cache time and last-modified time in
 * milliseconds, plus the keyword list text.
 */
package com.xiaomi.ad.i18n.internal.config;

import android.text.TextUtils;

public class MiAdConfig {
    public static final long ONE_HOUR = 60 * 60 * 1000;

    private long mLocalVersionCode = -1;
    /**
     * 24 hours, that is 86,400,000 ms; -1 in the other two long fields marks a value never set.
     */
    private long mCacheTime = 24 * ONE_HOUR;
    private long mLastModifiedTime = -1;
    private String mBlackConfigUrl;
    private String mBlackConfigList;

    public long getLocalVersionCode() {
        return mLocalVersionCode;
    }

    public void setLocalVersionCode(long versionCode) {
        mLocalVersionCode = versionCode;
    }

    public void setCacheTime(long cacheTime) {
        mCacheTime = cacheTime;
    }

    public long getCacheTime() {
        return mCacheTime;
    }

    public void setLastModified(long lastModified) {
        mLastModifiedTime = lastModified;
    }

    public long getLastModified() {
        return mLastModifiedTime;
    }

    public String getBlackConfigUrl() {
        return mBlackConfigUrl;
    }

    public void setBlackConfigUrl(String configUrl) {
        mBlackConfigUrl = configUrl;
    }

    public String getBlackConfigList() {
        return mBlackConfigList;
    }

    public void setBlackConfigList(String configList) {
        // Null or empty input is ignored, so an earlier list is kept rather than cleared.
        if (TextUtils.isEmpty(configList)) {
            return;
        }
        mBlackConfigList = configList;
    }
}
