/*
 * Finds the running game version and hooks player logins on Forge or NeoForge, reaching the
 * loader's classes by reflection and choosing them by the label string. registerListener builds a
 * login listener that reads each player's UUID and whether they have permission level 2. It passes
 * both to UpdateChecker.deliverPendingNotice, with a callback that sends the text to the player as
 * a chat Component. Any reflective failure, whether while hooking or for a single login, goes to
 * the log consumer instead of propagating, so the server keeps running and notices stay in the
 * log.
 */
package com.veldavel.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Forge and NeoForge glue for EntryPoint, which is one class for both loaders, so the loader's
 * classes are reached by reflection.
 */
final class LoginNotifier {
    private LoginNotifier() {}

    // The running Minecraft version: the "id" of the server's version.json, or "".
    static String readVersion() {
        // getResourceAsStream gives null when the server has no version.json, which maps to ""
        // rather than throwing.
        try (InputStream input = LoginNotifier.class.getResourceAsStream("/version.json")) {
            return input == null ? "" : Json.getString(new String(input.readAllBytes(), StandardCharsets.UTF_8), "id");
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * Hooks the loader's player-login event, so an operator who logs in gets the pending update
     * notice.
     */
    static void registerListener(String label, UpdateChecker updates, Consumer<String> log) {
        // Only the exact string "NeoForge" selects NeoForge package names; every other label, such
        // as "neoforge" or "Forge", uses the Forge names.
        boolean neoForge = "NeoForge".equals(label);
        String root = neoForge ? "net.neoforged.neoforge" : "net.minecraftforge";
        try {
            Class<?> busHolder = Class.forName(root + ".common." + (neoForge ? "NeoForge" : "MinecraftForge"));
            // The $ form is the binary name of the nested PlayerLoggedInEvent class, which
            // Class.forName requires.
            Class<?> eventType = Class.forName(root + ".event.entity.player.PlayerEvent$PlayerLoggedInEvent");
            Field busField = busHolder.getField("EVENT_BUS");
            // EVENT_BUS is static, so the field is read with a null receiver.
            Object bus = busField.get(null);
            Consumer<Object> listener = event -> {
                try {
                    Object player = event.getClass().getMethod("getEntity").invoke(event);
                    // Component is loaded through the player's class loader, so it resolves in the
                    // loader that holds the game classes.
                    Class<?> component = Class.forName("net.minecraft.network.chat.Component", true, player.getClass().getClassLoader());
                    Method literal = component.getMethod("literal", String.class);
                    Method send = player.getClass().getMethod("sendSystemMessage", component);
                    // The UUID string becomes part of the "notified." key in the notice file, and
                    // hasPermissions(2) supplies the permitted flag.
                    updates.deliverPendingNotice(
                            String.valueOf(player.getClass().getMethod("getUUID").invoke(player)),
                            (Boolean) player.getClass().getMethod("hasPermissions", int.class).invoke(player, 2),
                            text -> {
                                try {
                                    // A failed send is swallowed, so deliverPendingNotice still
                                    // records this player as notified.
                                    send.invoke(player, literal.invoke(null, text));
                                } catch (ReflectiveOperationException ignored) {
                                }
                            });
                } catch (ReflectiveOperationException exception) {
                    // Errors are caught per event, so one bad login does not throw into the
                    // loader's event bus.
                    log.accept("VeldaVel could not read the logged-in player: " + exception);
                }
            };
            // addListener(EventPriority, receiveCanceled, eventType, listener) is on both loaders' buses.
            for (Method method : busField.getType().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                // The first method named addListener with four parameters and a Class in the third
                // slot is used; the other overloads are skipped.
                if (method.getName().equals("addListener") && types.length == 4 && types[2] == Class.class) {
                    // The priority enum type comes from the method's own first parameter, and
                    // false keeps cancelled login events out.
                    method.invoke(bus, enumConstant(types[0], "NORMAL"), false, eventType, listener);
                    return;
                }
            }
            // Reached only when no addListener overload has that shape.
            log.accept("VeldaVel found no " + label + " event bus listener method; update notices show in the log only.");
        } catch (ReflectiveOperationException | LinkageError exception) {
            // LinkageError is caught as well, because loading a loader class that is present but
            // cannot link throws an Error, not an exception.
            log.accept("VeldaVel could not hook " + label + " logins (" + exception + "); update notices show in the log only.");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        // The raw Class lets an enum type that is known only at runtime go to Enum.valueOf, which
        // has a generic bound.
        return Enum.valueOf((Class) type, name);
    }
}
