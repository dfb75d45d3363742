/*
 * Runs the Forge mod jar under a ModLoader whose server folder is the working directory. Each test
 * first clears config and mods and reinstalls the jar there. Output from the loader and from the
 * VeldaVel java.util.logging logger is gathered in harness.out for waiting and counting.
 */
package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ModLoader;
import standin.VeldaVelService;

/** The Forge mod jar, constructed by the stand-in Forge loader in the working directory. */
class ForgeModIT {
    /**
     * The path is relative, so it resolves against the working directory that clearModServer
     * resets.
     */
    private static final Path CONFIG = Path.of("config", "VeldaVel", "config.yml");

    @BeforeEach
    void emptyServer() throws Exception {
        Harness.clearModServer();
    }

    @Test
    void constructionWritesConfigAndWaitsForAKey() throws Exception {
        Harness harness = new Harness().captureLog();
        ModLoader loader = new ModLoader("forge", new File("."), 0, harness.out::add);
        loader.start();
        assertTrue(Files.readString(CONFIG).contains("apiKey: \"\""));
        harness.await("VeldaVel is not configured. Add apiKey to config/VeldaVel/config.yml.");
        loader.handle("status");
        harness.await("[to console] VeldaVel: disconnected");
        loader.stop();
    }

    @Test
    void tunnelsAndNotifiesOperatorsOfUpdates() throws Exception {
        Harness harness = new Harness(new VeldaVelService.Release("forge", "stable", "99.0.0", "https://downloads.example/forge")).captureLog();
        int gamePort = Harness.freePort();
        // The flat reader takes a byte order mark, quotes, comments and indented keys.
        Files.createDirectories(CONFIG.getParent());
        // localPort is indented under "nested:" but is still read as a top-level key, which points
        // the mod at gamePort.
        Files.writeString(CONFIG, "\ufeffapiKey: \"" + Harness.KEY + "\"\n# comment\ncontrolUrl: '" + harness.service.apiUrl()
                + "'\nrelayUrl: " + harness.service.relayUrl() + "\nserviceName: \"Forge Survival\"\nnested:\n  localPort: " + gamePort + "\n");
        ModLoader loader = new ModLoader("forge", new File("."), gamePort, harness.out::add);
        ForgeVeldaVelMod mod = (ForgeVeldaVelMod) loader.start();
        harness.await("VeldaVel hosting Forge Survival as service svc_");
        harness.await("VeldaVel service registered");
        assertEquals("through Forge", harness.throughTunnel("through Forge"));
        assertTrue(mod.status().matches("VeldaVel: connected service=svc_\\S+ 127\\.0\\.0\\.1:25565"), mod.status());
        // Right after connecting, no announcement is due yet.
        assertFalse(mod.isAnnouncementDue());

        mod.reconnect();
        harness.await(() -> harness.count("VeldaVel service registered") >= 2, "a new registration");
        assertEquals("after reconnect", harness.throughTunnel("after reconnect"));

        harness.await("VeldaVel update available: 99.0.0");
        // Operator joins twice without quitting in between and still gets exactly one notice, and
        // Guest gets no message at all.
        loader.handle("join Operator op");
        loader.handle("join Guest");
        loader.handle("join Operator op");
        assertEquals(1, harness.count("[to Operator] A VeldaVel update is available: 99.0.0. Download: https://downloads.example/forge"));
        assertEquals(0, harness.count("[to Guest]"));
        // Ends with the reconnect leaving a single health check, as the plugin test also checks.
        harness.droppedRelayIsRetriedOnce();
        loader.stop();
    }
}
