/*
 * Stand-in for modlauncher's ITransformer, compiled for the build and the example host only and never packed into
 * the mod jar. No transformer is called.
 */
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
