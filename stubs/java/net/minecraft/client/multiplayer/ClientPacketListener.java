/*
 * Stand-in for Minecraft's client connection, compiled for the build and the example host only and never packed into
 * the mod jar. Only the online player list.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;

public class ClientPacketListener {
    private final Collection<Object> players = new ArrayList<>();

    public Collection<Object> m_105142_() {
        return players;
    }
}
