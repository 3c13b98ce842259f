package space.zallera.realitymini.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.net.AuthService;
import stubs.ApiServer;

/** Planning and applying against the stub API server, for each of its three sources. */
class SyncTest {
    @TempDir
    Path gameDir;
    static ApiServer api;
    static String token;
    static final SyncService.Progress QUIET = (done, total, current) -> {};

    @BeforeAll
    static void signIn(@TempDir Path first) throws Exception {
        api = new ApiServer(0, Path.of("stubs/data"));
        Files.createDirectories(first.resolve("config"));
        Files.writeString(first.resolve("config/realitymini.json"), "{\"apiBaseUrl\":\"" + api.baseUrl() + "\"}");
        GamePaths.setGameDir(first);
        token = AuthService.login("alice", "wonderland").token();
    }

    @BeforeEach
    void freshGameDir() {
        GamePaths.setGameDir(gameDir);
    }

    @AfterAll
    static void stop() {
        api.stop();
    }

    private static SyncService.ApplyResult apply(String instance) throws Exception {
        return SyncService.apply(SyncService.plan(token, instance), token, QUIET, path -> false);
    }

    @Test
    void packPlanListsEachActionAndApplyWritesReplacesAndDeletes() throws Exception {
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        Files.copy(Path.of("stubs/data/files/survival/mods/jei-15.2.jar"), mods.resolve("jei-15.2.jar"));
        Files.writeString(mods.resolve("create-0.5.1.jar"), "old build");
        Files.writeString(mods.resolve("stale.jar"), "gone from the server");

        SyncPlan plan = SyncService.plan(token, "survival");
        assertEquals(List.of(1L, 1L, 1L, 1L), List.of(plan.count(SyncPlan.Action.ADD), plan.count(SyncPlan.Action.UPDATE),
                plan.count(SyncPlan.Action.KEEP), plan.count(SyncPlan.Action.REMOVE)));
        SyncService.apply(plan, token, QUIET, path -> false);

        assertEquals(-1, Files.mismatch(mods.resolve("create-0.5.1.jar"), Path.of("stubs/data/files/survival/mods/create-0.5.1.jar")));
        assertFalse(Files.exists(mods.resolve("stale.jar")));
        assertTrue(Files.exists(gameDir.resolve("config/survival.properties")));
        assertFalse(SyncService.plan(token, "survival").hasChanges());
    }

    @Test
    void mrpackAndContentManifestApply() throws Exception {
        apply("creative");
        assertTrue(Files.exists(gameDir.resolve("mods/worldedit-7.2.jar")));
        assertTrue(Files.exists(gameDir.resolve("config/creative.properties")));
        apply("modded");
        assertTrue(Files.exists(gameDir.resolve("mods/mekanism-10.4.jar")));
    }

    @Test
    void unsafePathsAreRefused() {
        for (String path : List.of("../x", "/etc/passwd", "C:/x", "mods/../../x", ".git/config", "config/realitymini.json")) {
            assertNull(SyncService.safePath(path), path);
        }
        assertEquals("mods/a.jar", SyncService.safePath("./mods\\a.jar"));
    }

    @Test
    void pendingOpsReplaceAndDeleteOnApplyNow() throws Exception {
        Path staged = Files.writeString(Files.createDirectories(PendingOps.stagingDir()).resolve("new.jar"), "new");
        Path target = Files.writeString(gameDir.resolve("held.jar"), "held");
        Path doomed = Files.writeString(gameDir.resolve("doomed.jar"), "x");
        PendingOps.addReplace(staged, target);
        PendingOps.addDelete(doomed);
        assertEquals(2, PendingOps.count());
        PendingOps.applyNow();
        assertEquals("new", Files.readString(target));
        assertFalse(Files.exists(doomed));
        assertEquals(0, PendingOps.count());
    }

    @Test
    void compatibilityNeedsSameVersionAndLoader() {
        assertTrue(Compatibility.check("1.20.1", "Forge", "1.20.1", "forge").isEmpty());
        assertTrue(Compatibility.check("1.21.1", "forge", "1.20.1", "forge").isPresent());
        assertTrue(Compatibility.check("1.20.1", "fabric", "1.20.1", "forge").isPresent());
    }

    @Test
    void secondApplyWhileOneRunsIsRefused() throws Exception {
        SyncPlan plan = SyncService.plan(token, "survival");
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread first = new Thread(() -> {
            try {
                SyncService.apply(plan, token, (done, total, current) -> {
                    inside.countDown();
                    try { release.await(); } catch (InterruptedException ignored) { }
                }, path -> false);
            } catch (Exception ignored) {
            }
        });
        first.start();
        inside.await();
        try {
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> apply("survival"));
            assertEquals(SyncService.ALREADY_RUNNING, refused.getMessage());
        } finally {
            release.countDown();
            first.join();
        }
    }
}
