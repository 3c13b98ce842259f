/*
 * Starts the launcher popup (popup/LauncherPopup) as a separate Java process from the mod's own
 * jar and waits for it. The Minecraft access token goes to the popup on stdin rather than on its
 * command line, and the popup's exit code is returned: 3 asks for a restart.
 */
package space.zallera.realitymini.boot;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.net.MinecraftAccount;

/** Runs the popup process. */
public final class PopupLauncher {
    private static final String MAIN = "space.zallera.realitymini.popup.LauncherPopup";

    private PopupLauncher() {
    }

    /** Present while a popup sync is changing files; holds the popup's pid. */
    public static Path syncMarker() {
        return GamePaths.dataDir().resolve("sync-running");
    }

    public static int run(Path selfJar, Path gameDir, MinecraftAccount account, String mcVersion,
            String loader) throws Exception {
        String classPath = selfJar != null ? selfJar.toString()
                : Path.of(PopupLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String inherited = System.getProperty("java.class.path", "");
        if (!inherited.isEmpty()) {
            classPath += File.pathSeparator + inherited;
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, MAIN,
                "--game-dir", gameDir.toString(),
                "--mc-version", mcVersion,
                "--loader", loader,
                "--game-pid", Long.toString(ProcessHandle.current().pid())));
        if (selfJar != null) {
            command.addAll(List.of("--self-jar", selfJar.toString()));
        }
        if (account != null && account.username() != null) {
            command.addAll(List.of("--mc-username", account.username()));
        }
        if (account != null && account.uuid() != null) {
            command.addAll(List.of("--mc-uuid", account.uuid()));
        }
        Log.LOGGER.debug("Starting popup: {}", command.get(3));
        Process process = new ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        try (OutputStream in = process.getOutputStream()) {
            String token = account == null || account.accessToken() == null ? "" : account.accessToken();
            in.write((token + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.LOGGER.warn("Could not hand the token to the popup: {}", e.toString());
        }
        return process.waitFor();
    }
}
