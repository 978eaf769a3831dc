// Stand-in for the YouTube servers the app calls (not reachable here): HTTP on 127.0.0.1:80 and
// HTTPS on 127.0.0.1:443 answering as www.youtube.com, youtube.com, youtu.be (watch pages),
// img.youtube.com (thumbnails) and www.googleapis.com (Data API v3), every answer computed from
// the data file that the caller names. The build points those names at this machine (hosts
// file, truststore with this server's own certificate); see build-res.sh and the README.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads channels and videos from a JSON data file into lookup maps, then serves each request on
 * both ports through one handler that picks the answer by Host header and path: thumbnails, Data
 * API list calls or watch pages. Upload lists are filled newest first when the file is loaded, and
 * the generated JPEGs are cached by id and size.
 */
public final class YouTubeStandIn {

    /**
     * Only these four names are served. Other thumbnail names that the real host offers, such as
     * default.jpg, get a 404 here.
     */
    private static final Map<String, int[]> SIZES = Map.of(
            "maxresdefault", new int[]{1280, 720}, "hqdefault", new int[]{480, 360},
            "mqdefault", new int[]{320, 180}, "sddefault", new int[]{640, 480});

    private static YouTubeStandIn running;

    private final List<JSONObject> channels = new ArrayList<>();
    /** Each channel's uploads, newest first, as the uploads playlist lists them. */
    private final Map<String, List<JSONObject>> uploads = new HashMap<>();
    private final Map<String, JSONObject> videos = new HashMap<>();
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();

