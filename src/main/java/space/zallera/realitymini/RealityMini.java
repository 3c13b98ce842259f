package space.zallera.realitymini;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared constants of the mod; the logger every part writes to. */
public final class RealityMini {
    public static final Logger LOGGER = LoggerFactory.getLogger("RealityMini");

    private RealityMini() {}
}
