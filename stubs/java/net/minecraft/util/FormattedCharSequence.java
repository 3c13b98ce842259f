/*
 * Stand-in for Minecraft's FormattedCharSequence, compiled for the build and the example host only and never packed into
 * the mod jar. Plain text of one line.
 */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence m_13714_(String text, Style style) {
        return new FormattedCharSequence(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
