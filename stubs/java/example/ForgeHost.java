/*
 * Example start for the mod, doing Forge's part and no more: it sets the game directory,
 * constructs RealityMiniMod with a loading context, fires client setup and runs the enqueued
 * work, then opens a TitleScreen, whose init fires ScreenEvent.Init.Post as Forge does, so that
 * the mod's own handler adds the Reality button. It then plays the actions given on the command
 * line, as a player's input, and prints what each screen shows.
 *
 * Usage: ForgeHost <gameDir> [action ...], where an action is one of
 *   click <label>        press the button whose label or tooltip is <label>
 *   type <n> <text>      type <text> into the screen's n-th text box (from 0)
 *   pick <text>          select the list row whose text holds <text>
 *   wait <ms>            keep the game loop running for ms milliseconds
 * The API server is the one named by apiBaseUrl in <gameDir>/config/realitymini.json.
 */
package example;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import space.zallera.realitymini.RealityMiniMod;

public final class ForgeHost {
    private final Minecraft minecraft;

    private ForgeHost(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        ForgeHost host = start(Path.of(args.length > 0 ? args[0] : "run"),
                new User("Alice", "0f8fad5bd9cb469fa16570867728950e", "mc-token-alice"));
        host.pump(1500);
        host.print();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "click" -> host.click(args[++i]);
                case "type" -> host.type(Integer.parseInt(args[++i]), args[++i]);
                case "pick" -> host.pick(args[++i]);
                case "wait" -> host.pump(Long.parseLong(args[++i]));
                default -> throw new IllegalArgumentException("unknown action " + args[i]);
            }
            host.pump(1500);
            host.print();
        }
        System.exit(0);
    }

    /** Loads the mod as Forge would and shows the title screen. */
    public static ForgeHost start(Path gameDir, User user) {
        FMLPaths.loadAbsolutePaths(gameDir);
        Minecraft minecraft = new Minecraft(user, "en_us");
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        new RealityMiniMod(context);
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        context.getModEventBus().post(setup);
        setup.runEnqueuedWork();
        minecraft.m_91152_(new TitleScreen());
        return new ForgeHost(minecraft);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs the game loop for ms milliseconds. */
    public void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            minecraft.runTasks();
            Thread.sleep(20);
        }
    }

    public void click(String label) {
        for (GuiEventListener child : minecraft.f_91080_.m_6702_()) {
            if (child instanceof Button button && (button.m_6035_().getString().startsWith(label)
                    || button.tooltip() != null && button.tooltip().toString().startsWith(label))) {
                System.out.println("> click " + label);
                button.m_6375_(0, 0, 0);
                return;
            }
        }
        throw new IllegalStateException("no button " + label + " on " + minecraft.f_91080_.getClass().getSimpleName());
    }

    public void type(int index, String text) {
        List<EditBox> boxes = minecraft.f_91080_.m_6702_().stream()
                .filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        System.out.println("> type into box " + index);
        boxes.get(index).m_94144_(text);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void pick(String text) {
        for (GuiEventListener child : minecraft.f_91080_.m_6702_()) {
            if (!(child instanceof ObjectSelectionList list)) continue;
            for (Object entry : list.m_6702_()) {
                if (((ObjectSelectionList.Entry) entry).m_142172_().getString().contains(text)) {
                    System.out.println("> pick " + text);
                    ((ObjectSelectionList.Entry) entry).m_6375_(0, 0, 0);
                    return;
                }
            }
        }
        throw new IllegalStateException("no row " + text);
    }

    /** The text the current screen draws, its buttons and the toasts so far. */
    public String describe() {
        Screen screen = minecraft.f_91080_;
        StringBuilder out = new StringBuilder("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()) + "\n");
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            screen.m_88315_(graphics, 0, 0, 0);
            for (GuiEventListener child : screen.m_6702_()) {
                if (child instanceof Button button) {
                    String label = button.tooltip() != null ? button.tooltip().toString() : button.m_6035_().getString();
                    out.append("  button: ").append(label).append(button.f_93623_ ? "" : " (inactive)").append('\n');
                }
            }
            graphics.drawn.stream().filter(t -> !t.isBlank()).forEach(t -> out.append("  text: ").append(t).append('\n'));
        }
        minecraft.m_91300_().toasts.forEach(t -> out.append("  toast: ").append(t).append('\n'));
        if (!minecraft.running) out.append("  game stopping\n");
        return out.toString();
    }

    private void print() {
        System.out.print(describe());
    }
}
