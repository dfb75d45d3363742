/*
 * Runs a server plugin that keeps one relay tunnel open, answers its admin commands, and lets a
 * permitted player set the API key through a hidden chat prompt. onEnable loads settings, starts
 * the branding poll, the update checks and the announcement timer, registers the listeners and
 * schedules the first connect. connectOnce, watchConnection and scheduleReconnectWithBackoff then
 * run on the single-thread executor and replace the shared bootstrap and bridge fields that the
 * command and chat handlers read. Key setup runs from onCommand, which records a deadline in
 * keyPrompts, to onPrivateKeyChat, which hides the next message and passes a well-formed key to
 * savePlayerKey on the main thread, which saves, reloads settings and reconnects.
 */
package com.veldavel.minecraft;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered in onEnable as both the executor of the gwu command and the listener for its own
 * event handlers.
 */
public final class VeldaVelPlugin extends JavaPlugin implements CommandExecutor, Listener {
    /**
     * A single thread runs the branding poll, connects, health checks and quick-code requests one
     * after another, so they never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ApiClient apiClient = new ApiClient();

    /**
     * These three are written on the executor or main thread and read from command and async chat
     * threads, hence volatile.
     */
    private volatile TunnelSettings settings;
    private volatile Bootstrap bootstrap;
    private volatile RelayClient bridge;
    // The next health check of the current relay. Only the connect thread touches it.
    private ScheduledFuture<?> watchTask;
    private volatile boolean shuttingDown;
    /**
     * Retry delay for the next failure; it doubles up to 120, so failures wait 5, 10, 20, 40, 80,
     * then 120 seconds. A healthy check or a manual reconnect resets it to 5.
     */
    private volatile long reconnectDelaySeconds = 5;
    private UpdateChecker updates;
    private final ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * True when the jar bundles multipaper-build.txt; it turns on the per-player locality checks
     * and the entry-node rule in scheduleConnect.
     */
    private boolean multiPaper;
    private BukkitTask announcementTask;
    private final BrandingState branding = new BrandingState();
    /**
     * Deadlines are compared as now minus deadline, which stays correct even if System.nanoTime()
     * wraps around.
     */
    private static final long KEY_PROMPT_NANOS = TimeUnit.SECONDS.toNanos(60);
    // Player id to the System.nanoTime() deadline of an open key prompt.
    private final Map<UUID, Long> keyPrompts = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml if none exists, so loadSettings reads the file's values
        // rather than only the code defaults.
        saveDefaultConfig();
        settings = loadSettings();
        multiPaper = getResource("multipaper-build.txt") != null;
        configureAnnouncements();
        // The poll starts at once and repeats every 300 seconds, reading settings on each run so
        // that a reload or a saved key is picked up.
        if (AnnouncementSchedule.isStandaloneServer()) {
            executor.scheduleWithFixedDelay(() -> {
                try {
                    TunnelSettings s = settings;
                    if (s != null && s.isConfigured()) {
                        branding.updateBrandingMode(apiClient.fetchBranding(s), System.nanoTime());
                    }
                } catch (Exception ignored) {
                    // A branding outage never affects the tunnel.
                }
            }, 0, 300, TimeUnit.SECONDS);
        }
        updates = new UpdateChecker(getDataFolder().toPath().resolve("update-notices.properties"));
        getServer().getPluginManager().registerEvents(this, this);
        // Keeps only the text before the first hyphen of the Bukkit version string.
        String version = getServer().getBukkitVersion().split("-")[0];
        String channel = getConfig().getString("updateChannel", "stable");
        updateExecutor.scheduleWithFixedDelay(() -> updates.checkForUpdates(settings.baseUrl,
                multiPaper ? "multipaper" : "spigot",
                version, channel, getLogger()::info), 0, 6, TimeUnit.HOURS);
        // getCommand returns null when the command is not declared for this plugin, so it is
        // checked before use.
        if (getCommand("gwu") != null) {
            getCommand("gwu").setExecutor(this);
        }
        // With no key, no connect is scheduled; saving a key in game or a reload later calls
        // reconnect.
        if (!settings.isConfigured()) {
            getLogger().warning("EasyServe needs a plugin API key. An admin can use /easyserve key in game, or add apiKey to plugins/VeldaVel/config.yml privately.");
            return;
        }
        scheduleConnect(0);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Pending update notices go only to players hosted on this node.
        if (updates != null && localPlayer(event.getPlayer())) {
            updates.deliverPendingNotice(event.getPlayer().getUniqueId().toString(),
                    event.getPlayer().hasPermission("easyserve.update.notify"),
                    event.getPlayer()::sendMessage);
        }
    }

    /**
     * On a multiPaper build a player counts as local when its isExternalPlayer method returns
     * false. Any reflection failure counts as not local, so setup and notices are refused for that
     * player.
     */
    private boolean localPlayer(Player player) {
        if (!multiPaper) return true;
        try {
            return !(Boolean) player.getClass().getMethod("isExternalPlayer").invoke(player);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        // Set first so that connectOnce, watchConnection, savePlayerKey and the announcement timer
        // all return early from now on.
        shuttingDown = true;
        keyPrompts.clear();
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
        // More than one argument is rejected outright, so text typed after a subcommand is never
        // read here.
        if (args.length > 1) {
            sender.sendMessage("EasyServe: use one action at a time. Never include an API key in a command. Use /easyserve key, then follow the private prompt.");
            return true;
        }
        // A bare command means status.
        String subcommand = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        // Unknown subcommands map to null and reach the help text without a permission check.
        String permission = switch (subcommand) {
            case "status" -> "easyserve.status";
            case "ip", "address" -> "easyserve.address";
            case "reload" -> "easyserve.reload";
            case "reconnect" -> "easyserve.reconnect";
            case "code" -> "easyserve.code";
            case "key", "apikey", "setup", "cancel" -> "easyserve.key";
            default -> null;
        };
        if (permission != null && !allowed(sender, permission)) {
            sender.sendMessage("EasyServe: you do not have permission to use this command.");
            return true;
        }
        switch (subcommand) {
            case "status" -> {
                Bootstrap b = bootstrap;
                RelayClient active = bridge;
                // Connected takes precedence over registering; anything else, including no bridge
                // yet, is disconnected.
                String state = active != null && active.isConnected() ? "connected" : (active != null && active.isRegistering() ? "registering" : "disconnected");
                sender.sendMessage("VeldaVel: " + state);
                // The address line also needs the address permission, a live connection and a
                // non-blank hostname, and always uses port 25565.
                if (b != null && allowed(sender, "easyserve.address") && active != null && active.isConnected() && !b.publicHostname.isBlank()) sender.sendMessage("GWU address: " + b.publicHostname + ":25565");
                return true;
            }
            case "ip", "address" -> {
                Bootstrap b = bootstrap;
                RelayClient active = bridge;
                if (b == null || active == null || !active.isConnected() || b.publicHostname.isBlank()) {
                    sender.sendMessage("EasyServe: the join address is not ready. Try /easyserve status, or ask the server admin to check setup.");
                } else {
                    sender.sendMessage("GWU address: " + b.publicHostname + ":25565");
                }
                return true;
            }
            case "key", "apikey", "setup" -> {
                if (sender instanceof Player player) {
                    if (!localPlayer(player)) {
                        sender.sendMessage("EasyServe: run setup on the MultiPaper entry node where you are connected.");
                        return true;
                    }
                    long now = System.nanoTime();
                    // Expired prompts are purged before counting, so only live ones count toward
                    // the cap.
                    keyPrompts.entrySet().removeIf(entry -> now - entry.getValue() >= 0);
                    // At most 256 prompts stay open, but a player who already has one may refresh
                    // its deadline even at the cap.
                    if (keyPrompts.size() >= 256 && !keyPrompts.containsKey(player.getUniqueId())) {
                        sender.sendMessage("EasyServe: too many setup prompts are open. Try again in a minute.");
                        return true;
                    }
                    // A repeated command replaces the old deadline with a fresh 60-second one.
                    keyPrompts.put(player.getUniqueId(), now + KEY_PROMPT_NANOS);
                    sender.sendMessage("EasyServe: for the next 60 seconds your next chat message will be hidden. Paste your plugin API key alone, or type cancel. Never put a key in a command.");
                    sender.sendMessage("Use this only on a server you trust: installed server plugins can read chat events. You can also edit the private config file instead.");
                } else {
                    sender.sendMessage("EasyServe: add apiKey privately in plugins/VeldaVel/config.yml, then use easyserve reload. Do not paste keys into console commands.");
                }
                return true;
            }
            case "cancel" -> {
                // For the console nothing is open, so only the message is sent.
                if (sender instanceof Player player) keyPrompts.remove(player.getUniqueId());
                sender.sendMessage("EasyServe: API key setup cancelled.");
                return true;
            }
            case "reload" -> {
                // The file is reread before settings and announcements are rebuilt, and reconnect
                // then applies the new settings with the backoff reset.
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
                sender.sendMessage("EasyServe: /easyserve status or /easyserve ip shows your connection. /gwu also works.");
                if (allowed(sender, "easyserve.key")) sender.sendMessage("Admin setup: /easyserve key. Type cancel in its private prompt to stop.");
                if (allowed(sender, "easyserve.reload")) sender.sendMessage("Admin: /easyserve reload applies changes from the private config file.");
                if (allowed(sender, "easyserve.reconnect")) sender.sendMessage("Admin: /easyserve reconnect retries the tunnel connection.");
                if (allowed(sender, "easyserve.code")) sender.sendMessage("Admin: /easyserve code creates a private quick-connect code.");
                return true;
            }
        }
    }

    private boolean allowed(CommandSender sender, String permission) {
        // Either admin permission grants every action.
        return sender.hasPermission(permission) || sender.hasPermission("easyserve.admin") || sender.hasPermission("veldavel.admin");
    }

    /**
     * Case-insensitive search anywhere in the text for gwh_ followed by at least four key
     * characters, so "hello gwh_abcd" matches. Null gives false. The pattern is compiled on each
     * call.
     */
    private static boolean containsApiKey(String message) {
        return message != null && Pattern.compile("(?i)gwh_[A-Za-z0-9_-]{4,}").matcher(message).find();
    }

    /**
     * LOWEST priority runs this before other handlers, and ignoreCancelled = false means an
     * already-cancelled message is still scrubbed.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPrivateKeyChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Long expiry = keyPrompts.get(player.getUniqueId());
        // Chat passes untouched unless a prompt is open or the text looks like a key.
        if (expiry == null && !containsApiKey(event.getMessage())) return;

        // Recorded before this handler cancels the event; it is checked later to refuse saving a
        // message the server had already blocked.
        boolean serverCancelled = event.isCancelled();
        String message = event.getMessage().trim();
        // The text is emptied and the recipients are cleared as well as cancelling, so no one
        // receives it even if a later handler uncancels the event.
        event.setCancelled(true);
        event.setMessage("");
        event.getRecipients().clear();
        // For a player on another node the message is only hidden; no reply is sent and any prompt
        // is left as it is.
        if (!localPlayer(player)) return;
        if (expiry == null) {
            privateReply(player, "EasyServe hid a message that looked like an API key. Start with /easyserve key; never post a key in public chat.");
            return;
        }
        // Two-argument remove deletes the prompt only if it still holds this deadline, so a fresh
        // prompt opened meanwhile survives.
        if (System.nanoTime() - expiry >= 0 || !allowed(player, "easyserve.key")) {
            keyPrompts.remove(player.getUniqueId(), expiry);
            privateReply(player, "EasyServe: key setup expired or your permission changed. Your message was hidden. Run /easyserve key again if allowed.");
            return;
        }
        if (serverCancelled) {
            privateReply(player, "EasyServe: that message was blocked by the server, so the key was not saved. Try the private config file instead.");
            return;
        }
        if (message.equalsIgnoreCase("cancel")) {
            keyPrompts.remove(player.getUniqueId(), expiry);
            privateReply(player, "EasyServe: API key setup cancelled.");
            return;
        }
        // The whole trimmed message must be gwh_ plus exactly 43 key characters, 47 in all,
        // case-sensitive. A miss keeps the prompt open so the player can try again.
        if (!message.matches("gwh_[A-Za-z0-9_-]{43}")) {
            privateReply(player, "EasyServe: that is not a plugin API key. Your message was hidden. Paste only the complete key, or type cancel.");
            return;
        }
        // Only the message whose remove succeeds goes on, so two quick messages cannot both save a
        // key.
        if (!keyPrompts.remove(player.getUniqueId(), expiry)) return;
        // Chat events arrive off the main thread, so saving the config and reconnecting are moved
        // onto it.
        getServer().getScheduler().runTask(this, () -> savePlayerKey(player, message));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPrivateKeyCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // Only the first word is tested as the command label.
        String command = message.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Also matches a namespaced label, such as "/veldavel:easyserve".
        boolean easyServeCommand = command.matches("/(?:[a-z0-9_.-]+:)?(?:gwu|easyserve)");
        // A command is hidden when it contains key-like text anywhere, or when it is a gwu or
        // easyserve command with more than one argument; for example "/easyserve key abc" splits
        // into three words and is hidden.
        if (!containsApiKey(message) && (!easyServeCommand || message.trim().split("\\s+").length <= 2)) return;
        event.setCancelled(true);
        // The event is cancelled, and the message is also replaced so the original text no longer
        // carries the argument.
        event.setMessage("/easyserve");
        privateReply(event.getPlayer(), "EasyServe hid this command. Never include API keys in commands. Use /easyserve key without arguments, then follow its private prompt.");
    }

    @EventHandler
    public void onSetupPlayerQuit(PlayerQuitEvent event) {
        // Leaving ends any open prompt, so a rejoin starts without one.
        keyPrompts.remove(event.getPlayer().getUniqueId());
    }

    private void privateReply(Player player, String message) {
        // Handlers on the async chat thread call this, so the reply is sent from the main thread.
        getServer().getScheduler().runTask(this, () -> player.sendMessage(message));
    }

    private void savePlayerKey(Player player, String key) {
        // The task runs a tick after the chat message, so shutdown, presence, permission and node
        // are checked again.
        if (shuttingDown || !player.isOnline() || !allowed(player, "easyserve.key") || !localPlayer(player)) {
            player.sendMessage("EasyServe: permission changed; the key was not saved.");
            return;
        }
        // The old value is kept so a failed save can restore the in-memory config, leaving the
        // unsaved key out of it.
        String previous = getConfig().getString("apiKey", "");
        getConfig().set("apiKey", key);
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException | RuntimeException ignored) {
            getConfig().set("apiKey", previous);
            player.sendMessage("EasyServe could not save the key. Check that its private config file is writable, then try again.");
            return;
        }
        // Settings are rebuilt from the updated config before reconnecting.
        settings = loadSettings();
        player.sendMessage("EasyServe: API key saved. Connecting now; check /easyserve status in a moment.");
        reconnect();
    }

    private TunnelSettings loadSettings() {
        // The service name falls back first to the server MOTD, then to fixed text.
        String service = getConfig().getString("serviceName", "");
        if (service == null || service.isBlank()) service = getServer().getMotd();
        if (service == null || service.isBlank()) service = "Minecraft Java Server";
        // The port is localPort if positive, else the server's port, else 25565; a localPort of 0
        // on a server reporting 0 gives 25565.
        int configuredPort = getConfig().getInt("localPort", 0);
        int port = configuredPort > 0 ? configuredPort : getServer().getPort();
        return new TunnelSettings(
                getConfig().getString("apiKey", ""),
                getConfig().getString("controlUrl", "https://beta.tunnel-service.example"),
                getConfig().getString("relayUrl", "wss://beta-relay.tunnel-service.example/relay"),
                getConfig().getString("groupId", ""),
                service,
                getConfig().getString("localHost", "127.0.0.1"),
                port > 0 ? port : 25565,
                getConfig().getString("visibility", getConfig().getString("accessScope", "")),
                getConfig().getInt("quickCodeMinutes", 30));
    }

    private void configureAnnouncements() {
        // The earlier timer is cancelled so that a reload never leaves two running.
        if (announcementTask != null) {
            announcementTask.cancel();
            announcementTask = null;
        }
        if (!AnnouncementSchedule.isStandaloneServer()) return;
        // enabled is passed into shouldShowBranding on each tick; it does not decide whether the
        // timer is scheduled.
        boolean enabled = getConfig().getBoolean("chatAnnouncement.enabled", false);
        int interval = getConfig().getInt("chatAnnouncement.intervalMinutes", 30);
        AnnouncementSchedule announcement = new AnnouncementSchedule(true, interval, System.nanoTime());
        // Fires every 1200 ticks, about once a minute at 20 ticks per second, first after one
        // minute; the interval setting is applied through AnnouncementSchedule.
        announcementTask = getServer().getScheduler().runTaskTimer(this, () -> {
            RelayClient active = bridge;
            if (shuttingDown || !branding.shouldShowBranding(enabled, System.nanoTime())
                    || !announcement.shouldAnnounce(System.nanoTime(), active != null && active.isConnected())) return;
            // On a multiPaper build only players hosted on this node get the message; otherwise it
            // is broadcast to all.
            if (multiPaper) {
                for (Player player : getServer().getOnlinePlayers()) {
                    if (localPlayer(player)) player.sendMessage("This server is connected through VeldaVel. To remove this message, please support us by upgrading your plan here: https://tunnel-service.example/pricing/");
                }
            } else {
                getServer().broadcastMessage("This server is connected through VeldaVel. To remove this message, please support us by upgrading your plan here: https://tunnel-service.example/pricing/");
            }
        }, 20L * 60, 20L * 60);
    }

    /**
     * Closes the current bridge, resets the backoff and queues an immediate connect on the
     * executor.
     */
    private void reconnect() {
        RelayClient active = bridge;
        if (active != null) active.close();
        reconnectDelaySeconds = 5;
        scheduleConnect(0);
    }

    private void scheduleConnect(long delaySeconds) {
        // On a multiPaper build only the node with multiPaperEntryNode true connects; returning
        // here also stops any retry chain.
        if (multiPaper && !getConfig().getBoolean("multiPaperEntryNode", false)) {
            getLogger().info("EasyServe MultiPaper: choose one entry node and set multiPaperEntryNode: true there to start its tunnel.");
            return;
        }
        executor.schedule(this::connectOnce, delaySeconds, TimeUnit.SECONDS);
    }

    private void connectOnce() {
        if (shuttingDown) return;
        // One settings snapshot is used for the whole attempt, even if a reload replaces the field
        // meanwhile.
        TunnelSettings s = settings;
        if (s == null || !s.isConfigured()) return;
        // A new connect ends the earlier relay's health checks, so one watch loop runs at a time.
        if (watchTask != null) watchTask.cancel(false);
        try {
            // A blocking request on the executor thread; its result is published for the status,
            // address and code commands.
            Bootstrap b = apiClient.requestBootstrap(s);
            bootstrap = b;
            RelayClient nextBridge = new RelayClient(getLogger(), s, b);
            // The new bridge is published before the old one is closed, so readers see one or the
            // other, never a gap of null.
            RelayClient previous = bridge;
            bridge = nextBridge;
            if (previous != null) previous.close();
            nextBridge.connect();
            // The first health check comes 15 seconds after connecting; healthy checks then repeat
            // every 30 seconds.
            watchTask = executor.schedule(this::watchConnection, 15, TimeUnit.SECONDS);
            getLogger().info("VeldaVel preparing " + b.serviceName + " as service " + b.serviceId);
        } catch (Exception exception) {
            getLogger().warning("VeldaVel bootstrap failed: " + exception.getMessage());
            // Any exception from bootstrap, construction or connect leads to a delayed retry.
            scheduleReconnectWithBackoff();
        }
    }

    private void watchConnection() {
        if (shuttingDown) return;
        RelayClient active = bridge;
        // A live connection resets the backoff and books the next check.
        if (active != null && active.isConnected()) {
            reconnectDelaySeconds = 5;
            watchTask = executor.schedule(this::watchConnection, 30, TimeUnit.SECONDS);
            return;
        }
        // A dead or missing relay is closed and retried after the current backoff delay.
        if (active != null) active.close();
        scheduleReconnectWithBackoff();
    }

    private void scheduleReconnectWithBackoff() {
        // The current delay is used now and the doubled one is stored; with 80 stored, this retry
        // waits 80 and the next waits 120.
        long delay = reconnectDelaySeconds;
        reconnectDelaySeconds = Math.min(120, reconnectDelaySeconds * 2);
        getLogger().info("VeldaVel will retry in " + delay + " seconds.");
        scheduleConnect(delay);
    }

    private void createQuickCode(CommandSender sender) {
        Bootstrap b = bootstrap;
        TunnelSettings s = settings;
        RelayClient active = bridge;
        // A code needs a bootstrap, settings and a live relay; these are read once so the checks
        // and the request see the same objects.
        if (b == null || s == null || active == null || !active.isConnected()) {
            sender.sendMessage("VeldaVel is not connected yet.");
            return;
        }
        // The request runs on the executor, queued behind any connect or health check, and replies
        // to the sender from that thread.
        executor.submit(() -> {
            try {
                sender.sendMessage("VeldaVel quick-connect code: " + apiClient.createQuickCode(s, b));
            } catch (Exception exception) {
                sender.sendMessage("Could not create VeldaVel code: " + exception.getMessage());
                Logger.getLogger(VeldaVelPlugin.class.getName()).warning(exception.getMessage());
            }
        });
    }
}
