/*
 * Stand-in for the SDK's ad server (the hosts sdk.adsdk.example and server.example): an HTTPS server
 * on 127.0.0.1:443 that answers the SDK's config, publications, scripts and ad requests from the
 * data files under /stubserver/ on the class path, takes the SDK's POSTs (error logs, ad-session
 * reports, DMP records), and records every request it gets so tests can check what was sent.
 * The TLS key is the PKCS12 file named by the system property stub.server.keystore (password changeit).
 */
package com.bravotra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubAdServer {

    private static final String DATA_DIR = "/stubserver/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String LOGS_PATH = "/api/logs/errors/native";

    private static StubAdServer instance;

    /** One request the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> query, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = Collections.unmodifiableMap(query);
            this.body = body;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final JSONObject baseConfig;
    private final JSONArray publications;
    private final String controllerHtml;
    private final String tagHtml;
    private final String playerHtml;

    private final Map<String, Object> configOverrides = new LinkedHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private volatile boolean failing = false;

    private HttpsServer server;
    private ExecutorService executor;

    private StubAdServer() throws IOException, JSONException {
        baseConfig = new JSONObject(readData("config.json"));
        publications = new JSONArray(readData("publications.json"));
        controllerHtml = readData("controller.html");
        tagHtml = readData("tag.html");
        playerHtml = readData("player.html");
    }

    /** Starts the server once (per class loader); later calls return the running instance. */
    public static synchronized StubAdServer start() {
        if (instance == null) {
            try {
                StubAdServer s = new StubAdServer();
                s.listen();
                instance = s;
            } catch (Exception e) {
                throw new IllegalStateException("stub ad server could not start: " + e, e);
            }
        }
        return instance;
    }

    public void stop() {
        synchronized (StubAdServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Every request received on the given path (e.g. "/api/init"), in order of arrival. */
    public List<Request> requests(String path) {
        List<Request> res = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    res.add(r);
                }
            }
        }
        return res;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** While set, every /api/* request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Overrides one key of the config answer (a null value leaves the key out). */
    public void putConfig(String key, Object value) {
        synchronized (configOverrides) {
            configOverrides.put(key, value);
        }
    }

    public void resetConfig() {
        synchronized (configOverrides) {
            configOverrides.clear();
        }
    }

    private void listen() throws Exception {
        String keystorePath = System.getProperty("stub.server.keystore");
        if (keystorePath == null) {
            throw new IllegalStateException("system property stub.server.keystore is not set");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // The JDK's own TLS, whatever provider a test environment may have put first.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-ad-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);

        // The dispatcher thread takes the daemon state of the thread that starts the server, so
        // start it from a daemon thread: the server never keeps a test JVM alive.
        Thread starter = new Thread(server::start, "stub-ad-server-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> params = new LinkedHashMap<>(query);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            Request req = new Request(method, path, query, body, params);
            requests.add(req);
            answer(ex, req);
        } catch (Exception e) {
            send(ex, 500, JSON, error("stub error: " + e));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Request req) throws IOException, JSONException {
        if (failing && req.path.startsWith("/api/")) {
            send(ex, 500, JSON, error("server failure"));
            return;
        }
        switch (req.path) {
            case "/api/init":
                answerInit(ex, req);
                return;
            case "/api/publications":
                answerPublications(ex, req);
                return;
            case "/api/scripts":
                answerScripts(ex, req);
                return;
            case "/api/ad":
                answerAd(ex, req);
                return;
            default:
                if (req.method.equals("POST") && isPostPath(req.path)) {
                    send(ex, 200, JSON, "{}");
                } else {
                    send(ex, 404, JSON, error("not found: " + req.path));
                }
        }
    }

    private void answerInit(HttpExchange ex, Request req) throws IOException, JSONException {
        if (!hasBasicParams(ex, req)) return;
        JSONObject config = currentConfig();
        config.put("app_identifier", req.params.get("app_identifier"));
        String configTs = req.params.get("config_ts");
        if (configTs != null && configTs.equals(String.valueOf(config.optLong("CONFIGURATION_TS")))) {
            send(ex, 200, "text/plain; charset=utf-8", "ok");
        } else {
            send(ex, 200, JSON, config.toString());
        }
    }

    private void answerPublications(HttpExchange ex, Request req) throws IOException, JSONException {
        if (!hasBasicParams(ex, req)) return;
        String app = req.params.get("app_identifier");
        JSONArray res = new JSONArray();
        for (int i = 0; i < publications.length(); i++) {
            JSONObject pub = publications.getJSONObject(i);
            if (app.equals(pub.optString("app_identifier"))) {
                res.put(pub);
            }
        }
        send(ex, 200, JSON, res.toString());
    }

    private void answerScripts(HttpExchange ex, Request req) throws IOException, JSONException {
        if (!hasBasicParams(ex, req)) return;
        String version = currentConfig().optString("convoy_version");
        if (!version.equals(req.params.get("convoy_version"))) {
            send(ex, 404, JSON, error("no scripts for convoy_version " + req.params.get("convoy_version")));
            return;
        }
        JSONObject res = new JSONObject();
        res.put("controller.html", controllerHtml.replace("{{convoy_version}}", version));
        res.put("tag.html", tagHtml);
        res.put("player.html", playerHtml);
        send(ex, 200, JSON, res.toString());
    }

    private void answerAd(HttpExchange ex, Request req) throws IOException, JSONException {
        JSONObject pub = findPublication(req.params.get("s"));
        if (pub == null) {
            send(ex, 404, JSON, error("no ad for inventory hash " + req.params.get("s")));
            return;
        }
        String invh = pub.getString("invh");
        int width = toInt(req.params.get("adspace_width"));
        int height = toInt(req.params.get("adspace_height"));
        String type = "video".equalsIgnoreCase(req.params.get("r_type")) ? "video" : "html";
        double cpm = pub.optDouble("cpm", 0);

        String html = "<html><body style=\"margin:0;padding:0\">"
                + "<div class=\"ad\" data-invh=\"" + invh + "\" style=\"width:" + width + "px;height:" + height + "px\">"
                + "Test " + type + " ad " + invh + " " + width + "x" + height
                + "</div></body></html>";
        JSONObject res = new JSONObject();
        res.put("ad", html);
        res.put("type", type);
        res.put("cpm", cpm);
        ex.getResponseHeaders().set("X-Pricing-CPM", String.valueOf(cpm));
        send(ex, 200, JSON, res.toString());
    }

    private boolean hasBasicParams(HttpExchange ex, Request req) throws IOException {
        if (isEmpty(req.params.get("ts")) || isEmpty(req.params.get("app_identifier"))) {
            send(ex, 400, JSON, error("missing ts or app_identifier"));
            return false;
        }
        return true;
    }

    /** The paths the SDK posts to: the error log path and those of the config's reporting and DMP urls. */
    private boolean isPostPath(String path) {
        if (path.equals(LOGS_PATH)) return true;
        JSONObject config = currentConfig();
        return path.equals(pathOf(config.optString("reporting_server_url")))
                || path.equals(pathOf(config.optString("dmp_url")));
    }

    private JSONObject findPublication(String invh) throws JSONException {
        if (invh == null) return null;
        for (int i = 0; i < publications.length(); i++) {
            JSONObject pub = publications.getJSONObject(i);
            if (invh.equalsIgnoreCase(pub.optString("invh"))) {
                return pub;
            }
        }
        return null;
    }

    private JSONObject currentConfig() {
        try {
            JSONObject config = new JSONObject(baseConfig.toString());
            synchronized (configOverrides) {
                for (Map.Entry<String, Object> e : configOverrides.entrySet()) {
                    config.put(e.getKey(), e.getValue());
                }
            }
            return config;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> res = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return res;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            res.put(decode(name), decode(value));
        }
        return res;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String pathOf(String url) {
        try {
            return URI.create(url).getPath();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readData(String name) throws IOException {
        try (InputStream in = StubAdServer.class.getResourceAsStream(DATA_DIR + name)) {
            if (in == null) {
                throw new IOException("missing stub data " + DATA_DIR + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
