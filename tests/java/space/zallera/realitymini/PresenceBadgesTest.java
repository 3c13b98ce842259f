package space.zallera.realitymini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ForgeHost;
import space.zallera.realitymini.branding.TabBadges;
import space.zallera.realitymini.net.ApiClient;
import space.zallera.realitymini.net.AuthService;
import stubs.ApiServer;

/** The loaded mod opens a presence session, and its lookups badge players who have one too. */
class PresenceBadgesTest {
    @TempDir
    Path gameDir;

    @Test
    void playersWithAPresenceSessionGetTheBadge() throws Exception {
        ApiServer api = new ApiServer(0, Path.of("stubs/data"));
        try {
            ForgeSessionTest.saveSession(api, gameDir, "");
            ForgeHost host = ForgeHost.start(gameDir, new User("Alice", "0f8fad5bd9cb469fa16570867728950e", "mc-token-alice"));
            String bobToken = AuthService.login("bob", "builder").token();
            UUID bob = UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7");
            ApiClient.postJson("/presence/start", bobToken, Map.of("instanceId", "survival", "uuids", List.of(bob.toString())));
            UUID stranger = UUID.randomUUID();
            assertEquals("", TabBadges.prefixFor(bob));
            TabBadges.prefixFor(stranger);

            host.pump(3000);
            assertNotEquals("", TabBadges.prefixFor(bob));
            assertEquals("", TabBadges.prefixFor(stranger));
        } finally {
            api.stop();
        }
    }
}
