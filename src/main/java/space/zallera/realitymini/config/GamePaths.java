package space.zallera.realitymini.config;

import java.nio.file.Path;

/** The game directory and the folders this mod keeps under it. */
public final class GamePaths {
    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private GamePaths() {}

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public static Path gameDir() {
        return gameDir;
    }

    public static Path configDir() {
        return gameDir.resolve("config");
    }

    /** Session, installed state, cache and staged files; sync never writes into it. */
    public static Path dataDir() {
        return gameDir.resolve("realitymini");
    }
}
