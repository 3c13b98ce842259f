/*
 * Stand-in for Minecraft's SystemToast, compiled for the build and the example host only and never packed into
 * the mod jar. A title and a message.
 */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final Component title;
    private final Component message;

    private SystemToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        toasts.toasts.add(new SystemToast(title, message));
    }

    @Override
    public String toString() {
        return title.getString() + ": " + message.getString();
    }

    public enum SystemToastIds {
        PERIODIC_NOTIFICATION
    }
}
