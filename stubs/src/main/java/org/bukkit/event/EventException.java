// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.event;

public final class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
