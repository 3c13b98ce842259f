/*
 * Stand-in for Forge's ModFileInfo, compiled for the build and the example host only and never packed into
 * the mod jar. Only the mods it declares.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModFileInfo {
    private final List<IModInfo> mods;

    public ModFileInfo(List<IModInfo> mods) {
        this.mods = mods;
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
