package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.BukkitServer;

/** The EasyServe plugin jar, started by the stand-in Bukkit server. */
class EasyServeIT {
    @TempDir
    Path folder;

    /**
     * Reads the config the plugin keeps in its data folder under the temporary server folder, so a
     * test can check whether a key reached disk.
     */
    private String savedConfig() throws Exception {
        return Files.readString(folder.resolve("plugins/VeldaVel/config.yml"));
    }

    @Test
    void permissionsHelpAndHiddenKeys() throws Exception {
        Harness harness = new Harness();
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(""));
        harness.await("EasyServe needs a plugin API key.");
        server.handle("join Admin op");
        server.handle("join Guest");

        // Guest has no op, so reload must be refused with EasyServe's own wording.
        server.handle("cmd Guest /easyserve reload");
        harness.await("[to Guest] EasyServe: you do not have permission to use this command.");
        server.handle("cmd Guest /easyserve help");
        server.handle("cmd Admin /gwu help");
        harness.await("[to Guest] EasyServe: /easyserve status or /easyserve ip shows your connection.");
        harness.await("[to Admin] Admin setup: /easyserve key.");
        // No line to Guest begins with Admin, so the admin setup help went to Admin only.
        assertEquals(0, harness.count("[to Guest] Admin"));
        server.handle("easyserve status now");
        harness.await("[to console] EasyServe: use one action at a time.");
        server.handle("cmd Guest /easyserve ip");
        harness.await("[to Guest] EasyServe: the join address is not ready.");
        server.handle("cmd Admin /easyserve code");
        harness.await("[to Admin] VeldaVel is not connected yet.");

        // A key-like token in chat and in a /msg command is hidden both times, and the zero count
        // below shows it reached no output line.
        server.handle("chat Guest here is mine gwh_abcd1234");
        server.handle("cmd Guest /msg Admin gwh_abcd1234");
        harness.await("[to Guest] EasyServe hid a message that looked like an API key.");
        harness.await("[to Guest] EasyServe hid this command.");
        assertEquals(0, harness.count("gwh_abcd1234"));
        server.stop();
    }

    @Test
    void keyPromptSavesTheKeyAndConnects() throws Exception {
        Harness harness = new Harness();
        BukkitServer server = harness.startBukkit(folder, harness.serviceConfig(""));
        // From the console, key only points to editing the config file.
        server.handle("easyserve key");
        harness.await("[to console] EasyServe: add apiKey privately in plugins/VeldaVel/config.yml");
        server.handle("join Admin op");
        server.handle("join Guest");

        // cancel in chat, the cancel subcommand and quitting each end the prompt.
        server.handle("cmd Admin /easyserve key");
        server.handle("chat Admin cancel");
        harness.await("[to Admin] EasyServe: API key setup cancelled.");
        server.handle("cmd Admin /easyserve setup");
        server.handle("cmd Admin /easyserve cancel");
        server.handle("cmd Admin /easyserve apikey");
        server.handle("quit Admin");
        server.handle("join Admin op");
        // Quitting ended the prompt, so this key typed in chat is only hidden and never saved.
        server.handle("chat Admin " + Harness.KEY);
        harness.await("[to Admin] EasyServe hid a message that looked like an API key.");
        assertFalse(savedConfig().contains(Harness.KEY));

        server.handle("cmd Admin /easyserve key");
        harness.await("[to Admin] EasyServe: for the next 60 seconds your next chat message will be hidden.");
        server.handle("chat Admin not a key");
        harness.await("[to Admin] EasyServe: that is not a plugin API key.");
        server.handle("chat Admin " + Harness.KEY);
        harness.await("[to Admin] EasyServe: API key saved. Connecting now");
        // The saved key appears in the config file yet in no output line.
        assertTrue(savedConfig().contains(Harness.KEY));
        assertEquals(0, harness.count(Harness.KEY));
        harness.await("VeldaVel service registered");

        server.handle("cmd Guest /easyserve ip");
        // Once registered, /easyserve ip gives the join address and bare /easyserve reports the
        // status.
        harness.await("[to Guest] GWU address: 127.0.0.1:25565");
        server.handle("cmd Guest /easyserve");
        harness.await("[to Guest] VeldaVel: connected");
        server.handle("cmd Admin /easyserve code");
        harness.await("[to Admin] VeldaVel quick-connect code: ");
        assertEquals("through EasyServe", harness.throughTunnel("through EasyServe"));
        server.handle("cmd Admin /easyserve reconnect");
        harness.droppedRelayIsRetriedOnce();
        server.stop();
    }
}
