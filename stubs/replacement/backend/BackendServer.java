// Replacement of the app's backend for local runs and tests: an in-memory HTTP server on 127.0.0.1 that answers every path AppRequestBuilder builds, the city search, and serves uploaded media.
package replacement.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /** A push the server would send through GCM: code k and JSON text o, for the device id did. */
    public static final class Push {
        public final String did;
        public final int k;
        public final String o;

        Push(String did, int k, String o) {
            this.did = did;
            this.k = k;
            this.o = o;
        }

        @Override
        public String toString() {
            return "Push[k=" + k + ", o=" + o + ", did=" + did + "]";
        }
    }

    static final class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    private static final class Media {
        final byte[] data;
        final String type;
        final boolean video;

        Media(byte[] data, String type, boolean video) {
            this.data = data;
            this.type = type;
            this.video = video;
        }
    }

    static final String CITIES = "stubs/replacement/backend/cities.txt";
    static final byte[] PNG = png();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<Long, Media> media = new ConcurrentHashMap<>();
    private final AtomicLong keys = new AtomicLong(System.currentTimeMillis());
    final Backend backend = new Backend(this);

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The verification code last sent to this phone by text message, or null. */
    public String lastCode(String phone) {
        return backend.lastCode(phone);
    }

    /** Holds a claim code for the account with this profile id or phone. */
    public void seedClaimCode(String code, String profileIdOrPhone) {
        backend.seedClaimCode(code, profileIdOrPhone);
    }

    /** Adds a registered profile at lat/lng (phone may be null) and returns its id. */
    public String seedProfile(String name, String phone, double lat, double lng) {
        return backend.seedProfile(name, phone, lat, lng);
    }

    /** Sends a request as the given profile, e.g. actAs(id, "GET", "/user/wink/ID/false", null); returns the response body. */
    public String actAs(String profileId, String method, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("cookie", "sid=" + backend.sessionFor(profileId));
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Takes the pushes queued for this profile since the last call. */
    public List<Push> pushesFor(String profileId) {
        return backend.takePushes(profileId);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[backend] listening at " + s.baseUrl());
        Thread.currentThread().join();
    }

    long putMedia(byte[] data, String type, boolean video) {
        long key = keys.incrementAndGet();
        media.put(key, new Media(data, type, video));
        return key;
    }

    byte[] mediaData(long key) {
        Media m = media.get(key);
        return m == null ? null : m.data;
    }

    void dropMedia(long key) {
        media.remove(key);
    }

    String mediaUrl(long key, String ext) {
        return baseUrl() + "/media/" + key + "." + ext;
    }

    String thumbUrl(long key) {
        return baseUrl() + "/media/" + key + "-tn.png";
    }

    private void serve(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path);
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, Part> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, ct, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.equals("/AutoCompleteCity")) {
                send(ex, 200, cities(params.get("q")).toString(), null);
                return;
            }
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Backend.Req r = new Backend.Req(ex.getRequestMethod(), path, params, files, sid(ex.getRequestHeaders().getFirst("Cookie")), now);
            JsonObject env = new JsonObject();
            int status = 200;
            try {
                env.add("data", backend.handle(r));
            } catch (Backend.ApiError e) {
                status = e.status;
                env.add("error", error(e.code, e.getMessage()));
            }
            env.addProperty("serverTime", now);
            send(ex, status, env.toString(), r.newSid);
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject env = new JsonObject();
            env.add("error", error("srv500", "The server could not handle this request."));
            env.addProperty("serverTime", now);
            send(ex, 500, env.toString(), null);
        }
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorMessage", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, String json, String newSid) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (newSid != null) {
            ex.getResponseHeaders().set("Set-Cookie", "sid=" + newSid + "; Path=/");
        }
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static final Pattern SID = Pattern.compile("(?:^|[;,\\s])sid=([^;,\\s]+)");

    private static String sid(String cookie) {
        if (cookie == null) {
            return null;
        }
        Matcher m = SID.matcher(cookie);
        return m.find() ? m.group(1) : null;
    }

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String name = path.substring("/media/".length());
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end))) {
            end++;
        }
        Media m = end == 0 ? null : media.get(Long.parseLong(name.substring(0, end)));
        boolean thumb = name.endsWith("-tn.png");
        if (m == null || (thumb && !m.video)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = thumb ? PNG : m.data;
        int from = 0, to = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] p = range.substring(6).trim().split("-", 2);
            if (p[0].isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(p[1].trim()));
            } else {
                from = Integer.parseInt(p[0].trim());
                if (p.length > 1 && !p[1].trim().isEmpty()) {
                    to = Math.min(to, Integer.parseInt(p[1].trim()));
                }
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", thumb ? "image/png" : m.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=31536000, immutable");
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, to - from + 1);
            }
        }
        ex.close();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    static void parseMultipart(byte[] b, String ct, Map<String, String> params, Map<String, Part> files) {
        Matcher bm = BOUNDARY.matcher(ct);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, delim, 0);
        while (i >= 0) {
            int start = i + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(b, delim, start);
            int headEnd = indexOf(b, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (filename != null) {
                Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                files.put(name, new Part(filename, tm.find() ? tm.group(1).trim() : null, data));
            } else if (name != null) {
                params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            i = next;
        }
    }

    private static String attr(String head, String attr) {
        Matcher m = Pattern.compile("(?i)[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Cities whose line starts with the typed text, as a bare JSON array; [""] when none match. */
    private static JsonArray cities(String q) throws IOException {
        JsonArray out = new JsonArray();
        String typed = q == null ? "" : q.trim().toLowerCase();
        List<String> lines = Files.exists(Paths.get(CITIES)) ? Files.readAllLines(Paths.get(CITIES), StandardCharsets.UTF_8) : Collections.emptyList();
        if (!typed.isEmpty()) {
            for (String line : lines) {
                if (!line.isBlank() && !line.startsWith("#") && line.trim().toLowerCase().startsWith(typed) && out.size() < 20) {
                    out.add(line.trim());
                }
            }
        }
        if (out.size() == 0) {
            out.add("");
        }
        return out;
    }

    private static byte[] png() {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                img.setRGB(x, y, 0x505A64 + ((x + y) / 8 % 2) * 0x101010);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
