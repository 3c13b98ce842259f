/*
 * Shows a sync plan for the current instance and applies it only when the run button is pressed.
 * Checking runs SyncService.plan through Async.run and puts the result in a PlanList and a status
 * summary. Applying runs SyncService.apply the same way and then may offer a restart. The screen
 * shares the static SyncService.lastPlan and SyncService.isApplying() with other code: a held plan
 * stays valid only while it is the same object as lastPlan. The busy and applying flags lock the
 * buttons, and each async callback checks isCurrent() because the screen may have been left before
 * the result arrives.
 */
package space.zallera.realitymini.ui;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_370;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.sync.PendingOps;
import space.zallera.realitymini.sync.SyncPlan;
import space.zallera.realitymini.sync.SyncService;

/**
 * Sync screen. Checking fetches a plan from {@link SyncService}; only the run
 * button applies it.
 */
public class SyncScreen extends BaseScreen {
    /**
     * Created in method_25426; updateButtons tests it for null before that has happened.
     */
    private PlanList list;
    private class_4185 check;
    private class_4185 run;

    /**
     * The plan listed and runnable here; updateButtons clears it once it is no longer the cached
     * SyncService.lastPlan, unless this screen is applying it.
     */
    private SyncPlan plan;
    /** True while this screen's apply is in flight; the plan is kept alive meanwhile. */
    private boolean applying;
    /** Number of deferred operations reported by {@link PendingOps}. */
    private int pendingCount;

    public SyncScreen(class_437 parent) {
        super("sync.title", parent);
        // Reuse the cached plan when it belongs to the current instance and no apply is running.
        SyncPlan cached = SyncService.lastPlan;
        // A plan for another instance id, or one seen while an apply is running, is ignored; plan
        // stays null, so method_25426 starts a check automatically.
        this.plan = (cached != null && !SyncService.isApplying()
                && cached.instanceId().equals(ModSettings.get().instanceId)) ? cached : null;
        // A snapshot of the deferred count, read again only after an apply finishes or fails.
        this.pendingCount = PendingOps.count();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The list spans y 48 to height-70, which leaves room below it for the status line at
        // height-66 and two button rows.
        this.list = (PlanList) method_37063(new PlanList(this.field_22787, this.field_22789,
                this.field_22790, 48, this.field_22790 - 70));
        // Each run of this method builds a new PlanList, so a held plan must be loaded into it
        // again.
        if (this.plan != null) this.list.setPlan(this.plan);

        // Centres rows 308 wide: 150 + 8 + 150 on the first row, 98 + 6 + 98 + 6 + 100 on the
        // second, and half of 308 is 154.
        int x = this.field_22789 / 2 - 154;
        this.check = button(Lang.t("sync.check"), x, this.field_22790 - 52, 150, b -> check());
        this.run = button(Lang.t("sync.run"), x + 158, this.field_22790 - 52, 150, b -> runSync());

        button(Lang.t("instance.change"), x, this.field_22790 - 28, 98,
                b -> this.field_22787.method_1507(new InstanceScreen(this.parent)));
        button(Lang.t("common.logout"), x + 104, this.field_22790 - 28, 98,
                b -> RealityScreensCore.logout(this.parent));
        button(Lang.t("common.close"), x + 208, this.field_22790 - 28, 100, b -> method_25419());

        updateButtons();

        // Check automatically when no plan is cached; otherwise show the cached plan's summary.
        if (this.plan == null && !this.busy) {
            check();
        } else if (this.plan != null && this.status.isEmpty()) {
            showPlanSummary();
        }
    }

    /** Refreshes the button state every tick. */
    @Override
    public void method_25393() {
        super.method_25393();
        // lastPlan and the applying state are static and can change elsewhere, so the buttons and
        // the staleness check are refreshed every tick.
        updateButtons();
    }

    /** On close, drops a plan with a staged archive unless an apply is in flight. */
    @Override
    public void method_25432() {
        super.method_25432();
        // Skipped while any apply runs, because that apply may still use the plan; otherwise the
        // staged archive is discarded, and lastPlan is cleared too if it is this plan.
        if (!this.applying && !SyncService.isApplying()
                && this.plan != null && this.plan.mrpackFile() != null) {
            dropPlan(this.plan);
            this.plan = null;
        }
    }

    @Override
    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        ModSettings s = ModSettings.get();
        // String.valueOf turns a missing name into the text "null" instead of throwing.
        String who = Lang.t("sync.user", "name", String.valueOf(s.username)) + "   "
                + Lang.t("sync.server", "name", String.valueOf(s.instanceName));
        g.method_25300(this.field_22793,
                this.field_22793.method_27523(who, this.field_22789 - 20),
                this.field_22789 / 2, 26, 0xA0A0A0);

