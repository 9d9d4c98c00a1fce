/*
 * Converts JSON text into a flat string map or an ordered string list. Both return null instead of
 * throwing for empty input, malformed JSON or an empty result.
 */
package com.xiaomi.ad.i18n.internal.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Keeps only entries whose key and string form of the value are both non-empty, and returns
     * null if none survive. For example, {"a":"x","b":"","c":2} gives {a=x, c=2}.
     */
    public static Map<String, String> json2Map(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(jsonString);
            if (jsonObject.length() == 0) {
                return null;
            }
            HashMap<String, String> resultMap = new HashMap<String, String>();
            String key;
            String value;

            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                key = iterator.next();
                value = jsonObject.getString(key);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    resultMap.put(key, value);
                }
            }

            if (!resultMap.isEmpty()) {
                return resultMap;
            }
        } catch (JSONException e) {
            return null;
        }


        return null;
    }

    /**
     * Keeps every element in order, converted by optString, without dropping empty strings. For
     * example, ["a",1,""] gives the list a, 1 and an empty string.
     */
    public static List<String> jsonArray2List(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONArray jsonArray = null;

        try {
            jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() == 0) {
                return null;
            }

            List<String> jsonArrayList = new LinkedList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonArrayList.add(jsonArray.optString(i));
            }
            return jsonArrayList;
        } catch (JSONException e) {
            return null;
        }


    }
}
