// Stand-in for the API service's database: the in-memory data of the stand-in API server
// (StandInServer), seeded from stubs/resources/standin/seed.json.
package com.zalrotia.standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections of JSON records by name (tenants, users, tickets, notes, photos, videos,
 * attachments, demonstrations, deep_links, and what the app posts: reports, shares,
 * password_resets, sync_errors, upload_events, voip_ref_codes...), plus uploaded file bytes by
 * uuid (or bucket/key). Records keep the server's JSON names.
 */
public class Store {

    private static final String SEED = "standin/seed.json";

    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private String apiToken;
    private int nextId = 10000;

    Store() {
        JsonObject seed = readSeed();
        apiToken = seed.get("api_token").getAsString();
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                List<JsonObject> list = list(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        // a file's content is its text, or "base64:" and its bytes (pictures)
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("uploads").entrySet()) {
            String content = entry.getValue().getAsString();
            uploads.put(entry.getKey(), content.startsWith("base64:") ? Base64.getDecoder().decode(content.substring(7))
                    : content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The seed from the class path, else from stubs/resources under the working directory.
     */
    private static JsonObject readSeed() {
        try {
            InputStream in = Store.class.getClassLoader().getResourceAsStream(SEED);
            if (in == null) {
                in = Files.newInputStream(new File("stubs/resources/" + SEED).toPath());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Gson().fromJson(reader, JsonObject.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server seed not found: " + SEED, e);
        }
    }

    public String apiToken() {
        return apiToken;
    }

    /**
     * The named collection (made empty on first use).
     */
    public synchronized List<JsonObject> list(String name) {
        return collections.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public List<JsonObject> tenants() {
        return list("tenants");
    }

    public List<JsonObject> users() {
        return list("users");
    }

    public List<JsonObject> tickets() {
        return list("tickets");
    }

    public List<JsonObject> notes() {
        return list("notes");
    }

    public List<JsonObject> photos() {
        return list("photos");
    }

    public List<JsonObject> videos() {
        return list("videos");
    }

    public List<JsonObject> attachments() {
        return list("attachments");
    }

    public List<JsonObject> demonstrations() {
        return list("demonstrations");
    }

    public List<JsonObject> deepLinks() {
        return list("deep_links");
    }

    /**
     * Uploaded file bytes by upload uuid, or "bucket/key" for avatar uploads.
     */
    public Map<String, byte[]> uploads() {
        return uploads;
    }

    /**
     * The record with this id, or null.
     */
    public synchronized JsonObject find(String collection, long id) {
        for (JsonObject record : list(collection)) {
            if (record.has("id") && !record.get("id").isJsonNull() && record.get("id").getAsLong() == id) {
                return record;
            }
        }
        return null;
    }

    /**
     * The first record whose field has this value, or null.
     */
    public synchronized JsonObject findBy(String collection, String field, String value) {
        for (JsonObject record : list(collection)) {
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(value)) {
                return record;
            }
        }
        return null;
    }

    public synchronized List<JsonObject> findAll(String collection, String field, long value) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject record : list(collection)) {
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsLong() == value) {
                result.add(record);
            }
        }
        return result;
    }

    public JsonObject ticket(long id) {
        return find("tickets", id);
    }

    public JsonObject user(String email) {
        for (JsonObject user : users()) {
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Adds the record to the collection with a new id.
     */
    public synchronized JsonObject insert(String collection, JsonObject record) {
        record.addProperty("id", nextId++);
        list(collection).add(record);
        return record;
    }

    synchronized int newId() {
        return nextId++;
    }
}
