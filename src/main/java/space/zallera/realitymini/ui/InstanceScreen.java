/*
 * Fetches the server instances for the stored token, lets the user select one, stores that choice
 * in ModSettings and then opens SyncScreen. load runs the request through Async.run and caches the
 * result in instances, so m_7856_ can rebuild the list without asking again. A request starts from
 * m_7856_ only when nothing is cached and no load is running. Changing the list selection
 * refreshes the use button through updateButtons.
 */
package space.zallera.realitymini.ui;

import java.util.List;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.net.InstanceService;
import space.zallera.realitymini.net.model.InstanceModels;
import space.zallera.realitymini.sync.SyncService;

/** Pick the server instance pulls run against. Switching clears the cached plan. */
public class InstanceScreen extends BaseScreen {
    private InstanceList list;
    private Button use;
    /**
     * Null means no list has arrived yet, while an empty list means the server returned none;
     * m_7856_ relies on this difference.
     */
    private List<InstanceModels.InstanceSummary> instances;

    public InstanceScreen(Screen parent) {
        super("instance.title", parent);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The list spans from y 32 to height minus 58, which leaves room for the button rows at
        // height-52 and height-28.
        list = m_142416_(new InstanceList(f_96541_, f_96543_, f_96544_, 32, f_96544_ - 58));
        if (instances != null) {
            list.setInstances(instances);
        }
        // Two 150-wide columns with an 8-pixel gap take 308 pixels, so on a 400-wide screen x is
        // 46, the second column starts at 204 and ends at 354.
        int x = f_96543_ / 2 - 154;
        use = button(Lang.t("instance.use"), x, f_96544_ - 52, 150, b -> useSelected());
        button(Lang.t("instance.refresh"), x + 158, f_96544_ - 52, 150, b -> load());
        button(Lang.t("common.logout"), x, f_96544_ - 28, 150, b -> RealityScreensCore.logout(parent));
        button(Lang.t("common.back"), x + 158, f_96544_ - 28, 150, b -> m_7379_());
        updateButtons();
        // The busy check stops a second request when m_7856_ runs again while a load is still
        // pending.
        if (instances == null && !busy) {
            load();
        }
    }

    @Override
    protected int statusY() {
        // The status is placed mid-screen, over the list area.
        return f_96544_ / 2;
    }

    private void load() {
        // The token is read before the task starts, so the request uses the value that was current
        // at that moment.
        String token = ModSettings.get().token;
        busy = true;
        setStatus(Lang.t("instance.loading"), GRAY);
        Async.run(
                () -> InstanceService.listInstances(token),
                loaded -> {
                    busy = false;
                    instances = loaded;
                    // This reads the list field when the result arrives, so it fills whichever
                    // list m_7856_ built most recently.
                    list.setInstances(loaded);
                    setStatus(loaded.isEmpty() ? Lang.t("instance.empty") : "", GRAY);
                    updateButtons();
                },
                error -> {
                    busy = false;
                    // An unauthorized error goes to sessionExpired and returns without showing a
                    // red status.
                    if (Async.isUnauthorized(error)) {
                        RealityScreensCore.sessionExpired(parent);
                        return;
                    }
                    setStatus(Lang.t("instance.error", "error", Async.describe(error)), RED);
                });
    }

    private void useSelected() {
        InstanceList.Entry selected = list.m_93511_();
        if (selected == null) {
            return;
        }
        if (!selected.instance.id().equals(ModSettings.get().instanceId)) {
            SyncService.lastPlan = null; // a plan for the old instance must not survive the switch
        }
        // The selection is stored before SyncScreen is built, because its constructor compares the
        // cached plan with ModSettings.instanceId.
        ModSettings.get().selectInstance(selected.instance.id(), selected.instance.name());
        f_96541_.m_91152_(new SyncScreen(parent));
    }

    private void updateButtons() {
        if (use != null) {
            // This can run from setInstances during m_7856_ before use is assigned, hence the null
            // checks; use is enabled only when a row is selected.
            use.f_93623_ = list != null && list.m_93511_() != null;
        }
    }

