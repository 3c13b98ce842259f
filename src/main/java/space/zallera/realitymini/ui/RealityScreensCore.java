/*
 * Places a Reality icon button on the vanilla title screen and routes its click to the login,
 * instance or sync screen, depending on the session stored in ModSettings. It also provides
 * sign-out and expired-token handling. The first time the button is added, a one-off background
 * check runs and shows a toast with the number of pending changes. The cached plan lives in
 * SyncService.lastPlan. logout, and openMain when the session belongs to another account, clear it
 * through discardLastPlan, so a plan from an old session is not reused. SyncScreen reads
 * needsRestart before each apply.
 */
package space.zallera.realitymini.ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import space.zallera.realitymini.RealityMini;
import space.zallera.realitymini.branding.Presence;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.AuthService;
import space.zallera.realitymini.net.MinecraftAccount;
import space.zallera.realitymini.sync.SyncService;

/// Title-menu button and session helpers shared by the Reality screens.
public final class RealityScreensCore {
    /// Decides whether a synced file needs a game restart; defaults to
    /// `SyncService::loadsBeforePopup`.
    public static volatile Predicate<Path> needsRestart = SyncService::loadsBeforePopup;

    /**
     * Set by the first title-screen button so that autoCheck starts only once; nothing resets it.
     */
    private static boolean autoChecked;

    private RealityScreensCore() {}

    /// Adds the Reality icon button to the vanilla title screen only.
    public static void addTitleButton(Screen screen, Consumer<AbstractWidget> add,
            List<? extends GuiEventListener> listeners) {
        // Any other screen returns without adding anything.
        if (!(screen instanceof TitleScreen)) return;
        int[] spot = freeSpot(screen, listeners);
        // The pending count is read when the button is created. A click opens the main screen with
        // the title screen as the parent to return to.
        add.accept(new RealityIconButton(spot[0], spot[1], Component.m_237113_(Lang.t("button.reality")),
                pendingChanges(), b -> openMain(screen)));
        if (!autoChecked) {
            autoChecked = true;
            autoCheck();
        }
    }

    /// Where the icon should sit, found from the widgets the screen actually
    /// shows rather than fixed coordinates: beside singleplayer or multiplayer
    /// first, then a fallback position, then the top-left corner.
    private static int[] freeSpot(Screen screen, List<? extends GuiEventListener> listeners) {
        var widgets = listeners.stream()
                .filter(l -> l instanceof AbstractWidget)
                .map(l -> (AbstractWidget) l)
                .toList();
        // Icon edge length in pixels, used for both the bounds test and the overlap test.
        int s = RealityIconButton.SIZE;
        var candidates = new ArrayList<int[]>();
        // Candidates are tried in this order: left of singleplayer, right of singleplayer, then
        // the same two for multiplayer. For example, singleplayer at x=100 with width 200 gives
        // x=76 (100-4-20) on the left and x=304 on the right.
        for (String key : List.of("menu.singleplayer", "menu.multiplayer"))
            widgets.stream().filter(w -> hasKey(w, key)).findFirst().ifPresent(w -> {
                candidates.add(new int[] {w.m_252754_() - 4 - s, w.m_252907_()});
                candidates.add(new int[] {w.m_252754_() + w.m_5711_() + 4, w.m_252907_()});
            });
        // Fallback spot: on a 320x240 screen this is x=160-124=36 and y=60+48=108.
        candidates.add(new int[] {screen.f_96543_ / 2 - 124, screen.f_96544_ / 4 + 48});
        candidates.add(new int[] {4, 4});
        for (int[] p : candidates) {
            // Any spot that would put part of the icon off-screen is skipped.
            if (p[0] < 0 || p[1] < 0 || p[0] + s > screen.f_96543_ || p[1] + s > screen.f_96544_) continue;
            if (widgets.stream().noneMatch(w -> overlaps(w, p[0], p[1], s))) return p;
        }
        // If every candidate collides, the corner is used anyway, even if it overlaps.
        return new int[] {4, 4};
    }

    private static boolean hasKey(AbstractWidget w, String key) {
        // Matching on the translation key finds the button whatever the language or its position.
        return w.m_6035_().m_214077_() instanceof TranslatableContents t && t.m_237508_().equals(key);
    }

