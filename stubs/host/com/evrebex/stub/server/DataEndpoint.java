// Stand-in server's cloud data: keeps the records it is sent per collection and answers queries, upserts and sums from them.
package com.evrebex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * /portal/api/cloud/data/<Res>/<id>[/<Res>[/<id>]].json, Res being a class's simple name (Accounts,
 * Persons, Activities, SleepQualities). A path ending in a Res is a collection: GET lists it (query
 * where=<JSON> with values or {"$gte":..,"$lte":..}, headers order "field asc|desc", start, size;
 * or header action day|week|month|year|total with where {"time":"yyyy-MM-dd"}: sums of steps,
 * calories and distance per hour, day, day, month, or in all), POST adds a record or a JSON array of
 * them (header unique names a field: a record with the same value is updated instead), DELETE
 * removes what where picks. A path ending in an id is one record: GET, PATCH (or POST with
 * X-HTTP-Method-Override: PATCH) merges the fields sent, DELETE. Records carry their server id as
 * "id". Nothing found is 404 with []; a request without a login's accessToken is 401.
 */
class DataEndpoint implements HttpHandler {

    static final String PATH = "/portal/api/cloud/data/";

    private final CloudServer mServer;
    private final AccountEndpoint mAccounts;
    /** records by "<Res>/<id>" */
    private final Map<String, JsonObject> mRecords = new HashMap<>();
    /** the records of each collection, by its path: "Accounts/3/Persons", "Persons/4/Activities" */
    private final Map<String, List<JsonObject>> mCollections = new HashMap<>();

    DataEndpoint(CloudServer server, AccountEndpoint accounts) {
        mServer = server;
        mAccounts = accounts;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Headers heads = exchange.getRequestHeaders();
        if (!mAccounts.isToken(heads.getFirst("accessToken"))) {
            CloudServer.reply(exchange, 401, "[]");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("\\.json$", "");
        String[] names = path.split("/");
        String method = heads.containsKey("X-HTTP-Method-Override")
                ? heads.getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        JsonObject where = query != null && query.startsWith("where=")
                ? JsonParser.parseString(URLDecoder.decode(query.substring(6), "UTF-8")).getAsJsonObject() : null;
        String body = CloudServer.body(exchange);
        if (names.length % 2 == 1) {
            List<JsonObject> records = mCollections.computeIfAbsent(path, k -> new ArrayList<>());
            String type = names[names.length - 1];
            if (method.equals("GET")) {
                String action = heads.getFirst("action");
                List<JsonObject> found = action != null ? sums(records, action, where) : query(records, where, heads);
                CloudServer.reply(exchange, found.isEmpty() ? 404 : 200, array(found).toString());
            } else if (method.equals("POST")) {
                JsonElement sent = JsonParser.parseString(body);
                JsonArray stored = new JsonArray();
                for (JsonElement record : sent.isJsonArray() ? sent.getAsJsonArray() : array(sent)) {
                    stored.add(store(records, type, record.getAsJsonObject(), heads.getFirst("unique")));
                }
                CloudServer.reply(exchange, 200, (sent.isJsonArray() ? stored : stored.get(0)).toString());
            } else if (method.equals("DELETE")) {
                List<JsonObject> gone = query(records, where, null);
                for (JsonObject record : gone) {
                    remove(type + "/" + record.get("id").getAsString());
                }
                CloudServer.reply(exchange, gone.isEmpty() ? 404 : 200, "{}");
            } else {
                CloudServer.reply(exchange, 405, "{}");
            }
            return;
        }
        String key = names[names.length - 2] + "/" + names[names.length - 1];
        JsonObject record = mRecords.get(key);
        if (record == null) {
            CloudServer.reply(exchange, 404, "[]");
        } else if (method.equals("GET")) {
            CloudServer.reply(exchange, 200, array(record).toString());
        } else if (method.equals("PATCH")) {
            merge(record, JsonParser.parseString(body).getAsJsonObject());
            CloudServer.reply(exchange, 200, record.toString());
        } else if (method.equals("DELETE")) {
            remove(key);
            CloudServer.reply(exchange, 200, "{}");
        } else {
            CloudServer.reply(exchange, 405, "{}");
        }
    }

    private JsonObject store(List<JsonObject> records, String type, JsonObject record, String unique) {
        record.remove("id");
        for (JsonObject old : records) {
            if (unique != null && record.has(unique) && record.get(unique).equals(old.get(unique))) {
                merge(old, record);
                return old;
            }
        }
        record.addProperty("id", mServer.newId());
        records.add(record);
        mRecords.put(type + "/" + record.get("id").getAsString(), record);
        return record;
    }

    private static void merge(JsonObject record, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            if (!field.getKey().equals("id")) {
                record.add(field.getKey(), field.getValue());
            }
        }
    }

    private void remove(String key) {
        JsonObject record = mRecords.remove(key);
        for (List<JsonObject> records : mCollections.values()) {
            records.remove(record);
        }
    }

