/*
 * Hides Forge's early loading window while the popup is up, so the two windows do not fight for
 * the screen, and shows it again afterwards. The window is found by reflection on Forge's
 * early-display classes; when it is not there (no early window, another Forge build), hide gives
 * null and nothing is touched.
 */
package space.zallera.realitymini.boot;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.lwjgl.glfw.GLFW;

import space.zallera.realitymini.config.Log;

/** A hidden early loading window that can be shown again. */
final class EarlyWindow {
    private static final String[] HANDLER_CLASSES = {
            "net.minecraftforge.fml.loading.ImmediateWindowHandler",
    };

    private final long handle;

    private EarlyWindow(long handle) {
        this.handle = handle;
    }

    /** Hide the early window; null when none is found. */
    static EarlyWindow hide() {
        try {
            long handle = findHandle();
            if (handle == 0) return null;
            GLFW.glfwHideWindow(handle);
            return new EarlyWindow(handle);
        } catch (Throwable t) {
            Log.LOGGER.debug("Early window not hidden: {}", t.toString());
            return null;
        }
    }

    void restore() {
        try {
            GLFW.glfwShowWindow(handle);
        } catch (Throwable t) {
            Log.LOGGER.debug("Early window not restored: {}", t.toString());
        }
    }

    /** The GLFW handle held by the early-window provider, or 0. */
    private static long findHandle() throws Exception {
        for (String name : HANDLER_CLASSES) {
            Class<?> handler;
            try {
                handler = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field field : handler.getDeclaredFields()) {
                if (field.getType().isPrimitive() || !Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object provider = field.get(null);
                if (provider == null) continue;
                for (Field inner : provider.getClass().getDeclaredFields()) {
                    if (inner.getType() == long.class && inner.getName().toLowerCase().contains("window")) {
                        inner.setAccessible(true);
                        long handle = inner.getLong(provider);
                        if (handle != 0) return handle;
                    }
                }
            }
        }
        return 0;
    }
}
