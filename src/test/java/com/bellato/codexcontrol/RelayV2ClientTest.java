/*
 * Tests RelayV2Client's token caching, device listing, registration, configuration and task checks
 * without a network. client() builds the client from a fixed Config, a session supplier reading
 * the session field, a transport lambda and a clock reading the now field, so tests can change the
 * session and the time between calls. The transport records each request in sent and strips scheme
 * and host to form a key such as "GET /api/v2/devices". It replies from answers: each queued reply
 * is used once except the last, which repeats, and a key with no replies gets 404 NOT_ANSWERED.
 * fails runs an action and requires a RelayV2Exception carrying the given code.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayV2ClientTest {
    /**
     * DEVICE is a lower-case UUID. JWT only has the three dot-separated parts of a compact JWT,
     * which the configuration write requires where the short account token is refused.
     */
    static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e", JWT = "eyJhbGciOiJIUzI1NiJ9." + "e".repeat(60) + ".c2lnbmF0dXJl";
    /**
     * Key of the device configuration read, in the transport's "METHOD path" form.
     */
    static final String CONFIGURATION = "GET /api/v2/devices/" + DEVICE + "/configuration";
    /** Each request as "METHOD path Authorization", in order. */
    final List<String> sent = new ArrayList<>();
    /**
     * Reply queues by request key, filled by answer.
     */
    final Map<String, Deque<RelayV2Client.Response>> answers = new HashMap<>();
    /**
     * Milliseconds given to the client as the current time. Tests advance it to cross token
     * expiry.
     */
    long now = 1_000_000;
    /**
     * A blank value makes accountToken fail before any request is sent.
     */
    String session = "session-token";

    RelayV2Client client() throws Exception {
        // The relay URL ends in a double slash, yet the recorded keys start with a single /api, so
        // the client joins paths without doubling slashes.
        return new RelayV2Client(new RelayV2Client.Config(true, "https://relay.test//", "https://auth.test", false), () -> session,
                (method, url, headers, body) -> {
                    String key = method + " " + url.replaceFirst("https://[^/]+", "");
                    sent.add(key + " " + headers.get("Authorization"));
                    Deque<RelayV2Client.Response> queue = answers.get(key);
                    if (queue == null) return new RelayV2Client.Response(404, Map.of("error", Map.of("code", "NOT_ANSWERED")));
                    // With more than one reply left, poll consumes one. With one left, peek keeps
                    // it for every later request.
                    return queue.size() > 1 ? queue.poll() : queue.peek();
                }, () -> now);
    }

    /** Answers key with these replies in turn, the last one from then on. */
    void answer(String key, int status, Map<String, Object> body) {
        answers.computeIfAbsent(key, k -> new ArrayDeque<>()).add(new RelayV2Client.Response(status, body));
    }

    /**
     * expiresIn is an Object so a test can pass a non-number.
     */
    void token(Object expiresIn) {
        answer("POST /api/v1/auth/pilot/tokens/user", 200, Map.of("data", Map.of("access_token", "pilot", "token_type", "BEARER", "expires_in", expiresIn)));
    }

    static void fails(String code, Action action) {
        // Any other exception becomes an AssertionError, so an unexpected failure is not taken for
        // the coded one.
        try { action.run(); fail("expected " + code); } catch (RelayV2Client.RelayV2Exception error) { assertEquals(code, error.code); } catch (Exception other) { throw new AssertionError(other); }
    }

    interface Action { void run() throws Exception; }

    /**
     * Each call to the auth endpoint is one fetch of a new account token.
     */
    long tokenRequests() { return sent.stream().filter(s -> s.startsWith("POST /api/v1/auth")).count(); }

    @Test public void accountTokenIsCachedUntilThirtySecondsBeforeItsExpiry() throws Exception {
        token(3600);
        RelayV2Client client = client();
        client.listDevices();
        // With expires_in 3600 s, the token is reused until 30 s before expiry. 3 569 999 ms is 1
        // ms short of 3 570 000, so the cached token still serves.
        now += 3_569_999;
        client.listDevices();
        assertEquals(1, tokenRequests());
        // The token request carries the session token as bearer, and device calls then use the
        // returned pilot token.
        assertEquals("POST /api/v1/auth/pilot/tokens/user Bearer session-token", sent.get(0));
        assertEquals("GET /api/v2/devices Bearer pilot", sent.get(1));
        // One more millisecond reaches the 30-second margin and forces a second fetch.
        now += 1;
        client.listDevices();
        assertEquals(2, tokenRequests());

        answers.clear();
        // A 30-second lifetime is already inside the margin, so nothing is cached: two calls on a
        // new client make two more fetches, 4 in all.
        token(30);
        client = client();
        client.accountToken();
        client.accountToken();
        assertEquals(4, tokenRequests());
    }

    @Test public void accountTokenFailures() throws Exception {
        // A whitespace-only session counts as missing.
        session = " ";
        fails("QILIU_AUTH_SESSION_UNAVAILABLE", () -> client().accountToken());
        assertTrue(sent.isEmpty());
        session = "session-token";
        // A non-numeric expires_in makes the token reply invalid.
        token("soon");
        fails("QILIU_AUTH_RESPONSE_INVALID", () -> client().accountToken());
        answers.clear();
        answer("POST /api/v1/auth/pilot/tokens/user", 401, Map.of("error", Map.of("code", "SESSION_EXPIRED")));
        // The server's error code comes through unchanged together with its HTTP status.
        try { client().accountToken(); fail(); } catch (RelayV2Client.RelayV2Exception error) { assertEquals("SESSION_EXPIRED", error.code); assertEquals(401, error.statusCode); }
    }

    @Test public void deviceListSkipsBadEntriesAndReadsAMissingListAsEmpty() throws Exception {
        token(3600);
        // Here the transport answers 404 with no devices field, and the client returns an empty
        // list instead of failing.
        assertTrue(client().listDevices().isEmpty());
        // Of the four entries, the plain string and the non-UUID id are skipped. The upper-case id
        // comes back lower-cased, and baseUrl is read from metadata, or is empty when there is
        // none.
        answer("GET /api/v2/devices", 200, Map.of("devices", List.of("x", Map.of("id", "not-a-uuid"),
                Map.of("id", DEVICE.toUpperCase(), "name", "Mac", "metadata", Map.of("base_url", "https://10.0.0.2:8443")),
                Map.of("id", "7c9e6679-7425-40de-944b-e07fc1f90ae7", "name", "PC"))));
        List<RelayV2Client.DeviceSummary> devices = client().listDevices();
        assertEquals(2, devices.size());
        assertEquals(DEVICE, devices.get(0).deviceId);
        assertEquals("https://10.0.0.2:8443", devices.get(0).baseUrl);
        assertEquals("", devices.get(1).baseUrl);
        answers.get("GET /api/v2/devices").clear();
        answer("GET /api/v2/devices", 500, Map.of());
        // Clearing the deque makes 500 the only reply, and that status is raised as a rejected
        // request.
        fails("RELAY_V2_REQUEST_REJECTED", () -> client().listDevices());
    }

    @Test public void registrationPairsOnlyAnUnknownDevice() throws Exception {
        token(3600);
        // The first configuration read answers DEVICE_NOT_FOUND, which leads to a pairing code and
        // then registration. The 200 queued after it is what every later read sees.
        answer(CONFIGURATION, 404, Map.of("error", Map.of("code", "DEVICE_NOT_FOUND")));
        answer(CONFIGURATION, 200, Map.of("device_id", DEVICE, "revision", "", "configuration", Map.of()));
        answer("POST /api/v2/pairing-codes", 201, Map.of("pairing_code", "ABCDEFGH12"));
        answer("POST /api/v2/devices/register", 201, Map.of("id", DEVICE, "status", "active"));
        client().ensureDeviceRegistered(DEVICE, "Mac", "MacOS", "https://10.0.0.2:8443");
        // The null in the key shows registration is sent without an Authorization header. The
        // mixed-case platform MacOS is accepted.
        assertTrue(sent.contains("POST /api/v2/devices/register null"));
        client().ensureDeviceRegistered(DEVICE, "Mac", "macos");
        // The second call finds the device through the repeating 200 reply, so only one pairing
        // code is ever requested.
        assertEquals(1, sent.stream().filter(s -> s.startsWith("POST /api/v2/pairing-codes")).count());

        sent.clear();
        answers.remove(CONFIGURATION);
        answer(CONFIGURATION, 503, Map.of());
        // A 503 on the read is a failure, not a sign of an unknown device, so no pairing request
        // is sent.
        fails("RELAY_V2_REQUEST_REJECTED", () -> client().ensureDeviceRegistered(DEVICE, "Mac", "macos"));
        assertTrue(sent.stream().noneMatch(s -> s.contains("pairing")));

        answers.remove(CONFIGURATION);
        answer(CONFIGURATION, 404, Map.of("error", Map.of("code", "DEVICE_NOT_FOUND")));
        answers.remove("POST /api/v2/devices/register");
        answer("POST /api/v2/devices/register", 409, Map.of("error", Map.of("code", "DEVICE_ID_EXISTS")));
        // A 409 from registration surfaces as the enrollment registration failure code.
        fails("ENROLLMENT_DEVICE_REGISTRATION_FAILED", () -> client().ensureDeviceRegistered(DEVICE, "Mac", "macos"));
        // An unknown platform name fails with the registration-invalid code.
        fails("RELAY_V2_DEVICE_REGISTRATION_INVALID", () -> client().registerDevice("ABCDEFGH12", DEVICE, "Mac", "beos"));
        answers.remove("POST /api/v2/devices/register");
        answer("POST /api/v2/devices/register", 201, Map.of("id", DEVICE.toUpperCase(), "status", "active"));
        // The register reply's id must equal the requested device id, so an upper-case copy is
        // rejected.
        fails("RELAY_V2_DEVICE_REGISTRATION_RESPONSE_INVALID", () -> client().registerDevice("ABCDEFGH12", DEVICE, "Mac", "macos"));
    }

    @Test public void configurationIsReadForItsOwnDeviceAndWrittenWithTheAccountsJwt() throws Exception {
        token(3600);
        answer(CONFIGURATION, 200, Map.of("device_id", "7c9e6679-7425-40de-944b-e07fc1f90ae7", "revision", "", "configuration", Map.of()));
        // A configuration reply naming a different device id is rejected.
        fails("RELAY_V2_CONFIGURATION_RESPONSE_INVALID", () -> client().readConfiguration(DEVICE));
        // The map is copied into a HashMap because Map.of is immutable and a value is changed
        // below.
        Map<String, Object> configuration = new HashMap<>(Map.of("contract_version", "pilot-device-configuration.v1", "apply_after_current_task", "true",
                "selection", Map.of("customer_group_id", "g", "catalog_model_id", "m", "reasoning_effort", "high")));
        // apply_after_current_task as the string "true" is invalid. The put below makes it a
        // boolean.
        fails("RELAY_V2_CONFIGURATION_INVALID", () -> client().writeApprovedConfiguration(DEVICE, "3", configuration, JWT));
        configuration.put("apply_after_current_task", true);
        // An empty revision is refused.
        fails("RELAY_V2_CONFIGURATION_REVISION_REQUIRED", () -> client().writeApprovedConfiguration(DEVICE, "", configuration, JWT));
        // The write needs a JWT-shaped authorization, so the account token "pilot" is refused.
        fails("QILIU_CONFIGURATION_AUTHORIZATION_INVALID", () -> client().writeApprovedConfiguration(DEVICE, "3", configuration, "pilot"));
        int before = sent.size();
        answer("PUT /api/v2/devices/" + DEVICE + "/configuration", 200, Map.of());
        client().writeApprovedConfiguration(DEVICE, "3", configuration, JWT);
        // The write adds exactly one request: a PUT carrying the given JWT, with no token fetch
        // around it.
        assertEquals(List.of("PUT /api/v2/devices/" + DEVICE + "/configuration Bearer " + JWT), sent.subList(before, sent.size()));
    }

    @Test public void tasksAndAddressesAreCheckedBeforeSending() throws Exception {
        token(3600);
        // The padded idempotency key, an address with user info and an empty task id are each
        // refused before sending, as the empty sent list confirms.
        fails("RELAY_V2_IDEMPOTENCY_KEY_INVALID", () -> client().submitTask(DEVICE, "prompt", null, "  short  "));
        fails("RELAY_V2_DEVICE_ADDRESS_INVALID", () -> client().putDeviceAddress(DEVICE, "https://user@10.0.0.2"));
        fails("RELAY_V2_TASK_ID_REQUIRED", () -> client().cancelTask("task-1", ""));
        assertTrue(sent.isEmpty());
        client().putDeviceAddress(DEVICE, "https://10.0.0.2:8443");
        answer("PUT /api/v2/devices/" + DEVICE + "/address", 409, Map.of("error", Map.of("code", "DEVICE_REVOKED")));
        // A 409 with DEVICE_REVOKED surfaces its own code.
        fails("DEVICE_REVOKED", () -> client().putDeviceAddress(DEVICE, "https://10.0.0.2:8443"));
    }

    @Test public void aDeliveryCreatedWithoutCapabilityIsNotUploaded() throws Exception {
        token(3600);
        // The delivery helpers take epoch-second times, so this local uses the real clock in
        // seconds. It hides the now field.
        long now = System.currentTimeMillis() / 1000;
        String delivery = DeviceCredentialDeliveryTest.DELIVERY;
        answer("POST /api/v2/device-deliveries", 201, DeviceCredentialDeliveryTest.created(delivery, DeviceCredentialDeliveryTest.DEVICE, now + 60));
        PilotEnrollmentFlow.PendingUpload upload = new PilotEnrollmentFlow.PendingUpload();
        PilotEnrollmentFlow.create(upload, client(), DeviceCredentialDeliveryTest.context(delivery, now + 200), "pairing-code-1");
        // create records the pending upload from the 201 reply. The upload then fails with the
        // capability-unavailable code because the delivery was created without one.
        fails("ENROLLMENT_CAPABILITY_UNAVAILABLE", () -> PilotEnrollmentFlow.upload(upload, upload.session.sas, new boolean[1]));
    }
}
