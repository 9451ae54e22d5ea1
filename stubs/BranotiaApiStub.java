/*
 * Serves a notifications API over HTTP from an in-memory JSON document: handle reads the whole
 * form body into URL-decoded parameters (pairs with no "=" are dropped), dispatches on the path
 * after /api/, and always answers status 200, with success or failure carried only in the
 * ws_status string "true" or "false". Both calls first require a user_id whose stored user_hash
 * matches; otherwise they fail with the data file's expired_message. getNotifications returns the
 * user's unread notifications sorted into three lists, plus their total count and how many of the
 * user's appointments fall on the date fixed at construction. readNotifications sets
 * notification_read to "1" in that shared document, so those notifications drop out of later
 * getNotifications replies; both methods are synchronized on the instance.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the branotia API, written from the app's callers (utilities.WebMethod, used by
 * fragments.NotificationsListFragment). It listens on 127.0.0.1 at the port of the app's string
 * ws_url, takes form POSTs at /api/getnotifications and /api/readnotifications (user_id,
 * user_hash, notification_id) and answers JSON in LoginParser's shape. Its users, appointments
 * and notifications come from stubs/branotia-api.json, read at start; reads change its state for
 * as long as it runs. Run: new BranotiaApiStub(port, today) (tests), or main [port].
 */
public class BranotiaApiStub {
    /** Types of the social list; appointment types end in _appointment; the rest are branotia **/
    static final List<String> SOCIAL = Arrays.asList("profilevisit", "comment", "shareservice", "shareprofile");

    private final JsonObject mData;
    private final LocalDate mToday;
    private final HttpServer mServer;

    public BranotiaApiStub(int port, LocalDate today) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream("stubs/branotia-api.json"),
                StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mToday = today;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        new BranotiaApiStub(port, LocalDate.now());
        System.out.println("branotia API stub on http://127.0.0.1:" + port + "/api/");
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A notification of the stub's state, by id, or null **/
    public synchronized JsonObject notification(String id) {
        for (JsonElement n : mData.getAsJsonArray("notifications")) {
            if (n.getAsJsonObject().get("notification_id").getAsString().equals(id)) {
                return n.getAsJsonObject();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject reply;
        if (method.equals("getnotifications")) {
            reply = getNotifications(params);
        } else if (method.equals("readnotifications")) {
            reply = readNotifications(params);
        } else {
            reply = fail("Unknown method " + method);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject getNotifications(Map<String, String> params) {
        if (!signedIn(params)) {
            return fail(mData.get("expired_message").getAsString());
        }
        String userId = params.get("user_id");
        JsonArray social = new JsonArray(), appointment = new JsonArray(), branotia = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (!n.get("notification_touserid").getAsString().equals(userId) || n.get("notification_read").getAsString().equals("1")) {
                continue;
            }
            String type = n.get("notification_type").getAsString();
            (SOCIAL.contains(type) ? social : type.endsWith("_appointment") ? appointment : branotia).add(n);
        }
        int today = 0;
        for (JsonElement e : mData.getAsJsonArray("appointments")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("user_id").getAsString().equals(userId) && LocalDate.parse(a.get("date").getAsString()).equals(mToday)) {
                today++;
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("social", social);
        lists.add("appointment", appointment);
        lists.add("branotia", branotia);
        JsonObject reply = ok("Notifications");
        reply.add("notificationdata", lists);
        reply.addProperty("unreadcnt", String.valueOf(social.size() + appointment.size() + branotia.size()));
        reply.addProperty("todayappointment", String.valueOf(today));
        return reply;
    }

    /** Marks the given notification read, or all the user's when the id is empty **/
    private synchronized JsonObject readNotifications(Map<String, String> params) {
        if (!signedIn(params)) {
            return fail(mData.get("expired_message").getAsString());
        }
        String id = params.get("notification_id");
        if (id == null) {
            return fail("notification_id is missing");
        }
        boolean found = false;
        for (JsonElement e : mData.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("notification_touserid").getAsString().equals(params.get("user_id"))
                    && (id.isEmpty() || n.get("notification_id").getAsString().equals(id))) {
                n.addProperty("notification_read", "1");
                found = true;
            }
        }
        return found || id.isEmpty() ? ok("Notifications read") : fail("Notification " + id + " not found");
    }

    private boolean signedIn(Map<String, String> params) {
        for (JsonElement e : mData.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("user_id").getAsString().equals(params.get("user_id"))) {
                return u.get("user_hash").getAsString().equals(params.get("user_hash"));
            }
        }
        return false;
    }

    private static JsonObject ok(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ws_status", "true");
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ws_status", "false");
        reply.addProperty("message", message);
        return reply;
    }
}
