/*
 * Unit tests of DeviceCredentialDelivery's checks, each refusal expected as a DeliveryException
 * with a given code. context builds a pending computer context around a fresh P-256 public key and
 * a 32-byte challenge, both base64url without padding. created builds the map a relay returns when
 * a delivery is created, and bindCreatedResponse joins the two into metadata, from which requests
 * and the phone session come. Times are epoch seconds near NOW.
 */
package com.bellato.codexcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class DeviceCredentialDeliveryTest {
    interface Step { void run() throws Exception; }

    /**
     * Random for each run, so no check depends on fixed ids.
     */
    static final String DEVICE = UUID.randomUUID().toString(), DELIVERY = UUID.randomUUID().toString();
    static final long NOW = System.currentTimeMillis() / 1000;

    static DeviceCredentialDelivery.PendingComputerContext context(String deliveryId, Object expiresAt) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);
        return new DeviceCredentialDelivery.PendingComputerContext(deliveryId, DEVICE, key, challenge, "https://computer", expiresAt);
    }

    static Map<String, Object> created(String id, String device, Object expiresAt) {
        Map<String, Object> response = new HashMap<>();
        response.put("id", id);
        response.put("device_id", device);
        response.put("expires_at", expiresAt);
        return response;
    }

    /**
     * fail throws AssertionError, which the catch does not take, so a step that succeeds fails the
     * test; other exceptions propagate as well.
     */
    static void refused(String code, Step step) throws Exception {
        try {
            step.run();
            fail("expected " + code);
        } catch (DeviceCredentialDelivery.DeliveryException refused) {
            assertEquals(code, refused.code);
        }
    }

    @Test public void expiredOrTooDistantContextsAndDeliveriesAreRefused() throws Exception {
        // A context expiry is refused when already past or too far ahead: NOW − 1 and NOW + 400
        // fail, while NOW + 200 is accepted in a later test.
        refused("ENROLLMENT_EXPIRED", () -> context(DELIVERY, NOW - 1));
        refused("ENROLLMENT_EXPIRED", () -> context(DELIVERY, NOW + 400));
        // The numbers fit a 35-second margin: with 100 seconds left, the 300-second request is cut
        // to 100 − 35 = 65; at NOW + 66 only 34 seconds remain, under the margin. A context with
        // no delivery id or expiry keeps 300.
        refused("ENROLLMENT_EXPIRED", () -> context(DELIVERY, NOW + 100).createRequest(300, NOW + 66));
        assertEquals(65, context(DELIVERY, NOW + 100).createRequest(300, NOW).get("expires_in_seconds"));
        assertEquals(300, context("", "").createRequest(300, NOW).get("expires_in_seconds"));
        // expires_at may be epoch seconds or an ISO-8601 instant; one equal to NOW is already
        // expired, and a word that does not parse is invalid.
        refused("ENROLLMENT_EXPIRED", () -> context("", "").bindCreatedResponse(created(DELIVERY, DEVICE, NOW)));
        refused("ENROLLMENT_EXPIRY_INVALID", () -> context("", "").bindCreatedResponse(created(DELIVERY, DEVICE, "tomorrow")));
        assertEquals(NOW + 60, context("", "").bindCreatedResponse(created(DELIVERY, DEVICE,
                java.time.Instant.ofEpochSecond(NOW + 60).toString())).expiresAtSeconds);
    }

    @Test public void ttlOutsideOneToThreeHundredSecondsIsRefused() throws Exception {
        DeviceCredentialDelivery.PendingComputerContext context = context("", "");
        // Both ends are inclusive: 1 and 300 pass, 0 and 301 fail.
        refused("ENROLLMENT_TTL_INVALID", () -> context.createRequest(0, NOW));
        refused("ENROLLMENT_TTL_INVALID", () -> context.createRequest(301, NOW));
        DeviceCredentialDelivery.DeliveryMetadata metadata = context.bindCreatedResponse(created(DELIVERY, DEVICE, NOW + 60));
        refused("ENROLLMENT_TTL_INVALID", () -> metadata.createRequest(DELIVERY, 301));
        assertEquals(1, metadata.createRequest(DELIVERY, 1).get("expires_in_seconds"));
    }

    @Test public void answersForAnotherDeviceDeliveryOrLongerLifeAreMismatches() throws Exception {
        // The relay's answer must name the same device and delivery, and may not outlive the
        // context's NOW + 200; the case of the device id is ignored.
        DeviceCredentialDelivery.PendingComputerContext paired = context(DELIVERY, NOW + 200);
        refused("ENROLLMENT_METADATA_MISMATCH", () -> paired.bindCreatedResponse(created(DELIVERY, UUID.randomUUID().toString(), NOW + 60)));
        refused("ENROLLMENT_METADATA_MISMATCH", () -> paired.bindCreatedResponse(created(UUID.randomUUID().toString(), DEVICE, NOW + 60)));
        refused("ENROLLMENT_METADATA_MISMATCH", () -> paired.bindCreatedResponse(created(DELIVERY, DEVICE, NOW + 201)));
        DeviceCredentialDelivery.DeliveryMetadata metadata = paired.bindCreatedResponse(created(DELIVERY, DEVICE.toUpperCase(), NOW + 60));
        Map<String, Object> echoed = metadata.createRequest(DELIVERY, 60);
        echoed.put("expires_at", NOW + 60);
        // The computer's echo of the request, with expires_at added, passes; changing one byte of
        // the challenge makes it a mismatch.
        DeviceCredentialDelivery.validateComputerResponse(metadata, echoed);
        byte[] otherChallenge = new byte[32];
        otherChallenge[0] = 1;
        echoed.put("challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(otherChallenge));
        refused("ENROLLMENT_METADATA_MISMATCH", () -> DeviceCredentialDelivery.validateComputerResponse(metadata, echoed));
    }

    @Test public void aSessionSealsOnceAndOnlyUnderItsOwnCode() throws Exception {
        DeviceCredentialDelivery.PhoneSession session = DeviceCredentialDelivery.phoneSession(
                context(DELIVERY, NOW + 200).bindCreatedResponse(created(DELIVERY, DEVICE, NOW + 60)));
        // Adding 1 modulo 1,000,000 always gives a different six-digit code, with 999999 becoming
        // 000000.
        String wrong = String.format("%06d", (Integer.parseInt(session.sas) + 1) % 1_000_000);
        refused("ENROLLMENT_SAS_NOT_CONFIRMED", () -> session.encrypt("pairing-code-1", wrong));
        // The right code seals once, and the sealed result carries the same code; a second seal is
        // a replay even with the right code.
        assertEquals(session.sas, session.encrypt("pairing-code-1", session.sas).sas);
        refused("ENROLLMENT_UPLOAD_REPLAYED", () -> session.encrypt("pairing-code-1", session.sas));
    }
}
