/*
 * Runs the pre-game setup popup as its own process. main reads the arguments, points the game
 * paths and sync at the right folders and jar, ties the popup's life to the game process and reads
 * an access token from stdin. It then either renders one card to a PNG or shows the popup and
 * exits with the code the popup closed with. The five views in the card area use this class as
 * their controller: they call show, afterSignIn, signedOut, finish and the restart methods.
 * showAndWait builds and starts the popup on the EDT and blocks its caller on a latch that only
 * finish counts down.
 */
package space.zallera.realitymini.popup;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import space.zallera.realitymini.boot.PopupLauncher;
import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.MinecraftAccount;
import space.zallera.realitymini.sync.PendingOps;
import space.zallera.realitymini.sync.SyncService;

/**
 * The pre-game setup popup: method chooser, sign-in, server choice, sync and
 * changes, shown as cards in one undecorated, rounded window.
 *
 * {@link #showAndWait} blocks the calling thread until the popup closes and
 * returns the exit code it closed with.
 */
public final class LauncherPopup {

    // Geometry of the rounded page and its drop shadow.
    static final int SHADOW = 16;
    /**
     * Page size without the shadow; the frame adds SHADOW on every side, giving 832 by 512.
     */
    static final int BODY_WIDTH = 800;
    static final int BODY_HEIGHT = 480;
    static final int SIDEBAR_WIDTH = 250;
    static final int CONTENT_PADDING = 30;
    /**
     * Width left for a card's own content: 800 - 250 - 2 * 30 = 490.
     */
    static final int CONTENT_WIDTH = BODY_WIDTH - SIDEBAR_WIDTH - 2 * CONTENT_PADDING;
    /**
     * Corner arc of the page, shared by Body's fill and outline and by the sidebar's clip so their
     * corners line up.
     */
    private static final int ARC = 32;

    // Card names.
    static final String METHOD = "method";
    static final String LOGIN = "login";
    static final String SERVERS = "servers";
    static final String SYNC = "sync";
    static final String CHANGES = "changes";

    /**
     * Shared by every popup task and by readToken; its threads are daemons, so a task still
     * running cannot keep the process alive on its own.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RealityMini-Popup");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Count of one: finish releases it and showAndWait waits on it.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the EDT in finish before the latch opens and read by the thread that was waiting
     * in showAndWait.
     */
    private volatile int exitCode = 0;
    /** Exit code telling the launcher that a game restart is required. */
    public static final int EXIT_RESTART = 3;
    private final String minecraftVersion;
    private final String loader;
    private final MinecraftAccount account;

    boolean busy;
    /** Set once a change needs a game restart; never cleared. */
    private boolean restartRequired;

    private final JFrame frame;
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JLabel heading;
    private final CloseButton closeButton = new CloseButton();

    final MethodView methodView;
    final LoginView loginView;
    final ServerView serverView;
    final SyncView syncView;
    final ChangesView changesView;

    private LauncherPopup(String minecraftVersion, String loader, MinecraftAccount account) {
        this.minecraftVersion = minecraftVersion;
        this.loader = loader == null ? "forge" : loader;
        this.account = account;
        frame = new JFrame("Reality Mini");
        frame.setUndecorated(true);
        // A fully transparent window background, so only what Body paints shows and the corners
        // and shadow margin stay see-through.
        frame.setBackground(new Color(0, 0, 0, 0));
        // The system close request goes through requestClose, so a disabled close button and a
        // running apply are respected there too.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setIconImage(Theme.logo());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });

        Body body = new Body();
        body.setLayout(new BorderLayout());
        // The padding keeps the children inside the page, clear of the shadow margin.
        body.setBorder(BorderFactory.createEmptyBorder(SHADOW, SHADOW, SHADOW, SHADOW));
        body.add(sidebar(), BorderLayout.WEST);

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        // The heading starts as a single space so the label keeps its height before any card sets
        // a title, matching the rule in show.
        heading = Widgets.text(" ", "Bold", 19, Theme.ON_SURFACE);
        main.add(topBar(), BorderLayout.NORTH);
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(8, CONTENT_PADDING, 24, CONTENT_PADDING));
        // The views are built after heading and content exist because each receives this popup.
        // METHOD is added first, so CardLayout shows it until start or a view picks a card.
        methodView = new MethodView(this, account);
        loginView = new LoginView(this);
        serverView = new ServerView(this);
        syncView = new SyncView(this);
        changesView = new ChangesView(this);
        content.add(methodView, METHOD);
        content.add(loginView, LOGIN);
        content.add(serverView, SERVERS);
        content.add(syncView, SYNC);
        content.add(changesView, CHANGES);
        main.add(content, BorderLayout.CENTER);
        body.add(main, BorderLayout.CENTER);

