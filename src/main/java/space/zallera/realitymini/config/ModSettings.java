/*
 * Holds the mod's settings as one shared object that is read from the JSON file in the config
 * directory on the first get() and written back by save(). Gson skips transient fields, so login
 * credentials never reach the settings file. load() fills them from SessionStore, or once from the
 * old raw JSON keys, and saveLocked() hands them back to SessionStore before writing the settings
 * file. The mutators such as applyLogin, selectInstance and clearSession change fields and then
 * call save(), which also makes that object the cached one. All file access runs under one lock,
 * and a read IO failure turns saving off for the loaded object.
 */
package space.zallera.realitymini.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import space.zallera.realitymini.net.MinecraftAccount;

/**
 * User-facing settings stored at {@code realitymini.json} in the config directory.
 *
 * <p>The session credentials ({@code token}, {@code tokenExpiresAt}, {@code username} and
 * the other transient fields) are not written to this file; they go to the data directory
 * through {@link SessionStore}. The instance fields ({@code instanceId} and friends) stay
 * in the settings file.
 *
 * <p>If the file can't be read (permissions, etc.) the game still starts: {@link #load}
 * does not throw and runs on defaults, and {@link #save} then writes nothing (it never
 * writes a blank file over real settings we just couldn't read).
 *
 * <p>Thread safety: {@link #load} and {@link #save} are synchronized
 * ({@link #LOCK}) so background threads can't write the file concurrently.
 */
public final class ModSettings {

	/**
	 * Production API host, used both as the field initializer below and as the
	 * fallback for settings files that leave {@link #apiBaseUrl} blank.
	 */
	public static final String DEFAULT_API_BASE = "https://api.minimod.example";

	/** Registration page on the website. */
	public static final String REGISTER_URL = "https://minimod.example/register";

	/**
	 * Pretty-printed so the file stays readable when edited by hand. Gson's default exclusion of
	 * transient fields is what keeps the credentials out of the JSON it writes.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/** {@link #loginMethod}: signed in by verifying a Minecraft account. */
	public static final String METHOD_MINECRAFT = "minecraft";

	/** {@link #loginMethod}: signed in with a CATID account. */
	public static final String METHOD_CATID = "catid";

	/** Serializes {@link #load} / {@link #save} so background threads can't write the file concurrently. */
	private static final Object LOCK = new Object();
	/**
	 * Null until the first get() and again after resetForTests(). It is filled by get() and
	 * replaced by save(), and is read or assigned only while LOCK is held.
	 */
	private static ModSettings instance;

	public String apiBaseUrl = DEFAULT_API_BASE;

	/** Credentials. Transient here: not written to this file, kept in the data dir. */
	public transient String token;
	public transient String tokenExpiresAt;
	public transient String username;
	public transient String userId;
	public transient String avatarUrl;
	/** Linked Minecraft account; compared with the current account by {@link #sessionMatches}. */
	public transient String minecraftUuid;
	/**
	 * How this session was signed in: {@link #METHOD_MINECRAFT} (the account is linked
	 * for checking) or {@link #METHOD_CATID}. Transient: kept in the data dir.
	 */
	public transient String loginMethod;

	/** The selected instance. These stay in the settings file. */
	public String instanceId;
	public String instanceName;
	/** Icon URL of the selected instance. */
	public String instanceIconUrl;
	/** Last applied manifest revision; cleared whenever the instance selection changes. */
	public String manifestRevision;

	/**
	 * Language the mod applies on top of the game language (picker in the settings screen);
	 * empty = follow the game language.
	 */
	public String language = "";

	public boolean autoCheckOnStart = true;

	/** Show the player's activity on Discord Rich Presence. On by default. */
	public boolean discordRpc = true;

	/** Whether the last sync failed. */
	public boolean lastSyncFailed;

	/**
	 * Set by {@link #load} when the file could not be read (permissions, etc).
	 * When true {@link #save} does nothing, so real settings that already exist on disk
	 * are never overwritten with defaults from a temporary IO failure.
	 * Transient so it isn't written to the file.
	 */
	private transient boolean readOnly;

	/** Path of the settings file. */
	public static Path filePath() {
		return GamePaths.configDir().resolve("realitymini.json");
	}

	/**
	 * Returns the shared instance (loaded from disk once, then kept in
	 * memory). Use {@link #save} to persist changes.
	 */
	public static ModSettings get() {
		// Holding LOCK while loading means two threads calling get() at once both receive the same
		// object, and load() runs only once for each fill of the cache.
		synchronized (LOCK) {
			if (instance == null) {
				instance = load();
			}
			return instance;
		}
	}

