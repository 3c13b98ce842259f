/*
 * Holds the account fields parsed from flag/value pairs and supplies the UUID normalization that
 * the certificate code also uses for comparison and cache keys.
 */
package space.zallera.realitymini.net;

import java.util.List;
import java.util.Locale;

/** The account details read from the launcher session. */
public record MinecraftAccount(String username, String uuid, String accessToken) {
    public boolean isComplete() {
        return username != null && !username.isBlank()
                && normalizeUuid(uuid) != null
                && validToken(accessToken);
    }

    private static boolean validToken(String t) {
        // A value starting with "--" is rejected because parse takes the next argument as the
        // value even when it is another flag.
        return t != null && !t.isBlank() && !t.equals("0") && !t.equals("FabricMC")
                && !t.startsWith("--");
    }

    public boolean sameUuid(String other) {
        String a = normalizeUuid(other), b = normalizeUuid(uuid);
        return a != null && a.equals(b);
    }

    public static String normalizeUuid(String value) {
        if (value == null) return null;
        // A dashed 36-character UUID in any case, with surrounding spaces, becomes 32 lowercase
        // hex digits; any other length or character yields null.
        String normalized = value.trim().replace("-", "").toLowerCase(Locale.ROOT);
        return normalized.matches("[0-9a-f]{32}") ? normalized : null;
    }

    public static MinecraftAccount parse(List<String> args) {
        String username = null;
        String uuid = null;
        String token = null;
        // Stopping at size-1 ignores a trailing flag with no value, and a repeated flag overwrites
        // the earlier value.
        for (int i = 0; i + 1 < args.size(); i++) {
            String next = args.get(i + 1);
            switch (args.get(i)) {
                case "--username" -> username = next;
                // An invalid UUID is kept as raw text, so score still counts it while isComplete
                // rejects it.
                case "--uuid" -> uuid = normalizeUuid(next) != null ? normalizeUuid(next) : next;
                case "--accessToken" -> token = next;
                default -> { }
            }
        }
        return new MinecraftAccount(username, uuid, token);
    }
}
