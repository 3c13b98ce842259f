package space.zallera.realitymini.config;

import org.slf4j.Logger;

import space.zallera.realitymini.RealityMini;

/** The logger for code that also runs outside the game: the boot service and the popup. */
public final class Log {
    public static final Logger LOGGER = RealityMini.LOGGER;

    private Log() {}
}
