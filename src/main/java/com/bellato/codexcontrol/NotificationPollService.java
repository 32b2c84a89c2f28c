/*
 * Runs as a sticky foreground service whose single background thread, every 25 seconds, first
 * resends tasks from the offline queue and then polls the configured node's /api/node-status.
 * Resends rewrite the queue with the failures plus anything added mid-pass. The poll picks a
 * credential for the active node profile, reads the first review job and raises a reminder only
 * when that job's id, status and finish time change. A 401 or 403 on an account-bound profile
 * pauses polling for ten minutes, and both HTTP helpers refuse any base URL NodeTransportPolicy
 * rejects.
 */
package com.bellato.codexcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps a low-priority foreground notification, resends offline tasks and polls the node's task state. */
public final class NotificationPollService extends Service {
    private static final String TASK_CHANNEL = "codex_task_updates";
    private static final String SERVICE_CHANNEL = "codex_background_link";
    /**
     * A single thread runs every pass, so flushOfflineQueue and pollTaskState never overlap, and
     * the cached credential client is touched only from this thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private SharedPreferences prefs;
    private SecretStore secrets;
    private OfflineTaskQueue queue;
    /**
     * Read once in onCreate, so a device id saved later is not sent until the service is
     * recreated.
     */
    private String deviceId;

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("codex-control", MODE_PRIVATE);
        secrets = new SecretStore(this, prefs);
        queue = new OfflineTaskQueue(secrets);
        deviceId = secrets.get("device_id", "");
        createChannels();
        // Comes after createChannels because on API 26+ this notification posts to
        // SERVICE_CHANNEL, which is created there.
        startForeground(31001, serviceNotification("保持电脑联动和离线任务自动续传"));
        // The first pass runs after 1 second, then 25 seconds after each pass ends, so a slow
        // request delays the next pass instead of stacking passes.
        executor.scheduleWithFixedDelay(this::pollSafely, 1, 25, TimeUnit.SECONDS);
    }
    /**
     * START_STICKY asks the system to recreate the service after it is killed, and the incoming
     * intent is ignored.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return Service.START_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * shutdownNow interrupts any pass in progress and cancels the schedule, so no poll runs after
     * the service is gone.
     */
    @Override public void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private void createChannels() {
        // Below API 26 there are no channels, and builder then uses the channel-less constructor.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL, "电脑联动服务", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("保持任务状态、离线队列和电脑恢复后的自动续传");
        manager.createNotificationChannel(service);
        manager.createNotificationChannel(new NotificationChannel(TASK_CHANNEL, "Codex 任务提醒", NotificationManager.IMPORTANCE_DEFAULT));
    }
    private Notification serviceNotification(String text) {
        return builder(SERVICE_CHANNEL, "Codex 电脑联动", text).setOngoing(true).build();
    }
    private Notification.Builder builder(String channel, String title, String text) {
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which brings MainActivity to the top instead of stacking a new copy.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        // Only task reminders auto-cancel on tap, so the ongoing service notification stays.
        return builder.setSmallIcon(R.drawable.ic_check_dark_24).setContentTitle(title).setContentText(text).setContentIntent(pending).setAutoCancel(!SERVICE_CHANNEL.equals(channel));
    }

    /**
     * Each step catches its own exception, so a failed resend cannot skip the status poll. Nothing
     * reaches the executor either, because an escaping exception would cancel all later runs of a
     * fixed-delay task.
     */
    private void pollSafely() {
        try { flushOfflineQueue(); } catch (Exception ignored) {}
        try { pollTaskState(); } catch (Exception ignored) {}
    }

    /**
     * Posts each task in a snapshot with its own stored base URL and token. A 2xx drops the task,
     * while any other code or an exception keeps it with attempts incremented. For example, three
     * tasks answered 200, 500 and a timeout leave two tasks and sent = 1.
     */
    private void flushOfflineQueue() {
        JSONArray current = queue.all();
        if (current.length() == 0) return;
        JSONArray remaining = new JSONArray();
        int sent = 0;
        for (int i = 0; i < current.length(); i++) {
            JSONObject task = current.optJSONObject(i); if (task == null) continue;
            try {
                int code = post(task.optString("base_url"), task.optString("token"), task.optString("path"), task.optString("body"));
                if (code >= 200 && code < 300) sent++; else { task.put("attempts", task.optInt("attempts", 0) + 1); remaining.put(task); }
            } catch (Exception error) {
                try { task.put("attempts", task.optInt("attempts", 0) + 1); } catch (Exception ignored) {}
                remaining.put(task);
            }
        }
        // The stored queue is replaced by the tasks kept in this pass, followed by those queued
        // while it was sending (they stand past the snapshot).
        JSONArray latest = queue.all();
        // The index starts at the snapshot length: a snapshot of 3 and a stored queue of 5 appends
        // items 3 and 4, while a shorter stored queue appends nothing.
        for (int i = current.length(); i < latest.length(); i++) remaining.put(latest.opt(i));
        queue.save(remaining);
        // Raises one summary reminder per pass, however many tasks went through.
        if (sent > 0) notifyTask("离线任务已续传");
    }

    private static final String PROFILE_ACCOUNT_BOUND = "account";
    private static final String RELAY_BASE_URL = "https://relay.vendor.example";
    /** The relay's address: the codex.relay_url setting, defaulting to RELAY_BASE_URL. */
    static String relayBaseUrl() { return System.getProperty("codex.relay_url", RELAY_BASE_URL); }
    // After 401/403 stop polling the node for this long.
    private static final long REFUSAL_BACKOFF_MS = 10L * 60L * 1000L;

    /**
     * Epoch millis before which pollTaskState returns early; 0 means no pause is pending.
     */
    private volatile long authRetryAt = 0;

    private void pollTaskState() throws Exception {
        String baseUrl = prefs.getString("base_url", "");
        if (baseUrl.length() == 0) return;
        // Checked here as well as inside get, so a rejected URL skips the profile lookup and
        // credential minting entirely.
        if (!NodeTransportPolicy.allowsForCurrentBuild(baseUrl)) return;
        long now = System.currentTimeMillis();
        // After a refusal at time T, every pass returns here until T + 600000 ms.
        if (now < authRetryAt) return;
        // Resolve the credential for the active node profile.
        JSONObject activeProfile = activeNodeProfile(baseUrl);
        String token = credentialFor(activeProfile);
        // Sends no request when there is no credential at all.
        if (token.length() == 0) return;
        JSONObject state;
        try { state = get(baseUrl, token, "/api/node-status"); }
        catch (NodeRefused refused) {
            // Back off only for account-bound profiles.
            if (activeProfile != null && activeProfile.optBoolean(PROFILE_ACCOUNT_BOUND, false)) {
                authRetryAt = now + REFUSAL_BACKOFF_MS;
            }
            // Rethrown so the pass ends, and pollSafely swallows it. A refusal on a profile that
            // is not account-bound sets no pause, so the next pass tries again.
            throw refused;
        }
        // Any 2xx reply clears a pending pause.
        authRetryAt = 0;
        JSONArray reviews = state.optJSONArray("review_jobs");
        if (reviews == null || reviews.length() == 0) return;
        // Only the first review job is examined, so later jobs never trigger a reminder.
        JSONObject review = reviews.optJSONObject(0);
        if (review == null) return;
        String id = review.optString("id", "");
        String status = review.optString("status", "");
        // An id "a1" with status "running" and no finished_at gives "a1:running:0". A later
        // "a1:done:42" differs, so it notifies again.
        String signature = id + ":" + status + ":" + review.optLong("finished_at", 0);
        // The signature is saved before the status is classified, so an unrecognised status still
        // counts as seen and a repeat of it stays silent.
        if (signature.equals(prefs.getString("background_task_signature", ""))) return;
        prefs.edit().putString("background_task_signature", signature).apply();
        String title;
        // Branches are tried in order. Start statuses must match exactly, while approval and
        // confirm match by substring, so "awaiting_approval" gets the confirmation title. Any
        // status matching no branch returns without a reminder.
        if (status.equals("queued") || status.equals("running") || status.equals("codex_app_running")) title = "任务已开始";
        else if (status.contains("approval") || status.contains("confirm")) title = "任务需要确认";
        else if (status.equals("failed") || status.equals("cancelled")) title = "任务未完成";
        else if (status.equals("done") || status.contains("reply") || status.equals("api_reply")) title = "任务已完成";
        else return;
        notifyTask(title);
    }

    /** The saved node profile matching {@code baseUrl}, or null. */
    private JSONObject activeNodeProfile(String baseUrl) {
        // Trailing slashes are stripped on both sides, so base URLs that differ only by a trailing
        // slash still match.
        String base = trimSlash(baseUrl);
        try {
            // Profiles come from the secret store, with the plain preference as the fallback. A
            // parse failure or no match yields null, which credentialFor treats as a profile
            // without its own token.
            JSONArray profiles = new JSONArray(secrets.get("nodes", prefs.getString("nodes", "[]")));
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                if (profile != null && base.equals(trimSlash(profile.optString("base_url", ""))))
                    return profile;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * For account-bound profiles a minted account token wins, then the profile token, then the
     * shared "token" secret; other profiles skip minting. Blank values and a literal "null" count
     * as empty.
     */
    private String credentialFor(JSONObject profile) {
        String stored = normalize(profile == null ? "" : profile.optString("token", ""));
        if (profile != null && profile.optBoolean(PROFILE_ACCOUNT_BOUND, false)) {
            String minted = mintedAccountCredential();
            if (minted.length() > 0) return minted;
            // Fall back to the profile token, then the shared token.
            return stored.length() > 0 ? stored : normalize(secrets.get("token", prefs.getString("token", "")));
        }
        return stored.length() > 0 ? stored : normalize(secrets.get("token", prefs.getString("token", "")));
    }

    private String mintedAccountCredential() {
        String accessToken = normalize(secrets.get("qiliu_access_token", ""));
        // Minting needs both a stored access token and a stored refresh token.
        if (accessToken.length() == 0 || secrets.get("qiliu_refresh_token", "").length() == 0) return "";
        // Needs the access token to stay valid for more than 60 seconds: an expiry 30 s from now
        // returns "" without contacting the relay.
        if (prefs.getLong("qiliu_access_expires_at", 0) <= System.currentTimeMillis() + 60_000L) return "";
        try {
            RelayV2Client client = credentialClient;
            // The client is cached per access token and rebuilt when the token changes. Its
            // supplier captures the token it was built with.
            if (client == null || !accessToken.equals(credentialClientAccess)) {
                client = new RelayV2Client(
                    new RelayV2Client.Config(true, relayBaseUrl(), System.getProperty("codex.vendor_url", "https://vendor.example"), false),
                    () -> accessToken, new RelayV2Client.UrlConnectionTransport(), System::currentTimeMillis);
                credentialClient = client;
                credentialClientAccess = accessToken;
            }
            return normalize(client.accountToken());
        } catch (Exception ignored) {
            // Any failure drops the cached client, so the next pass builds a new one.
            credentialClient = null;
            credentialClientAccess = "";
            return "";
        }
    }

    private String normalize(String value) {
        String trimmed = value == null ? "" : value.trim();
        // A stored literal "null", in any letter case, counts as no credential.
        return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
    }

    /**
     * Only mintedAccountCredential uses this cache, and credentialClientAccess records the access
     * token the client was built with.
     */
    private RelayV2Client credentialClient;
    private String credentialClientAccess = "";

    private static final class NodeRefused extends Exception {
        NodeRefused(int code) { super("HTTP " + code); }
    }
    private void notifyTask(String title) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The detailed reminder stays private; the lock screen only shows a generic public version.
        Notification publicVersion = builder(TASK_CHANNEL, "Codex 电脑联动", "打开应用查看任务详情")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build();
        Notification detail = builder(TASK_CHANNEL, title, "打开应用查看任务详情")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .build();
        // The id is the current time masked to a non-negative int, so reminders from different
        // milliseconds post separately instead of replacing one another.
        manager.notify((int)(System.currentTimeMillis() & 0x7fffffff), detail);
    }

    private JSONObject get(String baseUrl, String token, String path) throws Exception {
        if (!NodeTransportPolicy.allowsForCurrentBuild(baseUrl)) {
            throw new IllegalStateException("unsafe node transport");
        }
        // trimSlash keeps a base ending in "/" from producing a double slash before
        // "/api/node-status".
        HttpURLConnection connection = (HttpURLConnection) new URL(trimSlash(baseUrl) + path).openConnection();
        connection.setConnectTimeout(7000); connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json"); applyNodeAuth(connection, token);
        int code = connection.getResponseCode();
        // A refused or failed poll releases its connection before it throws.
        if (code < 200 || code >= 300) connection.disconnect();
        // Report 401/403 as a distinct exception so the caller can back off.
        if (code == 401 || code == 403) throw new NodeRefused(code);
        if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
        // read joins the lines without their breaks before the JSON parse.
        return new JSONObject(read(connection.getInputStream()));
    }

    /**
     * Returns only the status code and never reads the body. A 401 here is an ordinary code, which
     * flushOfflineQueue counts as a failed send.
     */
    private int post(String baseUrl, String token, String path, String body) throws Exception {
        if (!NodeTransportPolicy.allowsForCurrentBuild(baseUrl)) {
            throw new IllegalStateException("unsafe node transport");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(trimSlash(baseUrl) + path).openConnection();
        connection.setRequestMethod("POST"); connection.setConnectTimeout(7000); connection.setReadTimeout(15000);
        connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        applyNodeAuth(connection, token);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = connection.getResponseCode();
        // The error stream is used for 400 and above because getInputStream throws for those
        // codes. It may be null when there is no body.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream != null) stream.close();
        return code;
    }
    private String read(InputStream stream) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) builder.append(line); }
        return builder.toString();
    }
    private String trimSlash(String value) { return value == null ? "" : value.replaceAll("/+$", ""); }
    private String trim(String value, int max) {
        String clean = value == null ? "" : value; return clean.length() > max ? clean.substring(0, max) + "..." : clean;
    }

    /**
     * Every node request carries the bearer token plus the device id and the manufacturer and
     * model. A null token sends "Bearer " with nothing after it.
     */
    private void applyNodeAuth(HttpURLConnection connection, String token) {
        connection.setRequestProperty("Authorization", "Bearer " + (token == null ? "" : token));
        connection.setRequestProperty("X-Codex-Device-Id", deviceId == null ? "" : deviceId);
        connection.setRequestProperty(
            "X-Codex-Device-Name",
            Build.MANUFACTURER + " " + Build.MODEL
        );
    }
}
