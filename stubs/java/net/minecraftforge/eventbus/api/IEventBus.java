/*
 * Stand-in for Forge's IEventBus, compiled for the build and the example host only and never packed into
 * the mod jar.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    void register(Object target);

    boolean post(Event event);
}
