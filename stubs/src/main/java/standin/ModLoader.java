// Stand-in for the Forge and NeoForge mod loaders, host programs that no registry serves: it loads
// the jar in mods/, constructs the class whose @Mod id is the mods.toml's, posts player logins on
// the game's event bus, and plays the console from lines on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private final ScheduledExecutorService announcements = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Announcement check");
        thread.setDaemon(true);
        return thread;
    });
    private final boolean neoForge;
    private final File folder;
    private final GamePort gamePort;
    private final Consumer<String> out;
    private Object mod;

    public ModLoader(String loader, File folder, int port, Consumer<String> out) throws IOException {
        this.neoForge = loader.equalsIgnoreCase("neoforge");
        this.folder = folder;
        this.out = out;
        this.gamePort = new GamePort(port);
    }

    // Constructs the mod, as the loader does, and asks it once a minute whether an announcement is due.
    public Object start() throws Exception {
        Class<? extends Annotation> modType = neoForge ? net.neoforged.fml.common.Mod.class : net.minecraftforge.fml.common.Mod.class;
        File[] jars = new File(folder, "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                JarEntry toml = file.getJarEntry(neoForge ? "META-INF/neoforge.mods.toml" : "META-INF/mods.toml");
                if (toml == null) {
                    continue;
                }
                Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(file.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8));
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ModLoader.class.getClassLoader());
                for (JarEntry entry : Collections.list(file.entries())) {
                    String name = entry.getName();
                    // Only the first modId in the toml counts here, while a real mods.toml may
                    // list several mods and the loader loads each of them.
                    if (!modId.find(0) || !name.endsWith(".class") || name.contains("module-info")) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    Annotation annotation = type.getAnnotation(modType);
                    if (annotation != null && modId.group(1).equals(modType.getMethod("value").invoke(annotation))) {
                        // Only a no-argument constructor is tried here, while NeoForge can also
                        // hand a mod's constructor parameters such as its mod event bus and mod
                        // container.
                        mod = type.getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
        if (mod == null) {
            throw new IllegalStateException("no mod in " + new File(folder, "mods"));
        }
        announcements.scheduleWithFixedDelay(() -> {
            if (Boolean.TRUE.equals(call("isAnnouncementDue"))) {
                out.accept("[server] the mod reports a chat announcement is due");
            }
        }, 1L, 1L, TimeUnit.MINUTES);
        return mod;
    }

    private Object call(String method) {
        try {
            return mod.getClass().getMethod(method).invoke(mod);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // One console line: status, reconnect, or join NAME [op].
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "status" -> out.accept("[to console] " + call("status"));
            case "reconnect" -> call("reconnect");
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"), out);
                out.accept("[server] " + words[1] + " joined");
                if (neoForge) {
                    NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
                } else {
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
                }
            }
            default -> out.accept("[to console] Unknown command. Try status, reconnect or join NAME [op].");
        }
    }

    public void stop() throws IOException {
        announcements.shutdownNow();
        gamePort.close();
    }

    // Usage, in the server folder: java -cp stubs-all.jar standin.ModLoader forge|neoforge [--port 25565]
    public static void main(String[] args) throws Exception {
        int port = args.length > 2 && args[1].equals("--port") ? Integer.parseInt(args[2]) : 25565;
        ModLoader loader = new ModLoader(args.length > 0 ? args[0] : "forge", new File("."), port, System.out::println);
        loader.start();
        System.out.println("[server] game port " + loader.gamePort.port() + "; type stop to end");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            if (!line.isBlank()) {
                loader.handle(line);
            }
        }
        loader.stop();
        System.exit(0);
    }
}
