/*
 * Publishes a Discord Rich Presence activity from a background daemon thread. start() launches the
 * worker once per process and registers a shutdown hook. Every fifteen seconds the worker opens
 * the IPC connection if the setting allows, builds an activity from game state and settings, and
 * sends it only when it differs from the last one sent. The ipc field is the connection shared
 * between the worker and disconnect(), which clears the activity and closes the connection. A
 * failure drops the connection and holds off reconnecting for a minute.
 */
package space.zallera.realitymini.branding;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import space.zallera.realitymini.RealityMini;
import space.zallera.realitymini.config.ModSettings;
import space.zallera.realitymini.discord.DiscordActivity;
import space.zallera.realitymini.discord.DiscordIpc;

/**
 * The Discord Rich Presence feed, driven from inside the game: a daemon
 * thread talks to the local Discord client and publishes what the player is
 * doing, tagged with the modpack they're in.
 * Silently idle whenever Discord (or the "Discord activity" setting)
 * is off.
 */
public final class DiscordPresence {
    /**
     * Poll period of the worker loop, so a changed activity can take up to 15 seconds to appear.
     */
    private static final long UPDATE_MS = 15_000;
    /**
     * Back-off after a failed connect or send, before the next connect attempt.
     */
    private static final long RECONNECT_MS = 60_000;
    /**
     * Epoch seconds at class load, passed into every State so the start time stays fixed across
     * reconnects.
     */
    private static final long STARTED_AT = System.currentTimeMillis() / 1000L;
    private static boolean started;
    /**
     * Volatile because the worker writes it and the shutdown hook reads it through disconnect().
     */
    private static volatile DiscordIpc ipc;

    private DiscordPresence() {}

    public static synchronized void start() {
        // Runs under the class lock, so concurrent calls launch at most one worker and one hook.
        if (started || RealityBranding.launcherAgentActive()) return;
        // Global switch that works without the settings: -Drealitymini.discord=false
        if ("false".equalsIgnoreCase(System.getProperty("realitymini.discord"))) return;
        started = true;
        Thread worker = new Thread(DiscordPresence::run, "RealityMini-Discord");
        worker.setDaemon(true);
        worker.start();
        // Clear the activity on an orderly exit.
        Runtime.getRuntime().addShutdownHook(
                new Thread(DiscordPresence::disconnect, "RealityMini-DiscordShutdown"));
    }

    private static void run() {
        JsonObject lastSent = null;
        long nextConnect = 0;
        while (true) {
            try {
                if (!ModSettings.get().discordRpc) {
                    disconnect(); // Settings toggled it off live: pull the card down
                    lastSent = null;
                } else {
                    // nextConnect starts at 0, so the first pass connects at once; after a failure
                    // at t=0 the next attempt waits for the first pass at or after t=60s.
                    if (ipc == null && System.currentTimeMillis() >= nextConnect) {
                        try {
                            ipc = DiscordIpc.connect(DiscordActivity.CLIENT_ID);
                            lastSent = null; // A fresh connection always gets the activity re-sent
                            RealityMini.LOGGER.info("Connected to Discord");
                        } catch (Exception e) {
                            nextConnect = System.currentTimeMillis() + RECONNECT_MS;
                            RealityMini.LOGGER.debug("Discord not available: {}", e.toString());
                        }
                    }
                    // Local copy, since disconnect() on the shutdown thread can null the field
                    // between the check and the send.
                    DiscordIpc connection = ipc;
                    if (connection != null) {
                        JsonObject activity = DiscordActivity.activity(currentState());
                        // JsonObject equality compares content, so an unchanged state sends
                        // nothing, while a null lastSent forces a send.
                        if (!activity.equals(lastSent)) { // Only talk when something shown changed
                            connection.send(DiscordActivity.setActivity(
                                    ProcessHandle.current().pid(), activity, UUID.randomUUID().toString()));
                            lastSent = activity;
                        }
                    }
                }
                Thread.sleep(UPDATE_MS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                RealityMini.LOGGER.debug("Discord update failed: {}", e.toString());
                disconnect();
                lastSent = null;
                nextConnect = System.currentTimeMillis() + RECONNECT_MS;
            }
        }
    }

    private static DiscordActivity.State currentState() throws Exception {
        Minecraft mc = Minecraft.m_91087_();
        // Game state is read on the client thread.
        DiscordActivity.Whereabouts where = mc.m_18691_(() -> {
            if (mc.f_91073_ == null) {
                return new DiscordActivity.Menu();
            }
            if (mc.m_91090_()) {
                return new DiscordActivity.Singleplayer();
            }
            // If m_91403_() returns null, the count falls back to 1.
            int players = mc.m_91403_() == null ? 1 : mc.m_91403_().m_105142_().size();
            return new DiscordActivity.Server(players);
        }).get(5, TimeUnit.SECONDS);

        ModSettings settings = ModSettings.get();
        // Without an instance, the name and icon are null rather than leftover settings values.
        String server = settings.hasInstance() ? settings.instanceName : null;
        String icon = settings.hasInstance() ? settings.instanceIconUrl : null;
        return new DiscordActivity.State(server, icon,
                mc.m_91094_().m_92546_(), mc.m_91094_().m_92545_(), where,
                STARTED_AT, RealityBranding.modVersion());
    }

    private static void disconnect() {
        // The field is cleared before the clear-activity send, so even a failing send leaves ipc
        // null for the worker's next connect check.
        DiscordIpc connection = ipc;
        ipc = null;
        if (connection == null) return;
        try {
            // A null activity is the clearing counterpart of the update in run(); errors are
            // swallowed so close() still runs.
            connection.send(DiscordActivity.setActivity(
                    ProcessHandle.current().pid(), null, UUID.randomUUID().toString()));
        } catch (Exception ignored) {
            // Best effort
        }
        connection.close();
    }
}
