/*
 * Carries the session about to start to listeners and holds a cancel flag they may set. Bukkit
 * finds listeners through the one static handler list, which getHandlers and getHandlerList both
 * return.
 */
package me.norrerio.foChatGames.api;

import me.norrerio.foChatGames.game.GameSession;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable Bukkit event fired before a session becomes active. GameManager postpones a
 * cancelled game to the next automatic slot.
 */
public final class ChatGameStartEvent extends Event implements Cancellable {
    /**
     * Shared by every instance, because Bukkit looks up handlers once per event class and not per
     * event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final GameSession session;
    /**
     * Starts false, so an event nobody touches lets the game start.
     */
    private boolean cancelled;

    public ChatGameStartEvent(GameSession session) {
        this.session = session;
    }

    public GameSession session() {
        return session;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
