/*
 * Exercises the chat-game plug-in end to end by feeding console lines and ticks to the host from
 * HostTestBase, then reading the active session, console and player messages, the database and the
 * server output. Each test writes config or game files first and then calls begin, which starts
 * the host with auto-start off unless its edits turn it back on; files changed after start only
 * take effect after a reload command. sorted and assertHidden compare prompts whose letter order
 * or hidden letters are random. Timings count 20 ticks per second, and lines adds one tick per
 * console line.
 */
package me.norrerio.foChatGames;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.norrerio.foChatGames.api.ChatGameEndEvent;
import me.norrerio.foChatGames.api.ChatGameStartEvent;
import me.norrerio.foChatGames.api.ChatGameWinEvent;
import me.norrerio.foChatGames.game.GameSession;
import me.norrerio.foChatGames.game.GameType;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GamePlayTest extends HostTestBase {
    /**
     * Prefix the plug-in puts before the chat and console messages these tests compare exactly.
     */
    static final String PREFIX = "FoChatGames » ";

    /** Starts with auto-start off unless overridden, and the given config path/value pairs. */
    void begin(Object... edits) {
        // Passes true so the host offers PlaceholderAPI; auto-start is set before the edits so a
        // later pair can turn it back on.
        start(true, config -> {
            config.set("general.auto-start", false);
            // Edits alternate path and value, so an odd count fails with an index error on the
            // last path.
            for (int index = 0; index < edits.length; index += 2) {
                config.set((String) edits[index], edits[index + 1]);
            }
        });
    }

    /** Sets a value in a data-folder YAML file, starting from the bundled file when it is absent. */
    void set(String path, String key, Object value) throws IOException {
        File file = dataFile(path);
        // Reads the data-folder file when it exists so repeated calls on one file add up, and
        // otherwise starts from the bundled copy so its other keys are kept.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.isFile() ? file : new File("src/main/resources/" + path));
        yaml.set(key, value);
        yaml.save(file);
    }

    GameSession game() {
        // Null when no game is running, which is what the tests check after a win, timeout or
        // stopall.
        return plugin.games().active();
    }

    static String sorted(String text) {
        // Sorting the letters lets shuffled words be compared by content: "stone" and "enots" both
        // give "enost".
        char[] chars = text.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /** The prompt is the answer with exactly that many non-space characters turned into '_'. */
    static void assertHidden(String answer, String prompt, int hidden) {
        // Lengths must match, so hiding keeps one character per position.
        assertEquals(answer.length(), prompt.length(), prompt);
        int count = 0;
        for (int index = 0; index < answer.length(); index++) {
            // A '_' where the answer has a space is not counted and then fails the equality check
            // below, so spaces must never be hidden.
            if (prompt.charAt(index) == '_' && answer.charAt(index) != ' ') {
                count++;
            } else {
                assertEquals(answer.charAt(index), prompt.charAt(index), prompt);
            }
        }
        assertEquals(hidden, count, prompt);
    }

    @Test
    void startCommandStartsRandomOrNamedGame() throws Exception {
        begin();
        Player steve = join("Steve", false);
        // With no name, start picks a game itself and reports it as random; the broadcast shows
        // the 45 s answer window from the bundled config's duration.
        lines("cmd fochatgames start");
        GameSession random = game();
        assertNotNull(random);
        assertEquals(PREFIX + "Started game: random", console().getLast());
        assertTrue(steve.received().contains(PREFIX + random.displayName() + ": " + random.prompt() + " (45s to answer) [hover: "
                + random.displayName() + " / Prompt: " + random.prompt() + " / Answer in chat within 45s]"), steve.received().toString());
        // A second start while one is running is refused and leaves the same session in place.
        lines("cmd fochatgames start math");
        assertEquals(PREFIX + "A game is already active: " + random.displayName(), console().getLast());
        assertEquals(random, game());
        // An unknown name is echoed back as typed and starts nothing.
        lines("cmd fochatgames stopall", "cmd fochatgames start Bogus");
        assertEquals(PREFIX + "Unknown game: Bogus", console().getLast());
        assertNull(game());
        // The chatgames alias works and names match regardless of case, while the reply uses the
        // lower-case key.
        lines("cmd chatgames start MATH");
        assertEquals(GameType.MATH, game().type());
        assertEquals(PREFIX + "Started game: math", console().getLast());
    }

    @Test
    void customGameKeepsQuotedSettingsWhole() throws Exception {
        begin();
        // Quoted settings stay whole, even the double space inside the question.
        lines("cmd fochatgames custom trivia \"What mob  explodes?\" \"the creeper\"");
        assertEquals("What mob  explodes?", game().prompt());
        assertEquals("the creeper", game().answer());
        assertEquals(PREFIX + "Started custom game: trivia", console().getLast());
        // Custom games are refused while another is active, and the reply names it by display
        // name.
        lines("cmd fochatgames custom unreverse abc");
        assertEquals(PREFIX + "A game is already active: Trivia", console().getLast());
        lines("cmd fochatgames stopall", "cmd fochatgames custom bogus abc");
        assertEquals(PREFIX + "Unknown game: bogus", console().getLast());
        // Too few settings print the usage line and start nothing.
        lines("cmd fochatgames custom trivia");
        assertEquals(PREFIX + "Wrong usage. Try: /chatgames custom <game> <settings...>", console().getLast());
        assertNull(game());
    }

    @Test
    void customSyntaxPerGameType() throws Exception {
        begin();
        // Each entry is a usage line whose first word is the game key; one quoted setting is too
        // few for all three, so each prints its own usage.
        for (String usage : new String[]{"trivia <question> <answer>", "math <math hint> <answer>",
                "guess_the_number <minimum> <maximum> [answer]"}) {
            lines("cmd fochatgames custom " + usage.split(" ")[0] + " \"only one\"");
            assertEquals(PREFIX + "Wrong usage. Try: /chatgames custom " + usage, console().getLast());
        }
        assertNull(game());
        // Cases are command, expected prompt and expected answer. For guess_the_number 9 3 the
        // maximum below the minimum comes out as 9 to 9 with answer 9, and unreverse reverses the
        // whole string, space included.
        String[][] cases = {{"math \"7 x 6\" 42", "7 x 6", "42"}, {"guess_the_number 1 10 7", "Guess a number between 1 and 10", "7"},
                {"guess_the_number 9 3", "Guess a number between 9 and 9", "9"}, {"unreverse \"red stone\"", "enots der", "red stone"},
                {"type Hello", "Hello", "Hello"}};
        for (String[] custom : cases) {
            lines("cmd fochatgames custom " + custom[0]);
            assertEquals(custom[1] + "=" + custom[2], game().prompt() + "=" + game().answer(), custom[0]);
            lines("cmd fochatgames stopall");
        }
        // The upper bound 2147483647 is Integer.MAX_VALUE and is taken as given.
        lines("cmd fochatgames custom guess_the_number 0 2147483647");
        assertEquals("Guess a number between 0 and 2147483647", game().prompt());
        lines("cmd fochatgames stopall", "cmd fochatgames custom completion creeper 40");
        // Hiding 40 percent of the 7 letters of "creeper" is 2.8, and 3 are expected hidden.
        assertHidden("creeper", game().prompt(), 3);
        lines("cmd fochatgames stopall", "cmd fochatgames custom unscramble \"red stone\"");
        // Unscramble shuffles each word on its own and keeps word order, so each word is checked
        // by its sorted letters.
        String[] words = game().prompt().split(" ");
        assertEquals(List.of("der", "enost"), List.of(sorted(words[0]), sorted(words[1])));
    }

    @Test
    void correctChatAnswerWins() throws Exception {
        // world_nether is blacklisted, so an answer from there must not end the game.
        begin("world-blacklist", List.of("world_nether"));
        Player steve = join("Steve", true);
        Player alex = join("Alex", false);
        // Bob turns his games off with the toggle command, then Notch's correct answer from the
        // blacklisted world is ignored.
        lines("join Notch world_nether", "join Bob", "run Bob fochatgames toggle", "cmd fochatgames custom unreverse creeper",
                "chat Notch creeper");
        assertNotNull(game());
        // With the bundled settings answers match regardless of case, so CREEPER wins for Alex.
        lines("chat Alex CREEPER");
        assertNull(game());
        assertEquals(1, plugin.database().stats(alex.getUniqueId(), "Alex").totalWins());
        var log = plugin.database().logs(null, null, 1, 10).getFirst();
        assertEquals("Alex unreverse", log.playerName() + " " + log.game());
        assertEquals("APPLE x4", alex.getInventory().getItem(0).toString());
        List<String> lines = steve.received();
        // The last four lines Steve got are the win broadcast, title, action bar and sound,
        // checked together as one string.
        String tail = String.join("\n", lines.subList(lines.size() - 4, lines.size()));
        // Times show seconds with two decimals, such as 3.27s.
        String time = "\\d+\\.\\d\\ds";
        assertTrue(tail.matches(PREFIX + "Alex won Unreverse in " + time + "! Answer: creeper \\[hover: Answer: creeper / Time: " + time
                + " / Total wins: 1 / Best time: " + time + "]\ntitle: Alex won! / Answer: creeper in " + time
                + "\naction bar: Alex answered creeper in " + time + "\nsound: minecraft:entity.player.levelup volume 1.0 pitch 1.0"), tail);
        assertTrue(alex.received().getLast().startsWith("sound: minecraft:entity.player.levelup"));
        // Notch's ignored answer shows as normal chat, while Alex's winning message is kept out of
        // chat.
        assertTrue(lines.contains("<Notch> creeper") && !lines.contains("<Alex> CREEPER"));
        // Toggled-off and blacklisted-world players see none of the game's output.
        for (Player hidden : List.of(server.player("Bob"), server.player("Notch"))) {
            assertTrue(hidden.received().stream().noneMatch(line -> line.contains("Unreverse") || line.startsWith("title")
                    || line.startsWith("action bar") || line.startsWith("sound")), hidden.received().toString());
        }
    }

    @Test
    void capitalisationRules() throws Exception {
        // Exact case is required, and winning messages still reach chat.
        begin("general.case-sensitive", true, "general.cancel-winning-chat", false);
        Player alex = join("Alex", false);
        // A right answer in the wrong case earns a hint and leaves the game running.
        lines("cmd fochatgames custom unreverse Creeper", "chat Alex creeper");
        assertEquals(PREFIX + "Almost! Check the capitalization.", last(alex));
        assertNotNull(game());
        lines("chat Alex Creeper");
        assertNull(game());
        assertTrue(alex.received().contains("<Alex> Creeper"));
        set("config.yml", "general.notify-wrong-capitalization", false);
        // With notify-wrong-capitalization off after the reload, a wrong-case answer is plain chat
        // with no hint and the game stays active.
        lines("cmd fochatgames reload", "cmd fochatgames custom unreverse Creeper", "chat Alex CREEPER");
        assertEquals("<Alex> CREEPER", last(alex));
        assertNotNull(game());
    }

    @Test
    void unansweredGameTimesOut() throws Exception {
        begin("general.game-duration-seconds", 5);
        Player steve = join("Steve", false);
        lines("cmd fochatgames custom unreverse creeper");
        // The custom line ticked once, so after 98 more the game has lived 99 ticks; the 100th
        // tick, 5 s, ends it.
        tick(98);
        assertNotNull(game());
        tick(1);
        assertNull(game());
        List<String> lines = steve.received();
        // A timeout sends the nobody-won broadcast, title, action bar and bass sound, in that
        // order.
        assertEquals(List.of(PREFIX + "Nobody won Unreverse. The answer was creeper. [hover: The answer was creeper]",
                "title: Time's up! / The answer was creeper", "action bar: Nobody won. The answer was creeper",
                "sound: minecraft:block.note_block.bass volume 1.0 pitch 1.0"), lines.subList(lines.size() - 4, lines.size()));
    }

    @Test
    void automaticGamesFollowTheSchedule() throws Exception {
        // Start time is given as a string, and the schedule needs two players online.
        begin("general.auto-start", true, "general.start-time-seconds", "10", "general.game-duration-seconds", 5,
                "general.minimum-players", 2);
        join("Steve", false);
        // With only Steve online for 200 ticks no game starts.
        tick(199);
        assertNull(game());
        join("Alex", false);
        // The first game comes exactly 200 ticks after Alex's join line, counting that line's own
        // tick.
        tick(198);
        assertNull(game());
        tick(1);
        assertNotNull(game());
        // The game is gone 100 ticks later, and the next one starts 200 ticks after that.
        tick(100);
        assertNull(game());
        tick(199);
        assertNull(game());
        tick(1);
        // A win also restarts the 200-tick wait, counting the chat line's tick.
        lines("chat Steve " + game().answer());
        tick(199);
        assertNull(game());
        tick(1);
        assertNotNull(game());
        host.handle("cmd fochatgames stopall");
        set("config.yml", "general.enabled", false);
        // With general.enabled off, the reload stops automatic games.
        host.handle("cmd fochatgames reload");
        tick(200);
        assertNull(game());
        set("config.yml", "general.enabled", true);
        set("config.yml", "general.auto-start", false);
        // Enabled again but with auto-start off, still no game comes.
        host.handle("cmd fochatgames reload");
        tick(200);
        assertNull(game());
    }

    @Test
    void startTimeFormsThroughTheScheduler() throws Exception {
        begin("general.auto-start", true);
        join("Steve", false);
        // Each form is the start-time value and the least and most ticks until the first game. A
        // range like 10-12 waits 200 to 240 ticks, the reversed 12-10 waits exactly 240, and
        // values that are not positive numbers fall back to 3600 ticks, 180 s.
        String[][] forms = {{"10", "200", "200"}, {"10-12", "200", "240"}, {"10-12", "200", "240"}, {"12-10", "240", "240"},
                {"x", "3600", "3600"}, {"-5", "3600", "3600"}, {"0", "3600", "3600"}};
        for (String[] form : forms) {
            host.handle("cmd fochatgames stopall");
            set("config.yml", "general.start-time-seconds", form[0].matches("\\d+") ? (Object) Integer.valueOf(form[0]) : form[0]);
            host.handle("cmd fochatgames reload");
            // Ticks are counted from the reload, capped at 5000 so a game that never starts fails
            // the assertion instead of looping forever.
            int ticks = 0;
            while (game() == null && ticks < 5000) {
                tick(1);
                ticks++;
            }
            assertTrue(ticks >= Integer.parseInt(form[1]) && ticks <= Integer.parseInt(form[2]), form[0] + ": " + ticks);
        }
    }

    @Test
    void gameTypesMakePromptAndAnswerFromSettings() throws Exception {
        Files.createDirectories(dataFile("word-lists").toPath());
        // The word list has a comment line and one entry, so each word-list game must build on
        // "gold block".
        Files.writeString(dataFile("word-lists/test.txt").toPath(), "# comment\ngold block\n");
        set("games/trivia.yml", "questions", List.of(Map.of("question", "1+1?", "answer", 2), Map.of("question", "2+2?", "answer", 4)));
        set("games/math.yml", "minimum", 3);
        set("games/math.yml", "maximum", 4);
        set("games/math.yml", "operators", List.of("multiply", "-"));
        set("games/guess_the_number.yml", "minimum", 10);
        set("games/guess_the_number.yml", "maximum", 12);
        for (String game : new String[]{"unscramble", "completion", "unreverse", "type"}) {
            set("games/" + game + ".yml", "word-lists", List.of("test"));
        }
        set("games/completion.yml", "missing-percent", 50);
        set("games/type.yml", "randomized-text", true);
        set("games/unreverse.yml", "randomized-text", true);
        // begin comes after the file edits so the games read them at start.
        begin();
        boolean unreverseMixedCase = false;
        // Five rounds of each type give the random parts, such as operators and case, room to
        // vary.
        for (int round = 0; round < 5; round++) {
            for (GameType type : GameType.values()) {
                lines("cmd fochatgames start " + type.key());
                String prompt = game().prompt();
                String answer = game().answer();
                switch (type) {
                    // Trivia answers are stored as numbers and compared as the text "2" or "4".
                    case TRIVIA -> assertEquals(Map.of("1+1?", "2", "2+2?", "4").get(prompt), answer);
                    case MATH -> {
                        // Prompts look like "4 x 3" or "3 - 4"; digits are read at positions 0 and
                        // 4 and the operator at 2, so "3 - 4" expects -1.
                        assertTrue(prompt.matches("[34] [-x] [34]"), prompt);
                        int left = prompt.charAt(0) - '0';
                        int right = prompt.charAt(4) - '0';
                        assertEquals(String.valueOf(prompt.charAt(2) == 'x' ? left * right : left - right), answer);
                    }
                    case GUESS_THE_NUMBER -> {
                        assertEquals("Guess a number between 10 and 12", prompt);
                        assertTrue(List.of("10", "11", "12").contains(answer), answer);
                    }
                    case UNSCRAMBLE -> {
                        String[] words = prompt.split(" ");
                        // Unscramble must not hand back the answer unchanged.
                        assertNotEquals(answer, prompt);
                        assertEquals(List.of("dglo", "bcklo"), List.of(sorted(words[0]), sorted(words[1])));
                    }
                    // 50 percent of the 9 letters in "gold block" is 4.5, and 5 are expected
                    // hidden.
                    case COMPLETION -> assertHidden(answer, prompt, 5);
                    case UNREVERSE -> {
                        assertEquals(new StringBuilder(answer).reverse().toString(), prompt);
                        // Randomized text may change the answer's case, and the prompt is still
                        // its exact reverse.
                        unreverseMixedCase |= !answer.equals("gold block");
                    }
                    case TYPE -> assertEquals(prompt, answer);
                }
                // The word-list types follow the first three in declaration order, and with case
                // ignored their answer is the list's one entry.
                if (type.ordinal() > 2) {
                    assertEquals("gold block", answer.toLowerCase());
                }
                lines("cmd fochatgames stopall");
            }
        }
        // Across the five unreverse rounds at least one answer must differ in case from the word
        // list.
        assertTrue(unreverseMixedCase, "randomized-text mixes the case of unreverse");
        set("games/math.yml", "minimum", 100000);
        set("games/math.yml", "maximum", 100000);
        set("games/math.yml", "operators", List.of("multiply"));
        // 100000 times 100000 is 10000000000, beyond the int range, which the answer must show
        // without overflow.
        lines("cmd fochatgames reload", "cmd fochatgames start math");
        assertEquals("10000000000", game().answer());
    }

    @Test
    void rewardsArePaid() throws Exception {
        set("games/unreverse.yml", "rewards", List.of(
                Map.of("type", "console_command", "chance", 100, "command", "give %player% diamond 1"),
                Map.of("type", "player_command", "chance", 100, "command", "say %player% %game% %answer%"),
                Map.of("type", "console_command", "chance", 0, "command", "never"),
                Map.of("type", "item", "chance", 100, "material", "DIRT", "amount", 2310)));
        begin();
        Player steve = join("Steve", false);
        // Command rewards get %player%, %game% as the game key and %answer% filled in.
        lines("cmd fochatgames custom unreverse creeper", "chat Steve creeper");
        List<String> output = server.output();
        assertTrue(output.contains("[command] CONSOLE ran /give Steve diamond 1 (no plug-in handles it)"));
        assertTrue(output.contains("[command] Steve ran /say Steve unreverse creeper (no plug-in handles it)"));
        // A reward with chance 0 never runs.
        assertTrue(output.stream().noneMatch(line -> line.contains("ran /never")));
        // 2310 dirt fills the 36 inventory slots at 64 each, 2304 in total, so slot 35 holds 64
        // and the other 6 drop in the world.
        assertEquals("DIRT x64", steve.getInventory().getItem(35).toString());
        assertEquals("[DIRT x6]", server.getWorld("world").drops().toString());
    }

    @Test
    void weightedPicksSkipZeroAndDisabled() throws Exception {
        for (String game : new String[]{"trivia", "math", "guess_the_number", "unscramble"}) {
            set("games/" + game + ".yml", "chance", 0);
        }
        set("games/completion.yml", "enabled", false);
        set("games/type.yml", "enabled", false);
        set("games/unreverse.yml", "chance", 5);
        set("games/unreverse.yml", "rewards", List.of(Map.of("type", "console_command", "chance", 0, "command", "w0"),
                Map.of("type", "console_command", "chance", 1, "command", "w1"),
                Map.of("type", "console_command", "chance", 3, "command", "w2")));
        // Only unreverse is enabled with a positive chance, and weighted_one pays a single reward
        // per win, picked by weight.
        begin("rewards.chance-mode", "weighted_one");
        join("Steve", false);
        for (int round = 1; round <= 10; round++) {
            lines("cmd fochatgames start");
            assertEquals(GameType.UNREVERSE, game().type());
            lines("chat Steve " + game().answer());
            assertNull(game());
            // One w1 or w2 line is added per round, so the count equals the round number.
            assertEquals(round, server.output().stream().filter(line -> line.matches("\\[command] CONSOLE ran /w[12] .*")).count());
        }
        // The weight-0 reward is never chosen.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("ran /w0")));
    }

    @Test
    void apiEventsCanCancelStartAndWin() throws Exception {
        // Auto-start is on so the first start attempt comes from the scheduler at 200 ticks.
        begin("general.auto-start", true, "general.start-time-seconds", "10");
        join("Steve", false);
        List<String> events = new ArrayList<>();
        // Flags for cancelling start and win events, flipped by the test between phases.
        boolean[] cancel = {true, true};
        listen(ChatGameStartEvent.class, event -> {
            events.add("start");
            ((Cancellable) event).setCancelled(cancel[0]);
        });
        listen(ChatGameWinEvent.class, event -> {
            events.add("win");
            ((Cancellable) event).setCancelled(cancel[1]);
        });
        listen(ChatGameEndEvent.class, event -> events.add("end"));
        // The join line's tick plus 199 make 200, when the start event fires and is cancelled, so
        // no game exists.
        tick(199);
        assertNull(game());
        assertEquals(List.of("start"), events);
        cancel[0] = false;
        // The next attempt follows 200 ticks after the cancelled one.
        tick(199);
        assertNull(game());
        tick(1);
        String answer = game().answer();
        // A cancelled win leaves the game running and records no win.
        lines("chat Steve " + answer);
        assertNotNull(game());
        assertEquals(0, plugin.database().stats(server.player("Steve").getUniqueId(), "Steve").totalWins());
        cancel[1] = false;
        lines("chat Steve " + answer);
        assertNull(game());
        // A manual start fires a start event and stop fires the end event; the won game fired no
        // end event.
        lines("cmd fochatgames start math", "cmd fochatgames stop");
        assertEquals(List.of("start", "start", "win", "win", "start", "end"), events);
    }

    void listen(Class<? extends Event> type, java.util.function.Consumer<Event> handler) {
        // ignoreCancelled is false, so the handlers also see events already cancelled; the empty
        // Listener only serves as the owner the call needs.
        server.getPluginManager().registerEvent(type, new Listener() {
        }, EventPriority.NORMAL, (listener, event) -> handler.accept(event), plugin, false);
    }
}
