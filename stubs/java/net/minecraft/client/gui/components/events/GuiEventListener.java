/*
 * Stand-in for Minecraft's GuiEventListener, compiled for the build and the example host only and never packed into
 * the mod jar. Only the mouse click.
 */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }
}
