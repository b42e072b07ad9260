/*
 * Checks the PlaceholderAPI values the plug-in exposes before and after a math win, and that the
 * plug-in still enables, with a notice, when PlaceholderAPI is absent.
 */
package me.norrerio.foChatGames;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlaceholderTest extends HostTestBase {
    @Test
    void placeholdersShowGameStateAndWinnerStats() throws InterruptedException {
        start();
        Player steve = join("Steve", false);
        // The countdown to the next automatic game, in seconds under the default schedule, is
        // expected between 179 and 300.
        int next = Integer.parseInt(PlaceholderAPI.setPlaceholders(steve, "%fochatgames_next%"));
        assertTrue(next >= 179 && next <= 300, "next " + next);
        lines("cmd fochatgames start math");
        assertEquals("true math", PlaceholderAPI.setPlaceholders(steve, "%fochatgames_active% %fochatgames_active_game%"));
        lines("chat Steve " + plugin.games().active().answer());
        // After the win no game is active, so the game name is empty and leaves two spaces; each
        // math and total win count is 1 and trivia is 0.
        assertEquals("false  1 1 1 1 1 0", PlaceholderAPI.setPlaceholders(steve, "%fochatgames_active% %fochatgames_active_game% "
                + "%fochatgames_wins% %fochatgames_total_wins_raw% %fochatgames_math_wins% %fochatgames_won_math_raw% "
                + "%fochatgames_math_chatgame_won% %fochatgames_trivia_wins%"));
        long record = plugin.database().stats(steve.getUniqueId(), "Steve").bestRecordMs();
        // Records show milliseconds as seconds with two decimals, Locale.ROOT keeping a point as
        // separator; a game never won shows 0.00s.
        String seconds = String.format(Locale.ROOT, "%.2fs", record / 1000.0);
        assertEquals(seconds + " " + record + " " + seconds + " " + record + " 0.00s",
                PlaceholderAPI.setPlaceholders(steve, "%fochatgames_record% %fochatgames_record_raw% "
                        + "%fochatgames_record_math% %fochatgames_math_record_raw% %fochatgames_unscramble_record%"));
    }

    @Test
    void placeholdersOffWithoutPlaceholderApi() throws InterruptedException {
        // false asks the host to start without PlaceholderAPI.
        start(false, config -> {
        });
        assertTrue(server.output().contains("[log] INFO [FoChatGames] PlaceholderAPI not found. Placeholders disabled."));
        assertFalse(server.output().contains("[log] INFO [FoChatGames] PlaceholderAPI placeholders registered."));
        assertTrue(plugin.isEnabled());
    }
}
