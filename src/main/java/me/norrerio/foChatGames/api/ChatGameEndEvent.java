/*
 * Bukkit event that carries the GameSession that has ended and cannot be cancelled. Bukkit finds
 * the shared handler list through the static getHandlerList, and getHandlers returns that same
 * list.
 */
package me.norrerio.foChatGames.api;

import me.norrerio.foChatGames.game.GameSession;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ChatGameEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final GameSession session;

    public ChatGameEndEvent(GameSession session) {
        this.session = session;
    }

    public GameSession session() {
        return session;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
