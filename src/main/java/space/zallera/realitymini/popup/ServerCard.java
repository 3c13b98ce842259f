/*
 * Draws one server choice as a fixed-height card and reports clicks to the onSelect consumer. The
 * constructor runs Compatibility.check against the local Minecraft version and loader; a mismatch
 * disables and dims the card. The constructor also starts loading the icon and banner through a
 * shared URL cache; the fetches fill the icon and banner fields and trigger a repaint.
 * paintComponent picks the banner style or the plain style by whether a banner has arrived. It
 * draws the icon or a letter tile, the name, and either the details or the mismatch text.
 * Selection is set from outside through setSelected.
 */
package space.zallera.realitymini.popup;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.model.InstanceModels;
import space.zallera.realitymini.sync.Compatibility;

/**
 * One selectable server row. A card with a banner renders like a game entry: the banner as
 * backdrop at its right edge, the icon in a rounded tile, then the name and a details line in
 * white - a darkening gradient keeps it legible over any art.
 * Cards without a banner use the plain surface style, with a coloured initial tile when there is no icon.
 *
 * <p>A card whose version or loader does not match the local Minecraft is rendered dimmed and
 * disabled, and says why.</p>
 */
final class ServerCard extends JComponent {

    /**
     * The component is 84 tall, but the card itself is painted only HEIGHT - 8 = 76 tall, which
     * leaves a gap under each row.
     */
    private static final int HEIGHT = 84;
    private static final int ICON = 50;
    private static final float ARC = 28f;
    /**
     * The neutral plate behind the banner, and the colour its left edge fades into.
     */
    private static final Color BANNER_BASE = new Color(0x9A9A9A);

    /**
     * One client is shared by all cards: an 8 s connect timeout, and redirects followed under the
     * NORMAL policy.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Process-wide image cache keyed by URL, empty when a fetch returned no image. */
    private static final Map<String, Optional<BufferedImage>> IMAGES =
            new ConcurrentHashMap<>();

    /**
     * Package-visible so that the owner of the selected card can read which server it stands for.
     */
    final InstanceModels.InstanceSummary instance;
    /**
     * Null means compatible. It is fixed in the constructor and drives the enabled state, tooltip,
     * cursor, dimming and mismatch line.
     */
    private final String problem;
    private boolean selected;
    private boolean hover;
    /**
     * Icon and banner stay null until a load delivers an image; painting checks for null and falls
     * back.
     */
    private BufferedImage icon;
    private BufferedImage banner;