	/**
	 * Reads from disk. Returns defaults if the file is missing or unreadable. If the file
	 * exists but is corrupt, it's backed up first so a later {@link #save} can't overwrite it.
	 */
	private static ModSettings load() {
		Path path = filePath();
		ModSettings loaded = null;
		JsonObject raw = null;
		boolean ioFailed = false;
		try {
			// A missing file is not an error. loaded stays null, defaults are used, and readOnly
			// stays false, so the first save creates the file.
			if (Files.exists(path)) {
				String text = Files.readString(path, StandardCharsets.UTF_8);
				try {
					loaded = GSON.fromJson(text, ModSettings.class);
					// The typed parse above never fills the transient credential fields, so the
					// same text is parsed again as a tree to see whether an old token key is still
					// present.
					JsonElement el = JsonParser.parseString(text);
					raw = el.isJsonObject() ? el.getAsJsonObject() : null;
				} catch (JsonParseException e) {
					// Malformed JSON moves the file aside before defaults take over, because the
					// next save would otherwise overwrite it. readOnly is not set on this path, so
					// saving stays on.
					backupBroken(path);
					loaded = null;
					raw = null;
				}
			}
		} catch (IOException e) {
			Log.LOGGER.warn("Could not read settings, running with defaults and not saving: {}", e.toString());
			// Only a read failure, not a parse failure, makes the object read-only, since the
			// unreadable file may still hold good settings.
			ioFailed = true;
		}
		if (loaded == null) {
			loaded = new ModSettings();
		}
		loaded.readOnly = ioFailed;
		// A null or blank API base, whether it is missing or written empty in the file, is reset
		// to the production host.
		if (loaded.apiBaseUrl == null || loaded.apiBaseUrl.isBlank()) {
			loaded.apiBaseUrl = DEFAULT_API_BASE;
		}
		// Older or hand-written settings may omit the language field entirely.
		if (loaded.language == null) {
			loaded.language = "";
		}
		// One-time migration: credentials used to live in the settings file.
		// If the new data-dir session file is missing but the old file still has a token,
		// move it, then save so the token leaves the settings file (it's transient, so a save
		// drops it). After this, credentials only ever go to the data dir.
		SessionStore.Session session = SessionStore.load();
		boolean legacyToken = false;
		// Migration case: there is no session file yet, but the settings JSON still has a token
		// key. Each credential is copied from the raw tree, and str() turns missing or
		// non-primitive values into null.
		if (session == null && raw != null && raw.has("token")) {
			session = new SessionStore.Session();
			session.token = str(raw, "token");
			session.tokenExpiresAt = str(raw, "tokenExpiresAt");
			session.username = str(raw, "username");
			session.userId = str(raw, "userId");
			session.avatarUrl = str(raw, "avatarUrl");
			session.loginMethod = str(raw, "loginMethod");
			session.minecraftUuid = str(raw, "minecraftUuid");
			legacyToken = true;
		} else if (raw != null && raw.has("token")) {
			// New session already present: settings with a token still need the one-time rewrite.
			legacyToken = true;
		}
		// Whichever source supplied the session, its fields are copied into the transient fields.
		// With no session at all they stay null and isLoggedIn() returns false.
		if (session != null) {
			loaded.token = session.token;
			loaded.tokenExpiresAt = session.tokenExpiresAt;
			loaded.username = session.username;
			loaded.userId = session.userId;
			loaded.avatarUrl = session.avatarUrl;
			loaded.loginMethod = session.loginMethod;
			loaded.minecraftUuid = session.minecraftUuid;
		}
		// Rewrite only when the settings file held credentials and could be read.
		// Writes are best-effort (saveLocked swallows IOException).
		if (legacyToken && !ioFailed) {
			// saveLocked() is called directly because load() only runs from get(), which already
			// holds LOCK. It writes the session file first, then a settings file without the token
			// key.
			loaded.saveLocked();
		}
		return loaded;
	}

