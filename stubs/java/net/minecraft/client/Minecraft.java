/*
 * Stand-in for Minecraft 1.20.1's client (net.minecraft.client.Minecraft, Forge-patched), compiled for the build and the example host only and never packed into
 * the mod jar. It holds the screen, the player, the toasts and a main-thread task queue
 * that the host drains with runTasks; nothing is rendered.
 */
package net.minecraft.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft implements Executor {
    /** True on macOS. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public Screen f_91080_;
    public ClientLevel f_91073_;
    public final Font f_91062_ = new Font();
    public volatile boolean running = true;

    private final User user;
    private final LanguageManager languageManager;
    private final ToastComponent toasts = new ToastComponent();
    private final Window window = new Window(427, 240);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread mainThread = Thread.currentThread();

    public Minecraft(User user, String language) {
        this.user = user;
        this.languageManager = new LanguageManager(language);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the supplier on the main thread. */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> supplier) {
        if (Thread.currentThread() == mainThread) return CompletableFuture.completedFuture(supplier.get());
        return CompletableFuture.supplyAsync(supplier, this);
    }

    /** The host's main loop step: runs the queued main-thread tasks and ticks the screen. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public boolean m_91090_() {
        return false;
    }

    public ClientPacketListener m_91403_() {
        return null;
    }

    public User m_91094_() {
        return user;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public Window m_91268_() {
        return window;
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    public void m_91395_() {
        running = false;
    }
}
