/*
 * Supplies the Platform values for a Forge launch: loader name, mod version, Minecraft version,
 * game directory and the launcher's own arguments. Each lookup tries the richest source first and
 * falls back in a fixed order, catching any Throwable, so none of these methods throws and each
 * returns a value. The game directory is fixed at construction, while the other values are read
 * again on every call.
 */
package space.zallera.realitymini.boot;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Manifest;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import space.zallera.realitymini.platform.Platform;

public final class ForgePlatform implements Platform {
    private static final String MOD_ID = "realitymini";
    private static final String FALLBACK_MC_VERSION = "1.20.1";

    private final Path gameDir;

    public ForgePlatform(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public String loaderName() {
        return "forge";
    }

    @Override
    public String modVersion() {
        try {
            // Takes the version of the first mod declared in the mod file registered under MOD_ID;
            // the loading mod list may not be available yet, which the catch absorbs.
            ModFileInfo modFile = FMLLoader.getLoadingModList().getModFileById(MOD_ID);
            if (modFile != null && !modFile.getMods().isEmpty()) {
                return modFile.getMods().get(0).getVersion().toString();
            }
        } catch (Throwable ignored) {
            // fall through to the manifest
        }
        // Reads Implementation-Version from the manifest this class's loader resolves; a blank
        // value counts as absent.
        try (InputStream in = ForgePlatform.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            if (in != null) {
                String v = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
                if (v != null && !v.isBlank()) {
                    return v;
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }
        // Reached only when neither the mod list nor the manifest gives a version.
        return "unknown";
    }

    @Override
    public String minecraftVersion() {
        try {
            return FMLLoader.versionInfo().mcVersion();
        } catch (Throwable ignored) {
            // continue to the launch-command hint
        }
        // Fall back to the "--fml.mcVersion <version>" pair on the Java
        // command line.
        try {
            // For a command like "main --fml.mcVersion 1.20.1 --x" the token after the flag is
            // returned; stopping at length - 1 means a trailing flag with no value is skipped
            // instead of indexing past the end.
            String[] parts = System.getProperty("sun.java.command", "").split(" ");
            for (int i = 0; i < parts.length - 1; i++) {
                if ("--fml.mcVersion".equals(parts[i])) {
                    return parts[i + 1];
                }
            }
        } catch (Throwable ignored) {
            // continue to the fallback
        }
        return FALLBACK_MC_VERSION;
    }

    @Override
    public Path gameDir() {
        return gameDir;
    }

    @Override
    public List<String> loaderLaunchArguments() {
        // Read modlauncher's launch arguments reflectively; any failure
        // yields an empty list.
        try {
            // Walks Launcher.INSTANCE, then its argumentHandler, then that handler's args array;
            // the instanceof pattern also rejects a null array.
            Class<?> launcher = Class.forName("cpw.mods.modlauncher.Launcher");
            Field instanceField = launcher.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);

            Field handlerField = launcher.getDeclaredField("argumentHandler");
            handlerField.setAccessible(true);
            Object handler = handlerField.get(instance);

            Field argsField = handler.getClass().getDeclaredField("args");
            argsField.setAccessible(true);
            if (argsField.get(handler) instanceof String[] args) {
                // List.of copies into an unmodifiable list and throws on a null element, which the
                // catch turns into an empty list.
                return List.of(args);
            }
        } catch (Throwable ignored) {
            // fall through
        }
        return List.of();
    }
}
