/*
 * Service-locator interface: one implementation is stored in a volatile static holder by set and
 * returned by get, which throws IllegalStateException until set has run. isSet lets callers test
 * first, as LaunchArgs does, and a later set replaces the stored instance.
 */
package space.zallera.realitymini.platform;

import java.nio.file.Path;
import java.util.List;

/**
 * Little bridge to the game install. An implementation is installed with {@link #set}.
 */
public interface Platform {

    /** Name of the mod loader. */
    String loaderName();

    /** Our own version string. */
    String modVersion();

    /** Running Minecraft version. */
    String minecraftVersion();

    /** Current game/instance dir. */
    Path gameDir();

    /** Launch command-line args. */
    List<String> loaderLaunchArguments();

    /** Install the real implementation. */
    static void set(Platform platform) { Holder.instance = platform; }

    static Platform get() {
        Platform p = Holder.instance;
        if (p == null) throw new IllegalStateException("Platform not initialised");
        return p;
    }

    static boolean isSet() { return Holder.instance != null; }

    /** Holds the installed implementation. */
    final class Holder {
        /**
         * Volatile so an implementation installed on one thread is visible to readers on any
         * other.
         */
        private static volatile Platform instance;
        private Holder() {}
    }
}
