/*
 * Stand-in for modlauncher's IEnvironment, compiled for the build and the example host only and never packed into
 * the mod jar. Typed launch properties.
 */
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    final class Keys {
        private static final TypesafeMap.Key<Path> GAMEDIR_KEY = new TypesafeMap.Key<>("gamedir", Path.class);
        private static final TypesafeMap.Key<String> LAUNCHTARGET_KEY = new TypesafeMap.Key<>("launchtarget", String.class);
        public static final Supplier<TypesafeMap.Key<Path>> GAMEDIR = () -> GAMEDIR_KEY;
        public static final Supplier<TypesafeMap.Key<String>> LAUNCHTARGET = () -> LAUNCHTARGET_KEY;

        private Keys() {}
    }
}
