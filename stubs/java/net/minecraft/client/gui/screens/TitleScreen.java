/*
 * Stand-in for Minecraft's title screen, compiled for the build and the example host only and never packed into
 * the mod jar. Only its main menu buttons, which do nothing here.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.m_237113_("Minecraft"));
    }

    @Override
    protected void m_7856_() {
        int y = f_96544_ / 4 + 48;
        String[] keys = {"menu.singleplayer", "menu.multiplayer", "menu.online"};
        for (int i = 0; i < keys.length; i++) {
            m_142416_(Button.m_253074_(Component.m_237115_(keys[i]), b -> {})
                    .m_252987_(f_96543_ / 2 - 100, y + 24 * i, 200, 20).m_253136_());
        }
    }
}
