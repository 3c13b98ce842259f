/*
 * Stand-in for Minecraft's TranslatableContents, compiled for the build and the example host only and never packed into
 * the mod jar. Only the key.
 */
package net.minecraft.network.chat.contents;

public class TranslatableContents {
    private final String key;

    public TranslatableContents(String key) {
        this.key = key;
    }

    public String m_237508_() {
        return key;
    }
}
