package com.xiaomi.ad.i18n.internal.config;

import android.text.TextUtils;

import com.xiaomi.ad.i18n.internal.utils.DecodeUtils;
import com.xiaomi.ad.i18n.internal.utils.JsonUtils;

import java.util.List;
import java.util.Map;

/**
 * Turns the raw server response into a flat string map.
 */
public class ConfigParser {

    private static final String TAG = "ConfigParser";

    public ConfigParser() {
    }


    /**
     * Returns null for empty input, invalid JSON or an empty object. Otherwise the "keywords" value
     * is replaced in the map by its DecodeUtils.decode result, so later steps only see the decoded
     * list.
     */
    public Map<String, String> analysisJson(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        Map<String, String> map = JsonUtils.json2Map(data);
        if ((map == null) || map.isEmpty()) {
            return null;
        }

        if (map.containsKey("keywords")) {
            String blackListStr = map.get("keywords");
            String deBlackListStr = DecodeUtils.decode(blackListStr);
            map.put("keywords", deBlackListStr);
        }
        return map;
    }

    /**
     * Returns null rather than an empty list, so callers need only a null check.
     */
    public List<String> analysisJsonArray(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        List<String> resultList = JsonUtils.jsonArray2List(data);
        if ((resultList == null) || resultList.isEmpty()) {
            return null;
        }
        return resultList;
    }
}
