/*
 * Forge entry point that wires the mod into the loader and then starts the client services. The
 * constructor installs a ForgePlatform, records the game directory and subscribes onClientSetup to
 * the mod event bus. On the client, setup loads the settings, points Lang at the game's language
 * setting and initializes pending operations. It then installs the restart check, registers the
 * Forge client event handler and queues the badge, presence and Discord starters as main-thread
 * work.
 */
package space.zallera.realitymini;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

import space.zallera.realitymini.boot.ForgePlatform;
import space.zallera.realitymini.branding.DiscordPresence;
import space.zallera.realitymini.branding.Presence;
import space.zallera.realitymini.branding.TabBadges;
import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.forge.ForgeClientEvents;
import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.platform.Platform;
import space.zallera.realitymini.sync.PendingOps;
import space.zallera.realitymini.sync.SyncService;
import space.zallera.realitymini.ui.RealityScreensCore;

/**
 * Reality MiniMod for <b>Forge</b>.
 * Wires the loader-specific {@link ForgePlatform} and the client event bus, then starts the
 * client-side services on client setup.
 */
@Mod(RealityMiniMod.MOD_ID)
public class RealityMiniMod {

    public static final String MOD_ID = "realitymini";
    public static final Logger LOGGER = RealityMini.LOGGER;

    public RealityMiniMod(FMLJavaModLoadingContext context) {
        // Only the first platform registered counts: if one is already present it is kept, not
        // replaced by a new ForgePlatform.
        if (!Platform.isSet()) {
            Platform.set(new ForgePlatform(FMLPaths.GAMEDIR.get()));
        }
        // GamePaths gets the directory separately from Platform, so it is set even when an
        // existing platform was kept above.
        GamePaths.setGameDir(FMLPaths.GAMEDIR.get());
        context.getModEventBus().addListener(this::onClientSetup);
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // Guard so none of the client-only calls below run outside the client distribution.
        if (FMLLoader.getDist() != Dist.CLIENT) return;
        ModSettings.get(); // load the settings now
        // The lambda defers reading the game's language setting until Lang calls it, instead of
        // capturing a value during setup.
        Lang.setGameLanguageSource(() -> Minecraft.m_91087_().m_91102_().m_264236_());

        PendingOps.init();

        // Decides whether the "restart required" gate is shown.
        RealityScreensCore.needsRestart = SyncService::loadsBeforePopup;

        MinecraftForge.EVENT_BUS.register(new ForgeClientEvents());

        // TabBadges also drives the player-list head tag.
        event.enqueueWork(() -> {
            // enqueueWork runs these on the main thread after setup. TabBadges and DiscordPresence
            // each return early if they were already started or the launcher started the game.
            TabBadges.start();
            Presence.start();
            DiscordPresence.start();
        });

        LOGGER.info("Reality MiniMod initialized for {} {}", ModSettings.get().username, ModSettings.get().instanceName);
    }
}
