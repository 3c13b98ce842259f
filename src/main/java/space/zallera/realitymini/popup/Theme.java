/*
 * Holds the popup's shared look: a fixed colour palette, a corner radius, lazily loaded fonts and
 * a lazily loaded logo. font loads one bundled font per weight the first time that weight is asked
 * for, caches it, and derives the requested size on every call. When the bundled font cannot be
 * read, loadFont falls back to the first preferred family installed on the system, chosen once by
 * fallbackFamily. smooth and alpha are small helpers for painting code.
 */
package space.zallera.realitymini.popup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import space.zallera.realitymini.config.Log;

/** Shared colours, shapes, fonts and images for the popup. */
final class Theme {

    static final Color SURFACE = new Color(0xFFFFFF);
    static final Color SURFACE_CONTAINER = new Color(0xF8F8F8);
    static final Color SURFACE_HIGH = new Color(0xF0F0F0);
    static final Color SURFACE_HIGHEST = new Color(0xE8E8E8);
    static final Color ON_SURFACE = new Color(0x1A1A1A);
    static final Color ON_SURFACE_VARIANT = new Color(0x666666);
    static final Color OUTLINE = new Color(0xE0E0E0);
    static final Color ACCENT = new Color(0xFFDE59);
    static final Color ACCENT_SOFT = new Color(0xFFF8D6);
    static final Color DANGER = new Color(0xEF4444);
    static final Color SUCCESS = new Color(0x16A34A);
    static final Color WARNING = new Color(0xB45309);

    static final int RADIUS = 12;

    /**
     * Keyed by weight name; holds the base font at its loaded size, never a derived one.
     */
    private static final Map<String, Font> FONTS = new HashMap<>();
    private static String fallbackFamily;
    private static BufferedImage logo;

    private Theme() {
    }

    /** Returns Prompt at the requested weight, or a system fallback font. */
    static Font font(String weight, float size) {
        // The cached base font is scaled with deriveFont on each call, so one entry serves every
        // size of a weight.
        return FONTS.computeIfAbsent(weight, Theme::loadFont).deriveFont(size);
    }

    private static Font loadFont(String weight) {
        // The path is relative to this class's package; a missing resource returns null and falls
        // through to the system font.
        try (InputStream in = Theme.class.getResourceAsStream("fonts/Prompt-" + weight + ".ttf")) {
            if (in != null) {
                Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
                return font;
            }
        } catch (Exception e) {
            Log.LOGGER.warn("Prompt font unavailable, using a system font: {}", e.toString());
        }
        // Only "SemiBold" and "Bold" map to bold; the size 13 is a placeholder, since font()
        // always rescales the result.
        boolean bold = weight.equals("SemiBold") || weight.equals("Bold");
        return new Font(fallbackFamily(), bold ? Font.BOLD : Font.PLAIN, 13);
    }

    private static String fallbackFamily() {
        // Chosen once and then reused; "SansSerif" stays as the logical font when no preferred
        // family is installed.
        if (fallbackFamily == null) {
            fallbackFamily = "SansSerif";
            String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            // Preferred families are tried in order and matched case-insensitively, keeping the
            // installed spelling of the first match.
            for (String wanted : new String[]{"Leelawadee UI", "Noto Sans Thai", "Tahoma"}) {
                for (String family : installed) {
                    if (family.equalsIgnoreCase(wanted)) {
                        fallbackFamily = family;
                        break;
                    }
                }
                if (!fallbackFamily.equals("SansSerif")) {
                    break;
                }
            }
        }
        return fallbackFamily;
    }

    /** The bundled logo, or a blank image if it cannot be read. */
    static BufferedImage logo() {
        if (logo == null) {
            try (InputStream in = Theme.class.getResourceAsStream("logo.png")) {
                // A missing resource or a read error yields a 1 by 1 transparent image, so callers
                // always get an image to draw.
                logo = in == null ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB) : ImageIO.read(in);
            } catch (Exception e) {
                logo = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        }
        return logo;
    }

    /** A graphics context with high quality antialiasing. */
    static Graphics2D smooth(Graphics g) {
        // Hints are set on a copy from create(), so the caller's Graphics keeps its own settings.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g2;
    }

    /** The colour with the given alpha. */
    static Color alpha(Color color, int alpha) {
        // Alpha runs from 0 (transparent) to 255 (opaque); Color rejects values outside that range
        // with an IllegalArgumentException.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
