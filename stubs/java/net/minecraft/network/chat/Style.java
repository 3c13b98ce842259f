/*
 * Stand-in for Minecraft's text Style, compiled for the build and the example host only and never packed into
 * the mod jar. Only the empty style.
 */
package net.minecraft.network.chat;

public class Style {
    public static final Style f_131099_ = new Style();
}