    ServerCard(InstanceModels.InstanceSummary instance, String minecraftVersion, String loaderType,
               Consumer<ServerCard> onSelect) {
        this.instance = instance;
        // An empty Optional from the check becomes null, that is, no problem.
        this.problem = Compatibility.check(instance.minecraftVersion(), instance.loaderType(),
                minecraftVersion, loaderType).orElse(null);
        setOpaque(false);
        // An incompatible card is disabled, shows the reason as its tooltip and keeps the default
        // cursor.
        setEnabled(problem == null);
        setToolTipText(problem);
        setCursor(Cursor.getPredefinedCursor(problem == null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks are forwarded whether or not the card is compatible; the receiver can
                // read compatible() or problem().
                onSelect.accept(ServerCard.this);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Hover becomes true only on enabled cards, so incompatible cards never show hover
                // colours.
                hover = isEnabled();
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }
        });
        // On a cache hit the image is assigned synchronously, before the first paint; otherwise it
        // arrives later with a repaint.
        load(instance.iconUrl(), image -> { icon = image; });
        load(instance.bannerUrl(), image -> { banner = image; });
    }

    void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(LauncherPopup.CONTENT_WIDTH, HEIGHT);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, HEIGHT);
    }

    /** Fetches an image in the background, cached by URL. */
    private void load(String url, Consumer<BufferedImage> target) {
        // Only URLs that start with "http" are fetched, which also admits "https"; null or other
        // schemes leave the field null.
        if (url == null || !url.startsWith("http")) return;
        Optional<BufferedImage> cached = IMAGES.get(url);
        // A cached empty Optional means an earlier fetch gave no image, so the field stays null
        // and there is no new request.
        if (cached != null) {
            cached.ifPresent(target);
            return;
        }
        LauncherPopup.background(() -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(15)).GET().build();
            HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // A non-2xx status gives null, and ImageIO.read also returns null for data it cannot
            // decode; both are cached as empty.
            BufferedImage image = response.statusCode() / 100 == 2
                    ? ImageIO.read(new ByteArrayInputStream(response.body())) : null;
            IMAGES.put(url, Optional.ofNullable(image));
            return Optional.ofNullable(image);
        }, image -> {
            // Delivers the image to the field and repaints, so the card switches style once a
            // banner arrives.
            image.ifPresent(target);
            repaint();
        }, error -> Log.LOGGER.debug("Server image {} failed: {}", url, error.toString()));
    }

    /** Whether this server matches the local Minecraft and can be joined. */
    boolean compatible() {
        return problem == null;
    }

    /** Why this server is incompatible, or {@code null} when compatible. */
    String problem() {
        return problem;
    }

    /** Explains the mismatch in the user's language. */
    private String mismatch() {
        // Built from the instance's own loader and version, with "?" standing in for a null or
        // blank value.
        if (problem == null) return null;
        String loader = instance.loaderType();
        String version = instance.minecraftVersion();
        return Lang.t("popup.incompatible",
                "loader", loader == null || loader.isBlank() ? "?" : loader,
                "version", version == null || version.isBlank() ? "?" : version);
    }

    private String details() {
        // For example, version "X", loader "abc" and loader version "Y" give "X  ·  Abc Y  ·  "
        // followed by the localized member count; missing parts and their separators are skipped.
        StringBuilder sb = new StringBuilder();
        if (instance.minecraftVersion() != null) sb.append(instance.minecraftVersion()).append("  ·  ");
        if (instance.loaderType() != null) {
            String loader = instance.loaderType();
            sb.append(Character.toUpperCase(loader.charAt(0))).append(loader.substring(1));
            if (instance.loaderVersion() != null) sb.append(' ').append(instance.loaderVersion());
            sb.append("  ·  ");
        }
        sb.append(Lang.t("instance.members", "count", Integer.toString(instance.members())));
        return sb.toString();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.smooth(g);
        // An incompatible card is painted entirely at 55% opacity.
        if (problem != null) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
        int w = getWidth() - 1;
        int h = HEIGHT - 8;
        RoundRectangle2D card = new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h, ARC, ARC);
        // A banner switches to the dark style: white text, a translucent letter tile, and no
        // outline unless the card is selected.
        boolean dark = banner != null;

        if (dark) {
            // Banner at the right edge over a neutral plate, its left edge blended into the plate,
            // then a darkening gradient from the left so the white text stays legible.
            Shape clip = g2.getClip();
            // Clipping to the rounded card keeps the banner and gradients inside the corners; the
            // old clip is restored once the backdrop is done.
            g2.clip(card);
            g2.setColor(BANNER_BASE);
            g2.fill(card);
            // The banner height is h + 1 so it also covers the bottom row of the card's outline.
            int bannerLeft = drawRight(g2, banner, w, h + 1);
            if (bannerLeft > 0) {
                // The fade runs across 45% of the banner's visible width, capped at 150. For
                // example, with w 490 and bannerLeft 182: min(308 × 0.45, 150) = 138.6, so restAt
                // is 320.6. When bannerLeft ≤ 0 the banner fills the width and no fade is drawn.
                float restAt = bannerLeft + Math.min((w - bannerLeft) * 0.45f, 150f);
                g2.setPaint(new GradientPaint(bannerLeft, 0, BANNER_BASE,
                        restAt, 0, Theme.alpha(BANNER_BASE, 0)));
                g2.fillRect(bannerLeft, 0, (int) Math.ceil(restAt - bannerLeft), h + 1);
            }
            // Black fades from alpha 100 (70 on hover, so hovering lightens the card) at the left
            // edge to clear at 55% of the width, behind the text.
            g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, hover ? 70 : 100),
                    w * 0.55f, 0, new Color(0, 0, 0, 0)));
            g2.fill(card);
            g2.setClip(clip);
        } else {
            // The plain style: soft accent when selected, container colour on hover, otherwise the
            // surface colour.
            g2.setColor(selected ? Theme.ACCENT_SOFT : (hover ? Theme.SURFACE_CONTAINER : Theme.SURFACE));
            g2.fill(card);
        }

        if (selected) {
            g2.setColor(Theme.ACCENT);
            g2.setStroke(new BasicStroke(2.5f));
            // The 2.5 px ring is inset by half its width so the stroke stays inside the component.
            g2.draw(new RoundRectangle2D.Float(1.25f, 1.25f, w - 2.5f, h - 1.5f, ARC, ARC));
            g2.setStroke(new BasicStroke(1f));
        } else if (!dark) {
            g2.setColor(Theme.OUTLINE);
            g2.draw(card);
        }

        int iconX = 12;
        // The icon tile is centred in the 76 px card: (76 - 50) / 2 = 13.
        int iconY = (h - ICON) / 2;
        Shape iconClip = new RoundRectangle2D.Float(iconX, iconY, ICON, ICON, 22f, 22f);
        if (icon != null) {
            Shape old = g2.getClip();
            g2.clip(iconClip);
            // The icon is scaled to cover the 50 px tile and clipped to its rounded corners.
            drawCover(g2, icon, iconX, iconY, ICON, ICON);
            g2.setClip(old);
        } else {
            // With no icon, the tile is translucent white over a banner, or a per-name palette
            // colour on the plain style.
            g2.setColor(dark ? new Color(255, 255, 255, 40) : tileColor());
            g2.fill(iconClip);
            // A null or blank name shows "?"; otherwise the first character is shown upper-cased
            // with the ROOT locale.
            String name = instance.name() == null || instance.name().isBlank() ? "?" : instance.name();
            String letter = name.substring(0, 1).toUpperCase(Locale.ROOT);
            g2.setFont(Theme.font("Bold", 21f));
            var fm = g2.getFontMetrics();
            g2.setColor(dark ? Color.WHITE : Theme.ON_SURFACE);
            // The letter is centred: x from its string width, and the baseline is the top of a
            // vertically centred line box plus the ascent.
            g2.drawString(letter, iconX + (ICON - fm.stringWidth(letter)) / 2,
                    iconY + (ICON - fm.getHeight()) / 2 + fm.getAscent());
        }

        int textX = iconX + ICON + 14;
        // 46 px is reserved for the check badge when the card is selected, otherwise a 16 px
        // margin.
        int textWidth = w - textX - (selected ? 46 : 16);
        g2.setFont(Theme.font("SemiBold", 15f));
        g2.setColor(dark ? Color.WHITE : Theme.ON_SURFACE);
        // A missing name falls back to the id, here and in tileColor().
        String name = instance.name() == null ? instance.id() : instance.name();
        g2.drawString(Widgets.ellipsize(g2.getFontMetrics(), name, textWidth), textX, iconY + 21);

        String mismatch = mismatch();
        g2.setFont(Theme.font("Regular", 12f));
        // A mismatch replaces the details line.
        if (mismatch != null) {
            g2.setColor(dark ? new Color(0xFCA5A5) : Theme.DANGER);
        } else {
            g2.setColor(dark ? new Color(255, 255, 255, 180) : Theme.ON_SURFACE_VARIANT);
        }
        // The mismatch text, when present, takes the second line's place; both variants are
        // ellipsised to the same width.
        g2.drawString(Widgets.ellipsize(g2.getFontMetrics(), mismatch != null ? mismatch : details(), textWidth), textX, iconY + 40);

        if (selected) {
            // A 20 px badge sits 32 px in from the right and is vertically centred. Its fill and
            // check colours swap between the dark and plain styles.
            int cx = w - 32;
            int cy = h / 2 - 10;
            g2.setColor(dark ? Theme.ACCENT : Theme.ON_SURFACE);
            g2.fillOval(cx, cy, 20, 20);
            g2.setColor(dark ? Theme.ON_SURFACE : Theme.ACCENT);
            g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D check = new Path2D.Float();
            check.moveTo(cx + 5.5, cy + 10.5);
            check.lineTo(cx + 8.8, cy + 13.8);
            check.lineTo(cx + 14.5, cy + 7);
            g2.draw(check);
        }
        g2.dispose();
    }

    /** Draws the image right-aligned and vertically centred, scaled to cover at least half the
     * width and the full height; returns the x where the image's left edge lands. */
    private static int drawRight(Graphics2D g2, BufferedImage image, int width, int height) {
        // The scale covers half the width and the full height. For example, width 490, height 77
        // and a 400×100 image: max(245/400, 77/100) = 0.77, so the image is drawn 308×77 with its
        // left edge at 182.
        double scale = Math.max((width * 0.5) / image.getWidth(), height / (double) image.getHeight());
        int drawWidth = (int) Math.ceil(image.getWidth() * scale);
        int drawHeight = (int) Math.ceil(image.getHeight() * scale);
        int left = width - drawWidth;
        g2.drawImage(image, left, (height - drawHeight) / 2, drawWidth, drawHeight, null);
        return left;
    }

    /** Draws the image scaled to cover the target rectangle, centred. */
    private static void drawCover(Graphics2D g2, BufferedImage image, int x, int y, int width, int height) {
        // The image is scaled to cover and centred, with the overflow left for the caller's clip.
        // For example, a 100×50 image into 50×50: max(0.5, 1) = 1, so it is drawn 100×50 starting
        // 25 px left of x.
        double scale = Math.max(width / (double) image.getWidth(), height / (double) image.getHeight());
        int drawWidth = (int) Math.ceil(image.getWidth() * scale);
        int drawHeight = (int) Math.ceil(image.getHeight() * scale);
        g2.drawImage(image, x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight, null);
    }

    /** Stable, readable per-name tile colour for the no-art fallback. */
    private Color tileColor() {
        Color[] palette = {
                new Color(0xFFDE59), new Color(0xC4B5FD), new Color(0xBAE6FD),
                new Color(0xBBF7D0), new Color(0xFECACA), new Color(0xFED7AA),
        };
        String seed = instance.name() == null ? instance.id() : instance.name();
        // floorMod keeps the index in 0..5 even when hashCode is negative, and String.hashCode is
        // fixed, so a name always gets the same colour.
        return palette[Math.floorMod(seed.hashCode(), palette.length)];
    }
}
