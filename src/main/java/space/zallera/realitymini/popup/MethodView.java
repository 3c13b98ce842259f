/*
 * Shows two sign-in choices as painted option cards. The Minecraft card is enabled only when
 * account.isComplete() is true. It runs AuthService.loginMinecraft through
 * LauncherPopup.background, stores the result with applyMinecraftLogin and calls
 * popup.afterSignIn. The CatID card only switches to loginView. Both paths check the popup's
 * shared busy flag first. Each card draws its icon through an IconPainter, and the two static
 * painters here supply those icons.
 */
package space.zallera.realitymini.popup;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.AuthService;
import space.zallera.realitymini.net.ErrorText;
import space.zallera.realitymini.net.MinecraftAccount;
import space.zallera.realitymini.net.model.AuthModels;

/** Choice of how to sign in - behind the "method" route. */
final class MethodView extends JPanel {

    private final LauncherPopup popup;
    /**
     * The account decides whether the Minecraft option is usable, supplies the fallback username,
     * and supplies the uuid that is stored on success.
     */
    private final MinecraftAccount account;
    private final Option minecraft;
    private final Option catId;
    private final Widgets.WrapLabel message;

    MethodView(LauncherPopup popup, MinecraftAccount account) {
        super(new BorderLayout());
        this.popup = popup;
        this.account = account;
        setOpaque(false);

        JPanel column = Widgets.column();

        // The description is chosen once, here in the constructor: the account's username when the
        // account is complete, otherwise the unavailable text.
        minecraft = new Option(
                MethodView::paintMicrosoft, new Color(0x2F2F2F), "Minecraft ID",
                account.isComplete()
                        ? Lang.t("popup.method_minecraft", "name", account.username())
                        : Lang.t("popup.method_minecraft_unavailable"),
                this::signInWithMinecraft);
        // A disabled Option ignores clicks, because its mouseClicked checks isEnabled(), and it
        // paints dimmed without a chevron.
        minecraft.setEnabled(account.isComplete());
        column.add(minecraft);
        column.add(Widgets.gap(12));

        // The CatID choice does no network work itself; it opens the login form unless a request
        // is pending.
        catId = new Option(
                MethodView::paintPerson, new Color(0x8B5CF6), "CatID",
                Lang.t("popup.method_catid"),
                () -> { if (!popup.busy) popup.loginView.enter(null); });
        column.add(catId);
        column.add(Widgets.gap(16));

        message = Widgets.wrapping("Regular", 12.5f, Theme.DANGER, 480);
        message.setAlignmentX(Component.LEFT_ALIGNMENT);
        column.add(message);

        add(column, BorderLayout.NORTH);
    }

    /**
     * Shows the notice in the error colour; a null notice clears any earlier error or progress
     * text.
     */
    void enter(String notice) {
        message.setForeground(Theme.DANGER);
        message.setText(notice);
        popup.show(LauncherPopup.METHOD, Lang.t("popup.method_title"));
    }

    void signInWithMinecraft() {
        // Both guards are repeated here because this method can be called directly, not only
        // through the card.
        if (popup.busy || !account.isComplete()) return;
        popup.busy = true;
        // The method route is shown first so that the progress text is visible even when the call
        // did not come from this view.
        popup.show(LauncherPopup.METHOD, Lang.t("popup.method_title"));
        message.setForeground(Theme.ON_SURFACE_VARIANT);
        message.setText(Lang.t("login.signing_in"));

        // On failure only busy is cleared and the error is shown; the cards were never disabled,
        // so the user can retry at once.
        LauncherPopup.background(() -> AuthService.loginMinecraft(account), this::onMinecraftLogin, error -> {
            popup.busy = false;
            message.setForeground(Theme.DANGER);
            message.setText(Lang.t("login.error", "error", ErrorText.describe(error)));
        });
    }

    private void onMinecraftLogin(AuthModels.LoginResponse login) {
        popup.busy = false;
        // The name the server reports is preferred, otherwise the local account's username is
        // used.
        String name = login.user() != null && login.user().username() != null
                ? login.user().username() : account.username();
        // Unlike the CatID path, this stores the local account's uuid rather than an avatar.
        ModSettings.get().applyMinecraftLogin(login.token(), login.expiresAt(), name,
                login.user() != null ? login.user().id() : null, account.uuid());
        popup.afterSignIn();
    }

    /** The Microsoft four-square mark, drawn procedurally on a 32-unit grid. */
    private static void paintMicrosoft(Graphics2D g2, float x, float y, float size) {
        // Scale from the 32-unit grid to pixels. At size 26, s = 0.8125, so each 10-unit square
        // becomes 8.125 px, placed at offsets 4.06 and 13.81, which leaves a 2-unit gap between
        // squares.
        float s = size / 32f;
        float[][] marks = {{5, 5}, {17, 5}, {5, 17}, {17, 17}};
        Color[] colours = {new Color(0xF25325), new Color(0x80BC06), new Color(0x05A6F0), new Color(0xFEBA08)};
        for (int i = 0; i < marks.length; i++) {
            g2.setColor(colours[i]);
            g2.fill(new Rectangle2D.Float(x + marks[i][0] * s, y + marks[i][1] * s, 10 * s, 10 * s));
        }
    }

