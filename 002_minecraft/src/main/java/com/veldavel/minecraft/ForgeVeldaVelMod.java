/*
 * Registers a Forge mod that builds one EntryPoint host, starts it during construction, and
 * forwards reconnect, status and announcement queries to it.
 */
package com.veldavel.minecraft;

import java.nio.file.Path;

import net.minecraftforge.fml.common.Mod;

@Mod("veldavel")
public final class ForgeVeldaVelMod {
    /**
     * The config path is relative, so it resolves against the process working directory.
     */
    private final EntryPoint host = new EntryPoint("Forge", Path.of("config", "VeldaVel", "config.yml"), "Minecraft Forge Server", "VeldaVel-Forge-Shutdown");

    public ForgeVeldaVelMod() {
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
