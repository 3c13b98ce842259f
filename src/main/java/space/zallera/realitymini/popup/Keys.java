package space.zallera.realitymini.popup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/** Shared key listeners. */
final class Keys {
    private Keys() {
    }

    /** Runs {@code action} when Enter is pressed. */
    static KeyListener onEnter(Runnable action) {
        // Only a key press of Enter runs the action; every other key is ignored.
        return new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) action.run();
            }
        };
    }
}
