/*
 * Mutable holder that Database.stats fills: a display name, summed wins, the best positive time in
 * milliseconds (0 means no record) and per-game maps keyed by game key string. The map getters
 * return the live maps, so the caller fills them in place.
 */
package me.norrerio.foChatGames.storage;

import java.util.HashMap;
import java.util.Map;

public final class PlayerStats {
    private final String playerName;
    private long totalWins;
    private long bestRecordMs;
    private final Map<String, Long> winsByGame = new HashMap<>();
    private final Map<String, Long> recordByGame = new HashMap<>();

    public PlayerStats(String playerName) {
        this.playerName = playerName;
        this.bestRecordMs = 0;
    }

    public String playerName() {
        return playerName;
    }

    public long totalWins() {
        return totalWins;
    }

    public void totalWins(long totalWins) {
        this.totalWins = totalWins;
    }

    public long bestRecordMs() {
        return bestRecordMs;
    }

    public void bestRecordMs(long bestRecordMs) {
        this.bestRecordMs = bestRecordMs;
    }

    public Map<String, Long> winsByGame() {
        return winsByGame;
    }

    public Map<String, Long> recordByGame() {
        return recordByGame;
    }
}
