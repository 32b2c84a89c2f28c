/*
 * Keeps one bound API key and a capped history of image-generation records on the device. The
 * key's metadata is stored as JSON in SharedPreferences, while the key string itself goes to
 * SecretStore, so binding() needs both halves to return a key. Records live in an in-memory list,
 * newest first, which is read lazily from history.json on first use and rewritten in full after
 * each change. Image bytes are written as PNG files under images/<recordId>/. Every public history
 * method calls load() first, and every change to the list happens under one lock object.
 */
package com.bellato.codexcontrol;

import android.content.Context;
import android.content.SharedPreferences;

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

final class EcomStudioStore {
    /**
     * Cap on kept records: trim() drops the oldest records past this count and deletes their image
     * folders.
     */
    private static final int MAX_RECORDS = 60;
    private static final String DIR_NAME = "ecom-studio";
    private static final String HISTORY_FILE = "history.json";
    private static final String PREF_BINDING = "ecom_studio_binding";
    private static final String SECRET_API_KEY = "ecom_studio_api_key";

    private final Context context;
    private final SharedPreferences prefs;
    private final SecretStore secrets;
    private final File dir;
    /**
     * Guards records, loaded and the Record objects held in the list.
     */
    private final Object lock = new Object();
    private final List<Record> records = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or corrupt history is read at most once per
     * instance and later calls use memory only.
     */
    private boolean loaded;

