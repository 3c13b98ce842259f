/*
 * Stand-in for Forge's FMLJavaModLoadingContext, compiled for the build and the example host only and never packed into
 * the mod jar. Holds the mod event bus.
 */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus = new EventBus();

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
