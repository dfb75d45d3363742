/*
 * Runs the relay tunnel outside a plugin host: start reads a flat key: value config (copying the
 * bundled default first), starts update checks and branding polls, and schedules the first
 * connect. Connects, health checks, retries and branding polls all run on connectExecutor's single
 * thread. connectOnce bootstraps and opens a RelayClient, watchConnection checks it 15 s later and
 * then every 30 s, and any failure retries with a doubling delay. Callers on other threads use
 * reconnect, isAnnouncementDue and statusLine, which read the volatile fields.
 */
package com.veldavel.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

final class EntryPoint {
    private static final Logger logger = Logger.getLogger("VeldaVel");

    private final String label;
    private final Path configPath;
    private final String defaultServiceName;
    private final String threadName;
    /**
     * Because connect, watch and branding tasks share this one thread, they never overlap, and a
     * slow branding request delays a pending connect.
     */
    private final ScheduledExecutorService connectExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ApiClient apiClient = new ApiClient();
    private volatile boolean started;
    private volatile TunnelSettings settings;
    private volatile Bootstrap bootstrap;
    private volatile RelayClient bridge;
    // The next health check of the current relay. Only the connect thread touches it.
    private ScheduledFuture<?> watchTask;
    /**
     * Next retry delay in seconds; reset to 5 after a successful connect or a manual reconnect.
     */
    private volatile long reconnectDelaySeconds = 5L;
    private final BrandingState branding = new BrandingState();
    private volatile AnnouncementSchedule announcement;
    private volatile boolean announcementsEnabled;

    EntryPoint(String label, Path configPath, String defaultServiceName, String threadName) {
        this.label = label;
        this.configPath = configPath;
        this.defaultServiceName = defaultServiceName;
        this.threadName = threadName;
    }

