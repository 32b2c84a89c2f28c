/*
 * Wraps the relay's v2 HTTP API for listing, registering and configuring devices, submitting and
 * cancelling tasks, and handing encrypted credential payloads to devices. Most calls check their
 * arguments locally and then go through send, which asks TokenProvider for a user bearer token and
 * turns any non-2xx reply into a RelayV2Exception carrying the server's error code and status.
 * TokenProvider trades the current session bearer at the auth service for an access token and
 * caches it until 30 seconds before it expires. Device registration, approved configuration writes
 * and group-request approvals skip send and call the HttpTransport directly, with a pairing code
 * or a caller-supplied bearer. UrlConnectionTransport turns JSON replies into plain maps and
 * lists, which the parsing code tests with instanceof.
 */
package com.bellato.codexcontrol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Construction fails unless the Config passes normalized() and all three collaborators are
 * non-null, so any existing instance has validated base URLs and a working token source.
 */
final class RelayV2Client {
    /**
     * The only actor name TokenProvider accepts; every authenticated request in this class passes
     * it.
     */
    static final String USER = "user";
    /**
     * Holds the instance returned by normalized(), which is the caller's Config itself, so
     * relayBaseUrl has already been trimmed of trailing slashes and checked.
     */
    private final Config config;
    private final HttpTransport transport;
    private final TokenProvider tokens;

    /**
     * normalized() runs before the null checks, so a disabled or badly addressed Config is
     * reported as RELAY_V2_TEST_DISABLED or RELAY_V2_URL_INVALID even when a collaborator is also
     * null.
     */
    RelayV2Client(Config config, SessionBearerProvider sessions, HttpTransport transport, Clock clock)
            throws RelayV2Exception {
        this.config = config.normalized();
        this.transport = transport;
        if (sessions == null || transport == null || clock == null) {
            throw new RelayV2Exception("RELAY_V2_RUNTIME_UNAVAILABLE");
        }
        // Reading authBaseUrl from the parameter gives the same value as this.config, because
        // normalized() returns the same object.
        tokens = new TokenProvider(config.authBaseUrl, sessions, transport, clock);
    }

