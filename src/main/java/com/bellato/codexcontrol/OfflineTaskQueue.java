/*
 * Stores the offline task list as one JSON array string under a single secret-store key. Each call
 * to all re-reads and parses it, falling back to an empty array on bad data, while add and save
 * rewrite the whole array.
 */
package com.bellato.codexcontrol;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineTaskQueue {
    private static final String STORE_KEY = "offline_task_queue";
    private final SecretStore store;
    OfflineTaskQueue(SecretStore store) { this.store = store; }

    /**
     * Returns the length after appending. If building the item throws before it is appended,
     * nothing is saved and the old length comes back.
     */
    synchronized int add(String baseUrl, String token, String path, String body, String title) {
        JSONArray queue = all();
        JSONObject item = new JSONObject();
        try {
            item.put("id", System.currentTimeMillis() + "-" + UUID.randomUUID());
            item.put("base_url", baseUrl); item.put("token", token); item.put("path", path);
            item.put("body", body); item.put("title", title); item.put("created_at", System.currentTimeMillis());
            item.put("attempts", 0); queue.put(item); save(queue);
        } catch (Exception ignored) {}
        return queue.length();
    }
    synchronized JSONArray all() {
        try { return new JSONArray(store.get(STORE_KEY, "[]")); } catch (Exception error) { return new JSONArray(); }
    }
    synchronized void save(JSONArray value) { store.put(STORE_KEY, value == null ? "[]" : value.toString()); }
}
