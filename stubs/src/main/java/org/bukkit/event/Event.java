// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
