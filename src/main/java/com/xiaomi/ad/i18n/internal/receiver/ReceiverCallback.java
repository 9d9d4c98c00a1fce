/*
 * Callback that BaseReceiver invokes with each matching intent.
 */
package com.xiaomi.ad.i18n.internal.receiver;

import android.content.Intent;

public interface ReceiverCallback {

    void onReceived(Intent intent);
}
