/*
 * Stand-in backend for the IMS app (not the real server): its data store. Tables of JSON rows,
 * loaded from stubs/backend/seed.json and changed by what the app sends (saved incidents, requests,
 * tasks, messages, status changes); uploaded files are kept under a files directory.
 */
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class Store {

    private final Map<String, List<JsonObject>> tables = new TreeMap<>();
    private final JsonObject settings;
    private final AtomicLong nextId = new AtomicLong(5000);
    final Path files;

    public Store(Path seed, Path files) throws IOException {
        this.files = files;
        // The seed's dates are written as ${today-1}, ${today}, ${today+1} and ${today+4}: today's tasks and events stay today's.
        LocalDate today = LocalDate.now();
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)
                .replace("${today}", today.toString()).replace("${today+4}", today.plusDays(4).toString())
                .replace("${today+1}", today.plusDays(1).toString()).replace("${today-1}", today.minusDays(1).toString()))
                .getAsJsonObject();
        settings = root.has("settings") ? root.getAsJsonObject("settings") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : e.getValue().getAsJsonArray()) rows.add(row.getAsJsonObject());
            tables.put(e.getKey(), rows);
        }
    }

    public JsonObject settings() {
        return settings;
    }

    public synchronized List<JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public synchronized List<JsonObject> select(String table, Predicate<JsonObject> where) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table)) if (where.test(row)) out.add(row);
        return out;
    }

    public synchronized JsonObject find(String table, String key, String value) {
        for (JsonObject row : rows(table)) if (value != null && value.equals(str(row, key))) return row;
        return null;
    }

    public synchronized JsonObject insert(String table, JsonObject row) {
        rows(table).add(row);
        return row;
    }

    public String newId() {
        return String.valueOf(nextId.incrementAndGet());
    }

    public static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(r.deepCopy());
        return a;
    }

    public static String str(JsonObject row, String key) {
        JsonElement e = row.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
