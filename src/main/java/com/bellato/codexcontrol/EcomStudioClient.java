/*
 * Wraps the studio's HTTP JSON API. call sends one request and turns any reply outside 2xx into
 * ApiError, and the other static methods build on it. keys lists an account's keys using an access
 * token; models, images and chatCompletion use the process-wide apiKey instead. Group,
 * ImageModelPrice and ApiKey hold parsed reply fields, with defaults for anything absent. Each
 * method blocks on the network until the reply has been read.
 */
package com.bellato.codexcontrol;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client of the studio's image API: keys, groups and models, image generation and chat completions. */
final class EcomStudioClient {
    /** The key the user bound in the studio; every call sends it. */
    static volatile String apiKey = "";

    private EcomStudioClient() {}

    /** The image API's base URL: the codex.studio_url setting, defaulting to the studio's own site. */
    static String baseUrl() {
        // The property is read on every call, so a changed codex.studio_url takes effect on the
        // next request.
        return System.getProperty("codex.studio_url", "https://studio.example");
    }

    /** A key's group with its image prices, as the API lists it and EcomStudioStore keeps it. */
    static final class Group {
        long id;
        String name = "", platform = "", status = "";
        boolean allowImageGeneration, imageRateIndependent;
        double imageRateMultiplier, rateMultiplier, imagePrice1k, imagePrice2k, imagePrice4k;
        List<ImageModelPrice> imageModelPrices = new ArrayList<>();

        /**
         * Missing fields fall back to defaults instead of failing: id -1, empty strings, false
         * flags, multipliers of 1.0 and prices of 0.0. A null object gives a null group, which
         * ApiKey then carries as is.
         */
        static Group from(JSONObject o) {
            if (o == null) return null;
            Group g = new Group();
            g.id = o.optLong("id", -1L);
            g.name = o.optString("name", "");
            g.platform = o.optString("platform", "");
            g.status = o.optString("status", "");
            g.allowImageGeneration = o.optBoolean("allow_image_generation", false);
            g.imageRateIndependent = o.optBoolean("image_rate_independent", false);
            g.imageRateMultiplier = o.optDouble("image_rate_multiplier", 1.0);
            g.rateMultiplier = o.optDouble("rate_multiplier", 1.0);
            g.imagePrice1k = o.optDouble("image_price_1k", 0.0);
            g.imagePrice2k = o.optDouble("image_price_2k", 0.0);
            g.imagePrice4k = o.optDouble("image_price_4k", 0.0);
            JSONArray prices = o.optJSONArray("image_model_prices");
            // A missing image_model_prices array leaves the list empty, and entries that are not
            // objects are skipped.
            for (int i = 0; prices != null && i < prices.length(); i++) {
                JSONObject p = prices.optJSONObject(i);
                if (p == null) continue;
                List<String> models = new ArrayList<>();
                JSONArray names = p.optJSONArray("models");
                for (int j = 0; names != null && j < names.length(); j++) models.add(names.optString(j));
                g.imageModelPrices.add(new ImageModelPrice(models, p.optDouble("per_request_price", 0.0)));
            }
            return g;
        }
    }

    static final class ImageModelPrice {
        final List<String> models;
        final double perRequestPrice;

        ImageModelPrice(List<String> models, double perRequestPrice) {
            this.models = models;
            this.perRequestPrice = perRequestPrice;
        }
    }

    static final class ApiKey {
        final long id;
        final String key, name, status;
        final long groupId;
        final Group group;

