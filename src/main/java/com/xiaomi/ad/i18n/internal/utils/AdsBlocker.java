/*
 * Decides whether a native ad should be hidden by searching its title and description for blocked
 * words. The word set starts from a built-in list and grows from a keyword list loaded through
 * MiConfigLoader. Construction registers an observer and starts one load, and each later observer
 * update starts another. Parsed words are added through ThreadUtils.post to the same set that
 * isAdsBlocked copies before each scan. Config loads only ever add words and never remove them.
 */
package com.xiaomi.ad.i18n.internal.utils;

import static com.xiaomi.ad.i18n.internal.utils.Constants.CONFIG_LOG_TAG;
import static com.xiaomi.ad.i18n.internal.utils.Constants.LOG_TAG;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.ad.i18n.internal.config.ConfigParser;
import com.xiaomi.ad.i18n.internal.config.ILoadConfigListener;
import com.xiaomi.ad.i18n.internal.config.MiAdConfig;
import com.xiaomi.ad.i18n.internal.config.MiConfigLoader;
import com.xiaomi.ad.i18n.sdk.NativeAdItem;

import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class AdsBlocker {
    /**
     * Words match as substrings of the lowercased ad text, so a word with upper-case letters can
     * never match.
     */
    HashSet<String> mBlockedWords;
    public AdsBlocker() {
        mBlockedWords = new HashSet<>();
        mBlockedWords.add("iphone");
        mBlockedWords.add("samsung");
        mBlockedWords.add("三星");
        mBlockedWords.add("micromax");
        mBlockedWords.add("motorola");
        mBlockedWords.add("huawei");
        mBlockedWords.add("zte");
        mBlockedWords.add("nokia");
        mBlockedWords.add("lumia");
        mBlockedWords.add("sony ericsson");
        mBlockedWords.add("华为");
        mBlockedWords.add("oneplus");
        mBlockedWords.add("一加");
        mBlockedWords.add("blackberry");
        mBlockedWords.add("lenovo");
        mBlockedWords.add("meizu");
        mBlockedWords.add("oppo");
        mBlockedWords.add("hisense");
        mBlockedWords.add("vivo");
        mBlockedWords.add("zuk");
        mBlockedWords.add("tcl");
        mBlockedWords.add("nec");
        mBlockedWords.add("panasonic");
        mBlockedWords.add("htc");
        mBlockedWords.add("nexus");

        // Registers for config change notifications, then starts the first load; loaded words are
        // added to the defaults above rather than replacing them.
        addObserver();
        addBlackListConfig();
    }

    /**
     * Any config-change notification triggers a full reload of the keyword list; the notification
     * argument is ignored.
     */
    private class MyObserver implements Observer {

        @Override
        public void update(Observable observable, Object o) {
            LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker update");
            addBlackListConfig();
        }
    }

    private void addObserver() {
        MyObserver observer = new MyObserver();
        MiConfigLoader.getInstance().addObserver(observer);

    }

    /**
     * Only a non-null config with a non-empty keyword list is parsed. A failed or empty load
     * leaves the current words untouched, and the set absorbs duplicates.
     */
    private void addBlackListConfig() {
        MiConfigLoader.getInstance().asyncLoadConfig(new ILoadConfigListener() {
            @Override
            public void onLoadSuccess(final MiAdConfig config) {
                LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker onLoadSuccess");
                if (config != null && !TextUtils.isEmpty(config.getBlackConfigList())) {
                    LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker onLoadSuccess 1");
                    final String str = config.getBlackConfigList();

                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            ConfigParser parser  = new ConfigParser();
                            List<String> ret = parser.analysisJsonArray(str);
                            LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker onParseSuccess");
                            if (ret != null && !ret.isEmpty()) {
                                for (String item : ret) {
                                    LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker onParseSuccess : " + item);
                                }

                                // Adds to whatever set the field holds at this moment, so a set
                                // installed by setBlockedWords still receives config words on
                                // later loads.
                                mBlockedWords.addAll(ret);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed(int errorcode) {
                LogUtil.debug(CONFIG_LOG_TAG, "AdSdkBlocker onLoadFailed");
            }
        });
    }

    /**
     * Replaces the whole set, built-in words included, with a copy of the list.
     */
    public void setBlockedWords(List<String> blockedWords) {
        mBlockedWords = new HashSet<String>(blockedWords);
    }

    public void addBlockedWords(List<String> blockedWords) {
        mBlockedWords.addAll(blockedWords);
    }

    public void removeBlockedWords(List<String> blockedWords) {
        mBlockedWords.removeAll(blockedWords);
    }

    /**
     * Returns true for a null ad or when any word occurs in the lowercased title or description; a
     * null title or description is skipped. For example, the title "Nokia Lumia 920" becomes
     * "nokia lumia 920", which contains "nokia", so the ad is blocked. The set is unordered, so
     * which matching word gets logged can vary.
     */
    public boolean isAdsBlocked(NativeAdItem ad) {
        if (ad == null) {
            return true;
        }

        Set<String> blockedWords = new HashSet<>(mBlockedWords);
        // 遍历的时候可能有新数据进来了
        for (String word : blockedWords) {
            if (ad.getTitle() != null && ad.getTitle().toLowerCase().contains(word)) {
                Log.d(LOG_TAG, "Ads: " + ad + " is blocked by title word: " + word);
                return true;
            }

            if (ad.getDes() != null && ad.getDes().toLowerCase().contains(word)) {
                Log.d(LOG_TAG, "Ads: [" + ad + "] is blocked by desc word: " + word);
                return true;
            }
        }
        return false;
    }
}
