/*
 * Stand-in for Minecraft's GuiGraphics, compiled for the build and the example host only and never packed into
 * the mod jar. Nothing is drawn: the text calls are recorded in
 * drawn, so the host can print what a screen shows.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        drawn.add(text.getString());
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        drawn.add(text);
        return x;
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawn.add(text.toString());
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        drawn.add(text);
    }

    public void m_280246_(float red, float green, float blue, float alpha) {}

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
}
