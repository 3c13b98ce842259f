package space.zallera.realitymini;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import net.minecraft.client.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ForgeHost;
import stubs.ApiServer;

/**
 * A saved session at startup: the auto-check toast, then an expired token, a sync finished after its
 * screen was left, and logout.
 */
class ForgeSessionTest {
    @TempDir
    Path gameDir;

    @Test
    void startupToastThenExpiredSessionNoticeThenLogoutToLogin() throws Exception {
        ApiServer api = new ApiServer(0, Path.of("stubs/data"));
        try {
            saveSession(api, gameDir, "");
            ForgeHost host = ForgeHost.start(gameDir, new User("Alice", "0f8fad5bd9cb469fa16570867728950e", "mc-token-alice"));
            host.pump(1500);
            assertTrue(host.describe().contains("toast: Reality Mini: 3 mod change(s) for Survival"), host.describe());

            api.expireTokens();
            host.click("Reality");
            host.click("Check");
            host.pump(1500);
            assertTrue(host.describe().contains("screen: LoginScreen"), host.describe());
            assertTrue(host.describe().contains("text: Session expired"), host.describe());

            host.type(0, "alice");
            host.type(1, "wonderland");
            host.click("Sign");
            host.pump(1500);
            assertTrue(host.describe().contains("screen: SyncScreen"), host.describe());
            host.click("Sync now");
            host.click("Close");
            host.pump(3000);
            assertTrue(host.describe().contains("toast: Restart required"), host.describe());

            host.click("Reality");
            host.click("Sign out");
            host.pump(500);
            assertTrue(host.describe().contains("screen: LoginScreen"), host.describe());
            assertFalse(host.describe().contains("Session expired"), host.describe());
        } finally {
            api.stop();
        }
    }

    /** Signs alice in on the server and saves her session and the survival instance as the mod would. */
    static void saveSession(ApiServer api, Path gameDir, String moreSettings) throws Exception {
        String login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api.baseUrl() + "/auth/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"alice\",\"password\":\"wonderland\"}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String token = JsonParser.parseString(login).getAsJsonObject().get("token").getAsString();
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("realitymini"));
        Files.writeString(gameDir.resolve("config/realitymini.json"), "{\"apiBaseUrl\":\"" + api.baseUrl()
                + "\",\"instanceId\":\"survival\",\"instanceName\":\"Survival\"" + moreSettings + "}");
        Files.writeString(gameDir.resolve("realitymini/session.json"),
                "{\"token\":\"" + token + "\",\"username\":\"alice\",\"userId\":\"u1\",\"loginMethod\":\"catid\"}");
    }
}
