package com.xiaomi.ad.i18n.internal.config;

/**
 * Receives the result of MiConfigLoader.asyncLoadConfig; both callbacks run through
 * ThreadUtils.runOnUiThread.
 */
public interface ILoadConfigListener {

    /**
     * Called when the config has been loaded without error.
     *
     * @param config the configuration object
     */
    void onLoadSuccess(MiAdConfig config);

    /**
     * Called when the config could not be loaded.
     *
     * @param errorCode error type
     */
    void onLoadFailed(int errorCode);
}
