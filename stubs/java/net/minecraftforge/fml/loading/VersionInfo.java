/*
 * Stand-in for Forge's VersionInfo, compiled for the build and the example host only and never packed into
 * the mod jar. Only the Minecraft version.
 */
package net.minecraftforge.fml.loading;

public record VersionInfo(String mcVersion) {
}
