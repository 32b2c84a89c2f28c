package com.bellato.codexcontrol;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DeviceCredentialDelivery {
    static final class DeliveryException extends Exception {
        final String code;
        DeliveryException(String code) { super(code); this.code = code; }
        DeliveryException(String code, Throwable cause) { super(code, cause); this.code = code; }
    }

    static final class SasOffer {
        final String deliveryId;
        final String phonePublicKey;
        SasOffer(String deliveryId, String phonePublicKey) {
            this.deliveryId = deliveryId;
            this.phonePublicKey = phonePublicKey;
        }
    }

    static final class EncryptedPayload {
        final String ciphertext;
        final String nonce;
        final String aad;
        final String sas;
        EncryptedPayload(String ciphertext, String nonce, String aad, String sas) {
            this.ciphertext = ciphertext; this.nonce = nonce; this.aad = aad; this.sas = sas;
        }
        Map<String, Object> requestBody(String capability) throws DeliveryException {
            if (text(capability).length() == 0) throw new DeliveryException("ENROLLMENT_CAPABILITY_UNAVAILABLE");
            Map<String, Object> value = new HashMap<String, Object>();
            value.put("capability", capability);
            value.put("ciphertext", ciphertext);
            value.put("nonce", nonce);
            value.put("aad", aad);
            value.put("sas", sas);
            value.put("payload_version", PAYLOAD_VERSION);
            return value;
        }
    }

    static final class DeliveryMetadata {
        final String deliveryId;
        final String deviceId;
        final String computerPublicKey;
        final String challenge;
        final String origin;
        final long expiresAtSeconds;

        DeliveryMetadata(String deliveryId, String deviceId, String computerPublicKey,
                         String challenge, String origin, long expiresAtSeconds)
                throws DeliveryException {
            this.deliveryId = uuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
            this.deviceId = uuid(deviceId, "ENROLLMENT_DEVICE_ID_INVALID");
            this.computerPublicKey = text(computerPublicKey);
            publicKey(this.computerPublicKey, "ENROLLMENT_COMPUTER_KEY_INVALID");
            this.challenge = text(challenge);
            if (base64UrlDecode(this.challenge, "ENROLLMENT_CHALLENGE_INVALID").length != 32) {
                throw new DeliveryException("ENROLLMENT_CHALLENGE_INVALID");
            }
            this.origin = origin(origin);
            if (expiresAtSeconds <= System.currentTimeMillis() / 1000L) {
                throw new DeliveryException("ENROLLMENT_EXPIRED");
            }
            this.expiresAtSeconds = expiresAtSeconds;
        }

        static DeliveryMetadata fromMap(Map<String, Object> map) throws DeliveryException {
            if (map == null) throw new DeliveryException("ENROLLMENT_METADATA_INVALID");
            Object id = map.containsKey("delivery_id") ? map.get("delivery_id") : map.get("id");
            return new DeliveryMetadata(
                    text(id), text(map.get("device_id")),
                    text(map.get("computer_ephemeral_public_key")),
                    text(map.get("challenge")), text(map.get("origin")),
                    expirySeconds(map.get("expires_at"), "ENROLLMENT_EXPIRY_INVALID"));
        }

        Map<String, Object> createRequest(String deliveryId, int ttlSeconds)
                throws DeliveryException {
            if (ttlSeconds < 1 || ttlSeconds > 300) {
                throw new DeliveryException("ENROLLMENT_TTL_INVALID");
            }
            Map<String, Object> value = new HashMap<String, Object>();
            if (deliveryId != null && deliveryId.trim().length() > 0) {
                value.put("delivery_id",
                        uuid(deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID"));
            }
            value.put("device_id", deviceId);
            value.put("computer_ephemeral_public_key", computerPublicKey);
            value.put("challenge", challenge);
            value.put("origin", origin);
            value.put("expires_in_seconds", ttlSeconds);
            return value;
        }
    }

    static final class PendingComputerContext {
        final String deliveryId;
        final String deviceId;
        final String computerPublicKey;
        final String challenge;
        final String origin;
        final long expiresAt;

        PendingComputerContext(String deviceId, String computerPublicKey,
                               String challenge, String origin)
                throws DeliveryException {
            this("", deviceId, computerPublicKey, challenge, origin, 0L);
        }

        PendingComputerContext(String deliveryId, String deviceId,
                               String computerPublicKey, String challenge,
                               String origin, Object expiresAt)
                throws DeliveryException {
            this.deliveryId = text(deliveryId);
            if (this.deliveryId.length() > 0) {
                uuid(this.deliveryId, "ENROLLMENT_DELIVERY_ID_INVALID");
            }
            this.deviceId = uuid(deviceId, "ENROLLMENT_DEVICE_ID_INVALID");
            this.computerPublicKey = text(computerPublicKey);
            publicKey(this.computerPublicKey, "ENROLLMENT_COMPUTER_KEY_INVALID");
            this.challenge = text(challenge);
            if (base64UrlDecode(this.challenge, "ENROLLMENT_CHALLENGE_INVALID").length != 32) {
                throw new DeliveryException("ENROLLMENT_CHALLENGE_INVALID");
            }
            this.origin = origin(origin);
            this.expiresAt = expiresAt == null || text(expiresAt).length() == 0 ? 0
                    : expirySeconds(expiresAt, "ENROLLMENT_EXPIRY_INVALID");
            long now = System.currentTimeMillis() / 1000L;
            if (this.expiresAt > 0 && (this.expiresAt <= now ||
                    this.expiresAt > now + 5 * 60 + MAX_CLOCK_SKEW_SECONDS)) {
                throw new DeliveryException("ENROLLMENT_EXPIRED");
            }
        }

        Map<String, Object> createRequest(int ttlSeconds) throws DeliveryException {
            return createRequest(ttlSeconds,
                    System.currentTimeMillis() / 1000L);
        }

        Map<String, Object> createRequest(int ttlSeconds, long nowSeconds)
                throws DeliveryException {
            if (ttlSeconds < 1 || ttlSeconds > 300) {
                throw new DeliveryException("ENROLLMENT_TTL_INVALID");
            }
            if (expiresAt > 0) {
                long remaining = expiresAt - nowSeconds -
                        DELIVERY_TRANSIT_SECONDS - MAX_CLOCK_SKEW_SECONDS;
                if (remaining < 1) {
                    throw new DeliveryException("ENROLLMENT_EXPIRED");
                }
                ttlSeconds = (int) Math.min(ttlSeconds, remaining);
            }
            Map<String, Object> value = new HashMap<String, Object>();
            value.put("device_id", deviceId);
            value.put("computer_ephemeral_public_key", computerPublicKey);
            value.put("challenge", challenge);
            value.put("origin", origin);
            value.put("expires_in_seconds", ttlSeconds);
            if (deliveryId.length() > 0) value.put("delivery_id", deliveryId);
            return value;
        }

        DeliveryMetadata bindCreatedResponse(Map<String, Object> response)
                throws DeliveryException {
            if (response == null) {
                throw new DeliveryException("ENROLLMENT_CREATE_RESPONSE_INVALID");
            }
            String responseDeviceId = uuid(
                    text(response.get("device_id")),
                    "ENROLLMENT_CREATE_RESPONSE_INVALID");
            if (!deviceId.equals(responseDeviceId)) {
                throw new DeliveryException("ENROLLMENT_METADATA_MISMATCH");
            }
            String responseDeliveryId = text(response.get("id"));
            if (deliveryId.length() > 0) {
                String pairedDeliveryId = uuid(
                        responseDeliveryId,
                        "ENROLLMENT_CREATE_RESPONSE_INVALID");
                if (!deliveryId.equals(pairedDeliveryId)) {
                    throw new DeliveryException("ENROLLMENT_METADATA_MISMATCH");
                }
            }
            long responseExpiry = expirySeconds(
                    response.get("expires_at"),
                    "ENROLLMENT_EXPIRY_INVALID");
            if (expiresAt > 0 && responseExpiry > expiresAt) {
                throw new DeliveryException("ENROLLMENT_METADATA_MISMATCH");
            }
            return new DeliveryMetadata(
                    responseDeliveryId, deviceId, computerPublicKey,
                    challenge, origin, responseExpiry);
        }
    }

    static final class PhoneSession {
        final String phonePublicKey;
        final String sas;
        private final DeliveryMetadata metadata;
        private final byte[] aad;
        private final byte[] key;
        private boolean uploaded;

        PhoneSession(DeliveryMetadata metadata) throws DeliveryException {
            if (metadata == null) throw new DeliveryException("ENROLLMENT_METADATA_INVALID");
            this.metadata = metadata;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                phonePublicKey = base64UrlEncode(pair.getPublic().getEncoded());
                aad = canonicalAad(metadata, phonePublicKey);
                Derived derived = derive(pair,
                        publicKey(metadata.computerPublicKey,
                                "ENROLLMENT_COMPUTER_KEY_INVALID"), aad);
                key = derived.key;
                sas = derived.sas;
            } catch (DeliveryException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new DeliveryException("ENROLLMENT_KEY_AGREEMENT_FAILED", exception);
            }
        }

        EncryptedPayload encrypt(String credential, String confirmedSas) throws DeliveryException {
            if (uploaded) throw new DeliveryException("ENROLLMENT_UPLOAD_REPLAYED");
            validateCredential(credential);
            if (!constantTimeEquals(sas, text(confirmedSas))) {
                throw new DeliveryException("ENROLLMENT_SAS_NOT_CONFIRMED");
            }
            try {
                byte[] nonce = new byte[12];
                new SecureRandom().nextBytes(nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, nonce));
                cipher.updateAAD(aad);
                byte[] plaintext = utf8("{\"device_credential\":" + jsonQuote(credential) + "}");
                byte[] encrypted = cipher.doFinal(plaintext);
                uploaded = true;
                return new EncryptedPayload(base64UrlEncode(encrypted),
                        base64UrlEncode(nonce), base64UrlEncode(aad), sas);
            } catch (Exception exception) {
                throw new DeliveryException("ENROLLMENT_ENCRYPT_FAILED", exception);
            }
        }

        boolean matchesSas(String value) {
            return constantTimeEquals(sas, text(value));
        }
    }

    static final String QR_PAYLOAD = "codexpilot://pilot-enroll?v=1";
    static final int PAYLOAD_VERSION = 1;
    private static final long DELIVERY_TRANSIT_SECONDS = 5;
    private static final long MAX_CLOCK_SKEW_SECONDS = 30;
    private static final byte[] KDF_INFO = utf8("codexpilot/device-delivery/v1/aes-256-gcm");
    private static final byte[] SAS_PREFIX = utf8("codexpilot/device-delivery/v1/sas\n");
    private static final Pattern ISO_EXPIRY = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?" +
                    "(Z|[+-]\\d{2}:\\d{2})$");

    static boolean isPilotEnrollQr(String value) {
        return QR_PAYLOAD.equals(text(value));
    }

    static PhoneSession phoneSession(DeliveryMetadata metadata) throws DeliveryException {
        return new PhoneSession(metadata);
    }

    static void validateComputerResponse(DeliveryMetadata expected, Map<String, Object> response)
            throws DeliveryException {
        DeliveryMetadata actual = DeliveryMetadata.fromMap(response);
        if (!expected.deliveryId.equals(actual.deliveryId) ||
                !expected.deviceId.equals(actual.deviceId) ||
                !expected.origin.equals(actual.origin) ||
                !constantTimeEquals(expected.computerPublicKey, actual.computerPublicKey) ||
                !constantTimeEquals(expected.challenge, actual.challenge)) {
            throw new DeliveryException("ENROLLMENT_METADATA_MISMATCH");
        }
    }

    private static final class Derived {
        final byte[] key;
        final String sas;
        Derived(byte[] key, String sas) { this.key = key; this.sas = sas; }
    }

    private static Derived derive(KeyPair phonePair, PublicKey computerPublic, byte[] aad)
            throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(phonePair.getPrivate());
        agreement.doPhase(computerPublic, true);
        byte[] secret = agreement.generateSecret();
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(aad);
        byte[] key = hkdfSha256(secret, salt, KDF_INFO, 32);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        mac.update(SAS_PREFIX);
        mac.update(aad);
        byte[] digest = mac.doFinal();
        long value = ((long) (digest[0] & 0xff) << 24) |
                ((long) (digest[1] & 0xff) << 16) |
                ((long) (digest[2] & 0xff) << 8) |
                (long) (digest[3] & 0xff);
        String sas = String.format(Locale.ROOT, "%06d", value % 1_000_000L);
        return new Derived(key, sas);
    }

    private static byte[] canonicalAad(DeliveryMetadata metadata, String phonePublicKey) {
        String value = "codexpilot/device-delivery/v1\n" +
                "delivery_id=" + metadata.deliveryId + "\n" +
                "device_id=" + metadata.deviceId + "\n" +
                "origin=" + metadata.origin + "\n" +
                "computer_ephemeral_public_key=" + metadata.computerPublicKey + "\n" +
                "phone_ephemeral_public_key=" + phonePublicKey + "\n" +
                "challenge=" + metadata.challenge + "\n" +
                "payload_version=" + PAYLOAD_VERSION + "\n";
        return utf8(value);
    }

    private static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length)
            throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] pseudo = mac.doFinal(ikm);
        byte[] output = new byte[length];
        byte[] block = new byte[0];
        int offset = 0;
        int counter = 1;
        while (offset < length) {
            mac.init(new SecretKeySpec(pseudo, "HmacSHA256"));
            mac.update(block);
            mac.update(info);
            mac.update((byte) counter);
            block = mac.doFinal();
            int count = Math.min(block.length, length - offset);
            System.arraycopy(block, 0, output, offset, count);
            offset += count;
            counter++;
        }
        return output;
    }

    private static PublicKey publicKey(String encoded, String code) throws DeliveryException {
        try {
            byte[] bytes = base64UrlDecode(encoded, code);
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(bytes));
            if (!(key instanceof ECPublicKey) ||
                    ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
                throw new DeliveryException(code);
            }
            return key;
        } catch (DeliveryException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new DeliveryException(code, exception);
        }
    }

    private static String uuid(String value, String code) throws DeliveryException {
        try { return UUID.fromString(text(value)).toString(); }
        catch (Exception exception) { throw new DeliveryException(code, exception); }
    }

    private static String origin(String value) throws DeliveryException {
        String result = text(value);
        byte[] bytes = utf8(result);
        if (bytes.length == 0 || bytes.length > 200) {
            throw new DeliveryException("ENROLLMENT_ORIGIN_INVALID");
        }
        for (int index = 0; index < result.length(); index++) {
            if (result.charAt(index) < 0x20 || result.charAt(index) == 0x7f) {
                throw new DeliveryException("ENROLLMENT_ORIGIN_INVALID");
            }
        }
        return result;
    }

    private static long expirySeconds(Object value, String code)
            throws DeliveryException {
        String raw = text(value);
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            // Not Unix seconds; fall back to ISO-8601 parsing below.
        }
        Matcher matcher = ISO_EXPIRY.matcher(raw);
        if (!matcher.matches()) throw new DeliveryException(code);
        String fraction = matcher.group(2) == null
                ? "000"
                : (matcher.group(2) + "000").substring(0, 3);
        String zone = "Z".equals(matcher.group(3))
                ? "+0000"
                : matcher.group(3).replace(":", "");
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(matcher.group(1) + "." + fraction + zone,
                position);
        if (parsed == null ||
                position.getIndex() != matcher.group(1).length() + 4 +
                        zone.length()) {
            throw new DeliveryException(code);
        }
        return parsed.getTime() / 1000L;
    }

    private static void validateCredential(String value) throws DeliveryException {
        if (value == null || value.length() == 0 || utf8(value).length > 2560 ||
                value.indexOf('\u0000') >= 0) {
            throw new DeliveryException("ENROLLMENT_CREDENTIAL_INVALID");
        }
    }

    private static boolean constantTimeEquals(String left, String right) {
        return MessageDigest.isEqual(utf8(left), utf8(right));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String jsonQuote(String value) {
        StringBuilder output = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\': output.append("\\\\"); break;
                case '"': output.append("\\\""); break;
                case '\b': output.append("\\b"); break;
                case '\f': output.append("\\f"); break;
                case '\n': output.append("\\n"); break;
                case '\r': output.append("\\r"); break;
                case '\t': output.append("\\t"); break;
                default:
                    if (character < 0x20) {
                        output.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
            }
        }
        return output.append('"').toString();
    }

    private static String base64UrlEncode(byte[] input) {
        char[] table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
        StringBuilder output = new StringBuilder((input.length * 4 + 2) / 3);
        for (int index = 0; index < input.length; index += 3) {
            int first = input[index] & 0xff;
            int second = index + 1 < input.length ? input[index + 1] & 0xff : 0;
            int third = index + 2 < input.length ? input[index + 2] & 0xff : 0;
            output.append(table[first >>> 2]);
            output.append(table[((first & 0x03) << 4) | (second >>> 4)]);
            if (index + 1 < input.length) output.append(table[((second & 0x0f) << 2) | (third >>> 6)]);
            if (index + 2 < input.length) output.append(table[third & 0x3f]);
        }
        return output.toString();
    }

    private static byte[] base64UrlDecode(String input, String code) throws DeliveryException {
        if (input == null || input.length() == 0 || input.length() % 4 == 1) {
            throw new DeliveryException(code);
        }
        byte[] output = new byte[(input.length() * 6) / 8];
        int buffer = 0;
        int bits = 0;
        int count = 0;
        for (int index = 0; index < input.length(); index++) {
            char value = input.charAt(index);
            int decoded;
            if (value >= 'A' && value <= 'Z') decoded = value - 'A';
            else if (value >= 'a' && value <= 'z') decoded = value - 'a' + 26;
            else if (value >= '0' && value <= '9') decoded = value - '0' + 52;
            else if (value == '-') decoded = 62;
            else if (value == '_') decoded = 63;
            else throw new DeliveryException(code);
            buffer = (buffer << 6) | decoded;
            bits += 6;
            while (bits >= 8) {
                bits -= 8;
                if (count < output.length) output[count++] = (byte) (buffer >>> bits);
            }
        }
        if (count != output.length || !base64UrlEncode(output).equals(input)) {
            throw new DeliveryException(code);
        }
        return output;
    }
}
