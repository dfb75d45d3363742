package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import standin.BukkitServer;
import standin.VeldaVelService;

/** What the job tests share: the stand-in service, the packaged part, and waiting on output. */
public final class Harness {
    public static final String KEY = "gwh_" + "k".repeat(43);
    public final List<String> out = new CopyOnWriteArrayList<>();
    public final int publicPort = freePort();
    public final VeldaVelService service;

    public Harness(VeldaVelService.Release... releases) throws Exception {
        service = new VeldaVelService(0, 0, publicPort, Set.of(KEY), List.of(releases));
        service.start();
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // The config lines that point a part at the stand-in service.
    public String serviceConfig(String apiKey) {
        return "apiKey: " + apiKey + "\ncontrolUrl: " + service.apiUrl() + "\nrelayUrl: " + service.relayUrl() + "\n";
    }

    // The part's packaged jar (built before the job tests run), copied to where its host loads it.
    public static void install(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path jar = Path.of(System.getProperty("part.jar"));
        Files.copy(jar, folder.resolve(jar.getFileName()));
    }

    // The stand-in Bukkit server in folder, with the part's jar in plugins/ and config.yml if given.
    public BukkitServer startBukkit(Path folder, String config) throws Exception {
        if (!Files.exists(folder.resolve("plugins"))) {
            install(folder.resolve("plugins"));
        }
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/VeldaVel"));
            Files.writeString(folder.resolve("plugins/VeldaVel/config.yml"), config);
        }
        BukkitServer server = new BukkitServer(folder.toFile(), 0, out::add);
        server.start();
        return server;
    }

    // A mod's server folder is the working directory, as its config path is relative: start it empty.
    public static void clearModServer() throws IOException {
        for (String folder : List.of("config", "mods")) {
            if (Files.exists(Path.of(folder))) {
                try (Stream<Path> paths = Files.walk(Path.of(folder))) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
        }
        install(Path.of("mods"));
    }

    // Also gathers what the parts log through java.util.logging outside the Bukkit stand-in.
    public Harness captureLog() {
        Logger.getLogger("VeldaVel").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.add("[log] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return this;
    }

    public void await(String text) {
        await(() -> out.stream().anyMatch(line -> line.contains(text)), text);
    }

    public void await(BooleanSupplier condition, String what) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() - deadline > 0) {
                fail("timed out waiting for " + what + " in " + out);
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public long count(String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    // After a reconnect, stops the service: one health check is left, so the drop is retried once.
    public void droppedRelayIsRetriedOnce() throws Exception {
        await(() -> count("VeldaVel service registered") >= 2, "a new registration");
        service.stop();
        await("VeldaVel will retry in 5 seconds.");
        Thread.sleep(2000L);
        assertEquals(1, count("VeldaVel will retry in"));
    }

    // Sends text to the service's public port as a player would and returns what comes back.
    public String throughTunnel(String text) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), publicPort)) {
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            byte[] answer = new byte[text.length()];
            InputStream input = socket.getInputStream();
            for (int read = 0; read < answer.length; ) {
                int more = input.read(answer, read, answer.length - read);
                if (more < 0) {
                    break;
                }
                read += more;
            }
            return new String(answer, StandardCharsets.UTF_8).trim();
        }
    }
}
