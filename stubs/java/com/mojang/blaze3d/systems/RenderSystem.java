/*
 * Stand-in for Minecraft's RenderSystem, compiled for the build and the example host only and never packed into
 * the mod jar. Blend state calls do nothing; nothing is rendered.
 */
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}
}
