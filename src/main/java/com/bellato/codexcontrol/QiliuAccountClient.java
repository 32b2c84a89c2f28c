package com.bellato.codexcontrol;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.json.JSONObject;

/** Client of the account service: sign-in, the account's model catalog and the studio templates. */
final class QiliuAccountClient {
    private QiliuAccountClient() {}

    static String baseUrl() { return System.getProperty("codex.vendor_url", "https://vendor.example").replaceAll("/+$", ""); }

    /** The tokens of one sign-in; expiresAt is in ms. */
    static final class Session {
        final String accessToken, refreshToken;
        final long expiresAt;

        Session(JSONObject data) {
            accessToken = data.optString("access_token", "");
            refreshToken = data.optString("refresh_token", "");
            expiresAt = System.currentTimeMillis() + data.optLong("expires_in", 0) * 1000L;
        }
    }

    static Session signIn(String email, String password) throws Exception {
        return new Session(call("POST", "/api/v1/auth/login", "", new JSONObject().put("email", email).put("password", password)).getJSONObject("data"));
    }

    static Session refresh(String refreshToken) throws Exception {
        return new Session(call("POST", "/api/v1/auth/refresh", "", new JSONObject().put("refresh_token", refreshToken)).getJSONObject("data"));
    }

    /** One catalog group of the account. */
    static final class Group {
        final String id, name;
        final List<Model> models = new ArrayList<>();

        Group(JSONObject o) {
            id = o.optString("id", "");
            name = o.optString("name", id);
            JSONArray list = o.optJSONArray("models");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject model = list.optJSONObject(i);
                if (model != null) models.add(new Model(model));
            }
        }
    }

    /** A model of a group and the reasoning efforts it takes. */
    static final class Model {
        final String id, name;
        final List<String> efforts = new ArrayList<>();

        Model(JSONObject o) {
            id = o.optString("id", "");
            name = o.optString("name", id);
            JSONArray list = o.optJSONArray("reasoning_efforts");
            for (int i = 0; list != null && i < list.length(); i++) efforts.add(list.optString(i));
        }
    }

    static List<Group> groups(String accessToken) throws Exception {
        JSONArray list = call("GET", "/api/v1/catalog/groups", accessToken, null).getJSONObject("data").optJSONArray("groups");
        List<Group> groups = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) groups.add(new Group(list.optJSONObject(i)));
        }
        return groups;
    }

    /** The signed-in account's name, email and balance; unreachable or refused reads as unavailable. */
    static final class Summary implements AccountSummaryRepository {
        private final String accessToken, email;

        Summary(String accessToken, String email) {
            this.accessToken = accessToken;
            this.email = email;
        }

        @Override public AccountSummary current() {
            try {
                JSONObject data = call("GET", "/api/v1/account/me", accessToken, null).getJSONObject("data");
                JSONObject balance = data.optJSONObject("balance");
                if (balance == null) balance = new JSONObject();
                return new AccountSummary(data.optString("display_name", ""), data.optString("email", email),
                        balance.optString("currency", ""), balance.optLong("available_minor", 0L), AccountSummary.SyncState.SYNCED);
            } catch (Exception error) {
                return new Unavailable(email).current();
            }
        }
    }

    /** The studio's template list, {"items": [...]}, fetched with the account's access token. */
    static JSONObject studioTemplates(String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("codex.vendor_url", "https://vendor.example") + "/api/studio/templates").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + (accessToken == null ? "" : accessToken));
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = stream == null ? "" : new String(MainActivity.readAll(stream), StandardCharsets.UTF_8);
        JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (code < 200 || code >= 300) throw new IllegalStateException(reply.optString("error", "HTTP " + code));
        return reply;
    }

    /** One JSON call to the account service; a refusal throws with the service's message. */
    static JSONObject call(String method, String path, String accessToken, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        if (!accessToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = stream == null ? "" : new String(MainActivity.readAll(stream), StandardCharsets.UTF_8);
        JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (code < 200 || code >= 300) {
            JSONObject error = reply.optJSONObject("error");
            throw new IllegalStateException(error == null ? "HTTP " + code : error.optString("message", error.optString("code", "HTTP " + code)));
        }
        return reply;
    }
}
