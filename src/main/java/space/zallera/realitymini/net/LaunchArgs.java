/*
 * Collects username, UUID and access token from four sources in priority order: two launcher
 * system properties split on SEPARATOR, the platform's loader arguments, and the JVM command line
 * split on spaces. Each source is parsed into an account, the first complete one is returned at
 * once, and otherwise the one with the most filled fields wins.
 */
package space.zallera.realitymini.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import space.zallera.realitymini.platform.Platform;

/**
 * Reads the Minecraft account from the launch arguments. Several sources are checked
 * and the best answer is kept.
 */
public final class LaunchArgs {
    /**
     * Splits the two launcher properties into argument lists.
     */
    public static final char SEPARATOR = '\u001F';
    private static final String PRISM_PROPERTY = "org.prismlauncher.launch.gameargs";
    private static final String MODRINTH_PROPERTY = "modrinth.process.args";

    private LaunchArgs() {}

    public static MinecraftAccount resolve() {
        // With no Platform installed an empty list stands in, so resolve works before
        // initialisation.
        Supplier<List<String>> loaderArgs = Platform.isSet()
                ? Platform.get()::loaderLaunchArguments : List::of;
        return resolve(System::getProperty, loaderArgs,
                System.getProperty("sun.java.command", ""));
    }

    /** Order matters. A complete account shortcuts the probing, and the best partial one is
     *  what we fall back to when nothing is complete. */
    public static MinecraftAccount resolve(Function<String, String> systemProperty,
                                           Supplier<List<String>> loaderArgs,
                                           String sunJavaCommand) {
        List<MinecraftAccount> candidates = new ArrayList<>();
        candidates.add(MinecraftAccount.parse(split(systemProperty.apply(PRISM_PROPERTY), SEPARATOR)));
        candidates.add(MinecraftAccount.parse(split(systemProperty.apply(MODRINTH_PROPERTY), SEPARATOR)));
        List<String> fromLoader = null;
        try {
            fromLoader = loaderArgs.get();
        } catch (RuntimeException notReady) {
            // loader arguments may be unavailable; carry on with the other sources
        }
        // A null list from the supplier becomes empty, because parse calls size() on its argument.
        candidates.add(MinecraftAccount.parse(fromLoader == null ? List.of() : fromLoader));
        candidates.add(MinecraftAccount.parse(split(sunJavaCommand, ' ')));

        MinecraftAccount best = null;
        int bestScore = -1;
        for (MinecraftAccount c : candidates) {
            // A complete account ends the loop, so lower-priority sources are never scored.
            if (c.isComplete()) return c;
            int score = score(c);
            // The comparison is strict, so on equal scores the earlier source wins; e.g. Prism
            // with only a username (1) loses to the command line with username and UUID (2). Since
            // bestScore starts at -1, best is never null.
            if (score > bestScore) { best = c; bestScore = score; }
        }
        return best;
    }

    private static int score(MinecraftAccount a) {
        int s = 0;
        if (a.username() != null && !a.username().isBlank()) s++;
        // A UUID counts here even when it failed normalization, because parse keeps the raw text.
        if (a.uuid() != null) s++;
        if (a.accessToken() != null && !a.accessToken().isBlank()) s++;
        return s;
    }

    private static List<String> split(String value, char sep) {
        if (value == null || value.isEmpty()) return List.of();
        // The separator is quoted so it matches literally, and String.split drops trailing empty
        // entries.
        return Arrays.asList(value.split(Pattern.quote(String.valueOf(sep))));
    }
}
