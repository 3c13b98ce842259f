/*
 * Stand-in for Forge's ModDirTransformerDiscoverer, compiled for the build and the example host only and never packed into
 * the mod jar. Lists the jars given in the
 * realitymini.excludedJars system property (path-separated) as the excluded service jars.
 */
package net.minecraftforge.fml.loading;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class ModDirTransformerDiscoverer {
    private ModDirTransformerDiscoverer() {}

    public static List<Path> allExcluded() {
        String jars = System.getProperty("realitymini.excludedJars", "");
        return jars.isEmpty() ? List.of() : Arrays.stream(jars.split(File.pathSeparator)).map(Path::of).toList();
    }
}
