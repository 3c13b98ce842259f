/*
 * Obtains a profile-bound RSA keypair from the Minecraft services certificates endpoint with the
 * player's access token, caches it per normalized UUID, and signs a message built from the UUID
 * and current time. fetchProof is the entry point: it looks up the cache, calls request then parse
 * when the entry is missing or past refreshedAfter or expiresAt, then calls prove. The cache is a
 * concurrent map shared by all callers, and invalidate removes an entry so the next fetchProof
 * fetches again.
 */
package space.zallera.realitymini.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import space.zallera.realitymini.config.Log;

/** Fetches the profile-bound RSA keypair from Minecraft services and signs a possession proof with it. */
public final class MinecraftCertificate {
    private static final String CERTIFICATES_URL = "https://api.minecraftservices.com/player/certificates";
    /**
     * Read on every request, so a change takes effect on the next fetch; the
     * realitymini.certificatesUrl system property points it elsewhere.
     */
    static volatile String certificatesUrl = System.getProperty("realitymini.certificatesUrl", CERTIFICATES_URL);
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Keys are normalized 32-hex UUIDs, never raw input.
     */
    private static final Map<String, KeyPairData> CACHE = new ConcurrentHashMap<>();
    /**
     * Redirects are not followed, so a 3xx answer reaches the status check in request and fails
     * there.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public record Proof(String publicKey, String publicKeySignatureV2, long expiresAt,
                        long timestamp, String signature) {}
    public record KeyPairData(PrivateKey privateKey, String publicKeyBase64,
                              String publicKeySignatureV2, long expiresAt,
                              long refreshedAfter) {
        /**
         * Overridden so that printing or logging a keypair shows only the two times, never the
         * private key or signatures.
         */
        @Override public String toString() { return "KeyPairData[expiresAt=" + expiresAt + ", refreshedAfter=" + refreshedAfter + "]"; }
    }

    private MinecraftCertificate() {}

    public static String possessionMessage(String uuid, long timestamp) {
        // The message is the fixed prefix, the 32-hex UUID and the millisecond timestamp, joined
        // by colons.
        return "reality-launcher-auth:" + MinecraftAccount.normalizeUuid(uuid) + ":" + timestamp;
    }

    public static KeyPairData parse(String mojangJson) throws GeneralSecurityException {
        try {
            JsonObject root = JsonParser.parseString(mojangJson).getAsJsonObject();
            JsonObject keyPair = root.getAsJsonObject("keyPair");
            // pemBody strips the header and footer lines, leaving the DER bytes.
            byte[] privateDer = pemBody(keyPair.get("privateKey").getAsString());
            byte[] publicDer = pemBody(keyPair.get("publicKey").getAsString());
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(privateDer));
            // only checks that the public key is well-formed
            rsa.generatePublic(new X509EncodedKeySpec(publicDer));
            long expiresAt = Instant.parse(root.get("expiresAt").getAsString()).toEpochMilli();
            // Without refreshedAfter the keypair is kept until it expires.
            long refreshedAfter = root.has("refreshedAfter")
                    ? Instant.parse(root.get("refreshedAfter").getAsString()).toEpochMilli()
                    : expiresAt;
            // The public key goes out as plain base64 of its DER bytes, with no PEM framing.
            return new KeyPairData(privateKey, Base64.getEncoder().encodeToString(publicDer),
                    root.get("publicKeySignatureV2").getAsString(), expiresAt, refreshedAfter);
        } catch (GeneralSecurityException security) {
            throw security;
        } catch (RuntimeException malformed) {
            // Missing fields, wrong JSON types, bad dates or bad base64 all surface as one checked
            // type; only the exception class name is kept, not the response text.
            throw new GeneralSecurityException("malformed certificate response: " + malformed.getClass().getSimpleName());
        }
    }

    public static Proof prove(KeyPairData keys, String uuid, long timestamp) throws GeneralSecurityException {
        // A fresh Signature per call, since the object keeps state between update and sign.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.privateKey());
        signer.update(possessionMessage(uuid, timestamp).getBytes(StandardCharsets.UTF_8));
        // The proof carries the signed timestamp so the receiver can rebuild the exact message.
        return new Proof(keys.publicKeyBase64(), keys.publicKeySignatureV2(), keys.expiresAt(),
                timestamp, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** Returns empty on any network, JSON, or key-format problem. */
    public static Optional<Proof> fetchProof(String accessToken, String uuid) {
        String key = MinecraftAccount.normalizeUuid(uuid);
        if (key == null || accessToken == null || accessToken.isBlank()) return Optional.empty();
        try {
            long now = System.currentTimeMillis();
            KeyPairData keys = CACHE.get(key);
            // E.g. refreshedAfter at 10:00 and expiresAt at 12:00: a call at 10:30 fetches a new
            // keypair even though the old one is still valid.
            if (keys == null || now >= keys.refreshedAfter() || now >= keys.expiresAt()) {
                keys = parse(request(accessToken));
                CACHE.put(key, keys);
            }
            // The same now that drove the freshness check is signed, and the normalized key is
            // passed as the UUID.
            return Optional.of(prove(keys, key, now));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (Exception e) {
            Log.LOGGER.warn("Minecraft certificate proof unavailable: {}", e.toString());
            return Optional.empty();
        }
    }

    /** Drops the cached keypair for the given account. */
    public static void invalidate(String uuid) {
        String key = MinecraftAccount.normalizeUuid(uuid);
        if (key != null) CACHE.remove(key);
    }

    private static String request(String accessToken) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(certificatesUrl)).timeout(TIMEOUT)
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json; charset=utf-8")
                .header("User-Agent", "RealityMiniMod/1.0")
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status throws, which fetchProof turns into an empty result.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("certificate request returned HTTP " + response.statusCode());
        }
        return response.body();
    }

    private static byte[] pemBody(String pem) {
        StringBuilder body = new StringBuilder();
        // \R splits on any line-break style, lines starting with five dashes are dropped, and the
        // MIME decoder tolerates leftover whitespace.
        for (String line : pem.split("\\R")) if (!line.startsWith("-----")) body.append(line);
        return Base64.getMimeDecoder().decode(body.toString());
    }
}
