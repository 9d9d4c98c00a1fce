/*
 * Holds the shared string constants: log tags, the short keys and event values used in tracking
 * reports, request and response codes, and the keys, names and endpoint used when requesting and
 * parsing the ad config.
 */
package com.xiaomi.ad.i18n.internal.utils;

public class Constants {
    public static final String LOG_TAG = "MiAdsSdk_i18n";
    public static final String CONFIG_KEY = "systemadsolution_i18n";

    /**
     * Short field names used as keys in tracking reports.
     */
    public static final String KEY_TRACK_PKG = "pn";
    public static final String KEY_TRACK_EXPERIMENT = "ei"; // 代表试验
    public static final String KEY_TRACK_TRIGGER = "ti"; // 代表触发入口
    public static final String KEY_TRACK_AD_ID = "ai"; // 代表广告条目ID。
    public static final String KEY_TRACK_NET_TYPE = "n"; // 代表网络情况
    public static final String KEY_TRACK_AD_EVENT = "e"; // 代表事件
    public static final String KEY_TRACK_SRC = "src";
    public static final String KEY_SLOT_ID = "si";
    public static final String KEY_TRACK_RETRIEVE_TIME = "rt";
    public static final String KEY_EVENT_TIME = "t";
    public static final String KEY_TEMPLATE_ID = "tp";
    public static final String KEY_TAG_ID = "tagid";
    public static final String KEY_PLATFORM = "pf";
    public static final String KEY_EXTRA_INFO = "ex";
    public static final String KEY_APP_KEY = "appKey";

    // Constants used as value for AD_EVENT
    public static final String AD_EVENT_VIEW = "VIEW";
    public static final String AD_EVENT_CLICK = "CLICK";
    public static final String AD_EVENT_CLICK_CLIENT_REPORT = "CLICK-UR"; // 客户端上报的点击
    /**
     * This platform value pairs with KEY_PLATFORM rather than being an event value.
     */
    public static final String VALUE_PLATFORM_XIAOMI = "m";
    public static final String AD_EVENT_CLOSE_VIEW = "CLOSE"; // 关闭

    /**
     * Request codes take the prefix fb or im, as the names stand, and end in s for synchronous or
     * a for asynchronous, matching the constant names.
     */
    public static final String AD_FB_SYNC_REQ = "fbs";
    public static final String AD_FB_ASYNC_REQ = "fba";
    public static final String AD_IM_SYNC_REQ = "ims";
    public static final String AD_IM_ASYNC_REQ = "ima";

    /**
     * Response codes append -r, -rs for succeeded or -rf for failed to the matching request code.
     */
    public static final String AD_FB_SYNC_RES = "fbs-r";
    public static final String AD_FB_ASYNC_RES_SUCCEED = "fba-rs";
    public static final String AD_FB_ASYNC_RES_FAILED = "fba-rf";
    public static final String AD_IM_SYNC_RES_SUCCEED = "ims-rs";
    public static final String AD_IM_SYNC_RES_FAILED = "ims-rf";
    public static final String AD_IM_ASYNC_RES = "ima-r";

    public static final String AD_FB_ASYNC_PARSE_FAILED = "fba-pe"; // 解析错误，解析不到字段
    public static final String AD_IM_ASYNC_PARSE_FAILED = "ima-pe"; // 解析错误，解析不到字段

    public static final String AD_ERROR_CODE = "err";


    /**
     * These constants cover config loading: the log tag, endpoint, file name, timer action,
     * request keys and response field keys.
     */
    public static final String CONFIG_LOG_TAG = "MiAdConfig";
    public static final String AD_CONFIG_URL_DESTINATION = "http://api.ad.example/filter/text";
    public static final String FILE_NAME = "MiAdConfig";
    public static final String MIADCONFIG_TIMER_ACTION = "MiAdConfig_Timer_Action";
    public static final String KEY_REQUEST_CLIENTINFO = "clientInfo";
    /**
     * This holds the same string as KEY_APP_KEY, and KEY_VERSIONCODE equals KEY_REQUEST_VERSION,
     * so each pair cannot be told apart by value.
     */
    public static final String KEY_REQUEST_APPKEY = "appKey";
    public static final String KEY_REQUEST_VERSION = "version";
    public static final String VALUE_APP_KEY = "MiAdSdk_i18n";
    public static final String KEY_STATUS = "status";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_CACHETIME = "cacheTime";
    public static final String KEY_VERSIONCODE = "version";
    public static final String KEY_LASTMODIFIED = "lastmodified";
}
