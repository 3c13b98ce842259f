/*
 * Builds the JSON that Discord Rich Presence takes from a snapshot of the game. A State goes
 * through activity(), which fills the text fields, start timestamp, images and a single button,
 * and setActivity() wraps the result in a SET_ACTIVITY command ready to send. The sealed
 * Whereabouts records choose the details line. Image URLs are checked by imageUrl() and headUrl(),
 * and any that fail fall back to named built-in assets. Nothing here does IO.
 */
package space.zallera.realitymini.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

/** What to tell Discord the player is doing, as pure data. */
public final class DiscordActivity {
	public static final String CLIENT_ID = "YOUR_DISCORD_CLIENT_ID";
	static final String WEBSITE = "https://minimod.example";
	/** Longest image URL passed to Discord; longer ones fall back to the built-in asset. */
	static final int MAX_IMAGE_URL = 256;

	private DiscordActivity() {
	}

	/** Where the player is. */
	public sealed interface Whereabouts permits Menu, Singleplayer, Server {
	}

	/** In a menu. */
	public record Menu() implements Whereabouts {
	}

	/** Playing singleplayer. */
	public record Singleplayer() implements Whereabouts {
	}

	/** Playing on a server with the given number of players online. */
	public record Server(int players) implements Whereabouts {
	}

	/**
	 * @param serverName  shown as the activity name; "Minecraft" when blank
	 * @param serverIcon  large image URL; {@code null} when absent
	 * @param playerName  shown as the state; "Player" when blank
	 * @param playerUuid  account whose head becomes the small image
	 * @param whereabouts where the player is
	 * @param startedAt   elapsed-time origin
	 * @param modVersion  shown on the button
	 */
	public record State(String serverName, String serverIcon, String playerName, String playerUuid,
						Whereabouts whereabouts, long startedAt, String modVersion) {
	}

	/**
	 * Server is checked first. Any other Whereabouts, including null, gives the main-menu text.
	 * For example, Server(3) gives "Playing with 3 online".
	 */
	static String details(Whereabouts whereabouts) {
		if (whereabouts instanceof Server server) {
			return "Playing with " + server.players() + " online";
		}
		if (whereabouts instanceof Singleplayer) {
			return "Playing Singleplayer";
		}
		return "Playing in Main Menu";
	}

	/** The URL when it is http(s) and short enough, otherwise {@code null}. */
	static String imageUrl(String url) {
		if (url == null) {
			return null;
		}
		// The scheme test is case-insensitive through a root-locale copy, but the original URL is
		// returned unchanged. A 256-character URL passes and a 257-character one returns null.
		String lower = url.toLowerCase(Locale.ROOT);
		if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
			return null;
		}
		return url.length() <= MAX_IMAGE_URL ? url : null;
	}

	/** Head image URL for a UUID, with or without dashes; {@code null} when it isn't one. */
	static String headUrl(String uuid) {
		// Null or blank input, and anything UUID.fromString rejects, give null so the caller uses
		// its fallback image.
		if (uuid != null && !uuid.isBlank()) {
			try {
				return "https://crafthead.net/avatar/" + UUID.fromString(withDashes(uuid)) + "/128";
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	private static String withDashes(String uuid) {
		// Strips any dashes and puts them back in 8-4-4-4-12 groups, so a 32-character dashless
		// string becomes 36 characters. Other lengths are returned as given, for UUID.fromString
		// to accept or reject.
		String hex = uuid.replace("-", "");
		if (hex.length() != 32) {
			return uuid;
		}
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20);
	}

	public static JsonObject activity(State state) {
		// A blank or null server name becomes "Minecraft". The same title is reused below as
		// large_text.
		String title = state.serverName() != null && !state.serverName().isBlank() ? state.serverName() : "Minecraft";
		JsonObject activity = new JsonObject();
		activity.addProperty("type", 0);
		activity.addProperty("name", title);
		activity.addProperty("status_display_type", 0);
		activity.addProperty("details", details(state.whereabouts()));
		activity.addProperty("state",
				state.playerName() != null && !state.playerName().isBlank() ? state.playerName() : "Player");

		JsonObject timestamps = new JsonObject();
		timestamps.addProperty("start", state.startedAt());
		activity.add("timestamps", timestamps);

		JsonObject assets = new JsonObject();
		String icon = imageUrl(state.serverIcon());
		// An unusable server icon falls back to the asset key "logo", and a missing head falls
		// back to "r_nobg".
		assets.addProperty("large_image", icon != null ? icon : "logo");
		assets.addProperty("large_text", title);
		String head = headUrl(state.playerUuid());
		assets.addProperty("small_image", head != null ? head : "r_nobg");
		// small_text is left out for a blank name, even though state above still shows "Player".
		if (state.playerName() != null && !state.playerName().isBlank()) {
			assets.addProperty("small_text", state.playerName());
		}
		activity.add("assets", assets);

		// Always exactly one button, whose url is WEBSITE and whose label carries the mod version.
		JsonObject button = new JsonObject();
		button.addProperty("label", "Reality Mini v" + state.modVersion());
		button.addProperty("url", WEBSITE);
		JsonArray buttons = new JsonArray();
		buttons.add(button);
		activity.add("buttons", buttons);
		return activity;
	}

	/** The SET_ACTIVITY command; a {@code null} activity leaves the argument out. */
	public static JsonObject setActivity(long pid, JsonObject activity, String nonce) {
		// pid goes inside args. The nonce is the caller's and is copied as given.
		JsonObject args = new JsonObject();
		args.addProperty("pid", pid);
		if (activity != null) {
			args.add("activity", activity);
		}
		JsonObject command = new JsonObject();
		command.addProperty("cmd", "SET_ACTIVITY");
		command.add("args", args);
		command.addProperty("nonce", nonce);
		return command;
	}
}
