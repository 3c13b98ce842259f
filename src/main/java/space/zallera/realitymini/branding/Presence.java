/*
 * Keeps a presence session on the presence API alive from a daemon thread. run() calls beat()
 * whenever its deadline passes, and beat() returns the seconds until the next round. That is 30
 * when logged out, on an account mismatch or after a failed start, 120 after a good heartbeat, and
 * the server's interval after a new start. sessionId is shared with endAsync(), which clears it
 * and the tab-badge lookup token before posting the end call on its own thread. The shutdown hook
 * waits at most END_TIMEOUT_MS for that call.
 */
package space.zallera.realitymini.branding;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import space.zallera.realitymini.RealityMini;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.net.ApiClient;
import space.zallera.realitymini.net.MinecraftAccount;
import space.zallera.realitymini.ui.RealityScreensCore;

/**
 * The server-side presence feed, driven from inside the game: a daemon
 * thread starts a presence session and keeps it alive with heartbeats,
 * and the session is ended when the game closes.
 */
public final class Presence {
	// How long the shutdown hook waits for the end call.
	static final long END_TIMEOUT_MS = 3_000;
	/** Reads the account the game session is built for. */
	static final Supplier<MinecraftAccount> DEFAULT_ACCOUNT = RealityScreensCore::currentAccount;

	/**
	 * Non-final and package-visible, so the account check in beat() can take another source;
	 * volatile because the worker thread reads it.
	 */
	static volatile Supplier<MinecraftAccount> currentAccount = DEFAULT_ACCOUNT;

	private static volatile String sessionId;
	/**
	 * Only read and written inside synchronized start().
	 */
	private static boolean started;

	private Presence() {}

	/** Begin pinging presence. No-op under the launcher agent and after the first call. */
	public static synchronized void start() {
		if (started || RealityBranding.launcherAgentActive()) return;
		started = true;
		Thread worker = new Thread(Presence::run, "RealityMini-Presence");
		worker.setDaemon(true);
		worker.start();
		// End the session when the game closes.
		Runtime.getRuntime().addShutdownHook(
				new Thread(Presence::endOnShutdown, "RealityMini-PresenceShutdown"));
	}

	private static void run() {
		long nextBeat = 0;
		while (true) {
			try {
				if (System.currentTimeMillis() >= nextBeat) {
					long wait = beat();
					// Seconds to milliseconds: a heartbeatSeconds of 45 sets the deadline 45,000
					// ms out, but the 5-second poll can run the round up to 5 seconds late.
					nextBeat = System.currentTimeMillis() + wait * 1000;
				}
				Thread.sleep(5_000);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// An exception from beat() moves the deadline 30 seconds out and leaves sessionId
				// as it was.
				nextBeat = System.currentTimeMillis() + 30_000; // server unreachable: back off, retry
			}
		}
	}

	/** One presence round; returns seconds until the next. */
	static long beat() throws Exception {
		ModSettings settings = ModSettings.get();
		if (!settings.isLoggedIn()) { // Not logged in: nothing to heartbeat
			sessionId = null;
			// Clearing the token stops badge lookups, which need a live session.
			TabBadges.setLookupToken(null);
			return 30;
		}
		if (!settings.sessionMatches(currentAccount.get())) {
			// Someone else is playing now: our session has to stop.
			if (sessionId != null) endAsync();
			else TabBadges.setLookupToken(null);
			return 30;
		}
		if (sessionId != null) {
			// A non-OK heartbeat falls through to starting a new session in the same round.
			ApiClient.Response hb = ApiClient.postJson("/presence/heartbeat", settings.token, Map.of("sessionId", sessionId));
			if (hb.isOk()) return 120;
			sessionId = null; // heartbeat rejected: start a new session below
		}
		// Without an instance, the session is filed under the fixed id "reality-mini".
		String instanceId = settings.hasInstance() ? settings.instanceId : "reality-mini";
		// Our own IDs, sent with the session start.
		List<String> uuids = TabBadges.selfUuids();
		ApiClient.Response start = ApiClient.postJson("/presence/start", settings.token,
				Map.of("instanceId", instanceId, "uuids", uuids));
		if (!start.isOk()) {
			RealityMini.LOGGER.debug("Presence start failed: HTTP {}", start.status());
			return 30;
		}
		// Gson's get() returns null for a missing sessionId or lookupToken, and the resulting
		// NullPointerException reaches run(), which backs off 30 seconds.
		JsonObject body = JsonParser.parseString(start.body()).getAsJsonObject();
		sessionId = body.get("sessionId").getAsString();
		TabBadges.setLookupToken(body.get("lookupToken").getAsString());
		return body.has("heartbeatSeconds") ? body.get("heartbeatSeconds").getAsLong() : 120;
	}

	/** Best-effort end of the presence session. */
	public static void end() {
		endAsync();
	}

	/** {@link #end} that does not wait forever: called from the shutdown hook. */
	private static void endOnShutdown() {
		Thread request = endAsync();
		if (request == null) return;
		try {
			request.join(END_TIMEOUT_MS); // never trap the JVM open on a dead network
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Fire-and-forget the end call, handing back its thread so the caller can bound the wait. */
	private static Thread endAsync() {
		// Read and cleared before the checks below, so the session and badge token are dropped
		// locally even when no request goes out.
		String id = sessionId;
		sessionId = null;
		TabBadges.setLookupToken(null);
		String token = ModSettings.get().token;
		// Returns null when there is nothing to end, so endOnShutdown() skips waiting.
		if (id == null || token == null || token.isBlank()) return null;
		// id and token are captured now, so a later logout or new session cannot change what this
		// request sends.
		Thread request = new Thread(() -> {
			try {
				ApiClient.postJson("/presence/end", token, Map.of("sessionId", id));
			} catch (Exception ignored) {
				// Best effort
			}
		}, "RealityMini-PresenceEnd");
		// Daemon, so an unfinished end call does not keep the JVM running.
		request.setDaemon(true);
		request.start();
		return request;
	}
}
