/*
 * Stand-in for modlauncher's TypesafeMap, compiled for the build and the example host only and never packed into
 * the mod jar. Only its typed keys.
 */
package cpw.mods.modlauncher.api;

public final class TypesafeMap {
    private TypesafeMap() {}

    public record Key<T>(String name, Class<T> type) {
    }
}
