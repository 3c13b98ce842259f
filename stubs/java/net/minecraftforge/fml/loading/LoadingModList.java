/*
 * Stand-in for Forge's LoadingModList, compiled for the build and the example host only and never packed into
 * the mod jar. It holds no mod files.
 */
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    public ModFileInfo getModFileById(String modId) {
        return null;
    }
}
