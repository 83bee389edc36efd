// Stand-in for the ad server (display ads, product ads and event tracking), which can't be had here.
// It serves HTTPS on localhost with a certificate made when the first one starts in this JVM; a run trusts it through
// the JVM setting javax.net.ssl.trustStore (with javax.net.ssl.trustStorePassword), a PKCS12 file that it writes then.
// Ads come from data/ads.json beside it, picked by the request's ad unit or page type and filters, as many as asked;
// media files come from data/media; every request is recorded so that a test or a run can read it back.
package adserver;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInAdServer implements AutoCloseable {

    /** One request as the stand-in received it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final HttpUrl url;
        public final String body;

        Received(String method, String path, HttpUrl url, String body) {
            this.method = method;
            this.path = path;
            this.url = url;
            this.body = body;
        }

        public String query(String name) {
            return url.queryParameter(name);
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IllegalStateException("Body is not a JSON object: " + body, e);
            }
        }

        @Override
        public String toString() {
            return method + " " + url + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static HeldCertificate certificate;

    private final MockWebServer server = new MockWebServer();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failingPaths = Collections.synchronizedMap(new HashMap<>());
    private JSONObject data;

    /** Starts on a free port of this machine. */
    public static StandInAdServer start() throws IOException {
        StandInAdServer stub = new StandInAdServer();
        stub.server.useHttps(serverCertificates().sslSocketFactory(), false);
        stub.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return stub.answer(request);
            }
        });
        stub.server.start(java.net.InetAddress.getByName("localhost"), 0);
        stub.data = loadData("https://" + stub.host());
        return stub;
    }

    /** "localhost:PORT", as the SDK's Builder takes a host. */
    public String host() {
        return "localhost:" + server.getPort();
    }

    /** Every request received whose path starts with the prefix, oldest first. */
    public List<Received> received(String pathPrefix) {
        synchronized (received) {
            return received.stream().filter(r -> r.path.startsWith(pathPrefix)).collect(Collectors.toList());
        }
    }

    /** Answers the requests whose path starts with the prefix with this HTTP status from now on (0 to stop). */
    public void failWith(String pathPrefix, int status) {
        if (status == 0) failingPaths.remove(pathPrefix); else failingPaths.put(pathPrefix, status);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String body = request.getBody().readUtf8();
        received.add(new Received(request.getMethod(), path, url, body));
        synchronized (failingPaths) {
            for (Map.Entry<String, Integer> e : failingPaths.entrySet()) {
                if (path.startsWith(e.getKey())) return json(e.getValue(), "{\"error\":\"failing on purpose\"}");
            }
        }
        try {
            if (path.startsWith("/media/")) return media(path.substring("/media/".length()));
            switch (path) {
                case "/v2/bsda": return json(200, displayAds(values(url, "au[]"), null, count(url.queryParameter("pcnt_au"))));
                case "/v2/bsda/pt": return json(200, displayAds(null, url.queryParameter("pt"), count(url.queryParameter("pcnt_au"))));
                case "/sda": return json(200, productAds(url.queryParameter("page_type"), count(url.queryParameter("pcnt")),
                        values(url, "keywords[]"), values(url, "categories[]"), values(url, "sku_ids[]")));
                case "/sda/v1": {
                    JSONObject req = new JSONObject(body);
                    return json(200, productAds(req.optString("page_type", "TPA"), req.optInt("pcnt", 1),
                            strings(req.optJSONArray("keywords")), strings(req.optJSONArray("categories")),
                            strings(req.optJSONArray("sku_ids"))));
                }
                case "/aclick":
                case "/events":
                    return json(200, "{\"ok\":true}");
                case "/events/batch":
                    return json(200, "{}");
                default:
                    // Third-party impression and click trackers named by the ads.
                    if (path.startsWith("/tp/")) return json(200, "{}");
                    return json(404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            return json(400, "{\"error\":\"bad request\"}");
        }
    }

    /** Ad units' ads, or the ads of the units serving a page type; each unit gives at most `count` ads. */
    private String displayAds(List<String> adUnits, String pageType, int count) throws JSONException {
        JSONObject units = data.getJSONObject("display");
        JSONObject ads = new JSONObject();
        for (String unit : iterable(units.keys())) {
            JSONObject entry = units.getJSONObject(unit);
            boolean wanted = adUnits != null ? adUnits.contains(unit)
                    : pageType != null && strings(entry.optJSONArray("page_types")).contains(pageType);
            if (!wanted) continue;
            JSONArray all = entry.getJSONArray("ads");
            JSONArray some = new JSONArray();
            for (int i = 0; i < all.length() && i < count; i++) some.put(all.get(i));
            ads.put(unit, some);
        }
        return new JSONObject().put("ads", ads).toString();
    }

    /** Products shown on the page type that match every filter given, at most `count`. */
    private String productAds(String pageType, int count, List<String> keywords, List<String> categories,
                              List<String> skuIds) throws JSONException {
        JSONArray all = data.getJSONArray("products");
        JSONArray some = new JSONArray();
        for (int i = 0; i < all.length() && some.length() < count; i++) {
            JSONObject product = all.getJSONObject(i);
            if (pageType != null && !strings(product.optJSONArray("page_types")).contains(pageType)) continue;
            if (!keywords.isEmpty() && keywords.stream().noneMatch(k -> matchesKeyword(product, k))) continue;
            if (!categories.isEmpty() && categories.stream().noneMatch(c -> c.equalsIgnoreCase(product.optString("categoryL1"))
                    || c.equalsIgnoreCase(product.optString("categoryL2")) || c.equalsIgnoreCase(product.optString("categoryL3")))) continue;
            if (!skuIds.isEmpty() && strings(product.optJSONArray("related_skus")).stream().noneMatch(skuIds::contains)) continue;
            JSONObject ad = new JSONObject(product.toString());
            ad.remove("page_types");
            ad.remove("related_skus");
            some.put(ad);
        }
        return new JSONObject().put("products", some).toString();
    }

    private static boolean matchesKeyword(JSONObject product, String keyword) {
        String k = keyword.toLowerCase(Locale.ROOT);
        return product.optString("name").toLowerCase(Locale.ROOT).contains(k)
                || product.optString("brand").toLowerCase(Locale.ROOT).contains(k)
                || product.optString("categoryL1").toLowerCase(Locale.ROOT).contains(k);
    }

    private MockResponse media(String name) {
        try (InputStream in = StandInAdServer.class.getResourceAsStream("/adserver/media/" + name)) {
            if (in == null || name.contains("/")) return json(404, "{\"error\":\"no such media\"}");
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            // Media is read through the JDK's URL connections, which keep an idle connection open for 5 s, as long as
            // shutdown() waits for it: each answer closes its connection, so the server can stop.
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", type).setHeader("Connection", "close")
                    .setBody(new Buffer().write(in.readAllBytes()));
        } catch (IOException e) {
            return json(500, "{\"error\":\"media unreadable\"}");
        }
    }

    /** A list parameter, sent either as repeated keys (au[]=a&au[]=b) or as one "[a, b]" value. */
    private static List<String> values(HttpUrl url, String name) {
        List<String> out = new ArrayList<>();
        for (String v : url.queryParameterValues(name)) {
            if (v == null) continue;
            if (v.startsWith("[") && v.endsWith("]")) {
                for (String part : v.substring(1, v.length() - 1).split(",")) if (!part.trim().isEmpty()) out.add(part.trim());
            } else {
                out.add(v);
            }
        }
        return out;
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    private static int count(String value) {
        try {
            return value == null ? 1 : Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        return () -> it;
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static JSONObject loadData(String base) throws IOException {
        try (InputStream in = StandInAdServer.class.getResourceAsStream("/adserver/ads.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{base}}", base);
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("adserver/ads.json is not valid JSON", e);
        }
    }

    /** The certificate is made once per JVM, so that a client built earlier keeps trusting later servers. */
    private static synchronized HandshakeCertificates serverCertificates() throws IOException {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1").build();
            writeTrustStore(certificate);
        }
        return new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    }

    private static void writeTrustStore(HeldCertificate held) throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) throw new IllegalStateException("Set javax.net.ssl.trustStore to the file the stand-in writes");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (OutputStream out = new FileOutputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, password);
            store.setCertificateEntry("stand-in-ad-server", held.certificate());
            store.store(out, password);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Could not write the trust store", e);
        }
    }
}
