/*
 * Stand-in for the Lorrino platform server, written from the SDK's calls (com.lorrino.network.LorrinoApiService).
 * Listens on 127.0.0.1 only. Every call is a POST to /{apiKey}/{call} (JSON; takeSnapShot is multipart);
 * the placeholder images in stubs/images are served by GET /images/{name}. Apps (by API key), their moments,
 * experiences, FAQs and dynamic object variants come from stubs/lorrino-data.json. Sessions, the state chosen
 * per case and the [index, value] chosen per dynamic object, and every body that reached it stay in memory
 * for tests to read. Point the SDK at it with System.setProperty("lorrino.baseUrl", stub.getBaseUrl()).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The Lorrino platform stand-in; see the comment at the top of this file. */
public class LorrinoStub {

    private static final Gson GSON = new Gson();
    /** The calls made within a session, by their lower-case name. */
    private static final List<String> SESSION_CALLS = Arrays.asList("subsync", "definecase", "definedynamicobject",
            "defineactions", "definemoments", "visitcase", "goalreached", "event", "shareuserinfo", "takesnapshot");

    /** One session: its app and what the server chose for it, kept for the whole session. */
    public static class Session {
        public final String id;
        public final String apiKey;
        /** State index per case, 0 .. numOfStates-1. */
        public final Map<String, Integer> states = new ConcurrentHashMap<>();
        /** [index, value] per dynamic object: index "0" is the default, "i" the i-th variant of the data. */
        public final Map<String, List<Object>> values = new ConcurrentHashMap<>();

        Session(String id, String apiKey) {
            this.id = id;
            this.apiKey = apiKey;
        }
    }

    /** An app of the data file and what the SDK defined for it. */
    private static class App {
        JsonObject data;
        final Map<String, Integer> cases = new LinkedHashMap<>();
        final Map<String, Object> defaults = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> defined = new LinkedHashMap<>();
    }