    /**
     * Loader/version mismatch warning for an instance whose loader or Minecraft version differs from
     * the running client; {@code null} when the instance matches (or reports no platform).
     */
    static String mismatchWarning(InstanceModels.InstanceSummary instance) {
        String instanceVersion = instance.minecraftVersion();
        String instanceLoader = instance.loaderType();
        // A null or blank value counts as a match. Otherwise the version must equal the running
        // client's version string, and the loader must be "forge" in any letter case.
        boolean versionOk = instanceVersion == null || instanceVersion.isBlank()
                || instanceVersion.equals(SharedConstants.m_183709_().m_132493_());
        boolean loaderOk = instanceLoader == null || instanceLoader.isBlank()
                || instanceLoader.toLowerCase(Locale.ROOT).equals("forge");
        if (versionOk && loaderOk) {
            return null;
        }
        // A null field shows as "?". For example, a null loader with a mismatched version "1.19"
        // gives loader "?" and version "1.19".
        return Lang.t("instance.mismatch", "loader", instanceLoader == null ? "?" : instanceLoader,
                "version", instanceVersion == null ? "?" : instanceVersion);
    }

    class InstanceList extends ObjectSelectionList<InstanceList.Entry> {
        InstanceList(Minecraft minecraft, int width, int height, int top, int bottom) {
            // Rows are 28 pixels high, which fits the two text lines drawn at top+3 and top+14.
            super(minecraft, width, height, top, bottom, 28);
            m_93488_(false);
            m_93496_(false);
        }

        void setInstances(List<InstanceModels.InstanceSummary> items) {
            m_93516_();
            String current = ModSettings.get().instanceId;
            for (InstanceModels.InstanceSummary instance : items) {
                Entry entry = new Entry(instance);
                m_7085_(entry);
                // The stored instance's row is selected again, and this goes through the
                // overridden m_6987_, which refreshes the buttons.
                if (instance.id().equals(current)) {
                    m_6987_(entry);
                }
            }
        }

        @Override
        public void m_6987_(Entry entry) {
            super.m_6987_(entry);
            updateButtons();
        }

        @Override
        public int m_5759_() {
            // Rows are 320 wide, or the list width minus 40 when that is smaller.
            return Math.min(320, f_93388_ - 40);
        }

        @Override
        protected int m_5756_() {
            // This is just right of the centered rows: on a 400-wide list, 200 + 160 + 6 = 366.
            return f_93388_ / 2 + m_5759_() / 2 + 6;
        }

        class Entry extends ObjectSelectionList.Entry<Entry> {
            final InstanceModels.InstanceSummary instance;

            Entry(InstanceModels.InstanceSummary instance) {
                this.instance = instance;
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                graphics.m_280488_(InstanceScreen.this.f_96547_,
                        instance.name() == null ? instance.id() : instance.name(), left + 4, top + 3, WHITE);
                String warning = mismatchWarning(instance);
                // A mismatch warning replaces the description and is drawn in red.
                String subtitle = warning != null ? warning : describe(instance);
                graphics.m_280488_(InstanceScreen.this.f_96547_,
                        InstanceScreen.this.f_96547_.m_92834_(subtitle, width - 8), left + 4, top + 14,
                        warning != null ? RED : GRAY);
            }

            private String describe(InstanceModels.InstanceSummary instance) {
                // For example, version "1.20.1", loader "forge" at "47.1" and 3 members give
                // "1.20.1  forge 47.1  " followed by the localized member count.
                StringBuilder sb = new StringBuilder();
                if (instance.minecraftVersion() != null) {
                    sb.append(instance.minecraftVersion()).append("  ");
                }
                if (instance.loaderType() != null) {
                    sb.append(instance.loaderType());
                    if (instance.loaderVersion() != null) {
                        sb.append(' ').append(instance.loaderVersion());
                    }
                    sb.append("  ");
                }
                sb.append(Lang.t("instance.members", "count", Integer.toString(instance.members())));
                return sb.toString();
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // Any click selects this row and reports the click as handled.
                InstanceList.this.m_6987_(this);
                return true;
            }

            @Override
            public Component m_142172_() {
                // Unlike the drawn row, a missing name gives an empty string here instead of the
                // id.
                return Component.m_237113_(instance.name() == null ? "" : instance.name());
            }
        }
    }
}
