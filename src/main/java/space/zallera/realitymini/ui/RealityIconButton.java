package space.zallera.realitymini.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A square icon button: draws {@code reality_icon.png} in place of text, with an optional badge
 * marker when the badge count is positive. The label is kept as a tooltip so the button is still
 * self-describing.
 */
public class RealityIconButton extends Button {
    public static final int SIZE = 20;

    private static final ResourceLocation ICON = new ResourceLocation("realitymini", "textures/gui/reality_icon.png");
    /** The icon is drawn smaller than the button so it has some margin. */
    private static final int ICON_SIZE = 16;
    private static final int TEXTURE_SIZE = 64; // the texture is 64x64; we sample the whole of it

    private final long badge;

    public RealityIconButton(int x, int y, Component label, long badge, OnPress onPress) {
        super(x, y, SIZE, SIZE, label, onPress, f_252438_);
        this.badge = badge;
        // With a positive badge the tooltip appends the count, for example "label (3)". A zero or
        // negative badge leaves the label bare.
        m_257544_(Tooltip.m_257550_(badge > 0 ? Component.m_237113_(label.getString() + " (" + badge + ")") : label));
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_87963_(g, mouseX, mouseY, partialTick); // paints the normal button face/frame
        // (20 - 16) / 2 = 2 pixels of margin on each side of the icon.
        int inset = (SIZE - ICON_SIZE) / 2;
        RenderSystem.enableBlend();
        // The icon is drawn at half alpha when the button is inactive.
        g.m_280246_(1f, 1f, 1f, f_93623_ ? 1f : 0.5f);
        g.m_280411_(ICON, m_252754_() + inset, m_252907_() + inset, ICON_SIZE, ICON_SIZE, 0, 0,
                TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        // The colour and blend state are reset so that later drawing isn't tinted or blended.
        g.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();

        if (badge > 0) { // small notch in the top-right corner
            // The dark square spans 12 to 19 pixels in from the left and 1 to 8 pixels down. The
            // 5-pixel fill sits one pixel inside it.
            int cx = m_252754_() + SIZE - 7;
            int cy = m_252907_() + 2;
            g.m_280509_(cx - 1, cy - 1, cx + 6, cy + 6, 0xFF1A1A1A);
            g.m_280509_(cx, cy, cx + 5, cy + 5, 0xFFFFDE59);
        }
    }

    @Override
    public void m_280139_(GuiGraphics g, Font font, int color) {
        // No label on the button face — the icon carries the meaning; the tooltip carries the words.
    }
}