    private static List<JsonObject> query(List<JsonObject> records, JsonObject where, Headers heads) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : records) {
            if (matches(record, where)) {
                found.add(record);
            }
        }
        if (heads == null) {
            return found;
        }
        if (heads.getFirst("order") != null) {
            String[] order = heads.getFirst("order").trim().split("\\s+");
            int sign = order.length > 1 && order[1].equalsIgnoreCase("desc") ? -1 : 1;
            found.sort((a, b) -> sign * compare(a.get(order[0]), b.get(order[0])));
        }
        int start = Math.min(found.size(), number(heads.getFirst("start"), 0));
        int end = Math.min(found.size(), start + number(heads.getFirst("size"), found.size()));
        return found.subList(start, end);
    }

    private static boolean matches(JsonObject record, JsonObject where) {
        if (where == null) {
            return true;
        }
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement value = record.get(condition.getKey());
            if (!condition.getValue().isJsonObject()) {
                if (!condition.getValue().equals(value)) {
                    return false;
                }
                continue;
            }
            JsonObject range = condition.getValue().getAsJsonObject();
            if (value == null
                    || range.has("$gte") && compare(value, range.get("$gte")) < 0
                    || range.has("$lte") && compare(value, range.get("$lte")) > 0) {
                return false;
            }
        }
        return true;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    /** Sums of steps, calories and distance per hour (day), day (week, month) or month (year) of the period holding where's time, or of all (total). */
    private static List<JsonObject> sums(List<JsonObject> records, String action, JsonObject where) {
        Calendar from = Calendar.getInstance();
        if (where != null && where.has("time")) {
            String[] date = where.get("time").getAsString().split("-");
            from.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        }
        truncate(from, Calendar.DAY_OF_MONTH);
        Calendar to = (Calendar) from.clone();
        int bucket;
        if (action.equals("day")) {
            to.add(Calendar.DAY_OF_MONTH, 1);
            bucket = Calendar.HOUR_OF_DAY;
        } else if (action.equals("week")) {
            from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            to = (Calendar) from.clone();
            to.add(Calendar.DAY_OF_MONTH, 7);
            bucket = Calendar.DAY_OF_MONTH;
        } else if (action.equals("month")) {
            from.set(Calendar.DAY_OF_MONTH, 1);
            to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            bucket = Calendar.DAY_OF_MONTH;
        } else if (action.equals("year")) {
            from.set(Calendar.DAY_OF_YEAR, 1);
            to = (Calendar) from.clone();
            to.add(Calendar.YEAR, 1);
            bucket = Calendar.MONTH;
        } else if (action.equals("total")) {
            bucket = Calendar.ERA;
        } else {
            return new ArrayList<>();
        }
        TreeMap<Long, JsonObject> sums = new TreeMap<>();
        Calendar time = Calendar.getInstance();
        for (JsonObject record : records) {
            long collectTime = record.get("collectTime").getAsLong();
            if (bucket != Calendar.ERA && (collectTime < from.getTimeInMillis() || collectTime >= to.getTimeInMillis())) {
                continue;
            }
            time.setTimeInMillis(collectTime);
            truncate(time, bucket);
            long key = bucket == Calendar.ERA ? 0 : time.getTimeInMillis();
            JsonObject sum = sums.get(key);
            if (sum == null) {
                sum = new JsonObject();
                if (bucket != Calendar.ERA) {
                    sum.addProperty("collectTime", key);
                }
                sum.addProperty("steps", 0L);
                sum.addProperty("calories", 0.0);
                sum.addProperty("distance", 0L);
                sums.put(key, sum);
            }
            sum.addProperty("steps", sum.get("steps").getAsLong() + value(record, "steps").getAsLong());
            sum.addProperty("calories", sum.get("calories").getAsDouble() + value(record, "calories").getAsDouble());
            sum.addProperty("distance", sum.get("distance").getAsLong() + value(record, "distance").getAsLong());
        }
        return new ArrayList<>(sums.values());
    }

    /** Clears the fields of time below unit (HOUR_OF_DAY keeps the hour; ERA leaves it as is). */
    private static void truncate(Calendar time, int unit) {
        if (unit == Calendar.ERA) {
            return;
        }
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        if (unit != Calendar.HOUR_OF_DAY) {
            time.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (unit == Calendar.MONTH) {
            time.set(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static JsonElement value(JsonObject record, String name) {
        return record.has(name) ? record.get(name) : new JsonPrimitive(0);
    }

    private static int number(String text, int otherwise) {
        return text == null ? otherwise : Integer.parseInt(text.trim());
    }

    private static JsonArray array(List<JsonObject> records) {
        JsonArray array = new JsonArray();
        for (JsonObject record : records) {
            array.add(record);
        }
        return array;
    }

    private static JsonArray array(JsonElement record) {
        JsonArray array = new JsonArray();
        array.add(record);
        return array;
    }
}
