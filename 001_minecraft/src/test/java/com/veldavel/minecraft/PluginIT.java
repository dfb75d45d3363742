/*
 * Starts the packaged plugin jar on a BukkitServer in a temporary folder, pointed at a Harness's
 * VeldaVelService. It drives the server by passing console or player lines to server.handle and
 * then waits for lines in harness.out. Each test builds its own Harness, so the services and ports
 * do not overlap between tests.
 */
package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.BukkitServer;
import standin.VeldaVelService;

/** The plugin jar, started by the stand-in Bukkit server as a server starts it. */
class PluginIT {
    @TempDir
    Path folder;

    @Test
    void firstStartWritesConfigAndWaitsForAKey() throws Exception {
        Harness harness = new Harness();
        BukkitServer server = harness.startBukkit(folder, null);
        // The first start writes a config with an empty apiKey, and the plugin then only logs how
        // to configure it.
        assertTrue(Files.readString(folder.resolve("plugins/VeldaVel/config.yml")).contains("apiKey: \"\""));
        harness.await("VeldaVel is not configured. Add apiKey to plugins/VeldaVel/config.yml.");
        // Commands still answer without a key: code reports it is not connected, and a bare gwu
        // shows status.
        server.handle("gwu code");
        server.handle("gwu");
        harness.await("[to console] VeldaVel is not connected yet.");
        harness.await("[to console] VeldaVel: disconnected");
        server.stop();
    }

    @Test
    void tunnelsPlayersAndAnswersCommands() throws Exception {
        Harness harness = new Harness();
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(Harness.KEY) + "serviceName: Survival\n");
        harness.await("VeldaVel service registered");
        harness.await("VeldaVel hosting Survival as service svc_");
        harness.await("GWU address: 127.0.0.1:25565");
        // The same text coming back shows that bytes sent to the service's public port went
        // through the relay to the server and back.
        assertEquals("ping through the relay", harness.throughTunnel("ping through the relay"));

        server.handle("gwu status");
        harness.await("[to console] VeldaVel: connected");
        harness.await("[to console] Service: Survival (svc_");
        server.handle("gwu code");
        harness.await("[to console] VeldaVel quick-connect code: ");
        server.handle("gwu frobnicate");
        harness.await("[to console] Usage: /gwu <status|reload|reconnect|code>");
        // Guest joins without op, so the reconnect command is refused with the permission message.
        server.handle("join Guest");
        server.handle("cmd Guest /gwu reconnect");
        harness.await("[to Guest] I'm sorry, but you do not have permission");

        server.handle("gwu reconnect");
        harness.await("[to console] Reconnecting VeldaVel...");
        // The count must reach two because the first registration line is already in the output.
        harness.await(() -> harness.count("VeldaVel service registered") >= 2, "a new registration");
        assertEquals("after reconnect", harness.throughTunnel("after reconnect"));

        server.stop();
        // After the plugin stops, an empty reply or an IOException both count as the relay being
        // closed, and the check polls until one happens.
        harness.await(() -> {
            try {
                return harness.throughTunnel("after disable").isEmpty();
            } catch (IOException exception) {
                return true;
            }
        }, "the relay to close");
        // server.stop leaves the Harness's service running, so it is stopped here.
        harness.service.stop();
    }

    @Test
    void reconnectLeavesOneHealthCheck() throws Exception {
        Harness harness = new Harness();
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(Harness.KEY));
        harness.await("VeldaVel service registered");
        server.handle("gwu reconnect");
        // A second health check left from before the reconnect would log the retry line twice,
        // which droppedRelayIsRetriedOnce rejects.
        harness.droppedRelayIsRetriedOnce();
        server.stop();
    }

    @Test
    void unknownKeyIsRefusedRetriedWithBackoffAndFixedByReload() throws Exception {
        Harness harness = new Harness();
        // The key has the right shape but the service does not know it, so it gets 401, and the
        // retry delay doubles from 5 to 10 seconds.
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig("gwh_" + "x".repeat(43)));
        harness.await("VeldaVel bootstrap failed: VeldaVel API request failed with status 401");
        harness.await("VeldaVel will retry in 5 seconds.");
        harness.await("VeldaVel will retry in 10 seconds.");

        // Rewriting the config and running reload recovers without a restart and registers under
        // the new name.
        Files.writeString(folder.resolve("plugins/VeldaVel/config.yml"), harness.serviceConfig(Harness.KEY) + "serviceName: Creative\n");
        server.handle("gwu reload");
        harness.await("[to console] VeldaVel config reloaded.");
        harness.await("VeldaVel hosting Creative as service svc_");
        server.stop();
    }

    @Test
    void updateNoticeReachesEachPermittedPlayerOnce() throws Exception {
        Harness harness = new Harness(new VeldaVelService.Release("spigot", "stable", "99.0.0", "https://downloads.example/veldavel"));
        // An empty apiKey still allows the update check, since it needs no key.
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(""));
        harness.await("VeldaVel update available: 99.0.0");
        // Admin joins, quits and joins again as op but gets one notice; Guest, who is not op, gets
        // none.
        server.handle("join Admin op");
        server.handle("join Guest");
        server.handle("quit Admin");
        server.handle("join Admin op");
        assertEquals(1, harness.count("[to Admin] A VeldaVel update is available: 99.0.0. Download: https://downloads.example/veldavel"));
        assertEquals(0, harness.count("[to Guest] A VeldaVel update"));
        server.stop();
    }

    @Test
    void multiPaperNodeTunnelsOnlyWhenEntryNode() throws Exception {
        Harness harness = new Harness();
        // Installing first makes startBukkit skip its own install, and the zip file system adds
        // multipaper-build.txt inside the jar. The try block closes it, which writes the jar
        // before the server loads it.
        Harness.install(folder.resolve("plugins"));
        try (FileSystem jar = FileSystems.newFileSystem(folder.resolve("plugins").toFile().listFiles()[0].toPath(), Map.of());
             OutputStream marker = Files.newOutputStream(jar.getPath("multipaper-build.txt"))) {
            marker.write('\n');
        }
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(Harness.KEY));
        // With the marker but without multiPaperEntryNode set, the plugin only logs the hint and
        // starts no tunnel.
        harness.await("set multiPaperEntryNode: true there to start its tunnel");

        Files.writeString(folder.resolve("plugins/VeldaVel/config.yml"), harness.serviceConfig(Harness.KEY) + "multiPaperEntryNode: true\n");
        server.handle("gwu reload");
        harness.await("VeldaVel service registered");
        server.stop();
    }
}