        frame.setContentPane(body);
        // Page plus the shadow margin on both sides: 800 + 32 by 480 + 32.
        frame.setSize(BODY_WIDTH + 2 * SHADOW, BODY_HEIGHT + 2 * SHADOW);
        frame.setLocationRelativeTo(null);
    }

    /** Show the popup and block until it closes; returns its exit code. */
    static int showAndWait(String minecraftVersion, String loader, MinecraftAccount account) throws Exception {
        // A one-slot array lets the lambda hand the popup back to this thread.
        LauncherPopup[] holder = new LauncherPopup[1];
        // Construction and start run on the EDT. invokeAndWait throws if called from the EDT
        // itself, so this method must be called from another thread.
        SwingUtilities.invokeAndWait(() -> {
            holder[0] = new LauncherPopup(minecraftVersion, loader, account);
            holder[0].start();
        });
        // Blocks until finish runs; exitCode is read only after that.
        holder[0].done.await();
        return holder[0].exitCode;
    }

    private void start() {
        ModSettings settings = ModSettings.get();
        boolean switched = false;
        // A saved session from another Minecraft account is cleared, and switched records that so
        // the new account can sign in straight away.
        if (!settings.sessionMatches(account)) {
            Log.LOGGER.info("Saved Reality session belongs to another Minecraft account; signing out");
            settings.clearSession();
            switched = true;
        }
        if (!settings.isLoggedIn()) {
            // After an account switch, sign in again with the new Minecraft
            // account when it is complete; otherwise let the player choose.
            if (switched && account.isComplete()) {
                methodView.signInWithMinecraft();
            } else {
                methodView.enter(null);
            }
        } else {
            // Already signed in: afterSignIn chooses between automatic sync and the server screen.
            afterSignIn();
        }
        frame.setVisible(true);
        // Float above other windows briefly so the popup comes up in front
        // without staying pinned.
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        // A single-shot 1500 ms Swing timer, so the unpin also runs on the EDT.
        Timer unpin = new Timer(1500, e -> frame.setAlwaysOnTop(false));
        unpin.setRepeats(false);
        unpin.start();
    }

    /** Show a card under the given heading (blank when none). */
    void show(String card, String title) {
        // A null or empty title becomes a single space, so the label keeps its height.
        heading.setText(title == null || title.isEmpty() ? " " : title);
        cards.show(content, card);
    }

    String minecraftVersion() {
        return minecraftVersion;
    }

    String loader() {
        return loader;
    }

    /** Whether a game restart is owed. */
    boolean restartRequired() {
        return restartRequired;
    }

    /** Record that a game restart is owed; it is never taken back. */
    void markRestartRequired() {
        restartRequired = true;
    }

    /** Which changed paths need a restart: on Fabric, files directly in the
     * mods folder; otherwise whatever loads before the popup. */
    Predicate<Path> restartRule() {
        // The loader name is compared ignoring case. On Fabric a path counts when its normalized
        // absolute parent is the mods folder: mods/a.jar counts, mods/sub/b.jar does not, and null
        // never counts.
        if ("fabric".equalsIgnoreCase(loader)) {
            Path mods = SyncService.modsDir().toAbsolutePath().normalize();
            return path -> path != null && path.toAbsolutePath().normalize().getParent() != null
                    && path.toAbsolutePath().normalize().getParent().equals(mods);
        }
        // Any other loader uses the sync service's own rule for what loads before the popup.
        return SyncService::loadsBeforePopup;
    }

    /** Signed in: sync automatically when an instance is set and the last sync
     * completed; otherwise show the server screen. */
    void afterSignIn() {
        ModSettings settings = ModSettings.get();
        // A known revision, no recorded failure and no leftover sync marker
        // mean the last sync ran to its end.
        boolean lastSyncCompleted = settings.manifestRevision != null && !settings.lastSyncFailed
                && !Files.exists(PopupLauncher.syncMarker());
        // Both conditions must hold. With an instance set but a failed last sync, or a leftover
        // marker, the player lands on the server screen instead of auto-sync.
        if (settings.hasInstance() && lastSyncCompleted) {
            syncView.autoSync();
        } else {
            serverView.enter();
        }
    }

    /**
     * The Reality session ended. With a notice the token is dropped and the
     * player signs in again: with Minecraft when that method is saved and the
     * account is complete, through the CatID form when CatID is saved, and
     * through the method chooser otherwise.
     */
    void signedOut(String notice) {
        ModSettings settings = ModSettings.get();
        // The token is dropped only when a notice is given. Without a notice the token stays and
        // the method chooser opens with no message.
        if (notice != null) {
            settings.clearToken();
        }
        // With a notice, Minecraft sign-in is tried first, then the CatID form, then the chooser;
        // the checks run in that order.
        if (notice != null && settings.usesMinecraftId() && account.isComplete()) {
            methodView.signInWithMinecraft();
        } else if (notice != null && ModSettings.METHOD_CATID.equals(settings.loginMethod)) {
            loginView.enter(notice);
        } else {
            methodView.enter(notice);
        }
    }

    /** Enable or disable the close button. */
    void setClosable(boolean closable) {
        // The button paints from isEnabled, so it is repainted to show the new state.
        closeButton.setEnabled(closable);
        closeButton.repaint();
    }

    /**
     * The close button and window close: does nothing while the button is
     * disabled, cancels a running apply, and otherwise closes the popup, with
     * the restart code when a restart is owed.
     */
    private void requestClose() {
        // This guard covers every close path here: the X, the system close request and the sidebar
        // skip link.
        if (!closeButton.isEnabled()) {
            return;
        }
        // During an apply the sync view handles cancelling and closing; the popup is not finished
        // here.
        if (syncView.isApplying()) {
            syncView.cancelAndClose();
        } else if (restartRequired) {
            finishForRestart();
        } else {
            finish();
        }
    }

    /** Close the popup with the restart exit code. */
    void finishForRestart() {
        // Forces the restart code whether or not a restart was recorded.
        exitCode = EXIT_RESTART;
        finish();
    }

    /** Close the popup and let the launcher continue. */
    void finish() {
        // A restart owed from an earlier change raises the code to 3 even on a plain finish.
        if (restartRequired) {
            exitCode = EXIT_RESTART;
        }
        // Drop any pending server plan.
        serverView.discardPlan();
        frame.dispose();
        // Released last, so the waiting thread sees the final exit code and a disposed frame.
        done.countDown();
    }

    /** Run `task` off the EDT, then deliver the result (or the failure) back
     * on it. */
    static <T> void background(Task<T> task, Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // Catches Throwable, so Errors also reach onError; each failure is logged at debug level
        // and passed on.
        WORKER.execute(() -> {
            try {
                T result = task.call();
                // onSuccess runs on the EDT and receives the result even when it is null.
                SwingUtilities.invokeLater(() -> onSuccess.accept(result));
            } catch (Throwable t) {
                Log.LOGGER.debug("Popup task failed", t);
                SwingUtilities.invokeLater(() -> onError.accept(t));
            }
        });
    }

    /** Work for {@link #background} that yields a result or throws. */
    interface Task<T> {
        T call() throws Exception;
    }

    /**
     * Builds the left panel with the brand block at the top and the skip link and credit at the
     * bottom. The whole panel drags the window.
     */
    private JComponent sidebar() {
        JPanel side = new Sidebar();
        side.setLayout(new BorderLayout());
        side.setPreferredSize(new Dimension(SIDEBAR_WIDTH, BODY_HEIGHT));
        side.setBorder(BorderFactory.createEmptyBorder(30, 28, 22, 24));

        JPanel brand = Widgets.column();
        LogoTile tile = new LogoTile();
        tile.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        brand.add(tile);
        brand.add(Widgets.gap(18));
        JLabel name = Widgets.text("Reality Mini", "Bold", 26, Theme.ON_SURFACE);
        name.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        brand.add(name);
        // The tagline wraps at 250 - 56 = 194 pixels.
        Widgets.WrapLabel tagline = Widgets.wrapping("Regular", 13, Theme.ON_SURFACE_VARIANT, SIDEBAR_WIDTH - 56);
        tagline.setText(Lang.t("popup.subtitle"));
        tagline.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        brand.add(tagline);
        side.add(brand, BorderLayout.NORTH);

        JPanel bottom = Widgets.column();
        Widgets.Button skip = new Widgets.Button(Lang.t("popup.skip"), Widgets.Variant.LINK);
        skip.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Capping the size at the preferred size keeps the column from widening the link past its
        // text.
        skip.setMaximumSize(skip.getPreferredSize());
        // Skip is a close request, so it obeys the same guard and restart rules as the X.
        skip.addActionListener(event -> requestClose());
        bottom.add(skip);
        bottom.add(Widgets.gap(2));
        JLabel by = Widgets.text("© Example Studio", "Regular", 11,
                Theme.alpha(Theme.ON_SURFACE_VARIANT, 150));
        by.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        by.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        bottom.add(by);
        side.add(bottom, BorderLayout.SOUTH);

        enableDrag(side);
        return side;
    }

    /**
     * Builds the bar above the cards: the heading fills the centre and the close button sits at
     * the east with a 4 px strut to its left. The bar drags the window too.
     */
    private JComponent topBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(22, CONTENT_PADDING, 10, 18));
        bar.add(heading, BorderLayout.CENTER);
        closeButton.setToolTipText(Lang.t("popup.close_hint"));
        // requestClose checks the enabled state itself, so clicks while disabled do nothing.
        closeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                requestClose();
            }
        });
        JPanel right = new JPanel(new BorderLayout());
        right.setOpaque(false);
        // NORTH keeps the button at its preferred 34 px height instead of stretching it to the
        // bar's height.
        right.add(closeButton, BorderLayout.NORTH);
        right.add(Box.createHorizontalStrut(4), BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        enableDrag(bar);
        return bar;
    }

    /**
     * Moves the frame by the distance between each drag point and the press point, both in the
     * area's coordinates. Because the area moves with the frame, the press point stays under the
     * cursor. For example, a press at (10,10) and a drag event at (15,12) move the frame by (5,2).
     */
    private void enableDrag(JComponent area) {
        MouseAdapter drag = new MouseAdapter() {
            // Each area gets its own listener, so each keeps its own press point.
            private Point start;

            @Override
            public void mousePressed(MouseEvent e) {
                start = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point location = frame.getLocation();
                frame.setLocation(location.x + e.getX() - start.x, location.y + e.getY() - start.y);
            }
        };
        area.addMouseListener(drag);
        area.addMouseMotionListener(drag);
    }

    /** The floating page: a layered shadow under a filled rounded
     * rectangle, so the window itself stays transparent around it. */
    private static final class Body extends JPanel {
        Body() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            // Eight layers for i = 16, 14, ..., 2, each inset by SHADOW - i with a larger arc.
            // Alpha rises inward as 22 * (1 - i/16): 0 at i=16, 11 at i=8, 19 at i=2, so the edge
            // fades out softly.
            for (int i = SHADOW; i > 0; i -= 2) {
                int alpha = (int) (22.0 * (1 - i / (double) SHADOW));
                g2.setColor(new Color(0, 0, 0, alpha));
                // The +4 on y and -4 on height shift each layer down, so the shadow falls below
                // the page.
                g2.fill(new RoundRectangle2D.Float(SHADOW - i, SHADOW - i + 4,
                        getWidth() - 2 * (SHADOW - i), getHeight() - 2 * (SHADOW - i) - 4,
                        ARC + i, ARC + i));
            }
            g2.setColor(Theme.SURFACE);
            // The page fill covers everything inside the shadow margin, hiding the inner parts of
            // the shadow layers.
            g2.fill(new RoundRectangle2D.Float(SHADOW, SHADOW,
                    getWidth() - 2 * SHADOW, getHeight() - 2 * SHADOW, ARC, ARC));
            g2.dispose();
        }

        @Override
        protected void paintChildren(Graphics g) {
            // Children paint first so the opaque sidebar cannot cover the outline. The half-pixel
            // offset and the one pixel taken from the size put the 1 px stroke on pixel centres
            // inside the page.
            super.paintChildren(g);
            // Hairline outline on top of the children.
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(Theme.OUTLINE);
            g2.draw(new RoundRectangle2D.Float(SHADOW + 0.5f, SHADOW + 0.5f,
                    getWidth() - 2 * SHADOW - 1, getHeight() - 2 * SHADOW - 1, ARC, ARC));
            g2.dispose();
        }
    }

    /** The sidebar panel: the surface container with the sidebar art blended
     * over it and a top gradient, clipped to rounded left corners, with a
     * divider on its right edge. */
    private static final class Sidebar extends JPanel {
        /**
         * A static cache shared by every sidebar and loaded on first paint. While it is null, each
         * paint tries loading again.
         */
        private static BufferedImage art;

        Sidebar() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            // Wide enough that the right end stays clipped away.
            Shape rounded = new RoundRectangle2D.Float(0, 0, getWidth() + ARC, getHeight(), ARC, ARC);
            // Keep only the part inside the panel, so only the left corners are rounded.
            Area clip = new Area(rounded);
            clip.intersect(new Area(
                    new Rectangle2D.Float(0, 0, getWidth(), getHeight())));
            g2.clip(clip);

            g2.setColor(Theme.SURFACE_CONTAINER);
            g2.fillRect(0, 0, getWidth(), getHeight());

            BufferedImage image = art();
            if (image != null) {
                // The art, blended lightly over the fill, fitted to the panel's
                // height and centred horizontally.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
                int drawHeight = getHeight();
                // The art is scaled to the panel height and keeps its aspect ratio. A 400x800
                // image on a 480 px panel draws 240 wide, at x = (250 - 240) / 2 = 5.
                int drawWidth = image.getWidth() * drawHeight / image.getHeight();
                g2.drawImage(image, (getWidth() - drawWidth) / 2, 0, drawWidth, drawHeight, null);
                // The composite is reset so the gradient that follows paints at full strength.
                g2.setComposite(AlphaComposite.SrcOver);
            }

            // A gradient from the top fades the art into the fill.
            g2.setPaint(new GradientPaint(0, 0, Theme.alpha(Theme.SURFACE_CONTAINER, 245),
                    0, getHeight() * 0.62f, Theme.alpha(Theme.SURFACE_CONTAINER, 0)));
            g2.fillRect(0, 0, getWidth(), getHeight());
            // The clip is lifted so the divider is drawn on the panel's last column.
            g2.setClip(null);

            // Divider where the sidebar meets the content.
            g2.setColor(Theme.OUTLINE);
            g2.fillRect(getWidth() - 1, 0, 1, getHeight());
            g2.dispose();
        }

        private static BufferedImage art() {
            if (art == null) {
                // The image is looked up next to the Sidebar class. A missing resource or a failed
                // read leaves art null, and only the fill and gradient are drawn.
                try (InputStream in = Sidebar.class.getResourceAsStream("sidebar.png")) {
                    art = in == null ? null : ImageIO.read(in);
                } catch (Exception e) {
                    art = null;
                }
            }
            return art;
        }
    }

    /** The logo badge: a rounded tile with the mod's own icon. */
    private static final class LogoTile extends JComponent {
        /**
         * A 52 px tile with a 32 px logo drawn at offset 10 leaves a 10 px margin on every side.
         */
        private static final int SIZE = 52;

        LogoTile() {
            setPreferredSize(new Dimension(SIZE, SIZE));
            setMaximumSize(new Dimension(SIZE, SIZE));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(Theme.ON_SURFACE);
            g2.fill(new RoundRectangle2D.Float(0, 0, SIZE, SIZE, 24, 24));
            g2.drawImage(Theme.logo(), 10, 10, 32, 32, null);
            g2.dispose();
        }
    }

    /** The close control: a small circle, highlighted on hover while enabled,
     * with a drawn X. */
    private static final class CloseButton extends JComponent {
        /**
         * Set by enter and exit events; paintComponent shows the highlight only while the button
         * is also enabled.
         */
        private boolean hover;

        CloseButton() {
            setPreferredSize(new Dimension(34, 34));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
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
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth(g);
            g2.setColor(hover && isEnabled() ? Theme.SURFACE_HIGHEST : Theme.SURFACE);
            // The 33 px circle sits inside the 34 px preferred size so its outline stays in
            // bounds.
            g2.fillOval(0, 0, 33, 33);
            g2.setColor(Theme.OUTLINE);
            g2.drawOval(0, 0, 33, 33);
            g2.setColor(isEnabled() ? Theme.ON_SURFACE : Theme.OUTLINE);
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Float(12, 12, 21.5f, 21.5f));
            g2.draw(new Line2D.Float(21.5f, 12, 12, 21.5f));
            g2.dispose();
        }
    }

    // ------------------------------------------------------------------
    // Process entry point and the PNG preview tooling
    // ------------------------------------------------------------------

    /** Command-line arguments of the popup process. */
    record Args(Path gameDir, Path selfJar, String minecraftVersion, String loader,
                String username, String uuid, long gamePid,
                String snapshotFile, String snapshotCard) {

        /**
         * Reads "--flag value" pairs; the loader defaults to forge and the game pid to -1. A flag
         * with no value after it is skipped, and unknown flags are ignored. For example, --loader
         * fabric --game-pid x gives loader fabric and pid -1.
         */
        static Args parse(String[] rawArgs) {
            Path gameDir = null;
            Path selfJar = null;
            String minecraftVersion = null;
            String loader = "forge";
            String username = null;
            String uuid = null;
            long gamePid = -1;
            String snapshotFile = null;
            String snapshotCard = null;
            for (int i = 0; i < rawArgs.length; i++) {
                String flag = rawArgs[i];
                boolean hasValue = i + 1 < rawArgs.length;
                // --snapshot needs both a file and a card after it. With fewer arguments it does
                // nothing, and the following arguments are read as flags.
                if (flag.equals("--snapshot")) {
                    if (i + 2 < rawArgs.length) {
                        i++;
                        snapshotFile = rawArgs[i];
                        i++;
                        snapshotCard = rawArgs[i];
                    }
                } else if (hasValue) {
                    // An unknown flag does not move i, so its value is read as the next flag.
                    switch (flag) {
                        case "--game-dir" -> gameDir = Path.of(rawArgs[++i]);
                        case "--self-jar" -> selfJar = Path.of(rawArgs[++i]);
                        case "--mc-version" -> minecraftVersion = rawArgs[++i];
                        case "--loader" -> loader = rawArgs[++i];
                        case "--mc-username" -> username = rawArgs[++i];
                        case "--mc-uuid" -> uuid = rawArgs[++i];
                        case "--game-pid" -> {
                            try {
                                gamePid = Long.parseLong(rawArgs[++i]);
                            } catch (NumberFormatException e) {
                                gamePid = -1;
                            }
                        }
                        default -> { }
                    }
                }
            }
            return new Args(gameDir, selfJar, minecraftVersion, loader,
                    username, uuid, gamePid, snapshotFile, snapshotCard);
        }
    }

    public static void main(String[] rawArgs) throws Exception {
        // The popup process must not run the pending-operations shutdown hook.
        PendingOps.disableShutdownHook();
        Args args = Args.parse(rawArgs);
        if (args.gameDir() != null) {
            GamePaths.setGameDir(args.gameDir());
        }
        // Tell the sync which jar is the mod's own.
        if (args.selfJar() != null) {
            // Set before any popup work starts, so every sync in this process sees it.
            SyncService.selfJar = args.selfJar();
        }
        // Exit along with the game process.
        watchGame(args.gamePid());
        // The token may be null when none arrives within two seconds; the account is built with it
        // either way.
        String token = readToken(System.in);
        MinecraftAccount account = new MinecraftAccount(args.username(), args.uuid(), token);

        // The snapshot path ends the process from its own timer, not from here.
        if (args.snapshotFile() != null) {
            snapshot(account, args.snapshotFile(), args.snapshotCard());
            return;
        }

        // The exit code stays 0 if showing the popup throws.
        int exit = 0;
        try {
            exit = showAndWait(args.minecraftVersion(), args.loader(), account);
        } catch (Throwable t) {
            Log.LOGGER.error("Reality popup failed", t);
        }
        // Ends the process with the code the launcher reads: 3 when a restart is owed, else 0.
        System.exit(exit);
    }

    /** Read the one-line access token from stdin, waiting at most two seconds;
     * null when no non-blank line arrives in time. */
    private static String readToken(InputStream in) {
        // The read runs on a WORKER daemon thread, so a read still blocked after the timeout does
        // not keep the process alive.
        CompletableFuture<String> line = CompletableFuture
                .supplyAsync(() -> {
                    try {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8));
                        return reader.readLine();
                    } catch (Exception e) {
                        return null;
                    }
                }, WORKER);
        try {
            String token = line.get(2, TimeUnit.SECONDS);
            // A blank line gives null; anything else is trimmed, so "  abc " becomes "abc".
            return token == null || token.isBlank() ? null : token.trim();
        } catch (Exception e) {
            line.cancel(true);
            return null;
        }
    }

    /**
     * Exit when the game process ends, or at once when it is already gone.
     */
    private static void watchGame(long pid) {
        // A pid of zero or less, including the -1 default, turns the watch off.
        if (pid <= 0) {
            return;
        }
        // onExit completes on another thread; the process exits with code 0 whether the game ends
        // later or is already gone.
        ProcessHandle.of(pid).ifPresentOrElse(game -> game.onExit().thenRun(() -> {
            Log.LOGGER.info("Game process {} ended; closing the popup", pid);
            System.exit(0);
        }), () -> {
            Log.LOGGER.info("Game process {} is gone; closing the popup", pid);
            System.exit(0);
        });
    }

    /**
     * Render one card to a PNG (`--snapshot <png> <card>`) and exit.
     */
    private static void snapshot(MinecraftAccount account, String file, String card) throws Exception {
        // Builds a popup on the EDT with a fixed game version and the forge loader, shows it and
        // sets up the card. After 1800 ms it draws the frame's content into a PNG of the frame's
        // size and exits with 0, even when the write fails.
        SwingUtilities.invokeAndWait(() -> {
            LauncherPopup popup = new LauncherPopup("1.20.1", "forge", account);
            popup.frame.setVisible(true);
            popup.snapshotSetup(card);
            Timer shoot = new Timer(1800, event -> {
                BufferedImage image = new BufferedImage(popup.frame.getWidth(),
                        popup.frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                // A solid grey background fills the transparent margin, so the shadow and rounded
                // corners show in the image.
                g.setColor(new Color(0x6B7280));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                popup.frame.getContentPane().paint(g);
                g.dispose();
                try {
                    ImageIO.write(image, "png", new File(file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.exit(0);
            });
            shoot.setRepeats(false);
            shoot.start();
        });
    }

    /** Set up the named card for the snapshot. */
    private void snapshotSetup(String card) {
        // Card names not listed here, including changes, show the method chooser. Args.parse sets
        // the card only together with the file, so it is not null here.
        switch (card) {
            case SERVERS -> serverView.preview();
            case SYNC -> syncView.preview();
            case LOGIN -> loginView.enter(null);
            default -> methodView.enter(null);
        }
    }
}
