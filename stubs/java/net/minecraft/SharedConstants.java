/*
 * Stand-in for Minecraft's SharedConstants, compiled for the build and the example host only and never packed into
 * the mod jar. Reports the game version 1.20.1.
 */
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion VERSION = () -> "1.20.1";

    private SharedConstants() {}

    public static WorldVersion m_183709_() {
        return VERSION;
    }
}
