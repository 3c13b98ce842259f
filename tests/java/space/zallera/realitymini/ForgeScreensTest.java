package space.zallera.realitymini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.User;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ForgeHost;
import stubs.ApiServer;

/** The mod loads through the example host and the title button leads through login to a sync. */
class ForgeScreensTest {
    @TempDir
    Path gameDir;

    @Test
    void titleButtonLoginPickAndSync() throws Exception {
        ApiServer api = new ApiServer(0, Path.of("stubs/data"));
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/realitymini.json"), "{\"apiBaseUrl\":\"" + api.baseUrl() + "\"}");
            ForgeHost host = ForgeHost.start(gameDir, new User("Alice", "0f8fad5bd9cb469fa16570867728950e", "mc-token-alice"));
            assertTrue(host.describe().contains("button: Reality Mini"), host.describe());

            host.click("Reality");
            host.click("Sign");
            host.pump(200);
            assertTrue(host.describe().contains("screen: LoginScreen"), host.describe());
            assertTrue(host.describe().contains("text: Please fill in all fields"), host.describe());

            host.type(0, "alice");
            host.type(1, "wonderland");
            host.click("Sign");
            host.pump(1500);
            assertTrue(host.describe().contains("screen: InstanceScreen"), host.describe());

            host.pick("Survival");
            host.click("Use");
            host.pump(1500);
            assertTrue(host.describe().contains("mods/create-0.5.1.jar"), host.describe());

            host.click("Sync now");
            host.pump(3000);
            assertTrue(host.describe().contains("screen: ConfirmScreen"), host.describe());
            assertEquals("difficulty=hard\n", Files.readString(gameDir.resolve("config/survival.properties")));
            assertTrue(Files.exists(gameDir.resolve("mods/jei-15.2.jar")));

            // Declining the restart returns to the sync screen, which keeps its result.
            host.click("Later");
            host.pump(1500);
            assertTrue(host.describe().contains("text: Sync complete"), host.describe());
        } finally {
            api.stop();
        }
    }
}
