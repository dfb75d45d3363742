/*
 * Hooks VeldaVel into NeoForge: construction starts one EntryPoint, and each public method
 * forwards to it.
 */
package com.veldavel.minecraft;

import java.nio.file.Path;

import net.neoforged.fml.common.Mod;

/**
 * NeoForge server mod for VeldaVel.
 */
@Mod("veldavel")
public final class NeoForgeVeldaVelMod {
    /**
     * The config path is relative, so it resolves against the server's working directory.
     */
    private final EntryPoint host = new EntryPoint(
            "NeoForge",
            Path.of("config", "VeldaVel", "config.yml"),
            "Minecraft NeoForge Server",
            "VeldaVel-NeoForge-Shutdown"
    );

    /**
     * Field initialisers run before this body, so host exists when start is called.
     */
    public NeoForgeVeldaVelMod() {
        host.start();
    }

    public void reconnect() {
        host.reconnect();
    }

    public String status() {
        return host.statusLine();
    }

    public boolean isAnnouncementDue() {
        return host.isAnnouncementDue();
    }
}
