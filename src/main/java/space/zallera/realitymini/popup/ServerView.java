/*
 * Builds the popup page where the signed-in user picks a server instance, sees whether local files
 * match it, and presses Play. Fetching the instance list and computing a sync plan both run
 * through LauncherPopup.background. Each completion compares the counter it captured against
 * listGeneration or generation and drops itself if a newer load, selection, sign-out or Play came
 * first. The held SyncPlan is either released through discardPlan or handed off, to the sync view
 * by play or to the changes view by the status link. play reads selected and plan to choose
 * between finishing, syncing, or recording the revision.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.AuthService;
import space.zallera.realitymini.net.ErrorText;
import space.zallera.realitymini.net.InstanceService;
import space.zallera.realitymini.net.model.InstanceModels;
import space.zallera.realitymini.sync.SyncPlan;
import space.zallera.realitymini.sync.SyncService;

/**
 * The server view of the launcher popup: the instance list, the sync state of
 * the chosen instance, and the Play action that decides what happens next (a
 * sync, changes to review, or a plain launch). Remote work runs in the
 * background, and every completion is checked against the instance and list
 * generations so a stale answer never repaints over a newer choice.
 */
final class ServerView extends JPanel {

    /**
     * Owner used to switch pages, run background work, and end the popup with finish or signedOut.
     */
    private final LauncherPopup popup;
    private final JLabel account;
    private final JPanel list;
    /**
     * Cards in display order. An empty list means nothing is loaded, which makes enter fetch
     * instead of recheck.
     */
    private final List<ServerCard> cards = new ArrayList<>();
    private final Widgets.WrapLabel status;
    private final Widgets.Button statusAction;
    private final Widgets.Button play;

    /**
     * Card whose instance the current plan belongs to. It is null until the user picks one or the
     * stored instance is found compatible.
     */
    private ServerCard selected;
    /**
     * The last plan computed for selected, set only by showPlan. A non-null plan means Play will
     * sync or record its revision instead of just finishing.
     */
    private SyncPlan plan;
    /**
     * Set by setStatus together with the link text. The click listener reads it at click time, so
     * each new status can retarget the link.
     */
    private Runnable statusActionHandler;
    /** Bumped whenever the selection or an action becomes stale. */
    private int generation;
    /** Bumped whenever the instance list reloads or is cleared. */
    private int listGeneration;

