package space.zallera.realitymini.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Turns off Forge's early loading window (earlyWindowControl in config/fml.toml). */
public final class EarlyWindowSetting {
    private static final String KEY = "earlyWindowControl";

    private EarlyWindowSetting() {}

    /** Sets the key to false, keeping the rest of the file; failures are only logged. */
    public static void disable(Path gameDir) {
        Path file = gameDir.resolve("config").resolve("fml.toml");
        try {
            List<String> lines = Files.exists(file)
                    ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().startsWith(KEY)) {
                    if (lines.get(i).trim().replace(" ", "").equals(KEY + "=false")) return;
                    lines.set(i, KEY + " = false");
                    found = true;
                }
            }
            if (!found) lines.add(KEY + " = false");
            AtomicFiles.write(file, String.join("\n", lines) + "\n");
        } catch (IOException e) {
            Log.LOGGER.warn("Could not turn off the early window: {}", e.toString());
        }
    }
}
