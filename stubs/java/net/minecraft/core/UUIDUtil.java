/*
 * Stand-in for Minecraft's UUIDUtil, compiled for the build and the example host only and never packed into
 * the mod jar. Only the offline-player id.
 */
package net.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {}

    /** The id an offline server gives a player name. */
    public static UUID m_235879_(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
