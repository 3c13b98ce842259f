/*
 * Small Swing building blocks in Theme's look: a transparent vertical column, fixed gaps, labels
 * in a Theme font, a label that wraps at a fixed width, flat buttons in three variants, a labelled
 * text field, a thin progress bar and a borderless scroll pane.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/** Shared widgets for the popup's views. */
final class Widgets {

    enum Variant { LINK, ACCENT, GHOST }

    private Widgets() {
    }

    /** A transparent panel that stacks its children top to bottom. */
    static JPanel column() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    /** Fixed vertical space. */
    static Component gap(int height) {
        return Box.createRigidArea(new Dimension(0, height));
    }

    static JLabel text(String text, String weight, float size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.font(weight, size));
        label.setForeground(color);
        return label;
    }

    /** A small muted label over a form field. */
    static JLabel caption(String text) {
        JLabel label = text(text, "Medium", 12.5f, Theme.ON_SURFACE_VARIANT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return label;
    }

    static WrapLabel wrapping(String weight, float size, Color color, int width) {
        WrapLabel label = new WrapLabel(width);
        label.setFont(Theme.font(weight, size));
        label.setForeground(color);
        return label;
    }

    /** The text cut with an ellipsis so that it fits in width pixels. */
    static String ellipsize(FontMetrics metrics, String text, int width) {
        if (text == null || metrics.stringWidth(text) <= width) return text;
        int end = text.length();
        while (end > 0 && metrics.stringWidth(text.substring(0, end) + "…") > width) end--;
        return text.substring(0, end) + "…";
    }

    static JScrollPane scroll(JComponent view) {
        JScrollPane pane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.getVerticalScrollBar().setUnitIncrement(16);
        return pane;
    }

    /** A label whose text wraps at a fixed width; an empty text keeps no height. */
    static final class WrapLabel extends JLabel {
        private final int width;

        WrapLabel(int width) {
            this.width = width;
        }

        @Override
        public void setText(String text) {
            String plain = text == null ? "" : text;
            String escaped = plain.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
            super.setText(plain.isEmpty() ? "" : "<html><div style='width:" + width + "px'>" + escaped + "</div></html>");
        }
    }

    /** A flat button: LINK is bare text, ACCENT is filled, GHOST is outlined. */
    static final class Button extends JButton {
        private final Variant variant;

        Button(String text, Variant variant) {
            super(text);
            this.variant = variant;
            setFont(Theme.font(variant == Variant.LINK ? "Medium" : "SemiBold", variant == Variant.LINK ? 12.5f : 14f));
            setForeground(variant == Variant.LINK ? Theme.ON_SURFACE_VARIANT : Theme.ON_SURFACE);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(variant == Variant.LINK ? BorderFactory.createEmptyBorder(4, 0, 4, 0)
                    : BorderFactory.createEmptyBorder(10, 18, 10, 18));
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (variant != Variant.LINK) {
                Graphics2D g2 = Theme.smooth(g);
                boolean hover = getModel().isRollover() && isEnabled();
                if (variant == Variant.ACCENT) {
                    g2.setColor(isEnabled() ? (hover ? Theme.ACCENT.darker() : Theme.ACCENT) : Theme.SURFACE_HIGHEST);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), Theme.RADIUS, Theme.RADIUS);
                } else {
                    g2.setColor(hover ? Theme.SURFACE_HIGH : Theme.SURFACE);
                    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, Theme.RADIUS, Theme.RADIUS);
                    g2.setColor(Theme.OUTLINE);
                    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, Theme.RADIUS, Theme.RADIUS);
                }
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }

    /** A text or password input in a rounded outline; label is its accessible name. */
    static final class Field extends JPanel {
        final JTextField input;

        Field(String label, boolean secret) {
            super(new BorderLayout());
            input = secret ? new JPasswordField() : new JTextField();
            input.getAccessibleContext().setAccessibleName(label);
            input.setFont(Theme.font("Regular", 14f));
            input.setForeground(Theme.ON_SURFACE);
            input.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            input.setOpaque(false);
            setOpaque(false);
            add(input, BorderLayout.CENTER);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
            setPreferredSize(new Dimension(480, 44));
        }

        String value() {
            return input instanceof JPasswordField secret ? new String(secret.getPassword()) : input.getText();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(Theme.SURFACE_CONTAINER);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, Theme.RADIUS, Theme.RADIUS);
            g2.setColor(input.hasFocus() ? Theme.ON_SURFACE_VARIANT : Theme.OUTLINE);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, Theme.RADIUS, Theme.RADIUS);
            g2.dispose();
        }
    }

    /** A thin rounded bar filled to a fraction between 0 and 1. */
    static final class ProgressBar extends JComponent {
        private double progress;

        ProgressBar() {
            setPreferredSize(new Dimension(480, 8));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 8));
        }

        void setProgress(double value) {
            progress = Math.max(0, Math.min(1, value));
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(Theme.SURFACE_HIGHEST);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.setColor(Theme.ACCENT);
            g2.fillRoundRect(0, 0, (int) Math.round(getWidth() * progress), getHeight(), getHeight(), getHeight());
            g2.dispose();
        }
    }
}
