/*
 * Stand-in backend for the IMS app (not the real server): one HTTPS server on port 443 for every
 * host the app names (the hosts file made at build time points them at this machine, the
 * certificate made at build time covers them all), plain HTTP on port 80 for the keystore download.
 * Form POSTs, GET query strings and multipart uploads are parsed into parameters and handed to Api;
 * /files/... serves the files kept by the store; ChatServer takes the Socket.IO chat on 9443. Start: StubBackend.start() (tests, the start
 * command) or main().
 */
package stubbackend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubBackend {

    private static StubBackend running;

    final Store store;
    public final Api api;
    public final ChatServer chat;
    private final HttpsServer https;
    private final HttpServer http;

    /** Starts the stand-in once per JVM; later calls return the running one. */
    public static synchronized StubBackend start() throws Exception {
        if (running == null) {
            String base = System.getProperty("stub.dir", "target/stub");
            running = new StubBackend(Paths.get(System.getProperty("stub.seed", "stubs/backend/seed.json")),
                    Paths.get(base, "files"), Paths.get(base, "server.p12"),
                    Integer.getInteger("stub.https.port", 443), Integer.getInteger("stub.http.port", 80));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in backend up");
    }

    StubBackend(Path seed, Path files, Path keystore, int httpsPort, int httpPort) throws Exception {
        store = new Store(seed, files);
        api = new Api(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
        chat = new ChatServer(Integer.getInteger("stub.chat.port", 9443), keystore);
    }

    /** A web user's chat message to that chat id (the start command's chat=); the name is the seed contact's whose id ends the chat id. */
    public void webMessage(String from, String to, String message) {
        JsonObject contact = store.find("contacts", "id", from.substring(from.lastIndexOf('_') + 1));
        chat.send(from, contact == null ? from : Store.str(contact, "first_name") + " " + Store.str(contact, "last_name"), to, message);
    }

    /** Marks that device slot reset, as the server's administrator does (the start command's reset=); false if there is none. */
    public boolean reset(String deviceId) {
        JsonObject slot = store.find("device_slots", "id", deviceId);
        if (slot != null) slot.addProperty("status", "reset");
        return slot != null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> uploads = new LinkedHashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), params, uploads);
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            String name = path.substring("/api/".length());
            JsonObject answer = api.call(name, params, uploads);
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path file = store.files.resolve(URLDecoder.decode(rel, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(store.files) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = Files.probeContentType(file);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Splits a multipart body: text parts become parameters (trimmed), file parts uploads. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> uploads) {
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            if (filename != null) {
                uploads.put(name, content);
                params.put(name + "__filename", filename);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8).trim());
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(key + "=\"");
        if (i < 0) return null;
        i += key.length() + 2;
        return headers.substring(i, headers.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
