/*
 * Stand-in for Forge's MinecraftForge, compiled for the build and the example host only and never packed into
 * the mod jar. Only the game event bus.
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}
