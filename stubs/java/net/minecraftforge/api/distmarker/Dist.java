/*
 * Stand-in for Forge's Dist, compiled for the build and the example host only and never packed into
 * the mod jar.
 */
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
