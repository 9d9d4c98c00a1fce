/*
 * Checks NetUtil against the local server: a GET encodes its map as a query string and a POST
 * sends a UTF-8 form. A 404 or an unreachable server yields the text MethodException instead of a
 * body.
 */
package com.xiaomi.ad.i18n.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import configserver.ConfigServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {
    private static final String URL = "https://adconfig.example/filter/text";

    @Test
    public void getSendsQueryPostSendsFormAndFailuresGiveMethodException() throws Exception {
        try (ConfigServer server = new ConfigServer(5, 1000L, "casino")) {
            // The server answers 404 to anything but POST /filter/text, and the space in "a b" is
            // encoded as a plus.
            assertEquals("404", "MethodException", NetUtil.get(Collections.singletonMap("q", "a b"), URL));
            RecordedRequest get = server.takeRequest();
            assertEquals("GET /filter/text?q=a+b HTTP/1.1", get.getRequestLine());

            Map<String, String> form = new LinkedHashMap<>();
            form.put("appKey", "MiAdSdk_i18n");
            form.put("version", "1");
            // Version 1 is below the server's 5, so the answer carries message updated.
            String answer = NetUtil.post(form, URL);
            assertTrue(answer, answer.contains("\"message\":\"updated\""));
            RecordedRequest post = server.takeRequest();
            assertEquals("appKey=MiAdSdk_i18n&version=1", post.getBody().readUtf8());
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8", post.getHeader("Content-Type"));
        }
        // The server has closed by now, so the connection itself fails.
        assertEquals("no connection", "MethodException", NetUtil.post(URL));
    }
}
