/*
 * Stand-in for Forge's ScreenEvent, compiled for the build and the example host only and never packed into
 * the mod jar. Only Init.Post, which lets a handler add widgets
 * to a screen after its init.
 */
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
        }

        public List<GuiEventListener> getListenersList() {
            return List.copyOf(listeners);
        }

        public void addListener(GuiEventListener listener) {
            add.accept(listener);
        }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add) {
                super(screen, listeners, add);
            }
        }
    }
}
