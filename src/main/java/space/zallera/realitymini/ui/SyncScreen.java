package space.zallera.realitymini.ui;

import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.sync.PendingOps;
import space.zallera.realitymini.sync.SyncPlan;
import space.zallera.realitymini.sync.SyncService;

/**
 * Hub after picking an instance: shows the account/instance header, the last sync plan, and the
 * check → apply flow.
 */
public class SyncScreen extends BaseScreen {
    private PlanList list;
    private Button check;
    private Button run;
    private SyncPlan plan;
    /** True while this screen's apply is in flight; the plan is kept alive meanwhile. */
    private boolean applying;
    /** Number of deferred operations reported by {@link PendingOps}. */
    private int pendingCount;

    public SyncScreen(Screen parent) {
        super("sync.title", parent);
        SyncPlan cached = SyncService.lastPlan;
        // A cached plan only survives for the instance it was computed against, and is ignored
        // while an apply is running.
        this.plan = cached != null && !SyncService.isApplying()
                && cached.instanceId().equals(ModSettings.get().instanceId) ? cached : null;
        // A snapshot of the deferred count, read again only after an apply finishes or fails.
        this.pendingCount = PendingOps.count();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The list runs from y 48, below the header lines at 26 and 36, down to 70 above the
        // bottom.
        list = new PlanList(f_96541_, f_96543_, f_96544_, 48, f_96544_ - 70);
        m_142416_(list);
        // A plan kept from before is shown again without fetching.
        if (plan != null) {
            list.setPlan(plan);
        }
        int x = f_96543_ / 2 - 154;
        check = button(Lang.t("sync.check"), x, f_96544_ - 52, 150, b -> check());
        run = button(Lang.t("sync.run"), x + 158, f_96544_ - 52, 150, b -> runSync());
        // The bottom row spans 98 + 6 + 98 + 6 + 100 = 308, the same width as the upper row.
        button(Lang.t("instance.change"), x, f_96544_ - 28, 98, b -> f_96541_.m_91152_(new InstanceScreen(parent)));
        button(Lang.t("common.logout"), x + 104, f_96544_ - 28, 98, b -> RealityScreensCore.logout(parent));
        button(Lang.t("common.close"), x + 208, f_96544_ - 28, 100, b -> m_7379_());
        updateButtons();
        // With no plan, a check starts at once, unless a status such as a sync's result is already
        // on screen. With a plan, its summary is shown only if no other status, such as an error,
        // is already on screen.
        if (plan == null && !busy && status.isEmpty()) {
            check();
        } else if (plan != null && status.isEmpty()) {
            showPlanSummary();
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // lastPlan and the applying state are static and can change elsewhere, so the buttons and
        // the staleness check are refreshed every tick.
        updateButtons();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // On close, a plan with a staged archive is dropped unless an apply is in flight.
        if (!applying && !SyncService.isApplying() && plan != null && plan.mrpackFile() != null) {
            dropPlan(plan);
            plan = null;
        }
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ModSettings s = ModSettings.get();
        // String.valueOf keeps a missing name from throwing; it prints as "null".
        String account = Lang.t("sync.user", "name", String.valueOf(s.username)) + "   "
                + Lang.t("sync.server", "name", String.valueOf(s.instanceName));
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(account, f_96543_ - 20), f_96543_ / 2, 26, GRAY);
        if (pendingCount > 0) {
            graphics.m_280137_(f_96547_,
                    Lang.t("sync.deferred", "count", Integer.toString(pendingCount)), f_96543_ / 2, 36, YELLOW);
        }
    }

    @Override
    protected int statusY() {
        return f_96544_ - 66; // keep the status clear of the two button rows
    }

    private void updateButtons() {
        // A plan that is no longer the cached one is stale.
        if (plan != null && !applying && plan != SyncService.lastPlan) {
            plan = null;
            if (list != null) {
                list.setPlan(null);
            }
        }
        if (check != null) {
            boolean locked = busy || SyncService.isApplying();
            check.f_93623_ = !locked;
            // check and run are created together, so one null check covers both. Run needs an idle
            // screen and a plan that has changes.
            run.f_93623_ = !locked && plan != null && plan.hasChanges();
        }
    }

