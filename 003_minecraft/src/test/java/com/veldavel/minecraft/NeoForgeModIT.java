package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import standin.ModLoader;
import standin.VeldaVelService;

/** The NeoForge mod jar, constructed by the stand-in NeoForge loader in the working directory. */
class NeoForgeModIT {
    @Test
    void tunnelsAndNotifiesOperatorsThroughTheNeoForgeBus() throws Exception {
        Harness.clearModServer();
        Harness harness = new Harness(new VeldaVelService.Release("neoforge", "stable", "99.0.0", "https://downloads.example/neoforge")).captureLog();
        int gamePort = Harness.freePort();
        Path config = Path.of("config", "VeldaVel", "config.yml");
        Files.createDirectories(config.getParent());
        // The file is written before loader.start, which constructs the mod and returns it;
        // localPort aims the service at the free port the loader's game listens on.
        Files.writeString(config, harness.serviceConfig(Harness.KEY) + "localPort: " + gamePort + "\n");
        ModLoader loader = new ModLoader("neoforge", new File("."), gamePort, harness.out::add);
        NeoForgeVeldaVelMod mod = (NeoForgeVeldaVelMod) loader.start();
        harness.await("VeldaVel hosting Minecraft NeoForge Server as service svc_");
        harness.await("VeldaVel service registered");
        assertEquals("through NeoForge", harness.throughTunnel("through NeoForge"));
        loader.handle("status");
        harness.await("[to console] VeldaVel: connected service=svc_");

        harness.await("VeldaVel update available: 99.0.0");
        loader.handle("join Operator op");
        loader.handle("join Guest");
        harness.await("[to Operator] A VeldaVel update is available: 99.0.0.");
        // Guest joined without op, so no line addressed to Guest shows the update notice reached
        // operators only.
        assertEquals(0, harness.count("[to Guest]"));
        loader.stop();
    }
}