    ServerView(LauncherPopup popup) {
        super(new BorderLayout(0, 10));
        this.popup = popup;
        setOpaque(false);

        JPanel top = Widgets.column();
        JPanel accountRow = new JPanel(new BorderLayout());
        accountRow.setOpaque(false);
        accountRow.setAlignmentX(LEFT_ALIGNMENT);
        account = Widgets.text("", "Regular", 12.5f, Theme.ON_SURFACE_VARIANT);
        accountRow.add(account, BorderLayout.WEST);
        Widgets.Button signOut = new Widgets.Button(Lang.t("common.logout"), Widgets.Variant.LINK);
        signOut.addActionListener(e -> signOut());
        accountRow.add(signOut, BorderLayout.EAST);
        accountRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        top.add(accountRow);
        add(top, BorderLayout.NORTH);

        list = Widgets.column();
        list.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        JPanel listHolder = new JPanel(new BorderLayout());
        listHolder.setOpaque(false);
        // Placing the column at NORTH of a BorderLayout holder keeps the cards at their preferred
        // height at the top instead of stretching them to fill the scroll viewport.
        listHolder.add(list, BorderLayout.NORTH);
        add(Widgets.scroll(listHolder), BorderLayout.CENTER);

        JPanel bottom = Widgets.column();
        JPanel statusRow = new JPanel(new BorderLayout(8, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(LEFT_ALIGNMENT);
        statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        status = Widgets.wrapping("Medium", 12.5f, Theme.ON_SURFACE_VARIANT, 370);
        statusRow.add(status, BorderLayout.CENTER);
        statusAction = new Widgets.Button("", Widgets.Variant.LINK);
        statusAction.addActionListener(e -> {
            if (statusActionHandler != null) {
                statusActionHandler.run();
            }
        });
        statusRow.add(statusAction, BorderLayout.EAST);
        bottom.add(statusRow);

        bottom.add(Widgets.gap(10));
        play = new Widgets.Button(Lang.t("popup.play"), Widgets.Variant.ACCENT);
        play.setAlignmentX(LEFT_ALIGNMENT);
        play.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
        play.setPreferredSize(new Dimension(LauncherPopup.CONTENT_WIDTH, 48));
        play.setFont(Theme.font("Bold", 15f));
        play.addActionListener(e -> play());
        bottom.add(play);
        add(bottom, BorderLayout.SOUTH);
    }

    /** Shows this view and loads the instance list, or rechecks the selection. */
    void enter() {
        ModSettings settings = ModSettings.get();
        String who = Lang.t("sync.user", "name", String.valueOf(settings.username));
        // Appends the via-Minecraft note only when the settings report a Minecraft identity.
        account.setText(settings.usesMinecraftId() ? who + "  ·  " + Lang.t("popup.via_minecraft") : who);
        popup.show(LauncherPopup.SERVERS, Lang.t("popup.select_server"));
        popup.setClosable(true);
        // An empty card list (first visit, or cleared by sign-out or expiry) triggers a fetch.
        // Otherwise the list is kept and only the plan for the current selection is rebuilt.
        if (cards.isEmpty()) {
            loadInstances();
        } else {
            check();
        }
    }

    /* ----------------------------------------------------------------------
     * Instance list
     * ---------------------------------------------------------------------- */

    private void loadInstances() {
        // The token is read here on the calling thread, not inside the background task.
        String token = ModSettings.get().token;
        // Incrementing listGeneration makes any earlier list response stale. Incrementing
        // generation also drops a plan check still in flight, since its cards are about to be
        // replaced.
        int current = ++listGeneration;
        ++generation;
        discardPlan();
        setStatus(Lang.t("instance.loading"), Theme.ON_SURFACE_VARIANT, null, null);
        // Play stays disabled until the list arrives or fails.
        play.setEnabled(false);
        LauncherPopup.background(() -> InstanceService.listInstances(token),
                instances -> {
                    if (current == listGeneration) {
                        showInstances(instances);
                    }
                },
                error -> {
                    if (current != listGeneration) {
                        return;
                    }
                    if (ErrorText.isUnauthorized(error)) {
                        sessionExpired();
                        return;
                    }
                    // The retry link reruns loadInstances, which increments the counters again, so
                    // a late answer from the failed attempt is ignored.
                    setStatus(Lang.t("instance.error", "error", ErrorText.describe(error)),
                            Theme.DANGER, Lang.t("popup.retry"), this::loadInstances);
                    // With no list, Play still lets the game start from what is on disk.
                    playAnyway();
                });
    }

    private void showInstances(List<InstanceModels.InstanceSummary> instances) {
        // Cards are rebuilt from scratch, and the old selection is dropped because it points at a
        // removed card.
        list.removeAll();
        cards.clear();
        selected = null;

        String current = ModSettings.get().instanceId;
        ServerCard saved = null;
        for (InstanceModels.InstanceSummary instance : instances) {
            ServerCard card = new ServerCard(instance, popup.minecraftVersion(), popup.loader(), this::select);
            cards.add(card);
            list.add(card);
            list.add(Widgets.gap(8));
            // The stored instance is reselected only if it is in the list and its card reports
            // compatible. For example, stored id "a" with list [b, a(incompatible)] leaves saved
            // null, so the user is asked to choose.
            if (instance.id().equals(current) && card.compatible()) {
                saved = card;
            }
        }
        list.revalidate();
        list.repaint();

        if (instances.isEmpty()) {
            setStatus(Lang.t("instance.empty"), Theme.ON_SURFACE_VARIANT, null, null);
            playAnyway();
            return;
        }
        if (saved != null) {
            selected = saved;
            highlight(saved);
            check();
        } else {
            setStatus(Lang.t("popup.select_server"), Theme.ON_SURFACE_VARIANT, null, null);
            // Play is enabled with nothing selected. play then finishes without a sync because
            // selected is null.
            play.setText(playLabel());
            play.setEnabled(true);
        }
    }

    private void select(ServerCard card) {
        if (!card.compatible()) {
            // An incompatible instance cannot be selected at all, so make the
            // reason visible rather than appearing to do nothing.
            setStatus(card.problem(), Theme.DANGER, null, null);
            return;
        }
        if (card != selected) {
            // Switching instances: the old plan must not be used.
            discardPlan();
        }
        selected = card;
        highlight(card);
        // check increments generation and computes a fresh plan even when the same card is clicked
        // again.
        check();
    }

    private void highlight(ServerCard selected) {
        for (ServerCard card : cards) {
            // Exactly one card ends up marked, or none if the argument is not in cards.
            card.setSelected(card == selected);
        }
    }

    /* ----------------------------------------------------------------------
     * Sync preview
     * ---------------------------------------------------------------------- */

    private void check() {
        if (selected == null) {
            return;
        }
        // The captured value identifies this request. Any later select, check, load, sign-out or
        // Play increments generation and turns this result stale.
        int current = ++generation;
        discardPlan();
        String token = ModSettings.get().token;
        // The id is captured now so the background task uses the instance chosen at call time.
        String instanceId = selected.instance.id();
        setStatus(Lang.t("sync.checking"), Theme.ON_SURFACE_VARIANT, null, null);
        play.setText(playLabel());
        play.setEnabled(false);

        LauncherPopup.background(() -> SyncService.plan(token, instanceId),
                result -> {
                    if (current != generation) {
                        // The user moved on to another instance or action;
                        // this plan is stale.
                        result.discard();
                        return;
                    }
                    showPlan(result);
                },
                error -> {
                    if (current != generation) {
                        return;
                    }
                    if (ErrorText.isUnauthorized(error)) {
                        sessionExpired();
                        return;
                    }
                    setStatus(Lang.t("sync.error", "error", ErrorText.describe(error)),
                            Theme.DANGER, Lang.t("popup.retry"), this::check);
                    playAnyway();
                });
    }

    private void showPlan(SyncPlan result) {
        // The plan is stored before the branches so Play can use it in both cases.
        plan = result;
        if (!result.hasChanges()) {
            setStatus("✓  " + Lang.t("popup.up_to_date"), Theme.SUCCESS, null, null);
            play.setText(playLabel());
        } else {
            // Changes the user has not yet confirmed for this instance are
            // shown with the confirmation text instead of the pending text.
            String counts = "+" + result.count(SyncPlan.Action.ADD)
                    + "  ~" + result.count(SyncPlan.Action.UPDATE)
                    + "  -" + result.count(SyncPlan.Action.REMOVE);
            String text = needsConfirmation()
                    ? Lang.t("popup.confirm_sync", "count", Long.toString(result.changeCount()))
                            + "  ·  " + counts
                    : Lang.t("sync.pending", "count", Long.toString(result.changeCount()))
                            + "  ·  " + counts;
            setStatus(text, Theme.WARNING, Lang.t("popup.view_changes"),
                    () -> popup.changesView.enter(result));
            play.setText(Lang.t("popup.sync_play"));
        }
        play.setEnabled(true);
    }

    /**
     * Whether the pending changes still need the user's explicit confirmation:
     * a different or no selected instance, no recorded manifest revision, or a
     * previously failed sync.
     */
    private boolean needsConfirmation() {
        ModSettings settings = ModSettings.get();
        // When the selected id equals the stored instanceId, a revision is recorded and the last
        // sync did not fail, this is false and the pending text is shown.
        return selected == null
                || !selected.instance.id().equals(settings.instanceId)
                || settings.manifestRevision == null
                || settings.lastSyncFailed;
    }

    private void play() {
        // No selection or no plan (list or check failed, empty list, nothing chosen, or a check
        // still running) means finish starts the game with the files already on disk.
        if (selected == null || plan == null) {
            popup.finish();
            return;
        }
        ModSettings settings = ModSettings.get();
        // The choice is persisted before syncing, so the stored name passed to the sync view and
        // later confirmation checks refer to this instance.
        if (!selected.instance.id().equals(settings.instanceId)) {
            settings.selectInstance(selected.instance.id(), selected.instance.name(), selected.instance.iconUrl());
        }
        // Clearing the field and incrementing generation means discardPlan will not release the
        // plan the sync view now owns, and a check still running is dropped.
        SyncPlan confirmed = plan;
        plan = null;
        ++generation;
        if (confirmed.hasChanges()) {
            popup.syncView.start(confirmed, settings.instanceName);
        } else {
            // Recording the revision and clearing the failure flag makes later plans for this
            // instance show pending text instead of the confirmation text.
            settings.manifestRevision = confirmed.manifestRevision();
            settings.lastSyncFailed = false;
            settings.save();
            confirmed.discard();
            popup.finish();
        }
    }

    /**
     * Lets the game start with whatever is already on disk. When a restart is
     * required, the label says so instead.
     */
    private void playAnyway() {
        // Dropping the plan makes play finish instead of syncing a plan that no longer matches the
        // status shown.
        discardPlan();
        play.setText(popup.restartRequired() ? Lang.t("popup.restart_close") : Lang.t("popup.play_anyway"));
        play.setEnabled(true);
    }

    /** The Play label matching what {@link #play} will actually do. */
    private String playLabel() {
        return popup.restartRequired() ? Lang.t("popup.restart_close") : Lang.t("popup.play");
    }

    void discardPlan() {
        // Nulling the field makes repeated calls do nothing after the first.
        if (plan != null) {
            plan.discard();
            plan = null;
        }
    }

    /* ----------------------------------------------------------------------
     * Session
     * ---------------------------------------------------------------------- */

    private void setStatus(String text, Color color, String actionText, Runnable action) {
        status.setForeground(color);
        status.setText(text);
        statusActionHandler = action;
        // A null actionText hides the link. The handler is replaced on every call, so a previous
        // retry cannot fire under a new message.
        statusAction.setText(actionText == null ? "" : actionText);
        statusAction.setVisible(actionText != null);
        // Relayouts the row because the link's text and visibility change its width.
        statusAction.revalidate();
    }

    /** Render the panel with sample data. */
    void preview() {
        account.setText(Lang.t("sync.user", "name", "Player"));
        popup.show(LauncherPopup.SERVERS, Lang.t("popup.select_server"));
        // Incrementing both counters makes any real load or check that finishes later drop its
        // result instead of overwriting the sample cards.
        ++generation;
        ++listGeneration;
        list.removeAll();
        cards.clear();
        // Sample icon and banner URLs so the preview shows the artwork layout.
        String assets = "https://api.reality.example/storage/assets/instance/"
                + "64c51799-6a4a-468d-bbc2-755d298d3fdb/";
        // Each row holds name (also used as id), Minecraft version, loader, loader version, an
        // integer field, icon and banner.
        String[][] samples = {
                {"Demo Server One", "1.20.1", "forge", "1.20.1-47.4.23", "3", assets + "icon", assets + "banner"},
                {"Demo Creative", "1.20.1", "forge", "47.4.10", "34", null, null},
                {"Fabric Test", "1.21.1", "fabric", "0.16.5", "5", null, null},
        };
        for (String[] s : samples) {
            ServerCard card = new ServerCard(
                    new InstanceModels.InstanceSummary(s[0], s[0], null, s[5], s[6],
                            s[1], s[2], s[3], null,
                            Integer.parseInt(s[4]), "member"),
                    popup.minecraftVersion(), popup.loader(), this::highlight);
            cards.add(card);
            list.add(card);
            list.add(Widgets.gap(8));
        }
        highlight(cards.get(0));
        setStatus(Lang.t("sync.pending", "count", "3") + "  ·  +2  ~1  -0", Theme.WARNING,
                Lang.t("popup.view_changes"), null);
        play.setText(Lang.t("popup.sync_play"));
        play.setEnabled(true);
    }

    private void sessionExpired() {
        // Both counters are incremented so no pending list or plan result repaints after the popup
        // leaves this view.
        ++generation;
        ++listGeneration;
        discardPlan();
        selected = null;
        // Clearing the cards makes the next enter, after signing in again, fetch a fresh list.
        cards.clear();
        list.removeAll();
        popup.signedOut(Lang.t("common.session_expired"));
    }

    private void signOut() {
        // The token is read before clearSession removes it.
        String token = ModSettings.get().token;
        // The logout request runs in the background and its outcome is ignored. The local state
        // below is cleared immediately without waiting.
        LauncherPopup.background(() -> AuthService.logout(token), ok -> {
        }, error -> {
            // Best-effort: the local session is removed regardless.
        });
        ModSettings.get().clearSession();
        // The last plan belongs to the signed-out account.
        SyncService.lastPlan = null;
        // The same invalidation as sessionExpired. The only differences are the logout request,
        // the cleared last plan and the null message.
        ++generation;
        ++listGeneration;
        discardPlan();
        selected = null;
        cards.clear();
        list.removeAll();
        popup.signedOut(null);
    }
}
