package space.zallera.realitymini.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import stubs.ApiServer;

/** Sign-in, the instance list and sign-out against the stub API server, and how their failures read. */
class NetTest {
    static ApiServer api;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        api = new ApiServer(0, Path.of("stubs/data"));
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/realitymini.json"), "{\"apiBaseUrl\":\"" + api.baseUrl() + "\"}");
        GamePaths.setGameDir(gameDir);
        MinecraftCertificate.certificatesUrl = api.baseUrl() + "/player/certificates";
    }

    @AfterAll
    static void stop() {
        api.stop();
    }

    @Test
    void catIdLoginListsInstancesAndLogoutEndsTheSession() throws Exception {
        String token = AuthService.login("alice", "wonderland").token();
        assertTrue(InstanceService.listInstances(token).stream().anyMatch(i -> i.id().equals("survival")));
        assertTrue(AuthService.logout(token));
        ApiException gone = assertThrows(ApiException.class, () -> InstanceService.listInstances(token));
        assertTrue(ErrorText.isUnauthorized(gone));
    }

    @Test
    void minecraftSignInProvesTheAccountKey() throws Exception {
        MinecraftAccount alice = new MinecraftAccount("Alice", "0f8fad5b-d9cb-469f-a165-70867728950e", "mc-token-alice");
        assertNotNull(AuthService.loginMinecraft(alice).token());

        MinecraftAccount noKey = new MinecraftAccount("Bob", "7c9e6679742540de944be07fc1f90ae7", "wrong-token");
        AuthService.AuthException refused = assertThrows(AuthService.AuthException.class, () -> AuthService.loginMinecraft(noKey));
        assertEquals("proof_required", refused.error.error());
    }

    @Test
    void errorsReadAsOfflineClockSessionServerMessageOrClassName() throws Exception {
        AuthService.AuthException wrong = assertThrows(AuthService.AuthException.class, () -> AuthService.login("alice", "nope"));
        assertEquals("Wrong username or password", ErrorText.describe(wrong));

        String token = AuthService.login("alice", "wonderland").token();
        api.expireTokens();
        Exception expired = assertThrows(ApiException.class, () -> InstanceService.listInstances(token));
        assertEquals(Lang.t("common.session_expired"), ErrorText.describe(expired));

        Exception stale = new AuthService.AuthException(401, new AuthService.AuthError("invalid_proof", "stale signature"));
        assertEquals(Lang.t("login.clock_skew"), ErrorText.describe(stale));
        assertEquals("IOException", ErrorText.describe(new IOException()));

        ApiServer down = new ApiServer(0, Path.of("stubs/data"));
        down.stop();
        String live = ModSettings.get().apiBaseUrl;
        ModSettings.get().apiBaseUrl = down.baseUrl();
        try {
            Exception offline = assertThrows(Exception.class, () -> AuthService.login("alice", "wonderland"));
            assertEquals(Lang.t("common.offline"), ErrorText.describe(offline));
            assertFalse(ErrorText.isUnauthorized(offline));
        } finally {
            ModSettings.get().apiBaseUrl = live;
        }
    }
}
