package space.zallera.realitymini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import space.zallera.realitymini.i18n.Lang;
import space.zallera.realitymini.popup.LauncherPopup;
import stubs.ApiServer;

/**
 * The boot service, started by the example that does modlauncher's part, and the launcher popup,
 * each in its own process on the display (xvfb-run in CI); skipped where there is none.
 */
class LauncherPopupTest {
    private static final String UUID = "0f8fad5bd9cb469fa16570867728950e";

    @TempDir
    Path gameDir;

    @BeforeEach
    void needsDisplay() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
    }

    @Test
    void bootAppliesPendingOpsRunsPopupAndRestartsOnExitThree() throws Exception {
        assumeTrue(run(List.of("xdotool", "version")).waitFor() == 0, "no xdotool");
        ApiServer api = new ApiServer(0, Path.of("stubs/data"));
        try {
            ForgeSessionTest.saveSession(api, gameDir, ",\"manifestRevision\":\"v2:2\"");
            Files.createDirectories(gameDir.resolve("mods"));
            // A jar the server does not list that registers an early service: removing it owes a restart.
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(gameDir.resolve("mods/early.jar")))) {
                jar.putNextEntry(new ZipEntry("META-INF/services/cpw.mods.modlauncher.api.ITransformationService"));
            }
            Path old = Files.createFile(gameDir.resolve("mods/old.jar"));
            Files.writeString(gameDir.resolve("realitymini/pending-ops.txt"), "delete\t" + old.toAbsolutePath() + "\n");

            Process boot = java("example.BootHost", gameDir.toString(), "forgeclient",
                    "--username", "Alice", "--uuid", UUID, "--accessToken", "mc-token-alice");
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(boot.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    out.append(line).append('\n');
                    if (line.contains("has to be started again")) {
                        Thread.sleep(1500);
                        clickRestart();
                    }
                }
            }
            assertTrue(boot.waitFor(60, TimeUnit.SECONDS), out.toString());
            assertFalse(Files.exists(old), out.toString());
            assertFalse(Files.exists(gameDir.resolve("mods/early.jar")), out.toString());
            assertTrue(out.toString().contains("popup closed (exit 3)"), out.toString());
            assertTrue(out.toString().contains("boot: launch ended for a restart"), out.toString());
        } finally {
            api.stop();
        }
    }

    @Test
    void snapshotWritesEachCard() throws Exception {
        for (String card : List.of("method", "login", "servers", "sync")) {
            Path png = gameDir.resolve(card + ".png");
            Process popup = java("space.zallera.realitymini.popup.LauncherPopup", "--game-dir", gameDir.toString(),
                    "--mc-username", "Alice", "--mc-uuid", UUID, "--snapshot", png.toString(), card);
            popup.getOutputStream().close();
            popup.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            assertEquals(0, popup.waitFor());
            assertEquals(832, ImageIO.read(png.toFile()).getWidth(), card);
        }
    }

    @Test
    void catIdFormRefusesEmptyFields() throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0]));
        Thread popup = new Thread(() -> {
            try {
                LauncherPopup.main(new String[] {"--game-dir", gameDir.toString(), "--mc-username", "Alice", "--mc-uuid", UUID});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        popup.setDaemon(true);
        popup.start();
        List<Component> options = new ArrayList<>();
        for (int tries = 0; options.size() < 2 && tries < 50; tries++) {
            Thread.sleep(200);
            options = find(c -> c.getClass().getSimpleName().equals("Option"));
        }
        Robot robot = new Robot();
        press(robot, options.get(1));
        press(robot, find(c -> c instanceof AbstractButton b && Lang.t("login.submit").equals(b.getText())).get(0));
        assertFalse(find(c -> c instanceof JLabel l && l.getText() != null && l.getText().contains(Lang.t("login.fill"))).isEmpty());
    }

    private static List<Component> find(Predicate<Component> wanted) {
        List<Component> found = new ArrayList<>();
        List<Component> open = new ArrayList<>(List.of(Window.getWindows()));
        while (!open.isEmpty()) {
            Component c = open.remove(0);
            if (c.isShowing() && wanted.test(c)) found.add(c);
            if (c instanceof Container container) open.addAll(List.of(container.getComponents()));
        }
        return found;
    }

    private static void press(Robot robot, Component target) throws Exception {
        Point at = target.getLocationOnScreen();
        robot.mouseMove(at.x + target.getWidth() / 2, at.y + target.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        Thread.sleep(500);
    }

    /** Presses the popup's restart button: the frame is centred on the screen. */
    private static void clickRestart() throws Exception {
        Process geometry = run(List.of("xdotool", "getdisplaygeometry"));
        String[] size = new String(geometry.getInputStream().readAllBytes()).trim().split(" ");
        int x = (Integer.parseInt(size[0]) - 832) / 2 + 666;
        int y = (Integer.parseInt(size[1]) - 544) / 2 + 464;
        run(List.of("xdotool", "mousemove", Integer.toString(x), Integer.toString(y), "click", "1")).waitFor();
    }

    private static Process java(String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drealitymini.discord=false", "-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static Process run(List<String> command) throws Exception {
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (java.io.IOException missing) {
            return new ProcessBuilder("false").start();
        }
    }
}
