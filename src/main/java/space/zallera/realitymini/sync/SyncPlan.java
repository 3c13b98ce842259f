package space.zallera.realitymini.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * What a sync would do to one instance's files. {@code mrpackFile} is a downloaded archive the plan
 * owns (deleted by {@link #discard}); {@code archiveUrl} is a pack layer fetched only on apply.
 */
public record SyncPlan(String instanceId, String manifestRevision, Path mrpackFile, String archiveUrl,
                       List<Entry> entries) {

    /** Declaration order is the order entries are listed in. */
    public enum Action { ADD, UPDATE, KEEP, REMOVE }

    /** A file the server lists: its game-relative path, where to get it and how to check it. */
    public record RemoteFile(String path, String url, long size, String hash, String zipEntry) {}

    /** One file and what happens to it; {@code local} is null for an add, {@code remote} for a removal. */
    public record Entry(Action action, String path, Path local, RemoteFile remote) {
        /** A plain jar in mods/. */
        public boolean isMod() {
            return SyncService.modsFileName(path) != null;
        }
    }

    public long count(Action action) {
        return entries.stream().filter(e -> e.action() == action).count();
    }

    public long changeCount() {
        return entries.size() - count(Action.KEEP);
    }

    public boolean hasChanges() {
        return changeCount() > 0;
    }

    /** False when the plan removes mods although the server listed none: never applied. */
    public boolean isSafe() {
        boolean removesMods = entries.stream().anyMatch(e -> e.action() == Action.REMOVE && e.isMod());
        boolean listsMods = entries.stream().anyMatch(e -> e.action() != Action.REMOVE && e.isMod());
        return !removesMods || listsMods;
    }

    /** Deletes the downloaded archive, if any. */
    public void discard() {
        if (mrpackFile == null) return;
        try {
            Files.deleteIfExists(mrpackFile);
        } catch (IOException ignored) {
            // the cache cleanup removes it later
        }
    }
}
