/*
 * Compares the instance's published content with the local game directory, then carries out the
 * difference. plan() picks a source, a published pack v2, else an mrpack archive or the content
 * mod list, and passes every path through safePath. compare() then turns that remote list, a scan
 * of mods/ and the saved installed state into ADD, UPDATE, KEEP and REMOVE entries; for a pack,
 * withLayerArchive may point some downloads at one zip layer. apply() takes a process-wide lock,
 * fetches files on four daemon workers into staging, moves them into place or defers them, and
 * runs removals only when nothing failed or went missing. lastPlan is shared state that plan()
 * sets and a finished apply clears.
 */
package space.zallera.realitymini.sync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import space.zallera.realitymini.config.EarlyWindowSetting;
import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.ApiClient;
import space.zallera.realitymini.net.ApiException;
import space.zallera.realitymini.net.InstanceService;
import space.zallera.realitymini.net.model.InstanceModels;

/** Syncs the game to the instance's content manifest. */
public final class SyncService {
    /** Number of parallel download workers. */
    private static final int DOWNLOAD_THREADS = 4;

    /** Name prefix of this mod's own files; the sync never touches them. */
    private static final String SELF_PREFIX = "realitymini";

    /** Top-level directories that are never synced. */
    private static final Set<String> BLOCKED_ROOTS = Set.of(SELF_PREFIX, "saves", "logs", "crash-reports", "screenshots");

    /** Last plan built by plan(); cleared after a plan is applied. */
    public static volatile SyncPlan lastPlan;

    /** Our own jar; the local side never deletes it. */
    public static volatile Path selfJar;

    private SyncService() {}

    /** Receives progress and per-file events while a plan is applied. */
    public interface Progress {
        /**
         * Called from the download worker threads as well as the applying thread, once per entry,
         * with done counting up to total; the first call may carry done 0 and the label "pack
         * archive" while the layer archive downloads.
         */
        void update(int done, int total, String current);

        /**
         * Called concurrently from worker threads; detail is null except for FAILED, where it
         * carries the error text from describe().
         */
        default void log(Stage stage, SyncPlan.Entry entry, String detail) {}
    }

    /** What happened to a single entry. */
    public enum Stage {
        STARTED,
        INSTALLED,
        REMOVED,
        /**
         * Reported when a replace or delete is queued in PendingOps to run after the game closes.
         */
        DEFERRED,
        /**
         * The server answered 404; counted apart from failures, but it still blocks every removal
         * in the same run.
         */
        MISSING,
        FAILED
    }

    /** Summary of an applied plan. */
    public record ApplyResult(int applied, int deferred, int missing, List<String> failed, boolean restartRequired) {
        /**
         * Missing and failed entries do not count, deferred ones do. Example: applied 0 and
         * deferred 2 gives true.
         */
        public boolean changedAnything() {
            return applied + deferred > 0;
        }
    }

    // ===== Paths =====

