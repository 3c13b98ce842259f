package space.zallera.realitymini.sync;

import java.util.Locale;
import java.util.Optional;

import space.zallera.realitymini.i18n.Lang;

/** Whether an instance was made for this game: same Minecraft version and loader. */
public final class Compatibility {
    private Compatibility() {}

    /** A message when the instance does not fit; a blank or missing value on either side fits. */
    public static Optional<String> check(String mcVersion, String loader, String currentMc, String currentLoader) {
        boolean versionOk = blank(mcVersion) || blank(currentMc) || mcVersion.trim().equals(currentMc.trim());
        boolean loaderOk = blank(loader) || blank(currentLoader)
                || loader.trim().toLowerCase(Locale.ROOT).equals(currentLoader.trim().toLowerCase(Locale.ROOT));
        if (versionOk && loaderOk) return Optional.empty();
        return Optional.of(Lang.t("popup.incompatible", "loader", blank(loader) ? "?" : loader,
                "version", blank(mcVersion) ? "?" : mcVersion));
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
