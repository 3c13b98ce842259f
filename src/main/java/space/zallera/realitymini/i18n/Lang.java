package space.zallera.realitymini.i18n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import space.zallera.realitymini.config.GamePaths;
import space.zallera.realitymini.config.ModSettings;

/**
 * Tiny dependency-free translator: Thai when the configured or game language
 * is Thai, English otherwise. Unknown keys fall back to English, then to the
 * key itself.
 */
public final class Lang {
	private static final Map<String, String> EN = new HashMap<>();
	private static final Map<String, String> TH = new HashMap<>();

	/**
	 * Every key is written to both maps at once, so TH never lacks a key that EN has. Calling put
	 * again with the same key replaces both texts.
	 */
	private static void put(String key, String en, String th) {
		EN.put(key, en);
		TH.put(key, th);
	}

	static {
		// Buttons
		put("button.reality", "Reality Mini", "Reality Mini");

		// Shared screen
		put("screen.title", "Reality MiniMod", "Reality MiniMod");
		put("common.cancel", "Cancel", "ยกเลิก");
		put("common.back", "Back", "กลับ");
		put("common.close", "Close", "ปิด");
		put("common.logout", "Sign out", "ออกจากระบบ");
		put("common.error", "Error: {{error}}", "ข้อผิดพลาด: {{error}}");
		put("common.offline", "Cannot reach the server — check your connection", "เชื่อมต่อเซิร์ฟเวอร์ไม่ได้ — ตรวจสอบการเชื่อมต่อ");
		put("common.session_expired", "Session expired — please sign in again", "เซสชันหมดอายุ — เข้าสู่ระบบใหม่อีกครั้ง");

		// Login screen
		put("login.title", "Sign in", "เข้าสู่ระบบ");
		put("login.username", "Username or email", "ชื่อผู้ใช้หรืออีเมล");
		put("login.password", "Password", "รหัสผ่าน");
		put("login.submit", "Sign in", "เข้าสู่ระบบ");
		put("login.no_account", "No account? Register", "ยังไม่มีบัญชี? สมัคร");
		put("login.success", "Signed in as {{name}}", "เข้าสู่ระบบแล้ว: {{name}}");
		put("login.error", "Sign-in failed: {{error}}", "เข้าสู่ระบบไม่สำเร็จ: {{error}}");
		put("login.verifying", "Verifying session...", "กำลังตรวจสอบเซสชัน...");
		put("login.signing_in", "Signing in...", "กำลังเข้าสู่ระบบ...");
		put("login.fill", "Please fill in all fields", "กรุณากรอกข้อมูลให้ครบ");
		put("login.with_minecraft", "Use Minecraft ID ({{name}})", "ใช้ Minecraft ID ({{name}})");
		put("login.clock_skew", "Your clock is off — set the correct time and try again", "นาฬิกาเครื่องไม่ตรง — ตั้งเวลาให้ถูกแล้วลองใหม่");

		// Instance picker
		put("instance.title", "Choose a server", "เลือกเซิร์ฟเวอร์");
		put("instance.empty", "No servers available for this account", "ไม่มีเซิร์ฟเวอร์สำหรับบัญชีนี้");
		put("instance.loading", "Loading servers...", "กำลังโหลดเซิร์ฟเวอร์...");
		put("instance.error", "Failed to load servers: {{error}}", "โหลดเซิร์ฟเวอร์ไม่สำเร็จ: {{error}}");
		put("instance.use", "Use this server", "ใช้เซิร์ฟเวอร์นี้");
		put("instance.change", "Change server", "เปลี่ยนเซิร์ฟเวอร์");
		put("instance.members", "{{count}} member(s)", "{{count}} สมาชิก");
		put("instance.mismatch", "Made for {{loader}} {{version}} — may not work here", "ทำมาสำหรับ {{loader}} {{version}} — อาจใช้กับเกมนี้ไม่ได้");
		put("instance.refresh", "Refresh", "รีเฟรช");

		// Sync screen
		put("sync.title", "Mod sync", "ซิงค์ mod");
		put("sync.check", "Check for updates", "ตรวจการอัปเดต");
		put("sync.run", "Sync now", "ซิงค์เลย");
		put("sync.clean", "Up to date", "เป็นเวอร์ชันล่าสุดแล้ว");
		put("sync.pending", "{{count}} change(s) available", "มีการเปลี่ยนแปลง {{count}} รายการ");
		put("sync.progress", "Downloading {{name}} ({{done}}/{{total}})", "กำลังดาวน์โหลด {{name}} ({{done}}/{{total}})");
		put("sync.done", "Sync complete — restart required", "ซิงค์เสร็จแล้ว — ต้องรีสตาร์ท");
		put("sync.nothing", "Everything is in sync", "ทุกอย่างตรงกันแล้ว");
		put("sync.error", "Sync failed: {{error}}", "ซิงค์ไม่สำเร็จ: {{error}}");
		put("sync.checking", "Checking...", "กำลังตรวจ...");
		put("sync.locked", "Skipped (in use): {{name}}", "ข้าม (ไฟล์ถูกใช้งาน): {{name}}");
		put("sync.remove", "Remove", "ลบ");
		put("sync.add", "Add", "เพิ่ม");
		put("sync.update", "Update", "อัปเดต");
		put("sync.keep", "Keep", "คงเดิม");
		put("sync.summary", "+{{add}} added  ~{{update}} updated  -{{remove}} removed", "+{{add}} เพิ่ม  ~{{update}} อัปเดต  -{{remove}} ลบ");
		put("sync.deferred", "{{count}} change(s) will apply after the game closes", "มี {{count}} รายการที่จะมีผลหลังปิดเกม");
		put("sync.partial", "{{count}} file(s) failed — first: {{error}}", "ล้มเหลว {{count}} ไฟล์ — เช่น {{error}}");
		put("sync.no_server", "No server selected", "ยังไม่ได้เลือกเซิร์ฟเวอร์");
		put("sync.user", "Signed in as {{name}}", "เข้าสู่ระบบเป็น {{name}}");
		put("sync.server", "Server: {{name}}", "เซิร์ฟเวอร์: {{name}}");
		put("sync.running", "A sync is already running", "กำลังซิงค์อยู่แล้ว");
		put("sync.unsafe", "Sync refused: it would remove mods but the server listed none", "ไม่ซิงค์: จะลบ mod ทั้งที่เซิร์ฟเวอร์ไม่มี mod เลย");

		// Toast
		put("toast.title", "Reality Mini", "Reality Mini");
		put("toast.updates", "{{count}} mod change(s) for {{server}}", "มี mod เปลี่ยน {{count}} รายการสำหรับ {{server}}");

		// Launch popup
		put("popup.subtitle", "Sync your server before playing", "ซิงค์เซิร์ฟเวอร์ก่อนเข้าเล่น");
		put("popup.welcome", "Sign in with your CatLab ID", "เข้าสู่ระบบด้วย CatLab ID");
		put("popup.skip", "Skip : start Minecraft", "ข้าม : เปิด Minecraft เลย");
		put("popup.play", "Play", "เล่น");
		put("popup.sync_play", "Sync & Play", "ซิงค์แล้วเล่น");
		put("popup.play_anyway", "Play anyway", "เล่นต่อเลย");
		put("popup.retry", "Retry", "ลองใหม่");
		put("popup.up_to_date", "Up to date", "เป็นเวอร์ชันล่าสุดแล้ว");
		put("popup.view_changes", "View changes", "ดูรายการ");
		put("popup.changes_title", "Changes", "รายการเปลี่ยนแปลง");
		put("popup.syncing", "Syncing {{server}}", "กำลังซิงค์ {{server}}");
		put("popup.starting", "Starting Minecraft...", "กำลังเปิด Minecraft...");
		put("popup.select_server", "Select a server to sync", "เลือกเซิร์ฟเวอร์ที่จะซิงค์");
		put("popup.change_server", "Change server", "เปลี่ยนเซิร์ฟเวอร์");
		put("popup.confirm_sync", "{{count}} change(s) to confirm", "มี {{count}} รายการรอยืนยัน");
		put("popup.incompatible", "Made for {{loader}} {{version}}", "ทำมาสำหรับ {{loader}} {{version}}");

		// Progress log lines
		put("log.checking", "Checking for updates...", "กำลังตรวจสอบการอัปเดต...");
		put("log.up_to_date", "Everything is up to date", "ทุกอย่างเป็นเวอร์ชันล่าสุดแล้ว");
		put("popup.checking_server", "Checking {{server}}", "กำลังตรวจสอบ {{server}}");
		put("log.begin", "Starting sync: {{count}} change(s) (+{{add}} ~{{update}} -{{remove}})", "เริ่มซิงค์ {{count}} รายการ (+{{add}} ~{{update}} -{{remove}})");
		put("log.downloading", "Downloading {{kind}} {{name}}", "กำลังโหลด {{kind}} {{name}}");
		put("log.setting_up", "Setting up {{kind}} {{name}}", "กำลังตั้งค่า {{kind}} {{name}}");
		put("log.installed", "Installed {{kind}} {{name}}", "ติดตั้ง {{kind}} {{name}} แล้ว");
		put("log.updated", "Updated {{kind}} {{name}}", "อัปเดต {{kind}} {{name}} แล้ว");
		put("log.removed", "Removed {{kind}} {{name}}", "ลบ {{kind}} {{name}} แล้ว");
		put("log.deferred", "{{name}} is in use, it will be replaced after the game closes", "{{name}} ถูกใช้งานอยู่ จะเปลี่ยนหลังปิดเกม");
		put("log.missing", "Skipped {{kind}} {{name}}: not on the server", "ข้าม {{kind}} {{name}}: ไม่มีบนเซิร์ฟเวอร์");
		put("log.failed", "Failed {{name}}: {{error}}", "ล้มเหลว {{name}}: {{error}}");
		put("log.failed_summary", "{{count}} file(s) failed", "ล้มเหลว {{count}} ไฟล์");
		put("log.cancelling", "Cancelling...", "กำลังยกเลิก...");
		put("log.done", "Sync complete, starting Minecraft", "ซิงค์เสร็จแล้ว กำลังเปิด Minecraft");
		put("log.restart_needed", "Some mods load before the game starts (e.g. Connector). Close the game and press Play again.", "มีม็อดที่ต้องโหลดตั้งแต่เริ่มเกม (เช่น Connector) ปิดเกมแล้วกดเล่นใหม่อีกครั้ง");
		put("popup.restart_needed", "Restart needed", "ต้องเปิดเกมใหม่");
		put("popup.restart_close", "Close game, then press Play again", "ปิดเกม แล้วกดเล่นใหม่");

		put("kind.mod", "mod", "mod");
		put("kind.config", "config", "config");
		put("kind.resourcepack", "resource pack", "รีซอร์สแพ็ก");
		put("kind.shaderpack", "shader pack", "เชเดอร์แพ็ก");
		put("kind.file", "file", "ไฟล์");

		// Sign-in method picker
		put("popup.method_title", "How do you want to sign in?", "เลือกวิธีเข้าสู่ระบบ");
		put("popup.method_minecraft", "Play as {{name}} — nothing to type", "ใช้บัญชี {{name}} ที่กำลังเล่นอยู่ — ไม่ต้องกรอกอะไร");
		put("popup.method_minecraft_unavailable", "Not available — the launcher did not provide a Minecraft account", "ใช้ไม่ได้ — launcher ไม่ได้ส่งบัญชี Minecraft มา");
		put("popup.method_catid", "Sign in with your CatLab ID account", "เข้าสู่ระบบด้วยบัญชี CatLab ID");
		put("popup.other_method", "Use another sign-in method", "เลือกวิธีเข้าสู่ระบบอื่น");
		put("popup.via_minecraft", "Minecraft ID", "Minecraft ID");
		put("popup.close_hint", "Close (start without syncing)", "ปิด (เปิดเกมโดยไม่ซิงค์)");

		// Restart prompt
		put("restart.title", "Restart required", "ต้องรีสตาร์ท");
		put("restart.body", "Mod changes apply after restarting Minecraft. Quit now, then start the game again from your launcher.", "การเปลี่ยน mod จะมีผลหลังรีสตาร์ท Minecraft ปิดเกมตอนนี้ แล้วเปิดใหม่จาก launcher");
		put("restart.now", "Quit game", "ปิดเกม");
		put("restart.later", "Later", "ทีหลัง");
	}

