// Stand-in for a Bukkit/Spigot (or MultiPaper) server, a host program that no registry serves: it
// loads the jars in plugins/, runs their commands and events on one main thread, and plays the
// console and the players from lines on standard input. Output lines say who they went to.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class BukkitServer implements Server {
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File folder;
    private final GamePort gamePort;
    private final Consumer<String> out;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[to console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public BukkitServer(File folder, int port, Consumer<String> out) throws IOException {
        this.folder = folder;
        this.out = out;
        this.gamePort = new GamePort(port);
    }

    // Loads each jar in plugins/ with its own class loader, as a server does, then enables it.
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in listing order; the depend and softdepend entries that a real server orders
        // plugins by are not read.
        for (File jar : jars == null ? new File[0] : jars) {
            Map<String, Object> description;
            try (JarFile file = new JarFile(jar)) {
                description = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
            }
            String name = (String) description.get("name");
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, BukkitServer.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new HashMap<>();
            ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, spec) -> {
                PluginCommand command = new PluginCommand(label, (String) spec.get("permission"));
                own.put(label, command);
                commands.put(label, command);
                ((List<String>) spec.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, command));
            });
            ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((node, spec) -> {
                // Only default: true is read; a real server also honours not op, which is ignored
                // here, so such a node is held by ops only.
                if (Boolean.TRUE.equals(spec.get("default"))) {
                    defaultPermissions.add(node);
                }
            });
            plugin.init(this, loader, new File(folder, "plugins/" + name), logger(name), own);
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            onMain(plugin::onEnable);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.accept("[log] " + record.getLevel() + " [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // One console line: a command as the console, or join, chat, cmd, quit for a player.
    public void handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> onMain(() -> {
                StandInPlayer player = new StandInPlayer(words[1], words.length > 2 && words[2].equals("op"));
                players.put(player.name, player);
                out.accept("[server] " + player.name + " joined");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            });
            case "quit" -> onMain(() -> {
                StandInPlayer player = player(words[1]);
                players.remove(player.name);
                player.online = false;
                pluginManager.callEvent(new PlayerQuitEvent(player));
            });
            case "chat" -> {
                StandInPlayer player = player(words[1]);
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words.length > 2 ? words[2] : "", new HashSet<>(players.values()));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    event.getRecipients().forEach(recipient -> recipient.sendMessage("<" + player.name + "> " + event.getMessage()));
                }
            }
            case "cmd" -> onMain(() -> {
                StandInPlayer player = player(words[1]);
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words.length > 2 ? words[2] : "/");
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatch(player, event.getMessage().substring(1));
                }
            });
            default -> onMain(() -> dispatch(console, line));
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void onMain(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException exception) {
            out.accept("[server] " + exception.getCause());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() throws Exception {
        for (JavaPlugin plugin : plugins) {
            onMain(plugin::onDisable);
        }
        gamePort.close();
        mainThread.shutdownNow();
        mainThread.awaitTermination(5L, TimeUnit.SECONDS);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String getBukkitVersion() {
        // A fixed version string, where a real server reports the one it runs.
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public String getMotd() {
        // Fixed here, where a real server returns the motd set in server.properties.
        return "A Minecraft Server";
    }

    @Override
    public int getPort() {
        return gamePort.port();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int broadcastMessage(String message) {
        // A single broadcast line is written and the count is every online player, where a real
        // server sends the text to each recipient and counts those it reached.
        out.accept("[broadcast] " + message);
        return players.size();
    }

    // A player of this server: an op holds every permission, others those plugin.yml gives by default.
    public final class StandInPlayer implements Player {
        private final String name;
        private final boolean op;
        private final UUID id;
        private volatile boolean online = true;

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return op || defaultPermissions.contains(permission);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        // As on MultiPaper, where a player hosted by another node is external.
        public boolean isExternalPlayer() {
            // Always false here, so every player counts as local.
            return false;
        }
    }

    // Usage, in the server folder: java -cp stubs-all.jar standin.BukkitServer [--port 25565]
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 25565;
        BukkitServer server = new BukkitServer(new File("."), port, System.out::println);
        server.start();
        System.out.println("[server] game port " + server.getPort() + "; type stop to end");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank()) {
                try {
                    server.handle(line);
                } catch (RuntimeException exception) {
                    System.out.println("[server] " + exception.getMessage());
                }
            }
        }
        server.stop();
        System.exit(0);
    }
}