    public static Path gameDir() {
        return GamePaths.gameDir();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    /**
     * The file name for a manifest path like "mods/create-1.20.1.jar",
     * or null when the file is not a plain mods/ jar.
     */
    public static String modsFileName(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        // The prefix test ignores case, so "Mods/x.jar" also counts, while the returned name keeps
        // its original case.
        if (!p.toLowerCase(Locale.ROOT).startsWith("mods/")) return null;
        String name = p.substring("mods/".length());
        // Example: "mods\Create.JAR" is normalised to "mods/Create.JAR" and returns "Create.JAR";
        // "mods/sub/a.jar" and "mods/a.zip" return null, so compare() treats such paths as
        // ordinary files.
        if (name.isEmpty() || name.contains("/") || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) return null;
        return name;
    }

    /**
     * The normalized path of a file we are willing to fetch: inside the game dir, nothing hidden
     * or reserved. Null otherwise.
     */
    public static String safePath(String relative) {
        if (relative == null) return null;
        String p = relative.replace('\\', '/');
        while (p.startsWith("./")) p = p.substring(2);
        // Once leading "./" is stripped, absolute paths, any colon (drive letters included) and
        // directory paths are refused.
        if (p.isEmpty() || p.startsWith("/") || p.contains(":") || p.endsWith("/")) return null;
        // Each segment is checked, so "a//b", ".." and hidden names such as ".git" all fail;
        // refusing ".." and leading "/" keeps the later gameDir().resolve() inside the game
        // directory.
        for (String part : p.split("/")) {
            if (part.isEmpty() || part.startsWith(".") || !windowsSafe(part)) return null;
        }
        String lower = p.toLowerCase(Locale.ROOT);
        // This mod's own config files and its data folder are excluded; the test runs on the
        // lower-case copy, so "Config/RealityMini.json" is caught too.
        if (lower.equals("config/" + SELF_PREFIX + ".json")
                || (lower.startsWith("config/" + SELF_PREFIX + "-") && lower.endsWith(".json"))
                || lower.startsWith(SELF_PREFIX + "/")) return null;
        // The root is the first segment, or the whole path for a top-level file;
        // "saves/world/level.dat" gives "saves" and is refused.
        String root = lower.contains("/") ? lower.substring(0, lower.indexOf('/')) : lower;
        if (BLOCKED_ROOTS.contains(root)) return null;
        if (lower.endsWith(".keep")) return null;
        // Returns the normalised path in its original case; callers key it in lower case with
        // key().
        return p;
    }

    /** Names Windows treats as devices (CON, COM1, LPT1, ...) regardless of extension or case. */
    private static final Set<String> WINDOWS_DEVICE_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * A path segment that is also valid on Windows: none of the characters NTFS rejects,
     * no trailing dot or space, and not a reserved device name. Checked on every OS.
     */
    private static boolean windowsSafe(String part) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            // Control characters below 0x20 and the seven listed characters make the segment
            // invalid.
            if (c < 0x20 || "<>:\"|?*".indexOf(c) >= 0) return false;
        }
        // part is never empty here, because safePath rejects empty segments before calling this,
        // so the index is in range.
        char last = part.charAt(part.length() - 1);
        if (last == ' ' || last == '.') return false;
        // The device test uses the text before the first dot, so "con.txt" and "COM1.tar.gz" are
        // refused, but "console.txt" is not.
        int dot = part.indexOf('.');
        String base = dot < 0 ? part : part.substring(0, dot);
        // Trailing spaces are trimmed before Windows classifies the name.
        return !WINDOWS_DEVICE_NAMES.contains(base.trim().toLowerCase(Locale.ROOT));
    }

    // ===== Planning =====

    /**
     * Fetches the instance content and builds a plan, without changing anything.
     * Prefers a published pack v2, then a published mrpack, then the content mod list.
     * The returned plan may hold a temp file; apply() or discard() removes it.
     */
    public static SyncPlan plan(String token, String instanceId) throws Exception {
        InstanceModels.PackManifest pack;
        try {
            // A 404 means no pack v2 is published and falls through to the older sources below;
            // any other API status aborts planning.
            pack = InstanceService.fetchPackManifest(token, instanceId);
        } catch (ApiException e) {
            if (e.status != 404) throw e;
            pack = null;
        }
        if (pack != null) {
            // A pack plan holds no local archive (null), and its revision is stored as "v2:" plus
            // the pack version; withLayerArchive may then attach a layer URL.
            SyncPlan plan = withLayerArchive(
                    compare(instanceId, "v2:" + pack.version(), null, fromPack(pack)), pack);
            logPlan("pack v2 #" + pack.version(), plan);
            lastPlan = plan;
            return plan;
        }

        Log.LOGGER.info("No published pack v2 for this instance, using the modpack / content manifest");
        // Old cached archives are cleared here so that plans which were never applied do not fill
        // the cache.
        deleteStaleArchives();
        InstanceModels.ContentPayload content = InstanceService.fetchContent(token, instanceId, true);
        Path archive = null;
        List<SyncPlan.RemoteFile> remote = null;
        // Only a non-blank modpack URL switches to the archive, which then becomes the plan's
        // mrpack file.
        if (content.modpackUrl() != null && !content.modpackUrl().isBlank()) {
            try {
                archive = downloadMrpack(content.modpackUrl(), instanceId);
                remote = MrpackReader.read(archive);
            } catch (InterruptedException e) {
                deleteQuietly(archive);
                throw e;
            } catch (Exception e) {
                deleteQuietly(archive);
                // A broken or missing archive must not turn into an empty list below, that
                // would request mass deletion. Abort the sync instead.
                Log.LOGGER.warn("Modpack unavailable, not syncing: {}", e.toString());
                throw new IOException("Could not read the server's modpack: " + describe(e), e);
            }
        }
        // Reached when there is no modpack URL; a null mod list gives an empty desired list here.
        if (remote == null) remote = fromManifest(content.mods());

        SyncPlan plan;
        String source;
        try {
            // Until the plan exists nothing else owns the archive, so a failing compare deletes it
            // in the catch below.
            plan = compare(instanceId, content.manifestRevision(), archive, remote);
            source = archive != null ? "modpack" : "content manifest";
        } catch (Exception e) {
            deleteQuietly(archive);
            throw e;
        }
        logPlan(source, plan);
        // A plan without changes drops its temp archive at once, so the file does not linger in
        // the cache.
        if (!plan.hasChanges()) plan.discard();
        lastPlan = plan;
        return plan;
    }

    /** One status line per sync, so a player can see what is happening on the instance. */
    private static void logPlan(String source, SyncPlan plan) {
        // The suffix is printed only when withLayerArchive attached a layer URL to the plan.
        Log.LOGGER.info("Sync plan from {}: {} files, add {}, update {}, remove {}{}",
                source, plan.entries().size(),
                plan.count(SyncPlan.Action.ADD),
                plan.count(SyncPlan.Action.UPDATE),
                plan.count(SyncPlan.Action.REMOVE),
                plan.archiveUrl() != null ? " (unpacking from the pack archive)" : "");
        if (!plan.isSafe()) {
            // Never refuse a plan silently.
            Log.LOGGER.warn("Sync plan refused: it removes mods but the server listed none");
        }
    }

    private static Path cacheDir() {
        return PendingOps.dataDir().resolve("cache");
    }

    /** Downloads the published mrpack to the cache directory; caller deletes it. */
    private static Path downloadMrpack(String url, String instanceId)
            throws IOException, InterruptedException {
        Path dir = cacheDir();
        Files.createDirectories(dir);
        // The instance id keeps only letters, digits, '_' and '-', so "a/b:c" becomes "a_b_c"; the
        // "pack-" prefix and ".mrpack" suffix match the glob that deleteStaleArchives cleans.
        Path out = Files.createTempFile(dir, "pack-" + instanceId.replaceAll("[^A-Za-z0-9_-]", "_") + "-", ".mrpack");
        try {
            int status = ApiClient.downloadToFile(url, out);
            // A non-2xx status becomes an IOException, which the catch below also handles, so the
            // file is deleted.
            if (status < 200 || status >= 300) throw new IOException("Modpack download failed: HTTP " + status);
            return out;
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Never leave a partial archive behind.
            deleteQuietly(out);
            throw e;
        }
    }

    /** Removes cached archives older than 24 hours. */
    private static void deleteStaleArchives() {
        Path dir = cacheDir();
        if (!Files.isDirectory(dir)) return;
        // The cutoff is now minus 24 hours, compared against each file's last-modified time.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        try (var files = Files.newDirectoryStream(dir, "pack-*.mrpack")) {
            for (Path file : files) {
                try {
                    // An error on one file is ignored so the others are still checked; an
                    // unreadable directory just ends the cleanup.
                    if (Files.getLastModifiedTime(file).toMillis() < cutoff) Files.deleteIfExists(file);
                } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }

    /** Files from a published pack: mods and files that are not server-only. */
    static List<SyncPlan.RemoteFile> fromPack(InstanceModels.PackManifest pack) {
        // The LinkedHashMap keyed by lower-case path keeps manifest order and lets the first of
        // two case variants win; mods go in before files, so a mod beats a file with the same
        // path.
        Map<String, SyncPlan.RemoteFile> files = new LinkedHashMap<>();
        if (pack.mods() != null) {
            for (InstanceModels.PackMod m : pack.mods()) {
                // Null entries, server-side entries and paths safePath refuses are dropped;
                // entries without a URL are skipped as well.
                String path = m == null || "server".equals(m.side()) ? null : safePath(m.path());
                if (path == null || m.url() == null) continue;
                // The sha512 is used unless it is null or blank; otherwise the sha1, which may
                // itself be null.
                String hash = m.sha512() != null && !m.sha512().isBlank() ? m.sha512() : m.sha1();
                // An unknown size is stored as -1; the archive entry is null here, and only
                // withLayerArchive fills it.
                files.putIfAbsent(key(path), new SyncPlan.RemoteFile(
                        path, m.url(), m.size() == null ? -1 : m.size(), hash, null));
            }
        }
        if (pack.files() != null) {
            for (InstanceModels.PackFile f : pack.files()) {
                String path = f == null || "server".equals(f.side()) ? null : safePath(f.path());
                if (path == null || f.url() == null) continue;
                // Prefer the sha256; the crc32 is used only when the pack gives no sha256.
                String hash = f.sha256() != null && !f.sha256().isBlank() ? f.sha256()
                        : f.crc32() != null ? HashUtil.crc32Hash(f.crc32()) : f.sha256();
                // If sha256 is blank and there is no crc32, the blank or null sha256 itself is
                // passed on as the hash.
                files.putIfAbsent(key(path), new SyncPlan.RemoteFile(
                        path, f.url(), f.size() == null ? -1 : f.size(), hash, null));
            }
        }
        return new ArrayList<>(files.values());
    }

    /** Prefer the pack's zip layer when most of its fetched files are outdated. */
    static SyncPlan withLayerArchive(SyncPlan plan, InstanceModels.PackManifest pack) {
        // Without both files and layers there is nothing to redirect, and the plan comes back
        // unchanged.
        if (pack.files() == null || pack.layers() == null) return plan;

        // Index archived pack files by path.
        Map<String, InstanceModels.PackFile> byPath = new HashMap<>();
        for (InstanceModels.PackFile f : pack.files()) {
            if (f != null && f.path() != null && f.entry() != null) {
                // Only files with an archive entry can come from a layer; the key is lower case
                // with forward slashes, the same as plan entry paths after safePath.
                byPath.put(key(f.path().replace('\\', '/')), f);
            }
        }

        // How much the app would still have to fetch one file at a time, per layer.
        Map<String, Long> layerBytes = new HashMap<>();
        Map<String, Integer> layerCount = new HashMap<>();
        for (SyncPlan.Entry e : plan.entries()) {
            InstanceModels.PackFile f = byPath.get(key(e.path()));
            if (f == null) continue;
            // Only ADD and UPDATE count, since KEEP and REMOVE fetch nothing.
            if (e.action() == SyncPlan.Action.ADD || e.action() == SyncPlan.Action.UPDATE) {
                // A file without a size adds 0 bytes but still counts toward the layer's file
                // total.
                layerBytes.merge(f.layer(), f.size() == null ? 0L : f.size(), Long::sum);
                layerCount.merge(f.layer(), 1, Integer::sum);
            }
        }
        // Downloading a whole layer is only worth it if most of it is actually needed.
        final double layerBytesShare = 0.6;
        final int layerFileCount = 300;

        // Use only zip layers, and the one with the most needed bytes.
        InstanceModels.PackLayer best = null;
        for (InstanceModels.PackLayer l : pack.layers()) {
            if (l == null || !"zip".equals(l.kind()) || l.url() == null) continue;
            // Layers with no needed file are skipped, which also keeps layerBytes.get and
            // layerCount.get below from returning null.
            if (!layerBytes.containsKey(l.id())) continue;
            // A layer of unknown size counts as 0 bytes, so its byte test always passes.
            long size = l.size() == null ? 0L : l.size();
            // Example: a 100 MB layer with 70 MB needed qualifies (70 >= 60); with 50 MB needed it
            // qualifies only if at least 300 of its files are needed.
            boolean useful = layerBytes.get(l.id()) >= size * layerBytesShare
                    || layerCount.get(l.id()) >= layerFileCount;
            if (!useful) continue;
            // The comparison is strict, so on a tie the earlier layer in the list is kept.
            if (best == null || layerBytes.get(l.id()) > layerBytes.get(best.id())) best = l;
        }
        if (best == null) return plan;

        List<SyncPlan.Entry> out = new ArrayList<>(plan.entries().size());
        for (SyncPlan.Entry e : plan.entries()) {
            InstanceModels.PackFile f = byPath.get(key(e.path()));
            // Only ADD and UPDATE entries in the chosen layer get its archive entry; all other
            // entries keep their remote file unchanged and are fetched one by one.
            boolean inLayer = f != null && best.id().equals(f.layer())
                    && (e.action() == SyncPlan.Action.ADD || e.action() == SyncPlan.Action.UPDATE);
            if (inLayer) {
                SyncPlan.RemoteFile r = e.remote();
                out.add(new SyncPlan.Entry(e.action(), e.path(), e.local(),
                        new SyncPlan.RemoteFile(r.path(), r.url(), r.size(), r.hash(), f.entry())));
            } else {
                out.add(e);
            }
        }
        // The new plan carries the layer URL instead of a local archive; applyLocked downloads
        // that URL once and unpacks from it.
        return new SyncPlan(plan.instanceId(), plan.manifestRevision(), null, best.url(), List.copyOf(out));
    }

    private static List<SyncPlan.RemoteFile> fromManifest(List<InstanceModels.ContentMod> mods) {
        Map<String, SyncPlan.RemoteFile> files = new LinkedHashMap<>();
        if (mods == null) return new ArrayList<>();
        for (InstanceModels.ContentMod mod : mods) {
            // Null entries and refused paths are dropped; the first of two case variants wins.
            String path = mod == null ? null : safePath(mod.filename());
            if (path == null) continue;
            // A blank URL becomes null; applyLocked then calls fetchUrls to find one.
            String url = mod.url() != null && !mod.url().isBlank() ? mod.url() : null;
            files.putIfAbsent(key(path), new SyncPlan.RemoteFile(
                    path, url, mod.size() == null ? -1 : mod.size(), mod.hash(), null));
        }
        return new ArrayList<>(files.values());
    }

    private static SyncPlan compare(String instanceId, String revision, Path archive,
                                    List<SyncPlan.RemoteFile> desired) throws IOException {
        Map<String, Path> local = scanLocalMods();
        Map<String, String> state = InstalledState.loadOrNull(instanceId);
        // Without saved state, files present on disk are adopted as they are.
        boolean adopt = state == null;
        if (adopt) state = new HashMap<>();
        Path gameDir = gameDir();

        Map<String, SyncPlan.RemoteFile> remoteMods = new LinkedHashMap<>();
        Map<String, SyncPlan.RemoteFile> remoteFiles = new LinkedHashMap<>();
        for (SyncPlan.RemoteFile file : desired) {
            // Plain mods/ jars are matched by file name against the mods/ scan; every other path,
            // including nested folders under mods/, is matched against the file on disk.
            String modName = modsFileName(file.path());
            if (modName != null) {
                // Our own jars are never added or updated.
                if (key(modName).startsWith(SELF_PREFIX)) continue;
                // Our own jars are filtered out by the prefix test just above; if two names
                // collide in lower case, the first one wins.
                remoteMods.putIfAbsent(key(modName), file);
            } else {
                remoteFiles.putIfAbsent(key(file.path()), file);
            }
        }

        List<SyncPlan.Entry> entries = new ArrayList<>();
        for (var e : remoteMods.entrySet()) {
            SyncPlan.RemoteFile remote = e.getValue();
            // Removing the match leaves only unwanted jars in local for the REMOVE pass. A
            // disabled jar is found under its enabled name, so a matching hash keeps it disabled,
            // and an UPDATE writes to the .jar.disabled path.
            Path localFile = local.remove(e.getKey());
            if (localFile == null) {
                entries.add(new SyncPlan.Entry(SyncPlan.Action.ADD, remote.path(), null, remote));
            } else if (HashUtil.matches(localFile, remote.hash(), remote.size())) {
                entries.add(new SyncPlan.Entry(SyncPlan.Action.KEEP, remote.path(), localFile, remote));
            } else {
                entries.add(new SyncPlan.Entry(SyncPlan.Action.UPDATE, remote.path(), localFile, remote));
            }
        }
        // Everything in mods/ not required by the manifest (and not ours) goes.
        for (Path leftover : local.values()) {
            if (isProtected(leftover)) continue;
            entries.add(new SyncPlan.Entry(SyncPlan.Action.REMOVE,
                    "mods/" + leftover.getFileName(), leftover, null));
        }

        boolean stateChanged = false;
        for (SyncPlan.RemoteFile remote : remoteFiles.values()) {
            // remote.path() came through safePath, so this resolves inside the game directory.
            Path localFile = gameDir.resolve(remote.path());
            // A directory where the server expects a file is left untouched.
            if (Files.isDirectory(localFile)) continue;
            if (!Files.exists(localFile)) {
                entries.add(new SyncPlan.Entry(SyncPlan.Action.ADD, remote.path(), null, remote));
                continue;
            }
            // The saved state maps each path to the fingerprint last installed; an equal entry
            // means the file is treated as current without hashing it.
            String fingerprint = HashUtil.fingerprint(remote.hash(), remote.size());
            if (fingerprint == null) {
                // No hash to check against: keep the local copy.
                entries.add(new SyncPlan.Entry(SyncPlan.Action.KEEP, remote.path(), localFile, remote));
            } else if (!fingerprint.equals(state.get(remote.path()))) {
                // On a first sync, adopt the local file without hashing.
                if (!adopt && !HashUtil.matches(localFile, remote.hash(), remote.size())) {
                    // Reached only when the state disagrees, this is not a first sync, and the
                    // hash on disk differs.
                    entries.add(new SyncPlan.Entry(SyncPlan.Action.UPDATE, remote.path(), localFile, remote));
                } else {
                    // Already in place, but say so in the state, or this file is re-hashed on
                    // every scan.
                    state.put(remote.path(), fingerprint);
                    stateChanged = true;
                    entries.add(new SyncPlan.Entry(SyncPlan.Action.KEEP, remote.path(), localFile, remote));
                }
            } else {
                entries.add(new SyncPlan.Entry(SyncPlan.Action.KEEP, remote.path(), localFile, remote));
            }
        }
        // Fingerprints adopted or confirmed while planning are saved even if the plan is never
        // applied.
        if (stateChanged) InstalledState.save(instanceId, state);

        // Enum declaration order of Action decides the grouping; mods come first within an action
        // because false sorts before true.
        entries.sort(Comparator.comparing(SyncPlan.Entry::action)
                .thenComparing(e -> !e.isMod()) // mods group together within an action
                .thenComparing(e -> e.path().toLowerCase(Locale.ROOT)));
        return new SyncPlan(instanceId, revision, archive, null, List.copyOf(entries));
    }

    /** Jars in mods/ by lower-case name; a disabled jar counts under its enabled name. */
    private static Map<String, Path> scanLocalMods() throws IOException {
        // Keys are lower case, so "Create.jar" and "create.jar" collide, and the one the stream
        // lists later wins; directory streams give no fixed order.
        Map<String, Path> local = new HashMap<>();
        Path dir = modsDir();
        if (!Files.isDirectory(dir)) return local;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                if (!Files.isRegularFile(p)) continue;
                String name = key(p.getFileName().toString());
                // An enabled jar always wins over its disabled copy, whatever order they come in:
                // put replaces an entry, putIfAbsent never does.
                if (name.endsWith(".jar")) local.put(name, p);
                else if (name.endsWith(".jar.disabled")) {
                    // Strip the ".disabled" marker so ADD does not download a second copy
                    local.putIfAbsent(name.substring(0, name.length() - ".disabled".length()), p);
                }
            }
        }
        return local;
    }

    private static boolean isProtected(Path jar) {
        // Protects any jar whose lower-case name starts with the prefix and, when selfJar is set,
        // the jar with the same file name compared without case.
        String name = key(jar.getFileName().toString());
        if (name.startsWith(SELF_PREFIX)) return true; // our own files
        Path self = selfJar;
        return self != null && self.getFileName() != null
                && key(self.getFileName().toString()).equals(name);
    }

    // ===== Apply =====

    /** Held while a plan is applied. */
    static final ReentrantLock APPLY_LOCK = new ReentrantLock();

    /** Message in the IllegalStateException thrown when another apply in this process holds the lock. */
    public static final String ALREADY_RUNNING = "Sync already running";

    /** How long apply waits for its download workers to stop. */
    static final long WORKER_STOP_MILLIS = 5000;

    /** True while an apply runs in this process. */
    public static boolean isApplying() {
        // Reports any holder of the lock, not only the calling thread, and the answer can change
        // right after it is read.
        return APPLY_LOCK.isLocked();
    }

    /** Applies the plan. Safe by construction: if any download failed, nothing is removed. */
    public static ApplyResult apply(SyncPlan plan, String token, Progress progress,
                                    Predicate<Path> gameLoaded) throws Exception {
        // Checked before the lock is taken, so an unsafe plan is refused without blocking another
        // apply.
        if (!plan.isSafe()) {
            // A plan with removals and zero desired files must never be applied
            throw new IllegalStateException(Lang.t("sync.unsafe"));
        }
        // Only one apply at a time.
        if (!APPLY_LOCK.tryLock()) {
            throw new IllegalStateException(ALREADY_RUNNING);
        }
        try {
            // The finally block below discards the plan and unlocks even when applyLocked throws.
            return applyLocked(plan, token, progress, gameLoaded);
        } finally {
            // The plan's temp archive is removed either way.
            plan.discard();
            APPLY_LOCK.unlock();
        }
    }

    private static ApplyResult applyLocked(SyncPlan plan, String token, Progress progress,
                                           Predicate<Path> gameLoaded) throws Exception {
        // Both lists keep the plan's sorted order; KEEP entries are neither fetched nor counted in
        // total.
        List<SyncPlan.Entry> downloads = plan.entries().stream()
                .filter(e -> e.action() == SyncPlan.Action.ADD || e.action() == SyncPlan.Action.UPDATE)
                .toList();
        List<SyncPlan.Entry> removals = plan.entries().stream()
                .filter(e -> e.action() == SyncPlan.Action.REMOVE).toList();

        // Per-file URLs are fetched only if some file has neither a URL nor an archive entry.
        boolean needsUrls = downloads.stream().anyMatch(
                e -> e.remote().url() == null && e.remote().zipEntry() == null);
        // When every download has a URL or an archive entry, no extra request is made, and the
        // empty map is only read.
        Map<String, String> urls = needsUrls ? fetchUrls(token, plan.instanceId()) : Map.of();

        Files.createDirectories(PendingOps.stagingDir());
        Files.createDirectories(modsDir());

        // Example: 5 downloads and 2 removals give total 7; skipped removals still advance done,
        // so a run that finishes ends with done equal to total.
        int total = downloads.size() + removals.size();
        Path mrpack = plan.mrpackFile();
        Path sharedCache = null;
        // The layer archive is fetched only when no local archive exists, the plan has a layer
        // URL, and at least one download names an archive entry.
        if (mrpack == null && plan.archiveUrl() != null
                && downloads.stream().anyMatch(e -> e.remote().zipEntry() != null)) {
            progress.update(0, total, "pack archive");
            // A failed archive download is not a sync failure: files are then fetched one by one.
            try {
                // sharedCache marks the archive this method owns and deletes in the finally below;
                // a plan's own mrpack is removed by plan.discard() in apply().
                sharedCache = downloadMrpack(plan.archiveUrl(), plan.instanceId());
                mrpack = sharedCache;
            } catch (Exception e) {
                // mrpack stays null here, so fetchOne uses each file's URL, and entries without
                // one fail in copyFromZip.
                Log.LOGGER.warn("Pack archive download failed, fetching files one by one: {}", e.toString());
            }
        }
        // Lambdas below capture the archive path; it must not change after the download.
        Path archive = mrpack;

        // Atomics, because all four workers update these counters at the same time.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger applied = new AtomicInteger();
        AtomicInteger deferred = new AtomicInteger();
        AtomicInteger missing = new AtomicInteger();
        AtomicBoolean changedRunning = new AtomicBoolean();
        // Synchronized, since workers add failures concurrently; the removal loop adds more later
        // on this thread.
        List<String> failedPaths = Collections.synchronizedList(new ArrayList<>());
        // path → fingerprint of files pulled in successfully this run. Persisted once after
        // the join so a full sync does one state write, not one per file.
        Map<String, String> installedNow = new ConcurrentHashMap<>();

        // Daemon threads keep the pool from holding the JVM open if the bounded stop below gives
        // up.
        ExecutorService pool = Executors.newFixedThreadPool(DOWNLOAD_THREADS, r -> {
            Thread t = new Thread(r, "RealityMini-Download");
            t.setDaemon(true);
            return t;
        });

        try {
            List<Future<?>> futures = new ArrayList<>();
            for (SyncPlan.Entry entry : downloads) {
                futures.add(pool.submit(() -> {
                    try {
                        progress.log(Stage.STARTED, entry, null);
                        Fetched r = fetchOne(archive, entry, urls);
                        (r.outcome == Outcome.APPLIED ? applied : deferred).incrementAndGet();
                        // Recorded for applied and deferred outcomes alike, so a deferred replace
                        // is already in the state before the game closes.
                        rememberInstalled(installedNow, entry);
                        // gameLoaded is tested on each changed path; for a deferred replace that
                        // includes the live target.
                        if (r.changed.stream().anyMatch(gameLoaded)) changedRunning.set(true);
                        progress.log(r.outcome == Outcome.APPLIED ? Stage.INSTALLED : Stage.DEFERRED, entry, null);
                    } catch (MissingOnServerException missingError) {
                        // The file is gone from the server: counted apart from failures.
                        missing.incrementAndGet();
                        progress.log(Stage.MISSING, entry, null);
                    } catch (Exception e) {
                        // The text is "path: message", the same form the log and ApplyResult use.
                        failedPaths.add(entry.path() + ": " + describe(e));
                        progress.log(Stage.FAILED, entry, describe(e));
                    } finally {
                        // Every entry counts as progress, failed or not.
                        progress.update(done.incrementAndGet(), total, entry.path());
                    }
                }));
            }
            // Wait for all downloads; unhandled exceptions are caught by each task above
            for (Future<?> f : futures) f.get();
        } finally {
            // shutdownNow interrupts any worker still running, for example after f.get was
            // interrupted; in a normal run every task has already finished.
            pool.shutdownNow();
            // Stop the workers before the shared archive is deleted.
            awaitWorkers(pool, WORKER_STOP_MILLIS);
            // Runs after the workers stop or after the wait times out.
            deleteQuietly(sharedCache);
        }

        // Removals never run when any download failed or is no longer available: a half-applied
        // manifest revision must not also break dependencies by deleting mods.
        if (!failedPaths.isEmpty() || missing.get() > 0) {
            for (SyncPlan.Entry entry : removals) {
                // Each skipped removal is logged with the counts that blocked it.
                Log.LOGGER.warn("Not removing {}: {} download(s) failed, {} missing on the server",
                        entry.path(), failedPaths.size(), missing.get());
                progress.update(done.incrementAndGet(), total, entry.path());
            }
        } else {
            for (SyncPlan.Entry entry : removals) {
                try {
                    // Tested before the delete, while the path still names the loaded jar.
                    if (gameLoaded.test(entry.local())) changedRunning.set(true);
                    // deleteIfExists also succeeds for a file that is already gone, and that
                    // counts as applied.
                    Files.deleteIfExists(entry.local());
                    applied.incrementAndGet();
                    progress.log(Stage.REMOVED, entry, null);
                } catch (IOException ioError) {
                    // File in use: delete it after the game closes.
                    try {
                        // The delete is queued in PendingOps for after the game closes; if even
                        // that fails, the entry counts as failed.
                        PendingOps.addDelete(entry.local());
                        deferred.incrementAndGet();
                        progress.log(Stage.DEFERRED, entry, null);
                    } catch (IOException recoverError) {
                        // The jar stays and the next sync plans the removal again
                        failedPaths.add(entry.path() + ": " + describe(recoverError));
                        progress.log(Stage.FAILED, entry, describe(recoverError));
                    }
                }
                progress.update(done.incrementAndGet(), total, entry.path());
            }
        }

        // Record what was installed, even when other files failed.
        var installed = InstalledState.load(plan.instanceId());
        // Merged into a fresh load of the state, so fingerprints that compare() saved while
        // planning are kept.
        installed.putAll(installedNow);
        InstalledState.save(plan.instanceId(), installed);

        var settings = ModSettings.get();
        // Only a run without failures marks the revision as synced.
        if (failedPaths.isEmpty()) settings.manifestRevision = plan.manifestRevision();
        // A run with only missing files still records the revision and clears lastSyncFailed.
        settings.lastSyncFailed = !failedPaths.isEmpty();
        settings.save();

        EarlyWindowSetting.disable(gameDir());

        Log.LOGGER.info("Sync applied: {} done, {} after the game closes, {} missing on server, {} failed",
                applied.get(), deferred.get(), missing.get(), failedPaths.size());
        // At most the first 20 failures get their own log line; all of them stay in the result.
        for (String failed : failedPaths.subList(0, Math.min(failedPaths.size(), 20))) {
            Log.LOGGER.warn("Sync failed: {}", failed);
        }
        // Cleared whether or not files failed.
        lastPlan = null;

        if (changedRunning.get()) {
            Log.LOGGER.info("Sync changed a file the running game already loaded; "
                    + "the game has to be started again");
        }
        // List.copyOf gives the caller a fixed snapshot of the synchronized list.
        return new ApplyResult(applied.get(), deferred.get(), missing.get(),
                List.copyOf(failedPaths), changedRunning.get());
    }

    /** Waits until every pool worker has stopped, or the deadline passes. */
    static void awaitWorkers(ExecutorService pool, long deadlineMillis) {
        // Clears and remembers a pending interrupt first, because awaitTermination would otherwise
        // throw at once; the finally restores the flag.
        boolean interrupted = Thread.interrupted();
        // nanoTime gives a deadline that clock changes cannot move.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMillis);
        try {
            while (true) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    Log.LOGGER.warn("Download workers did not stop within {} ms", deadlineMillis);
                    return;
                }
                try {
                    // After a false return the next pass sees remaining <= 0 and logs; after an
                    // interrupt it waits again for the time that is left.
                    if (pool.awaitTermination(remaining, TimeUnit.NANOSECONDS)) return;
                    // awaitTermination returned false: the deadline passed
                } catch (InterruptedException e) {
                    // One out-of-band interrupt must not turn the bounded wait into a busy loop.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /** Jar-relative paths a loader reads during service discovery, before the loading popup. */
    private static final List<String> EARLY_SERVICES = List.of(
            "META-INF/services/cpw.mods.modlauncher.api.ITransformationService",
            "META-INF/services/cpw.mods.modlauncher.serviceapi.ILaunchPluginService",
            "META-INF/services/net.minecraftforge.forgespi.locating.IModLocator",
            "META-INF/services/net.minecraftforge.forgespi.locating.IDependencyLocator");

    /** True when a jar registers a service that is read at startup, before the loading popup exists. */
    public static boolean loadsBeforePopup(Path modJar) {
        // Missing, non-regular and protected jars return false, as does any jar that cannot be
        // opened as a zip.
        if (modJar == null || !Files.isRegularFile(modJar) || isProtected(modJar)) return false;
        try (ZipFile zip = new ZipFile(modJar.toFile())) {
            // True if any one of the four service files exists in the jar.
            return EARLY_SERVICES.stream().anyMatch(name -> zip.getEntry(name) != null);
        } catch (IOException e) {
            return false;
        }
    }

    /** Makes a successful non-mod download count as current, not as "never installed". */
    private static void rememberInstalled(Map<String, String> installed, SyncPlan.Entry entry) {
        // Mod files are tracked by their presence in mods/, not by the state file
        if (entry.isMod() || entry.remote() == null) return;
        // Without a fingerprint nothing is recorded, so compare() finds the file again and keeps
        // it through its null-fingerprint branch.
        String f = HashUtil.fingerprint(entry.remote().hash(), entry.remote().size());
        if (f != null) installed.put(entry.path(), f);
    }

    private static Map<String, String> fetchUrls(String token, String instanceId) throws Exception {
        // Download URLs come from the content endpoint
        InstanceModels.ContentPayload full = InstanceService.fetchContent(token, instanceId, false);
        Map<String, String> urls = new HashMap<>();
        if (full.mods() != null) {
            for (InstanceModels.ContentMod mod : full.mods()) {
                String path = mod == null ? null : safePath(mod.filename());
                if (path != null && mod.url() != null && !mod.url().isBlank()) {
                    // Keys are the lower-case safe paths, matching the key(remote.path()) lookup
                    // in fetchOne.
                    urls.put(key(path), mod.url());
                }
            }
        }
        return urls;
    }

    /** What fetchOne did: applied outright, or pended behind the running game. */
    private enum Outcome { APPLIED, DEFERRED }

    /** Result of fetching one file: its outcome and the local files whose content changed. */
    private record Fetched(Outcome outcome, List<Path> changed) {}

    /** The server answered 404 for the file. */
    private static final class MissingOnServerException extends IOException {
        /**
         * Extends IOException, so code that handles IOException still sees a failure; applyLocked
         * catches this type first to count it as missing.
         */
        MissingOnServerException() { super("Not on server"); }
    }

    private static Fetched fetchOne(Path mrpack, SyncPlan.Entry entry, Map<String, String> urls)
            throws Exception {
        SyncPlan.RemoteFile remote = entry.remote();
        // Staging mirrors the manifest path, and the ".part" sibling holds the data until the hash
        // check, so the staged name is written only after that check.
        Path staged = PendingOps.stagingDir().resolve(remote.path());
        Path part = staged.resolveSibling(staged.getFileName() + ".part");
        Files.createDirectories(staged.getParent());

        // The archive is used when the entry names an archive entry and either an archive is
        // present or no URL exists to fall back on; with neither, copyFromZip throws.
        if (remote.zipEntry() != null && (mrpack != null || remote.url() == null)) {
            // Unpack from the archive; fall back to the file's own URL if that fails.
            try {
                copyFromZip(mrpack, remote.zipEntry(), part);
            } catch (IOException unpackError) {
                // With no URL to fall back on, the unpack error becomes the entry's failure.
                if (remote.url() == null) throw unpackError;
                Log.LOGGER.warn("Could not unpack {} from the archive, downloading it instead: {}",
                        remote.path(), unpackError.toString());
                download(remote.url(), part);
            }
        } else {
            // Falls back to the URLs from fetchUrls, looked up by lower-case path.
            String url = remote.url() != null ? remote.url() : urls.get(key(remote.path()));
            if (url == null) throw new IOException("No download URL");
            download(url, part);
        }

        // When the remote gives no fingerprint, the download is accepted without a check.
        if (HashUtil.fingerprint(remote.hash(), remote.size()) != null
                && !HashUtil.matches(part, remote.hash(), remote.size())) {
            deleteQuietly(part);
            throw new IOException("Hash mismatch");
        }
        // Move the verified file into staging.
        Files.move(part, staged, StandardCopyOption.REPLACE_EXISTING);

        // UPDATE overwrites the existing local path, which may be a .jar.disabled file; ADD writes
        // to the manifest path under the game directory.
        Path target = entry.local() != null ? entry.local()
                : gameDir().resolve(remote.path());
        Files.createDirectories(target.getParent());
        // An existing target that cannot be replaced now is replaced after the game closes.
        try {
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
            return new Fetched(Outcome.APPLIED, List.of(target));
        } catch (IOException e) {
            // Only a replace can be deferred; a failed move for a new file is a failure.
            if (entry.local() == null) throw e; // not an existing file: nothing to defer
            // The staged file stays in staging until PendingOps moves it over the target.
            PendingOps.addReplace(staged, target);
            // Two contents changed: the live jar (not yet overwritten) and the staged file
            // that replaces it once the game closes.
            return new Fetched(Outcome.DEFERRED, List.of(target, staged));
        }
    }

    private static void download(String url, Path part) throws IOException, InterruptedException {
        int status = ApiClient.downloadToFile(url, part);
        if (status >= 200 && status < 300) return;
        deleteQuietly(part); // never leave a half-finished file behind
        // A 404 gets its own exception so the entry is counted as missing, not failed.
        if (status == 404) throw new MissingOnServerException();
        throw new IOException("HTTP " + status);
    }

    /** Copies one entry out of the archive; fails on a missing archive or entry. */
    static void copyFromZip(Path mrpack, String zipEntry, Path part) throws IOException {
        if (mrpack == null) throw new IOException("Modpack archive missing");
        try (ZipFile zip = MrpackReader.open(mrpack)) {
            // Backslashes in the entry name are turned into forward slashes before the name is
            // looked up in the archive.
            ZipEntry entry = MrpackReader.entriesByName(zip).get(zipEntry.replace('\\', '/'));
            if (entry == null) throw new IOException("Missing in modpack: " + zipEntry);
            try (InputStream in = zip.getInputStream(entry)) {
                // REPLACE_EXISTING lets a leftover .part file from an earlier run be overwritten.
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Exception messages may be null; the log line must still say what failed. */
    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static String key(String name) {
        // Locale.ROOT makes the lower-casing ignore the user's locale, so "I" still becomes "i"
        // under a Turkish locale.
        return name.toLowerCase(Locale.ROOT);
    }

    private static void deleteQuietly(Path file) {
        // A null path is allowed, so callers can pass an archive that was never created.
        if (file == null) return;
        try { Files.deleteIfExists(file); } catch (IOException ignored) {}
    }
}
