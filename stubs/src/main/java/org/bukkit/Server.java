// Stand-in for the Bukkit/Spigot server API (not served by any registry): only the members this project calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    String getBukkitVersion();

    BukkitScheduler getScheduler();

    String getMotd();

    int getPort();

    Collection<? extends Player> getOnlinePlayers();

    int broadcastMessage(String message);
}
