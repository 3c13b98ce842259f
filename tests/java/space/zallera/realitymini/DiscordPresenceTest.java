package space.zallera.realitymini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ApiServer;
import stubs.DiscordIpcServer;

/** The mod, loaded by the example host, shows its presence to the local Discord stand-in. */
class DiscordPresenceTest {
    @TempDir
    Path dir;

    @Test
    void presenceFramesReachTheDiscordSocket() throws Exception {
        ApiServer api = new ApiServer(0, Path.of("stubs/data"));
        DiscordIpcServer discord = new DiscordIpcServer(dir.resolve("discord-ipc-0"));
        try {
            Path gameDir = Files.createDirectories(dir.resolve("game/config")).getParent();
            Files.writeString(gameDir.resolve("config/realitymini.json"), "{\"apiBaseUrl\":\"" + api.baseUrl()
                    + "\",\"instanceId\":\"survival\",\"instanceName\":\"Survival\"}");
            ProcessBuilder game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "example.ForgeHost", gameDir.toString())
                    .redirectErrorStream(true);
            game.environment().put("XDG_RUNTIME_DIR", dir.toString());
            Process process = game.start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            assertEquals(0, process.waitFor());

            List<JsonObject> sent = discord.commands();
            assertTrue(sent.size() >= 1, sent.toString());
            JsonObject activity = sent.get(0).getAsJsonObject("args").getAsJsonObject("activity");
            assertEquals("SET_ACTIVITY", sent.get(0).get("cmd").getAsString());
            assertEquals("Survival", activity.get("name").getAsString());
            assertEquals("Playing in Main Menu", activity.get("details").getAsString());
            assertEquals("Alice", activity.get("state").getAsString());
            assertFalse(sent.get(sent.size() - 1).getAsJsonObject("args").has("activity"), "cleared on exit");
        } finally {
            discord.stop();
            api.stop();
        }
    }
}
