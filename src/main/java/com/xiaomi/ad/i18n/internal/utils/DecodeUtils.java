/*
 * Decodes a Base64 string with AndroidBase64 into text using the platform default charset,
 * returning null for null or empty input.
 */
package com.xiaomi.ad.i18n.internal.utils;

import android.text.TextUtils;

import com.xiaomi.ad.i18n.internal.utils.base64.AndroidBase64;

public class DecodeUtils {

    public static String decode(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        byte[] decodeData = AndroidBase64.decode(str.getBytes(), 10);
        return new String(decodeData);
    }
}
