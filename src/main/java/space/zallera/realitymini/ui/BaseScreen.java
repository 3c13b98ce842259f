/*
 * Provides a shared screen base with a localized title, gray text labels, a wrapped status
 * message, and helpers that build 20-pixel-high buttons and edit boxes and register them through
 * m_142416_. m_88315_ draws in a fixed order: background, subclass content, centered title,
 * labels, the superclass drawing, and the status last. m_7856_ empties the label list, so
 * subclasses call super first and re-add their labels afterwards. m_7379_ returns to the parent
 * screen.
 */
package space.zallera.realitymini.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import space.zallera.realitymini.i18n.Lang;

/**
 * Centered-title layout shared by the mod screens.
 */
abstract class BaseScreen extends Screen {
    protected static final int WHITE = 0xFFFFFF;
    protected static final int GRAY = 0xA0A0A0;
    protected static final int RED = 0xFF5555;
    protected static final int GREEN = 0x55FF55;
    protected static final int YELLOW = 0xFFFF55;

    protected final Screen parent;
    /**
     * Never null, because setStatus maps null to an empty string; an empty status is skipped when
     * drawing.
     */
    protected String status = "";
    protected int statusColor = GRAY;
    protected boolean busy;

    private final List<Label> labels = new ArrayList<>();

    private record Label(int x, int y, String text) {}

    protected BaseScreen(String titleKey, Screen parent) {
        super(Component.m_237113_(Lang.t(titleKey)));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Labels are added again each time m_7856_ runs, so clearing here keeps them from piling
        // up.
        labels.clear();
    }

    protected void label(int x, int y, String text) {
        labels.add(new Label(x, y, text));
    }

    protected void setStatus(String text, int color) {
        this.status = text == null ? "" : text;
        this.statusColor = color;
    }

    protected Button button(String label, int x, int y, int width, Button.OnPress onPress) {
        return m_142416_(Button.m_253074_(Component.m_237113_(label), onPress)
                .m_252987_(x, y, width, 20).m_253136_());
    }

    /**
     * Copying the previous box's text keeps typed input when fields are rebuilt. For secret fields
     * the formatter draws one '*' for each character of the text it receives.
     */
    protected EditBox field(EditBox previous, int x, int y, int width, int maxLength, boolean secret) {
        EditBox box = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        box.m_94199_(maxLength);
        if (previous != null) {
            box.m_94144_(previous.m_94155_());
        }
        if (secret) {
            box.m_94149_((text, offset) -> FormattedCharSequence.m_13714_("*".repeat(text.length()),
                    Style.f_131099_));
        }
        return m_142416_(box);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        renderContent(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, WHITE);
        for (Label label : labels) {
            graphics.m_280488_(f_96547_, label.text(), label.x(), label.y(), GRAY);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!status.isEmpty()) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(status),
                    Math.min(f_96543_ - 20, 360));
            int y = statusY();
            for (FormattedCharSequence line : lines) {
                graphics.m_280364_(f_96547_, line, f_96543_ / 2, y, statusColor);
                // Each wrapped line moves down by the font height plus one pixel.
                y += f_96547_.f_92710_ + 1;
            }
        }
    }

    /** Subclasses draw extra content here, after the background and before the title. */
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    protected int statusY() {
        // Default position is 20 pixels above the bottom edge; subclasses override this to fit
        // their own layouts.
        return f_96544_ - 20;
    }

    /** Whether this screen is still the one shown; async callbacks may arrive after it was left. */
    protected boolean isCurrent() {
        // Async result handlers call this to tell whether the user has already moved to another
        // screen.
        return f_96541_ != null && f_96541_.f_91080_ == this;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
