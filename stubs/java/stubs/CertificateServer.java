/*
 * Stand-in for Mojang's player certificate service (POST /player/certificates), for runs and
 * tests only. A Minecraft access token from stubs/data/users.json gets a fresh RSA key pair in
 * PEM form, an expiry, a refresh time and publicKeySignatureV2: this stand-in's own signature over
 * the player's uuid, the expiry and the public key, which ApiServer checks with verifyKey. An
 * unknown token gets 401.
 */
package stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

final class CertificateServer {
    private final Path data;
    private final KeyPair signing;

    CertificateServer(Path data) throws Exception {
        this.data = data;
        this.signing = generate();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String uuid = null;
            for (JsonElement e : ApiServer.read(data, "users.json")) {
                JsonObject user = e.getAsJsonObject();
                if (token.equals(ApiServer.string(user, "minecraftAccessToken"))) uuid = ApiServer.string(user, "minecraftUuid");
            }
            if (uuid == null) {
                ApiServer.error(ex, 401, "unauthorized", "Invalid access token");
                return;
            }
            KeyPair pair = generate();
            Instant expires = Instant.now().plusSeconds(48 * 3600);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signing.getPrivate());
            signer.update(signed(uuid, expires.toEpochMilli(), pair.getPublic().getEncoded()));
            ApiServer.send(ex, 200, Map.of(
                    "keyPair", Map.of("privateKey", pem("RSA PRIVATE KEY", pair.getPrivate().getEncoded()),
                            "publicKey", pem("RSA PUBLIC KEY", pair.getPublic().getEncoded())),
                    "publicKeySignatureV2", Base64.getEncoder().encodeToString(signer.sign()),
                    "expiresAt", expires.toString(),
                    "refreshedAfter", Instant.now().plusSeconds(40 * 3600).toString()));
        } catch (Exception e) {
            ApiServer.error(ex, 500, "server_error", e.toString());
        }
    }

    /** Whether publicKeySignatureV2 is this service's signature for the key. */
    boolean verifyKey(String uuid, long expiresAt, byte[] publicKey, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signing.getPublic());
        verifier.update(signed(uuid, expiresAt, publicKey));
        return verifier.verify(signature);
    }

    private static byte[] signed(String uuid, long expiresAt, byte[] publicKey) {
        byte[] id = uuid.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(id.length + 8 + publicKey.length).put(id).putLong(expiresAt).put(publicKey).array();
    }

    private static KeyPair generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.UTF_8))
                .encodeToString(der) + "\n-----END " + type + "-----\n";
    }
}
