/*
 * One win_logs row read by Database.logs, with times in milliseconds.
 */
package me.norrerio.foChatGames.storage;

public record WinLogEntry(String playerName, String game, long timeMs, long createdAt) {
}
