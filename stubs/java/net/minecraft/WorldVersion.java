/*
 * Stand-in for Minecraft's WorldVersion, compiled for the build and the example host only and never packed into
 * the mod jar. Only the version name.
 */
package net.minecraft;

public interface WorldVersion {
    String m_132493_();
}
