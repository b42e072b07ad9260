/*
 * Drives the inventory editor by clicking slots and submitting native dialogs or chat answers,
 * then reads the YAML files back to check what each step saved. editor() starts the plugin with
 * native dialogs on or off, joins Steve as an operator and opens the editor before it runs the
 * test's lines. From the main page, slot 11 leads to the general page and slot 13 to the game
 * list. On the game list, games sit from slot 10 in GameType order, and slot 40 returns to it.
 */
package me.norrerio.foChatGames;

import java.util.List;

import me.norrerio.foChatGames.game.GameType;
import me.norrerio.foChatGames.game.Reward;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EditorTest extends HostTestBase {
    /**
     * Set by editor() so that assertions can read what this operator received.
     */
    Player steve;

    /** Starts (native dialogs on or off), opens the editor for an operator and runs the lines. */
    void editor(boolean dialogs, String... lines) throws InterruptedException {
        start(true, config -> config.set("native-dialogs.enabled", dialogs));
        steve = join("Steve", true);
        lines("run Steve fochatgames editor");
        lines(lines);
    }

    YamlConfiguration yml(String path) {
        // Loads the file fresh from disk each time, so it shows what the plugin saved and not its
        // memory.
        return YamlConfiguration.loadConfiguration(dataFile(path));
    }

    @Test
    void generalPageAndWorldBlacklistSaveClicks() throws InterruptedException {
        editor(true, "click Steve 11", "click Steve 10", "click Steve 11", "click Steve 15", "click Steve 16",
                "click Steve 19", "click Steve 20", "click Steve 21", "click Steve 22", "click Steve 31",
                "click Steve 15", "click Steve 0", "click Steve 11", "click Steve 12", "click Steve 12", "click Steve 49", "click Steve 22");
        // The first message is the opened inventory, its title in the small capitals that
        // TextUtil.smallCaps produces.
        assertTrue(steve.received().getFirst().startsWith("inventory opened: ғᴏᴄʜᴀᴛɢᴀᴍᴇs ᴇᴅɪᴛᴏʀ\n  slot 11: General"));
        assertTrue(steve.received().contains("FoChatGames » Editor opened."));
        assertTrue(steve.received().stream().anyMatch(line -> line.contains("slot 20: Chat Priority | Current: HIGH")));
        YamlConfiguration config = yml("config.yml");
        // Every toggle clicked above must now read false on disk.
        for (String path : new String[]{"general.enabled", "general.auto-start", "general.notify-wrong-capitalization",
                "general.cancel-winning-chat", "broadcasts.titles", "broadcasts.subtitles"}) {
            assertEquals(false, config.get(path), path);
        }
        assertEquals(true, config.get("general.case-sensitive"));
        assertEquals("HIGH", config.getString("general.chat-listener-priority"));
        // The reward chance mode is checked in the loaded settings rather than in the file.
        assertEquals("weighted_one", plugin.configs().settings().rewardChanceMode);
        assertEquals(List.of("world_nether"), config.getStringList("world-blacklist"));
        // A blank world name must never be reported as blocked.
        assertFalse(steve.received().contains("FoChatGames » World   is now blocked."));
        // The last click closes the editor.
        assertEquals("inventory closed: ғᴏᴄʜᴀᴛɢᴀᴍᴇs ᴇᴅɪᴛᴏʀ", last(steve));
    }

    @Test
    void gamePagesSaveTogglesAndTypedValues() throws InterruptedException {
        // Slot 13 opens the game list and 14 picks Completion. Slot 40 then returns to the list
        // before Unscramble at 13, Type at 16 and Guess The Number at 12 are opened in turn.
        editor(true, "click Steve 13", "click Steve 14", "click Steve 10",
                "click Steve 11", "dialog Steve submit 40", "click Steve 12", "dialog Steve submit Fill In",
                "click Steve 13", "dialog Steve submit example, ,minecraft-items", "click Steve 14", "dialog Steve submit 60",
                "click Steve 40", "click Steve 13", "click Steve 15", "click Steve 40", "click Steve 16", "click Steve 15",
                "click Steve 40", "click Steve 12", "click Steve 14", "dialog Steve submit 1-1000");
        YamlConfiguration completion = yml("games/completion.yml");
        assertEquals(false, completion.get("enabled"));
        assertEquals(40, completion.get("chance"));
        assertEquals("Fill In", completion.getString("display-name"));
        // The blank middle entry of the typed list is dropped and the others are trimmed.
        assertEquals(List.of("example", "minecraft-items"), completion.getStringList("word-lists"));
        assertEquals(60, completion.get("missing-percent"));
        assertEquals(false, yml("games/unscramble.yml").get("smart-scramble"));
        assertEquals(true, yml("games/type.yml").get("randomized-text"));
        // Typing 1-1000 sets the maximum to 1000, and the page then shows the new range.
        assertEquals(1000, yml("games/guess_the_number.yml").get("maximum"));
        assertTrue(last(steve).contains("slot 14: Range | Current: 1-1000"));
    }

    @Test
    void rewardsAddEditDeleteAndHeldItemSurvivesReload() throws InterruptedException {
        // Slot 11 on the game list is Math and 22 its rewards. Slots 45 and 46 add a console and a
        // player command, and 47 adds the diamonds held on the cursor; a right click on a reward
        // deletes one.
        editor(true, "click Steve 13", "click Steve 11", "click Steve 22",
                "click Steve 45", "dialog Steve submit give %player% gold_ingot 1", "click Steve 46", "dialog Steve submit spawn",
                "cursor Steve diamond 3", "click Steve 47", "click Steve 11", "dialog Steve submit 25",
                "click Steve 10 right", "click Steve 15", "click Steve 10 right", "click Steve 11", "cmd fochatgames reload");
        assertTrue(steve.received().contains("FoChatGames » Reward deleted from math."));
        // Read after the reload, so the held diamond stack must have survived the round trip
        // through the file.
        List<Reward> rewards = plugin.configs().game(GameType.MATH).rewards();
        assertEquals(3, rewards.size());
        assertEquals(Reward.Type.CONSOLE_COMMAND, rewards.get(0).type());
        assertEquals("give %player% gold_ingot 1", rewards.get(0).command());
        assertEquals(25.0, rewards.get(0).chance());
        assertEquals(Reward.Type.PLAYER_COMMAND, rewards.get(1).type());
        assertEquals("spawn", rewards.get(1).command());
        assertEquals(Reward.Type.ITEM, rewards.get(2).type());
        assertEquals(Material.DIAMOND, rewards.get(2).itemStack().getType());
        assertEquals(3, rewards.get(2).itemStack().getAmount());
    }

    @Test
    void chatPromptSavesCancelsAndRefusesBadNumber() throws InterruptedException {
        // With dialogs off, the prompt arrives as a chat line.
        editor(false, "click Steve 11", "click Steve 13");
        assertEquals("FoChatGames » Type seconds, example 45 in chat, or cancel to cancel.", last(steve));
        // Steve answers 120, then opens the next prompt and cancels it, opens it again, sends a
        // non-number and then 7.
        lines("chat Steve 120", "click Steve 14", "chat Steve cancel", "click Steve 14", "chat Steve lots", "chat Steve 7");
        assertTrue(steve.received().contains("FoChatGames » Input cancelled."));
        assertTrue(steve.received().contains("FoChatGames » Invalid input: number expected"));
        // Chat answered into a prompt is not sent as chat.
        assertFalse(steve.received().contains("<Steve> 120"));
        // After the refused word the prompt is gone, so 7 goes out as ordinary chat and
        // minimum-players stays 1.
        assertEquals("<Steve> 7", last(steve));
        assertEquals(120, yml("config.yml").get("general.game-duration-seconds"));
        assertEquals(1, yml("config.yml").get("general.minimum-players"));
    }

    @Test
    void nativeDialogSubmitsAndCancels() throws InterruptedException {
        editor(true, "click Steve 11", "click Steve 13");
        // The dialog shows the current value and prefills its field with it.
        assertEquals("dialog: Game Duration | Enter seconds, example 45. Current: 45 | field Number [45] | buttons: Save, Cancel", last(steve));
        lines("dialog Steve submit 120", "click Steve 14", "dialog Steve cancel");
        assertTrue(steve.received().contains("FoChatGames » Input cancelled."));
        // After the cancel, the reopened page shows the saved 120.
        assertTrue(last(steve).contains("slot 13: Game Duration | Current: 120s"));
        assertEquals(120, yml("config.yml").get("general.game-duration-seconds"));
        assertEquals(1, yml("config.yml").get("general.minimum-players"));
    }

    @Test
    void rangeRefusesBadInputAndClampsLargeNumbers() throws InterruptedException {
        // 1000 without a dash is refused for its form and ten-20 as a non-number, so the maximum
        // stays 20.
        editor(true, "click Steve 13", "click Steve 11", "click Steve 14", "dialog Steve submit 1000",
                "click Steve 14", "dialog Steve submit ten-20");
        assertTrue(steve.received().contains("FoChatGames » Invalid input: use min-max"));
        assertTrue(steve.received().contains("FoChatGames » Invalid input: number expected"));
        assertEquals(20, yml("games/math.yml").get("maximum"));
        // 3000000000 is clamped to Integer.MAX_VALUE instead of refused, while the minimum 3 is
        // kept.
        lines("click Steve 14", "dialog Steve submit 3-3000000000");
        assertEquals(3, yml("games/math.yml").get("minimum"));
        assertEquals(Integer.MAX_VALUE, yml("games/math.yml").get("maximum"));
    }

    @Test
    void rewardChanceTakesDecimalsAndRefusesNegativesAndWords() throws InterruptedException {
        // -5, many and NaN each get the same refusal, so the chance stays at 100.
        editor(true, "click Steve 13", "click Steve 11", "click Steve 22", "click Steve 10", "dialog Steve submit -5",
                "click Steve 10", "dialog Steve submit many", "click Steve 10", "dialog Steve submit NaN");
        assertEquals(3, steve.received().stream().filter("FoChatGames » Invalid input: chance number expected"::equals).count());
        assertEquals(100, yml("games/math.yml").getMapList("rewards").getFirst().get("chance"));
        lines("click Steve 10", "dialog Steve submit 12.5");
        assertEquals(12.5, yml("games/math.yml").getMapList("rewards").getFirst().get("chance"));
        // 49.9999999 is stored as 50.0, so the saved chance is rounded.
        lines("click Steve 10", "dialog Steve submit 49.9999999");
        assertEquals(50.0, yml("games/math.yml").getMapList("rewards").getFirst().get("chance"));
    }
}
