package com.bellato.codexcontrol;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Client of the account service: sign-in, the account's model catalog and the studio templates. */
final class QiliuAccountClient {
    private QiliuAccountClient() {}

    /** One catalog group of the account. */
    static final class Group {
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
}
