/*
 * A broadcast receiver that fans each intent with a registered action out to all registered
 * callbacks. Actions and callbacks are added through chained calls and kept in copy-on-write
 * collections, so adding one while onReceive iterates neither throws nor changes the pass already
 * under way.
 */
package com.xiaomi.ad.i18n.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each received intent whose action was added to every added callback.
 */
public class BaseReceiver extends BroadcastReceiver {
    private Set<String> mActions = new CopyOnWriteArraySet<>();
    private List<ReceiverCallback> mCallbacks = new CopyOnWriteArrayList<>();

    public BaseReceiver addAction(String action) {
        mActions.add(action);
        return this;
    }

    public BaseReceiver addCallback(ReceiverCallback callback) {
        mCallbacks.add(callback);
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, or an action never added, is dropped before any callback runs.
        if (intent == null || !mActions.contains(intent.getAction())) {
            return;
        }
        for (ReceiverCallback callback : mCallbacks) {
            callback.onReceived(intent);
        }
    }
}
