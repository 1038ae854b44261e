/*
 * Stand-in for the app's remote content servers, CDN and media hosts (the JSON APIs under
 * /tnpsc, /affairs and /articles, the zip bundles of question data, the version-number text files,
 * the promo list, and the images and audio the screens load). The real servers are not reachable
 * here, so this small JDK-only server answers every request by path, whatever the host name, from
 * the made-up sample data in stubs/data (see stubs/data/README.md). What the app posts
 * (registrations, scores, opened/liked/disliked counts) is kept in memory while it runs.
 *
 * Start: ContentServer.start() (idempotent per JVM) or `java -cp <classes> server.ContentServer`.
 * Settings (System properties): stubs.server.address (127.0.0.1), stubs.server.httpPort (80),
 * stubs.server.httpsPort (443), stubs.data (stubs/data), stubs.keystore
 * (target/stubs/keystore.p12, PKCS12, password "changeit"), stubs.liveExam.dueMinutes (5),
 * stubs.liveExam.repeatMinutes (10), stubs.server.log (false; true when run by main).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static server.Json.arr;
import static server.Json.map;
import static server.Json.num;
import static server.Json.obj;
import static server.Json.str;

public final class ContentServer {

    private static final String STARTED = "stubs.server.started";
    private static final DateTimeFormatter DATE_ON = DateTimeFormatter.ofPattern("dd/MM/yy");
    private static final DateTimeFormatter ISO_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static ContentServer instance;

    private final File data = new File(System.getProperty("stubs.data", "stubs/data"));
    // java.time is used for every clock read (not System.currentTimeMillis, which Robolectric
    // redirects to its fake clock inside a sandbox): the server tells real time.
    private final long startMillis = Instant.now().toEpochMilli();
    private final boolean log;

    // What the app posted, kept while the server runs.
    private final Map<String, Map<String, Object>> candidates = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Long>> scores = new LinkedHashMap<>(); // exam -> auth -> score
    private final Map<Long, long[]> articleCounts = new ConcurrentHashMap<>();  // id -> opened, liked, disliked

    private ContentServer(boolean log) { this.log = log; }

    /**
     * Starts the server once per JVM (several class loaders may call it), in a JVM of its own: inside a
     * Robolectric sandbox the JDK's TLS server can't start, so the tests' JVM only talks to it.
     */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (Boolean.getBoolean(STARTED)) return;
            String address = System.getProperty("stubs.server.address", "127.0.0.1");
            int httpPort = Integer.getInteger("stubs.server.httpPort", 80);
            if (!listening(address, httpPort)) {
                try {
                    String cls = ContentServer.class.getResource("ContentServer.class").toURI().getPath();
                    File root = new File(cls).getParentFile().getParentFile();
                    List<String> cmd = new ArrayList<>(List.of(
                            System.getProperty("java.home") + "/bin/java", "-cp", root.getPath()));
                    for (String key : System.getProperties().stringPropertyNames()) {
                        if (key.startsWith("stubs.")) cmd.add("-D" + key + "=" + System.getProperty(key));
                    }
                    if (System.getProperty("stubs.server.log") == null) cmd.add("-Dstubs.server.log=false");
                    cmd.add(ContentServer.class.getName());
                    Process p = new ProcessBuilder(cmd).inheritIO().start();
                    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                    for (int i = 0; i < 300 && !listening(address, httpPort) && p.isAlive(); i++) Thread.sleep(50);
                } catch (Exception e) {
                    throw new IllegalStateException("content server did not start", e);
                }
            }
            System.setProperty(STARTED, "true");
        }
    }

    private static boolean listening(String address, int port) {
        try (java.net.Socket socket = new java.net.Socket(address, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] a) throws Exception {
        if (System.getProperty("stubs.server.log") == null) System.setProperty("stubs.server.log", "true");
        ContentServer s = new ContentServer(Boolean.getBoolean("stubs.server.log"));
        if (s.listen()) instance = s;
        new CountDownLatch(1).await();
    }

    /** Binds http and https; false when the ports are taken (taken to mean: already running). */
    private boolean listen() throws IOException {
        String address = System.getProperty("stubs.server.address", "127.0.0.1");
        int httpPort = Integer.getInteger("stubs.server.httpPort", 80);
        int httpsPort = Integer.getInteger("stubs.server.httpsPort", 443);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs-content-server");
            t.setDaemon(true);
            return t;
        });
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(address, httpPort), 50);
        } catch (BindException e) {
            System.err.println("[stubs.server] " + address + ":" + httpPort + " in use: taken as already running");
            return false;
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        HttpsServer https = null;
        File ks = new File(System.getProperty("stubs.keystore", "target/stubs/keystore.p12"));
        if (!ks.isFile()) makeCert(ks);
        if (ks.isFile()) {
            try {
                https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)));
                https.createContext("/", this::handle);
                https.setExecutor(pool);
            } catch (BindException e) {
                System.err.println("[stubs.server] " + address + ":" + httpsPort + " in use: https not started here");
                https = null;
            } catch (Exception e) {
                throw new IOException("https setup failed: " + e, e);
            }
        } else {
            System.err.println("[stubs.server] no keystore " + ks + " (run stubs/server/make-cert.sh): https off");
        }
        // Servers started from a daemon thread get daemon dispatcher threads, so a test JVM can exit.
        HttpsServer httpsFinal = https;
        Thread starter = new Thread(() -> {
            http.start();
            if (httpsFinal != null) httpsFinal.start();
        });
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        System.err.println("[stubs.server] content server on " + address + " http:" + httpPort
                + (https != null ? " https:" + httpsPort : "") + " data " + data.getAbsolutePath());
        return true;
    }

    private static void makeCert(File ks) {
        File script = new File("stubs/server/make-cert.sh");
        if (!script.isFile()) return;
        try {
            Process p = new ProcessBuilder("bash", script.getPath(), ks.getPath()).inheritIO().start();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            System.err.println("[stubs.server] make-cert.sh failed: " + e);
        }
    }

    private static SSLContext sslContext(File file) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (Exception e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ request plumbing

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private static Reply json(Object o) { return json(200, o); }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Reply r;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            r = route(path, in.length == 0 ? null : new String(in, StandardCharsets.UTF_8));
        } catch (HttpError e) {
            r = json(e.status, map("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, map("error", String.valueOf(e)));
        }
        if (log) System.err.println("[stubs.server] " + ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("Host") + path + " -> " + r.status + " " + r.body.length + "B");
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head ? -1 : r.body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        ex.close();
    }

    private Reply route(String path, String body) throws IOException {
        switch (path) {
            case "/tnpsc/affairs.home": return json(homeBanners());
            case "/tnpsc/exams/get": return json(exams());
            case "/tnpsc/exams/time": return json(map("dateTime", now()));
            case "/tnpsc/candidate/register": return json(register(body(body)));
            case "/tnpsc/exams/post.score": return json(postScore(body(body)));
            case "/tnpsc/exams/results": return json(results(body(body)));
            case "/affairs/list": return json(affairsList(body(body)));
            case "/affairs/get": return json(affairsGet(body(body)));
            case "/articles/home": return json(articlesHome());
            case "/articles/trends": return json(articlesTrends());
            case "/articles/latest": return json(articlesLatest(body(body)));
            case "/articles/list": return json(articlesList(body(body)));
            case "/articles/get": return json(articlesGet(body(body)));
            case "/articles/opened": return json(articleCount(body(body), 0));
            case "/articles/liked": return json(articleCount(body(body), 1));
            case "/articles/disliked": return json(articleCount(body(body), 2));
            case "/articles/authors": return json(map("authors", authors()));
            case "/articles/categories": return json(map("categories", categories()));
            case "/articles/tags": return json(map("tags", tags()));
            default:
        }
        if (path.endsWith("/promo_samayal.json")) return json(promo());
        if (path.endsWith(".zip")) return zip(path);
        if (path.endsWith(".txt")) return versionFile(path);
        return media(path);
    }

    private static Map<String, Object> body(String body) {
        if (body == null || body.isBlank()) return new LinkedHashMap<>();
        try {
            Map<String, Object> m = obj(Json.parse(body));
            if (m == null) throw new HttpError(400, "JSON object body expected");
            return m;
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad JSON body: " + e.getMessage());
        }
    }

    private Map<String, Object> load(String name) throws IOException {
        File f = new File(data, name);
        if (!f.isFile()) throw new HttpError(500, "sample data missing: " + f);
        return obj(Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
    }

    private static long now() { return Instant.now().toEpochMilli(); }

    private static LocalDate today() { return LocalDate.now(ZoneId.systemDefault()); }

    private static String createdAt(LocalDate d) { return d + "T09:30:00.000Z"; }

    /** offset/limit from {"paging":{...}}; no limit = everything from offset. */
    private static List<Object> page(Map<String, Object> req, List<Object> all) {
        Map<String, Object> paging = obj(req.get("paging"));
        int offset = paging == null ? 0 : (int) Math.max(0, num(paging.get("offset"), 0));
        long limit = paging == null ? Long.MAX_VALUE : num(paging.get("limit"), Long.MAX_VALUE);
        if (limit < 0) limit = Long.MAX_VALUE;
        if (offset >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(offset, (int) Math.min(all.size(), offset + limit)));
    }

    private static boolean anyIn(List<Object> wanted, List<Object> have) {
        for (Object w : wanted) for (Object h : have) if (num(w, -1) == num(h, -2)) return true;
        return false;
    }

    /** Filter value that may be a single id or a list of ids. */
    private static List<Object> ids(Object o) {
        if (o == null) return null;
        return o instanceof List ? arr(o) : List.of(o);
    }

    // ------------------------------------------------------------------ exams

    private Map<String, Object> exams() throws IOException {
        List<Object> out = new ArrayList<>();
        long now = now();
        for (Object o : arr(load("exams.json").get("exams"))) out.add(examOut(obj(o), now));
        return map("exams", out);
    }

    private Map<String, Object> examOut(Map<String, Object> e, long now) {
        List<Object> questions = arr(e.get("questions"));
        long total = 0;
        for (Object q : questions) total += num(obj(q).get("mark"), 1);
        Map<String, Object> x = map("_id", e.get("_id"), "title", e.get("title"), "subtitle", e.get("subtitle"),
                "duration", num(e.get("duration"), 10), "is_live", Boolean.TRUE.equals(e.get("is_live")),
                "total_questions", String.valueOf(questions.size()), "total_score", total);
        if (Boolean.TRUE.equals(e.get("is_live"))) x.put("due_date", ISO_UTC.format(Instant.ofEpochMilli(dueMillis(e, now))));
        x.put("questions", map("set", questions));
        return x;
    }

    /**
     * A live exam's due time: "due_minutes_after_start" from the data, else the setting
     * stubs.liveExam.dueMinutes after the server's start, moved on by stubs.liveExam.repeatMinutes
     * (0 = never) once it is more than a minute past, so one live exam can always be taken (the app
     * allows from 9 minutes before due to just under 2 minutes after).
     */
    private long dueMillis(Map<String, Object> e, long now) {
        if (e.containsKey("due_minutes_after_start")) return startMillis + num(e.get("due_minutes_after_start"), 0) * 60000;
        long due = startMillis + Long.getLong("stubs.liveExam.dueMinutes", 5) * 60000;
        long repeat = Long.getLong("stubs.liveExam.repeatMinutes", 10) * 60000;
        if (repeat > 0 && now > due + 60000) due += ((now - due - 60000) / repeat + 1) * repeat;
        return due;
    }

    private Map<String, Object> findExam(String id) throws IOException {
        for (Object o : arr(load("exams.json").get("exams")))
            if (String.valueOf(num(obj(o).get("_id"), -1)).equals(id)) return obj(o);
        return null;
    }

    private Map<String, Object> register(Map<String, Object> req) {
        Map<String, Object> c = obj(req.get("candidate"));
        String id = c == null ? null : str(c.get("firebase_auth_id"));
        if (id == null || id.isBlank() || "null".equals(id)) throw new HttpError(400, "candidate.firebase_auth_id required");
        Map<String, Object> stored = map("firebase_auth_id", id, "full_name", str(c.getOrDefault("full_name", "")),
                "location", str(c.getOrDefault("location", "")), "registered_at", now());
        boolean known = candidates.put(id, stored) != null;
        return map("status", "ok", "updated", known, "candidate", stored, "candidates", candidates.size());
    }

    private Map<String, Object> postScore(Map<String, Object> req) throws IOException {
        Map<String, Object> s = obj(req.get("score"));
        if (s == null) throw new HttpError(400, "score object required");
        String auth = str(s.get("firebase_auth_id"));
        String exam = str(s.get("exam_id"));
        long score = num(s.get("score"), Long.MIN_VALUE);
        if (auth == null || exam == null || score == Long.MIN_VALUE) throw new HttpError(400, "score.firebase_auth_id, exam_id and numeric score required");
        if (findExam(exam) == null) throw new HttpError(404, "exam not found: " + exam);
        int participants;
        synchronized (scores) {
            Map<String, Long> m = scores.computeIfAbsent(exam, k -> new LinkedHashMap<>());
            m.put(auth, score);
            participants = m.size();
        }
        return map("status", "ok", "exam_id", exam, "firebase_auth_id", auth, "score", score, "participants", participants);
    }

    private Map<String, Object> results(Map<String, Object> req) throws IOException {
        String auth = str(req.get("firebase_auth_id"));
        String exam = str(req.get("exam_id"));
        if (exam == null) throw new HttpError(400, "exam_id required");
        if (findExam(exam) == null) throw new HttpError(404, "exam not found: " + exam);
        List<Map.Entry<String, Long>> ranked;
        synchronized (scores) {
            ranked = new ArrayList<>(scores.getOrDefault(exam, Map.of()).entrySet());
        }
        Long mine = null;
        for (Map.Entry<String, Long> e : ranked) if (e.getKey().equals(auth)) mine = e.getValue();
        if (mine == null) throw new HttpError(404, "no score posted by this candidate for exam " + exam);
        int rank = 1;
        for (Map.Entry<String, Long> e : ranked) if (e.getValue() > mine) rank++;
        ranked.sort(Comparator.comparing((Map.Entry<String, Long> e) -> e.getValue()).reversed()); // stable: earlier post first
        List<Object> top = new ArrayList<>();
        for (Map.Entry<String, Long> e : ranked.subList(0, Math.min(5, ranked.size()))) {
            Map<String, Object> c = candidates.getOrDefault(e.getKey(), Map.of());
            top.add(map("name", str(c.getOrDefault("full_name", "Candidate")), "location", str(c.getOrDefault("location", "")),
                    "score", String.valueOf(e.getValue())));
        }
        return map("result", map("exam_id", exam, "rank", rank, "total", ranked.size(), "score", mine, "top_scorers", top));
    }

    // ------------------------------------------------------------------ home banners, promo

    private Map<String, Object> homeBanners() throws IOException {
        List<Object> home = new ArrayList<>();
        for (Object b : arr(load("banners.json").get("banners"))) home.add(b);
        // The newest current affair as a Type2 banner (computed; the home screen currently skips Type2).
        List<Object> affairs = affairsSorted(load("affairs.json"));
        if (!affairs.isEmpty()) {
            Map<String, Object> a = obj(affairs.get(0));
            home.add(map("type", 2L, "id", a.get("id"), "title", a.get("title"), "short_desc", a.get("short_desc"),
                    "banner_url", a.get("banner_url")));
        }
        return map("home", home);
    }

    private Map<String, Object> promo() throws IOException {
        return map("sections", load("promo.json").get("sections"));
    }

    // ------------------------------------------------------------------ current affairs

    private List<Object> affairsSorted(Map<String, Object> d) {
        Map<Long, String> tagNames = new LinkedHashMap<>();
        for (Object t : arr(d.get("tags"))) tagNames.put(num(obj(t).get("id"), -1), str(obj(t).get("name")));
        List<Object> out = new ArrayList<>();
        for (Object o : arr(d.get("affairs"))) out.add(affairOut(obj(o), tagNames));
        out.sort(Comparator.comparing((Object o) -> (LocalDate) obj(o).get("_day")).reversed()
                .thenComparing(o -> -num(obj(o).get("id"), 0)));
        return out;
    }

    private static Map<String, Object> affairOut(Map<String, Object> a, Map<Long, String> tagNames) {
        LocalDate day = today().minusDays(num(a.get("days_ago"), 0));
        List<Object> tagIds = arr(a.get("tag_ids"));
        List<Object> names = new ArrayList<>();
        for (Object t : tagIds) names.add(tagNames.getOrDefault(num(t, -1), "#" + t));
        List<Object> content = new ArrayList<>();
        content.add(map("date_on", DATE_ON.format(day)));
        content.addAll(arr(a.get("body")));
        if (!names.isEmpty()) content.add(map("tag_names", names));
        if (!arr(a.get("exams")).isEmpty()) content.add(map("exams", a.get("exams")));
        Map<String, Object> x = map("id", a.get("id"), "title", a.get("title"), "short_desc", a.get("short_desc"),
                "banner_url", a.get("banner_url"), "thumbnail_url", a.getOrDefault("thumbnail_url", a.get("banner_url")),
                "createdAt", createdAt(day), "tag_ids", tagIds, "content", content);
        x.put("_day", day); // removed before sending
        return x;
    }

    private static Object clean(Object o) {
        obj(o).remove("_day");
        return o;
    }

    private Map<String, Object> affairsList(Map<String, Object> req) throws IOException {
        Map<String, Object> filter = obj(req.get("filter"));
        List<Object> tagIds = filter == null ? null : ids(filter.get("tag_id"));
        LocalDate onDay = filter == null ? null : parseDay(str(filter.get("date_on")));
        long withinDays = filter == null ? -1 : num(filter.get("days"), -1);
        List<Object> hits = new ArrayList<>();
        for (Object o : affairsSorted(load("affairs.json"))) {
            Map<String, Object> a = obj(o);
            LocalDate day = (LocalDate) a.get("_day");
            if (tagIds != null && !anyIn(tagIds, arr(a.get("tag_ids")))) continue;
            if (onDay != null && !onDay.equals(day)) continue;
            if (withinDays >= 0 && day.isBefore(today().minusDays(withinDays))) continue;
            hits.add(o);
        }
        List<Object> pageItems = page(req, hits);
        pageItems.forEach(ContentServer::clean);
        return map("affairs", pageItems, "total", hits.size());
    }

    /** Accepts the forms the app uses for dates: dd/MM/yy, d/M/yy, dd/MM/yyyy. */
    private static LocalDate parseDay(String s) {
        if (s == null || s.isBlank()) return null;
        for (String p : new String[]{"dd/MM/yy", "d/M/yy", "dd/MM/yyyy", "d/M/yyyy", "yyyy-MM-dd"}) {
            try { return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(p)); } catch (Exception ignored) { }
        }
        throw new HttpError(400, "unreadable date_on: " + s);
    }

    private Map<String, Object> affairsGet(Map<String, Object> req) throws IOException {
        long id = num(req.get("id"), Long.MIN_VALUE);
        if (id == Long.MIN_VALUE) throw new HttpError(400, "id required");
        for (Object o : affairsSorted(load("affairs.json")))
            if (num(obj(o).get("id"), -1) == id) return map("affairs", clean(o));
        throw new HttpError(404, "current affair not found: " + id);
    }

    // ------------------------------------------------------------------ articles

    private final class Articles {
        final Map<String, Object> d;
        final Map<Long, Map<String, Object>> authors = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), tags = new LinkedHashMap<>();
        final List<Map<String, Object>> all = new ArrayList<>(); // newest first

        Articles() throws IOException {
            d = load("articles.json");
            for (Object o : arr(d.get("authors"))) authors.put(num(obj(o).get("id"), -1), obj(o));
            for (Object o : arr(d.get("categories"))) categories.put(num(obj(o).get("id"), -1), obj(o));
            for (Object o : arr(d.get("tags"))) tags.put(num(obj(o).get("id"), -1), obj(o));
            for (Object o : arr(d.get("articles"))) all.add(obj(o));
            all.sort(Comparator.comparing((Map<String, Object> a) -> num(a.get("days_ago"), 0))
                    .thenComparing(a -> -num(a.get("id"), 0)));
        }

        long[] counts(long id) { return articleCounts.computeIfAbsent(id, k -> new long[3]); }

        Map<String, Object> find(long id) {
            for (Map<String, Object> a : all) if (num(a.get("id"), -1) == id) return a;
            throw new HttpError(404, "article not found: " + id);
        }

        /** One ArticlesData item (keys documented in stubs/data/README.md). */
        Map<String, Object> item(Map<String, Object> a) {
            long id = num(a.get("id"), -1);
            Map<String, Object> audio = obj(a.get("audio"));
            Map<String, Object> author = authors.getOrDefault(num(a.get("author_id"), -1), Map.of());
            Map<String, Object> cat = categories.getOrDefault(num(a.get("category_id"), -1), Map.of());
            long[] c = counts(id);
            Map<String, Object> x = map("type", audio != null ? 15L : 11L, "id", id, "title", a.get("title"),
                    "short_desc", a.get("short_desc"), "thumbnail_url", a.get("thumbnail_url"), "banner_url", a.get("banner_url"),
                    "author_id", a.get("author_id"), "author_name", author.getOrDefault("name", ""),
                    "category_id", a.get("category_id"), "category_name", cat.getOrDefault("name", ""),
                    "tag_ids", arr(a.get("tag_ids")),
                    "createdAt", createdAt(today().minusDays(num(a.get("days_ago"), 0))),
                    "likes", num(a.get("likes"), 0) + c[1], "dislikes", num(a.get("dislikes"), 0) + c[2],
                    "viewed", num(a.get("viewed"), 0) + c[0]);
            if (audio != null) {
                x.put("audio_file_id", audio.get("file_id"));
                x.put("audio_length", audio.get("length_ms"));
                x.put("audio_url", audio.get("url"));
            }
            return x;
        }

        List<Object> items(List<Map<String, Object>> list) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : list) out.add(item(a));
            return out;
        }

        String text(Map<String, Object> a) {
            StringBuilder b = new StringBuilder().append(a.get("title")).append(' ').append(a.get("short_desc"));
            for (Object blk : arr(a.get("body"))) for (Object v : obj(blk).values()) b.append(' ').append(v);
            for (Object t : arr(a.get("tag_ids"))) b.append(' ').append(tags.getOrDefault(num(t, -1), Map.of()).get("name"));
            b.append(' ').append(authors.getOrDefault(num(a.get("author_id"), -1), Map.of()).get("name"));
            b.append(' ').append(categories.getOrDefault(num(a.get("category_id"), -1), Map.of()).get("name"));
            return b.toString().toLowerCase(Locale.ROOT);
        }

        long countWith(String key, long id) {
            long n = 0;
            for (Map<String, Object> a : all) {
                if (key.equals("tag_ids") ? anyIn(List.of(id), arr(a.get("tag_ids"))) : num(a.get(key), -1) == id) n++;
            }
            return n;
        }
    }

    private List<Object> authors() throws IOException {
        Articles A = new Articles();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : A.authors.values())
            out.add(map("id", a.get("id"), "name", a.get("name"), "title", a.get("title"), "articles", A.countWith("author_id", num(a.get("id"), -1))));
        return out;
    }

    private List<Object> categories() throws IOException {
        Articles A = new Articles();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : A.categories.values())
            out.add(map("id", c.get("id"), "name", c.get("name"), "desc", c.get("desc"), "articles", A.countWith("category_id", num(c.get("id"), -1))));
        return out;
    }

    private List<Object> tags() throws IOException {
        Articles A = new Articles();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : A.tags.values())
            out.add(map("id", t.get("id"), "name", t.get("name"), "desc", t.get("desc"), "articles", A.countWith("tag_ids", num(t.get("id"), -1))));
        return out;
    }

    /**
     * Home feed, built from the data: newest article (type 1), audio articles (15), categories (7),
     * the next four articles (11), tags (6), search keywords (8).
     */
    private Map<String, Object> articlesHome() throws IOException {
        Articles A = new Articles();
        List<Object> home = new ArrayList<>();
        List<Map<String, Object>> text = new ArrayList<>();
        for (Map<String, Object> a : A.all) {
            if (a.get("audio") != null) home.add(A.item(a)); else text.add(a);
        }
        if (!text.isEmpty()) {
            Map<String, Object> first = A.item(text.get(0));
            first.put("type", 1L);
            home.add(0, first);
        }
        for (Map<String, Object> c : A.categories.values())
            home.add(map("type", 7L, "id", c.get("id"), "title", c.get("name"), "short_desc", c.get("desc"),
                    "thumbnail_url", "CategoryImages/category_" + c.get("id") + ".png"));
        home.addAll(A.items(text.subList(Math.min(1, text.size()), Math.min(5, text.size()))));
        for (Map<String, Object> t : A.tags.values())
            home.add(map("type", 6L, "id", t.get("id"), "title", t.get("name"), "short_desc", t.get("desc")));
        for (Object k : arr(A.d.get("home_keywords")))
            home.add(map("type", 8L, "id", 0L, "title", k, "keyword", k));
        return map("home", home);
    }

    private Map<String, Object> articlesTrends() throws IOException {
        Articles A = new Articles();
        List<Map<String, Object>> list = new ArrayList<>(A.all);
        list.sort(Comparator.comparing((Map<String, Object> a) -> -(num(a.get("viewed"), 0) + A.counts(num(a.get("id"), -1))[0])));
        List<Object> items = A.items(list.subList(0, Math.min(10, list.size())));
        return map("articles", items, "total", items.size());
    }

    private Map<String, Object> articlesLatest(Map<String, Object> req) throws IOException {
        Articles A = new Articles();
        List<Object> all = A.items(A.all);
        return map("articles", page(req, all), "total", all.size());
    }

    private Map<String, Object> articlesList(Map<String, Object> req) throws IOException {
        Articles A = new Articles();
        Map<String, Object> f = obj(req.get("filter"));
        List<Object> tagIds = f == null ? null : ids(f.get("tag_id"));
        List<Object> catIds = f == null ? null : ids(f.get("category_id"));
        List<Object> authorIds = f == null ? null : ids(f.get("author_id"));
        String search = f == null ? null : str(f.get("search"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> a : A.all) {
            if (tagIds != null && !anyIn(tagIds, arr(a.get("tag_ids")))) continue;
            if (catIds != null && !anyIn(catIds, List.of(a.get("category_id")))) continue;
            if (authorIds != null && !anyIn(authorIds, List.of(a.get("author_id")))) continue;
            if (search != null && !search.isBlank() && !A.text(a).contains(search.trim().toLowerCase(Locale.ROOT))) continue;
            hits.add(a);
        }
        return map("articles", page(req, A.items(hits)), "total", hits.size());
    }

    private Map<String, Object> articlesGet(Map<String, Object> req) throws IOException {
        Articles A = new Articles();
        long id = num(req.get("id"), Long.MIN_VALUE);
        if (id == Long.MIN_VALUE) throw new HttpError(400, "id required");
        Map<String, Object> a = A.find(id);
        Map<String, Object> x = A.item(a);
        List<Object> tagIds = arr(a.get("tag_ids"));
        List<Object> tagNames = new ArrayList<>();
        for (Object t : tagIds) tagNames.add(A.tags.getOrDefault(num(t, -1), Map.of("name", "#" + t)).get("name"));
        // Related: other articles sharing tags or the category, most shared first.
        List<Map<String, Object>> rel = new ArrayList<>();
        Map<Map<String, Object>, Integer> shared = new LinkedHashMap<>();
        for (Map<String, Object> o : A.all) {
            if (o == a) continue;
            int n = num(o.get("category_id"), -1) == num(a.get("category_id"), -2) ? 1 : 0;
            for (Object t : tagIds) if (anyIn(List.of(t), arr(o.get("tag_ids")))) n++;
            if (n > 0) { rel.add(o); shared.put(o, n); }
        }
        rel.sort(Comparator.comparing((Map<String, Object> o) -> -shared.get(o)));
        List<Object> relevance = new ArrayList<>();
        for (Map<String, Object> o : rel.subList(0, Math.min(5, rel.size())))
            relevance.add(map("id", o.get("id"), "title", o.get("title"), "short_desc", o.get("short_desc"), "thumbnail_url", o.get("thumbnail_url")));
        List<Object> content = new ArrayList<>();
        content.add(map("title", a.get("title")));
        content.add(map("author_name", x.get("author_name")));
        content.addAll(arr(a.get("body")));
        content.add(map("tag_names", tagNames));
        content.add(map("relevance", relevance));
        x.put("content", content);
        return map("article", x);
    }

    private Map<String, Object> articleCount(Map<String, Object> req, int which) throws IOException {
        Articles A = new Articles();
        long id = num(req.get("id"), Long.MIN_VALUE);
        if (id == Long.MIN_VALUE) throw new HttpError(400, "id required");
        A.find(id);
        long[] c = A.counts(id);
        synchronized (c) { c[which]++; }
        Map<String, Object> x = A.item(A.find(id));
        return map("id", id, "likes", x.get("likes"), "dislikes", x.get("dislikes"), "viewed", x.get("viewed"));
    }

    // ------------------------------------------------------------------ files: zips, versions, media

    /** NAME.zip -> every file of stubs/data/zips/NAME/ at the zip's root; ID.zip may also come from zips/tnpscQPExperts/ID.json. */
    private Reply zip(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        File dir = new File(data, "zips/" + name);
        List<File> files = new ArrayList<>();
        if (!name.isEmpty() && !name.startsWith(".") && dir.isDirectory()) {
            File[] list = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
            if (list != null) files.addAll(Arrays.asList(list));
        } else if (name.matches("\\d+")) {
            File one = new File(data, "zips/tnpscQPExperts/" + name + ".json");
            if (one.isFile()) files.add(one);
        }
        if (files.isEmpty()) throw new HttpError(404, "no sample folder for " + name + ".zip (stubs/data/zips/" + name + "/)");
        files.sort(Comparator.comparing(File::getName));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (File f : files) {
                z.putNextEntry(new ZipEntry(f.getName()));
                z.write(Files.readAllBytes(f.toPath()));
                z.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    /** Version-number files by file name from stubs/data/versions/, sent as bare digits. */
    private Reply versionFile(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File f = new File(data, "versions/" + name);
        if (name.startsWith(".") || !f.isFile()) throw new HttpError(404, "no version file stubs/data/versions/" + name);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "gif", "image/gif", "webp", "image/webp", "wav", "audio/wav", "mp3", "audio/mpeg", "html", "text/html; charset=utf-8",
            "json", "application/json; charset=utf-8");

    /** Any other path from stubs/data/media/<path>; unknown images get media/placeholder.png, unknown audio media/placeholder.wav. */
    private Reply media(String path) throws IOException {
        File root = new File(data, "media").getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            if (Arrays.asList("png", "jpg", "jpeg", "gif", "webp").contains(ext)) {
                f = new File(root, "placeholder.png");
                ext = "png";
            } else if (path.contains("/audio-book/") || Arrays.asList("mp3", "wav", "m4a", "ogg").contains(ext)) {
                f = new File(root, "placeholder.wav");
                ext = "wav";
            } else {
                throw new HttpError(404, "not found: " + path);
            }
        }
        return new Reply(200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f.toPath()));
    }
}
