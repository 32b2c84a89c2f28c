/*
 * Keeps the inspiration-template list in memory and mirrors it to a JSON file under the app's
 * files directory. The constructor reads that file on the calling thread, so items() can return
 * the last fetched list before any network call. refresh fetches from
 * QiliuAccountClient.studioTemplates, parses the reply, swaps in the list and timestamp under the
 * lock and rewrites the cache. The cache stores the server's items array together with updated_at,
 * so disk and network data go through the same parse. Readers get an unmodifiable snapshot; with
 * no usable cache the list is empty and updatedAt is 0.
 */
package com.bellato.codexcontrol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 灵感模板列表，带磁盘缓存：启动时先读上次拉到的内容。
 */
final class EcomStudioTemplates {

    /**
     * Together these form the cache path filesDir/ecom-studio/templates.json.
     */
    private static final String SUB_DIR = "ecom-studio";
    private static final String CACHE_FILE = "templates.json";

    /**
     * Immutable entry; after parse, key and coverPath are non-empty and trimmed, while the other
     * text fields may be empty strings.
     */
    static final class Template {
        final String key;
        final String category;
        final String title;
        final String description;
        final String coverPath;
        final String prompt;
        final String aspectRatio;
        final String tag;

        Template(String key, String category, String title, String description,
                String coverPath, String prompt, String aspectRatio, String tag) {
            this.key = key;
            this.category = category;
            this.title = title;
            this.description = description;
            this.coverPath = coverPath;
            this.prompt = prompt;
            this.aspectRatio = aspectRatio;
            this.tag = tag;
        }

        /** cover_path 可能是绝对地址，也可能是相对路径；相对的拼到站点地址上。 */
        String coverUrl() {
            if (coverPath.startsWith("http://") || coverPath.startsWith("https://")) return coverPath;
            // A slash is added only when the path lacks one: "img/a.png" and "/img/a.png" both
            // become base + "/img/a.png".
            return EcomStudioClient.baseUrl() + (coverPath.startsWith("/") ? "" : "/") + coverPath;
        }
    }

    /**
     * Guards items and updatedAt. The list is replaced whole rather than mutated, so a list
     * already handed out stays a consistent snapshot.
     */
    private final Object lock = new Object();
    private List<Template> items = Collections.emptyList();
    /**
     * Epoch milliseconds of the last successful refresh, or the value restored from the cache; 0
     * if neither exists.
     */
    private long updatedAt;
    private final File cacheFile;

    EcomStudioTemplates(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), SUB_DIR);
        cacheFile = new File(dir, CACHE_FILE);
        loadFromDisk();
    }

    List<Template> items() {
        synchronized (lock) {
            return items;
        }
    }

    long updatedAt() {
        synchronized (lock) {
            return updatedAt;
        }
    }

    /** 拉取并落盘；异常交给调用方处理。 */
    void refresh(String accessToken) throws Exception {
        // The fetch and parse run outside the lock; if either throws, the old list, timestamp and
        // cache file all stay as they were.
        JSONObject response = QiliuAccountClient.studioTemplates(accessToken);
        List<Template> parsed = parse(response);
        synchronized (lock) {
            items = Collections.unmodifiableList(parsed);
            updatedAt = System.currentTimeMillis();
            // Written inside the lock so it saves the timestamp just set, and two refreshes cannot
            // interleave their file writes.
            writeToDisk(response);
        }
    }

    static List<Template> parse(JSONObject root) {
        List<Template> out = new ArrayList<>();
        // A null root or a missing "items" array yields an empty list; non-object entries are
        // skipped and source order is kept.
        if (root == null) return out;
        JSONArray arr = root.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) continue;
            String key = obj.optString("key", "").trim();
            String coverPath = obj.optString("cover_path", "").trim();
            // 缺 key 或封面的条目跳过。
            if (key.isEmpty() || coverPath.isEmpty()) continue;
            out.add(new Template(
                    key,
                    obj.optString("category", "").trim(),
                    obj.optString("title", "").trim(),
                    obj.optString("description", "").trim(),
                    coverPath,
                    obj.optString("prompt", "").trim(),
                    obj.optString("aspect_ratio", "").trim(),
                    firstTag(obj.optJSONArray("tags"))));
        }
        return out;
    }

    /**
     * Returns the first non-blank tag, trimmed, or "" when the array is null or all its tags are
     * blank.
     */
    private static String firstTag(JSONArray tags) {
        if (tags == null) return "";
        for (int i = 0; i < tags.length(); i++) {
            String tag = tags.optString(i, "").trim();
            if (!tag.isEmpty()) return tag;
        }
        return "";
    }

    private void loadFromDisk() {
        if (!cacheFile.exists()) return;
        try {
            String text = new String(readAll(cacheFile), StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(text);
            List<Template> parsed = parse(root);
            synchronized (lock) {
                items = Collections.unmodifiableList(parsed);
                // A cache without updated_at restores the timestamp as 0.
                updatedAt = root.optLong("updated_at", 0);
            }
        } catch (Exception ignored) {
            // 缓存读不出来就保持空列表，等下一次拉取。
        }
    }

    private void writeToDisk(JSONObject response) {
        try {
            // 照服务端的形状存一份，这样读盘走的就是和联网一模一样的解析。
            JSONArray arr = response.optJSONArray("items");
            JSONObject out = new JSONObject();
            // Saved so that loadFromDisk can restore the timestamp as well as the list.
            out.put("updated_at", updatedAt);
            out.put("items", arr == null ? new JSONArray() : arr);
            // If the directory cannot be created the write is skipped silently.
            if (!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdirs()) return;
            try (FileOutputStream stream = new FileOutputStream(cacheFile)) {
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // 写不进去只影响缓存，内存里已经解析好的列表照常可用。
        }
    }

    private static byte[] readAll(File file) throws Exception {
        try (FileInputStream stream = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }
}
