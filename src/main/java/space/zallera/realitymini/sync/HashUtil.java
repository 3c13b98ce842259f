package space.zallera.realitymini.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * The hashes manifests carry: hex SHA-1, SHA-256 or SHA-512 told apart by length, an
 * {@code algorithm:hex} form, or a CRC32 written by {@link #crc32Hash}.
 */
public final class HashUtil {
    private static final String CRC32_PREFIX = "crc32:";

    private HashUtil() {}

    /** A CRC32 value in the form {@link #matches} reads. */
    public static String crc32Hash(long crc) {
        return CRC32_PREFIX + String.format(Locale.ROOT, "%08x", crc & 0xFFFFFFFFL);
    }

    /** The file's CRC32, as {@link #crc32Hash} writes it. */
    public static String crc(Path file) throws IOException {
        CRC32 crc = new CRC32();
        drain(new CheckedInputStream(Files.newInputStream(file), crc));
        return crc32Hash(crc.getValue());
    }

    /** What the installed state records for a file: hash and size, or null without a usable hash. */
    public static String fingerprint(String hash, long size) {
        String normal = normalize(hash);
        if (normal == null || algorithm(normal) == null) return null;
        return normal + "#" + size;
    }

    /** True when the file has the size (if known) and the hash (if known). */
    public static boolean matches(Path file, String hash, long size) {
        try {
            if (!Files.isRegularFile(file)) return false;
            if (size >= 0 && Files.size(file) != size) return false;
            String normal = normalize(hash);
            String algorithm = normal == null ? null : algorithm(normal);
            if (algorithm == null) return true;
            String expected = normal.substring(normal.indexOf(':') + 1);
            if (algorithm.equals("CRC32")) return crc(file).equals(normal);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            drain(new DigestInputStream(Files.newInputStream(file), digest));
            return HexFormat.of().formatHex(digest.digest()).equals(expected);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** Reads the stream to its end, so that its checksum or digest sees every byte, and closes it. */
    private static void drain(InputStream in) throws IOException {
        try (in) {
            in.transferTo(OutputStream.nullOutputStream());
        }
    }

    /** Lower case with an algorithm prefix, or null for a blank hash. */
    private static String normalize(String hash) {
        if (hash == null || hash.isBlank()) return null;
        String h = hash.trim().toLowerCase(Locale.ROOT);
        if (h.contains(":")) return h.replace("sha-", "sha");
        return switch (h.length()) {
            case 40 -> "sha1:" + h;
            case 64 -> "sha256:" + h;
            case 128 -> "sha512:" + h;
            default -> h;
        };
    }

    private static String algorithm(String normal) {
        int colon = normal.indexOf(':');
        if (colon < 0) return null;
        return switch (normal.substring(0, colon)) {
            case "sha1" -> "SHA-1";
            case "sha256" -> "SHA-256";
            case "sha512" -> "SHA-512";
            case "md5" -> "MD5";
            case "crc32" -> "CRC32";
            default -> null;
        };
    }
}
