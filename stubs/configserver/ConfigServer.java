/*
 * Stand-in for the remote config server behind https://adconfig.example/filter/text, which can't
 * be had here. stubs/hosts points adconfig.example at 127.0.0.1; this serves HTTPS there on port
 * 443 with a self-signed certificate that it makes the client trust. It holds the version, cache
 * time and keywords its caller gives it and answers each POST from the request's form.
 */
package configserver;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ConfigServer extends Dispatcher implements Closeable {
    private static final String APP_KEY = "MiAdSdk_i18n";
    private final MockWebServer mServer = new MockWebServer();
    private final long mVersion;
    private final long mCacheTime;
    private final String[] mKeywords;
    private volatile boolean mFailing;

    public ConfigServer(long version, long cacheTime, String... keywords) throws IOException {
        mVersion = version;
        mCacheTime = cacheTime;
        mKeywords = keywords;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("adconfig.example").build();
        mServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** While failing, every request gets a 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    public int getRequestCount() {
        return mServer.getRequestCount();
    }

    /** The next request received, or null if none comes within a second. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return mServer.takeRequest(1, TimeUnit.SECONDS);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (mFailing) {
            return new MockResponse().setResponseCode(500);
        }
        if (!"POST".equals(request.getMethod()) || !"/filter/text".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, String> form = parseForm(request.getBody().clone().readUtf8());
        try {
            JSONObject answer = new JSONObject();
            if (!APP_KEY.equals(form.get("appKey"))) {
                answer.put("status", 1).put("message", "unknown appKey");
            } else if (parseVersion(form.get("version")) < mVersion) {
                String list = new JSONArray(Arrays.asList(mKeywords)).toString();
                answer.put("status", 0).put("message", "updated").put("version", mVersion)
                        .put("cacheTime", mCacheTime).put("keywords", Base64.getUrlEncoder()
                                .encodeToString(list.getBytes(StandardCharsets.UTF_8)));
            } else {
                answer.put("status", 0).put("message", "ok");
            }
            return new MockResponse().setBody(answer.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static long parseVersion(String version) {
        try {
            return Long.parseLong(version);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    @Override
    public void close() throws IOException {
        mServer.shutdown();
    }
}
