/*
 * Sends one blocking HTTP request per call through HttpURLConnection and returns the response body
 * as a string, or the NET_EXCEPTION marker on failure. Every verb helper funnels into request.
 * That method appends URL-encoded parameters to the query for GET and opens a connection with
 * fixed timeouts. It then sets the method, writes a form body only for POST, and reads the body
 * only for a 200 response.
 */
package com.xiaomi.ad.i18n.internal.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetUtil {

    public static enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private static final String TAG = "NetUtil";
    private static final boolean DEBUG = true;

    /**
     * This marker is returned instead of a body for a non-200 status, for any exception, or when
     * the network check fails.
     */
    public static final String NET_EXCEPTION = "MethodException";

    private static final String PARAM_KEY_DEVICE = "d";
    private static final String PARAM_KEY_CARRIER = "c";
    private static final String PARAM_KEY_REGION = "r";
    private static final String PARAM_KEY_LANG = "l";
    private static final String PARAM_KEY_MIUI_VERSION = "v";
    private static final String PARAM_KEY_APP_VERSION = "e";
    private static final String PARAM_KEY_VERSIONTYPE = "t";
    private static final String PARAM_KEY_MI = "a";
    private static final String PARAM_KEY_ANDROID_ID = "x";
    private static final String PARAM_KEY_IMEI = "m";
    private static final String PARAM_KEY_SIGN = "sign";
    private static final String PARAM_KEY_NETWORK_TYPE = "n";

    private static final String UNKNOWN_STR = "unknown";
    private static final HashMap<String, String> STATIC_PARAMS = new HashMap<String, String>();

    public static String post(Map<String, String> params, String url) {
        return request(params, url, HttpMethod.POST);
    }

    public static String put(Map<String, String> params, String url) {
        return request(params, url, HttpMethod.PUT);
    }

    public static String get(Map<String, String> params, String url) {
        return request(params, url, HttpMethod.GET);
    }

    public static String delete(Map<String, String> params, String url) {
        return request(params, url, HttpMethod.DELETE);
    }

    /**
     * The URL-only overloads pass null params, so no query string or body is added.
     */
    public static String post(String url) {
        return post(null, url);
    }

    public static String put(String url) {
        return put(null, url);
    }

    public static String get(String url) {
        return get(null, url);
    }

    public static String delete(String url) {
        return delete(null, url);
    }

    /**
     * Exceptions raised inside never reach the caller; they all become NET_EXCEPTION. For GET,
     * params either join an existing query with & or start one with ?. For example, "h/p?x=1" with
     * {a=b} becomes "h/p?x=1&a=b", and an empty map still appends a bare ? or &. PUT and DELETE
     * send no params at all.
     */
    public static String request(Map<String, String> params, String url, HttpMethod method) {
        if (!isConnectNetworkAlow()) {
            return NET_EXCEPTION;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            if (method == HttpMethod.GET && params != null) {
                String parameters = encodeParameters(params);

                if (url.contains("?")) {
                    url = url.concat("&").concat(parameters);
                } else {
                    url = url.concat("?").concat(parameters);
                }
            }

            Log.d(TAG, "request start : " + url);

            URL parsedUrl = new URL(url);
            connection = openConnection(parsedUrl);
            setConnectionParametersForRequest(connection, method, params);

            // getResponseCode sends the request and waits for the status, so any POST body must
            // already be written. Any status other than 200, including other 2xx codes, yields
            // NET_EXCEPTION.
            final int responseCode = connection.getResponseCode();
            Log.d(TAG, " responseCode :  " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return NET_EXCEPTION;
            }

            is = connection.getInputStream();
            bos = new ByteArrayOutputStream();
            int len = 0;
            // Copies the body in 4096-byte chunks until read returns -1; bos.toString then decodes
            // it with the platform default charset.
            byte[] buffer = new byte[4096];
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            String result = bos.toString();
            Log.d(TAG, "request result  : " + result);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return NET_EXCEPTION;
        } finally {
            // Streams and the connection are closed here whether the request succeeded or not.
            close(is);
            close(bos);
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    private static void close(Closeable close) {
        if (close != null) {
            try {
                close.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * This always returns true, so the guard in request never returns early.
     */
    public static boolean isConnectNetworkAlow() {
        return true;
    }

    /**
     * Maps the enum to the HTTP verb, and only POST uses params. All four current values have
     * cases, so the default branch runs only if HttpMethod gains a value.
     */
    @SuppressWarnings("deprecation")
    private static void setConnectionParametersForRequest(HttpURLConnection connection, HttpMethod method,
            Map<String, String> params) throws IOException {
        switch (method) {
        case GET:
            connection.setRequestMethod("GET");
            break;
        case DELETE:
            connection.setRequestMethod("DELETE");
            break;
        case POST:
            connection.setRequestMethod("POST");
            addBodyIfExists(connection, params);
            break;
        case PUT:
            connection.setRequestMethod("PUT");
            break;
        default:
            throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * Connecting and each blocking read both time out after 15000 ms; a timeout surfaces as
     * NET_EXCEPTION through the catch in request.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int timeoutMs = 15000;
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order, with each
     * side URL-encoded as UTF-8. For example, {"a b": "c&d"} gives "a+b=c%26d", and an empty map
     * gives an empty string.
     */
    private static String encodeParameters(Map<String, String> params) {
        final String paramsEncoding = "UTF-8";
        StringBuilder encodedParams = new StringBuilder();

        try {
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!isFirst) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                isFirst = false;
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("Encoding not supported: " + encodedParams, uee);
        }
    }

    /**
     * Writes a form body only for a non-empty map, so a null or empty map sends the POST with no
     * body. setDoOutput must come before getOutputStream. The stream is closed so the body is
     * complete before request asks for the response code.
     */
    private static void addBodyIfExists(HttpURLConnection connection, Map<String, String> params) throws IOException {
        byte[] body = null;
        if (params != null && params.size() > 0) {
            String parameters = encodeParameters(params);
            Log.d(TAG, " post body : " + parameters);
            body = parameters.getBytes();
        }

        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Returns the given map unchanged, adding nothing.
     */
    public static Map<String, String> addGeneralParam(Map<String, String> params) {
        return params;
    }
}
