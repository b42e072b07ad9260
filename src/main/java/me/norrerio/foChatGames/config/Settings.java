/*
 * Holds the plugin-wide options as public mutable fields. Their initial values match the defaults
 * ConfigManager uses when a key is absent. nextDelaySeconds turns the start-time text into a
 * random delay in seconds.
 */
package me.norrerio.foChatGames.config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventPriority;

public final class Settings {
    public boolean enabled = true;
    public boolean autoStart = true;
    public String startTimeSeconds = "180-300";
    public int gameDurationSeconds = 45;
    public int minimumPlayers = 1;
    public boolean caseSensitive = false;
    public boolean notifyWrongCapitalization = true;
    public boolean cancelWinningChat = true;
    public EventPriority chatListenerPriority = EventPriority.NORMAL;
    public boolean debug = false;
    public boolean fileLogging = false;
    public boolean nativeDialogsEnabled = true;
    public boolean nativeDialogsWarnOnFallback = true;
    public String rewardChanceMode = "independent";
    public boolean chatBroadcasts = true;
    public boolean titleBroadcasts = true;
    public boolean subtitleBroadcasts = true;
    public boolean actionbarBroadcasts = true;
    public boolean soundBroadcasts = true;
    public final List<String> worldBlacklist = new ArrayList<>();

    /**
     * Accepts "N" or "MIN-MAX". "180-300" gives a whole number from 180 to 300 inclusive, "60"
     * gives 60, and null gives 180. A bad or non-positive min becomes 180 and a bad max becomes
     * min. "300-100" forces max to 300, so the result is always 300. "-5" splits into "" and "5",
     * so min is 180, max is raised to 180, and the result is 180.
     */
    public int nextDelaySeconds() {
        String raw = startTimeSeconds == null ? "180" : startTimeSeconds.trim();
        if (!raw.contains("-")) {
            return positive(parseInt(raw, 180), 180);
        }
        String[] split = raw.split("-", 2);
        int min = positive(parseInt(split[0], 180), 180);
        int max = positive(parseInt(split[1], min), min);
        if (max < min) max = min;
        // Math.random is in [0,1); scaled by (max - min + 1) and floored, it gives 0 to max - min.
        return min + (int) Math.floor(Math.random() * ((max - min) + 1));
    }

    /**
     * Text that is not a number, or is outside the int range, gives the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static int positive(int value, int fallback) {
        return value <= 0 ? fallback : value;
    }
}
