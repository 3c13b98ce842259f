/*
 * Stand-in for Forge's FMLClientSetupEvent, compiled for the build and the example host only and never packed into
 * the mod jar. Work enqueued here runs when the
 * host calls runEnqueuedWork, as Forge runs it on the main thread after setup.
 */
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> done = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(task);
        done.add(future);
        return future;
    }

    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                done.get(i).complete(null);
            } catch (Throwable t) {
                done.get(i).completeExceptionally(t);
            }
        }
    }
}