    /** Calls (lower-case names) left unanswered while listed here, until dropHeld drops their connections. */
    public final Set<String> held = ConcurrentHashMap.newKeySet();
    private final List<HttpExchange> heldExchanges = Collections.synchronizedList(new ArrayList<HttpExchange>());
    /** Sessions by id, in the order they were opened. */
    public final Map<String, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Session>());

    private final Map<String, List<Map<String, Object>>> received = new ConcurrentHashMap<>();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final File dir = new File("stubs");
    private final Random random = new Random();
    private final HttpServer server;
    private volatile Session lastSession;

    /** Reads stubs/lorrino-data.json and starts listening on 127.0.0.1:port (0: any free port). */
    public LorrinoStub(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dir, "lorrino-data.json").toPath(), StandardCharsets.UTF_8)) {
            JsonObject data = GSON.fromJson(r, JsonObject.class).getAsJsonObject("apps");
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                App app = new App();
                app.data = e.getValue().getAsJsonObject();
                apps.put(e.getKey(), app);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base-URL format for the SDK's lorrino.baseUrl setting: http://127.0.0.1:port/%s/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/%s/";
    }

    /** Answers the held calls from now on, and drops the connections of those held so far, as a network failure does. */
    public void dropHeld() {
        held.clear();
        synchronized (heldExchanges) {
            for (HttpExchange ex : heldExchanges) {
                ex.close();
            }
            heldExchanges.clear();
        }
    }

    /** The latest session opened by sync, or null. */
    public Session getLastSession() {
        return lastSession;
    }

    /**
     * The bodies that reached a call (e.g. "event", "visitCase"), in arrival order, as Gson parses JSON
     * (numbers as Double). takeSnapShot's parts are Strings, its image a byte[] under "image".
     */
    public List<Map<String, Object>> received(String call) {
        List<Map<String, Object>> list = received.get(call.toLowerCase());
        return list != null ? list : Collections.<Map<String, Object>>emptyList();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = ex.getRequestURI().getPath().split("/");
            String call = seg.length > 0 ? seg[seg.length - 1] : "";
            byte[] in = ex.getRequestBody().readAllBytes();
            if (seg.length == 3 && "images".equals(seg[1])) {
                File f = new File(dir, "images/" + call);
                reply(ex, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
                return;
            }
            call = call.toLowerCase();
            if (held.contains(call)) {
                heldExchanges.add(ex);
                return;
            }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> body = contentType != null && contentType.startsWith("multipart/")
                    ? multipart(contentType, in) : parse(new String(in, StandardCharsets.UTF_8));
            received.computeIfAbsent(call, k -> Collections.synchronizedList(new ArrayList<Map<String, Object>>())).add(body);
            String key = seg.length > 2 ? seg[seg.length - 2] : null;
            Object out = answer(call, key, body);
            reply(ex, out != null ? 200 : 404, "application/json; charset=utf-8",
                    out != null ? GSON.toJson(out).getBytes(StandardCharsets.UTF_8) : new byte[0]);
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to a call, or null for 404. */
    private synchronized Object answer(String call, String key, Map<String, Object> body) {
        App app = apps.get(key);
        switch (call) {
            case "sync":
                if (app == null) {
                    return map("error", "Unknown API key: " + key);
                }
                Session created = new Session(UUID.randomUUID().toString(), key);
                sessions.put(created.id, created);
                lastSession = created;
                return payload(created);
            case "getfirstexperience":
            case "getexperience":
                return experience(app, body);
            case "getfaq":
                return app == null ? null : app.data.getAsJsonObject("faqs").get(String.valueOf(body.get("faqCode")));
            case "visitexp":
                return map();
            default:
                if (!SESSION_CALLS.contains(call)) {
                    return null;
                }
        }
        Session s = sessions.get(String.valueOf(body.get("sessionID")));
        if (s == null) {
            return map("error", "Unknown session");
        }
        app = apps.get(s.apiKey);
        switch (call) {
            case "definecase":
                int numOfStates = Integer.parseInt((String) body.get("numOfStates"));
                if (numOfStates < 1) {
                    return map("error", "numOfStates must be at least 1");
                }
                app.cases.put((String) body.get("caseName"), numOfStates);
                break;
            case "definedynamicobject":
                app.defaults.put((String) body.get("dObjName"), body.get("defaultValue"));
                break;
            case "defineactions":
            case "definemoments":
                Map<String, Object> defined = app.defined.computeIfAbsent(call, k -> new LinkedHashMap<String, Object>());
                for (Object o : (List<?>) body.get(call.substring(6))) {
                    defined.put(String.valueOf(((Map<?, ?>) o).get("name")), o);
                }
                return map("mResponse", new ArrayList<>(defined.keySet()));
            default:
                break;
        }
        return payload(s);
    }

    /** The sync payload of a session: the app's moments, its images and the choices for all defined so far. */
    private Map<String, Object> payload(Session s) {
        App app = apps.get(s.apiKey);
        Map<String, String> states = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> c : app.cases.entrySet()) {
            states.put(c.getKey(), String.valueOf(s.states.computeIfAbsent(c.getKey(), k -> random.nextInt(c.getValue()))));
        }
        // An object with variants in the data gets one of them; one without keeps its default.
        for (Map.Entry<String, Object> d : app.defaults.entrySet()) {
            s.values.computeIfAbsent(d.getKey(), k -> {
                JsonElement variants = app.data.getAsJsonObject("variants").get(k);
                int i = variants == null ? 0 : 1 + random.nextInt(variants.getAsJsonArray().size());
                return Arrays.asList(String.valueOf(i), i == 0 ? d.getValue() : GSON.fromJson(variants.getAsJsonArray().get(i - 1), Object.class));
            });
        }
        return map("sessionID", s.id,
                "moments", app.data.get("moments"),
                "serverKnownUserImages", map("baseURL", imagesUrl(), "knownImages", map("cn", map("url", ""))),
                "selectedStatePerCase", states,
                "selectedValuePerDObj", s.values);
    }

    /**
     * The experience asked for: the one whose code "c" is expID (a support link or an FAQ item), else on a
     * first launch the one of type 1, else after an update the one of type 4; none: "e" and "e-title".
     */
    private Object experience(App app, Map<String, Object> body) {
        Object expID = body.get("expID");
        int type = Boolean.TRUE.equals(body.get("isFirstLaunch")) ? 1 : Boolean.TRUE.equals(body.get("isAfterUpdate")) ? 4 : 0;
        if (app != null) {
            for (JsonElement e : app.data.getAsJsonArray("experiences")) {
                JsonObject exp = e.getAsJsonObject();
                if (expID != null ? exp.get("c").getAsString().equalsIgnoreCase(expID.toString()) : exp.get("et").getAsInt() == type) {
                    exp = exp.deepCopy();
                    exp.add("images", GSON.toJsonTree(map("baseURL", imagesUrl())));
                    return exp;
                }
            }
        }
        return map("e", "No experience", "e-title", "Nothing to show");
    }

    private String imagesUrl() {
        return "http://127.0.0.1:" + getPort() + "/images";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String json) {
        Map<String, Object> body = GSON.fromJson(json, Map.class);
        return body != null ? body : new LinkedHashMap<String, Object>();
    }

    /** Parts by name: text parts as Strings, file parts as byte[]. */
    private static Map<String, Object> multipart(String contentType, byte[] in) {
        Map<String, Object> parts = new LinkedHashMap<>();
        byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(in, boundary, 0);
        while (i >= 0) {
            int start = i + boundary.length + 2;
            int next = indexOf(in, boundary, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(in, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(in, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            parts.put(name, headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            i = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stub alone: java stubs.LorrinoStub [port], from the project folder (default port 8090). */
    public static void main(String[] args) throws IOException {
        LorrinoStub stub = new LorrinoStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Lorrino stub: lorrino.baseUrl=" + stub.getBaseUrl());
    }
}
