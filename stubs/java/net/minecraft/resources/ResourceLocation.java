/*
 * Stand-in for Minecraft's ResourceLocation, compiled for the build and the example host only and never packed into
 * the mod jar. A namespace and a path.
 */
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
