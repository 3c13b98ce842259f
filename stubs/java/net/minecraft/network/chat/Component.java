/*
 * Stand-in for Minecraft's chat Component, compiled for the build and the example host only and never packed into
 * the mod jar. Literal, translatable (shown by its key) and empty text.
 */
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public class Component {
    private final Object contents;
    private final String text;

    private Component(Object contents, String text) {
        this.contents = contents;
        this.text = text;
    }

    public static Component m_237113_(String text) {
        return new Component(text, text);
    }

    public static Component m_237115_(String key) {
        return new Component(new TranslatableContents(key), key);
    }

    public static Component m_237119_() {
        return m_237113_("");
    }

    public Object m_214077_() {
        return contents;
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
