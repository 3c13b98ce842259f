/*
 * Reads and writes the login session as a small JSON file in the data directory, separate from the
 * settings file. ModSettings copies its transient credential fields to and from a Session through
 * load() and save(). Loading is forgiving and returns null on any failure, while saving throws and
 * leaves the handling to the caller.
 */
package space.zallera.realitymini.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * On-disk store for the account session (login token, user, linked Minecraft account).
 *
 * <p>Kept in the data directory, apart from the settings file. This is not encryption;
 * the session token is stored as plain JSON.
 */
final class SessionStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** The account session. Fields named like the keys they serialize to. */
	static final class Session {
		/**
		 * Field names become the JSON keys. They match the keys ModSettings reads from old
		 * settings files during migration.
		 */
		String token;
		String tokenExpiresAt;
		String username;
		String userId;
		String avatarUrl;
		String loginMethod;
		String minecraftUuid;
	}

	private SessionStore() {}

	/** Path of the session file (in the data directory). */
	static Path path() {
		return GamePaths.dataDir().resolve("session.json");
	}

	/**
	 * Reads the stored session.
	 *
	 * @return the session, or {@code null} when none is stored. A file that can't be read
	 *         or parsed also yields {@code null}; the worst case is signing in again.
	 */
	static Session load() {
		Path p = path();
		try {
			if (!Files.exists(p)) {
				return null;
			}
			// RuntimeException is caught too, which covers Gson's JsonParseException for malformed
			// text. Any such failure reads the same as having no stored session.
			return GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Session.class);
		} catch (IOException | RuntimeException e) {
			Log.LOGGER.warn("Could not read the saved session: {}", e.toString());
			return null;
		}
	}

	/**
	 * Writes the session atomically.
	 *
	 * @throws IOException when the file can't be written
	 */
	static void save(Session session) throws IOException {
		// Unlike load(), failures propagate. ModSettings.saveLocked logs them and then skips
		// writing the settings file.
		AtomicFiles.write(path(), GSON.toJson(session));
	}
}
