/*
 * Passes bytes straight to android.util.Base64, which throws IllegalArgumentException on malformed
 * input.
 */
package com.xiaomi.ad.i18n.internal.utils.base64;

import android.util.Base64;

/**
 * Flags are android.util.Base64's.
 */
public class AndroidBase64 {

    public static byte[] decode(byte[] input, int flags) {
        return Base64.decode(input, flags);
    }
}