    /**
     * started is set before any work, so a startup that fails is not retried by a later call.
     */
    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            log(label + " entrypoint starting.");
            ensureConfigFile();
            settings = loadSettings();
            Map<String, String> config = readConfig(configPath);
            UpdateChecker updates = new UpdateChecker(configPath.resolveSibling("update-notices.properties"));
            String gameVersion = LoginNotifier.readVersion();
            // A detected game version wins; updateGameVersion from the config is only a fallback
            // when detection returns blank.
            String updateGameVersion = gameVersion.isBlank() ? configValue(config, "updateGameVersion", "") : gameVersion;
            if (updateGameVersion.isBlank()) {
                logger.info("EasyServe cannot identify the game version. Set updateGameVersion in config to enable compatible update notices.");
            }
            String updateChannel = configValue(config, "updateChannel", "stable");
            LoginNotifier.registerListener(label, updates, logger::info);
            // Runs once immediately, then 6 hours after each run ends; settings is read at each
            // run, but the version and channel are fixed here.
            updateExecutor.scheduleWithFixedDelay(() -> updates.checkForUpdates(
                    settings.baseUrl, label.toLowerCase(Locale.ROOT), updateGameVersion, updateChannel, logger::info
            ), 0L, 6L, TimeUnit.HOURS);
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, threadName));
            announcementsEnabled = Boolean.parseBoolean(configValue(config, "chatAnnouncementEnabled", "false"));
            // The schedule is always enabled; chatAnnouncementEnabled instead goes to the branding
            // check in isAnnouncementDue. Its timer starts now, so the first notice comes a full
            // interval after startup.
            announcement = new AnnouncementSchedule(
                    true,
                    parseIntOr(configValue(config, "chatAnnouncementIntervalMinutes", "30"), 30),
                    System.nanoTime()
            );
            // An unconfigured startup still leaves update checks, the login listener and the
            // shutdown hook in place, but starts no connect or branding poll.
            if (!settings.isConfigured()) {
                log("Not configured. Add apiKey to " + configPath + ".");
                logger.warning("VeldaVel is not configured. Add apiKey to " + configPath + ".");
                return;
            }
            scheduleConnect(0L);
            // Failures are ignored and keep the last mode; once no update has succeeded for 10
            // minutes, BrandingState shows branding again.
            connectExecutor.scheduleWithFixedDelay(() -> {
                try {
                    branding.updateBrandingMode(apiClient.fetchBranding(settings), System.nanoTime());
                } catch (Exception ignored) {
                }
            }, 0L, 300L, TimeUnit.SECONDS);
        } catch (Exception exception) {
            log(label + " startup failed: " + exception.getMessage());
            logger.warning("VeldaVel " + label + " startup failed: " + exception.getMessage());
        }
    }

    /**
     * Closes the current relay on the caller's thread, then queues a fresh connect with the
     * backoff reset.
     */
    void reconnect() {
        RelayClient previous = bridge;
        if (previous != null) {
            previous.close();
        }
        reconnectDelaySeconds = 5L;
        scheduleConnect(0L);
    }

    boolean isAnnouncementDue() {
        RelayClient active = bridge;
        AnnouncementSchedule schedule = announcement;
        // Short-circuits: the schedule's timer is consulted, and reset, only when branding may be
        // shown.
        return schedule != null && branding.shouldShowBranding(announcementsEnabled, System.nanoTime())
                && schedule.shouldAnnounce(System.nanoTime(), active != null && active.isReady());
    }

    String statusLine() {
        RelayClient relay = bridge;
        Bootstrap active = bootstrap;
        String status = relay != null && relay.isConnected() ? "connected" : "disconnected";
        if (active == null) {
            return "VeldaVel: " + status;
        }
        // The advertised port is always 25565 whatever localPort is, giving e.g. "connected
        // service=<id> <host>:25565" after the prefix.
        String address = active.publicHostname.isBlank() ? "" : " " + active.publicHostname + ":25565";
        return String.format(Locale.ROOT, "VeldaVel: %s service=%s%s", status, active.serviceId, address);
    }

    // Copies the bundled default config on first start.
    private void ensureConfigFile() throws IOException {
        if (Files.exists(configPath)) {
            return;
        }
        // Creates the parent folder first, since Files.copy needs it to exist.
        Files.createDirectories(configPath.getParent());
        try (InputStream input = EntryPoint.class.getResourceAsStream("/config.yml")) {
            if (input == null) {
                throw new IOException("Bundled config.yml was not found");
            }
            Files.copy(input, configPath);
        }
    }

    private TunnelSettings loadSettings() throws IOException {
        Map<String, String> config = readConfig(configPath);
        String serviceName = configValue(config, "serviceName", defaultServiceName);
        int localPort = parseIntOr(configValue(config, "localPort", "25565"), 25565);
        // A non-numeric or non-positive localPort falls back to 25565, a blank serviceName to the
        // default, and visibility, if present, overrides the accessScope key.
        return new TunnelSettings(
                configValue(config, "apiKey", ""),
                configValue(config, "controlUrl", "https://service.example"),
                configValue(config, "relayUrl", "wss://relay.service.example/relay"),
                configValue(config, "groupId", ""),
                serviceName.isBlank() ? defaultServiceName : serviceName,
                configValue(config, "localHost", "127.0.0.1"),
                localPort > 0 ? localPort : 25565,
                configValue(config, "visibility", configValue(config, "accessScope", "")),
                parseIntOr(configValue(config, "quickCodeMinutes", "30"), 30)
        );
    }

    // Reads flat "key: value" lines; comments and lines without a key are skipped.
    private static Map<String, String> readConfig(Path path) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        // Indentation is trimmed away, so nested keys are flattened to their last segment, and a
        // repeated key keeps its last value.
        for (String line : Files.readAllLines(path)) {
            String trimmed = line.trim();
            if (trimmed.isBlank() || trimmed.startsWith("#")) {
                continue;
            }
            int separator = trimmed.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            // Strips a byte-order mark, which can prefix the first key of a file saved with one.
            String key = trimmed.substring(0, separator).replace("\ufeff", "").trim();
            String value = unquote(trimmed.substring(separator + 1).trim());
            values.put(key, value);
        }
        return values;
    }

    private static String unquote(String value) {
        // Only a matching pair of quotes is removed, so 'abc' becomes abc, while a lone quote or
        // 'abc" stays unchanged.
        if (value.length() >= 2) {
            if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    private static String configValue(Map<String, String> config, String key, String fallback) {
        String value = config.get(key);
        return value == null ? fallback : value;
    }

    private static int parseIntOr(String value, int fallback) {
        try {
            // Surrounding spaces are tolerated; anything else non-numeric, including an
            // out-of-range number, yields the fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private void scheduleConnect(long delaySeconds) {
        connectExecutor.schedule(this::connectOnce, delaySeconds, TimeUnit.SECONDS);
    }

    private void connectOnce() {
        TunnelSettings active = settings;
        if (active == null || !active.isConfigured()) {
            return;
        }
        // A new connect ends the earlier relay's health checks, so one watch loop runs at a time.
        if (watchTask != null) watchTask.cancel(false);
        try {
            Bootstrap nextBootstrap = apiClient.requestBootstrap(active);
            // The new bootstrap is published before the relay, and the new relay is stored before
            // the old one is closed, so readers never see an empty bridge during the swap.
            bootstrap = nextBootstrap;
            RelayClient nextBridge = new RelayClient(logger, active, nextBootstrap);
            RelayClient previous = bridge;
            bridge = nextBridge;
            if (previous != null) {
                previous.close();
            }
            nextBridge.connect();
            reconnectDelaySeconds = 5L;
            // The first health check waits 15 s; later ones come every 30 s from watchConnection.
            watchTask = connectExecutor.schedule(this::watchConnection, 15L, TimeUnit.SECONDS);
            log("Hosting " + nextBootstrap.serviceName + " as service " + nextBootstrap.serviceId);
            logger.info("VeldaVel hosting " + nextBootstrap.serviceName + " as service " + nextBootstrap.serviceId);
            if (!nextBootstrap.publicHostname.isBlank()) {
                log("Public address: " + nextBootstrap.publicHostname + ":25565");
                log("GWU address: " + nextBootstrap.publicHostname + ":25565");
                logger.info("VeldaVel public address: " + nextBootstrap.publicHostname + ":25565");
                logger.info("GWU address: " + nextBootstrap.publicHostname + ":25565");
            }
        } catch (Exception exception) {
            log("Bootstrap failed: " + exception.getMessage());
            logger.warning("VeldaVel bootstrap failed: " + exception.getMessage());
            // Any failure in bootstrap, relay creation or connect lands here and retries later.
            scheduleReconnectWithBackoff();
        }
    }

    private void watchConnection() {
        RelayClient active = bridge;
        // On a lost relay the watch chain stops here; only the next successful connectOnce starts
        // a new one.
        if (active == null || !active.isConnected()) {
            scheduleReconnectWithBackoff();
            return;
        }
        watchTask = connectExecutor.schedule(this::watchConnection, 30L, TimeUnit.SECONDS);
    }

    // Doubles the delay for the next attempt, capped at two minutes.
    private void scheduleReconnectWithBackoff() {
        // The current delay is used before doubling, so successive failures wait 5, 10, 20, 40,
        // 80, then 120 s each time after.
        long delay = reconnectDelaySeconds;
        reconnectDelaySeconds = Math.min(120L, reconnectDelaySeconds * 2L);
        logger.info("VeldaVel will retry in " + delay + " seconds.");
        scheduleConnect(delay);
    }

    private void shutdown() {
        RelayClient active = bridge;
        if (active != null) {
            active.close();
        }
        // shutdownNow also interrupts a connect or check that is already running.
        connectExecutor.shutdownNow();
        updateExecutor.shutdownNow();
    }

    private static void log(String message) {
        System.out.println("[VeldaVel] " + message);
    }
}
