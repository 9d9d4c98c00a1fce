/*
 * Stores the ad config on the device. Version, last-modified time and cache time go through
 * SharedPreferenceHelper under the name "MiAdConfig". The keyword list is written as a file of
 * that same name in the app's files directory. Each accessor fetches the helper anew and handles
 * one value, so nothing is held in memory here.
 */
package com.xiaomi.ad.i18n.internal.config;

import android.content.Context;

import com.xiaomi.ad.i18n.internal.utils.FileUtils;
import com.xiaomi.ad.i18n.internal.utils.SharedPreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class MiAdConfigDiskCache {
    public static final Long DEFAULT_LONG_VALUE = -1L;
    /**
     * 12 hours, that is 43,200,000 ms, returned by getCacheTime until a value has been saved.
     */
    public static final Long DEFAULT_CACHETIME = 12 * 60 * 60 * 1000L;
    private Context mContext;

    MiAdConfigDiskCache(Context context) {
        mContext = context;
    }

    private SharedPreferenceHelper getSPHelper() {
        return SharedPreferenceHelper.getInstance(mContext, "MiAdConfig");
    }

    protected void setLocalVersionCode(long versionCode) {
        getSPHelper().save("version", versionCode);
    }

    protected void setLastModifiedTime(long lastModifiedTime) {
        getSPHelper().save("lastmodified", lastModifiedTime);
    }

    protected void setCacheTime(long cacheTime) {
        getSPHelper().save("cacheTime", cacheTime);
    }

    protected long getLocalVersionCode() {
        return getSPHelper().load("version", DEFAULT_LONG_VALUE);
    }

    protected long getLastModifiedTime() {
        return getSPHelper().load("lastmodified", DEFAULT_LONG_VALUE);
    }

    protected long getCacheTime() {
        return getSPHelper().load("cacheTime", DEFAULT_CACHETIME);
    }

    protected void setBlackList(String blackList) {
        // A null list leaves the existing file untouched.
        if (blackList == null) {
            return;
        }

        try {
            // Any existing file is deleted and recreated before copying, so it holds only the new
            // text. An IOException is printed and swallowed, so preference values saved before
            // this call stay updated even if the file write fails.
            InputStream in = new ByteArrayInputStream(blackList.getBytes());
            File file = new File(getBlackListFilePath());
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileUtils.inputstreamtofile(in, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected String getBlackListFromFile() {
        File file = new File(getBlackListFilePath());
        return FileUtils.readFile(file);
    }

    private String getBlackListFilePath() {
        return mContext.getFilesDir() + "/" + "MiAdConfig";
    }

}
