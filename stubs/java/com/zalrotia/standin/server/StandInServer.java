// Stand-in for the app's API service (the real one can't be had): a small HTTP server on
// 127.0.0.1 serving the paths of restmodule.net.IRestApi, plus the links the app opens, file
// uploads and downloads, from the in-memory Store. It checks the API token and the auth /
// self-service headers that HTTPHeaderRequest sends.
package com.zalrotia.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String[] DATE_INPUTS = {DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private java.net.ServerSocket streamSocket;

    private enum Auth {NONE, TOKEN, USER}

    private interface Handler {
        Object handle(Request request, Matcher path) throws HttpError;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Auth auth;
        final Handler handler;

        Route(String method, String pattern, Auth auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Raw bytes answered with their own content type.
     */
    private static class Raw {
        final byte[] bytes;
        final String contentType;

        Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private static class Request {
        String method;
        String path;
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, byte[]> parts = new LinkedHashMap<>();
        JsonObject json;
        byte[] body;
        HttpExchange exchange;
        JsonObject user;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            List<String> values = params.get(name);
            if (values != null && !values.isEmpty()) {
                return values.get(0);
            }
            if (parts.containsKey(name)) {
                return new String(parts.get(name), StandardCharsets.UTF_8);
            }
            return null;
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null ? fallback : Integer.parseInt(value);
        }
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        defineRoutes();
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0: a free one).
     */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        try {
            streamSocket.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /**
     * Serves until stopped: java ... StandInServer [port] (default 18089).
     */
    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("Stand-in API server on http://127.0.0.1:" + s.getPort());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------------------------------
    // Request handling

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String contentType = "application/json; charset=utf-8";
        try {
            Request request = parse(exchange);
            Object result;
            synchronized (store) {
                result = dispatch(request);
            }
            if (result instanceof Raw) {
                out = ((Raw) result).bytes;
                contentType = ((Raw) result).contentType;
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("error", "Bad request: " + e);
            out = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    private Object dispatch(Request request) throws HttpError {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(request.method)) {
                continue;
            }
            if (route.auth != Auth.NONE && !store.apiToken().equals(request.header("Zalrotia-Api-Token"))) {
                throw new HttpError(401, "Invalid API token");
            }
            request.user = authenticatedUser(request);
            if (route.auth == Auth.USER && request.user == null) {
                throw new HttpError(401, "Not signed in");
            }
            return route.handler.handle(request, matcher);
        }
        throw new HttpError(pathKnown ? 405 : 404, "Not found");
    }

    /**
     * The user whose email and token the auth headers (or the self-service headers or query
     * parameters) carry.
     */
    private JsonObject authenticatedUser(Request request) {
        String[][] pairs = {
                {request.header("Zalrotia-Auth-Key"), request.header("Zalrotia-Auth-Token")},
                {request.header("Self-Service-Auth-Key"), request.header("Self-Service-Auth-Token")},
                {request.param("self_service_auth_key"), request.param("self_service_auth_token")}};
        for (String[] pair : pairs) {
            if (pair[0] != null && pair[1] != null) {
                JsonObject user = store.user(pair[0]);
                if (user != null && user.get("token").getAsString().equals(pair[1])) {
                    return user;
                }
            }
        }
        return null;
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.exchange = exchange;
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        addParams(request.params, exchange.getRequestURI().getRawQuery());
        request.body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || request.body.length == 0) {
            return request;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addParams(request.params, new String(request.body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/json")) {
            JsonElement element = JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8));
            request.json = element.isJsonObject() ? element.getAsJsonObject() : null;
        } else if (type.startsWith("multipart/")) {
            parseMultipart(request, type.substring(type.indexOf("boundary=") + 9));
        }
        return request;
    }

    private static void addParams(Map<String, List<String>> params, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    /**
     * Splits a multipart body into its parts by name.
     */
    private static void parseMultipart(Request request, String boundary) {
        byte[] body = request.body;
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headersStart = start + marker.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, marker, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                request.parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * A date the app sent, in the server's format (now when it can't be read).
     */
    private static String date(String value) {
        if (value != null) {
            for (String pattern : DATE_INPUTS) {
                try {
                    return format(new SimpleDateFormat(pattern, Locale.US).parse(value));
                } catch (ParseException ignored) {
                }
            }
        }
        return now();
    }

    private static String str(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private JsonObject profile(JsonObject user) {
        if (user == null) {
            return null;
        }
        JsonObject p = new JsonObject();
        for (String f : new String[]{"id", "first_name", "last_name", "email", "phone", "avatar_url"}) {
            p.add(f, user.get(f));
        }
        return p;
    }

    private JsonObject tenant(JsonObject user) {
        return store.find("tenants", user != null ? user.get("tenant_id").getAsLong() : store.tenants().get(0).get("id").getAsLong());
    }

    /**
     * The ticket, if the user may see it: inspectors see their tenant's tickets, customers their
     * own (self-service) ones.
     */
    private JsonObject ticketFor(Request request, String id) throws HttpError {
        JsonObject ticket = store.ticket(Long.parseLong(id));
        if (ticket == null) {
            throw new HttpError(404, "Ticket not found");
        }
        if (!visible(request.user, ticket)) {
            throw new HttpError(403, "No access to this ticket");
        }
        return ticket;
    }

    private boolean visible(JsonObject user, JsonObject ticket) {
        if ("customer".equals(str(user, "role"))) {
            return ticket.has("self_service_user_id") && !ticket.get("self_service_user_id").isJsonNull()
                    && ticket.get("self_service_user_id").getAsLong() == user.get("id").getAsLong();
        }
        return ticket.get("tenant_id").getAsLong() == user.get("tenant_id").getAsLong();
    }

    private List<JsonObject> visibleTickets(JsonObject user) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject ticket : store.tickets()) {
            if (visible(user, ticket)) {
                result.add(ticket);
            }
        }
        return result;
    }

    /**
     * A ticket as the list calls answer it: its own fields with the owner's profile and a display
     * name.
     */
    private JsonObject ticketSummary(JsonObject ticket) {
        JsonObject t = ticket.deepCopy();
        t.remove("contacts");
        t.remove("settings");
        JsonObject owner = ticket.has("owner_id") && !ticket.get("owner_id").isJsonNull()
                ? store.find("users", ticket.get("owner_id").getAsLong()) : null;
        t.add("owner", profile(owner));
        t.addProperty("is_assigned", owner != null);
        for (JsonObject p : store.findAll("photos", "ticket_id", ticket.get("id").getAsLong())) {
            if (bool(p, "ready")) {
                t.add("thumbnail_url", media(p, "image").getAsJsonObject("content").get("url"));
                break;
            }
        }
        if (str(t, "display_name") == null) {
            String label = str(tenant(null).getAsJsonObject("settings"), "ticket_label");
            String ref = str(ticket, "reference_uid");
            t.addProperty("display_name", label + " #" + (ref != null && !ref.isEmpty() ? ref : ticket.get("id").getAsString()));
        }
        return t;
    }

    /**
     * A ticket with everything on it: contacts, notes (newest first), photos, videos and
     * attachments.
     */
    private JsonObject ticketDetailed(JsonObject ticket) {
        JsonObject t = ticketSummary(ticket);
        long id = ticket.get("id").getAsLong();
        JsonArray contacts = new JsonArray();
        if (ticket.has("contacts")) {
            for (JsonElement c : ticket.getAsJsonArray("contacts")) {
                JsonObject user = store.find("users", c.getAsJsonObject().get("user_id").getAsLong());
                JsonObject contact = new JsonObject();
                contact.add("user_profile", profile(user));
                contact.add("contact_type", c.getAsJsonObject().get("contact_type"));
                contact.addProperty("phone", str(user, "phone"));
                contacts.add(contact);
            }
        }
        t.add("contacts", contacts);
        t.add("notes", notesOf(id));
        JsonArray photos = new JsonArray();
        for (JsonObject p : store.findAll("photos", "ticket_id", id)) {
            JsonObject photo = media(p, "image");
            photo.add("url", photo.getAsJsonObject("content").get("url"));
            photo.add("thumbnail_url", photo.get("url"));
            photos.add(photo);
        }
        t.add("photos", photos);
        JsonArray videos = new JsonArray();
        for (JsonObject v : store.findAll("videos", "ticket_id", id)) {
            videos.add(media(v, "video"));
        }
        t.add("videos", videos);
        JsonArray attachments = new JsonArray();
        for (JsonObject a : store.findAll("attachments", "ticket_id", id)) {
            attachments.add(media(a, str(a, "content_type")));
        }
        t.add("attachments", attachments);
        t.add("audios", new JsonArray());
        return t;
    }

    /**
     * A video, attachment or photo with its content: download URL, first frame and playback.
     */
    private JsonObject media(JsonObject item, String contentType) {
        if (!item.has("download_token")) {
            item.addProperty("download_token", UUID.randomUUID().toString());
        }
        JsonObject m = item.deepCopy();
        String url = base() + "/api/content_entities/" + item.get("id").getAsString() + "/download?t=" + str(item, "download_token");
        m.remove("download_token");
        boolean ready = bool(item, "ready") || "ready".equals(str(item, "state"));
        JsonObject frame = new JsonObject();
        frame.addProperty("url", url);
        frame.addProperty("ready", ready);
        JsonObject view = new JsonObject();
        view.add("video_first_frame", frame);
        JsonObject playback = new JsonObject();
        playback.addProperty("hls_url", url);
        playback.addProperty("ready", ready);
        JsonObject content = new JsonObject();
        content.addProperty("content_type", contentType);
        content.addProperty("url", url);
        content.add("view", view);
        content.add("playback", playback);
        m.add("content", content);
        return m;
    }

    private JsonArray notesOf(long ticketId) {
        List<JsonObject> notes = store.findAll("notes", "ticket_id", ticketId);
        notes.sort(Comparator.comparing((JsonObject n) -> n.get("created_at").getAsString()).reversed()
                .thenComparing(n -> -n.get("id").getAsLong()));
        JsonArray result = new JsonArray();
        for (JsonObject note : notes) {
            result.add(noteJson(note));
        }
        return result;
    }

    private JsonObject noteJson(JsonObject note) {
        JsonObject n = note.deepCopy();
        JsonObject author = store.find("users", note.get("author_id").getAsLong());
        n.add("author", profile(author));
        return n;
    }

    private static JsonArray page(List<JsonObject> items, Request request) {
        int page = request.intParam("page", 1);
        int perPage = request.intParam("per_page", Integer.MAX_VALUE);
        JsonArray result = new JsonArray();
        long from = (long) (page - 1) * perPage;
        for (int i = 0; i < items.size(); i++) {
            if (i >= from && i < from + perPage) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    private JsonObject createNote(JsonObject user, long ticketId, String content, String createdAt) {
        JsonObject note = new JsonObject();
        note.addProperty("ticket_id", ticketId);
        note.addProperty("author_id", user.get("id").getAsLong());
        note.addProperty("content", content);
        note.addProperty("created_at", createdAt);
        note.addProperty("updated_at", now());
        return noteJson(store.insert("notes", note));
    }

    private static final String[][] TICKET_FORM_FIELDS = {
            {"reference_uid", "reference_uid"}, {"note", "note"}, {"video_capture", "video_capture"},
            {"source_tag_id", "source_tag_id"}, {"within", "within"}};

    /**
     * Sets a ticket's fields from a form (customer[...] fields into customer, unknown ones into
     * custom_fields) or from a JSON body {"ticket": {...}}.
     */
    private void applyTicket(JsonObject ticket, Request request) {
        if (request.json != null && request.json.has("ticket")) {
            for (Map.Entry<String, JsonElement> e : request.json.getAsJsonObject("ticket").entrySet()) {
                if (!e.getKey().equals("id") && !e.getValue().isJsonNull()) {
                    ticket.add(e.getKey(), e.getValue());
                }
            }
        } else {
            JsonObject customer = ticket.has("customer") ? ticket.getAsJsonObject("customer") : new JsonObject();
            JsonObject custom = ticket.has("custom_fields") && ticket.get("custom_fields").isJsonObject()
                    ? ticket.getAsJsonObject("custom_fields") : new JsonObject();
            for (Map.Entry<String, List<String>> e : request.params.entrySet()) {
                String key = e.getKey();
                String value = e.getValue().get(0);
                if (key.startsWith("customer[")) {
                    customer.addProperty(key.substring(9, key.length() - 1), value);
                } else if (key.equals("latitude") || key.equals("longitude")) {
                    ticket.addProperty(key, Double.parseDouble(value));
                } else if (Arrays.stream(TICKET_FORM_FIELDS).anyMatch(f -> f[0].equals(key))) {
                    ticket.addProperty(key, value);
                } else {
                    custom.addProperty(key, value);
                }
            }
            ticket.add("customer", customer);
            if (custom.size() > 0) {
                ticket.add("custom_fields", custom);
            }
        }
        ticket.addProperty("updated_at", now());
        ticket.addProperty("refreshed_at", now());
    }

    private JsonObject upload(String uuid) {
        JsonObject o = new JsonObject();
        o.addProperty("upload_url", base() + "/uploads/" + uuid);
        return o;
    }

    /**
     * Marks the photo, video or attachment with this uuid as uploaded and ready.
     */
    private JsonObject markReady(String uuid) {
        for (String collection : new String[]{"photos", "videos", "attachments"}) {
            JsonObject item = store.findBy(collection, "uuid_hash", uuid);
            if (item != null) {
                item.addProperty("ready", true);
                item.addProperty("state", "ready");
                item.addProperty("updated_at", now());
                return item;
            }
        }
        return null;
    }

    private static double distance(JsonObject ticket, double lat, double lng) {
        if (!ticket.has("latitude") || !ticket.has("longitude")) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(ticket.get("latitude").getAsDouble() - lat);
        double dLng = Math.toRadians(ticket.get("longitude").getAsDouble() - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(ticket.get("latitude").getAsDouble())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------------------------------
    // Routes

    private void route(String method, String pattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    private void defineRoutes() {
        // --- links the app opens: a deep link (its action and the session it carries), and an
        // open-URI link that names the deep link's URL.
        route("GET", "/l/([^/]+)", Auth.NONE, (r, p) -> {
            JsonObject link = store.findBy("deep_links", "code", p.group(1));
            if (link == null) {
                throw new HttpError(404, "Link not found");
            }
            JsonObject ticket = store.ticket(link.get("ticket_id").getAsLong());
            JsonObject user = store.find("users", link.get("user_id").getAsLong());
            JsonObject result = "assignment_accept".equals(str(link, "action")) ? ticketSummary(ticket) : new JsonObject();
            if ("assignment_accept".equals(str(link, "action"))) {
                result.add("Customer", result.remove("customer"));
            }
            result.addProperty("action", str(link, "action"));
            result.addProperty("id", "note_view".equals(str(link, "action")) ? link.get("note_id").getAsLong() : ticket.get("id").getAsLong());
            result.addProperty("ticket_id", ticket.get("id").getAsLong());
            result.addProperty("auth_key", str(user, "email"));
            result.addProperty("auth_token", str(user, "token"));
            result.addProperty("auth_user_id", str(user, "id"));
            JsonObject env = new JsonObject();
            env.addProperty("work_url", base());
            env.addProperty("root_url", base());
            result.add("env", env);
            return result;
        });
        route("GET", "/o/([^/]+)", Auth.NONE, (r, p) -> {
            if (store.findBy("deep_links", "code", p.group(1)) == null) {
                throw new HttpError(404, "Link not found");
            }
            JsonObject o = new JsonObject();
            o.addProperty("url", base() + "/l/" + p.group(1));
            return o;
        });

        // --- public calls (API token only)
        route("GET", "/api/versions", Auth.TOKEN, (r, p) -> {
            JsonArray versions = new JsonArray();
            JsonObject v1 = new JsonObject();
            v1.addProperty("version", "v1");
            versions.add(v1);
            return versions;
        });
        route("GET", "/api/settings", Auth.TOKEN, (r, p) -> {
            JsonObject settings = tenant(r.user).getAsJsonObject("settings").deepCopy();
            if ("ticket".equals(r.param("object_type")) && r.param("object_id") != null) {
                JsonObject ticket = store.ticket(Long.parseLong(r.param("object_id")));
                if (ticket == null) {
                    throw new HttpError(404, "Ticket not found");
                }
                if (ticket.has("settings")) {
                    for (Map.Entry<String, JsonElement> e : ticket.getAsJsonObject("settings").entrySet()) {
                        settings.add(e.getKey(), e.getValue());
                    }
                }
            }
            return settings;
        });
        route("POST", "/api/auth", Auth.TOKEN, (r, p) -> {
            JsonObject user = r.param("email") != null ? store.user(r.param("email")) : null;
            if (user == null || !str(user, "password").equals(r.param("password"))) {
                throw new HttpError(401, "Wrong email or password");
            }
            JsonObject session = new JsonObject();
            session.add("id", user.get("id"));
            session.add("email", user.get("email"));
            session.add("token", user.get("token"));
            return session;
        });
        route("POST", "/api/password/reset", Auth.TOKEN, (r, p) -> {
            JsonObject user = r.param("email") != null ? store.user(r.param("email")) : null;
            if (user == null) {
                throw new HttpError(422, "Email not found");
            }
            JsonObject reset = new JsonObject();
            reset.addProperty("email", str(user, "email"));
            reset.addProperty("requested_at", now());
            store.insert("password_resets", reset);
            return message("Reset instructions sent to " + str(user, "email"));
        });
        route("PUT", "/api/password", Auth.TOKEN, (r, p) -> {
            JsonObject user = r.param("user[email]") != null ? store.user(r.param("user[email]")) : null;
            if (user == null || !str(user, "password").equals(r.param("user[current_password]"))) {
                throw new HttpError(422, "Wrong email or password");
            }
            String password = r.param("user[password]");
            if (password == null || password.isEmpty() || !password.equals(r.param("user[password_confirmation]"))) {
                throw new HttpError(422, "The new passwords do not match");
            }
            user.addProperty("password", password);
            return message("Password changed");
        });
        route("PUT", "/api/uploads/progress", Auth.TOKEN, (r, p) -> {
            JsonObject event = new JsonObject();
            event.addProperty("kind", "progress");
            event.addProperty("file_type", r.param("file_type"));
            event.addProperty("uuid", r.param("uuid"));
            store.insert("upload_events", event);
            return message("ok");
        });
        route("POST", "/api/uploads/complete", Auth.TOKEN, (r, p) -> {
            if (r.param("sync") != null) {
                return message("ok");
            }
            JsonObject item = markReady(r.param("uuid"));
            if (item == null) {
                throw new HttpError(404, "Upload not found");
            }
            if (r.param("checksum") != null) {
                item.addProperty("file_checksum", r.param("checksum"));
            }
            return item;
        });
        route("POST", "/api/sync_errors", Auth.TOKEN, (r, p) -> store.insert("sync_errors", r.json != null ? r.json : new JsonObject()));
        route("POST", "/api/deep_links", Auth.TOKEN, (r, p) -> {
            String url = r.param("url");
            String code = url != null ? url.substring(url.lastIndexOf('/') + 1) : null;
            JsonObject count = new JsonObject();
            count.addProperty("count", code != null && store.findBy("deep_links", "code", code) != null ? 1 : 0);
            return count;
        });

        // --- the signed-in user
        route("GET", "/api/profile", Auth.USER, (r, p) -> profile(r.user));
        route("POST", "/api/profile/avatar", Auth.USER, (r, p) -> {
            JsonObject profile = profile(r.user);
            String uuid = UUID.randomUUID().toString();
            JsonObject uploading = new JsonObject();
            uploading.addProperty("uuid_hash", uuid);
            uploading.addProperty("bucket", base() + "/s3/avatars");
            uploading.addProperty("key", r.user.get("id").getAsString() + "/" + uuid + "-" + r.param("file_name"));
            profile.add("uploading", uploading);
            return profile;
        });
        route("POST", "/api/inspector/availability", Auth.USER, (r, p) -> {
            r.user.addProperty("available_until", format(new Date(System.currentTimeMillis() + 1000L * r.intParam("period", 0))));
            r.user.addProperty("available_latitude", Double.parseDouble(r.param("latitude")));
            r.user.addProperty("available_longitude", Double.parseDouble(r.param("longitude")));
            return message("ok");
        });
        route("DELETE", "/api/inspector/availability", Auth.USER, (r, p) -> {
            r.user.remove("available_until");
            return message("ok");
        });

        // --- tickets
        route("GET", "/api/tickets", Auth.USER, (r, p) -> {
            List<JsonObject> tickets = visibleTickets(r.user);
            if ("location".equals(r.param("sort")) && r.param("latitude") != null && r.param("longitude") != null) {
                double lat = Double.parseDouble(r.param("latitude"));
                double lng = Double.parseDouble(r.param("longitude"));
                if (r.param("within") != null) {
                    double within = Double.parseDouble(r.param("within"));
                    tickets.removeIf(t -> distance(t, lat, lng) > within);
                }
                tickets.sort(Comparator.comparingDouble(t -> distance(t, lat, lng)));
            } else {
                tickets.sort(Comparator.comparing((JsonObject t) -> t.get("created_at").getAsString()).reversed());
            }
            List<JsonObject> summaries = new ArrayList<>();
            for (JsonObject t : tickets) {
                summaries.add(ticketSummary(t));
            }
            return page(summaries, r);
        });
        route("GET", "/api/tickets/search", Auth.USER, (r, p) -> {
            String q = r.param("q") != null ? r.param("q").toLowerCase(Locale.US) : "";
            JsonArray result = new JsonArray();
            for (JsonObject t : visibleTickets(r.user)) {
                JsonObject c = t.has("customer") ? t.getAsJsonObject("customer") : new JsonObject();
                String text = (str(t, "reference_uid") + " " + str(t, "claim_number") + " " + str(c, "first_name") + " "
                        + str(c, "last_name") + " " + str(c, "address") + " " + str(c, "city")).toLowerCase(Locale.US);
                if (text.contains(q)) {
                    result.add(ticketSummary(t));
                }
            }
            return result;
        });
        route("GET", "/api/tickets/assigned", Auth.USER, (r, p) -> {
            JsonArray result = new JsonArray();
            for (JsonObject t : visibleTickets(r.user)) {
                if (t.has("owner_id") && !t.get("owner_id").isJsonNull() && t.get("owner_id").getAsLong() == r.user.get("id").getAsLong()) {
                    result.add(ticketSummary(t));
                }
            }
            return result;
        });
        route("POST", "/api/tickets", Auth.USER, (r, p) -> {
            String requestId = r.header("Request-Id");
            if (requestId != null && store.findBy("tickets", "request_id", requestId) != null) {
                return ticketDetailed(store.findBy("tickets", "request_id", requestId));
            }
            JsonObject ticket = new JsonObject();
            ticket.add("tenant_id", r.user.get("tenant_id"));
            ticket.addProperty("status", 100);
            ticket.addProperty("status_text", "Open");
            ticket.addProperty("created_at", now());
            ticket.add("contacts", new JsonArray());
            if (requestId != null) {
                ticket.addProperty("request_id", requestId);
            }
            if ("customer".equals(str(r.user, "role"))) {
                ticket.add("self_service_user_id", r.user.get("id"));
            }
            applyTicket(ticket, r);
            return ticketDetailed(store.insert("tickets", ticket));
        });
        route("GET", "/api/tickets/(\\d+)", Auth.USER, (r, p) -> ticketDetailed(ticketFor(r, p.group(1))));
        route("PUT", "/api/tickets/(\\d+)", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            applyTicket(ticket, r);
            return ticketDetailed(ticket);
        });
        route("GET", "/api/tickets/(\\d+)/notes", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            List<JsonObject> notes = new ArrayList<>();
            for (JsonElement n : notesOf(Long.parseLong(p.group(1)))) {
                notes.add(n.getAsJsonObject());
            }
            return page(notes, r);
        });
        route("POST", "/api/tickets/(\\d+)/notes", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            if (r.param("content") == null || r.param("content").trim().isEmpty()) {
                throw new HttpError(422, "A note needs content");
            }
            return createNote(r.user, Long.parseLong(p.group(1)), r.param("content"), now());
        });
        route("POST", "/api/tickets/(\\d+)/notes/bulk", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonArray created = new JsonArray();
            if (r.json != null && r.json.has("notes")) {
                for (JsonElement n : r.json.getAsJsonArray("notes")) {
                    // a note written offline keeps the time it was written
                    created.add(createNote(r.user, Long.parseLong(p.group(1)), str(n.getAsJsonObject(), "content"),
                            date(str(n.getAsJsonObject(), "created_at"))));
                }
            }
            return created;
        });
        route("PUT", "/api/tickets/(\\d+)/notes/(\\d+)", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonObject note = store.find("notes", Long.parseLong(p.group(2)));
            if (note == null || note.get("ticket_id").getAsLong() != Long.parseLong(p.group(1))) {
                throw new HttpError(404, "Note not found");
            }
            note.addProperty("content", r.param("content"));
            note.addProperty("updated_at", now());
            return noteJson(note);
        });
        route("PUT", "/api/tickets/(\\d+)/assignment", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            if (r.intParam("accept", 0) == 1) {
                ticket.add("owner_id", r.user.get("id"));
                ticket.addProperty("status", 150);
                ticket.addProperty("status_text", "Assigned");
            }
            JsonObject assigned = new JsonObject();
            assigned.add("id", ticket.get("id"));
            assigned.addProperty("is_assigned", ticket.has("owner_id"));
            return assigned;
        });
        route("PUT", "/api/tickets/(\\d+)/job_complete", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            ticket.addProperty("job_completed_at", date(r.param("job_completed_at")));
            return ticketSummary(ticket);
        });
        route("PUT", "/api/tickets/(\\d+)/arrival", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            ticket.addProperty("arrival_confirmed_at", date(str(r.json, "arrival_confirmed_at")));
            return ticketSummary(ticket);
        });
        route("PUT", "/api/tickets/(\\d+)/inspection_complete", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            ticket.addProperty("inspection_completed_at", date(r.param("inspection_completed_at")));
            return ticketSummary(ticket);
        });
        route("GET", "/api/tickets/(\\d+)/voip_token", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonObject token = new JsonObject();
            token.addProperty("ticket_id", Long.parseLong(p.group(1)));
            token.addProperty("phone", r.param("phone"));
            token.addProperty("access_token", "voip-" + UUID.randomUUID());
            return store.insert("voip_tokens", token);
        });

        // --- self-service (the customer's own tickets)
        route("GET", "/api/self_service/tickets", Auth.USER, (r, p) -> {
            JsonArray tickets = new JsonArray();
            for (JsonObject t : store.findAll("tickets", "self_service_user_id", r.user.get("id").getAsLong())) {
                tickets.add(ticketSummary(t));
            }
            JsonObject result = new JsonObject();
            result.add("tickets", tickets);
            return result;
        });
        route("GET", "/api/self_service/tickets/(\\d+)", Auth.USER, (r, p) -> {
            JsonObject ticket = ticketFor(r, p.group(1));
            if (r.param("user_uid") != null) {
                ticket.addProperty("push_token", r.param("user_uid"));
            }
            return ticketDetailed(ticket);
        });
        route("GET", "/api/self_service/tickets/(\\d+)/notes", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            List<JsonObject> notes = new ArrayList<>();
            for (JsonElement n : notesOf(Long.parseLong(p.group(1)))) {
                notes.add(n.getAsJsonObject());
            }
            return page(notes, r);
        });

        // --- reports
        route("GET", "/api/reports/settings", Auth.USER, (r, p) -> tenant(r.user).get("report_settings"));
        route("GET", "/api/tickets/(\\d+)/reports/settings", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            return tenant(r.user).get("report_settings");
        });
        route("GET", "/api/tickets/(\\d+)/reports/last", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            List<JsonObject> reports = store.findAll("reports", "ticket_id", Long.parseLong(p.group(1)));
            if (reports.isEmpty()) {
                throw new HttpError(404, "No report");
            }
            return reports.get(reports.size() - 1);
        });
        route("POST", "/api/reports", Auth.USER, (r, p) -> {
            if (r.json == null || !r.json.has("ticket_id")) {
                throw new HttpError(422, "A report needs a ticket");
            }
            ticketFor(r, r.json.get("ticket_id").getAsString());
            JsonObject report = store.insert("reports", r.json.deepCopy());
            report.addProperty("url", base() + "/reports/" + report.get("id").getAsString() + ".pdf");
            report.addProperty("created_at", now());
            return report;
        });
        route("GET", "/reports/(\\d+)\\.pdf", Auth.NONE, (r, p) -> {
            JsonObject report = store.find("reports", Long.parseLong(p.group(1)));
            if (report == null) {
                throw new HttpError(404, "No report");
            }
            return new Raw(("%PDF-1.4\n% Report " + report.get("id") + " of ticket " + report.get("ticket_id")
                    + "\n" + GSON.toJson(report.get("answers")) + "\n").getBytes(StandardCharsets.UTF_8), "application/pdf");
        });

        // --- shares
        route("POST", "/api/tickets/(\\d+)/shares", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonArray created = new JsonArray();
            List<String> emails = r.params.getOrDefault("emails[]", new ArrayList<>());
            for (String email : emails) {
                JsonObject share = new JsonObject();
                share.addProperty("ticket_id", Long.parseLong(p.group(1)));
                share.addProperty("email", email);
                share.addProperty("message", r.param("message"));
                created.add(store.insert("shares", share));
            }
            return created;
        });
        route("GET", "/api/tickets/(\\d+)/shares", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonArray result = new JsonArray();
            store.findAll("shares", "ticket_id", Long.parseLong(p.group(1))).forEach(result::add);
            return result;
        });
        route("DELETE", "/api/shares/(\\d+)", Auth.USER, (r, p) -> {
            JsonObject share = store.find("shares", Long.parseLong(p.group(1)));
            if (share == null) {
                throw new HttpError(404, "Share not found");
            }
            store.list("shares").remove(share);
            return share;
        });

        // --- files: records, uploads and downloads
        route("POST", "/api/photos", Auth.USER, (r, p) -> {
            String requestId = r.header("Request-Id");
            if (requestId != null && store.findBy("photos", "request_id", requestId) != null) {
                return store.findBy("photos", "request_id", requestId);
            }
            JsonObject photo = new JsonObject();
            for (String f : new String[]{"demonstration_uuid", "parent_video_uuid", "latitude", "longitude", "file_size",
                    "file_checksum", "video_timestamp", "app_id", "device_uuid", "local_path", "title"}) {
                photo.addProperty(f, r.param(f));
            }
            JsonObject demo = store.findBy("demonstrations", "uuid_hash", r.param("demonstration_uuid"));
            if (demo != null) {
                photo.add("ticket_id", demo.get("ticket_id"));
            }
            String uuid = UUID.randomUUID().toString();
            photo.addProperty("request_id", requestId);
            photo.addProperty("uuid_hash", uuid);
            photo.addProperty("ready", false);
            photo.addProperty("created_at", now());
            photo.addProperty("taken_at", date(r.param("taken_at")));
            if (r.parts.containsKey("thumbnail")) {
                store.uploads().put(uuid + "/thumbnail", r.parts.get("thumbnail"));
            }
            store.insert("photos", photo);
            JsonObject result = photo.deepCopy();
            result.add("upload_url", upload(uuid).get("upload_url"));
            return result;
        });
        route("POST", "/api/tickets/(\\d+)/attachments", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            String requestId = r.header("Request-Id");
            JsonObject attachment = requestId != null ? store.findBy("attachments", "request_id", requestId) : null;
            if (attachment == null) {
                attachment = new JsonObject();
                attachment.addProperty("ticket_id", Long.parseLong(p.group(1)));
                attachment.addProperty("request_id", requestId);
                for (String f : new String[]{"title", "file_path", "file_checksum", "file_extension", "mime_type"}) {
                    attachment.addProperty(f, r.param(f));
                }
                attachment.addProperty("file_size", Long.parseLong(r.param("file_size")));
                String mime = r.param("mime_type") != null ? r.param("mime_type") : "";
                attachment.addProperty("content_type", mime.startsWith("video") ? "video" : mime.startsWith("image") ? "image" : "document");
                attachment.addProperty("uuid_hash", UUID.randomUUID().toString());
                attachment.addProperty("ready", false);
                attachment.addProperty("created_at", now());
                attachment.addProperty("taken_at", date(r.param("taken_at")));
                store.insert("attachments", attachment);
            }
            JsonObject result = media(attachment, str(attachment, "content_type"));
            result.add("upload_url", upload(str(attachment, "uuid_hash")).get("upload_url"));
            return result;
        });
        route("PUT", "/uploads/([^/]+)", Auth.NONE, (r, p) -> storeUpload(p.group(1), r.body));
        route("POST", "/uploads/([^/]+)", Auth.NONE, (r, p) -> storeUpload(p.group(1),
                r.parts.isEmpty() ? r.body : r.parts.values().iterator().next()));
        route("PUT", "/s3/([^/]+)/(.+)", Auth.NONE, (r, p) -> {
            store.uploads().put(p.group(1) + "/" + p.group(2), r.body);
            if ("avatars".equals(p.group(1))) {
                JsonObject user = store.find("users", Long.parseLong(p.group(2).substring(0, p.group(2).indexOf('/'))));
                if (user != null) {
                    user.addProperty("avatar_url", base() + "/s3/avatars/" + p.group(2));
                }
            }
            return message("stored");
        });
        route("GET", "/s3/([^/]+)/(.+)", Auth.NONE, (r, p) -> {
            byte[] bytes = store.uploads().get(p.group(1) + "/" + p.group(2));
            if (bytes == null) {
                throw new HttpError(404, "No such file");
            }
            return new Raw(bytes, "application/octet-stream");
        });
        // the URL carries its own download token, so no API token is asked for
        route("GET", "/api/content_entities/(\\d+)/download", Auth.NONE, (r, p) -> {
            long id = Long.parseLong(p.group(1));
            for (String collection : new String[]{"attachments", "videos", "photos"}) {
                JsonObject item = store.find(collection, id);
                if (item != null && r.param("t") != null && r.param("t").equals(str(item, "download_token"))) {
                    byte[] bytes = store.uploads().get(str(item, "uuid_hash"));
                    if (bytes == null) {
                        throw new HttpError(404, "File not uploaded yet");
                    }
                    String mime = str(item, "mime_type");
                    return new Raw(bytes, mime != null ? mime : "application/octet-stream");
                }
            }
            throw new HttpError(404, "No such file");
        });

        // --- live streams
        route("POST", "/api/tickets/(\\d+)/demonstrations", Auth.USER, (r, p) -> {
            ticketFor(r, p.group(1));
            JsonObject demo = new JsonObject();
            demo.addProperty("ticket_id", Long.parseLong(p.group(1)));
            demo.addProperty("code", String.format(Locale.US, "%06d", random.nextInt(1000000)));
            demo.addProperty("uuid_hash", UUID.randomUUID().toString());
            demo.addProperty("started_at", date(r.param("started_at")));
            return store.insert("demonstrations", demo);
        });
        route("POST", "/api/videos", Auth.USER, (r, p) -> {
            JsonObject demo = r.json != null && r.json.has("demonstration_id")
                    ? store.find("demonstrations", r.json.get("demonstration_id").getAsLong()) : null;
            if (demo == null) {
                throw new HttpError(422, "A video needs a demonstration");
            }
            JsonObject video = new JsonObject();
            video.add("ticket_id", demo.get("ticket_id"));
            video.add("demonstration_id", demo.get("id"));
            video.add("quality", r.json.get("quality"));
            video.addProperty("uuid_hash", UUID.randomUUID().toString());
            video.addProperty("state", "streaming");
            video.addProperty("created_at", now());
            store.insert("videos", video);
            JsonObject settings = tenant(r.user).getAsJsonObject("settings");
            JsonObject result = video.deepCopy();
            JsonObject stream = new JsonObject();
            stream.add("streaming_server_host", settings.get("streaming_server_host"));
            stream.add("streaming_server_port", settings.get("streaming_server_port"));
            result.add("settings", stream);
            return result;
        });

        // --- the streaming server: plain TCP on a free port, handed out in the settings; each
        // connection is recorded with the bytes it sent and whether it is still open
        try {
            streamSocket = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonObject t : store.tenants()) {
            t.getAsJsonObject("settings").addProperty("streaming_server_port", streamSocket.getLocalPort());
        }
        Thread acceptor = new Thread(() -> {
            while (!streamSocket.isClosed()) {
                try {
                    java.net.Socket socket = streamSocket.accept();
                    JsonObject connection = new JsonObject();
                    connection.addProperty("bytes", 0L);
                    connection.addProperty("open", true);
                    synchronized (store) {
                        store.insert("stream_connections", connection);
                    }
                    Thread reader = new Thread(() -> {
                        byte[] buffer = new byte[8192];
                        try (java.net.Socket open = socket; InputStream in = open.getInputStream()) {
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                synchronized (store) {
                                    connection.addProperty("bytes", connection.get("bytes").getAsLong() + n);
                                }
                            }
                        } catch (IOException ignored) {
                        }
                        synchronized (store) {
                            connection.addProperty("open", false);
                        }
                    });
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException ignored) {
                }
            }
        }, "stand-in stream server");
        acceptor.setDaemon(true);
        acceptor.start();
        route("POST", "/api/videos/([^/]+)/heartbeats", Auth.USER, (r, p) -> {
            JsonObject video = store.findBy("videos", "uuid_hash", p.group(1));
            if (video == null) {
                throw new HttpError(404, "Video not found");
            }
            boolean receiving = false;
            for (JsonObject c : store.list("stream_connections")) {
                receiving |= c.get("open").getAsBoolean() && c.get("bytes").getAsLong() > 0;
            }
            JsonObject latency = new JsonObject();
            latency.addProperty("level", receiving ? 3 : 0);
            latency.addProperty("latency", 0);
            JsonObject result = new JsonObject();
            result.add("uuid_hash", video.get("uuid_hash"));
            result.add("latency_data", latency);
            return result;
        });
        route("POST", "/api/demonstrations/(\\d+)/stream_events", Auth.USER, (r, p) -> {
            if (store.find("demonstrations", Long.parseLong(p.group(1))) == null) {
                throw new HttpError(404, "Demonstration not found");
            }
            JsonObject event = new JsonObject();
            event.addProperty("demonstration_id", Long.parseLong(p.group(1)));
            event.addProperty("video_uuid", r.param("video_uuid"));
            event.addProperty("reason", r.param("reason"));
            JsonObject video = r.param("video_uuid") == null ? null : store.findBy("videos", "uuid_hash", r.param("video_uuid"));
            if (video != null) {
                video.addProperty("state", "stopped");
            }
            return store.insert("stream_events", event);
        });
        // the shared link of a live session (CommonUtils.getShareUrl): the demonstration's state as plain text
        route("GET", "/share/([^/]+)", Auth.NONE, (r, p) -> {
            JsonObject demo = store.findBy("demonstrations", "code", p.group(1));
            if (demo == null) {
                throw new HttpError(404, "No live session " + p.group(1));
            }
            boolean streaming = false;
            for (JsonObject video : store.findAll("videos", "demonstration_id", demo.get("id").getAsLong())) {
                streaming |= "streaming".equals(str(video, "state"));
            }
            return new Raw(("Live session " + p.group(1) + " of ticket " + demo.get("ticket_id") + ": "
                    + (streaming ? "streaming" : "stopped") + "\n").getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        });

        // --- VoIP
        route("GET", "/api/voip/calls", Auth.USER, (r, p) -> {
            JsonObject call = new JsonObject();
            call.addProperty("contact_uuid", r.param("contact_uuid"));
            call.addProperty("order_by", r.param("order_by"));
            call.addProperty("status", r.param("order"));
            return store.insert("voip_calls", call);
        });
        route("POST", "/api/voip/ref_codes", Auth.USER, (r, p) -> {
            JsonObject code = new JsonObject();
            code.addProperty("ref_code", r.param("ref_code"));
            code.addProperty("ref_code_uuid", r.param("ref_code_uuid"));
            code.addProperty("phone_uuid", r.param("phone_uuid"));
            return store.insert("voip_ref_codes", code);
        });
        route("DELETE", "/api/voip/ref_codes/(\\d+)", Auth.USER, (r, p) -> {
            JsonObject code = store.find("voip_ref_codes", Long.parseLong(p.group(1)));
            if (code == null) {
                throw new HttpError(404, "Reference code not found");
            }
            store.list("voip_ref_codes").remove(code);
            return code;
        });
        route("GET", "/api/voip/audios/([^/]+)", Auth.USER, (r, p) -> {
            JsonObject audio = store.findBy("voip_audios", "id", p.group(1));
            if (audio == null) {
                throw new HttpError(404, "Audio not found");
            }
            return audio;
        });
        route("PUT", "/api/voip/calls/([^/]+)/cancel", Auth.USER, (r, p) -> {
            JsonObject call = store.findBy("voip_calls", "id", p.group(1));
            if (call == null) {
                throw new HttpError(404, "Call not found");
            }
            call.addProperty("canceled_at", date(r.param("canceled_at")));
            return call;
        });
    }

    private JsonObject storeUpload(String uuid, byte[] bytes) throws HttpError {
        JsonObject item = markReady(uuid);
        if (item == null) {
            throw new HttpError(404, "No upload expected for " + uuid);
        }
        store.uploads().put(uuid, bytes);
        item.addProperty("file_size", bytes.length);
        return item;
    }
}
