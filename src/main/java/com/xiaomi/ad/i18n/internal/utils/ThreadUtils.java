package com.xiaomi.ad.i18n.internal.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * One background worker with its own Looper, so a posted task may create a Handler on it, and a
 * way back to the main thread.
 */
public class ThreadUtils {
    private static Handler sWorkHandler;

    private static synchronized Handler getWorkHandler() {
        if (sWorkHandler == null) {
            HandlerThread thread = new HandlerThread("MiAdWorker");
            thread.start();
            sWorkHandler = new Handler(thread.getLooper());
        }
        return sWorkHandler;
    }

    public static void post(Runnable task) {
        getWorkHandler().post(task);
    }

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
