/*
 * Immutable records matching the instance API payloads; wrapper types such as Integer, Long and
 * Boolean let a field be absent as null. Only InstanceSummary adds logic, a null-safe member
 * count.
 */
package space.zallera.realitymini.net.model;

import java.util.List;

/**
 * DTOs for the instance APIs.
 */
public final class InstanceModels {
    private InstanceModels() {}

    /** A world the user owns or belongs to. */
    public record InstanceSummary(String id, String name, String description, String iconUrl,
                                  String bannerUrl, String minecraftVersion, String loaderType,
                                  String loaderVersion, String status, Integer membersCount,
                                  String memberType) {
        /**
         * A missing count reads as 0.
         */
        public int members() { return membersCount == null ? 0 : membersCount; }
    }

    /**
     * Owned worlds and worlds the user is a member of arrive as two separate lists.
     */
    public record InstancesResponse(List<InstanceSummary> owned, List<InstanceSummary> member) {}

    /**
     * Content of an instance: its mods and an optional modpack.
     */
    public record ContentPayload(String manifestRevision, Boolean urlsIncluded,
                                 List<ContentMod> mods, String modpackUrl, String modpackType) {}

    /**
     * Pack manifest with its mods, files and layers.
     */
    public record PackManifest(long version, List<PackMod> mods, List<PackFile> files, List<PackLayer> layers) {}
    /**
     * Size is a nullable Long, and both hashes are carried as strings.
     */
    public record PackMod(String path, String url, Long size, String sha1, String sha512, String side) {}
    /**
     * Unlike PackMod, a file carries a CRC32 and a SHA-256 plus layer and entry fields.
     */
    public record PackFile(String path, String url, Long size, Long crc32, String sha256,
                           String layer, String entry, String side) {}

    /**
     * A layer has its own id, kind, size and download URL.
     */
    public record PackLayer(String id, String kind, Long size, String url) {}

    /**
     * A single hash string, unlike the separate sha1 and sha512 fields of PackMod.
     */
    public record ContentMod(String filename, String url, Long size, String hash) {}
}