    /**
     * Returns one summary for each list entry that is a map with a UUID id, in server order; a
     * relay answering 404 or 405 on this route yields an empty list instead of an error.
     */
    List<DeviceSummary> listDevices() throws RelayV2Exception {
        Response response;
        try {
            response = send(USER, "GET", "/api/v2/devices", Collections.emptyMap());
        } catch (RelayV2Exception error) {
            // Only these two statuses are swallowed; auth failures, other HTTP errors and
            // transport errors still propagate.
            if (error.statusCode == 404 || error.statusCode == 405) return Collections.emptyList();
            throw error;
        }
        // UrlConnectionTransport turns JSON arrays into java.util.List, which is why the check is
        // against List and not JSONArray.
        Object rawDevices = response.body.get("devices");
        if (!(rawDevices instanceof List)) {
            throw new RelayV2Exception("RELAY_V2_DEVICE_LIST_RESPONSE_INVALID", response.statusCode);
        }
        List<DeviceSummary> devices = new ArrayList<>();
        for (Object item : (List<?>) rawDevices) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> raw = (Map<?, ?>) item;
            // Ids that canonicalUuid cannot read come back empty and the entry is skipped
            // silently, so a partly malformed list still yields its readable devices.
            String deviceId = PilotDeviceBinding.canonicalUuid(text(raw.get("id")));
            if (deviceId.isEmpty()) {
                continue;
            }
            Object metadata = raw.get("metadata");
            // base_url is optional metadata; a missing or non-map metadata value gives an empty
            // address, not an error.
            String address = metadata instanceof Map
                    ? text(((Map<?, ?>) metadata).get("base_url"))
                    : "";
            devices.add(new DeviceSummary(
                    deviceId,
                    text(raw.get("name")),
                    text(raw.get("platform")),
                    text(raw.get("status")),
                    address));
        }
        return devices;
    }

    /**
     * Sets the dialable base URL the relay keeps for a device; the URL is checked locally first,
     * and a 404 or 405 reply is ignored so a relay without this route does not break callers.
     */
    void putDeviceAddress(String deviceId, String baseUrl) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        if (!isDialableNodeUrl(text(baseUrl))) {
            throw new RelayV2Exception("RELAY_V2_DEVICE_ADDRESS_INVALID");
        }
        Map<String, Object> body = new HashMap<>();
        body.put("base_url", text(baseUrl));
        try {
            // The id goes into the path trimmed but not canonicalized, so it is sent in the form
            // the caller supplied.
            send(USER, "PUT", "/api/v2/devices/" + deviceId.trim() + "/address", body);
        } catch (RelayV2Exception error) {
            if (error.statusCode != 404 && error.statusCode != 405) throw error;
        }
    }
    /**
     * Exposes the same cached or freshly fetched user token that send attaches to requests.
     */
    String accountToken() throws RelayV2Exception { return tokens.tokenFor(USER); }

    /**
     * The pairing code is fetched with the user token and later spent by registerDevice; only a
     * 201 status with a non-empty code counts as success, so another 2xx status is still rejected.
     */
    String createPairingCode() throws RelayV2Exception {
        Response response = send(USER, "POST", "/api/v2/pairing-codes", Collections.emptyMap());
        String code = text(response.body.get("pairing_code"));
        if (response.statusCode != 201 || code.length() == 0) {
            throw new RelayV2Exception("RELAY_V2_PAIRING_RESPONSE_INVALID", response.statusCode);
        }
        return code;
    }

    /**
     * Reads a device's configuration and checks that the reply is about the same device and
     * follows the v1 configuration contract before returning it.
     */
    DeviceConfiguration readConfiguration(String deviceId) throws RelayV2Exception {
        // The canonical form is used both in the path and in the comparison below, so case or
        // formatting differences between request and reply do not cause a false mismatch.
        String expected = PilotDeviceBinding.canonicalUuid(deviceId);
        if (expected.isEmpty()) throw new RelayV2Exception("RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        Response response = send(
                USER,
                "GET",
                "/api/v2/devices/" + expected + "/configuration",
                Collections.emptyMap());
        // A reply naming another device, or with no readable device_id, is rejected even with a
        // 2xx status.
        String reportedDevice = PilotDeviceBinding.canonicalUuid(text(response.body.get("device_id")));
        if (!expected.equals(reportedDevice)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", response.statusCode);
        }
        String revision = text(response.body.get("revision"));
        String ackRevision = text(response.body.get("ack_revision"));
        String ackStatus = text(response.body.get("ack_status"));
        String ackDetail = text(response.body.get("ack_detail"));
        Object rawConfiguration = response.body.get("configuration");
        if (!(rawConfiguration instanceof Map)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", response.statusCode);
        }
        Map<?, ?> configuration = (Map<?, ?>) rawConfiguration;
        // An empty revision together with an empty configuration map is accepted as an unset
        // configuration and returned with empty selection and ack fields; a revision with no
        // configuration, or the other way round, falls through and fails the checks below.
        if (revision.length() == 0 && configuration.isEmpty()) {
            return new DeviceConfiguration(reportedDevice, "", "", "", "");
        }
        // isPilotConfiguration already checks the selection fields; the following lines take the
        // values out, and the ack fields are passed through without validation.
        if (!isRevision(revision) || !isPilotConfiguration(configuration)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", response.statusCode);
        }
        Object rawSelection = configuration.get("selection");
        if (!(rawSelection instanceof Map)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", response.statusCode);
        }
        Map<?, ?> selection = (Map<?, ?>) rawSelection;
        String groupId = text(selection.get("customer_group_id"));
        String modelId = text(selection.get("catalog_model_id"));
        String effort = text(selection.get("reasoning_effort"));
        if (!isCatalogIdentifier(groupId) || !isCatalogIdentifier(modelId)
                || !isReasoningEffort(effort)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", response.statusCode);
        }
        return new DeviceConfiguration(
                reportedDevice,
                revision,
                groupId,
                modelId,
                effort,
                ackRevision,
                ackStatus,
                ackDetail);
    }

    /**
     * Convenience overload that registers without a base URL.
     */
    void ensureDeviceRegistered(String deviceId, String name, String platform) throws RelayV2Exception {
        ensureDeviceRegistered(deviceId, name, platform, "");
    }

    /**
     * Registers the device only if the relay does not know it yet: a successful configuration read
     * returns at once, and only a 404 with code DEVICE_NOT_FOUND leads to pairing and
     * registration.
     */
    void ensureDeviceRegistered(
            String deviceId,
            String name,
            String platform,
            String baseUrl) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        try {
            readConfiguration(deviceId);
            return;
        } catch (RelayV2Exception readError) {
            // Both the code and the status must match; other errors, including a 404 with another
            // code, propagate unchanged.
            if (!"DEVICE_NOT_FOUND".equals(readError.code) || readError.statusCode != 404) {
                throw readError;
            }
        }
        // Each registration attempt creates a fresh pairing code, so repeated calls for an unknown
        // device create repeated codes.
        String pairingCode = createPairingCode();
        try {
            registerDevice(pairingCode, deviceId, name, platform, baseUrl);
        } catch (RelayV2Exception error) {
            // A 409 DEVICE_ID_EXISTS means a concurrent or earlier registration won; the follow-up
            // read decides whether the device is now usable.
            if (!"DEVICE_ID_EXISTS".equals(error.code) || error.statusCode != 409) throw error;
            try {
                readConfiguration(deviceId);
            } catch (RelayV2Exception verifyError) {
                // Any failure of the verifying read is replaced by one enrollment code, so the
                // original relay error code and status are not kept.
                throw new RelayV2Exception("ENROLLMENT_DEVICE_REGISTRATION_FAILED");
            }
        }
    }

    /**
     * Overload without a base URL; the metadata then carries only the client marker.
     */
    Response registerDevice(String pairingCode, String deviceId, String name, String platform)
            throws RelayV2Exception {
        return registerDevice(pairingCode, deviceId, name, platform, "");
    }

    /**
     * Registers a device by spending a pairing code; the request carries no bearer token, only the
     * pairing code in the body.
     */
    Response registerDevice(String pairingCode, String deviceId, String name, String platform, String baseUrl)
            throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        String code = text(pairingCode);
        String deviceName = text(name);
        // Lowercasing before the check lets "Linux" or "MACOS" pass and sends the lowercase form.
        String platformValue = text(platform).toLowerCase(Locale.ROOT);
        // Limits: pairing code 8 to 128 characters, name 1 to 120 characters after trimming,
        // platform one of five fixed values; any breach fails with one combined code before a
        // request is made.
        if (code.length() < 8 || code.length() > 128
                || deviceName.length() == 0 || deviceName.length() > 120
                || (!"macos".equals(platformValue) && !"windows".equals(platformValue)
                        && !"linux".equals(platformValue) && !"android".equals(platformValue)
                        && !"other".equals(platformValue))) {
            throw new RelayV2Exception("RELAY_V2_DEVICE_REGISTRATION_INVALID");
        }
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("client", "codex-pilot");
        String registeredBaseUrl = text(baseUrl);
        // An absent or undialable base URL is left out of the metadata silently instead of failing
        // registration.
        if (isDialableNodeUrl(registeredBaseUrl)) {
            metadata.put("base_url", registeredBaseUrl);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("pairing_code", code);
        body.put("device_id", deviceId.trim());
        body.put("name", deviceName);
        body.put("platform", platformValue);
        body.put("metadata", metadata);
        // Goes straight to the transport, so no token is fetched and no session bearer is needed
        // for this call.
        Response response = transport.send(
                "POST",
                config.relayBaseUrl + "/api/v2/devices/register",
                Collections.emptyMap(),
                body);
        // The relay's own error code is surfaced through responseError, so callers such as
        // ensureDeviceRegistered can react to DEVICE_ID_EXISTS with status 409.
        if (response.statusCode < 200 || response.statusCode >= 300) throw responseError(response);
        // The reply must echo the trimmed id exactly, compared as text and not in canonical form,
        // and report status "active"; otherwise registration counts as failed even on 2xx.
        if (!deviceId.trim().equals(text(response.body.get("id")))
                || !"active".equals(text(response.body.get("status")))) {
            throw new RelayV2Exception(
                    "RELAY_V2_DEVICE_REGISTRATION_RESPONSE_INVALID",
                    response.statusCode);
        }
        return response;
    }

    /**
     * Accepts only a node base URL: HTTP(S) with a host, no userinfo,
     * no spaces or line breaks, and 10 to 200 characters long.
     */
    private static boolean isDialableNodeUrl(String value) {
        if (value.length() < 10 || value.length() > 200 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0 || value.indexOf(' ') >= 0) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed syntax, caught below and
            // treated as not dialable.
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null
                    ? ""
                    : uri.getScheme().toLowerCase(Locale.ROOT);
            return ("http".equals(scheme) || "https".equals(scheme))
                    && uri.getHost() != null
                    && uri.getHost().length() > 0
                    && uri.getUserInfo() == null;
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Queues a task for a device; the trimmed idempotency key travels as a header, and the payload
     * is copied into the body.
     */
    Response submitTask(
            String deviceId,
            String kind,
            Map<String, Object> payload,
            String idempotencyKey) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        // The key must be 8 to 200 characters after trimming; a null key gives the same error as a
        // bad length.
        if (idempotencyKey == null || idempotencyKey.trim().length() < 8
                || idempotencyKey.trim().length() > 200) {
            throw new RelayV2Exception("RELAY_V2_IDEMPOTENCY_KEY_INVALID");
        }
        Map<String, Object> body = new HashMap<>();
        body.put("target_device_id", deviceId.trim());
        body.put("kind", text(kind));
        // A null payload becomes an empty JSON object instead of being left out of the body.
        body.put("payload", payload == null ? Collections.emptyMap() : new HashMap<>(payload));
        // The header goes through send's extraHeaders, so it is added after the Authorization
        // header on the same request.
        return send(USER, "POST", "/api/v2/tasks", body, Collections.singletonMap(
                "Idempotency-Key", idempotencyKey.trim()));
    }

    /**
     * The reason is trimmed and sent even when empty; the task id must read as a UUID.
     */
    Response cancelTask(String taskId, String reason) throws RelayV2Exception {
        requireUuid(taskId, "RELAY_V2_TASK_ID_REQUIRED");
        return send(
                USER,
                "POST",
                "/api/v2/tasks/" + taskId.trim() + "/cancel",
                Collections.singletonMap("reason", text(reason)));
    }

    /**
     * Sends an empty JSON body; UrlConnectionTransport writes one for POST even when the map is
     * empty.
     */
    Response revokeDevice(String deviceId) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        return send(USER, "POST", "/api/v2/devices/" + deviceId.trim() + "/revoke", Collections.emptyMap());
    }

    /**
     * Writes a complete configuration snapshot using an explicit user authorization.
     * Invalid input is rejected before any request is sent.
     */
    Response writeApprovedConfiguration(
            String deviceId,
            String expectedRevision,
            Map<String, Object> configuration,
            String explicitUserAuthorization) throws RelayV2Exception {
        // Checks run in order: device id, expected revision, configuration shape, then
        // authorization shape, so the first failing check decides the error code.
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        if (!isRevision(text(expectedRevision))) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_REVISION_REQUIRED");
        }
        if (!isPilotConfiguration(configuration)) {
            throw new RelayV2Exception("RELAY_V2_CONFIGURATION_INVALID");
        }
        String authorization = text(explicitUserAuthorization);
        // Only the compact JWT shape is checked here; the user token from TokenProvider is not
        // used for this request.
        if (!isCompactJwt(authorization)) {
            throw new RelayV2Exception("QILIU_CONFIGURATION_AUTHORIZATION_INVALID");
        }
        Map<String, Object> body = new HashMap<>();
        body.put("revision", text(expectedRevision));
        body.put(
                "configuration",
                configuration == null ? Collections.emptyMap() : new HashMap<>(configuration));
        // The caller's bearer replaces the cached user token, so this write runs under the
        // authorization the caller supplied.
        Response response = transport.send(
                "PUT",
                config.relayBaseUrl + "/api/v2/devices/" + deviceId.trim() + "/configuration",
                Collections.singletonMap("Authorization", "Bearer " + authorization),
                body);
        if (response.statusCode < 200 || response.statusCode >= 300) {
            throw responseError(response);
        }
        return response;
    }

    /**
     * Returns the raw reply; the body is not interpreted here.
     */
    Response listConfigurationGroupRequests(String deviceId) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        return send(
                USER,
                "GET",
                "/api/v2/devices/" + deviceId.trim() + "/configuration/group-requests",
                Collections.emptyMap());
    }

    /**
     * Like writeApprovedConfiguration, approval is sent under the caller-supplied bearer and not
     * the cached user token.
     */
    Response approveConfigurationGroupRequest(
            String deviceId,
            String requestId,
            String explicitUserAuthorization) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        requireUuid(requestId, "RELAY_V2_GROUP_REQUEST_ID_INVALID");
        String authorization = text(explicitUserAuthorization);
        if (!isCompactJwt(authorization)) {
            throw new RelayV2Exception("QILIU_CONFIGURATION_AUTHORIZATION_INVALID");
        }
        // Sends an empty JSON body, since the transport writes one for POST.
        Response response = transport.send(
                "POST",
                config.relayBaseUrl + "/api/v2/devices/" + deviceId.trim()
                        + "/configuration/group-requests/" + requestId.trim() + "/approve",
                Collections.singletonMap("Authorization", "Bearer " + authorization),
                Collections.emptyMap());
        if (response.statusCode < 200 || response.statusCode >= 300) {
            throw responseError(response);
        }
        return response;
    }

    /**
     * Unlike approval, rejection uses the ordinary cached user token through send.
     */
    Response rejectConfigurationGroupRequest(
            String deviceId,
            String requestId,
            String detail) throws RelayV2Exception {
        requireUuid(deviceId, "RELAY_V2_TARGET_DEVICE_ID_REQUIRED");
        requireUuid(requestId, "RELAY_V2_GROUP_REQUEST_ID_INVALID");
        Map<String, Object> body = new HashMap<>();
        String safeDetail = text(detail);
        // The detail is trimmed and cut to 160 characters; for example a 200-character detail
        // keeps its first 160.
        body.put("detail", safeDetail.substring(0, Math.min(160, safeDetail.length())));
        return send(
                USER,
                "POST",
                "/api/v2/devices/" + deviceId.trim()
                        + "/configuration/group-requests/" + requestId.trim() + "/reject",
                body);
    }

    /** Validates the handshake input and forwards only the known handshake fields. */
    Response createDeviceDelivery(Map<String, Object> input) throws RelayV2Exception {
        // A null input map and a missing key, challenge or origin share one error code; only the
        // device id, TTL and optional delivery id get their own codes.
        if (input == null) throw new RelayV2Exception("ENROLLMENT_REQUEST_INVALID");
        requireUuid(text(input.get("device_id")), "ENROLLMENT_DEVICE_ID_INVALID");
        String publicKey = text(input.get("computer_ephemeral_public_key"));
        String challenge = text(input.get("challenge"));
        String origin = text(input.get("origin"));
        // Values are trimmed only for these checks; the body below forwards the original values
        // from input.
        if (publicKey.length() == 0 || challenge.length() == 0 || origin.length() == 0) {
            throw new RelayV2Exception("ENROLLMENT_REQUEST_INVALID");
        }
        try {
            // expires_in_seconds must parse as an int from 1 to 300; "300" passes, "301" and "abc"
            // fail with ENROLLMENT_TTL_INVALID, since the range failure is a RelayV2Exception and
            // is not caught by the NumberFormatException handler.
            int expires = Integer.parseInt(text(input.get("expires_in_seconds")));
            if (expires < 1 || expires > 300) {
                throw new RelayV2Exception("ENROLLMENT_TTL_INVALID");
            }
        } catch (NumberFormatException malformed) {
            throw new RelayV2Exception("ENROLLMENT_TTL_INVALID");
        }
        String deliveryId = text(input.get("delivery_id"));
        // delivery_id is optional; when present it must be a UUID, and when absent the key is not
        // forwarded.
        if (deliveryId.length() > 0) {
            requireUuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
        }
        Map<String, Object> body = new HashMap<>();
        // Only these six keys are copied, so other keys in input never reach the relay.
        for (String field : new String[] {
                "delivery_id", "device_id", "computer_ephemeral_public_key",
                "challenge", "origin", "expires_in_seconds"}) {
            if (input.containsKey(field)) body.put(field, input.get(field));
        }
        return send(USER, "POST", "/api/v2/device-deliveries", body);
    }

    /**
     * Builds the request body from the encrypted payload and capability before any request, so a
     * payload error is reported without fetching a token.
     */
    Response uploadDeviceDelivery(
            String deliveryId,
            DeviceCredentialDelivery.EncryptedPayload encrypted,
            String capability) throws RelayV2Exception {
        requireUuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
        if (encrypted == null) throw new RelayV2Exception("ENROLLMENT_PAYLOAD_INVALID");
        try {
            return send(
                    USER,
                    "PUT",
                    "/api/v2/device-deliveries/" + deliveryId.trim() + "/payload",
                    encrypted.requestBody(capability));
        } catch (DeviceCredentialDelivery.DeliveryException error) {
            throw new RelayV2Exception(error.code);
        }
    }

    /**
     * Returns the raw status reply for the delivery.
     */
    Response deviceDeliveryStatus(String deliveryId) throws RelayV2Exception {
        requireUuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
        return send(USER, "GET", "/api/v2/device-deliveries/" + deliveryId.trim(), Collections.emptyMap());
    }

    /**
     * DELETE with an empty map sends no request body, since the transport writes bodies for other
     * methods only when the map is non-empty.
     */
    Response cancelDeviceDelivery(String deliveryId) throws RelayV2Exception {
        requireUuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
        return send(USER, "DELETE", "/api/v2/device-deliveries/" + deliveryId.trim(), Collections.emptyMap());
    }

    /**
     * Shorthand for requests that need no headers besides Authorization.
     */
    private Response send(String actor, String method, String path, Map<String, Object> body)
            throws RelayV2Exception {
        return send(actor, method, path, body, Collections.emptyMap());
    }

    /**
     * Common path for token-authenticated calls: fetch the token, send to relayBaseUrl plus path,
     * and throw on any status outside 200 to 299.
     */
    private Response send(
            String actor,
            String method,
            String path,
            Map<String, Object> body,
            Map<String, String> extraHeaders) throws RelayV2Exception {
        Map<String, String> headers = new HashMap<>();
        // The token is fetched before the request on every call; a cache hit avoids a network
        // round trip to the auth service.
        headers.put("Authorization", "Bearer " + tokens.tokenFor(actor));
        // Extra headers are added after the bearer, so an extra header with the same name would
        // replace it.
        headers.putAll(extraHeaders);
        Response response = transport.send(
                method,
                config.relayBaseUrl + path,
                headers,
                body);
        // A 3xx reply counts as a failure too, so a redirect surfaces as an exception rather than
        // a result.
        if (response.statusCode < 200 || response.statusCode >= 300) throw responseError(response);
        return response;
    }

    /**
     * Uses the server's error.code when it is a non-blank string; otherwise falls back to
     * RELAY_V2_REQUEST_REJECTED, keeping the status in both cases.
     */
    private static RelayV2Exception responseError(Response response) {
        Object errorObject = response.body.get("error");
        if (errorObject instanceof Map) {
            Object code = ((Map<?, ?>) errorObject).get("code");
            if (code instanceof String && !((String) code).trim().isEmpty()) {
                return new RelayV2Exception((String) code, response.statusCode);
            }
        }
        return new RelayV2Exception("RELAY_V2_REQUEST_REJECTED", response.statusCode);
    }

    /**
     * Uses the same canonicalUuid test as the parsing code; the status of the thrown exception is
     * 0, which callers can tell apart from HTTP statuses.
     */
    private static void requireUuid(String value, String code) throws RelayV2Exception {
        if (PilotDeviceBinding.canonicalUuid(value).isEmpty()) {
            throw new RelayV2Exception(code);
        }
    }

    /**
     * JSON null arrives from UrlConnectionTransport as JSONObject.NULL, not Java null, so both map
     * to ""; numbers and booleans become their string form, e.g. 300 becomes "300".
     */
    private static String text(Object value) {
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
    }

    /** Checks the size and three-part shape of a compact JWT. */
    private static boolean isCompactJwt(String value) {
        // Bounds are 64 to 8192 characters; the dot checks then require exactly two dots, each
        // part non-empty, e.g. "x.y.z" has the right shape but is still too short.
        if (value.length() < 64 || value.length() > 8192) {
            return false;
        }
        int first = value.indexOf('.');
        int second = first < 0 ? -1 : value.indexOf('.', first + 1);
        return first > 0 && second > first + 1 && second < value.length() - 1
                && second == value.lastIndexOf('.')
                && value.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Allows 1 to 120 characters from letters, digits and . _ : @ / -, so an empty id fails.
     */
    private static boolean isCatalogIdentifier(String value) {
        return value != null && value.matches("[A-Za-z0-9._:@/-]{1,120}");
    }

    /**
     * An empty value is valid, which covers a selection without reasoning_effort because
     * text(null) is "".
     */
    private static boolean isReasoningEffort(String value) {
        return value.length() == 0
                || "minimal".equals(value)
                || "low".equals(value)
                || "medium".equals(value)
                || "high".equals(value);
    }

    /**
     * Allows 1 to 128 characters from letters, digits and . _ : -; an empty revision fails, which
     * is why readConfiguration checks for the unset case first.
     */
    private static boolean isRevision(String value) {
        return value != null && value.matches("[A-Za-z0-9._:-]{1,128}");
    }

    /** Requires exactly the v1 contract fields and a selection of group, model and optional effort. */
    private static boolean isPilotConfiguration(Map<?, ?> configuration) {
        // With exactly three keys and contract_version, apply_after_current_task and selection all
        // required, no other top-level key can be present; the flag must be a Boolean true, so the
        // string "true" fails.
        if (configuration == null
                || configuration.size() != 3
                || !"pilot-device-configuration.v1".equals(text(configuration.get("contract_version")))
                || !Boolean.TRUE.equals(configuration.get("apply_after_current_task"))) {
            return false;
        }
        Object rawSelection = configuration.get("selection");
        if (!(rawSelection instanceof Map)) return false;
        Map<?, ?> selection = (Map<?, ?>) rawSelection;
        // The selection holds two or three keys, both ids being required, and the loop below
        // rejects any key outside the three allowed names.
        if (selection.size() < 2 || selection.size() > 3
                || !selection.containsKey("customer_group_id")
                || !selection.containsKey("catalog_model_id")) {
            return false;
        }
        for (Object key : selection.keySet()) {
            if (!"customer_group_id".equals(key)
                    && !"catalog_model_id".equals(key)
                    && !"reasoning_effort".equals(key)) {
                return false;
            }
        }
        return isCatalogIdentifier(text(selection.get("customer_group_id")))
                && isCatalogIdentifier(text(selection.get("catalog_model_id")))
                && isReasoningEffort(text(selection.get("reasoning_effort")));
    }

    /**
     * Holds the relay and auth base URLs with trailing slashes removed; nothing is checked until
     * normalized() is called.
     */
    static final class Config {
        final boolean testEnabled;
        final String relayBaseUrl;
        final String authBaseUrl;
        final boolean allowInsecureLocalTest;

        Config(
                boolean testEnabled,
                String relayBaseUrl,
                String authBaseUrl,
                boolean allowInsecureLocalTest) {
            this.testEnabled = testEnabled;
            this.relayBaseUrl = trimUrl(relayBaseUrl);
            this.authBaseUrl = trimUrl(authBaseUrl);
            this.allowInsecureLocalTest = allowInsecureLocalTest;
        }

        /**
         * Throws when the feature flag is off or either URL fails validateUrl; otherwise returns
         * this same object unchanged.
         */
        Config normalized() throws RelayV2Exception {
            if (!testEnabled) throw new RelayV2Exception("RELAY_V2_TEST_DISABLED");
            validateUrl(relayBaseUrl, allowInsecureLocalTest);
            validateUrl(authBaseUrl, allowInsecureLocalTest);
            return this;
        }

        private static void validateUrl(String value, boolean allowLocalHttp)
                throws RelayV2Exception {
            try {
                URI uri = URI.create(value);
                boolean loopback = "localhost".equalsIgnoreCase(uri.getHost())
                        || "127.0.0.1".equals(uri.getHost())
                        || "::1".equals(uri.getHost());
                boolean local = uri.getHost() != null && (
                        "https".equalsIgnoreCase(uri.getScheme())
                                || (allowLocalHttp && loopback && "http".equalsIgnoreCase(uri.getScheme())));
                if (!local) throw new RelayV2Exception("RELAY_V2_URL_INVALID");
            } catch (IllegalArgumentException error) {
                throw new RelayV2Exception("RELAY_V2_URL_INVALID");
            }
        }

        /**
         * Strips every trailing slash so paths beginning with "/" can be appended; a value ending
         * in "//" loses both, and null becomes "".
         */
        private static String trimUrl(String value) {
            String result = value == null ? "" : value.trim();
            while (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
    }

    interface SessionBearerProvider { String currentSessionBearer(); }
    interface Clock { long nowMillis(); }

    /**
     * Performs one request; implementations return the status with a parsed body and signal
     * transport failure through RelayV2Exception, as UrlConnectionTransport does.
     */
    interface HttpTransport {
        Response send(String method, String url, Map<String, String> headers, Map<String, Object> body)
                throws RelayV2Exception;
    }

    /**
     * A null body is replaced by an empty map, so callers can call get without a null check.
     */
    static final class Response {
        final int statusCode;
        final Map<String, Object> body;

        Response(int statusCode, Map<String, Object> body) {
            this.statusCode = statusCode;
            this.body = body == null ? Collections.emptyMap() : body;
        }
    }

    /**
     * code is either a local constant or the relay's error code; statusCode is the HTTP status, or
     * 0 when the failure happened before or outside an HTTP reply.
     */
    static final class RelayV2Exception extends Exception {
        final String code;
        final int statusCode;

        RelayV2Exception(String code) { this(code, 0); }

        RelayV2Exception(String code, int statusCode) {
            super(code);
            this.code = code;
            this.statusCode = statusCode;
        }
    }

    static final class DeviceSummary {
        final String deviceId;
        final String name;
        final String platform;
        final String status;
        final String baseUrl;

        DeviceSummary(String deviceId, String name, String platform, String status, String baseUrl) {
            this.deviceId = deviceId;
            this.name = name;
            this.platform = platform;
            this.status = status;
            this.baseUrl = baseUrl;
        }
    }

    static final class DeviceConfiguration {
        final String deviceId;
        final String revision;
        final String customerGroupId;
        final String catalogModelId;
        final String reasoningEffort;
        final String ackRevision;
        final String ackStatus;
        final String ackDetail;

        DeviceConfiguration(
                String deviceId,
                String revision,
                String customerGroupId,
                String catalogModelId,
                String reasoningEffort) {
            this(
                    deviceId,
                    revision,
                    customerGroupId,
                    catalogModelId,
                    reasoningEffort,
                    "",
                    "",
                    "");
        }

        DeviceConfiguration(
                String deviceId,
                String revision,
                String customerGroupId,
                String catalogModelId,
                String reasoningEffort,
                String ackRevision,
                String ackStatus,
                String ackDetail) {
            this.deviceId = deviceId;
            this.revision = revision;
            this.customerGroupId = customerGroupId;
            this.catalogModelId = catalogModelId;
            this.reasoningEffort = reasoningEffort;
            this.ackRevision = ackRevision;
            this.ackStatus = ackStatus;
            this.ackDetail = ackDetail;
        }
    }

    /**
     * Caches a single user token; tokenFor is synchronized, so concurrent callers wait instead of
     * fetching tokens in parallel.
     */
    private static final class TokenProvider {
        private final String authBaseUrl;
        private final SessionBearerProvider sessions;
        private final HttpTransport transport;
        private final Clock clock;
        private final Map<String, CachedToken> cache = new HashMap<>();

        TokenProvider(String authBaseUrl, SessionBearerProvider sessions, HttpTransport transport, Clock clock) {
            this.authBaseUrl = authBaseUrl;
            this.sessions = sessions;
            this.transport = transport;
            this.clock = clock;
        }

        /**
         * Refuses any actor other than USER, returns the cached token while the clock is before
         * its cutoff, and otherwise trades the session bearer for a new token.
         */
        synchronized String tokenFor(String actor) throws RelayV2Exception {
            if (!USER.equals(actor)) {
                throw new RelayV2Exception("RELAY_V2_USER_ACTOR_REQUIRED");
            }
            CachedToken cached = cache.get(USER);
            if (cached != null && cached.usableUntilMillis > clock.nowMillis()) return cached.value;
            // The session bearer is read only on a cache miss; an empty or null one fails before
            // any request.
            String sessionBearer = text(sessions.currentSessionBearer());
            if (sessionBearer.length() == 0) {
                throw new RelayV2Exception("QILIU_AUTH_SESSION_UNAVAILABLE");
            }
            Map<String, String> tokenHeaders = Collections.singletonMap(
                    "Authorization",
                    "Bearer " + sessionBearer);
            Response response = transport.send(
                    "POST",
                    authBaseUrl + "/api/v1/auth/pilot/tokens/user",
                    tokenHeaders,
                    Collections.emptyMap());
            if (response.statusCode < 200 || response.statusCode >= 300) {
                throw responseError(response);
            }
            // The token fields must sit under a "data" object; a missing or non-object data value
            // is an invalid response.
            Object rawData = response.body.get("data");
            if (!(rawData instanceof Map)) {
                throw new RelayV2Exception("QILIU_AUTH_RESPONSE_INVALID", response.statusCode);
            }
            Map<?, ?> data = (Map<?, ?>) rawData;
            String token = text(data.get("access_token"));
            String type = text(data.get("token_type")).toLowerCase(Locale.ROOT);
            long expiresIn = 0L;
            try {
                // A missing or non-numeric expires_in parses as 0 and then fails the check below.
                expiresIn = Long.parseLong(text(data.get("expires_in")));
            } catch (NumberFormatException malformed) {
                expiresIn = 0L;
            }
            // The token must be non-empty, of type bearer in any case, and valid for a positive
            // number of seconds.
            if (token.length() == 0 || !"bearer".equals(type) || expiresIn <= 0L) {
                throw new RelayV2Exception("QILIU_AUTH_RESPONSE_INVALID", response.statusCode);
            }
            // Cached tokens expire 30 seconds before the server-side expiry.
            long usableMillis = expiresIn * 1000L > 30000L
                    ? expiresIn * 1000L - 30000L
                    : 0L;
            // With expires_in 3600 the token is cached for 3570000 ms; with expires_in 30 the
            // margin leaves 0, so the token is returned but not cached and the next call fetches
            // again.
            if (usableMillis > 0L) {
                cache.put(USER, new CachedToken(token, clock.nowMillis() + usableMillis));
            }
            return token;
        }
    }

    private static final class CachedToken {
        final String value;
        final long usableUntilMillis;

        CachedToken(String value, long usableUntilMillis) {
            this.value = value;
            this.usableUntilMillis = usableUntilMillis;
        }
    }

    /**
     * Sends each request over a fresh HttpURLConnection with 10-second connect and read timeouts,
     * always asking for JSON.
     */
    static final class UrlConnectionTransport implements HttpTransport {
        @Override
        public Response send(String method, String url, Map<String, String> headers, Map<String, Object> body)
                throws RelayV2Exception {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // POST, PUT and PATCH always get a JSON body, "{}" for an empty map; other methods
                // except GET and HEAD get one only when the map is non-empty.
                boolean hasRequestBody = "POST".equalsIgnoreCase(method)
                        || "PUT".equalsIgnoreCase(method)
                        || "PATCH".equalsIgnoreCase(method);
                if (body != null && !"GET".equalsIgnoreCase(method)
                        && !"HEAD".equalsIgnoreCase(method)
                        && (hasRequestBody || !body.isEmpty())) {
                    JSONObject json = new JSONObject(body);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Statuses from 400 up are read from the error stream so the relay's error JSON
                // reaches responseError.
                String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                return new Response(code, jsonObject(text));
            } catch (RelayV2Exception error) {
                // Rethrown as is so the broad handler below does not replace its code.
                throw error;
            } catch (Exception error) {
                // Connection failures, timeouts and unparseable replies all become
                // RELAY_V2_UNAVAILABLE with status 0.
                throw new RelayV2Exception("RELAY_V2_UNAVAILABLE");
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Joins lines without separators, which leaves JSON content intact; a null stream gives
         * "".
         */
        private static String read(InputStream stream) throws Exception {
            if (stream == null) return "";
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            return builder.toString();
        }

        /**
         * A blank body becomes an empty map; a body that is not a JSON object makes the
         * constructor throw, which send reports as RELAY_V2_UNAVAILABLE.
         */
        private static Map<String, Object> jsonObject(String value) throws Exception {
            if (value == null || value.trim().isEmpty()) return Collections.emptyMap();
            return toMap(new JSONObject(value));
        }

        private static Map<String, Object> toMap(JSONObject object) throws Exception {
            Map<String, Object> output = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                output.put(key, toPlainValue(object.get(key)));
            }
            return output;
        }

        /**
         * Nested objects become maps and arrays become lists, recursively, while JSONObject.NULL
         * and scalar values pass through unchanged.
         */
        private static Object toPlainValue(Object value) throws Exception {
            if (value instanceof JSONObject) return toMap((JSONObject) value);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> output = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); index++) {
                    output.add(toPlainValue(array.get(index)));
                }
                return output;
            }
            return value;
        }
    }
}
