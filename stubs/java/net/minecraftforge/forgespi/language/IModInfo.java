/*
 * Stand-in for Forge's IModInfo, compiled for the build and the example host only and never packed into
 * the mod jar. Only the version.
 */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    Object getVersion();
}
