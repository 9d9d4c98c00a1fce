package com.xiaomi.ad.i18n;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.ad.i18n.internal.config.MiConfigLoader;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Drives the Robolectric host: the library's work hops between the main thread and its worker.
 */
public final class TestLoops {

    /** Runs the due tasks of every looper, main and worker, until the hops settle. */
    public static void idleAll() {
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    public static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        idleAll();
    }

    /** The loader keeps its first context for the process; each test starts from a fresh one. */
    public static void resetLoader() throws ReflectiveOperationException {
        Field instance = MiConfigLoader.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