    private void check() {
        if (busy) {
            return;
        }
        ModSettings settings = ModSettings.get();
        // Without a chosen instance there is nothing to plan against, so the picker opens instead.
        if (!settings.hasInstance()) {
            f_96541_.m_91152_(new InstanceScreen(parent));
            return;
        }
        // The token and id are captured before the background call, so a later settings change
        // doesn't alter this request.
        String token = settings.token;
        String instanceId = settings.instanceId;
        busy = true;
        updateButtons();
        setStatus(Lang.t("sync.checking"), GRAY);
        Async.run(
                () -> SyncService.plan(token, instanceId),
                computed -> {
                    busy = false;
                    SyncPlan old = plan;
                    // The replaced plan is discarded, unless it came back again or an apply runs.
                    if (old != null && old != computed && !SyncService.isApplying()) {
                        old.discard();
                    }
                    if (!isCurrent()) {
                        // The screen was left before the plan arrived; nobody can run it.
                        plan = null;
                        if (computed.mrpackFile() != null && !SyncService.isApplying()) {
                            dropPlan(computed);
                        }
                        return;
                    }
                    plan = computed;
                    list.setPlan(computed);
                    showPlanSummary();
                    updateButtons();
                },
                this::onError);
    }

    /** Clears {@code SyncService.lastPlan} if it is the given plan, then discards the plan. */
    private static void dropPlan(SyncPlan dropped) {
        if (SyncService.lastPlan == dropped) {
            SyncService.lastPlan = null;
        }
        dropped.discard();
    }

    private void showPlanSummary() {
        // plan is non-null here, since both callers only reach this with a plan set.
        if (!plan.hasChanges()) {
            setStatus(Lang.t("sync.nothing"), GREEN);
            return;
        }
        setStatus(Lang.t("sync.pending", "count", Long.toString(plan.changeCount()))
                        + "   " + Lang.t("sync.summary",
                        "add", Long.toString(plan.count(SyncPlan.Action.ADD)),
                        "update", Long.toString(plan.count(SyncPlan.Action.UPDATE)),
                        "remove", Long.toString(plan.count(SyncPlan.Action.REMOVE))),
                YELLOW);
    }

    private void runSync() {
        // This guards against a click that lands while the screen is busy or after the plan was
        // cleared.
        if (plan == null || busy) {
            return;
        }
        // Another apply is already running.
        if (SyncService.isApplying()) {
            setStatus(Lang.t("sync.running"), YELLOW);
            updateButtons();
            return;
        }
        // The plan is captured in a local so the background task keeps it even though plan is
        // cleared when the task finishes.
        SyncPlan current = plan;
        String token = ModSettings.get().token;
        Predicate<Path> restart = RealityScreensCore.needsRestart;
        busy = true;
        // Keeps updateButtons and the close handler from dropping the plan while it is in use.
        applying = true;
        updateButtons();
        setStatus(Lang.t("sync.checking"), GRAY);
        Async.run(
                () -> SyncService.apply(current, token, (done, total, path) -> Minecraft.m_91087_().execute(() ->
                        setStatus(Lang.t("sync.progress", "name", path,
                                "done", Integer.toString(done), "total", Integer.toString(total)), GRAY)),
                        restart),
                result -> {
                    busy = false;
                    applying = false;
                    pendingCount = PendingOps.count();
                    // The plan is spent once applied.
                    plan = null;
                    list.setPlan(null);
                    updateButtons();
                    // Only the first failure message is shown, together with the total failure
                    // count.
                    if (!result.failed().isEmpty()) {
                        setStatus(Lang.t("sync.partial", "count",
                                Integer.toString(result.failed().size()), "error", result.failed().get(0)), RED);
                    } else {
                        setStatus(Lang.t("sync.done"), GREEN);
                    }
                    // A restart is offered whenever something changed, even after a partial
                    // failure.
                    if (result.changedAnything()) {
                        promptRestart();
                    }
                },
                error -> {
                    applying = false;
                    pendingCount = PendingOps.count();
                    // Unless another sync refused the run, a safe plan is dropped after a failure.
                    if (!isLockRefusal(error) && current.isSafe()) {
                        if (SyncService.lastPlan == current) {
                            SyncService.lastPlan = null;
                        }
                        if (plan == current) {
                            plan = null;
                            list.setPlan(null);
                        }
                    }
                    onError(error);
                });
    }

