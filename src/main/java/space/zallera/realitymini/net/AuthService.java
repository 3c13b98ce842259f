package space.zallera.realitymini.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import space.zallera.realitymini.net.model.AuthModels;

/** Sign-in and sign-out against the Reality API. */
public final class AuthService {
    private static final Gson GSON = new Gson();

    /** The server's error body: a code and a message for the player. */
    public record AuthError(String error, String message) {}

    /** A refused sign-in; {@link #error} carries what the server said. */
    public static final class AuthException extends IOException {
        public final AuthError error;

        public AuthException(int status, AuthError error) {
            super(error.message() != null ? error.message() : "HTTP " + status);
            this.error = error;
        }
    }

    private AuthService() {}

    /** Signs in with a CatID username or email and password. */
    public static AuthModels.LoginResponse login(String username, String password) throws Exception {
        return loginResponse(ApiClient.postJson("/auth/login", null,
                Map.of("username", username, "password", password)));
    }

    /** Signs in as the Minecraft account, proving it holds the account's Mojang key pair. */
    public static AuthModels.LoginResponse loginMinecraft(MinecraftAccount account) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("username", account.username());
        body.put("uuid", MinecraftAccount.normalizeUuid(account.uuid()));
        MinecraftCertificate.fetchProof(account.accessToken(), account.uuid()).ifPresent(proof -> {
            body.put("publicKey", proof.publicKey());
            body.put("publicKeySignatureV2", proof.publicKeySignatureV2());
            body.put("expiresAt", proof.expiresAt());
            body.put("timestamp", proof.timestamp());
            body.put("signature", proof.signature());
        });
        return loginResponse(ApiClient.postJson("/auth/minecraft", null, body));
    }

    /** Ends the session on the server; true when the server accepted it. */
    public static boolean logout(String token) throws Exception {
        return ApiClient.postJson("/auth/logout", token, Map.of()).isOk();
    }

    private static AuthModels.LoginResponse loginResponse(ApiClient.Response response) throws AuthException {
        if (response.isOk()) return GSON.fromJson(response.body(), AuthModels.LoginResponse.class);
        AuthError error = null;
        try {
            error = GSON.fromJson(response.body(), AuthError.class);
        } catch (JsonParseException ignored) {
            // not a JSON error body
        }
        throw new AuthException(response.status(), error != null ? error : new AuthError(null, null));
    }
}