    private YouTubeStandIn(Path data) throws IOException, JSONException {
        JSONObject root = new JSONObject(Files.readString(data));
        JSONArray ch = root.getJSONArray("channels");
        for (int i = 0; i < ch.length(); i++) {
            channels.add(ch.getJSONObject(i));
            uploads.put(ch.getJSONObject(i).getString("uploads"), new ArrayList<>());
        }
        JSONArray vs = root.getJSONArray("videos");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < vs.length(); i++) sorted.add(vs.getJSONObject(i));
        sorted.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        for (JSONObject v : sorted) {
            videos.put(v.getString("id"), v);
            uploads.get(channel(v.getString("channel")).getString("uploads")).add(v);
        }
    }

    /**
     * Starts the server once per process on the data file given; the keystore comes from
     * -Dstandin.keystore (default target/stand-in/server.p12, made by the build).
     */
    public static synchronized void start(Path data) throws Exception {
        if (running != null) return;
        YouTubeStandIn s = new YouTubeStandIn(data);
        InetAddress local = InetAddress.getLoopbackAddress();
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", s::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "youtube-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (BindException alreadyServing) {
            // Another copy of this class (another class loader of the same process) serves.
        }
        running = s;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(
                System.getProperty("standin.keystore", "target/stand-in/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (host.equals("img.youtube.com") && path.startsWith("/vi/")) {
                thumbnail(ex, path);
            } else if (host.equals("www.googleapis.com") && path.startsWith("/youtube/v3/")) {
                // Any non-empty key is accepted, unlike the real API, which rejects a key that is
                // not valid.
                if (q.get("key") == null || q.get("key").isEmpty()) {
                    send(ex, 403, "application/json", error(403, "The request is missing a valid API key."));
                } else {
                    send(ex, 200, "application/json", api(path.substring(12), q).toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.equals("youtu.be") || path.equals("/watch")) {
                String id = host.equals("youtu.be") ? path.substring(1) : q.get("v");
                JSONObject v = id == null ? null : videos.get(id);
                if (v == null) send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", watchPage(v).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 400, "application/json", error(400, String.valueOf(e.getMessage())));
        }
    }

    // ---------------- watch pages ----------------

    private String watchPage(JSONObject v) throws JSONException {
        return "<!DOCTYPE html><html><head><title>" + html(v.getString("title")) + " - YouTube</title>"
                + "<meta property=\"og:title\" content=\"" + html(v.getString("title")) + "\">"
                + "<meta name=\"keywords\" content=\"" + html(String.join(", ", strings(v.getJSONArray("keywords")))) + "\">"
                + "</head><body><script>var ytInitialPlayerResponse = {\"videoDetails\":{\"videoId\":\""
                + v.getString("id") + "\",\"shortDescription\":\"" + jsonText(v.getString("description"))
                + "\"}};</script></body></html>";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** JSON string body as the watch page writes it: & < > as \\u escapes. */
    private static String jsonText(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e");
    }

    // ---------------- thumbnails ----------------

    private void thumbnail(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");  // "", "vi", id, name.jpg
        String name = parts.length == 4 ? parts[3].replace(".jpg", "") : "";
        if (!SIZES.containsKey(name) || !videos.containsKey(parts[2])) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] jpeg = jpegs.computeIfAbsent(parts[2] + "/" + name, k -> makeJpeg(parts[2], SIZES.get(name)));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            String toText = range.substring(range.indexOf('-') + 1);
            int to = Math.min(jpeg.length - 1, toText.isEmpty() ? jpeg.length - 1 : Integer.parseInt(toText));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + jpeg.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(jpeg, from, part, 0, part.length);
            send(ex, 206, "image/jpeg", part);
        } else {
            send(ex, 200, "image/jpeg", jpeg);
        }
    }

    /** A plain picture of the variant's size in a colour taken from the id. */
    private static byte[] makeJpeg(String id, int[] size) {
        try {
            BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
            g.fillRect(0, 0, size[0], size[1]);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------- Data API v3 ----------------

    private JSONObject api(String resource, Map<String, String> q) throws JSONException {
        JSONArray items = new JSONArray();
        JSONObject out = new JSONObject().put("kind", "youtube#" + resource + "ListResponse");
        String part = q.getOrDefault("part", "");
        // A missing part is not an error here, unlike the real API, which requires it. The items
        // then carry only kind and id.
        switch (resource) {
            case "channels":
                for (String id : q.getOrDefault("id", "").split(",")) {
                    JSONObject c = channel(id);
                    if (c == null) continue;
                    JSONObject item = new JSONObject().put("kind", "youtube#channel").put("id", id);
                    if (part.contains("contentDetails")) item.put("contentDetails", new JSONObject()
                            .put("relatedPlaylists", new JSONObject().put("uploads", c.getString("uploads"))));
                    if (part.contains("snippet")) item.put("snippet", new JSONObject()
                            .put("title", c.getString("title")).put("thumbnails", thumbs(c.getString("logo"))));
                    items.put(item);
                }
                break;
            case "playlistItems": {
                List<JSONObject> list = uploads.get(required(q, "playlistId"));
                if (list == null) throw new IllegalArgumentException("playlistNotFound");
                int max = Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5"))));
                String token = q.get("pageToken");
                // Page tokens are PAGE followed by the start offset, not the opaque tokens that
                // the real API issues. The first four characters are skipped and the rest is
                // parsed, so PAGE5 starts at index 5.
                int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(4));
                int to = Math.min(list.size(), from + max);
                for (JSONObject v : list.subList(Math.min(from, to), to)) {
                    items.put(new JSONObject().put("kind", "youtube#playlistItem").put("snippet", snippet(v)
                            .put("playlistId", q.get("playlistId"))
                            .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))));
                }
                if (to < list.size()) out.put("nextPageToken", "PAGE" + to);
                break;
            }
            case "videos":
                for (String id : required(q, "id").split(",")) {
                    JSONObject v = videos.get(id);
                    if (v == null) continue;
                    JSONObject item = new JSONObject().put("kind", "youtube#video").put("id", id);
                    if (part.contains("contentDetails")) item.put("contentDetails", new JSONObject().put("duration", v.getString("duration")));
                    if (part.contains("statistics")) item.put("statistics", new JSONObject().put("viewCount", String.valueOf(v.getLong("views"))));
                    if (part.contains("snippet")) item.put("snippet", snippet(v));
                    items.put(item);
                }
                break;
            // All matching videos come back in one response, in map order. maxResults, pageToken
            // and the q search terms are ignored, whereas the real search ranks its results and
            // pages them, five per page by default.
            case "search": {
                String channelId = q.get("channelId");
                boolean live = "live".equals(q.get("eventType"));
                for (JSONObject v : videos.values()) {
                    if (channelId != null && !channelId.equals(v.getString("channel"))) continue;
                    if (live && !v.optBoolean("live")) continue;
                    items.put(new JSONObject().put("kind", "youtube#searchResult")
                            .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("id")))
                            .put("snippet", snippet(v).put("channelId", v.getString("channel"))
                                    .put("liveBroadcastContent", v.optBoolean("live") ? "live" : "none")));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown resource " + resource);
        }
        return out.put("items", items).put("pageInfo", new JSONObject().put("resultsPerPage", items.length()));
    }

    private JSONObject snippet(JSONObject v) throws JSONException {
        return new JSONObject()
                .put("publishedAt", v.getString("publishedAt"))
                .put("title", v.getString("title"))
                .put("description", v.getString("description"))
                .put("channelTitle", channel(v.getString("channel")).getString("title"))
                .put("thumbnails", thumbs("https://img.youtube.com/vi/" + v.getString("id") + "/hqdefault.jpg"));
    }

    /**
     * Only the high size is listed, whereas the real API also gives default and medium thumbnails.
     */
    private static JSONObject thumbs(String url) throws JSONException {
        return new JSONObject().put("high", new JSONObject().put("url", url));
    }

    private JSONObject channel(String id) {
        for (JSONObject c : channels) if (c.optString("id").equals(id)) return c;
        return null;
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("Required parameter: " + name);
        return v;
    }

    private static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
