/*
 * Stand-in for the app's server (jp.gartador.uesugishika), which cannot be had here. Tests and
 * the start runner run it on 127.0.0.1 and point the app at it (system property
 * uesugishika.server_url, see shop/AppSession.java). It is a small working server: every answer
 * is computed from the request and from its data (stubs/server/data.json, changed live through
 * data()) and its placeholder art (stubs/server/art/). It serves:
 *
 *   POST api/<API_NAME>            the app's API (form body, Basic auth), XML <response> answers;
 *                                  IMAGE_REGIST takes a multipart body (file part "image")
 *   GET  template/<appId>/<name>_<appId>.dat   app_setting / app_customize, AES-encrypted JSON
 *   GET  apps_data/device_type/android/device_resolution/<res>/apps_id/<appId>   common.zip
 *   GET  base_theme/device_type/android/device_resolution/<res>/apps_id/<appId>/language/<lang>
 *                                  template.zip
 *   GET  update/apps_id/<appId>/device_type/android/device_resolution/<res>/apps_version/<v>
 *        [/theme_version/<tv>]/language/<lang>   the update zips (template.zip with theme_version)
 *   GET  csv/shop_db.csv           the shop list as CSV
 *   POST car_info/                 badge counts per member key (JSON in, XML out)
 *   GET  image/id/<id>, member_icon/id/<userId>   uploaded images, else placeholder PNGs from
 *                                  the art folder
 *
 * Anything else answers 404; a wrong or missing Basic auth answers 401 (images need none).
 * JDK only (com.sun.net.httpserver, javax.crypto, java.util.zip) plus Gson.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. Use:
 * <pre>
 * StandInServer server = new StandInServer();          // stubs/server/data.json, stubs/server/art
 * int port = server.start();                           // a free port on 127.0.0.1
 * System.setProperty("uesugishika.server_url", server.url());
 * synchronized (server.data()) { ... change shops, users ... }
 * server.stop();
 * </pre>
 * Requests are answered under a lock on data(), so a test that changes the data while the app
 * runs does so inside {@code synchronized (server.data())}.
 */
public class StandInServer {

    /** Basic auth of the app (shop/AppSession.java getAuthUser / getAuthPassword). */
    static final String AUTH_USER = "uesugishika";
    static final String AUTH_PASSWORD = "uesugi-pass";
    /** AES key and IV of the settings files (shop/AppSession.java getCryptKey / getCryptIv). */
    static final String CRYPT_KEY = "UesugiShikaKey16";
    static final String CRYPT_IV = "UesugiShikaIv016";
    /** The name of a multipart part, in its Content-Disposition header. */
    private static final Pattern PART_NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");

    /** Data file of the no-argument constructor, relative to the working directory. */
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    private final JsonObject data;
    private final Path artDir;
    private final ApiAnswers api;
    private final FileAnswers files;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Serves stubs/server/data.json with stubs/server/art, both relative to the working directory. */
    public StandInServer() throws IOException {
        this(Paths.get(DEFAULT_DATA));
    }

    /** Serves the JSON data file at path; the art folder is "art" beside it. */
    public StandInServer(String dataFile) throws IOException {
        this(Paths.get(dataFile));
    }

    /** Serves the JSON data file; the art folder is "art" beside it. */
    public StandInServer(Path dataFile) throws IOException {
        this(load(dataFile), dataFile.toAbsolutePath().getParent().resolve("art"));
    }

    /** Serves this data (used live, not copied) with the given art folder. */
    public StandInServer(JsonObject data, Path artDir) {
        if (data == null) throw new IllegalArgumentException("data is null");
        this.data = data;
        this.artDir = artDir.toAbsolutePath().normalize();
        this.api = new ApiAnswers(data);
        this.files = new FileAnswers(data, this.artDir);
    }

