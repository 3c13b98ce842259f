package space.zallera.realitymini.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import space.zallera.realitymini.config.AtomicFiles;

/** Per instance: the fingerprint last installed for each synced non-mod path, kept in the data dir. */
public final class InstalledState {
    private static final Gson GSON = new Gson();

    private InstalledState() {}

    /** The saved state, or an empty map; either way the caller may change it. */
    public static Map<String, String> load(String instanceId) throws IOException {
        Map<String, String> state = loadOrNull(instanceId);
        return state != null ? state : new HashMap<>();
    }

    /** The saved state, or null when nothing was saved for the instance (or it is unreadable). */
    public static Map<String, String> loadOrNull(String instanceId) throws IOException {
        Path file = file(instanceId);
        if (!Files.isRegularFile(file)) return null;
        try {
            Map<String, String> state = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    new TypeToken<HashMap<String, String>>() {}.getType());
            return state;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static void save(String instanceId, Map<String, String> state) throws IOException {
        AtomicFiles.write(file(instanceId), GSON.toJson(state));
    }

    private static Path file(String instanceId) {
        return PendingOps.dataDir().resolve("installed")
                .resolve(instanceId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }
}
