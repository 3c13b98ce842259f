/*
 * Stand-in for Minecraft's LanguageManager, compiled for the build and the example host only and never packed into
 * the mod jar. Only the selected language code.
 */
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String m_264236_() {
        return selected;
    }
}
