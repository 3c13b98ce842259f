/*
 * Supplies the mod's branding strings, plus the launcher check the other branding classes consult
 * before doing anything. The version and loader lookups ask the Platform shim first. If no shim is
 * set or it throws, they fall back to the game's own version or to class probing. filterTitle()
 * swaps a default-shaped window title for the branded one built by windowTitle().
 */
package space.zallera.realitymini.branding;

import java.util.regex.Pattern;

import net.minecraft.SharedConstants;

import space.zallera.realitymini.RealityMini;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.platform.Platform;

/** Reality Mini's identity: window title, mod and game versions, and loader name. */
public final class RealityBranding {
	public static final String BRAND = "Reality Mini";
	/**
	 * Null means not yet computed; the boxed type lets one field hold all three states.
	 */
	private static Boolean launcherAgent;
	private static String version;

	private RealityBranding() {}

	/** The agent flag is fixed for a process, so compute it once and cache. */
	public static boolean launcherAgentActive() {
		if (launcherAgent == null) {
			// Either system property marks the process as started by the launcher.
			launcherAgent = System.getProperty("reality.title") != null
					|| System.getProperty("reality.session") != null;
			if (launcherAgent) RealityMini.LOGGER.info("Started by Reality Launcher: leaving window, brand and tab badges to the launcher");
		}
		return launcherAgent;
	}

	/** Our own mod version, read from whichever loader we're running under. */
	public static String modVersion() {
		// Only a successful platform read is cached; "dev" is returned uncached, so a shim set
		// later is still asked.
		if (version != null) return version;
		if (Platform.isSet()) {
			try {
				version = Platform.get().modVersion();
				return version;
			} catch (Throwable ignored) {
				// Never let this break the menu.
			}
		}
		return "dev";
	}

	/** The Minecraft release line, e.g. "1.21.1". */
	public static String minecraftVersion() {
		if (Platform.isSet()) {
			try {
				return Platform.get().minecraftVersion();
			} catch (Throwable ignored) {
			}
		}
		return SharedConstants.m_183709_().m_132493_(); // Fallback without a platform
	}

	/**
	 * The loader comes from the platform shim; on the shim's own
	 * failure fall back to a look at loader-unique classes.
	 */
	public static String loaderName() {
		if (Platform.isSet()) {
			try {
				return Platform.get().loaderName();
			} catch (Throwable ignored) {
			}
		}
		// Forge is probed first, so the answer is "forge" if both classes are present.
		if (hasClass("net.minecraftforge.fml.loading.FMLLoader")) return "forge";
		if (hasClass("net.fabricmc.loader.api.FabricLoader")) return "fabric";
		return null;
	}

	/** Probe without initialising: the class must exist on this loader. */
	private static boolean hasClass(String name) {
		try {
			Class.forName(name, false, RealityBranding.class.getClassLoader());
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/** The instance name comes from {@link ModSettings}. */
	public static String windowTitle() {
		String version = minecraftVersion();
		// For example, game version 1.21.1 and mod version 2.0 give "Reality Mini (1.21.1-2.0)",
		// prefixed with "Name | " when an instance name is set.
		String product = "Reality Mini (" + version + "-" + modVersion() + ")";
		String instance = ModSettings.get().instanceName;
		return instance != null && !instance.isBlank() ? instance + " | " + product : product;
	}

	/**
	 * Matches titles such as "Minecraft 1.21.1", "Minecraft* 1.21.1" and "Minecraft NeoForge
	 * 1.21.1 - Singleplayer"; quote() keeps the version's dots literal and DOTALL lets the suffix
	 * span line breaks.
	 */
	static boolean isDefaultTitle(String title, String mcVersion) {
		return title != null && Pattern.compile(
				"Minecraft\\*?( (Neo)?Forge)? " + Pattern.quote(mcVersion) + "( - .*)?",
				Pattern.DOTALL
		).matcher(title).matches();
	}

	public static String filterTitle(String title) {
		try {
			// Under the launcher, the title passes through untouched.
			if (launcherAgentActive()) return title;
			// Replace only default-shaped window titles, with or without a (Neo)Forge prefix.
			return isDefaultTitle(title, SharedConstants.m_183709_().m_132493_()) ? windowTitle() : title;
		} catch (Throwable e) {
			RealityMini.LOGGER.warn("Keeping the game's window title: {}", e.toString());
			return title; // Never lose the window title to our own bug
		}
	}
}
