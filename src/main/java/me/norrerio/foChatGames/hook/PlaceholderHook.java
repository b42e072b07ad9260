/*
 * Exposes game state and per-player statistics as PlaceholderAPI placeholders under the
 * "fochatgames" identifier. A request first checks global keys about the game scheduler. It then
 * loads the player's stats from the database and matches a set of aliases for total wins, best
 * record and the enabled flag. Finally it tries per-game keys for every GameType. Each statistic
 * has a formatted form and a "_raw" form holding the plain number.
 */
package me.norrerio.foChatGames.hook;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.game.GameType;
import me.norrerio.foChatGames.storage.PlayerStats;
import me.norrerio.foChatGames.util.NumberUtil;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class PlaceholderHook extends PlaceholderExpansion {

    private final FoChatGames plugin;

    public PlaceholderHook(FoChatGames plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "fochatgames";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Matching ignores case, because params is lowercased once here.
        String key = params.toLowerCase(Locale.ROOT);

        // These global keys are answered before the player null check, so they work even without a
        // player.
        if (key.equals("next")) return String.valueOf(plugin.games().secondsUntilNext());
        if (key.equals("seconds_until_next")) return String.valueOf(plugin.games().secondsUntilNext());
        if (key.equals("active")) return String.valueOf(plugin.games().active() != null);
        if (key.equals("active_game")) return plugin.games().active() == null ? "" : plugin.games().active().type().key();

        if (player == null) {
            return "";
        }

        // A player with no known name is looked up as "Unknown".
        String name = player.getName() == null ? "Unknown" : player.getName();
        PlayerStats stats = plugin.database().stats(player.getUniqueId(), name);

        if (key.equals("wins") || key.equals("won") || key.equals("chatgames_won") || key.equals("total_wins") || key.equals("total_won")) {
            return NumberUtil.format(stats.totalWins());
        }
        if (key.equals("wins_raw") || key.equals("won_raw") || key.equals("chatgames_won_raw") || key.equals("total_wins_raw") || key.equals("total_won_raw")) {
            return String.valueOf(stats.totalWins());
        }
        if (key.equals("record") || key.equals("best_record") || key.equals("chatgames_record")) {
            // Records are stored in milliseconds and shown in seconds: 12345 ms becomes 12.345
            // before NumberUtil formats it.
            return NumberUtil.formatSeconds(stats.bestRecordMs() / 1000.0D);
        }
        if (key.equals("record_raw") || key.equals("best_record_raw") || key.equals("chatgames_record_raw")) {
            return String.valueOf(stats.bestRecordMs());
        }
        if (key.equals("enabled")) {
            return String.valueOf(plugin.database().enabled(player.getUniqueId(), name));
        }

        // For a game key g, accepts "wins_g", "g_wins", "won_g", "g_won" and "g_chatgame_won", and
        // the same forms ending in "_raw". A game with no entry reads as 0. The first GameType
        // whose pattern matches wins.
        for (GameType type : GameType.values()) {
            String game = type.key();

            if (matches(key, game, "wins") || matches(key, game, "won") || key.equals(game + "_chatgame_won")) {
                return NumberUtil.format(stats.winsByGame().getOrDefault(game, 0L));
            }
            if (matchesRaw(key, game, "wins") || matchesRaw(key, game, "won") || key.equals(game + "_chatgame_won_raw")) {
                return String.valueOf(stats.winsByGame().getOrDefault(game, 0L));
            }
            if (matches(key, game, "record") || key.equals(game + "_chatgame_record")) {
                return NumberUtil.formatSeconds(stats.recordByGame().getOrDefault(game, 0L) / 1000.0D);
            }
            if (matchesRaw(key, game, "record") || key.equals(game + "_chatgame_record_raw")) {
                return String.valueOf(stats.recordByGame().getOrDefault(game, 0L));
            }
        }

        // An unrecognised key gives an empty string.
        return "";
    }

    private boolean matches(String key, String game, String stat) {
        return key.equals(stat + "_" + game) || key.equals(game + "_" + stat);
    }

    private boolean matchesRaw(String key, String game, String stat) {
        return key.equals(stat + "_" + game + "_raw") || key.equals(game + "_" + stat + "_raw");
    }
}
