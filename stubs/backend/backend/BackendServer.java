/*
 * Stand-in for the app's backend and face detect service, for tests and local runs.
 * A small HTTP server on 127.0.0.1 (port: system property backend.port, default 18088) serving:
 *   GET  /api/v2/userMovementTrackApi?cmd=uploadStep|getStepHistory  (user chosen by Cookie header)
 *   GET  /api/v2/userApi?cmd=getUserInfo|changeFaceState
 *   POST /api/v2/userApi  cmd=addFaceToken|unLockByFaceImg  (cmd from query, else form body)
 *   GET  /upload/head/<file>.png   generated head images of the users
 *   POST /facepp/v3/detect         multipart image_file -> face_token from the picture's pixels
 *   GET  /download/<name>.apk      fixed 64 KiB body
 * Users come from stubs/backend/users.json (or system property backend.users); uploads,
 * face tokens and face states are kept in memory only.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static BackendServer running;

    private final List<Map<String, String>> users;
    private final Map<String, byte[]> headImages = new HashMap<>();
    private final Map<String, List<double[]>> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> faceTokens = new ConcurrentHashMap<>();
    private final Map<String, String> faceStates = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

    private BackendServer(int port) throws IOException {
        String file = System.getProperty("backend.users", "stubs/backend/users.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), UTF_8);
        users = GSON.fromJson(text, new TypeToken<List<Map<String, String>>>() { }.getType());
        for (int i = 0; i < users.size(); i++) {
            String url = users.get(i).get("headImgUrl");
            if (url != null) {
                headImages.put(url, solidPng(Color.getHSBColor((float) i / users.size(), 0.6f, 0.9f)));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer(Integer.getInteger("backend.port", 18088));
            } catch (IOException e) {
                throw new IllegalStateException("backend stub could not start", e);
            }
        }
        return running;
    }

    /** Stops this server; a later start() makes a fresh one with empty data. */
    public void stop() {
        synchronized (BackendServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void reset() {
        uploads.clear();
        faceTokens.clear();
        faceStates.clear();
    }

    /** Stores a step upload at the given time, as uploadStep does; throws for an unknown cookie. */
    public void recordStep(String cookie, long timeMillis, int step, double lat, double lng) {
        Map<String, String> u = byCookie(cookie);
        if (u == null) {
            throw new IllegalArgumentException("unknown cookie: " + cookie);
        }
        store(u, timeMillis, step, lat, lng);
    }

    public List<double[]> uploadsOf(String passportID) {
        List<double[]> list = uploads.get(passportID);
        List<double[]> copy = new ArrayList<>();
        if (list != null) {
            synchronized (list) {
                for (double[] d : list) {
                    copy.add(d.clone());
                }
            }
        }
        return copy;
    }

    public String faceTokenOf(String passportID) {
        return faceTokens.get(passportID);
    }

    public String faceStateOf(String passportID) {
        return faceStates.get(passportID);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start();
        System.out.println("backend stub listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---- storage helpers ----

    private Map<String, String> byCookie(String cookie) {
        for (Map<String, String> u : users) {
            if (cookie != null && !cookie.isBlank() && cookie.trim().equals(u.get("cookie"))) {
                return u;
            }
        }
        return null;
    }

    private Map<String, String> match(Map<String, String> p, String... keys) {
        for (Map<String, String> u : users) {
            boolean all = true;
            for (int i = 0; i < keys.length; i += 2) {
                String v = p.get(keys[i]);
                all &= v != null && !v.isEmpty() && v.equals(u.get(keys[i + 1]));
            }
            if (all) {
                return u;
            }
        }
        return null;
    }

    private void store(Map<String, String> u, long time, int step, double lat, double lng) {
        List<double[]> list = uploads.computeIfAbsent(u.get("passportID"), k -> new ArrayList<>());
        synchronized (list) {
            list.add(new double[] {time, step, lat, lng});
        }
    }

    /** Largest step uploaded in [from, to), 0 when none. */
    private static int maxStep(List<double[]> list, long from, long to) {
        double best = 0;
        for (double[] d : list) {
            if (d[0] >= from && d[0] < to && d[1] > best) {
                best = d[1];
            }
        }
        return (int) best;
    }

    private static long startOf(LocalDate day, int hours) {
        return day.atStartOfDay(ZoneId.systemDefault()).plusHours(hours).toInstant().toEpochMilli();
    }

    private static int dayTotal(List<double[]> list, LocalDate day) {
        return maxStep(list, startOf(day, 0), startOf(day.plusDays(1), 0));
    }

    private static int hourSteps(List<double[]> list, LocalDate day, int hour) {
        long start = startOf(day, 0);
        long end = Math.min(startOf(day, hour + 1), startOf(day.plusDays(1), 0));
        return maxStep(list, start, end) - maxStep(list, start, startOf(day, hour));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if (path.equals("/api/v2/userMovementTrackApi")) {
                movement(ex, p);
            } else if (path.equals("/api/v2/userApi")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
                    form.putAll(p);
                    p = form;
                }
                userApi(ex, p);
            } else if (path.equals("/facepp/v3/detect") && ex.getRequestMethod().equals("POST")) {
                detect(ex);
            } else if (headImages.containsKey(path)) {
                send(ex, 200, "image/png", headImages.get(path));
            } else if (path.matches("/download/[^/]+\\.apk")) {
                byte[] apk = new byte[64 * 1024];
                for (int i = 0; i < apk.length; i++) {
                    apk[i] = (byte) (i % 251);
                }
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void movement(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, String> u = byCookie(ex.getRequestHeaders().getFirst("Cookie"));
        String cmd = String.valueOf(p.get("cmd"));
        if (cmd.equals("uploadStep")) {
            if (u == null) {
                reply(ex, false, "not logged in", null);
                return;
            }
            try {
                store(u, System.currentTimeMillis(), Integer.parseInt(p.get("CurrentStep")),
                        Double.parseDouble(p.get("Latitudes")), Double.parseDouble(p.get("Longitudes")));
            } catch (RuntimeException e) {
                reply(ex, 400, false, "bad step or location", null);
                return;
            }
            reply(ex, true, "ok", null);
        } else if (cmd.equals("getStepHistory")) {
            String type = String.valueOf(p.get("Type"));
            if (!type.equals("1") && !type.equals("2") && !type.equals("3")) {
                reply(ex, 400, false, "bad Type", null);
            } else if (u == null) {
                reply(ex, false, "not logged in", null);
            } else {
                reply(ex, true, "ok", history(u.get("passportID"), type));
            }
        } else {
            reply(ex, 400, false, "unknown cmd", null);
        }
    }

    private Map<String, Object> history(String id, String type) {
        List<double[]> list = uploadsOf(id);
        LocalDate today = LocalDate.now();
        List<Object> charts = new ArrayList<>();
        if (type.equals("1")) {
            for (int h = 0; h < 24; h++) {
                charts.add(obj("name", String.valueOf(h), "y", hourSteps(list, today, h),
                        "y2", hourSteps(list, today.minusDays(1), h)));
            }
        } else if (type.equals("3")) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("MM-dd");
            for (int i = 6; i >= 0; i--) {
                LocalDate d = today.minusDays(i);
                charts.add(obj("name", d.format(f), "y", dayTotal(list, d), "y2", dayTotal(list, d.minusDays(7))));
            }
        } else {
            YearMonth prev = YearMonth.from(today).minusMonths(1);
            for (int day = 1; day <= today.getDayOfMonth(); day++) {
                LocalDate d = today.withDayOfMonth(day);
                int y2 = day <= prev.lengthOfMonth() ? dayTotal(list, prev.atDay(day)) : 0;
                charts.add(obj("name", String.format("%02d", day), "y", dayTotal(list, d), "y2", y2));
            }
        }
        int step = dayTotal(list, today);
        return obj("chartsVos", charts, "step", step, "distance", step * 0.0006);
    }

    /** An ordered JSON object from key, value, key, value... */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> pick(Map<String, String> u, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, u.get(k));
        }
        return m;
    }

    private void userApi(HttpExchange ex, Map<String, String> p) throws IOException {
        String cmd = String.valueOf(p.get("cmd"));
        if (cmd.equals("getUserInfo")) {
            Map<String, String> u = match(p, "pid", "passportID", "pname", "passportName", "pkey", "powerKey");
            if (u == null) {
                reply(ex, false, "user not found", null);
                return;
            }
            reply(ex, true, "ok", pick(u, "passportName", "nickname", "realName", "mobile", "headImgUrl"));
        } else if (cmd.equals("changeFaceState")) {
            Map<String, String> u = match(p, "pid", "passportID", "pkey", "powerKey");
            if (u == null) {
                reply(ex, false, "user not found", null);
                return;
            }
            faceStates.put(u.get("passportID"), p.getOrDefault("State", ""));
            reply(ex, true, "ok", null);
        } else if (cmd.equals("addFaceToken")) {
            Map<String, String> u = match(p, "pid", "passportID", "pkey", "powerKey");
            String token = p.get("FaceToken");
            if (u == null) {
                reply(ex, false, "user not found", null);
            } else if (token == null || token.isEmpty()) {
                reply(ex, false, "FaceToken is empty", null);
            } else {
                faceTokens.put(u.get("passportID"), token);
                reply(ex, true, "ok", null);
            }
        } else if (cmd.equals("unLockByFaceImg")) {
            String token = p.get("FaceToken");
            for (Map<String, String> u : users) {
                if (token != null && !token.isEmpty() && token.equals(faceTokens.get(u.get("passportID")))) {
                    reply(ex, true, "ok", pick(u, "passportID", "passportName", "powerKey"));
                    return;
                }
            }
            reply(ex, false, "face not recognised", null);
        } else {
            reply(ex, 400, false, "unknown cmd", null);
        }
    }

    /**
     * Unlike the Face++ detect API, which finds real faces and refuses calls without api_key and
     * api_secret, this stub checks no key. It reports one face for any readable image whose pixels
     * are not all one colour, and no face otherwise; the face_token is the first 32 hex digits of
     * a SHA-256 of the pixels.
     */
    private void detect(HttpExchange ex) throws IOException {
        byte[] image = imagePart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        // Only a multipart image_file part is read; Face++ also accepts image_url or image_base64,
        // which here get the MISSING_ARGUMENTS 400.
        if (image == null) {
            String err = GSON.toJson(Map.of("error_message", "MISSING_ARGUMENTS: image_file"));
            send(ex, 400, JSON, err.getBytes(UTF_8));
            return;
        }
        List<Object> faces = new ArrayList<>();
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        if (img != null) {
            int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            ByteBuffer pixels = ByteBuffer.allocate(rgb.length * 4);
            pixels.asIntBuffer().put(rgb);
            if (Arrays.stream(rgb).anyMatch(c -> c != rgb[0])) {
                faces.add(Map.of("face_token", sha256(pixels.array()).substring(0, 32)));
            }
        }
        // Unlike Face++, the reply has no time_used, and each face carries only face_token, with
        // no face_rectangle.
        Map<String, Object> out = obj("request_id", Instant.now().getEpochSecond() + "," + UUID.randomUUID(),
                "image_id", sha256(image).substring(0, 16), "faces", faces);
        send(ex, 200, JSON, GSON.toJson(out).getBytes(UTF_8));
    }

    /** The bytes of the multipart part named image_file, or null. */
    private static byte[] imagePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(body, crlf2, headStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(ISO_8859_1), headStart);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, ISO_8859_1);
            if (head.matches("(?is).*content-disposition:[^\r\n]*;\\s*name=\"?image_file\"?(;|\\s|$).*")) {
                return Arrays.copyOfRange(body, headEnd + 4, next);
            }
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] solidPng(Color color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int[] rgb = new int[64 * 64];
        Arrays.fill(rgb, color.getRGB());
        img.setRGB(0, 0, 64, 64, rgb, 0, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) {
                m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            }
        }
        return m;
    }

    private static void reply(HttpExchange ex, boolean flag, String message, Object data) throws IOException {
        reply(ex, 200, flag, message, data);
    }

    private static void reply(HttpExchange ex, int code, boolean flag, String message, Object data) throws IOException {
        String json = GSON.toJson(obj("flag", flag, "message", message, "data", data));
        send(ex, code, JSON, json.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