    private static boolean overlaps(AbstractWidget w, int x, int y, int s) {
        // Each test carries 1 px of padding, so a touching edge counts as overlapping. For a
        // widget at x=100 with width 200, an icon at x=300 overlaps (300 < 301), but one at x=304
        // does not.
        return x < w.m_252754_() + w.m_5711_() + 1 && x + s + 1 > w.m_252754_()
                && y < w.m_252907_() + w.m_93694_() + 1 && y + s + 1 > w.m_252907_();
    }

    // Number of changes in the last checked plan, if any.
    private static long pendingChanges() {
        var plan = SyncService.lastPlan;
        // Zero until some check has produced a plan.
        return plan != null ? plan.changeCount() : 0;
    }

    /// Silent startup check: toasts a summary instead of blocking the menu.
    /// Only runs with a session for the current account.
    public static void autoCheck() {
        var settings = ModSettings.get();
        // Each unmet condition returns without a request or a message.
        if (!settings.autoCheckOnStart || !settings.isLoggedIn() || !settings.hasInstance()) return;
        if (!settings.sessionMatches(currentAccount())) return;
        // Token and id are copied before going async, so later settings changes do not alter this
        // request.
        String token = settings.token;
        String instanceId = settings.instanceId;
        Async.run(() -> SyncService.plan(token, instanceId), plan -> {
            if (!plan.hasChanges()) return;
            var mc = Minecraft.m_91087_();
            SystemToast.m_94869_(mc.m_91300_(),
                    SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237113_(Lang.t("toast.title")),
                    Component.m_237113_(Lang.t("toast.updates",
                            "count", Long.toString(plan.changeCount()),
                            "server", String.valueOf(settings.instanceName))));
            // Re-initialises the title screen at the window's size so its widgets are built again
            // and the button is created afresh.
            if (mc.f_91080_ instanceof TitleScreen)
                mc.f_91080_.m_6575_(mc, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        }, e -> {
            // An unauthorized reply drops the token, so the next open leads to login. Any other
            // failure is only logged.
            if (Async.isUnauthorized(e)) ModSettings.get().clearToken();
            RealityMini.LOGGER.info("Startup mod check skipped: {}", Async.describe(e));
        });
    }

    /// The Minecraft account playing right now - the identity sessions are
    /// bound to (see [ModSettings.sessionMatches]).
    public static MinecraftAccount currentAccount() {
        var user = Minecraft.m_91087_().m_91094_();
        return new MinecraftAccount(user.m_92546_(), user.m_92545_(), user.m_92547_());
    }

    public static void openMain(Screen parent) {
        var mc = Minecraft.m_91087_();
        var settings = ModSettings.get();
        // A session issued to a different Minecraft account must not serve
        // this one.
        if (!settings.sessionMatches(currentAccount())) {
            RealityMini.LOGGER.info("Reality session belongs to another Minecraft account; signing out");
            discardLastPlan();
            Presence.end();
            settings.clearSession();
        }
        // Not logged in leads to login; logged in without an instance leads to the instance
        // picker; otherwise the sync screen opens.
        Screen next;
        if (!settings.isLoggedIn()) next = new LoginScreen(parent);
        else if (!settings.hasInstance()) next = new InstanceScreen(parent);
        else next = new SyncScreen(parent);
        mc.m_91152_(next);
    }

    /// The server rejected the token: drop it and show a login screen with a
    /// notice.
    public static void sessionExpired(Screen parent) {
        // Only the token is cleared here, not the whole session.
        ModSettings.get().clearToken();
        Minecraft.m_91087_().m_91152_(new LoginScreen(parent,
                Lang.t("common.session_expired"), BaseScreen.RED));
    }

    public static void logout(Screen parent) {
        String token = ModSettings.get().token;
        Presence.end();
        // The token was read before clearSession so the request still carries it; both outcomes of
        // the request are ignored.
        Async.run(() -> AuthService.logout(token), ok -> {}, e -> {});
        ModSettings.get().clearSession();
        discardLastPlan();
        Minecraft.m_91087_().m_91152_(new LoginScreen(parent));
    }

    /// Forgets the last plan and discards it unless an apply is still running.
    static void discardLastPlan() {
        var plan = SyncService.lastPlan;
        SyncService.lastPlan = null;
        // A plan that is being applied loses only its reference, so the running apply keeps its
        // files.
        if (plan != null && !SyncService.isApplying()) plan.discard();
    }
}
