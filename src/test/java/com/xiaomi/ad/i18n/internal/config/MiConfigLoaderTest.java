/*
 * Checks the config loader under Robolectric against the local ConfigServer. It covers
 * registration on init, fetching on a connectivity broadcast or a fired timer, and the throttles
 * that suppress requests. It also covers retries after failures, which answers get stored, and how
 * a stored config is handed back. Each test resets the loader singleton first, and tearDown closes
 * any server opened, because each server binds port 443. Results are read back from the MiAdConfig
 * preferences and the MiAdConfig file in the app's files directory.
 */
package com.xiaomi.ad.i18n.internal.config;

import static com.xiaomi.ad.i18n.TestLoops.advance;
import static com.xiaomi.ad.i18n.TestLoops.idleAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.xiaomi.ad.i18n.TestLoops;
import com.xiaomi.ad.i18n.internal.utils.FileUtils;
import com.xiaomi.ad.i18n.internal.utils.ThreadUtils;

import configserver.ConfigServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MiConfigLoaderTest {
    /**
     * Milliseconds in an hour; every served config here carries a cache time of 6 * HOUR.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    private Application mApp;
    private ConfigServer mServer;
    private MiConfigLoader mLoader;

    @Before
    public void setUp() throws Exception {
        TestLoops.resetLoader();
        mApp = RuntimeEnvironment.getApplication();
        mLoader = MiConfigLoader.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * The server must be up before a broadcast triggers a fetch, and keeping it in mServer lets
     * tearDown free port 443 for the next test.
     */
    private void serve(long version, String... keywords) throws Exception {
        mServer = new ConfigServer(version, 6 * HOUR, keywords);
        mLoader.init(mApp);
    }

    /**
     * Sends the broadcast the loader listens for, then idles every looper so the request and any
     * follow-up work are done before the assertions.
     */
    private void connectivityChange() {
        mApp.sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        idleAll();
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences("MiAdConfig", Context.MODE_PRIVATE);
    }

    /**
     * Null until a config has been stored, since readFile returns null for a missing file.
     */
    private String storedKeywords() {
        return FileUtils.readFile(new File(mApp.getFilesDir(), "MiAdConfig"));
    }

    @Test
    public void initRegistersReceiverAndTimerOnce() {
        // Calling init twice must still leave exactly one alarm and one receiver per action, as
        // asserted below.
        mLoader.init(mApp);
        mLoader.init(mApp);

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC, alarms.get(0).getType());
        // The first trigger is 12 hours after the current shadow clock time and repeats every 12
        // hours on the wall clock (RTC), which does not wake the device.
        assertEquals(ShadowSystem.currentTimeMillis() + 12 * HOUR, alarms.get(0).getTriggerAtMs());
        assertEquals(12 * HOUR, alarms.get(0).getIntervalMs());
        assertEquals(1, shadowOf(mApp).getReceiversForIntent(new Intent(CONNECTIVITY_CHANGE)).size());
        assertEquals(1, shadowOf(mApp).getReceiversForIntent(new Intent("MiAdConfig_Timer_Action")).size());
    }

    @Test
    public void connectivityChangeFetchesStoresAndNotifies() throws Exception {
        // Version 5 is above the -1 the loader sends before anything is stored, so the server
        // answers updated with the keywords.
        serve(5, "casino", "loan");
        List<Object> told = new ArrayList<>();
        // The observer records each notification; exactly one is expected after the fetch.
        mLoader.addObserver((observable, arg) -> told.add(observable));

        connectivityChange();

        RecordedRequest request = mServer.takeRequest();
        assertEquals("POST /filter/text HTTP/1.1", request.getRequestLine());
        String body = request.getBody().readUtf8();
        // The body is a form, and the fields are matched by substring, so their order does not
        // matter.
        assertTrue(body, body.contains("clientInfo=test") && body.contains("appKey=MiAdSdk_i18n")
                && body.contains("version=-1"));
        assertEquals(5, prefs().getLong("version", -1));
        assertEquals(6 * HOUR, prefs().getLong("cacheTime", -1));
        // idleAll runs due tasks without advancing the shadow clock, so the stored fetch time
        // equals the current time.
        assertEquals(ShadowSystem.currentTimeMillis(), prefs().getLong("lastmodified", -1));
        // The server sends the keyword list as URL-safe Base64 of a JSON array; the file holds the
        // decoded JSON text.
        assertEquals("[\"casino\",\"loan\"]", storedKeywords());
        assertEquals(1, told.size());
    }

    @Test
    public void firedTimerFetches() throws Exception {
        serve(5, "casino");
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

        // Firing the scheduled alarm by hand should cause a single fetch, just as a connectivity
        // change does.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        idleAll();

        assertEquals(1, mServer.getRequestCount());
        assertEquals(5, prefs().getLong("version", -1));
    }

    @Test
    public void noRequestWithinTenSecondsOfflineOrWhileCacheIsFresh() throws Exception {
        // Version -1 equals what the loader sends, so the server answers status 0 with message ok.
        // One request is made, but nothing is stored.
        serve(-1, "casino");
        connectivityChange();
        // The second broadcast comes at the same clock time, so the ten-second throttle suppresses
        // it.
        connectivityChange();
        assertEquals("answered ok, then within 10 s", 1, mServer.getRequestCount());
        assertEquals(-1, prefs().getLong("version", -1));
        assertNull(storedKeywords());

        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, isNetworkConnected gives false, and 11 s later the throttle no
        // longer applies, so only being offline can explain the missing request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advance(Duration.ofSeconds(11));
        connectivityChange();
        assertEquals("offline", 1, mServer.getRequestCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Marking the cache as refreshed now must block the next fetch even though the throttle
        // and the network allow it.
        prefs().edit().putLong("lastmodified", ShadowSystem.currentTimeMillis()).commit();
        advance(Duration.ofSeconds(11));
        connectivityChange();
        assertEquals("cache window open", 1, mServer.getRequestCount());

        // Twelve hours later the cache window has closed and the second request goes out.
        advance(Duration.ofHours(12));
        connectivityChange();
        assertEquals("cache window closed", 2, mServer.getRequestCount());
    }

    @Test
    public void noSecondRequestWhileOneIsInFlight() throws Exception {
        serve(5, "casino");
        CountDownLatch release = new CountDownLatch(1);
        // The worker runs one task at a time, so any work the loader posts through ThreadUtils
        // waits behind this latch and the first fetch stays in flight.
        ThreadUtils.post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        mApp.sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        // Only the main looper moves, by 11 s. The ten-second throttle has therefore passed while
        // the first fetch still waits, so the second broadcast must be refused because a request
        // is in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        mApp.sendBroadcast(new Intent(CONNECTIVITY_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the queued work run; one request in total shows that the second
        // broadcast added none.
        release.countDown();
        idleAll();

        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void onlyAnUpdatedNewerAnswerWithKeywordsIsStored() {
        // Drives the cache manager and parser directly, with no server, to pin down which answers
        // are stored; a version code of -1 means nothing is stored yet.
        ConfigCacheManager manager = new ConfigCacheManager(mApp);
        // A body that is not JSON parses to null.
        assertNull("not JSON", new ConfigParser().analysisJson("<html>busy</html>"));

        // Each of the next four answers lacks one requirement (a status, status 0, message
        // updated, or non-empty keywords) and must leave the version at -1.
        manager.updateAdConfig(answer(null, "updated", "3", "[\"a\"]"));
        assertEquals("no status", -1, manager.getVersionCode());
        manager.updateAdConfig(answer("1", "updated", "3", "[\"a\"]"));
        assertEquals("status not 0", -1, manager.getVersionCode());
        manager.updateAdConfig(answer("0", "ok", "3", "[\"a\"]"));
        assertEquals("message not updated", -1, manager.getVersionCode());
        manager.updateAdConfig(answer("0", "updated", "3", ""));
        assertEquals("no keywords", -1, manager.getVersionCode());
        manager.updateAdConfig(answer("0", "updated", "3", "[\"a\"]"));
        assertEquals(3, manager.getVersionCode());
        // A second answer with the same version 3 is not stored, so the first keywords remain.
        manager.updateAdConfig(answer("0", "updated", "3", "[\"b\"]"));
        assertEquals("same version", "[\"a\"]", manager.syncLoadConfig().getBlackConfigList());
    }

    /**
     * A null argument puts a null value under its key, which HashMap allows, rather than leaving
     * the key out.
     */
    private static Map<String, String> answer(String status, String message, String version, String keywords) {
        Map<String, String> map = new HashMap<>();
        map.put("status", status);
        map.put("message", message);
        map.put("version", version);
        map.put("keywords", keywords);
        return map;
    }

    @Test
    public void failedRequestIsRetriedThreeTimesAMinuteApart() throws Exception {
        serve(5, "casino");
        // From here on, every request gets a 500.
        mServer.setFailing(true);
        connectivityChange();
        // At 59 s after the failed request there is still one request; at 60 s the first retry
        // goes out, so retries are a minute apart.
        advance(Duration.ofSeconds(59));
        assertEquals(1, mServer.getRequestCount());
        advance(Duration.ofSeconds(1));
        assertEquals(2, mServer.getRequestCount());

        // Five more minutes bring only two more attempts, so the first request plus three retries
        // makes four in all.
        for (int i = 0; i < 5; i++) {
            advance(Duration.ofMinutes(1));
        }
        assertEquals("three retries at most in 30 minutes", 4, mServer.getRequestCount());
    }

    @Test
    public void asyncLoadConfigDeliversStoredConfigOnMainThread() throws Exception {
        serve(5, "casino");
        // Stores version 5 first so the listener has a config to receive.
        connectivityChange();
        MiAdConfig[] delivered = new MiAdConfig[1];
        Thread[] thread = new Thread[1];

        // The listener records the config and the thread it ran on; onLoadFailed stays empty
        // because this path should not fail.
        mLoader.asyncLoadConfig(new ILoadConfigListener() {
            @Override
            public void onLoadSuccess(MiAdConfig config) {
                delivered[0] = config;
                thread[0] = Thread.currentThread();
            }

            @Override
            public void onLoadFailed(int errorCode) {
            }
        });
        // Lets both the load and its delivery run before the checks.
        idleAll();

        // Delivery must happen on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
        assertEquals(5, delivered[0].getLocalVersionCode());
        assertEquals(ShadowSystem.currentTimeMillis(), delivered[0].getLastModified());
        assertEquals(6 * HOUR, delivered[0].getCacheTime());
        assertEquals("[\"casino\"]", delivered[0].getBlackConfigList());
    }
}
