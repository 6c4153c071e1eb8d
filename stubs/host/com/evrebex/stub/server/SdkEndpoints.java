// Stand-in server's SDK endpoints: app upgrade and APKs, cloud files, health-care subscriptions, ads (always "no ad") and the portal page's list.
package com.evrebex.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kept in memory from register() on; a test or the start puts apps, services and contents in with
 * publishApp, addService and addContent.
 * <ul>
 * <li>GET /portal/api/app/upgrade/&lt;appKey&gt;.json?versionCode=&amp;deviceName= : the newest
 * published version above versionCode for that device (any device when none is named), else 404;
 * GET /portal/api/app/apk/&lt;id&gt;.apk : its APK.</li>
 * <li>/portal/api/cloud/files/&lt;catalog&gt;.json : POST multipart (part "file") keeps the file and
 * gives its id; GET lists the catalog's files whose metadata (name, contentType) match the request
 * headers of those names. /portal/api/cloud/files/&lt;catalog&gt;/&lt;id&gt;.json : GET gives the bytes
 * back (401 without a login's accessToken header), DELETE removes the file.</li>
 * <li>/portal/api/pubsub/services/&lt;person&gt;.json : GET the services with hasSubscribe, POST
 * {service:[..], unService:[..]} (un)subscribes. GET /portal/api/pubsub/subscriber/&lt;person&gt;.json
 * ?json={start,size} : contents of the subscribed services, newest first, url URL-encoded; POST
 * .../subscriber/&lt;person&gt;/content/&lt;id&gt;.json {read} marks one. GET /portal/api/pubsub/mix[/&lt;person&gt;].json
 * ?json={service:[s],start,size,tag} : contents of the service, else of the person's subscriptions
 * (all services without a person), of that tag.</li>
 * <li>POST /portal/api/ad/splash.json and /portal/api/ad/scenes.json : 404 "no ad".</li>
 * <li>GET /api/wcm/v1/list.json : all contents (404 when there are none).</li>
 * </ul>
 * Answers are JSON with a status; "none" is 404.
 */
public class SdkEndpoints {

    private static final Gson GSON = new Gson();
    private static final Pattern UPGRADE = Pattern.compile("/portal/api/app/upgrade/([^/]+)\\.json");
    private static final Pattern APK = Pattern.compile("/portal/api/app/apk/(\\d+)\\.apk");
    private static final Pattern FILES = Pattern.compile("/portal/api/cloud/files/([^/]+?)(?:/([^/]+))?\\.json");
    private static final Pattern SERVICES = Pattern.compile("/portal/api/pubsub/services/([^/]+)\\.json");
    private static final Pattern SUBSCRIBER = Pattern.compile("/portal/api/pubsub/subscriber/([^/]+?)(?:/content/([^/]+))?\\.json");
    private static final Pattern MIX = Pattern.compile("/portal/api/pubsub/mix(?:/([^/]+))?\\.json");

    private static final List<App> sApps = new ArrayList<>();
    private static final Map<String, StoredFile> sFiles = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> sServices = new LinkedHashMap<>();
    private static final List<Map<String, Object>> sContents = new ArrayList<>();
    private static final Map<String, Set<String>> sSubscriptions = new HashMap<>();
    private static final Map<String, Set<String>> sRead = new HashMap<>();
    private static int sIds;

    /** Adds the endpoints to a starting server, with nothing stored. */
    public static void register(CloudServer server) {
        synchronized (SdkEndpoints.class) {
            sApps.clear();
            sFiles.clear();
            sServices.clear();
            sContents.clear();
            sSubscriptions.clear();
            sRead.clear();
        }
        server.handle("/portal/api/app/", new Handler() {
            @Override
            void serve(HttpExchange exchange, String path) throws IOException {
                send(exchange, app(exchange, path));
            }
        });
        server.handle("/portal/api/cloud/files/", new Handler() {
            @Override
            void serve(HttpExchange exchange, String path) throws IOException {
                send(exchange, files(exchange, path, server));
            }
        });
        server.handle("/portal/api/pubsub/", new Handler() {
            @Override
            void serve(HttpExchange exchange, String path) throws IOException {
                pubsub(exchange, path);
            }
        });
        server.handle("/portal/api/ad/", new Handler() {
            @Override
            void serve(HttpExchange exchange, String path) throws IOException {
                reply(exchange, 404, status(404, "no ad"));
            }
        });
        server.handle("/api/wcm/v1/list.json", new Handler() {
            @Override
            void serve(HttpExchange exchange, String path) throws IOException {
                synchronized (SdkEndpoints.class) {
                    reply(exchange, sContents.isEmpty() ? 404 : 200, page(sContents, 0, sContents.size()));
                }
            }
        });
    }

    /** Publishes a version of an app for a device; returns its id. */
    public static synchronized int publishApp(String appKey, String deviceName, int versionCode, String versionName,
                                              String versionInfo, byte[] apk) {
        App app = new App();
        app.id = ++sIds;
        app.appKey = appKey;
        app.deviceName = deviceName;
        app.versionCode = versionCode;
        app.versionName = versionName;
        app.versionInfo = versionInfo;
        app.apk = apk;
        sApps.add(app);
        return app.id;
    }

    /** Removes a published version's APK, so that its download fails. */
    public static synchronized void removeApk(int id) {
        for (App app : sApps) {
            if (app.id == id) {
                app.apk = null;
            }
        }
    }

    public static synchronized void addService(String id, String name) {
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("id", id);
        service.put("name", name);
        service.put("shortName", name);
        service.put("description", name);
        sServices.put(id, service);
    }

    /** Adds a content (type "article" or "questionnaire") to a service; returns its id. */
    public static synchronized String addContent(String serviceId, String type, String tag, String title, String url) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("id", String.valueOf(++sIds));
        content.put("serviceId", serviceId);
        content.put("type", type);
        content.put("tag", tag);
        content.put("title", title);
        content.put("caption", title);
        content.put("description", title);
        content.put("createTime", System.currentTimeMillis() + sIds);
        content.put("url", url);
        sContents.add(0, content);
        return (String) content.get("id");
    }

    /** Answers under the lock; an APK's body is returned, to be sent outside it. */
    private static synchronized byte[] app(HttpExchange exchange, String path) throws IOException {
        Matcher upgrade = UPGRADE.matcher(path);
        Matcher apk = APK.matcher(path);
        if (upgrade.matches()) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int versionCode = Integer.parseInt(query.containsKey("versionCode") ? query.get("versionCode") : "0");
            String device = query.get("deviceName");
            App newest = null;
            for (App app : sApps) {
                if (app.appKey.equals(upgrade.group(1)) && (device == null || device.equals(app.deviceName))
                        && app.versionCode > versionCode && (newest == null || app.versionCode > newest.versionCode)) {
                    newest = app;
                }
            }
            if (newest == null) {
                reply(exchange, 404, status(404, "no newer version"));
                return null;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("status", 200);
            info.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/portal/api/app/apk/" + newest.id + ".apk");
            info.put("version", newest.versionCode);
            info.put("versionName", newest.versionName);
            info.put("versionInfo", newest.versionInfo);
            reply(exchange, 200, GSON.toJson(info));
        } else if (apk.matches() && find(Integer.parseInt(apk.group(1))) != null) {
            App app = find(Integer.parseInt(apk.group(1)));
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + app.appKey + "-" + app.versionName + ".apk\"");
            return body(exchange, "application/vnd.android.package-archive", app.apk);
        } else {
            reply(exchange, 404, status(404, "not found"));
        }
        return null;
    }

    private static App find(int id) {
        for (App app : sApps) {
            if (app.id == id && app.apk != null) {
                return app;
            }
        }
        return null;
    }

    /** Answers under the lock; a file's bytes are returned, to be sent outside it. */
    private static synchronized byte[] files(HttpExchange exchange, String path, CloudServer server) throws IOException {
        Matcher m = FILES.matcher(path);
        String method = exchange.getRequestMethod();
        if (!m.matches()) {
            reply(exchange, 404, status(404, "not found"));
        } else if (m.group(2) == null && method.equals("POST")) {
            StoredFile file = multipart(exchange);
            if (file == null) {
                reply(exchange, 400, status(400, "no file part"));
                return null;
            }
            file.id = String.valueOf(++sIds);
            file.catalog = m.group(1);
            sFiles.put(file.id, file);
            reply(exchange, 200, GSON.toJson(file.describe()));
        } else if (m.group(2) == null) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (StoredFile file : sFiles.values()) {
                if (file.catalog.equals(m.group(1)) && file.matches(exchange)) {
                    list.add(file.describe());
                }
            }
            reply(exchange, 200, page(list, 0, list.size()));
        } else if (method.equals("GET") && !server.isToken(exchange.getRequestHeaders().getFirst("accessToken"))) {
            reply(exchange, 401, status(401, "not signed in"));
        } else {
            StoredFile file = sFiles.get(m.group(2));
            if (file == null || !file.catalog.equals(m.group(1))) {
                reply(exchange, 404, status(404, "no such file"));
            } else if (method.equals("DELETE")) {
                sFiles.remove(file.id);
                reply(exchange, 200, GSON.toJson(file.describe()));
            } else {
                return body(exchange, file.contentType, file.bytes);
            }
        }
        return null;
    }

    private static synchronized void pubsub(HttpExchange exchange, String path) throws IOException {
        Matcher services = SERVICES.matcher(path);
        Matcher subscriber = SUBSCRIBER.matcher(path);
        Matcher mix = MIX.matcher(path);
        boolean post = exchange.getRequestMethod().equals("POST");
        String json = query(exchange.getRequestURI().getRawQuery()).get("json");
        JsonObject params = post ? parse(text(exchange)) : parse(json);
        int start = params.has("start") ? params.get("start").getAsInt() : 0;
        int size = params.has("size") ? params.get("size").getAsInt() : 10;
        if (services.matches() && post) {
            Set<String> subscribed = subscriptions(services.group(1));
            for (String id : strings(params.get("service"))) {
                if (sServices.containsKey(id)) {
                    subscribed.add(id);
                }
            }
            subscribed.removeAll(strings(params.get("unService")));
            reply(exchange, 200, status(200, null));
        } else if (services.matches()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> service : sServices.values()) {
                Map<String, Object> item = new LinkedHashMap<>(service);
                item.put("hasSubscribe", subscriptions(services.group(1)).contains(service.get("id")));
                list.add(item);
            }
            reply(exchange, 200, page(list, 0, list.size()));
        } else if (subscriber.matches() && subscriber.group(2) != null && post) {
            Map<String, Object> content = content(subscriber.group(2));
            if (content == null) {
                reply(exchange, 404, status(404, "no such content"));
                return;
            }
            Set<String> read = sRead.computeIfAbsent(subscriber.group(1), k -> new HashSet<>());
            if (params.has("read") && params.get("read").getAsBoolean()) {
                read.add(subscriber.group(2));
            } else {
                read.remove(subscriber.group(2));
            }
            Map<String, Object> item = personal(subscriber.group(1), content);
            item.put("status", 200);
            reply(exchange, 200, GSON.toJson(item));
        } else if (subscriber.matches() && subscriber.group(2) == null) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> content : sContents) {
                if (subscriptions(subscriber.group(1)).contains(content.get("serviceId"))) {
                    list.add(personal(subscriber.group(1), content));
                }
            }
            reply(exchange, 200, page(list, start, size));
        } else if (mix.matches()) {
            List<String> wanted = strings(params.get("service"));
            String tag = params.has("tag") ? params.get("tag").getAsString() : null;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> content : sContents) {
                Object service = content.get("serviceId");
                boolean ofService = !wanted.isEmpty() ? wanted.contains(service)
                        : mix.group(1) == null || subscriptions(mix.group(1)).contains(service);
                if (ofService && (tag == null || tag.equals(content.get("tag")))) {
                    list.add(content);
                }
            }
            reply(exchange, 200, page(list, start, size));
        } else {
            reply(exchange, 404, status(404, "not found"));
        }
    }

    private static Set<String> subscriptions(String person) {
        return sSubscriptions.computeIfAbsent(person, k -> new HashSet<>());
    }

    private static Map<String, Object> content(String id) {
        for (Map<String, Object> content : sContents) {
            if (content.get("id").equals(id)) {
                return content;
            }
        }
        return null;
    }

    /** A content as a person sees it: with hasRead, and its url URL-encoded. */
    private static Map<String, Object> personal(String person, Map<String, Object> content) throws IOException {
        Map<String, Object> item = new LinkedHashMap<>(content);
        Set<String> read = sRead.get(person);
        item.put("hasRead", read != null && read.contains(content.get("id")));
        item.put("url", URLEncoder.encode((String) content.get("url"), "utf-8"));
        return item;
    }

    private static String page(List<Map<String, Object>> all, int start, int size) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("status", 200);
        page.put("count", all.size());
        page.put("start", start);
        page.put("size", size);
        page.put("totalPage", size > 0 ? (all.size() + size - 1) / size : 0);
        page.put("currentPage", size > 0 ? start / size + 1 : 1);
        page.put("list", all.subList(Math.min(start, all.size()), Math.min(start + size, all.size())));
        return GSON.toJson(page);
    }

    private static String status(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("message", message);
        return GSON.toJson(body);
    }

    private static List<String> strings(JsonElement element) {
        List<String> strings = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                strings.add(e.getAsString());
            }
        }
        return strings;
    }

    private static JsonObject parse(String json) {
        JsonElement element = json == null || json.isEmpty() ? null : JsonParser.parseString(json);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
                }
            }
        }
        return query;
    }

    /** The part named "file" of a multipart/form-data request, or null. */
    private static StoredFile multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] body = bytes(exchange.getRequestBody());
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        boundary.find();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, delimiter, headStart);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                StoredFile file = new StoredFile();
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher contentType = Pattern.compile("(?i)Content-Type: *([^\\r\\n;]+)").matcher(head);
                file.name = name.find() ? name.group(1) : "file";
                file.contentType = contentType.find() ? contentType.group(1).trim() : "application/octet-stream";
                file.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                return file;
            }
            at = next;
        }
        return null;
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

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String text(HttpExchange exchange) throws IOException {
        return new String(bytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        CloudServer.reply(exchange, status, json);
    }

    private static byte[] body(HttpExchange exchange, String contentType, byte[] bytes) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        return bytes;
    }

    /** Sends a body that a handler returned (null: it has answered already). */
    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        if (bytes == null) {
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Answers 500 with the error when a request breaks the handler. */
    private abstract static class Handler implements HttpHandler {
        abstract void serve(HttpExchange exchange, String path) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange, exchange.getRequestURI().getPath());
            } catch (RuntimeException e) {
                reply(exchange, 500, status(500, String.valueOf(e)));
            }
        }
    }

    private static class App {
        int id;
        String appKey;
        String deviceName;
        int versionCode;
        String versionName;
        String versionInfo;
        byte[] apk;
    }

    private static class StoredFile {
        String id;
        String catalog;
        String name;
        String contentType;
        byte[] bytes;

        Map<String, Object> metadata() {
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("catalog", catalog);
            metadata.put("name", name);
            metadata.put("contentType", contentType);
            metadata.put("length", bytes.length);
            return metadata;
        }

        Map<String, Object> describe() {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("status", 200);
            file.put("id", id);
            file.put("metadata", metadata());
            return file;
        }

        /** Whether each request header named name or contentType has this file's value. */
        boolean matches(HttpExchange exchange) {
            for (String key : new String[]{"name", "contentType"}) {
                List<String> values = exchange.getRequestHeaders().get(key);
                if (values != null) {
                    for (String value : values) {
                        if (!value.equals(metadata().get(key))) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }
}
