/*
 * Shows a scrolling list of log messages. add stamps each message with the current local time and
 * appends it to an inner component that paints one fixed-height row per entry. Once MAX_LINES
 * entries are held, the oldest is dropped first. That component's preferred height, entries times
 * row height, sets the scroll pane's extent, and each add then scrolls to the bottom.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Timestamped log lines, capped at MAX_LINES; the oldest line is dropped first. */
final class LogPanel extends JPanel {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int MAX_LINES = 500;

    private final Lines lines = new Lines();
    private final JScrollPane scroll;

    LogPanel() {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        // NORTH keeps the rows at their preferred height instead of stretching them to fill the
        // viewport.
        holder.add(lines, BorderLayout.NORTH);
        scroll = Widgets.scroll(holder);
        add(scroll, BorderLayout.CENTER);
    }

    void clear() {
        lines.entries.clear();
        lines.revalidate();
        lines.repaint();
    }

    void add(String text, Color color) {
        // Trimming before appending keeps the list at MAX_LINES entries or fewer.
        if (lines.entries.size() >= MAX_LINES) {
            lines.entries.remove(0);
        }
        lines.entries.add(new Line(LocalTime.now().format(TIME), text, color));
        lines.revalidate();
        lines.repaint();
        // Deferred so the scroll runs after revalidation has updated the height, then targets the
        // bottom pixel row.
        SwingUtilities.invokeLater(() ->
                lines.scrollRectToVisible(new Rectangle(0, lines.getHeight() - 1, 1, 1)));
    }

    private record Line(String time, String text, Color color) {}

    private static final class Lines extends JComponent {

        private static final int LINE_HEIGHT = 19;
        private final List<Line> entries = new ArrayList<>();

        Lines() {
            setFont(Theme.font("Regular", 12f));
        }

        @Override
        public Dimension getPreferredSize() {
            // An empty list still reserves one row, so 0 entries gives 19 and 3 entries gives 57.
            return new Dimension(478, Math.max(LINE_HEIGHT, entries.size() * LINE_HEIGHT));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setFont(getFont());
            FontMetrics fontMetrics = g2.getFontMetrics();
            int timeWidth = fontMetrics.stringWidth("00:00:00") + 10;
            // Centers the text in each row, so ascent 12 and font height 15 put the baseline at 12
            // + (19 - 15) / 2 = 14.
            int baseline = fontMetrics.getAscent() + (LINE_HEIGHT - fontMetrics.getHeight()) / 2;

            int y = 0;
            for (Line line : entries) {
                g2.setColor(Theme.alpha(Theme.ON_SURFACE_VARIANT, 140));
                g2.drawString(line.time(), 0, y + baseline);
                g2.setColor(line.color());
                // The message is shortened to fit the width left after the time column, minus a
                // 4-pixel margin.
                g2.drawString(Widgets.ellipsize(fontMetrics, line.text(), getWidth() - timeWidth - 4), timeWidth, y + baseline);
                y += LINE_HEIGHT;
            }
            g2.dispose();
        }
    }
}
