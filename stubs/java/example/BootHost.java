/*
 * Example start for the boot service, doing modlauncher's part and no more: it offers an
 * IEnvironment with the game directory and launch target, then calls the service's onLoad and
 * initialize, as modlauncher does before the game loads its mods. What the service did is in its
 * log lines; the host adds whether the launch went on or the service ended it for a restart.
 *
 * Usage: BootHost <gameDir> [launchTarget] [game arguments ...]
 * The launch target defaults to forgeclient. Game arguments such as --username Alice --uuid <id>
 * --accessToken <token> stand on this process's command line, where the service reads them as it
 * reads the game's.
 */
package example;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.TypesafeMap;

import space.zallera.realitymini.boot.RealityBootService;
import space.zallera.realitymini.sync.PendingOps;

public final class BootHost {
    private static volatile boolean launchGoesOn;

    private BootHost() {
    }

    public static void main(String[] args) {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        String target = args.length > 1 ? args[1] : "forgeclient";
        IEnvironment environment = new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                Object value = key == IEnvironment.Keys.GAMEDIR.get() ? gameDir
                        : key == IEnvironment.Keys.LAUNCHTARGET.get() ? target : null;
                return Optional.ofNullable(key.type().cast(value));
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!launchGoesOn) {
                System.out.println("boot: launch ended for a restart, pending ops left " + PendingOps.count());
            }
        }));
        RealityBootService service = new RealityBootService();
        service.onLoad(environment, Set.of());
        service.initialize(environment);
        launchGoesOn = true;
        System.out.println("boot: launch goes on, pending ops left " + PendingOps.count());
    }
}
