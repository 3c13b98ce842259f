/*
 * Stand-in for Forge's FMLPaths, compiled for the build and the example host only and never packed into
 * the mod jar. Only the game directory, which the host sets with
 * loadAbsolutePaths.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }
}
