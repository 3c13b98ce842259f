/*
 * Stand-in for Minecraft's EditBox, compiled for the build and the example host only and never packed into
 * the mod jar. A text value with a length limit; the formatter
 * decides what is drawn.
 */
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94149_(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String shown = formatter == null ? value : formatter.apply(value, 0).toString();
        graphics.m_280488_(font, "[" + shown + "]", m_252754_(), m_252907_(), 0xE0E0E0);
    }
}
