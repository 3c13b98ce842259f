package space.zallera.realitymini.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import space.zallera.realitymini.config.AtomicFiles;
import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.Log;

/**
 * File changes that cannot run while the game holds the files: a staged file to move over its
 * target, or a file to delete. They are queued in the data dir, one per line, and applied before
 * the game next loads mods ({@link #applyNow}), or by a process that waits for the game to exit.
 */
public final class PendingOps {
    private static final String REPLACE = "replace";
    private static final String DELETE = "delete";

    private static boolean hookDisabled;
    private static Thread hook;

    private PendingOps() {}

    public static Path dataDir() {
        return GamePaths.dataDir();
    }

    public static Path stagingDir() {
        return dataDir().resolve("staging");
    }

    private static Path queueFile() {
        return dataDir().resolve("pending-ops.txt");
    }

    /** In the game: ops still queued when it exits go to an applier that runs after it. */
    public static synchronized void init() {
        if (hookDisabled || hook != null) return;
        hook = new Thread(() -> {
            if (count() > 0) startApplierAfterExit(ProcessHandle.current().pid());
        }, "RealityMini-PendingOps");
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /** For processes other than the game, such as the popup. */
    public static synchronized void disableShutdownHook() {
        hookDisabled = true;
        if (hook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException ignored) {
                // already shutting down
            }
            hook = null;
        }
    }

    public static synchronized void addReplace(Path staged, Path target) throws IOException {
        add(REPLACE + "\t" + staged.toAbsolutePath() + "\t" + target.toAbsolutePath());
    }

    public static synchronized void addDelete(Path target) throws IOException {
        add(DELETE + "\t" + target.toAbsolutePath());
    }

    public static synchronized int count() {
        return read().size();
    }

    /** Runs every queued op it can; the ones that still fail stay queued. */
    public static synchronized void applyNow() {
        List<String> left = new ArrayList<>();
        for (String line : read()) {
            String[] op = line.split("\t");
            try {
                if (op[0].equals(REPLACE) && op.length == 3) {
                    Path target = Path.of(op[2]);
                    if (Files.exists(Path.of(op[1]))) {
                        Files.createDirectories(target.toAbsolutePath().getParent());
                        Files.move(Path.of(op[1]), target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (op[0].equals(DELETE) && op.length == 2) {
                    Files.deleteIfExists(Path.of(op[1]));
                }
            } catch (IOException e) {
                Log.LOGGER.warn("Pending operation failed, keeping it: {} ({})", line, e.toString());
                left.add(line);
            }
        }
        try {
            write(left);
        } catch (IOException e) {
            Log.LOGGER.warn("Could not save pending operations: {}", e.toString());
        }
    }

    /** Starts a process that waits for {@code pid} to end and then applies the queue. */
    public static void startApplierAfterExit(long pid) {
        try {
            String self = Path.of(PendingOps.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            new ProcessBuilder(java, "-cp", self + File.pathSeparator + System.getProperty("java.class.path"),
                    PendingOps.class.getName(), GamePaths.gameDir().toString(), Long.toString(pid))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(dataDir().resolve("pending-ops.log").toFile()))
                    .start();
        } catch (Exception e) {
            Log.LOGGER.warn("Could not start the pending-operations applier: {}", e.toString());
        }
    }

    /** The applier: {@code <gameDir> <pid>}. */
    public static void main(String[] args) throws Exception {
        disableShutdownHook();
        GamePaths.setGameDir(Path.of(args[0]));
        ProcessHandle.of(Long.parseLong(args[1])).ifPresent(game -> game.onExit().join());
        // The exited game may take a moment to release its file handles.
        for (int attempt = 0; attempt < 10 && count() > 0; attempt++) {
            applyNow();
            if (count() > 0) Thread.sleep(1000);
        }
    }

    private static void add(String line) throws IOException {
        List<String> lines = read();
        lines.add(line);
        write(lines);
        init();
    }

    private static List<String> read() {
        try {
            if (!Files.exists(queueFile())) return new ArrayList<>();
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(queueFile(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            Log.LOGGER.warn("Could not read pending operations: {}", e.toString());
            return new ArrayList<>();
        }
    }

    private static void write(List<String> lines) throws IOException {
        if (lines.isEmpty()) Files.deleteIfExists(queueFile());
        else AtomicFiles.write(queueFile(), String.join("\n", lines) + "\n");
    }
}
