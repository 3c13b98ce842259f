package space.zallera.realitymini.ui;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import space.zallera.realitymini.net.ErrorText;

/** Runs slow work off the render thread and hands the outcome back to it. */
final class Async {
    private Async() {}

    static <T> void run(Callable<T> task, Consumer<T> onOk, Consumer<Throwable> onErr) {
        Thread worker = new Thread(() -> {
            try {
                T result = task.call();
                Minecraft.m_91087_().execute(() -> onOk.accept(result));
            } catch (Throwable error) {
                Minecraft.m_91087_().execute(() -> onErr.accept(error));
            }
        }, "RealityMini-Async");
        worker.setDaemon(true);
        worker.start();
    }

    static boolean isUnauthorized(Throwable error) {
        return ErrorText.isUnauthorized(error);
    }

    static String describe(Throwable error) {
        return ErrorText.describe(error);
    }
}