    EcomStudioStore(Context context, SharedPreferences prefs, SecretStore secrets) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        this.secrets = secrets;
        dir = new File(this.context.getFilesDir(), DIR_NAME);
        // Creates the root folder up front; writeImage creates its per-record subfolders on
        // demand.
        if (!dir.exists()) dir.mkdirs();
    }

    /**
     * Rebuilds the bound key from prefs metadata plus the SecretStore string. It returns null if
     * either half is empty or the JSON fails to parse; missing fields fall back to -1 ids, an
     * empty name and "active" status.
     */
    EcomStudioClient.ApiKey binding() {
        String bindingJson = prefs.getString(PREF_BINDING, "");
        if (bindingJson == null || bindingJson.isEmpty()) return null;
        String apiKey = secrets.get(SECRET_API_KEY, "");
        if (apiKey.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(bindingJson);

            // optJSONObject yields null when no group was saved (saveBinding omits it for a null
            // group), and that null is handed to Group.from as is.
            EcomStudioClient.Group group = EcomStudioClient.Group.from(o.optJSONObject("group"));

            return new EcomStudioClient.ApiKey(
                    o.optLong("id", -1L),
                    apiKey,
                    o.optString("name", "").trim(),
                    o.optString("status", "active").trim(),
                    o.optLong("group_id", -1L),
                    group);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads only the prefs JSON, so it can return an owner even when the key secret has been
     * removed; it gives "" when nothing is bound or the JSON is unreadable.
     */
    String bindingOwner() {
        String bindingJson = prefs.getString(PREF_BINDING, "");
        if (bindingJson == null || bindingJson.isEmpty()) return "";
        try {
            return new JSONObject(bindingJson).optString("owner_id", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null key unbinds instead of saving.
     */
    void saveBinding(EcomStudioClient.ApiKey key, String ownerId) {
        if (key == null) {
            clearBinding();
            return;
        }
        // Only the key string goes to SecretStore; the prefs JSON built below carries the id,
        // name, status, group and owner, never the key itself.
        secrets.put(SECRET_API_KEY, key.key);
        JSONObject o = new JSONObject();
        try {
            o.put("id", key.id);
            o.put("name", key.name);
            o.put("status", key.status);
            o.put("group_id", key.groupId);
            o.put("owner_id", ownerId == null ? "" : ownerId);
            if (key.group != null) {
                o.put("group", groupToJson(key.group));
            }
        } catch (Exception ignored) {
        }
        // Saved even if a put above threw, in which case the JSON holds only the fields written
        // before the failure.
        prefs.edit().putString(PREF_BINDING, o.toString()).apply();
    }

    /**
     * Removing both halves makes binding() return null and bindingOwner() return "".
     */
    void clearBinding() {
        prefs.edit().remove(PREF_BINDING).apply();
        secrets.remove(SECRET_API_KEY);
    }

    /** 将 group 序列化为 JSON 以便本地持久化 */
    private static JSONObject groupToJson(EcomStudioClient.Group g) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("platform", g.platform);
        o.put("status", g.status);
        o.put("allow_image_generation", g.allowImageGeneration);
        o.put("image_rate_independent", g.imageRateIndependent);
        o.put("image_rate_multiplier", g.imageRateMultiplier);
        o.put("rate_multiplier", g.rateMultiplier);
        o.put("image_price_1k", g.imagePrice1k);
        o.put("image_price_2k", g.imagePrice2k);
        o.put("image_price_4k", g.imagePrice4k);
        // image_model_prices is always written, as an empty array when the group has no prices.
        JSONArray arr = new JSONArray();
        if (g.imageModelPrices != null) {
            for (EcomStudioClient.ImageModelPrice p : g.imageModelPrices) {
                JSONObject po = new JSONObject();
                po.put("models", new JSONArray(p.models));
                po.put("per_request_price", p.perRequestPrice);
                arr.put(po);
            }
        }
        o.put("image_model_prices", arr);
        return o;
    }

    /**
     * Returns a read-only copy of the list, so later adds or removals don't show in it, but the
     * Record objects inside are the live ones the store mutates.
     */
    List<Record> records() {
        load();
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(records));
        }
    }

    void load() {
        synchronized (lock) {
            if (loaded) return;
            loaded = true;
            records.clear();
            File file = new File(dir, HISTORY_FILE);
            if (!file.exists()) return;
            try {
                String text = new String(readAll(file), StandardCharsets.UTF_8);
                JSONArray arr = new JSONArray(text);
                for (int i = 0; i < arr.length(); i++) {
                    Record r = fromJson(arr.optJSONObject(i));
                    if (r != null) records.add(r);
                }
            } catch (Exception ignored) {
                // A parse error part-way drops every record already read, so history starts empty
                // rather than partial; the file stays on disk until the next write replaces it.
                records.clear();
            }
            // Records still "running" in the file are closed out: with at least one saved image
            // they become "done", and with none they become "failed" with a message asking to
            // start again. For example, count 4 with 2 files on disk gives "done". The file is
            // rewritten only when a record changed.
            boolean repaired = false;
            for (Record r : records) {
                if ("running".equals(r.status)) {
                    r.status = r.produced() > 0 ? "done" : "failed";
                    if (r.produced() == 0) r.error = "生成被中断了，请重新发起";
                    repaired = true;
                }
            }
            if (repaired) persistLocked();
        }
    }

    /**
     * Creates a "running" record at the front and persists it before any image arrives, so load()
     * can close it out if the run never finishes. draft must be non-null; null prompt, rawPrompt
     * or model become "". With time 123 and random 255 the id is "r123-ff".
     */
    Record begin(String prompt, String rawPrompt, String model, int count,
            EcomStudioPrompt.Draft draft) {
        load();
        Record r = new Record();
        r.id = "r" + System.currentTimeMillis() + "-" + Integer.toHexString((int) (Math.random() * 65535));
        r.createdAt = System.currentTimeMillis();
        r.prompt = prompt == null ? "" : prompt;
        r.rawPrompt = rawPrompt == null ? "" : rawPrompt;
        r.model = model == null ? "" : model;
        r.count = count;
        r.attempted = 0;
        r.platform = draft.platform;
        r.aspectRatio = draft.aspectRatio;
        r.style = draft.style;
        r.language = draft.language;
        r.mode = draft.mode;
        r.imageCount = draft.images.size();
        r.status = "running";
        synchronized (lock) {
            records.add(0, r);
            // When the new record makes the list one longer than the cap, the oldest record and
            // its images are removed here.
            trim();
            persistLocked();
        }
        return r;
    }

    /**
     * Writes each image as <n>.png, with n continuing after the files already stored: with 3 files
     * saved, a batch of two writes 3.png and 4.png. Returns only the paths that were written; an
     * unknown id writes nothing and returns an empty list.
     */
    List<String> addBatch(String recordId, List<byte[]> images, int attempted) {
        load();
        List<String> saved = new ArrayList<>();
        synchronized (lock) {
            Record record = null;
            for (Record r : records) if (r.id.equals(recordId)) { record = r; break; }
            if (record == null) return saved;
            for (int i = 0; i < images.size(); i++) {
                String path = writeImage(recordId, record.files.size() + i, images.get(i));
                if (path != null) saved.add(path);
            }
            record.files.addAll(saved);
            // A negative attempted adds nothing.
            record.attempted += Math.max(attempted, 0);
            persistLocked();
        }
        return saved;
    }

    /**
     * Stores one edited image as its own finished record whose id starts with "e", copying prompt
     * and settings from the parent when found. sourceId is "" if the parent is gone. Returns null
     * for empty data or a failed write.
     */
    Record saveEdit(String parentId, byte[] data) {
        load();
        if (data == null || data.length == 0) return null;
        Record parent = find(parentId);
        synchronized (lock) {
            Record r = new Record();
            r.id = "e" + System.currentTimeMillis() + "-" + Integer.toHexString((int) (Math.random() * 65535));
            r.createdAt = System.currentTimeMillis();
            r.sourceId = parent == null ? "" : parent.id;
            r.mode = "edit";
            r.count = 1;
            r.attempted = 1;
            r.status = "done";
            if (parent != null) {
                r.prompt = parent.prompt;
                r.rawPrompt = parent.rawPrompt;
                r.model = parent.model;
                r.platform = parent.platform;
                r.aspectRatio = parent.aspectRatio;
                r.style = parent.style;
                r.language = parent.language;
                r.imageCount = parent.imageCount;
            }
            // The image is written before the record joins the list, so a failed write leaves
            // history unchanged.
            String path = writeImage(r.id, 0, data);
            if (path == null) return null;
            r.files.add(path);
            records.add(0, r);
            trim();
            persistLocked();
            return r;
        }
    }

    /**
     * Ignores unknown ids. This is the only place finishedAt is set, and status is stored exactly
     * as given.
     */
    void finish(String id, String status, String error) {
        load();
        Record r = find(id);
        if (r == null) return;
        synchronized (lock) {
            r.status = status;
            r.error = error == null ? "" : error;
            r.finishedAt = System.currentTimeMillis();
            persistLocked();
        }
    }

    /**
     * Removes the first record with this id and its image folder; history is rewritten even when
     * nothing matched.
     */
    void delete(String id) {
        load();
        synchronized (lock) {
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).id.equals(id)) {
                    deleteImages(records.get(i).id);
                    records.remove(i);
                    break;
                }
            }
            persistLocked();
        }
    }

    void clearAll() {
        load();
        synchronized (lock) {
            for (Record r : records) deleteImages(r.id);
            records.clear();
            persistLocked();
        }
    }

    /**
     * Returns the live Record rather than a copy, so callers change it under lock.
     */
    private Record find(String id) {
        if (id == null) return null;
        synchronized (lock) {
            for (Record r : records) if (r.id.equals(id)) return r;
        }
        return null;
    }

    /**
     * Caller must hold lock. It removes from the end, where the oldest records sit because new
     * ones are inserted at index 0.
     */
    private void trim() {
        while (records.size() > MAX_RECORDS) {
            Record last = records.remove(records.size() - 1);
            deleteImages(last.id);
        }
    }

    /**
     * The caller must hold lock. This rewrites history.json in full from the in-memory list, through
     * a temporary file renamed over it, so a write cut short leaves the last history whole. Any
     * failure is ignored, so memory stays the source of truth until the next successful write.
     */
    private void persistLocked() {
        try {
            JSONArray arr = new JSONArray();
            for (Record r : records) arr.put(toJson(r));
            File tmp = new File(dir, HISTORY_FILE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(arr.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(new File(dir, HISTORY_FILE));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the absolute path, or null for empty data, a folder that can't be made, or a write
     * error. A file already at this index is overwritten.
     */
    private String writeImage(String recordId, int index, byte[] data) {
        if (data == null || data.length == 0) return null;
        File subDir = new File(new File(dir, "images"), recordId);
        if (!subDir.exists() && !subDir.mkdirs()) return null;
        File file = new File(subDir, index + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes only the files directly inside the record folder, then the folder; File.delete on a
     * folder succeeds only when it is empty.
     */
    private void deleteImages(String recordId) {
        File subDir = new File(new File(dir, "images"), recordId);
        File[] files = subDir.listFiles();
        if (files != null) for (File f : files) f.delete();
        subDir.delete();
    }

    /**
     * Keys here must match those read in fromJson, or fields fall back to defaults on the next
     * load.
     */
    private static JSONObject toJson(Record r) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", r.id);
        o.put("created_at", r.createdAt);
        o.put("finished_at", r.finishedAt);
        o.put("prompt", r.prompt);
        o.put("raw_prompt", r.rawPrompt);
        o.put("model", r.model);
        o.put("platform", r.platform);
        o.put("aspect_ratio", r.aspectRatio);
        o.put("style", r.style);
        o.put("language", r.language);
        o.put("mode", r.mode);
        o.put("image_count", r.imageCount);
        o.put("count", r.count);
        o.put("attempted", r.attempted);
        o.put("status", r.status);
        o.put("error", r.error);
        o.put("source_id", r.sourceId);
        JSONArray files = new JSONArray();
        for (String f : r.files) files.put(f);
        o.put("files", files);
        return o;
    }

    /**
     * Returns null for a null entry or an empty id, so load() skips it. Missing fields get
     * defaults, and count is raised to at least 1: a stored 0 loads as 1.
     */
    private static Record fromJson(JSONObject o) {
        if (o == null) return null;
        Record r = new Record();
        r.id = o.optString("id", "");
        if (r.id.isEmpty()) return null;
        r.createdAt = o.optLong("created_at", 0);
        r.finishedAt = o.optLong("finished_at", 0);
        r.prompt = o.optString("prompt", "");
        r.rawPrompt = o.optString("raw_prompt", "");
        r.model = o.optString("model", "");
        r.platform = o.optString("platform", "");
        r.aspectRatio = o.optString("aspect_ratio", "");
        r.style = o.optString("style", "");
        r.language = o.optString("language", "");
        r.mode = o.optString("mode", "custom");
        r.imageCount = o.optInt("image_count", 0);
        r.count = Math.max(o.optInt("count", 1), 1);
        r.attempted = o.optInt("attempted", 0);
        r.status = o.optString("status", "done");
        r.error = o.optString("error", "");
        r.sourceId = o.optString("source_id", "");
        JSONArray files = o.optJSONArray("files");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                String f = files.optString(i, "").trim();
                // Paths whose files no longer exist are dropped, so produced() counts only images
                // still on disk at load time.
                if (!f.isEmpty() && new File(f).exists()) r.files.add(f);
            }
        }
        return r;
    }

    /**
     * Reads the whole file in 8 KB chunks until read reports end of stream with -1.
     */
    private static byte[] readAll(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Mutable fields that the store changes under its lock; defaults match the fallbacks used in
     * fromJson.
     */
    static final class Record {
        String id = "";
        long createdAt;
        long finishedAt;
        String prompt = "";
        String rawPrompt = "";
        String model = "";
        String platform = "";
        String aspectRatio = "";
        String style = "";
        String language = "";
        String mode = "custom";
        int imageCount;
        int count = 1;
        int attempted;
        String status = "running";
        String error = "";
        final List<String> files = new ArrayList<>();
        String sourceId = "";

        /**
         * Number of saved image paths; load() uses it to decide between "done" and "failed".
         */
        int produced() { return files.size(); }
    }
}
