/*
 * Shows the sync plan's pending changes as a scrollable list of rows, each with a colored action
 * tag and the file path, above a back button that returns to server selection. Calling enter(plan)
 * rebuilds the rows and switches the popup to the CHANGES card, titled with the plan's change
 * count.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.sync.SyncPlan;

/**
 * Lists the planned sync changes (added / updated / removed entries).
 */
final class ChangesView extends JPanel {
    private final LauncherPopup popup;
    private final JPanel list;

    ChangesView(LauncherPopup popup) {
        super(new BorderLayout(0, 12));
        this.popup = popup;
        setOpaque(false);

        list = Widgets.column();
        list.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        // Placing the column at NORTH keeps the rows stacked at the top at their preferred height
        // instead of being stretched to fill the viewport.
        holder.add(list, BorderLayout.NORTH);
        add(Widgets.scroll(holder), BorderLayout.CENTER);

        Widgets.Button back = new Widgets.Button(Lang.t("common.back"), Widgets.Variant.GHOST);
        back.setPreferredSize(new Dimension(LauncherPopup.CONTENT_WIDTH, 44));
        back.addActionListener(e -> popup.show(LauncherPopup.SERVERS, Lang.t("popup.select_server")));
        add(back, BorderLayout.SOUTH);
    }

    void enter(SyncPlan plan) {
        // Rows from any previous plan are cleared first, and revalidate and repaint make the panel
        // show the new children.
        list.removeAll();
        for (SyncPlan.Entry entry : plan.entries()) {
            // KEEP entries are skipped, so only added, updated or removed entries get a row.
            if (entry.action() != SyncPlan.Action.KEEP) list.add(new Row(entry));
        }
        list.revalidate();
        list.repaint();
        popup.show(LauncherPopup.CHANGES,
                Lang.t("popup.changes_title") + "  ·  " + plan.changeCount());
    }

    private static final class Row extends JComponent {
        private final SyncPlan.Entry entry;

        Row(SyncPlan.Entry entry) {
            this.entry = entry;
            setAlignmentX(LEFT_ALIGNMENT);
            setToolTipText(entry.path());
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(LauncherPopup.CONTENT_WIDTH, 32);
        }

        @Override
        public Dimension getMaximumSize() {
            // Any width is allowed but the height stays fixed at 32, so the row can widen with the
            // list without growing taller.
            return new Dimension(Integer.MAX_VALUE, 32);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            String tag;
            Color color;
            switch (entry.action()) {
                case ADD -> { tag = Lang.t("sync.add"); color = Theme.SUCCESS; }
                case UPDATE -> { tag = Lang.t("sync.update"); color = Theme.WARNING; }
                // Any action other than ADD or UPDATE is drawn as a removal.
                default -> { tag = Lang.t("sync.remove"); color = Theme.DANGER; }
            }
            g2.setFont(Theme.font("SemiBold", 11f));
            FontMetrics tagMetrics = g2.getFontMetrics();
            int pillWidth = 64;
            g2.setColor(Theme.alpha(color, 28));
            // The 22-pixel pill starts at y=5, leaving 5 pixels above and below in the 32-pixel
            // row; a 22 arc makes its ends fully round.
            g2.fill(new RoundRectangle2D.Float(0, 5, pillWidth, 22, 22, 22));
            g2.setColor(color);
            g2.drawString(tag, (pillWidth - tagMetrics.stringWidth(tag)) / 2,
                    5 + (22 - tagMetrics.getHeight()) / 2 + tagMetrics.getAscent());

            g2.setFont(Theme.font("Regular", 12.5f));
            g2.setColor(Theme.ON_SURFACE);
            FontMetrics fm = g2.getFontMetrics();
            // The path may use the row width minus the pill and 16 pixels (12 gap, 4 margin); e.g.
            // a 400-pixel row leaves 320 pixels before ellipsizing.
            g2.drawString(Widgets.ellipsize(fm, entry.path(),
                            getWidth() - pillWidth - 16),
                    pillWidth + 12, (32 - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }
}
