/*
 * A Swing page that shows a server sync and runs it on a background thread. autoSync looks up the
 * saved server off the event thread and checks that it fits this game version and loader. If it
 * does, it builds a plan; run then hands that plan to a single-thread executor, whose progress
 * callbacks are posted back to the event thread. A generation counter makes late callbacks from an
 * abandoned attempt do nothing. An atomic claim, shared by the apply job and cancelAndClose,
 * decides which side discards the plan. A latch tells the cancel path when the job's cleanup is
 * done, and each outcome ends in launching, asking for a restart, or a row of failure buttons.
 */
package space.zallera.realitymini.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import space.zallera.realitymini.boot.PopupLauncher;
import space.zallera.realitymini.config.Log;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.ErrorText;
import space.zallera.realitymini.net.InstanceService;
import space.zallera.realitymini.net.model.InstanceModels;
import space.zallera.realitymini.sync.Compatibility;
import space.zallera.realitymini.sync.SyncPlan;
import space.zallera.realitymini.sync.SyncService;

/** Sync progress page with a scrolling log and cancellation. */
final class SyncView extends JPanel {
    private final LauncherPopup popup;
    /**
     * The bar and the two labels below are written only on the event thread; the apply job reaches
     * them through invokeLater.
     */
    private final Widgets.ProgressBar progress;
    private final JLabel file;
    private final JLabel count;
    private final LogPanel log;
    /**
     * Button row along the bottom, kept hidden and zero-height until an outcome fills it.
     */
    private final JPanel actions;

