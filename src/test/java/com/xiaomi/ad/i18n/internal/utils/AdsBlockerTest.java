/*
 * Checks which ads AdsBlocker blocks with its built-in words and with fetched keywords, and how
 * its word list can be replaced, extended and trimmed. setUp resets the loader and starts it on
 * the application, so a connectivity broadcast can fetch a config from the local server.
 */
package com.xiaomi.ad.i18n.internal.utils;

import static com.xiaomi.ad.i18n.TestLoops.idleAll;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.ad.i18n.TestLoops;
import com.xiaomi.ad.i18n.internal.config.MiConfigLoader;
import com.xiaomi.ad.i18n.sdk.NativeAdItem;

import configserver.ConfigServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsBlockerTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestLoops.resetLoader();
        mApp = RuntimeEnvironment.getApplication();
        MiConfigLoader.getInstance().init(mApp);
    }

    /**
     * Builds an ad whose title and description may each be null.
     */
    private static NativeAdItem ad(String title, String des) {
        return new NativeAdItem() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getDes() {
                return des;
            }
        };
    }

    @Test
    public void blocksBuiltInAndFetchedWordsInTitleOrDescription() throws Exception {
        AdsBlocker before;
        // before is made while nothing is stored, and the fetch then delivers casino. after is
        // made once the server has closed, so it can only learn casino from the stored config.
        try (ConfigServer server = new ConfigServer(5, 60 * 60 * 1000L, "casino")) {
            before = new AdsBlocker();
            mApp.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            idleAll();
        }
        AdsBlocker after = new AdsBlocker();
        idleAll();

        // The first three ads each hold a built-in word in their title or description, in varied
        // case, with the other text null or empty.
        assertTrue(before.isAdsBlocked(ad("New iphone deals", null)));
        assertTrue(before.isAdsBlocked(ad("Phones", "from samsung")));
        assertTrue(before.isAdsBlocked(ad("HUAWEI sale", "")));
        assertTrue("told of the change", before.isAdsBlocked(ad("Best Casino", null)));
        assertTrue("stored config at once", after.isAdsBlocked(ad(null, "online casino")));
        assertFalse(before.isAdsBlocked(ad("Garden tools", "Spring sale")));
        // An ad with no text passes, while a null ad counts as blocked.
        assertFalse(before.isAdsBlocked(ad(null, null)));
        assertTrue(before.isAdsBlocked(null));
    }

    @Test
    public void setAddAndRemoveChangeWhatIsBlocked() {
        AdsBlocker blocker = new AdsBlocker();
        idleAll();

        // setBlockedWords replaces the whole list, built-in words included, so the first ad now
        // passes.
        blocker.setBlockedWords(Arrays.asList("garden"));
        assertFalse(blocker.isAdsBlocked(ad("New iphone deals", null)));
        assertTrue(blocker.isAdsBlocked(ad("Garden tools", null)));
        blocker.addBlockedWords(Arrays.asList("drill"));
        assertTrue(blocker.isAdsBlocked(ad("Power drill", null)));
        blocker.removeBlockedWords(Arrays.asList("garden"));
        assertFalse(blocker.isAdsBlocked(ad("Garden tools", null)));
    }
}