    /** Reads a data file: one JSON object. */
    public static JsonObject load(Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        JsonElement json = JsonParser.parseString(text);
        if (!json.isJsonObject()) throw new IOException(dataFile + ": not a JSON object");
        return json.getAsJsonObject();
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    /** Starts on 127.0.0.1:port (0 for a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", this::handle);
        s.start();
        server = s;
        return port();
    }

    /** Stops the server; it may not be started again. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (-1 when not started). */
    public synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value for the app's server address. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The live data: change it (under synchronized (data())) to change the answers. */
    public JsonObject data() {
        return data;
    }

    /** The art folder the zips and images come from. */
    public Path artDir() {
        return artDir;
    }

    /** Every request so far, in order, as "METHOD path status" (API calls: "POST api/NAME 200"). */
    public List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    // ---- helpers shared with the answer classes

    static String appId(JsonObject data) {
        return ApiAnswers.str(data, "app_id", "1");
    }

    static List<String> languages(JsonObject data) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : ApiAnswers.arr(data, "languages")) {
            String lang = Xml.text(e);
            if (!lang.isEmpty()) list.add(lang);
        }
        return list;
    }

    // ---- HTTP

    /** One answer: status, content type, body, extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            reply = route(exchange, method, path, body);
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply = Reply.text(500, trace.toString());
        }
        requests.add(method + " " + path + " " + reply.status);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String[] parts = path.split("/", -1);
        String first = parts[0];

        // Images need no auth (the app's image loader may send none).
        if ((first.equals("image") || first.equals("member_icon")) && parts.length == 3 && parts[1].equals("id")) {
            if (!get) return Reply.text(405, "use GET");
            byte[] png;
            synchronized (data) {
                png = first.equals("image") ? files.image(parts[2]) : files.memberIcon(parts[2]);
            }
            return png == null ? notFound(path) : new Reply(200, "image/png", png);
        }

        boolean known = first.equals("api") || first.equals("template") || first.equals("apps_data")
                || first.equals("base_theme") || first.equals("update") || first.equals("csv")
                || first.equals("car_info");
        if (!known) return notFound(path);
        if (!authorized(exchange)) {
            Reply r = Reply.text(401, "wrong or missing Basic auth");
            r.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            return r;
        }

        switch (first) {
            case "api": {
                if (parts.length != 2 || parts[1].isEmpty()) return notFound(path);
                if (!post) return Reply.text(405, "use POST");
                Map<String, List<String>> params = new LinkedHashMap<>();
                Map<String, byte[]> uploads = new LinkedHashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (boundary == null) parseForm(new String(body, StandardCharsets.UTF_8), params);
                else parseMultipart(body, boundary, params, uploads);
                String xml;
                synchronized (data) {
                    xml = api.answer(parts[1], params, uploads);
                }
                return xml == null ? notFound(path) : Reply.xml(xml);
            }
            case "car_info": {
                if (!(parts.length == 1 || (parts.length == 2 && parts[1].isEmpty()))) return notFound(path);
                if (!post) return Reply.text(405, "use POST");
                String xml;
                synchronized (data) {
                    xml = files.carInfo(new String(body, StandardCharsets.UTF_8));
                }
                return xml == null ? Reply.text(400, "body must be a JSON object") : Reply.xml(xml);
            }
            case "template": {
                // template/<appId>/<name>_<appId>.dat
                if (parts.length != 3 || !get) return get ? notFound(path) : Reply.text(405, "use GET");
                String suffix = "_" + parts[1] + ".dat";
                if (!parts[2].endsWith(suffix)) return notFound(path);
                String name = parts[2].substring(0, parts[2].length() - suffix.length());
                byte[] dat;
                synchronized (data) {
                    dat = files.settingsFile(parts[1], name);
                }
                return dat == null ? notFound(path) : new Reply(200, "application/octet-stream", dat);
            }
            case "csv": {
                if (!path.equals("csv/shop_db.csv")) return notFound(path);
                if (!get) return Reply.text(405, "use GET");
                String csv;
                synchronized (data) {
                    csv = files.shopCsv(baseUrl(exchange));
                }
                return new Reply(200, "text/csv; charset=UTF-8", csv.getBytes(StandardCharsets.UTF_8));
            }
            default:
                if (!get) return Reply.text(405, "use GET");
                return zip(path, first, path.substring(first.length()).replaceAll("^/+|/+$", ""));
        }
    }

    /**
     * The zips. apps_data (common.zip, language = first of data.languages) and base_theme
     * (template.zip, language from the URL) take exactly their key/value segments; update takes
     * apps_id, device_type, device_resolution, apps_version, language and, for the theme update
     * (template.zip), theme_version. device_type must be android, apps_id the app's, language
     * one of data.languages. The file name is "&lt;unpacked size&gt;_&lt;md5&gt;.zip": the app
     * checks the unpacked files' bytes against the size.
     */
    private Reply zip(String path, String kind, String rest) throws IOException {
        Map<String, String> p = FileAnswers.pairs(rest);
        if (p == null) return notFound(path);
        Set<String> keys = p.keySet();
        String top;
        String lang;
        List<String> langs;
        synchronized (data) {
            langs = languages(data);
            if (!"android".equals(p.get("device_type")) || !appId(data).equals(p.get("apps_id"))
                    || p.getOrDefault("device_resolution", "").isEmpty()) {
                return notFound(path);
            }
        }
        if (kind.equals("apps_data")) {
            if (!keys.equals(Set.of("device_type", "device_resolution", "apps_id"))) return notFound(path);
            if (langs.isEmpty()) return notFound(path);
            top = "common";
            lang = langs.get(0);
        } else if (kind.equals("base_theme")) {
            if (!keys.equals(Set.of("device_type", "device_resolution", "apps_id", "language"))) return notFound(path);
            top = "template";
            lang = p.get("language");
        } else {
            Set<String> app = Set.of("apps_id", "device_type", "device_resolution", "apps_version", "language");
            Set<String> theme = Set.of("apps_id", "device_type", "device_resolution", "apps_version", "theme_version", "language");
            if (keys.equals(theme)) top = "template";
            else if (keys.equals(app)) top = "common";
            else return notFound(path);
            lang = p.get("language");
        }
        if (!langs.contains(lang)) return notFound(path);
        byte[] zip = files.artZip(top, lang);
        Reply r = new Reply(200, "application/zip", zip);
        r.headers.put("Content-Disposition", "attachment; filename=\"" + FileAnswers.unpackedSize(zip) + "_" + FileAnswers.md5Hex(zip) + ".zip\"");
        return r;
    }

    private static Reply notFound(String path) {
        return Reply.text(404, "not found: " + path);
    }

    private static boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(AUTH_USER + ":" + AUTH_PASSWORD);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** "http://&lt;Host header&gt;/", the address the client used. */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? url() : "http://" + host + "/";
    }

    /** Adds the pairs of an x-www-form-urlencoded text; a name may repeat ("shops_id[]"). */
    static void parseForm(String form, Map<String, List<String>> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** The boundary of a multipart/form-data Content-Type, or null for any other type. */
    static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) return p.substring(9).replace("\"", "");
        }
        return null;
    }

    /**
     * Adds the parts of a multipart/form-data body: a part with a filename goes to files (its
     * bytes, by its name), any other to params (its text).
     */
    static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2; // past the delimiter and its CRLF
            if (headersStart > body.length || body[start + delimiter.length] == '-') break; // closing "--"
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                if (headers.toLowerCase(Locale.ROOT).contains("filename=")) files.put(name.group(1), content);
                else params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /**
     * Runs the server until the process ends: [--port N] (default 18080, the app's built-in
     * address) [--data FILE] (default stubs/server/data.json).
     */
    public static void main(String[] args) throws Exception {
        int port = 18080;
        String dataFile = DEFAULT_DATA;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--data") && i + 1 < args.length) dataFile = args[++i];
            else throw new IllegalArgumentException("usage: StandInServer [--port N] [--data FILE]");
        }
        StandInServer s = new StandInServer(dataFile);
        s.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in server on " + s.url() + " (data " + dataFile + ", art " + s.artDir() + ")");
        Thread.currentThread().join();
    }
}
