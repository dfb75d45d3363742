// Stand-in for Minecraft Forge (not served by any registry): only the members this project calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    // The game's event bus: each posted event goes to the listeners of its type, in priority order.
    public static final IEventBus EVENT_BUS = new IEventBus() {
        private record Listener(EventPriority priority, Class<?> type, Consumer<Object> consumer) {}

        private final List<Listener> listeners = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> listener) {
            listeners.add(new Listener(priority, eventType, (Consumer<Object>) listener));
            listeners.sort(Comparator.comparing(Listener::priority));
        }

        @Override
        public boolean post(Object event) {
            List<Listener> snapshot;
            synchronized (this) {
                snapshot = List.copyOf(listeners);
            }
            snapshot.stream().filter(listener -> listener.type().isInstance(event)).forEach(listener -> listener.consumer().accept(event));
            return false;
        }
    };

    private MinecraftForge() {}
}
