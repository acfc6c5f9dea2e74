// Stand-in for the news API, which cannot be had here; written from the app's requests (remote/requests) and models (model/*, @Key names).
package se.velrivik.forzanews.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback HTTP server answering the paths the app's requests use, computed from a JSON data file.
 * <pre>
 * GET  teams.json | tournaments.json | sources.json | feeds.json | languages.json | countries.json [?modified_since=]
 * GET  feed.json?type=popular&amp;language=ID[,ID][&amp;modified_since=]      (entries with a score, score desc)
 * GET  teams/ID/feed.json?language=ID[,ID][&amp;modified_since=]             (entries of the team, newest first)
 * GET  tournaments/ID/feed.json?language=ID[,ID][&amp;modified_since=]       (entries of the tournament's teams)
 * POST feed/displays.json   body "&amp;source=popular&amp;entry_ids[]=4&amp;entry_ids[]=9"        -> 204
 * POST feed/opens.json      body "entry_id=5&amp;source=team&amp;time_spent=800[&amp;favorite_teams[]=3]" -> 204
 * POST entries/ID/reports   body "report[type]=duplicate|wrong_team|bad_quality"     -> 201
 * </pre>
 * modified_since is "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; rows updated strictly after it are returned.
 * Errors carry the body ServerMessage reads: {"error": {"message", "reason", "user_message": {sv, en, de}}}.
 */
public class NewsApiServer {

    public static final String DEFAULT_DATA_PATH = "stubs/se/velrivik/forzanews/stub/news-api-data.json";

    private static final List<String> CATALOGS =
            Arrays.asList("teams", "tournaments", "sources", "feeds", "languages", "countries");
    private static final List<String> REPORT_TYPES = Arrays.asList("duplicate", "wrong_team", "bad_quality");
    private static final List<String> FEED_SOURCES = Arrays.asList("team", "tournament", "popular");
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final HttpServer server;
    private final JsonObject data;
    private final long startMillis = System.currentTimeMillis();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private int reportCount;

    private NewsApiServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static NewsApiServer start() {
        return start(DEFAULT_DATA_PATH);
    }

    /** Reads the data file (lenient JSON, so its leading // comment lines are allowed) and starts. */
    public static NewsApiServer start(String dataPath) {
        try (InputStream in = new FileInputStream(dataPath)) {
            JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.setLenient(true);
            return new NewsApiServer(new JsonParser().parse(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException("News API stand-in could not start from " + dataPath, e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every request so far, as "METHOD /path?query" (query decoded), plus "\n" + body when there is one. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String body = readBody(ex.getRequestBody());
        String line = method + " " + path + (rawQuery != null ? "?" + ex.getRequestURI().getQuery() : "");
        requests.add(body.isEmpty() ? line : line + "\n" + body);
        try {
            reply = route(method, path.replaceAll("^/+|/+$", "").split("/"), parseForm(rawQuery), parseForm(body));
        } catch (ApiError e) {
            reply = e.toReply();
        } catch (RuntimeException e) {
            reply = new ApiError(500, "server_error", String.valueOf(e), "Serverfel.", "Server error.", "Serverfehler.").toReply();
        }
        System.out.println("[NewsApiServer] " + line + (body.isEmpty() ? "" : " body=" + body) + " -> " + reply.status);
        byte[] bytes = reply.body == null ? new byte[0] : new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String[] seg, Map<String, List<String>> query, Map<String, List<String>> form) {
        String path = String.join("/", seg);
        if ("GET".equals(method)) {
            if (seg.length == 1 && path.endsWith(".json") && CATALOGS.contains(path.replace(".json", ""))) {
                return catalog(path.replace(".json", ""), query);
            }
            if (path.equals("feed.json")) {
                return popularFeed(query);
            }
            if (seg.length == 3 && (seg[0].equals("teams") || seg[0].equals("tournaments")) && seg[2].equals("feed.json")) {
                return entityFeed(seg[0], seg[1], query);
            }
        } else if ("POST".equals(method)) {
            if (path.equals("feed/displays.json")) {
                return displays(form);
            }
            if (path.equals("feed/opens.json")) {
                return opens(form);
            }
            if (seg.length == 3 && seg[0].equals("entries") && seg[2].equals("reports")) {
                return report(seg[1], form);
            }
        }
        throw new ApiError(404, "not_found", "No route for " + method + " /" + path,
                "Sidan finns inte.", "The page does not exist.", "Die Seite existiert nicht.");
    }

    // ---- GET ----

    private Reply catalog(String name, Map<String, List<String>> query) {
        Long since = modifiedSince(query);
        JsonArray rows = new JsonArray();
        for (JsonObject row : rows(name)) {
            if (since == null || updatedAt(row) > since) {
                rows.add(publicCopy(row));
            }
        }
        return Reply.ok(name, rows);
    }

    private Reply popularFeed(Map<String, List<String>> query) {
        if (!"popular".equals(first(query, "type"))) {
            throw invalid("type must be popular, was " + first(query, "type"));
        }
        Set<Long> languageIds = languageIds(query);
        Long since = modifiedSince(query);
        List<JsonObject> picked = new ArrayList<JsonObject>();
        for (JsonObject entry : rows("entries")) {
            if (entry.has("score") && languageIds.contains(languageOf(entry)) && (since == null || updatedAt(entry) > since)) {
                picked.add(entry);
            }
        }
        Collections.sort(picked, new Comparator<JsonObject>() {
            @Override public int compare(JsonObject a, JsonObject b) {
                return Double.compare(b.get("score").getAsDouble(), a.get("score").getAsDouble());
            }
        });
        return feed(picked);
    }

    private Reply entityFeed(String kind, String idText, Map<String, List<String>> query) {
        boolean team = kind.equals("teams");
        Long id = parseLong(idText);
        if (id == null || find(kind, id) == null) {
            throw new ApiError(404, "not_found", (team ? "Team " : "Tournament ") + idText + " not found",
                    team ? "Laget finns inte." : "Turneringen finns inte.",
                    team ? "The team does not exist." : "The tournament does not exist.",
                    team ? "Die Mannschaft existiert nicht." : "Das Turnier existiert nicht.");
        }
        Set<Long> languageIds = languageIds(query);
        Long since = modifiedSince(query);
        List<JsonObject> picked = new ArrayList<JsonObject>();
        for (JsonObject entry : rows("entries")) {
            long teamId = entry.get("team_id").getAsLong();
            boolean match = team ? teamId == id
                    : find("teams", teamId).get("tournament_id").getAsLong() == id;
            if (match && languageIds.contains(languageOf(entry)) && (since == null || updatedAt(entry) > since)) {
                picked.add(entry);
            }
        }
        Collections.sort(picked, new Comparator<JsonObject>() {
            @Override public int compare(JsonObject a, JsonObject b) {
                return Long.compare(createdAt(b), createdAt(a));
            }
        });
        return feed(picked);
    }

    private Reply feed(List<JsonObject> entries) {
        JsonArray out = new JsonArray();
        for (JsonObject entry : entries) {
            JsonObject item = publicCopy(entry);
            item.addProperty("language_id", languageOf(entry));
            item.addProperty("created_at", format(createdAt(entry)));
            item.addProperty("url", "https://news.example.org/" + codeOfFeed(entry) + "/entries/" + entry.get("id").getAsLong());
            out.add(item);
        }
        return Reply.ok("feed", out);
    }

    // ---- POST ----

    private Reply displays(Map<String, List<String>> form) {
        String source = first(form, "source");
        if (!FEED_SOURCES.contains(source)) {
            throw invalid("source must be one of " + FEED_SOURCES + ", was " + source);
        }
        List<String> ids = form.get("entry_ids[]");
        if (ids == null) {
            throw invalid("entry_ids[] is missing");
        }
        for (String id : ids) {
            requireEntry(id);
        }
        return new Reply(204, null);
    }

    private Reply opens(Map<String, List<String>> form) {
        requireEntry(first(form, "entry_id"));
        String source = first(form, "source");
        if (!FEED_SOURCES.contains(source)) {
            throw invalid("source must be one of " + FEED_SOURCES + ", was " + source);
        }
        if (parseLong(first(form, "time_spent")) == null) {
            throw invalid("time_spent must be a number, was " + first(form, "time_spent"));
        }
        List<String> teams = form.containsKey("favorite_teams[]") ? form.get("favorite_teams[]") : Collections.<String>emptyList();
        for (String teamId : teams) {
            if (parseLong(teamId) == null) {
                throw invalid("favorite_teams[] must be numbers, was " + teamId);
            }
        }
        return new Reply(204, null);
    }

    private synchronized Reply report(String entryId, Map<String, List<String>> form) {
        JsonObject entry = requireEntry(entryId);
        String type = first(form, "report[type]");
        if (!REPORT_TYPES.contains(type)) {
            throw new ApiError(422, "custom_message", "Unknown report type " + type + ", expected one of " + REPORT_TYPES,
                    "Den här typen av felrapport känns inte igen.",
                    "This kind of report is not recognised.",
                    "Diese Art von Meldung ist unbekannt.");
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", ++reportCount);
        report.add("entry_id", entry.get("id"));
        report.addProperty("type", type);
        return Reply.ok("report", report).withStatus(201);
    }

    private JsonObject requireEntry(String idText) {
        Long id = parseLong(idText);
        JsonObject entry = id == null ? null : find("entries", id);
        if (entry == null) {
            throw new ApiError(404, "not_found", "Entry " + idText + " not found",
                    "Nyheten finns inte.", "The news entry does not exist.", "Die Nachricht existiert nicht.");
        }
        return entry;
    }

    // ---- data helpers ----

    private List<JsonObject> rows(String name) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject find(String name, long id) {
        for (JsonObject row : rows(name)) {
            if (row.get("id").getAsLong() == id) {
                return row;
            }
        }
        return null;
    }

    /** The row without the *_minutes_ago offsets, with published (true unless the data says otherwise). */
    private static JsonObject publicCopy(JsonObject row) {
        JsonObject copy = new JsonObject();
        copy.addProperty("published", true);
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!e.getKey().endsWith("_minutes_ago")) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    private long createdAt(JsonObject entry) {
        return startMillis - entry.get("created_minutes_ago").getAsLong() * 60000L;
    }

    private long updatedAt(JsonObject row) {
        JsonElement minutes = row.has("updated_minutes_ago") ? row.get("updated_minutes_ago") : row.get("created_minutes_ago");
        return startMillis - minutes.getAsLong() * 60000L;
    }

    private String codeOfFeed(JsonObject entry) {
        return find("feeds", entry.get("feed_id").getAsLong()).get("language").getAsString();
    }

    /** An entry's language is its feed's language code, looked up in languages. */
    private long languageOf(JsonObject entry) {
        String code = codeOfFeed(entry);
        for (JsonObject language : rows("languages")) {
            if (language.get("code").getAsString().equals(code)) {
                return language.get("id").getAsLong();
            }
        }
        throw new IllegalStateException("feed language " + code + " is not in languages");
    }

    /** language=1,2 (ids; codes such as sv are accepted too). Missing or unknown values answer 400. */
    private Set<Long> languageIds(Map<String, List<String>> query) {
        String value = first(query, "language");
        if (value == null || value.trim().isEmpty()) {
            throw invalid("language is missing");
        }
        Set<Long> ids = new HashSet<Long>();
        for (String token : value.split(",")) {
            Long found = null;
            for (JsonObject language : rows("languages")) {
                if (token.trim().equals(language.get("id").getAsString()) || token.trim().equals(language.get("code").getAsString())) {
                    found = language.get("id").getAsLong();
                }
            }
            if (found == null) {
                throw invalid("unknown language " + token);
            }
            ids.add(found);
        }
        return ids;
    }

    private Long modifiedSince(Map<String, List<String>> query) {
        String value = first(query, "modified_since");
        if (value == null) {
            return null;
        }
        try {
            return dateFormat().parse(value).getTime();
        } catch (ParseException e) {
            throw invalid("modified_since must look like 2024-05-01T12:00:00Z, was " + value);
        }
    }

    private static String format(long millis) {
        return dateFormat().format(new java.util.Date(millis));
    }

    private static SimpleDateFormat dateFormat() {
        // Z: these times are in UTC.
        SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    // ---- HTTP helpers ----

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form/query decoding; empty pairs (the display body starts with "&amp;") are skipped. */
    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<String>());
            }
            map.get(key).add(value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "invalid_parameter", message,
                "Felaktig förfrågan.", "The request was not valid.", "Die Anfrage war ungültig.");
    }

    private static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(String key, JsonElement value) {
            JsonObject body = new JsonObject();
            body.add(key, value);
            return new Reply(200, body);
        }

        Reply withStatus(int newStatus) {
            return new Reply(newStatus, body);
        }
    }

    /** An answer in the shape ServerMessage reads. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String reason, String message, String sv, String en, String de) {
            super(message);
            this.status = status;
            JsonObject userMessage = new JsonObject();
            userMessage.add("sv", new JsonPrimitive(sv));
            userMessage.add("en", new JsonPrimitive(en));
            userMessage.add("de", new JsonPrimitive(de));
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            error.addProperty("reason", reason);
            error.add("user_message", userMessage);
            body.add("error", error);
        }

        Reply toReply() {
            return new Reply(status, body);
        }
    }
}
