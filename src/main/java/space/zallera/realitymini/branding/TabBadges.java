/*
 * Decides which tab-list rows get a Reality badge. For each row the renderer calls
 * setCurrentRow(), then headShift() and prefixFor(). prefix() queues unknown or stale IDs into
 * pending, and every two seconds a worker drains up to 100 of them into one lookup call. Matches
 * go into reality, and checkedAt records when each ID was asked. Lookups need the token Presence
 * sets once a session starts; without it, batches go back into pending. IDs from selfUuids() are
 * badged without asking.
 */
package space.zallera.realitymini.branding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.core.UUIDUtil;

import space.zallera.realitymini.net.ApiClient;

/**
 * Reality badges on tab-list player entries: players found in a Reality
 * session get a badge glyph in front of their name. Our own IDs are always
 * badged; everyone else is looked up in batches through the presence API.
 */
public final class TabBadges {
    /** The badge glyph plus a trailing space. */
    static final String BADGE = "\uE2A0 ";
    /** Badge for the row whose head was shifted: the badge glyph between two more private-use glyphs. */
    static final String HEAD_BADGE = "\uE2A1\uE2A0\uE2A2";
    /** Horizontal push of the head, in GUI pixels, that makes room for the badge. */
    static final int HEAD_SHIFT = 10;

    /**
     * An ID checked at t=0 is queued again only by a render after t=60s.
     */
    private static final long CACHE_MS = 60_000; // Re-ask about a player this often
    private static final int MAX_BATCH = 100; // Most IDs per lookup call

    /**
     * Confirmed members; a concurrent set because the render thread reads it while the worker
     * writes.
     */
    private static final Set<UUID> reality = ConcurrentHashMap.newKeySet();
    /**
     * Set semantics merge repeated requests for the same ID between drains.
     */
    private static final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> checkedAt = new ConcurrentHashMap<>();
    /** Our own IDs (offline + signed), always badged. */
    private static volatile Set<UUID> self = Set.of();
    private static volatile String lookupToken;
    /** The tab row being drawn. */
    private static volatile UUID currentRow;
    /** The row whose head was shifted and whose prefix still has to take the head badge. */
    private static volatile UUID pendingHead;
    private static volatile boolean started;

    private TabBadges() {}

    /**
     * Our own IDs: the session's profile ID if there is one, plus the
     * offline UUID for our name. Also returned for the presence start call.
     */
    public static List<String> selfUuids() {
        User user = Minecraft.m_91087_().m_91094_();
        // The set drops a duplicate if the profile ID equals the offline UUID.
        Set<UUID> ids = ConcurrentHashMap.newKeySet();
        if (user.m_240411_() != null) ids.add(user.m_240411_());
        ids.add(UUIDUtil.m_235879_(user.m_92546_()));
        // Replaced whole with an immutable copy, so readers of the volatile field never see a
        // half-built set.
        self = Set.copyOf(ids);
        return ids.stream().map(UUID::toString).toList();
    }

    /** Token from the presence start call, needed for lookups. */
    static void setLookupToken(String token) {
        lookupToken = token;
    }

    public static synchronized void start() {
        if (started || RealityBranding.launcherAgentActive()) return;
        started = true;
        // Fills self before the worker starts, so our own row is badged on the first render.
        selfUuids(); // Self-badge from the first render
        Thread worker = new Thread(TabBadges::run, "RealityMini-TabBadges");
        worker.setDaemon(true);
        worker.start();
    }

    /** Our own IDs and confirmed members; everyone else is looked up as we meet them. */
    private static boolean isReality(UUID id) {
        return self.contains(id) || reality.contains(id);
    }

    /** Called for each tab row about to render. */
    public static void setCurrentRow(UUID id) {
        currentRow = id;
    }

    /**
     * How far to push the current row's head right so the badge fits;
     * marks that row so its prefix takes {@link #HEAD_BADGE}.
     */
    public static int headShift() {
        try {
            UUID id = currentRow;
            if (!started || id == null || !isReality(id)) return 0;
            // Marks the row so its next prefix() returns HEAD_BADGE instead of BADGE; the pairing
            // works when headShift() and prefixFor() are called for the same row, in that order.
            pendingHead = id;
            return HEAD_SHIFT;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** The badge prefix for a player's tab name, or an empty string. */
    public static String prefixFor(UUID id) {
        // Never let a badge failure break tab rendering.
        try {
            return prefix(id);
        } catch (Throwable e) {
            return "";
        }
    }

    private static String prefix(UUID id) {
        // Before start() every row gets "", and nothing is queued.
        if (!started || id == null) return "";
        if (!self.contains(id)) { // Our own IDs never need asking about
            Long had = checkedAt.get(id);
            // A never-checked ID has no entry and is queued at once; queuing it again while a
            // lookup is in flight is absorbed by the set.
            if (had == null || System.currentTimeMillis() - had > CACHE_MS) {
                pending.add(id);
            }
        }
        // Queuing happens before this check, so a non-member is asked about again after CACHE_MS
        // and can gain a badge later.
        if (!isReality(id)) return "";
        // Used once: clearing pendingHead gives a second prefix call for the same row the plain
        // BADGE.
        if (id.equals(pendingHead)) {
            pendingHead = null;
            return HEAD_BADGE;
        }
        return BADGE;
    }

    private static void run() {
        while (true) {
            try {
                Thread.sleep(2_000);
                List<UUID> batch = new ArrayList<>();
                // Takes at most MAX_BATCH IDs, so 250 pending IDs go out as batches of 100, 100
                // and 50 over three passes.
                for (UUID id : pending) {
                    if (batch.size() >= MAX_BATCH) break;
                    batch.add(id);
                }
                // Removed before the call, so IDs added during the request wait for the next pass.
                pending.removeAll(batch);
                if (batch.isEmpty()) continue;
                lookup(batch);
            } catch (InterruptedException e) {
                return;
            } catch (Exception ignored) {
                // A failed batch is asked about again on a later render
            }
        }
    }

    private static void lookup(List<UUID> batch) throws Exception {
        String token = lookupToken;
        if (token == null) {
            // checkedAt is left untouched, so these IDs stay eligible for re-queuing.
            pending.addAll(batch); // No presence session yet: try again later
            return;
        }
        // The token argument that Presence fills with the account token is null here; the lookup
        // token travels in the X-Presence-Token header.
        ApiClient.Response response = ApiClient.postJsonWithHeaders("/presence/lookup", null,
                Map.of("uuids", batch.stream().map(UUID::toString).toList()), Map.of("X-Presence-Token", token));
        if (!response.isOk()) {
            pending.addAll(batch);
            return;
        }
        Set<UUID> found = ConcurrentHashMap.newKeySet();
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        // A body without a reality array counts as no members, so every ID in the batch loses its
        // badge.
        JsonArray ids = body.has("reality") ? body.getAsJsonArray("reality") : new JsonArray();
        ids.forEach(e -> found.add(UUID.fromString(e.getAsString())));
        long now = System.currentTimeMillis();
        for (UUID id : batch) {
            // Membership is set again for each ID, so a player who drops out loses the badge after
            // the next lookup.
            if (found.contains(id)) reality.add(id);
            else reality.remove(id);
            checkedAt.put(id, now);
        }
    }
}