    private void promptRestart() {
        String body = Lang.t("restart.body");
        if (pendingCount > 0) {
            // Deferred operations are added on a second line of the prompt body.
            body += "\n" + Lang.t("sync.deferred", "count", Integer.toString(pendingCount));
        }
        // The screen is no longer shown: notify with a toast instead of a confirm dialog.
        if (!isCurrent()) {
            SystemToast.m_94869_(f_96541_.m_91300_(), SystemToast.SystemToastIds.PERIODIC_NOTIFICATION,
                    Component.m_237113_(Lang.t("restart.title")), Component.m_237113_(Lang.t("restart.body")));
            return;
        }
        f_96541_.m_91152_(new ConfirmScreen(
                restart -> {
                    if (restart) {
                        f_96541_.m_91395_();
                    } else {
                        // Declining returns to this same screen, so its status and cleared plan
                        // remain.
                        f_96541_.m_91152_(this);
                    }
                },
                Component.m_237113_(Lang.t("restart.title")),
                Component.m_237113_(body),
                Component.m_237113_(Lang.t("restart.now")),
                Component.m_237113_(Lang.t("restart.later"))));
    }

    /** Another sync is already running: a refusal, not a failure. */
    private static boolean isLockRefusal(Throwable error) {
        return error instanceof IllegalStateException && SyncService.ALREADY_RUNNING.equals(error.getMessage());
    }

    private void onError(Throwable error) {
        busy = false;
        updateButtons();
        // busy is cleared first so the buttons re-enable. An expired session leaves a visible
        // screen, or only clears the stored token, while other errors stay here in red.
        if (Async.isUnauthorized(error)) {
            if (isCurrent()) {
                RealityScreensCore.sessionExpired(parent);
            } else {
                ModSettings.get().clearToken();
            }
            return;
        }
        if (isLockRefusal(error)) {
            setStatus(Lang.t("sync.running"), YELLOW);
            return;
        }
        setStatus(Lang.t("sync.error", "error", Async.describe(error)), RED);
    }

    class PlanList extends ObjectSelectionList<PlanList.Entry> {
        PlanList(Minecraft minecraft, int width, int height, int top, int bottom) {
            // Rows are 12 pixels high, enough for one text line.
            super(minecraft, width, height, top, bottom, 12);
            m_93488_(false);
            m_93496_(false);
        }

        void setPlan(SyncPlan plan) {
            m_93516_();
            m_93410_(0.0);
            if (plan == null) {
                return;
            }
            // Every entry is listed, including keep entries, which render in gray.
            for (SyncPlan.Entry entry : plan.entries()) {
                m_7085_(new Entry(entry));
            }
        }

        @Override
        public int m_5759_() {
            return Math.min(360, f_93388_ - 40);
        }

        @Override
        protected int m_5756_() {
            return f_93388_ / 2 + m_5759_() / 2 + 6;
        }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            private final SyncPlan.Entry entry;

            Entry(SyncPlan.Entry entry) {
                this.entry = entry;
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                String tag;
                int color;
                // Any action other than add, update or remove renders as keep.
                switch (entry.action()) {
                    case ADD -> { tag = "+ " + Lang.t("sync.add"); color = GREEN; }
                    case UPDATE -> { tag = "~ " + Lang.t("sync.update"); color = YELLOW; }
                    case REMOVE -> { tag = "- " + Lang.t("sync.remove"); color = RED; }
                    default -> { tag = "= " + Lang.t("sync.keep"); color = GRAY; }
                }
                graphics.m_280488_(SyncScreen.this.f_96547_, tag, left + 2, top + 1, color);
                // The path starts 80 pixels in, past the tag, and is trimmed to the row width less
                // 84.
                graphics.m_280488_(SyncScreen.this.f_96547_,
                        SyncScreen.this.f_96547_.m_92834_(entry.path(), width - 84),
                        left + 80, top + 1, entry.action() == SyncPlan.Action.KEEP ? GRAY : WHITE);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                return false; // the list is a report, not a selector
            }

            @Override
            public Component m_142172_() {
                return Component.m_237113_(entry.path());
            }
        }
    }
}
