/*
 * Runs the library end to end in a Robolectric test. A local config server is opened with version
 * 3, a six-hour cache time and two keywords. The loader is started on the application, and a
 * connectivity broadcast makes it fetch and store a config. An ads blocker made after the server
 * has closed then filters five sample ads and prints each verdict. TestLoops.idleAll runs the
 * queued work of the main and worker loopers, so each step finishes before the next begins.
 */
import android.app.Application;
import android.content.Intent;

import com.xiaomi.ad.i18n.TestLoops;
import com.xiaomi.ad.i18n.internal.config.MiConfigLoader;
import com.xiaomi.ad.i18n.internal.utils.AdsBlocker;
import com.xiaomi.ad.i18n.sdk.NativeAdItem;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, in the Robolectric host against the config server stand-in:
 * start the loader, let a connectivity change fetch a config, then filter a few ads.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterExample {

    /**
     * Minimal ad for the example; either text may be null, as the last sample's description is.
     */
    private static class Ad implements NativeAdItem {
        private final String mTitle;
        private final String mDes;

        Ad(String title, String des) {
            mTitle = title;
            mDes = des;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getDes() {
            return mDes;
        }
    }

    @Test
    public void filterAds() throws Exception {
        // The server only lives for the fetch; the blocker below is made after it has closed.
        try (ConfigServer server = new ConfigServer(3, 6 * 60 * 60 * 1000L, "casino", "payday loan")) {
            Application app = RuntimeEnvironment.getApplication();
            MiConfigLoader.getInstance().init(app);
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            TestLoops.idleAll();
            System.out.println("config fetched: " + server.getRequestCount() + " request");
        }

        AdsBlocker blocker = new AdsBlocker();
        TestLoops.idleAll();
        // The third and fourth ads contain the served keywords, and the third differs in case from
        // its keyword. Their verdicts show the fetched list at work; the output is printed, not
        // asserted.
        Ad[] ads = {
                new Ad("Garden tools", "Spring sale on spades"),
                new Ad("New iPhone cases", "Free delivery"),
                new Ad("Win big", "The best online Casino"),
                new Ad("Need cash?", "Payday loan in minutes"),
                new Ad("Fresh coffee", null),
        };
        for (Ad ad : ads) {
            System.out.println((blocker.isAdsBlocked(ad) ? "blocked: " : "passed:  ")
                    + ad.getTitle() + " / " + ad.getDes());
        }
    }
}
