/*
 * Acts as a modlauncher transformation service only for its lifecycle hooks and registers no
 * transformers. onLoad runs first and hides the early loading window when the popup may show.
 * initialize then sets the shared Platform and game paths, locates this mod's own jar, applies
 * pending operations and, on client launches, runs the popup between two disables of the
 * early-window setting. Its finally block restores any hidden window whether initialize succeeds
 * or throws, except when exit code 3 ends the process so that changed startup mods load on the
 * next launch.
 */
package space.zallera.realitymini.boot;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.ModDirTransformerDiscoverer;

import space.zallera.realitymini.config.EarlyWindowSetting;
import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.net.LaunchArgs;
import space.zallera.realitymini.platform.Platform;
import space.zallera.realitymini.popup.LauncherPopup;
import space.zallera.realitymini.sync.PendingOps;
import space.zallera.realitymini.sync.SyncService;

/**
 * Applies any pending operations and shows the pre-launch popup on client
 * launches.
 */
public class RealityBootService implements ITransformationService {
    // -Drealitymini.popup=false skips the popup.
    private static final String POPUP_PROPERTY = "realitymini.popup";

    /**
     * Set in onLoad and cleared after restoring in initialize; null when the popup was not allowed
     * or the window is already restored.
     */
    private EarlyWindow earlyWindow;

    @Override
    public String name() {
        return "realitymini_boot";
    }

    @Override
    public void initialize(IEnvironment environment) {
        try {
            // Prefers the environment's game directory and falls back to FMLPaths.
            Path gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                    .orElseGet(FMLPaths.GAMEDIR::get);
            ForgePlatform platform = new ForgePlatform(gameDir);
            // Both are set before the sync and popup steps, which read the game directory through
            // GamePaths.
            Platform.set(platform);
            GamePaths.setGameDir(gameDir);

            // Stays null when no excluded jar contains this class, and is passed to the popup
            // unchanged.
            SyncService.selfJar = findSelfJar();

            // Apply any operations still pending.
            PendingOps.applyNow();

            String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
            // Case-insensitive substring match, so a target such as "forgeclient" shows the popup
            // while server targets skip it.
            if (target.toLowerCase(Locale.ROOT).contains("client") && popupAllowed()) {
                // Keep the early window setting off while the popup runs.
                EarlyWindowSetting.disable(GamePaths.gameDir());
                Log.LOGGER.info("Showing Reality pre-launch popup");
                // The returned int is treated as the popup's exit status.
                int exit = PopupLauncher.run(SyncService.selfJar, GamePaths.gameDir(),
                        LaunchArgs.resolve(), platform.minecraftVersion(), "forge");
                Log.LOGGER.info("Reality pre-launch popup closed (exit {}), continuing launch", exit);
                // Disable it again after the popup.
                EarlyWindowSetting.disable(GamePaths.gameDir());
                // Exit code 3: startup mods changed during sync.
                if (exit == LauncherPopup.EXIT_RESTART) {
                    Log.LOGGER.info("Startup mods changed during sync; ending this launch so the next one loads them");
                    // The current pid is passed only when operations remain.
                    if (PendingOps.count() > 0) {
                        // Hand the remaining ops to an applier that runs once
                        // this process has exited.
                        PendingOps.startApplierAfterExit(ProcessHandle.current().pid());
                    }
                    // System.exit skips the finally block, so the early window is not restored on
                    // this path.
                    System.exit(0);
                }
            }
        } catch (Throwable throwable) {
            // Any failure is logged and the launch goes on instead of aborting.
            Log.LOGGER.error("Reality pre-launch popup failed", throwable);
        } finally {
            // Restore the early window hidden in onLoad.
            if (earlyWindow != null) {
                earlyWindow.restore();
                earlyWindow = null;
            }
        }
    }

    private static boolean popupAllowed() {
        // Defaults to true; parseBoolean accepts only "true" in any case, so a value such as "yes"
        // also turns the popup off.
        if (!Boolean.parseBoolean(System.getProperty(POPUP_PROPERTY, "true"))) {
            return false;
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Also off on macOS and on headless JVMs.
        return !os.contains("mac") && !GraphicsEnvironment.isHeadless();
    }

    private static Path findSelfJar() {
        // Find the excluded jar that contains this class.
        String marker = RealityBootService.class.getName().replace('.', '/') + ".class";
        // The first excluded jar holding the marker wins; unreadable candidates are passed over.
        for (Path candidate : ModDirTransformerDiscoverer.allExcluded()) {
            try (ZipFile zip = new ZipFile(candidate.toFile())) {
                if (zip.getEntry(marker) != null) {
                    return candidate;
                }
            } catch (Exception ignored) {
                // not a readable jar; keep looking
            }
        }
        return null;
    }

    // Hide the early loading window while the popup may be shown.
    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
        // Uses the same check as initialize but without the client-target test, so the window can
        // be hidden on a non-client launch and is then restored in initialize's finally block.
        if (popupAllowed()) {
            earlyWindow = EarlyWindow.hide();
        }
    }

    @Override
    public List<ITransformer> transformers() {
        // No class transformations are contributed.
        return List.of();
    }
}
