/*
 * Stand-in for Minecraft's game window, compiled for the build and the example host only and never packed into
 * the mod jar. Only its GUI-scaled size; no window is opened.
 */
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85445_() {
        return width;
    }

    public int m_85446_() {
        return height;
    }
}
