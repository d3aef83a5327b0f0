// Stand-in for the app's web API, which cannot be had: a small HTTPS replacement that answers
// app_url + "/wp-json/master/<action>/" (app_url = https://localhost:18443) from the in-memory
// ApiState, and serves the files and web pages it hands out. JDK + org.json only; it runs inside
// the Robolectric JVM of the tests and of the README's start command (AppHost).
package apiserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts, stops and resets the API replacement; records what each action received. */
public final class ApiServer {

    public static final int PORT = 18443;
    public static final String BASE_URL = "https://localhost:" + PORT;
    public static final String API_PREFIX = "/wp-json/master/";
    static final String KEYSTORE_PASSWORD = "changeit";

    /** One request as it arrived, with the status it was answered with. */
    public static final class Request {
        public final String method;
        /** The action ("login", "get"...), or the path for files and pages. */
        public final String action;
        public final String path;
        /** The body: JSON text, "" for a GET, or a JSON summary {part, filename, size} of an upload. */
        public final String body;
        public final int status;
        public final String answer;

        Request(String method, String action, String path, String body, int status, String answer) {
            this.method = method;
            this.action = action;
            this.path = path;
            this.body = body;
            this.status = status;
            this.answer = answer;
        }

        public JSONObject bodyJson() {
            try {
                return body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        public JSONObject answerJson() {
            try {
                return answer == null || answer.isEmpty() ? null : new JSONObject(answer);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status;
        }
    }

    /**
     * Each Robolectric sandbox loads its own copy of this class. The running copy leaves its stop
     * action in the system properties, so a copy from another sandbox can free the port first.
     */
    private static final String RUNNING = "apiserver.ApiServer.running";
    private static final Runnable STOPPER = ApiServer::stop;
    private static final ApiState STATE = new ApiState();
    private static final List<Request> LOG = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;
    private static ExecutorService pool;

    /** Starts the server on port 18443 (makes the keystore first when missing). Idempotent. */
    public static synchronized void start() {
        if (server != null) return;
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable && other != STOPPER) ((Runnable) other).run();
        try {
            File keystore = keystoreFile();
            ensureKeystore(keystore);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.createContext("/", ApiServer::handle);
            s.start();
            server = s;
            System.getProperties().put(RUNNING, STOPPER);
        } catch (Exception e) {
            throw new IllegalStateException("API replacement could not start on port " + PORT + ": " + e, e);
        }
    }

    /** Stops the server (state is kept until reset()). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        pool = null;
        System.getProperties().remove(RUNNING, STOPPER);
    }

    /** Clears all state and the request log (call between tests). */
    public static void reset() {
        STATE.clear();
        LOG.clear();
    }

    /** The state, with the hooks tests use (setPaid, setSubscription, createUser...). */
    public static ApiState state() {
        return STATE;
    }

    /** The last request of this action ("login", "upload"...), or null. */
    public static Request lastRequest(String action) {
        synchronized (LOG) {
            for (int i = LOG.size() - 1; i >= 0; i--) {
                if (LOG.get(i).action.equals(action)) return LOG.get(i);
            }
        }
        return null;
    }

    /** The body of the last request of this action, parsed ({} for a GET), or null when none came. */
    public static JSONObject lastBody(String action) {
        Request r = lastRequest(action);
        return r == null ? null : r.bodyJson();
    }

    /** How many requests of this action were handled (each is logged just before it is answered). */
    public static int requestCount(String action) {
        int n = 0;
        synchronized (LOG) {
            for (Request r : LOG) if (r.action.equals(action)) n++;
        }
        return n;
    }

    /** Waits (real time) until at least count requests of this action were handled. */
    public static boolean awaitRequests(String action, int count, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requestCount(action) < count) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ HTTP

    private static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        try {
            byte[] raw = readAll(ex.getRequestBody());
            if (path.startsWith(API_PREFIX)) {
                api(ex, path, method, raw);
            } else if (path.startsWith("/files/")) {
                file(ex, path, method);
            } else {
                page(ex, path, method);
            }
        } catch (Throwable t) {
            try {
                sendJson(ex, 500, ascii(ApiState.failBody("server_error", "Server error: " + t).toString()), method);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String path, String method, byte[] raw) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String action = path.substring(API_PREFIX.length());
        if (action.endsWith("/")) action = action.substring(0, action.length() - 1);
        ApiState.Kind kind = ApiState.ACTIONS.get(action);
        String bodyText = new String(raw, StandardCharsets.UTF_8);
        ApiState.Reply reply;
        if (kind == null) {
            reply = ApiState.fail(404, "rest_no_route", "No route was found matching the URL and request method.");
            action = path;
        } else if (!method.equals(kind == ApiState.Kind.GET ? "GET" : "POST")) {
            reply = ApiState.fail(405, "rest_method_not_allowed", "This action expects " + (kind == ApiState.Kind.GET ? "GET" : "POST") + ".");
        } else if (kind == ApiState.Kind.MULTIPART) {
            Multipart.Part part = Multipart.find(ex.getRequestHeaders().getFirst("Content-Type"), raw, "uploadFile");
            JSONObject summary = new JSONObject();
            summary.put("part", part == null ? JSONObject.NULL : part.name);
            summary.put("filename", part == null || part.fileName == null ? JSONObject.NULL : part.fileName);
            summary.put("size", part == null ? 0 : part.data.length);
            bodyText = summary.toString();
            reply = part == null
                    ? ApiState.fail(400, "no_file", "No file was sent in the part \"uploadFile\".")
                    : STATE.handle(action, auth, null, part);
        } else {
            JSONObject body = null;
            if (kind == ApiState.Kind.GET) {
                body = new JSONObject();
            } else {
                try {
                    body = bodyText.trim().isEmpty() ? new JSONObject() : new JSONObject(bodyText);
                } catch (JSONException e) {
                    body = null;
                }
            }
            reply = body == null
                    ? ApiState.fail(400, "rest_invalid_json", "The body is not a JSON object.")
                    : STATE.handle(action, auth, body, null);
        }
        String answer = ascii(reply.body.toString());
        // Logged before it is sent: a test that sees the app's reaction finds the request in the log.
        LOG.add(new Request(method, action, path, bodyText, reply.code, answer));
        sendJson(ex, reply.code, answer, method);
    }

    private static void file(HttpExchange ex, String path, String method) throws IOException {
        ApiState.StoredFile f = STATE.file(decode(path));
        if (f == null || !(method.equals("GET") || method.equals("HEAD"))) {
            LOG.add(new Request(method, path, path, "", 404, ""));
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.US_ASCII), method);
            return;
        }
        if (f.downloadName != null) {
            ex.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + f.downloadName.replaceAll("[^A-Za-z0-9._ -]", "_") + "\"");
        }
        LOG.add(new Request(method, path, path, "", 200, ""));
        send(ex, 200, f.contentType, f.data, method);
    }

    private static void page(HttpExchange ex, String path, String method) throws IOException {
        ApiState.Page p = STATE.page(decode(path), query(ex.getRequestURI().getRawQuery()));
        if (p.location != null) ex.getResponseHeaders().set("Location", p.location);
        LOG.add(new Request(method, path, path, "", p.code, ""));
        send(ex, p.code, "text/html; charset=utf-8", asciiHtml(p.html).getBytes(StandardCharsets.US_ASCII), method);
    }

    private static void sendJson(HttpExchange ex, int code, String asciiJson, String method) throws IOException {
        send(ex, code, "application/json; charset=utf-8", asciiJson.getBytes(StandardCharsets.US_ASCII), method);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String method) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Cache-Control", "no-store");
        if ("HEAD".equals(method)) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Escapes every non-ASCII character of a JSON text as \\uXXXX, so the body reads the same
     * whichever charset the app decodes it with (its clients use ISO-8859-1 or the default).
     */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /** The same for HTML: non-ASCII characters become numeric character references. */
    static String asciiHtml(String html) {
        StringBuilder sb = new StringBuilder(html.length());
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c < 0x80) sb.append(c);
            else sb.append("&#").append((int) c).append(';');
        }
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    // ------------------------------------------------------------------ certificate

    /** The keystore surefire names as trust store (target/api-keystore.p12). */
    static File keystoreFile() {
        String trust = System.getProperty("javax.net.ssl.trustStore");
        if (trust != null && trust.endsWith("api-keystore.p12")) return new File(trust).getAbsoluteFile();
        return new File("target", "api-keystore.p12").getAbsoluteFile();
    }

    /** Makes a self-signed localhost certificate with the JDK's keytool when the keystore is missing. */
    static void ensureKeystore(File keystore) throws IOException, InterruptedException {
        if (keystore.isFile() && keystore.length() > 0) return;
        File dir = keystore.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !keystore.isFile()) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private ApiServer() {
    }
}
