// Stand-in for Minecraft (not served by any registry): only the members this project calls.
package net.minecraft.network.chat;

// A chat text.
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
