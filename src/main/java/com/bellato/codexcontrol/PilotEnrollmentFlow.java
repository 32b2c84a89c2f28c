package com.bellato.codexcontrol;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Trusted enrolment of a computer: the state between the shown code and the credential's upload. */
final class PilotEnrollmentFlow {
    /** How long the relay keeps a delivery; the computer's own expiry can shorten it. */
    static final int DELIVERY_TTL_SECONDS = 300;
    static final long STATUS_POLL_MS = 500;

    private PilotEnrollmentFlow() {}

    /** One enrolment after its delivery was created at the relay: the session's sas is the code shown. */
    static final class PendingUpload {
        RelayV2Client relay;
        DeviceCredentialDelivery.DeliveryMetadata metadata;
        DeviceCredentialDelivery.PhoneSession session;
        /** The relay's upload capability for this delivery. */
        String capability = "";
        /** What the computer receives sealed: a relay pairing code it registers itself with. */
        String credential = "";
    }

    /** The computer's hello as the context the delivery is made for. */
    static DeviceCredentialDelivery.PendingComputerContext context(JSONObject hello) throws DeviceCredentialDelivery.DeliveryException {
        return new DeviceCredentialDelivery.PendingComputerContext(hello.optString("delivery_id"), hello.optString("device_id"),
                hello.optString("computer_ephemeral_public_key"), hello.optString("challenge"), hello.optString("origin"), hello.opt("expires_at"));
    }

    /** Creates the delivery at the relay, binds its answer to the context and opens the phone's session. */
    static void create(PendingUpload upload, RelayV2Client relay, DeviceCredentialDelivery.PendingComputerContext context, String credential) throws Exception {
        Map<String, Object> created = relay.createDeviceDelivery(context.createRequest(DELIVERY_TTL_SECONDS)).body;
        upload.metadata = context.bindCreatedResponse(created);
        upload.session = DeviceCredentialDelivery.phoneSession(upload.metadata);
        upload.capability = created.get("capability") == null ? "" : String.valueOf(created.get("capability"));
        upload.relay = relay;
        upload.credential = credential;
    }

    /**
     * Seals the credential under the code the user confirmed, uploads it and follows the delivery
     * until the computer has taken it; a refused or expired delivery throws its code.
     */
    static void upload(PendingUpload upload, String confirmedCode, boolean[] cancelled) throws Exception {
        DeviceCredentialDelivery.EncryptedPayload payload = upload.session.encrypt(upload.credential, confirmedCode);
        upload.relay.uploadDeviceDelivery(upload.metadata.deliveryId, payload, upload.capability);
        while (!cancelled[0]) {
            Map<String, Object> delivery = upload.relay.deviceDeliveryStatus(upload.metadata.deliveryId).body;
            String status = String.valueOf(delivery.get("status"));
            if (status.equals("completed")) return;
            if (!status.equals("uploaded") && !status.equals("delivered")) {
                Object error = delivery.get("error");
                throw new DeviceCredentialDelivery.DeliveryException(error instanceof String && !((String) error).isEmpty()
                        ? (String) error : "ENROLLMENT_DELIVERY_" + status.toUpperCase(Locale.ROOT));
            }
            Thread.sleep(STATUS_POLL_MS);
        }
        throw new DeviceCredentialDelivery.DeliveryException("ENROLLMENT_CANCELLED");
    }
}