        if (this.pendingCount > 0) {
            g.method_25300(this.field_22793,
                    Lang.t("sync.deferred", "count", Integer.toString(this.pendingCount)),
                    this.field_22789 / 2, 36, 0xFFFF55);
        }
    }

    @Override
    protected int statusY() {
        // Sits between the list bottom (height-70) and the first button row (height-52).
        return this.field_22790 - 66;
    }

    private void updateButtons() {
        // A plan that is no longer the cached one is stale.
        if (this.plan != null && !this.applying && this.plan != SyncService.lastPlan) {
            this.plan = null;
            if (this.list != null) this.list.setPlan(null);
        }
        if (this.check == null) return;
        boolean locked = this.busy || SyncService.isApplying();
        this.check.field_22763 = !locked;
        // Run needs an unlocked screen and a plan whose hasChanges is true.
        this.run.field_22763 = !locked && this.plan != null && this.plan.hasChanges();
    }

    private void check() {
        if (this.busy) return;
        ModSettings s = ModSettings.get();
        // Without a chosen instance there is nothing to check, so InstanceScreen is opened
        // instead.
        if (!s.hasInstance()) {
            this.field_22787.method_1507(new InstanceScreen(this.parent));
            return;
        }

        // Read on this thread before the task starts, so the background call uses the values from
        // the time of the click.
        String token = s.token;
        String instance = s.instanceId;

        this.busy = true;
        updateButtons();
        setStatus(Lang.t("sync.checking"), 0xA0A0A0);

        Async.run(() -> SyncService.plan(token, instance), p -> {
            this.busy = false;
            SyncPlan old = this.plan;
            // The replaced plan is discarded, except when the service returned the same object
            // again or an apply is running.
            if (old != null && old != p && !SyncService.isApplying()) old.discard();
            if (!isCurrent()) {
                this.plan = null;
                // The screen was left before the plan arrived; nobody can run it, so drop it.
                if (p.mrpackFile() != null && !SyncService.isApplying()) dropPlan(p);
                return;
            }
            this.plan = p;
            this.list.setPlan(p);
            showPlanSummary();
            updateButtons();
        }, this::onError);
    }

    /**
     * Clears {@code SyncService.lastPlan} if it is the given plan, then discards the plan.
     */
    private static void dropPlan(SyncPlan p) {
        if (SyncService.lastPlan == p) SyncService.lastPlan = null;
        p.discard();
    }

    private void showPlanSummary() {
        if (!this.plan.hasChanges()) {
            setStatus(Lang.t("sync.nothing"), 0x55FF55);
            return;
        }
        // The change count and the add, update and remove counts each come from separate plan
        // calls, e.g. "2", "1", "0" for two adds and one update.
        setStatus(
                Lang.t("sync.pending", "count", Long.toString(this.plan.changeCount()))
                        + "   "
                        + Lang.t("sync.summary",
                        "add", Long.toString(this.plan.count(SyncPlan.Action.ADD)),
                        "update", Long.toString(this.plan.count(SyncPlan.Action.UPDATE)),
                        "remove", Long.toString(this.plan.count(SyncPlan.Action.REMOVE))),
                0xFFFF55);
    }

    private void runSync() {
        // Guards against a missing plan and against clicks during a check or apply.
        if (this.plan == null || this.busy) return;

        // Another apply is already running.
        if (SyncService.isApplying()) {
            setStatus(Lang.t("sync.running"), 0xFFFF55);
            updateButtons();
            return;
        }

        // Captured so the callbacks act on the plan that was started, even if this.plan changes
        // meanwhile.
        SyncPlan p = this.plan;
        String token = ModSettings.get().token;
        Predicate<Path> restart = RealityScreensCore.needsRestart;

        this.busy = true;
        // Keeps updateButtons and the close handler from dropping the plan while it is in use.
        this.applying = true;
        updateButtons();
        setStatus(Lang.t("sync.checking"), 0xA0A0A0);

        Async.run(
                () -> SyncService.apply(p, token, (done, total, name) -> class_310.method_1551().execute(
                        () -> setStatus(Lang.t("sync.progress", "name", name,
                                "done", Integer.toString(done), "total", Integer.toString(total)),
                                0xA0A0A0))
                , restart),
                r -> {
                    this.busy = false;
                    this.applying = false;
                    // The plan is consumed by an apply, so it is cleared whatever the result.
                    this.plan = null;
                    this.pendingCount = PendingOps.count();
                    this.list.setPlan(null);
                    updateButtons();
                    // Only the first failure is quoted; with three failures the status shows count
                    // 3 and failed().get(0).
                    if (!r.failed().isEmpty()) {
                        setStatus(Lang.t("sync.partial",
                                        "count", Integer.toString(r.failed().size()),
                                        "error", r.failed().get(0)),
                                0xFF5555);
                    } else {
                        setStatus(Lang.t("sync.done"), 0x55FF55);
                    }
                    if (r.changedAnything()) promptRestart();
                },
                e -> {
                    // busy is not reset here; onError below resets it and refreshes the buttons
                    // after the plan cleanup.
                    this.applying = false;
                    this.pendingCount = PendingOps.count();
                    // Unless another sync refused the run, a safe plan is dropped after a failure.
                    if (!isLockRefusal(e) && p.isSafe()) {
                        if (SyncService.lastPlan == p) SyncService.lastPlan = null;
                        if (this.plan == p) {
                            this.plan = null;
                            this.list.setPlan(null);
                        }
                    }
                    onError(e);
                });
    }

    private void promptRestart() {
        String body = Lang.t("restart.body");
        // The dialog body gets the deferred count appended; the toast below uses only
        // restart.body.
        if (this.pendingCount > 0) {
            body += "\n" + Lang.t("sync.deferred", "count", Integer.toString(this.pendingCount));
        }
        // The screen is no longer shown: notify with a toast instead of a confirm dialog.
        if (!isCurrent()) {
            class_370.method_1990(
                    this.field_22787.method_1566(),
                    class_370.class_371.field_36445,
                    class_2561.method_43470(Lang.t("restart.title")),
                    class_2561.method_43470(Lang.t("restart.body")));
            return;
        }
        // Confirming calls method_1592; declining reopens this screen.
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) this.field_22787.method_1592();
            else this.field_22787.method_1507(this);
        }, class_2561.method_43470(Lang.t("restart.title")),
                class_2561.method_43470(body),
                class_2561.method_43470(Lang.t("restart.now")),
                class_2561.method_43470(Lang.t("restart.later"))));
    }

    /** Another sync is already running: a refusal, not a failure. */
    private static boolean isLockRefusal(Throwable e) {
        // Matches only this exact message; any other IllegalStateException is treated as an
        // ordinary error.
        return e instanceof IllegalStateException && "Sync already running".equals(e.getMessage());
    }

    private void onError(Throwable e) {
        this.busy = false;
        updateButtons();
        // An unauthorised error is handled before the others: on a visible screen it goes to
        // sessionExpired, otherwise only the stored token is cleared.
        if (Async.isUnauthorized(e)) {
            if (isCurrent()) RealityScreensCore.sessionExpired(this.parent);
            else ModSettings.get().clearToken();
            return;
        }
        if (isLockRefusal(e)) {
            setStatus(Lang.t("sync.running"), 0xFFFF55);
            return;
        }
        setStatus(Lang.t("sync.error", "error", Async.describe(e)), 0xFF5555);
    }

    class PlanList extends class_4280<PlanList.Entry> {
        PlanList(class_310 mc, int w, int h, int top, int bottom) {
            // Each row is 12 pixels tall.
            super(mc, w, h, top, bottom, 12);
            this.method_31322(false);
            this.method_31323(false);
        }

        void setPlan(SyncPlan p) {
            // Clears the entries and resets the scroll to 0 first, so a null plan leaves an empty
            // list at the top.
            this.method_25339();
            this.method_25307(0);
            if (p == null) return;
            for (SyncPlan.Entry e : p.entries()) this.method_25321(new Entry(e));
        }

        @Override
        public int method_25322() {
            // Rows are at most 360 wide and keep a 20-pixel margin on each side: a 300-wide list
            // gives 260.
            return Math.min(360, this.field_22742 - 40);
        }

        @Override
        protected int method_25329() {
            // Six pixels right of the centred rows' right edge: width 800 and row width 360 give
            // 400 + 180 + 6 = 586.
            return this.field_22742 / 2 + method_25322() / 2 + 6;
        }

        @Override
        public @Nullable class_364 method_25399() {
            return super.method_25336();
        }

        class Entry extends class_4280.class_4281<Entry> {
            private final SyncPlan.Entry entry;

            Entry(SyncPlan.Entry entry) {
                this.entry = entry;
            }

            @Override
            public void method_25343(class_332 g, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
                String tag;
                int color;
                // The tag text and colour follow the action; the default branch covers KEEP and
                // any other value.
                switch (entry.action()) {
                    case ADD -> {
                        tag = "+ " + Lang.t("sync.add");
                        color = 0x55FF55;
                    }
                    case UPDATE -> {
                        tag = "~ " + Lang.t("sync.update");
                        color = 0xFFFF55;
                    }
                    case REMOVE -> {
                        tag = "- " + Lang.t("sync.remove");
                        color = 0xFF5555;
                    }
                    default -> {
                        tag = "= " + Lang.t("sync.keep");
                        color = 0xA0A0A0;
                    }
                }
                g.method_25303(SyncScreen.this.field_22793, tag, left + 2, top + 1, color);
                // The path starts 80 pixels in, after the tag column, and gets the remaining width
                // minus 84.
                g.method_25303(SyncScreen.this.field_22793,
                        SyncScreen.this.field_22793.method_27523(entry.path(), width - 84),
                        left + 80, top + 1, entry.action() == SyncPlan.Action.KEEP ? 0xA0A0A0 : 0xFFFFFF);
            }

            @Override
            public boolean method_25402(double mouseX, double mouseY, int button) {
                // Always returns false, so clicks on a row are not consumed.
                return false;
            }

            @Override
            public class_2561 method_37006() {
                // The entry's path as literal text.
                return class_2561.method_43470(entry.path());
            }
        }
    }
}