	/**
	 * Returns the string form of a primitive and null for a missing key, a JSON null, an object or
	 * an array. A number such as 5 comes back as "5".
	 */
	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
	}

	private static void backupBroken(Path path) {
		try {
			if (Files.exists(path)) {
				// The suffix is the current epoch milliseconds, so each broken copy gets its own
				// name. REPLACE_EXISTING only matters if two moves land in the same millisecond.
				Files.move(path, path.resolveSibling("realitymini.json.broken-" + System.currentTimeMillis()),
					StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ignored) {
			// Best effort: just don't overwrite the broken file.
		}
	}

	/** Drops the cached instance so the next {@link #get()} re-reads from disk. For tests. */
	static void resetForTests() {
		synchronized (LOCK) {
			instance = null;
		}
	}

	/**
	 * Writes to disk, and sets this instance as the cached one returned by
	 * {@link #get()}. No-op when the file could not be read.
	 */
	public void save() {
		synchronized (LOCK) {
			// Assigned before writing, so get() returns this object even when the write is skipped
			// or fails.
			instance = this;
			saveLocked();
		}
	}

	/** The actual write. Must be called with {@link #LOCK} held. */
	private void saveLocked() {
		// readOnly holds only when load() hit an IOException reading the settings file. Neither
		// the session file nor the settings file is written then.
		if (readOnly) {
			return;
		}
		try {
			// Credentials first (data dir), then the settings file.
			SessionStore.Session session = new SessionStore.Session();
			session.token = token;
			session.tokenExpiresAt = tokenExpiresAt;
			session.username = username;
			session.userId = userId;
			session.avatarUrl = avatarUrl;
			session.loginMethod = loginMethod;
			session.minecraftUuid = minecraftUuid;
			// If the session write throws, the settings file is not written either. The exception
			// is only logged, so callers of save() never see the failure.
			SessionStore.save(session);
			AtomicFiles.write(filePath(), GSON.toJson(this));
		} catch (IOException e) {
			Log.LOGGER.warn("Failed to save settings: {}", e.toString());
		}
	}

	/** True while we have a non-expired API token. */
	public boolean isLoggedIn() {
		if (token == null || token.isBlank()) {
			return false;
		}
		// A token with no expiry counts as valid indefinitely.
		if (tokenExpiresAt == null || tokenExpiresAt.isBlank()) {
			return true;
		}
		try {
			// isBefore is strict, so an expiry equal to now still counts as logged in, while one
			// second in the past returns false.
			return !Instant.parse(tokenExpiresAt).isBefore(Instant.now());
		} catch (DateTimeParseException e) {
			// An expiry that isn't an ISO-8601 instant is treated as not expired, so a bad value
			// does not end the session.
			return true;
		}
	}

	/**
	 * True while the signed-in account is still the linked one. Sessions not signed in
	 * with a Minecraft account match any account.
	 */
	public boolean sessionMatches(MinecraftAccount current) {
		if (!usesMinecraftId()) {
			return true;
		}
		String mine = MinecraftAccount.normalizeUuid(minecraftUuid);
		String theirs = current == null ? null : MinecraftAccount.normalizeUuid(current.uuid());
		// A null stored UUID never matches. A null current account makes theirs null, so the
		// result is false in that case too.
		return mine != null && mine.equals(theirs);
	}

	/** True when an instance has been chosen. */
	public boolean hasInstance() {
		return instanceId != null && !instanceId.isBlank();
	}

	/**
	 * Stores a login result, clearing the instance selection when it belongs to another
	 * user. Logging in again as the same user keeps it.
	 */
	public void applyLogin(String token, String expiresAt, String username, String userId,
						   String avatarUrl) {
		// The selection is cleared only when a previous userId exists and differs. A first login,
		// where the old userId is null, keeps the selection. A new login with a null userId after
		// a known one clears it.
		if (this.userId != null && !this.userId.equals(userId)) {
			instanceId = null;
			instanceName = null;
			instanceIconUrl = null;
			manifestRevision = null;
		}
		this.token = token;
		this.tokenExpiresAt = expiresAt;
		this.username = username;
		this.userId = userId;
		this.avatarUrl = avatarUrl;
		save();
	}

	/** Stores the chosen instance and forgets its manifest revision. */
	public void selectInstance(String id, String name) {
		selectInstance(id, name, null);
	}

	/** {@link #selectInstance(String, String)} plus the instance's icon. */
	public void selectInstance(String id, String name, String iconUrl) {
		this.instanceId = id;
		this.instanceName = name;
		this.instanceIconUrl = iconUrl;
		// The revision belongs to the previous selection, so it is cleared even when the same id
		// is chosen again.
		this.manifestRevision = null;
		save();
	}

	/** Drops the token. */
	public void clearToken() {
		// Only the token and its expiry go. Username, userId, login method and instance stay
		// stored, while isLoggedIn() turns false.
		this.token = null;
		this.tokenExpiresAt = null;
		save();
	}

	/**
	 * Stores a session signed in through Minecraft verification, recording the linked
	 * account for {@link #sessionMatches}.
	 */
	public void applyMinecraftLogin(String token, String expiresAt, String username,
									   String userId, String minecraftUuid) {
		// loginMethod and minecraftUuid are set before applyLogin because its save() persists
		// every field at once. The avatar is passed as null.
		this.loginMethod = METHOD_MINECRAFT;
		this.minecraftUuid = minecraftUuid;
		applyLogin(token, expiresAt, username, userId, null);
	}

	/** Stores a session signed in with a CATID account. */
	public void applyCatIdLogin(String token, String expiresAt, String username,
								   String userId, String avatarUrl) {
		this.loginMethod = METHOD_CATID;
		// Clearing the linked UUID makes sessionMatches() accept any account for this session.
		this.minecraftUuid = null;
		applyLogin(token, expiresAt, username, userId, avatarUrl);
	}

	/** True when the session was signed in with a Minecraft account. */
	public boolean usesMinecraftId() {
		return METHOD_MINECRAFT.equals(loginMethod);
	}

	/** Forgets the signed-in account and its instance selection. */
	public void clearSession() {
		// Unlike clearToken(), this also clears the instance fields, so the next account starts
		// with no instance selected.
		this.token = null;
		this.tokenExpiresAt = null;
		this.username = null;
		this.userId = null;
		this.avatarUrl = null;
		this.loginMethod = null;
		this.minecraftUuid = null;
		this.instanceId = null;
		this.instanceName = null;
		this.instanceIconUrl = null;
		this.manifestRevision = null;
		save();
	}
}
