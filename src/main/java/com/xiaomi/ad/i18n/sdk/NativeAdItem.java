package com.xiaomi.ad.i18n.sdk;

/**
 * A native ad as the app hands it to AdsBlocker.
 */
public interface NativeAdItem {

    String getTitle();

    String getDes();
}