    /**
     * A daemon thread, so a running apply does not keep the JVM alive on exit; with one thread,
     * jobs from successive runs execute one after another in submission order.
     */
    private static final ExecutorService APPLY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RealityMini-Apply");
        t.setDaemon(true);
        return t;
    });

    /** Set once cancellation is requested; the apply job then leaves its sync marker in place. */
    private volatile boolean cancelRequested;
    /** Submitted apply job, for best-effort interruption. Null when nothing has started yet. */
    private Future<?> applyTask;
    /** Counted down when the apply job has fully finished (including its cleanup), or when cancel
     *  closed the plan before the job ran. */
    private volatile CountDownLatch applyFinished;
    /** Single-shot gate shared with the job; whoever wins it owns the plan. */
    private AtomicBoolean applyClaim;
    /** Plan queued behind the gate, until the job claims (and closes) it or cancel does. */
    private SyncPlan pendingPlan;
    /**
     * Set and read on the event thread. It makes cancelAndClose run only once and makes applied
     * and applyFailed ignore results that arrive after a cancel.
     */
    private boolean cancelling;

    /** Bumped by anything that leaves the sync page; background results carry it back. */
    private int generation;

    /**
     * Lays out the progress bar and a file/count row at the top, the log in the centre and the
     * hidden action row at the bottom.
     */
    SyncView(LauncherPopup popup) {
        super(new BorderLayout(0, 14));
        this.popup = popup;
        setOpaque(false);

        JPanel top = Widgets.column();
        top.add(Widgets.gap(6));
        progress = new Widgets.ProgressBar();
        progress.setAlignmentX(LEFT_ALIGNMENT);
        top.add(progress);
        top.add(Widgets.gap(10));

        JPanel info = new JPanel(new BorderLayout(10, 0));
        info.setOpaque(false);
        info.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the info row at 24 pixels tall so the surrounding column cannot stretch it.
        info.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        // A single space rather than an empty string keeps the label at one line of height before
        // any file name arrives.
        file = Widgets.text(" ", "Regular", 12.5f, Theme.ON_SURFACE_VARIANT);
        count = Widgets.text(" ", "Medium", 12.5f, Theme.ON_SURFACE);
        info.add(file, BorderLayout.CENTER);
        info.add(count, BorderLayout.EAST);
        top.add(info);
        add(top, BorderLayout.NORTH);

        log = new LogPanel();
        add(log, BorderLayout.CENTER);

        actions = new JPanel(new GridLayout(1, 0, 10, 0));
        actions.setOpaque(false);
        actions.setBorder(BorderFactory.createEmptyBorder());
        add(actions, BorderLayout.SOUTH);
    }

    /**
     * Drives the whole sync experience from saved settings: read the server's manifest, and only
     * show progress work when files actually need to change. Returns to the server list if the
     * saved server is gone or incompatible, and signs out when the session has expired.
     */
    void autoSync() {
        ModSettings settings = ModSettings.get();
        // String.valueOf turns a null name into the text "null" instead of throwing.
        final String serverName = String.valueOf(settings.instanceName);
        final String apiToken = settings.token;
        final String instanceId = settings.instanceId;
        final String mcVersion = popup.minecraftVersion();
        final String loaderId = popup.loader();

        // Captured by the callbacks below; any later reset, start or change-server click bumps the
        // counter, and the old callbacks then drop their result.
        int current = ++generation;
        reset();
        popup.show(LauncherPopup.SYNC, Lang.t("popup.checking_server", "server", serverName));
        log.add(Lang.t("log.checking"), Theme.ON_SURFACE_VARIANT);

        LauncherPopup.background(() -> {
            // Finds the saved server by id in the account's current server list; no match means it
            // was removed.
            InstanceModels.InstanceSummary saved = InstanceService.listInstances(apiToken).stream()
                    .filter(i -> i.id().equals(instanceId)).findFirst().orElse(null);
            if (saved == null) {
                // The saved server is no longer listed.
                return new AutoCheck(null, false);
            }
            // The saved server does not fit this game version or loader.
            if (Compatibility.check(saved.minecraftVersion(), saved.loaderType(), mcVersion, loaderId).isPresent()) {
                return new AutoCheck(null, false);
            }
            return new AutoCheck(SyncService.plan(apiToken, instanceId), true);
        }, check -> {
            if (current != generation) {
                // A stale result still carries a plan that nothing else will use, so it is
                // discarded here.
                if (check.plan() != null) check.plan().discard();
                return;
            }
            if (!check.usable()) {
                popup.serverView.enter();
            } else if (check.plan().hasChanges()) {
                run(check.plan(), serverName);
            } else {
                // Nothing to apply: store the server's manifest revision, clear the failed flag,
                // then go straight to launch.
                ModSettings saved = ModSettings.get();
                saved.manifestRevision = check.plan().manifestRevision();
                saved.lastSyncFailed = false;
                saved.save();
                check.plan().discard();
                log.add(Lang.t("log.up_to_date"), Theme.SUCCESS);
                launch();
            }
        }, e -> {
            // Errors from an abandoned attempt are dropped without any message.
            if (current != generation) return;
            if (ErrorText.isUnauthorized(e)) {
                popup.signedOut(Lang.t("common.session_expired"));
                return;
            }
            log.add(Lang.t("sync.error", "error", ErrorText.describe(e)), Theme.DANGER);
            // -1 skips the failure-count line but still shows the retry, change-server and play or
            // restart buttons.
            showFailures(-1);
        });
    }

    /**
     * plan is null whenever usable is false, so callers check usable before touching plan.
     */
    private record AutoCheck(SyncPlan plan, boolean usable) {}

    private void reset() {
        progress.setProgress(0);
        file.setText(" ");
        count.setText(" ");
        log.clear();
        setActionsVisible(false);
    }

    /**
     * Runs a plan built elsewhere; bumping the generation silences any autoSync still in flight.
     */
    void start(SyncPlan plan, String serverName) {
        generation++;
        reset();
        run(plan, serverName);
    }

    /** True while the worker may be writing to the filesystem. */
    boolean isApplying() {
        // The volatile field is read once, so the null check and getCount test the same latch. It
        // is null before the first run, and its count stays at 1 until the job's finally or the
        // cancel path counts it down.
        CountDownLatch finished = applyFinished;
        return finished != null && finished.getCount() > 0;
    }

    /* -------------------------
       Apply
       ------------------------- */

    private void run(SyncPlan plan, String serverName) {
        popup.show(LauncherPopup.SYNC, Lang.t("popup.syncing", "server", String.valueOf(serverName)));
        log.add(Lang.t("log.begin", "count", Long.toString(plan.changeCount()),
                "add", Long.toString(plan.count(SyncPlan.Action.ADD)),
                "update", Long.toString(plan.count(SyncPlan.Action.UPDATE)),
                "remove", Long.toString(plan.count(SyncPlan.Action.REMOVE))), Theme.ON_SURFACE);

        // The sync counts as failed until the apply completes successfully.
        ModSettings settings = ModSettings.get();
        String apiToken = settings.token;
        // Saved before the job is queued, so if the process stops mid-apply the settings still
        // show a failed sync.
        settings.lastSyncFailed = true;
        settings.save();

        // Single-shot gate: whoever claims it owns the plan.
        cancelRequested = false;
        cancelling = false;
        CountDownLatch finished = new CountDownLatch(1);
        AtomicBoolean claim = new AtomicBoolean();
        applyFinished = finished;
        applyClaim = claim;
        pendingPlan = plan;

        SyncService.Progress progress = new SyncService.Progress() {
            // Called from the apply thread; all Swing work is posted to the event thread.
            @Override public void update(int completed, int total, String name) {
                SwingUtilities.invokeLater(() -> {
                    // total 0 shows a full bar and avoids dividing by zero; for example, 21 of 50
                    // gives 0.42.
                    SyncView.this.progress.setProgress(total == 0 ? 1 : (double) completed / total);
                    SyncView.this.file.setText(Widgets.ellipsize(
                            SyncView.this.file.getFontMetrics(SyncView.this.file.getFont()), name, 400));
                    SyncView.this.count.setText(completed + " / " + total);
                });
            }

            @Override public void log(SyncService.Stage stage, SyncPlan.Entry entry, String detail) {
                // Text and colour are built on the worker thread; only the log append runs on the
                // event thread.
                String text = describe(stage, entry, detail);
                Color color = color(stage);
                SwingUtilities.invokeLater(() -> SyncView.this.log.add(text, color));
            }
        };
        Predicate<Path> restartRule = popup.restartRule();

        applyTask = APPLY.submit(() -> {
            // Loses only if cancelAndClose already claimed the gate. In that case cancel has
            // discarded the plan and counted the latch down, so the job must not touch either.
            if (!claim.compareAndSet(false, true)) return; // the cancel path closed this plan
            Path marker = PopupLauncher.syncMarker();
            try {
                Files.createDirectories(marker.getParent());
                // The marker holds this process's PID and is written before any file changes.
                Files.writeString(marker, Long.toString(ProcessHandle.current().pid()));
                SyncService.ApplyResult result = SyncService.apply(plan, apiToken, progress, restartRule);
                SwingUtilities.invokeLater(() -> applied(result));
            } catch (Throwable e) {
                Log.LOGGER.debug("Popup sync failed", e);
                SwingUtilities.invokeLater(() -> applyFailed(e));
            } finally {
                // Only after apply() has stopped. A cancelled sync leaves its marker behind.
                plan.discard();
                if (!cancelRequested) {
                    try {
                        Files.deleteIfExists(marker);
                    } catch (Exception e) {
                        Log.LOGGER.warn("Could not delete {}: {}", marker, e.toString());
                    }
                }
                // Counted down last so that anyone waiting on the latch sees the discard and
                // marker handling already done.
                finished.countDown();
            }
        });
    }

    private void applied(SyncService.ApplyResult result) {
        if (cancelling) return; // the apply finished meanwhile; the cancellation message stands
        // The restart flag is recorded before choosing the outcome, so launch and showFailures
        // both see it.
        if (result.restartRequired()) popup.markRestartRequired();
        if (result.failed().isEmpty()) launch();
        else showFailures(result.failed().size());
    }

    private void applyFailed(Throwable e) {
        if (cancelling) return; // a thread interrupted by cancel throws out of apply(); not a failure
        log.add(Lang.t("sync.error", "error", ErrorText.describe(e)), Theme.DANGER);
        // A thrown exception ends the whole apply and is reported as a single failure.
        showFailures(1);
    }

    /**
     * Abandons an in-flight sync, waits up to five seconds for the apply job to stop, then closes
     * the popup.
     */
    void cancelAndClose() {
        // Repeated calls, for example a second close request, return at once.
        if (cancelling) return;
        cancelling = true;
        cancelRequested = true;
        CountDownLatch finished = applyFinished;
        log.add(Lang.t("log.cancelling"), Theme.WARNING);

        // Ownership of the plan transfers exactly once. If the job hasn't claimed yet, close it
        // here and count down. If it has, the job closes it in its finally.
        boolean started = true;
        // Winning the claim means the job has not started. Cancel then owns the plan and must
        // count the latch down itself. finished is non-null here because run always sets the latch
        // together with the claim.
        if (applyClaim != null && applyClaim.compareAndSet(false, true)) {
            started = false;
            if (pendingPlan != null) pendingPlan.discard();
            finished.countDown();
        }
        // Interrupts a running job.
        if (applyTask != null) applyTask.cancel(true);

        // Wait off the EDT for the job to settle before closing.
        boolean syncStarted = started;
        // With no run ever started there is no latch and the wait succeeds at once. A five-second
        // timeout returns false, and the popup still closes, only logging that it did not stop in
        // time.
        LauncherPopup.background(() -> finished == null || finished.await(5, TimeUnit.SECONDS),
                stopped -> {
                    Log.LOGGER.info("Sync cancelled (started: {}, stopped in time: {})", syncStarted, stopped);
                    closeAfterCancel(syncStarted);
                },
                e -> popup.finishForRestart()); // the wait itself broke: still never exit "cleanly"
    }

    /**
     * Only a session that never started applying and needs no restart closes as cancelled;
     * anything else closes for a restart.
     */
    private void closeAfterCancel(boolean syncStarted) {
        // Exit code 3 means a restart close; only 0 closes normally.
        if (exitAfterCancel(syncStarted, popup.restartRequired()) == LauncherPopup.EXIT_RESTART) {
            popup.finishForRestart();
        } else {
            popup.finish();
        }
    }

    /**
     * Pure mapping: for example, started true with no restart needed gives 3, and not started with
     * no restart gives 0.
     */
    static int exitAfterCancel(boolean syncStarted, boolean restartRequired) {
        return !syncStarted && !restartRequired ? 0 : LauncherPopup.EXIT_RESTART;
    }

    private void askRestart() {
        // A full bar marks that the apply finished even though the game cannot start yet.
        progress.setProgress(1);
        file.setText(Lang.t("popup.restart_needed"));
        log.add(Lang.t("log.restart_needed"), Theme.WARNING);

        actions.removeAll();
        actions.add(changeServerButton());
        actions.add(restartButton());
        setActionsVisible(true);
    }

    private void launch() {
        // A pending restart takes precedence over starting the game.
        if (popup.restartRequired()) {
            askRestart();
            return;
        }
        progress.setProgress(1);
        file.setText(Lang.t("popup.starting"));
        log.add(Lang.t("log.done"), Theme.SUCCESS);

        // The single-shot 900 ms delay leaves the done message on screen briefly before the popup
        // finishes.
        Timer delay = new Timer(900, e -> popup.finish());
        delay.setRepeats(false);
        delay.start();
    }

    private void showFailures(int count) {
        // Negative counts, used for errors before any apply, skip the summary line.
        if (count >= 0) {
            log.add(Lang.t("log.failed_summary", "count", Integer.toString(count)), Theme.DANGER);
        }
        if (popup.restartRequired()) {
            log.add(Lang.t("log.restart_needed"), Theme.WARNING);
        }

        actions.removeAll();
        Widgets.Button retry = new Widgets.Button(Lang.t("popup.retry"), Widgets.Variant.GHOST);
        // Retry re-enters autoSync, which bumps the generation and rebuilds the plan from scratch.
        retry.addActionListener(e -> autoSync());
        actions.add(retry);
        actions.add(changeServerButton());
        // When a restart is pending, playing is not offered and the restart button takes its
        // place.
        if (popup.restartRequired()) {
            actions.add(restartButton());
        } else {
            Widgets.Button play = new Widgets.Button(Lang.t("popup.play_anyway"), Widgets.Variant.ACCENT);
            play.addActionListener(e -> popup.finish());
            actions.add(play);
        }
        setActionsVisible(true);
    }

    /**
     * Leaving this page invalidates any completion callback already submitted by the old retry or
     * auto-sync worker. Otherwise a late manifest from the previous instance could start the wrong
     * server after the user has chosen a new one.
     */
    private Widgets.Button changeServerButton() {
        Widgets.Button change = new Widgets.Button(Lang.t("popup.change_server"), Widgets.Variant.GHOST);
        change.addActionListener(e -> {
            // Bumped before leaving, so a manifest that arrives later is dropped by the generation
            // check in autoSync.
            generation++;
            popup.serverView.enter();
        });
        return change;
    }

    private Widgets.Button restartButton() {
        Widgets.Button restart = new Widgets.Button(Lang.t("popup.restart_close"), Widgets.Variant.ACCENT);
        // Closes the popup through the restart path.
        restart.addActionListener(e -> popup.finishForRestart());
        return restart;
    }

    private void setActionsVisible(boolean visible) {
        actions.setVisible(visible);
        // A height of zero collapses the bottom region while hidden; 46 px fits one row of
        // buttons.
        actions.setPreferredSize(new Dimension(LauncherPopup.CONTENT_WIDTH, visible ? 46 : 0));
        actions.revalidate();
        actions.repaint();
    }

    /* -------------------------
       Presentation
       ------------------------- */

    private static String describe(SyncService.Stage stage, SyncPlan.Entry entry, String detail) {
        // The kind comes from the first folder of the path and picks both the noun and the message
        // key.
        String kind = kind(entry.path());
        // A path without a slash gives lastIndexOf of -1, so the whole path becomes the name.
        String name = entry.path().substring(entry.path().lastIndexOf('/') + 1);
        String what = Lang.t("kind." + kind);
        return switch (stage) {
            // Config files are described as being set up rather than downloaded.
            case STARTED -> Lang.t(kind.equals("config") ? "log.setting_up" : "log.downloading",
                    "kind", what, "name", name);
            // An UPDATE entry gets the updated wording; any other action gets installed.
            case INSTALLED -> Lang.t(entry.action() == SyncPlan.Action.UPDATE ? "log.updated" : "log.installed",
                    "kind", what, "name", name);
            case REMOVED -> Lang.t("log.removed", "kind", what, "name", name);
            case DEFERRED -> Lang.t("log.deferred", "name", name);
            case MISSING -> Lang.t("log.missing", "kind", what, "name", name);
            // String.valueOf prints "null" when the stage comes with no detail.
            case FAILED -> Lang.t("log.failed", "name", name, "error", String.valueOf(detail));
        };
    }

    private static Color color(SyncService.Stage stage) {
        return switch (stage) {
            case STARTED -> Theme.ON_SURFACE_VARIANT;
            case INSTALLED -> Theme.ON_SURFACE;
            // Skipped, removed and deferred entries share the warning colour.
            case MISSING, REMOVED, DEFERRED -> Theme.WARNING;
            case FAILED -> Theme.DANGER;
        };
    }

    private static String kind(String path) {
        // Locale.ROOT keeps lower-casing independent of the user's locale. For example,
        // "Mods/a.jar" gives "mods" and then "mod", while "a.jar" has no folder, so it gives ""
        // and then "file".
        String top = path.contains("/") ? path.substring(0, path.indexOf('/')).toLowerCase(Locale.ROOT) : "";
        return switch (top) {
            case "mods" -> "mod";
            case "resourcepacks" -> "resourcepack";
            case "shaderpacks" -> "shaderpack";
            case "config", "defaultconfigs" -> "config";
            default -> "file";
        };
    }

    /* -------------------------
       Development preview
       ------------------------- */

    /** Shows a plausible in-progress state and a sample of log lines for visual review. */
    void preview() {
        // Fixed sample values fill the bar, labels and log without any network or file work.
        popup.show(LauncherPopup.SYNC, Lang.t("popup.syncing", "server", "Reality SMP"));
        progress.setProgress(0.42);
        file.setText("mods/create-1.20.1-0.5.1.f.jar");
        count.setText("21 / 50");
        setActionsVisible(false);

        log.add(Lang.t("log.begin", "count", "50", "add", "38", "update", "9", "remove", "3"), Theme.ON_SURFACE);
        String[][] sample = {
                {"STARTED", "ADD", "mods/jei-1.20.1-forge-15.3.0.4.jar"},
                {"INSTALLED", "ADD", "mods/jei-1.20.1-forge-15.3.0.4.jar"},
                {"STARTED", "UPDATE", "config/create-client.toml"},
                {"INSTALLED", "UPDATE", "config/create-client.toml"},
                {"STARTED", "ADD", "resourcepacks/RealityUI.zip"},
                {"INSTALLED", "ADD", "resourcepacks/RealityUI.zip"},
                {"REMOVED", "REMOVE", "mods/optifine-old.jar"},
                {"FAILED", "ADD", "mods/broken-mod.jar"},
                {"STARTED", "ADD", "mods/create-1.20.1-0.5.1.f.jar"},
        };
        for (String[] s : sample) {
            // The strings in the sample table must match the enum constant names exactly, or
            // valueOf throws.
            SyncService.Stage stage = SyncService.Stage.valueOf(s[0]);
            // The two nulls leave the remaining entry fields empty; only the action and the path
            // are used by describe.
            SyncPlan.Entry entry = new SyncPlan.Entry(SyncPlan.Action.valueOf(s[1]), s[2], null, null);
            // The detail text appears only on the FAILED line; the other stages ignore it.
            log.add(describe(stage, entry, "HTTP 404"), color(stage));
        }
    }
}
