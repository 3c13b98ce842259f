package space.zallera.realitymini.forge;

import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import space.zallera.realitymini.ui.RealityScreensCore;

/** Forge client events: puts the Reality button on the title screen. */
public class ForgeClientEvents {
    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        RealityScreensCore.addTitleButton(event.getScreen(), event::addListener, event.getListenersList());
    }
}
