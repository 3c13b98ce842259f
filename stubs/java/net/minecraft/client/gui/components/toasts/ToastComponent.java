/*
 * Stand-in for Minecraft's toast manager, compiled for the build and the example host only and never packed into
 * the mod jar. Keeps every toast added, for the host to print.
 */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    public final List<SystemToast> toasts = new ArrayList<>();
}
