// Stand-in for Minecraft Forge (not served by any registry): only the members this project calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