        ApiKey(long id, String key, String name, String status, long groupId, Group group) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.status = status;
            this.groupId = groupId;
            this.group = group;
        }
    }

    /** An answer of the API outside 2xx: its status and the message it gave. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One JSON call with "Authorization: Bearer bearer"; a reply outside 2xx throws ApiError. */
    static JSONObject call(String method, String url, String bearer, JSONObject body, int readTimeoutMs) throws Exception {
        // Connecting may take up to 15 s, while the read timeout comes from the caller: 20 s for
        // listings and 300 s for image generation.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(readTimeoutMs);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream in try-with-resources finishes the body before the response code
            // is read.
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, which can be null when
        // there is no body; that gives empty text.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = stream == null ? "" : new String(MainActivity.readAll(stream), StandardCharsets.UTF_8);
        // Only text starting with a brace is parsed, so an empty or HTML body becomes an empty
        // object rather than a parse failure.
        JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (code < 200 || code >= 300) {
            JSONObject error = reply.optJSONObject("error");
            // The message comes from error.message when error is an object, otherwise from a
            // string error field. For example, a 502 with an HTML page throws ApiError(502, "").
            throw new ApiError(code, error != null ? error.optString("message", "") : reply.optString("error", ""));
        }
        return reply;
    }

    /** The account's keys, listed with its access token; owner[0] gets the account's user id. */
    static List<ApiKey> keys(String baseUrl, String accessToken, String[] owner) throws Exception {
        // This call is authorised with the account's access token, not with apiKey.
        JSONObject reply = call("GET", baseUrl + "/api/v1/keys", accessToken, null, 20000);
        // owner is an out-parameter of length at least one; an absent user_id writes an empty
        // string into it.
        owner[0] = reply.optString("user_id", "");
        List<ApiKey> keys = new ArrayList<>();
        JSONArray items = reply.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            // getJSONObject throws if an item is not an object, which fails the whole listing.
            // Absent fields default to id -1, an empty key and name, status active and group id
            // -1.
            JSONObject o = items.getJSONObject(i);
            keys.add(new ApiKey(o.optLong("id", -1L), o.optString("key", ""), o.optString("name", ""),
                    o.optString("status", "active"), o.optLong("group_id", -1L), Group.from(o.optJSONObject("group"))));
        }
        return keys;
    }

    /** The model ids the bound key may use. */
    static List<String> models(String baseUrl) throws Exception {
        // Uses the bound apiKey; with no key bound, the header carries an empty bearer.
        JSONArray data = call("GET", baseUrl + "/v1/models", apiKey, null, 20000).optJSONArray("data");
        List<String> models = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) models.add(data.getJSONObject(i).optString("id", ""));
        return models;
    }

    /** n images of size "WxH" for prompt, drawn by model from the reference images; PNG or JPEG bytes. */
    static List<byte[]> images(String baseUrl, String model, String prompt, String size, int n,
            List<EcomStudioPrompt.RefImage> references) throws Exception {
        // The b64_json format makes the reply carry the image bytes inline instead of something to
        // download.
        JSONObject body = new JSONObject().put("model", model).put("prompt", prompt).put("n", n)
                .put("size", size).put("response_format", "b64_json");
        JSONArray refs = new JSONArray();
        for (EcomStudioPrompt.RefImage ref : references) {
            // Each reference is sent as a base64 data URI whose MIME type comes from
            // EcomStudioVision.mimeOf on its bytes.
            refs.put("data:" + EcomStudioVision.mimeOf(ref.bytes) + ";base64," + Base64.encodeToString(ref.bytes, Base64.NO_WRAP));
        }
        // The image field is added only when there is at least one reference; with none, the
        // request is prompt-only.
        if (refs.length() > 0) body.put("image", refs);
        JSONArray data = call("POST", baseUrl + "/v1/images/generations", apiKey, body, 300000).optJSONArray("data");
        List<byte[]> out = new ArrayList<>();
        // An entry without b64_json decodes to an empty array, so the list has one element per
        // returned entry, and its size can differ from n.
        for (int i = 0; data != null && i < data.length(); i++) out.add(Base64.decode(data.getJSONObject(i).optString("b64_json", ""), Base64.DEFAULT));
        return out;
    }

    /** POSTs an OpenAI-style chat completion with the bound key and returns the first choice's text. */
    static String chatCompletion(String baseUrl, JSONObject payload, int readTimeoutMs) throws Exception {
        JSONObject reply;
        try {
            // Trailing slashes are stripped, so a base URL that ends in a slash does not produce a
            // double slash before /v1.
            reply = call("POST", baseUrl.replaceAll("/+$", "") + "/v1/chat/completions", apiKey, payload, readTimeoutMs);
        } catch (ApiError error) {
            // An API error is rethrown as IllegalStateException carrying the user-facing text from
            // errorText, so callers see a message rather than the status.
            throw new IllegalStateException(EcomStudioPrompt.errorText(error.status, error.getMessage()));
        }
        JSONArray choices = reply.optJSONArray("choices");
        // A missing choices array, a first choice that is not an object, or a missing message all
        // give an empty string instead of an exception.
        JSONObject message = choices == null || choices.optJSONObject(0) == null ? null : choices.optJSONObject(0).optJSONObject("message");
        return message == null ? "" : message.optString("content", "");
    }
}
