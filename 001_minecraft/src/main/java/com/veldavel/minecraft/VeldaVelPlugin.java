/*
 * Hosts the tunnel as a Bukkit plugin: onEnable loads settings from the plugin config, sets up
 * chat notices, branding polls and update checks, registers the /gwu command and join listener,
 * and schedules the first connect. connectOnce, watchConnection and the backoff retry run on the
 * single executor thread, and shuttingDown stops queued tasks after onDisable. In multi-node mode
 * (multiPaper) only a node with multiPaperEntryNode set opens a tunnel, and notices reach only
 * players hosted on this node.
 */
package com.veldavel.minecraft;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VeldaVelPlugin extends JavaPlugin implements CommandExecutor, Listener {
    /**
     * Connects, health checks, branding polls and quick-code requests all share this one thread,
     * so they run one after another.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ApiClient apiClient = new ApiClient();
    private volatile TunnelSettings settings;
    private volatile Bootstrap bootstrap;
    private volatile RelayClient bridge;
    // The next health check of the current relay. Only the connect thread touches it.
    private ScheduledFuture<?> watchTask;
    /**
     * Set first in onDisable, so tasks already queued on the executor or the server scheduler
     * return without acting.
     */
    private volatile boolean shuttingDown;
    private volatile long reconnectDelaySeconds = 5L;
    private UpdateChecker updates;
    private final ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();
    private boolean multiPaper;
    private BukkitTask announcementTask;
    private final BrandingState branding = new BrandingState();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = loadSettings();
        // multiPaper depends only on whether the jar bundles this marker resource.
        multiPaper = getResource("multipaper-build.txt") != null;
        configureAnnouncements();
        if (AnnouncementSchedule.isStandaloneServer()) {
            // The poll runs every 5 minutes even while unconfigured, skipping the call until a
            // reload adds an API key; errors keep the last mode.
            executor.scheduleWithFixedDelay(() -> {
                try {
                    TunnelSettings s = settings;
                    if (s != null && s.isConfigured()) {
                        branding.updateBrandingMode(apiClient.fetchBranding(s), System.nanoTime());
                    }
                } catch (Exception ignored) {
                }
            }, 0L, 300L, TimeUnit.SECONDS);
        }
        updates = new UpdateChecker(getDataFolder().toPath().resolve("update-notices.properties"));
        getServer().getPluginManager().registerEvents(this, this);
        // Keeps the part before the first dash, e.g. 1.20.4-R0.1-SNAPSHOT gives 1.20.4.
        String bukkitVersion = getServer().getBukkitVersion().split("-")[0];
        String updateChannel = getConfig().getString("updateChannel", "stable");
        // settings is reread at each run, so a reload changes the URL, but the channel and version
        // are fixed at enable.
        updateExecutor.scheduleWithFixedDelay(() -> updates.checkForUpdates(
                settings.baseUrl,
                multiPaper ? "multipaper" : "spigot",
                bukkitVersion,
                updateChannel,
                getLogger()::info
        ), 0L, 6L, TimeUnit.HOURS);
        // getCommand is null when the command isn't declared for the plugin, and the command is
        // then left without an executor.
        if (getCommand("gwu") != null) {
            getCommand("gwu").setExecutor(this);
        }
        // When unconfigured, the listener, update checks and announcement timer stay active, but
        // nothing connects.
        if (!settings.isConfigured()) {
            getLogger().warning("VeldaVel is not configured. Add apiKey to plugins/VeldaVel/config.yml.");
            return;
        }
        scheduleConnect(0L);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Only players on this node get a pending update notice; whether they hold the notify
        // permission is passed along for UpdateChecker to decide.
        if (updates != null && localPlayer(event.getPlayer())) {
            updates.deliverPendingNotice(
                    event.getPlayer().getUniqueId().toString(),
                    event.getPlayer().hasPermission("easyserve.update.notify"),
                    event.getPlayer()::sendMessage
            );
        }
    }

    // On MultiPaper, players hosted by another node report themselves as external.
    private boolean localPlayer(Player player) {
        if (!multiPaper) {
            return true;
        }
        try {
            // The method is looked up by name at run time; if it is missing, the player counts as
            // not local and is skipped.
            return !((Boolean) player.getClass().getMethod("isExternalPlayer").invoke(player));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        // The flag is set before anything closes, so a connect or watch task that starts
        // afterwards does nothing.
        shuttingDown = true;
        if (announcementTask != null) {
            announcementTask.cancel();
        }
        RelayClient active = bridge;
        if (active != null) {
            active.close();
        }
        executor.shutdownNow();
        updateExecutor.shutdownNow();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> {
                Bootstrap active = bootstrap;
                RelayClient relay = bridge;
                sender.sendMessage("VeldaVel: " + (relay != null && relay.isConnected() ? "connected" : "disconnected"));
                if (active != null) {
                    sender.sendMessage("Service: " + active.serviceName + " (" + active.serviceId + ")");
                    if (!active.publicHostname.isBlank()) {
                        sender.sendMessage("GWU address: " + active.publicHostname + ":25565");
                    }
                }
                return true;
            }
            case "reload" -> {
                // Reload rereads the file, rebuilds settings and the announcement timer, then
                // drops the current relay and reconnects with the new settings.
                reloadConfig();
                settings = loadSettings();
                configureAnnouncements();
                sender.sendMessage("VeldaVel config reloaded.");
                reconnect();
                return true;
            }
            case "reconnect" -> {
                sender.sendMessage("Reconnecting VeldaVel...");
                reconnect();
                return true;
            }
            case "code" -> {
                createQuickCode(sender);
                return true;
            }
            default -> {
                sender.sendMessage("Usage: /gwu <status|reload|reconnect|code>");
                return true;
            }
        }
    }

    private TunnelSettings loadSettings() {
        String configuredServiceName = getConfig().getString("serviceName", "");
        if (configuredServiceName == null || configuredServiceName.isBlank()) {
            // The name falls back from the config to the server MOTD, then to a fixed default.
            configuredServiceName = getServer().getMotd();
        }
        if (configuredServiceName == null || configuredServiceName.isBlank()) {
            configuredServiceName = "Minecraft Java Server";
        }
        int configuredPort = getConfig().getInt("localPort", 0);
        // A localPort of 0 or unset means the server's own port; if that is also 0 or less, 25565.
        int effectivePort = configuredPort > 0 ? configuredPort : getServer().getPort();

        return new TunnelSettings(
                getConfig().getString("apiKey", ""),
                getConfig().getString("controlUrl", "https://service.example"),
                getConfig().getString("relayUrl", "wss://relay.service.example/relay"),
                getConfig().getString("groupId", ""),
                configuredServiceName,
                getConfig().getString("localHost", "127.0.0.1"),
                effectivePort > 0 ? effectivePort : 25565,
                getConfig().getString("visibility", getConfig().getString("accessScope", "")),
                getConfig().getInt("quickCodeMinutes", 30)
        );
    }

    private void configureAnnouncements() {
        // Cancelling the previous timer first keeps a reload from leaving two timers running.
        if (announcementTask != null) {
            announcementTask.cancel();
            announcementTask = null;
        }
        if (!AnnouncementSchedule.isStandaloneServer()) {
            return;
        }
        // The enabled flag is captured now, so a change needs a reload; it only decides whether
        // branding may be hidden, since the schedule itself is always enabled.
        boolean enabled = getConfig().getBoolean("chatAnnouncement.enabled", false);
        AnnouncementSchedule schedule = new AnnouncementSchedule(
                true,
                getConfig().getInt("chatAnnouncement.intervalMinutes", 30),
                System.nanoTime()
        );
        // Checked once a minute (1200 ticks); the schedule decides when a message is actually due.
        announcementTask = getServer().getScheduler().runTaskTimer(this, () -> {
            RelayClient active = bridge;
            if (!shuttingDown && branding.shouldShowBranding(enabled, System.nanoTime())
                    && schedule.shouldAnnounce(System.nanoTime(), active != null && active.isReady())) {
                // In multi-node mode the message goes only to local players instead of a
                // server-wide broadcast.
                if (multiPaper) {
                    for (Player player : getServer().getOnlinePlayers()) {
                        if (localPlayer(player)) {
                            player.sendMessage(AnnouncementSchedule.announcementMessage);
                        }
                    }
                } else {
                    getServer().broadcastMessage(AnnouncementSchedule.announcementMessage);
                }
            }
        }, 20L * 60L, 20L * 60L);
    }

    /**
     * Closes the relay on the calling thread; on a non-entry node scheduleConnect then does
     * nothing, so the tunnel stays down.
     */
    private void reconnect() {
        RelayClient previous = bridge;
        if (previous != null) {
            previous.close();
        }
        reconnectDelaySeconds = 5L;
        scheduleConnect(0L);
    }

    private void scheduleConnect(long delaySeconds) {
        // Non-entry nodes log this hint on every attempt and schedule nothing, so no connect,
        // watch or retry ever runs there.
        if (multiPaper && !getConfig().getBoolean("multiPaperEntryNode", false)) {
            getLogger().info("EasyServe MultiPaper: choose one entry node and set multiPaperEntryNode: true there to start its tunnel.");
            return;
        }
        executor.schedule(this::connectOnce, delaySeconds, TimeUnit.SECONDS);
    }

    private void connectOnce() {
        // Returns before touching the network if the plugin was disabled while this task waited.
        if (shuttingDown) {
            return;
        }
        TunnelSettings active = settings;
        if (active == null || !active.isConfigured()) {
            return;
        }
        // A new connect ends the earlier relay's health checks, so one watch loop runs at a time.
        if (watchTask != null) watchTask.cancel(false);
        try {
            Bootstrap nextBootstrap = apiClient.requestBootstrap(active);
            // Bootstrap is published before the relay, and the new relay is stored before the old
            // one closes, so status readers never see an empty bridge mid-swap.
            bootstrap = nextBootstrap;
            RelayClient nextBridge = new RelayClient(getLogger(), active, nextBootstrap);
            RelayClient previous = bridge;
            bridge = nextBridge;
            if (previous != null) {
                previous.close();
            }
            nextBridge.connect();
            reconnectDelaySeconds = 5L;
            // First check after 15 s; watchConnection then repeats every 30 s while connected.
            watchTask = executor.schedule(this::watchConnection, 15L, TimeUnit.SECONDS);
            getLogger().info("VeldaVel hosting " + nextBootstrap.serviceName + " as service " + nextBootstrap.serviceId);
            if (!nextBootstrap.publicHostname.isBlank()) {
                getLogger().info("VeldaVel public address: " + nextBootstrap.publicHostname + ":25565");
                getLogger().info("GWU address: " + nextBootstrap.publicHostname + ":25565");
            }
        } catch (Exception exception) {
            getLogger().warning("VeldaVel bootstrap failed: " + exception.getMessage());
            scheduleReconnectWithBackoff();
        }
    }

    private void watchConnection() {
        if (shuttingDown) {
            return;
        }
        RelayClient active = bridge;
        if (active == null || !active.isConnected()) {
            // A dead relay ends this watch chain; the next successful connectOnce starts a new
            // one.
            scheduleReconnectWithBackoff();
            return;
        }
        watchTask = executor.schedule(this::watchConnection, 30L, TimeUnit.SECONDS);
    }

    // Doubles the delay for the next attempt, capped at two minutes.
    private void scheduleReconnectWithBackoff() {
        // Uses the current delay, then doubles it: failures wait 5, 10, 20, 40, 80, then 120 s.
        long delay = reconnectDelaySeconds;
        reconnectDelaySeconds = Math.min(120L, reconnectDelaySeconds * 2L);
        getLogger().info("VeldaVel will retry in " + delay + " seconds.");
        scheduleConnect(delay);
    }

    private void createQuickCode(CommandSender sender) {
        // Both are read once here, so a reload during the request doesn't change which service the
        // code is for. bootstrap stays set after a relay drops, so only a plugin that never
        // bootstrapped gets the not-connected reply.
        Bootstrap active = bootstrap;
        TunnelSettings config = settings;
        if (active == null || config == null) {
            sender.sendMessage("VeldaVel is not connected yet.");
            return;
        }
        // The HTTP call runs on the executor, off the server thread, queued behind any pending
        // connect or check.
        executor.submit(() -> {
            try {
                String code = apiClient.createQuickCode(config, active);
                sender.sendMessage("VeldaVel quick-connect code: " + code);
            } catch (Exception exception) {
                sender.sendMessage("Could not create VeldaVel code: " + exception.getMessage());
                Logger.getLogger(VeldaVelPlugin.class.getName()).warning(exception.getMessage());
            }
        });
    }
}
