package space.zallera.realitymini.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a Modrinth pack: the files listed in {@code modrinth.index.json}, then the archive's
 * {@code overrides/} and {@code client-overrides/} entries, each replacing the same path before it.
 */
public final class MrpackReader {
    private static final String INDEX = "modrinth.index.json";
    private static final List<String> OVERRIDE_ROOTS = List.of("overrides/", "client-overrides/");

    private MrpackReader() {}

    public static ZipFile open(Path mrpack) throws IOException {
        return new ZipFile(mrpack.toFile());
    }

    /** Every entry by its name with forward slashes. */
    public static Map<String, ZipEntry> entriesByName(ZipFile zip) {
        Map<String, ZipEntry> entries = new LinkedHashMap<>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            entries.putIfAbsent(entry.getName().replace('\\', '/'), entry);
        }
        return entries;
    }

    /** The client's files; unsafe paths and client-unsupported files are left out. */
    public static List<SyncPlan.RemoteFile> read(Path mrpack) throws IOException {
        Map<String, SyncPlan.RemoteFile> files = new LinkedHashMap<>();
        try (ZipFile zip = open(mrpack)) {
            Map<String, ZipEntry> entries = entriesByName(zip);
            ZipEntry index = entries.get(INDEX);
            if (index == null) throw new IOException("Not a modpack: " + INDEX + " missing");
            JsonObject root;
            try (InputStream in = zip.getInputStream(index)) {
                root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException("Unreadable " + INDEX + ": " + e.getMessage(), e);
            }
            JsonArray listed = root.has("files") ? root.getAsJsonArray("files") : new JsonArray();
            for (JsonElement element : listed) {
                JsonObject file = element.getAsJsonObject();
                JsonObject env = file.has("env") ? file.getAsJsonObject("env") : null;
                if (env != null && env.has("client") && "unsupported".equals(env.get("client").getAsString())) continue;
                String path = SyncService.safePath(file.get("path").getAsString());
                JsonArray downloads = file.has("downloads") ? file.getAsJsonArray("downloads") : new JsonArray();
                if (path == null || downloads.isEmpty()) continue;
                JsonObject hashes = file.has("hashes") ? file.getAsJsonObject("hashes") : new JsonObject();
                String hash = hashes.has("sha512") ? hashes.get("sha512").getAsString()
                        : hashes.has("sha1") ? hashes.get("sha1").getAsString() : null;
                long size = file.has("fileSize") ? file.get("fileSize").getAsLong() : -1;
                files.put(path.toLowerCase(Locale.ROOT),
                        new SyncPlan.RemoteFile(path, downloads.get(0).getAsString(), size, hash, null));
            }
            for (String overrides : OVERRIDE_ROOTS) {
                for (Map.Entry<String, ZipEntry> e : entries.entrySet()) {
                    if (e.getValue().isDirectory() || !e.getKey().startsWith(overrides)) continue;
                    String path = SyncService.safePath(e.getKey().substring(overrides.length()));
                    if (path == null) continue;
                    files.put(path.toLowerCase(Locale.ROOT), new SyncPlan.RemoteFile(path, null,
                            e.getValue().getSize(), HashUtil.crc32Hash(e.getValue().getCrc()), e.getKey()));
                }
            }
        }
        return new ArrayList<>(files.values());
    }
}