    /** A simple person silhouette for the CatID option. */
    private static void paintPerson(Graphics2D g2, float x, float y, float size) {
        // A 24-unit grid: the head is a circle centred at (12, 8) with radius 4. The shoulders
        // curve from (12, 14) out to x 4 and x 20, and flatten at y 20.
        float u = size / 24f;
        g2.setColor(Color.WHITE);
        g2.fill(new Ellipse2D.Float(x + 8 * u, y + 4 * u, 8 * u, 8 * u));
        Path2D body = new Path2D.Float();
        body.moveTo(x + 12 * u, y + 14 * u);
        body.curveTo(x + 9.33f * u, y + 14 * u, x + 4 * u, y + 15.34f * u, x + 4 * u, y + 18 * u);
        body.lineTo(x + 4 * u, y + 20 * u);
        body.lineTo(x + 20 * u, y + 20 * u);
        body.lineTo(x + 20 * u, y + 18 * u);
        body.curveTo(x + 20 * u, y + 15.34f * u, x + 14.67f * u, y + 14 * u, x + 12 * u, y + 14 * u);
        body.closePath();
        g2.fill(body);
    }

    /** Paints a brand mark of the given size at the given origin. */
    private interface IconPainter {
        /**
         * Draws into the square at (x, y) with side size; the two static painters above match this
         * signature and are passed as method references.
         */
        void paint(Graphics2D g2, float x, float y, float size);
    }

    /** A full-width option card - icon tile, title, description. */
    private static final class Option extends JComponent {
        /**
         * Fixed card height; painting uses this constant rather than the current component height.
         */
        private static final int HEIGHT = 84;

        private final IconPainter icon;
        private final Color tile;
        private final String title;
        private final String description;
        /**
         * Set on mouse enter and cleared on exit; painting shows it only while the card is
         * enabled.
         */
        private boolean hover;

        Option(IconPainter icon, Color tile, String title, String description, Runnable onClick) {
            this.icon = icon;
            this.tile = tile;
            this.title = title;
            this.description = description;
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isEnabled()) onClick.run();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // The preferred width is 490, but the maximum width is unbounded, so a stretching
            // layout widens the card while its height stays fixed.
            return new Dimension(LauncherPopup.CONTENT_WIDTH, HEIGHT);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, HEIGHT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            boolean enabled = isEnabled();
            // w is the width minus one, and the card starts at 0.5 so that a 1 px stroke lands on
            // whole pixels. h comes from HEIGHT, not from getHeight().
            int w = getWidth() - 1;
            int h = HEIGHT - 1;
            RoundRectangle2D card = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 28f, 28f);

            g2.setColor(hover && enabled ? Theme.ACCENT_SOFT : Theme.SURFACE);
            g2.fill(card);
            g2.setColor(hover && enabled ? Theme.ACCENT : Theme.OUTLINE);
            g2.setStroke(new BasicStroke(hover && enabled ? 2f : 1f));
            g2.draw(card);

            int iconSize = 50;
            int iconX = 14;
            // The icon tile is vertically centred: (83 - 50) / 2 = 16.
            int iconY = (h - iconSize) / 2;
            g2.setColor(enabled ? tile : Theme.SURFACE_HIGHEST);
            g2.fill(new RoundRectangle2D.Float(iconX, iconY, iconSize, iconSize, 24f, 24f));
            Composite plain = g2.getComposite();
            // When disabled, only the icon is drawn at 45% opacity; the composite is restored
            // straight after, so the text is not faded twice.
            if (!enabled) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
            // The 26 px icon is centred in the 50 px tile, with an offset of (50 - 26) / 2 = 12,
            // so at x 26 and y 28.
            icon.paint(g2, iconX + (iconSize - 26f) / 2f, iconY + (iconSize - 26f) / 2f, 26f);
            g2.setComposite(plain);

            int textX = iconX + iconSize + 16;
            // 40 px is reserved on the right for the chevron. For example, a width of 491 gives w
            // 490, textX 80 and a textWidth of 370 for the ellipsised description.
            int textWidth = w - textX - 40;
            g2.setFont(Theme.font("SemiBold", 16f));
            g2.setColor(enabled ? Theme.ON_SURFACE : Theme.ON_SURFACE_VARIANT);
            g2.drawString(title, textX, iconY + 21);
            g2.setFont(Theme.font("Regular", 12.5f));
            g2.setColor(Theme.ON_SURFACE_VARIANT);
            g2.drawString(Widgets.ellipsize(g2.getFontMetrics(), description, textWidth), textX, iconY + 42);

            // The chevron is drawn only on enabled cards, 26 px in from the right edge and
            // vertically centred.
            if (enabled) {
                int cx = w - 26;
                int cy = h / 2;
                g2.setColor(hover ? Theme.ON_SURFACE : Theme.ON_SURFACE_VARIANT);
                g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                Path2D chevron = new Path2D.Float();
                chevron.moveTo(cx - 3, cy - 6);
                chevron.lineTo(cx + 3, cy);
                chevron.lineTo(cx - 3, cy + 6);
                g2.draw(chevron);
            }
            g2.dispose();
        }
    }
}
