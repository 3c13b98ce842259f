/*
 * Stand-in for Minecraft's ObjectSelectionList, compiled for the build and the example host only and never packed into
 * the mod jar. Entries, the selected one and the
 * calls that lay them out; rendering draws every entry.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> implements GuiEventListener, Renderable {
    protected int f_93388_;
    protected final int f_93390_;
    protected final int f_93387_;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    protected ObjectSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.f_93388_ = width;
        this.f_93390_ = top;
        this.f_93387_ = itemHeight;
    }

    public void m_93488_(boolean renderSelection) {}

    public void m_93496_(boolean renderBackground) {}

    public void m_93410_(double scroll) {}

    protected void m_93516_() {
        entries.clear();
        selected = null;
    }

    protected int m_7085_(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> m_6702_() {
        return entries;
    }

    public void m_6987_(E entry) {
        selected = entry;
    }

    public E m_93511_() {
        return selected;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = f_93388_ / 2 - m_5759_() / 2;
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).m_6311_(graphics, i, f_93390_ + i * f_93387_, left, m_5759_(), f_93387_,
                    mouseX, mouseY, false, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component m_142172_();
    }
}
