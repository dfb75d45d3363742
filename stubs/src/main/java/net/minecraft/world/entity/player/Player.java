// Stand-in for Minecraft (not served by any registry): only the members this project calls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

// A logged-in player; an operator holds every permission level. Its chat goes to the given output.
public class Player {
    private final String name;
    private final boolean operator;
    private final Consumer<String> out;

    public Player(String name, boolean operator, Consumer<String> out) {
        this.name = name;
        this.operator = operator;
        this.out = out;
    }

    public UUID getUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPermissions(int level) {
        return operator || level <= 0;
    }

    public void sendSystemMessage(Component message) {
        out.accept("[to " + name + "] " + message.getString());
    }
}