	/**
	 * Source of the game's language code. Defaults to reading {@code lang:}
	 * from options.txt.
	 */
	private static volatile Supplier<String> gameLanguage = Lang::languageFromOptionsFile;

	/**
	 * The body is empty on purpose. Calling it forces class initialization, which runs the static
	 * block that fills both tables.
	 */
	public static void init() {
	}

	/**
	 * The field is volatile, so a source set from one thread is seen by later lookups on other
	 * threads. The supplier may return null or blank, or throw, and isThai then moves on to the
	 * JVM locale.
	 */
	public static void setGameLanguageSource(Supplier<String> source) {
		gameLanguage = source;
	}

	/**
	 * Pairs are name/value: t("sync.progress", "name", "x.jar", "done", "2", "total", "5") gives
	 * "Downloading x.jar (2/5)". A trailing name with no value is ignored. Placeholders with no
	 * matching pair stay as literal {{...}} text.
	 */
	public static String t(String key, String... pairs) {
		// Thai lookups fall back to the English text, then to the key itself, so an unknown key is
		// shown as-is.
		String template = isThai() ? TH.getOrDefault(key, EN.getOrDefault(key, key)) : EN.getOrDefault(key, key);
		if (pairs == null || pairs.length == 0) {
			return template;
		}
		String result = template;
		// Pairs are applied in order and each replaces every occurrence. A value that itself
		// contains "{{x}}" is substituted again by a later "x" pair. Values must be non-null,
		// because String.replace throws on a null replacement.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			result = result.replace("{{" + pairs[i] + "}}", pairs[i + 1]);
		}
		return result;
	}

	/**
	 * This is evaluated on every t() call. With the default source, that means options.txt is read
	 * again each time. The order is mod setting first, then game language, then JVM locale.
	 */
	public static boolean isThai() {
		// A configured language wins over everything
		String configured = ModSettings.get().language;
		if (configured != null && !configured.isBlank()) {
			// A prefix match, so "th", "th_th" and "th-TH" all count as Thai.
			return configured.startsWith("th");
		}
		try {
			String lang = gameLanguage.get();
			if (lang != null && !lang.isBlank()) {
				return lang.startsWith("th");
			}
		} catch (Exception ignored) {
			// fall through to the JVM default
		}
		return "th".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Returns the value of the first line that starts with "lang:", with surrounding whitespace
	 * and all double quotes removed. For example, lang:"th_th" gives th_th. Returns null when the
	 * file is absent, unreadable, or has no such line.
	 */
	private static String languageFromOptionsFile() {
		Path options = GamePaths.gameDir().resolve("options.txt");
		try {
			if (Files.exists(options)) {
				for (String line : Files.readAllLines(options, StandardCharsets.UTF_8)) {
					if (line.startsWith("lang:")) {
						return line.substring("lang:".length()).trim().replace("\"", "");
					}
				}
			}
		} catch (IOException ignored) {
		}
		return null;
	}
}
