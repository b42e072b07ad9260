// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/** The handlers registered for one event class, kept in priority order. */
public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public record Registration(Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(Registration registration) {
        registrations.add(registration);
        // A stable sort, so handlers of one priority keep their registration order.
        List<Registration> sorted = registrations.stream().sorted(Comparator.comparing(Registration::priority)).toList();
        registrations.clear();
        registrations.addAll(sorted);
    }

    public List<Registration> getRegisteredListeners() {
        return registrations;
    }

    public static void unregisterAll(Listener listener) {
        ALL.forEach(list -> list.registrations.removeIf(registration -> registration.listener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.registrations.removeIf(registration -> registration.plugin() == plugin));
    }
}
