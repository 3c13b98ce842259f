/*
 * Stand-in for Forge's FMLLoader, compiled for the build and the example host only and never packed into
 * the mod jar. A client launch of 1.20.1 whose loading mod list holds
 * no mod files, as before mods are discovered.
 */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static final LoadingModList MODS = new LoadingModList();

    private FMLLoader() {}

    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static LoadingModList getLoadingModList() {
        return MODS;
    }

    public static VersionInfo versionInfo() {
        return new VersionInfo("1.20.1");
    }
}
