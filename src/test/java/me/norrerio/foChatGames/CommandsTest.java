/*
 * Drives the plugin through scripted server lines and checks the exact chat lines, log output,
 * files and database rows that result. The scripted lines include console and player commands,
 * chat, joins, tab completion and ticks. Each test starts the plugin through the inherited
 * start(), sometimes with a config edit, and reads replies through seen() or said(). Those helpers
 * clear the target's inbox first, so only the new lines are compared. Update-check tests serve
 * version lists from a local HTTP server on a free port, point update-checker.url at it, and stop
 * it after each test. The check answers on a later tick, after its asynchronous fetch, so those
 * tests wait with tickUntil instead of reading replies at once.
 */
package me.norrerio.foChatGames;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

import host.UpdateSource;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest extends HostTestBase {
    /**
     * Prefix of every plugin chat line in these assertions; the expected messages below are built
     * from it.
     */
    static final String P = "FoChatGames » ";
    /**
     * Reply when the source serves 1.10.0 while 1.0.0 runs: the second parts compare as numbers,
     * 10 against 0, so 1.10.0 is newer.
     */
    static final String NEWER = P + "A new version is available: 1.10.0 (you have 1.0.0).";
    static final String LATEST = P + "You are running the latest version (1.0.0).";
    static final String DENIED = P + "You do not have permission to do that.";
    /**
     * Local update source of the current test, or null when the test never starts one; stopSource
     * stops it after each test.
     */
    HttpServer source;

    @AfterEach
    void stopSource() {
        // Tests that never call startWithSource leave the field null.
        if (source != null) {
            source.stop(0);
        }
    }

    /** What the player (the console when null) is sent while the lines run. */
    List<String> seen(Player player, String... lines) throws InterruptedException {
        // Null selects the console's inbox; clearing it before running the lines means the result
        // holds only what these lines produced.
        List<String> to = player == null ? console() : player.received();
        to.clear();
        lines(lines);
        // Copied so that lines arriving later in the live inbox cannot change the list a test
        // compares.
        return List.copyOf(to);
    }

    List<String> said(Player player, String command) throws InterruptedException {
        // Console commands run as "cmd", a player's as "run <name>", so one helper serves both
        // kinds of sender.
        return seen(player, (player == null ? "cmd " : "run " + player.getName() + " ") + command);
    }

    void win(String name, String game) throws InterruptedException {
        // Starts a custom game whose answer is "a" and has the player chat that answer, giving
        // that player one win in that game.
        lines("cmd fochatgames custom " + game + " q a", "chat " + name + " a");
    }

    void edit(String path, Consumer<YamlConfiguration> edits) throws IOException {
        // Rewrites the file on disk only; the running plugin is not told, so tests follow an edit
        // with a reload command.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile(path));
        edits.accept(config);
        config.save(dataFile(path));
    }

    void startWithSource(String... versions) throws IOException {
        // Port 0 lets the server pick a free port, which is then written into the config before
        // the plugin starts.
        source = UpdateSource.start(0, List.of(versions));
        start(true, config -> config.set("update-checker.url", "http://127.0.0.1:" + source.getAddress().getPort() + "/"));
    }

    String latestLog() {
        // A missing log reads as empty, so tickUntil can poll before the file exists.
        try {
            return Files.readString(dataFile("logs/latest.log").toPath());
        } catch (IOException exception) {
            return "";
        }
    }

    @Test
    void enableWritesDefaultsRegistersEverythingAndDisableClosesIt() throws Exception {
        start();
        // Every default resource and the database must exist right after enable.
        for (String path : new String[]{"config.yml", "messages.yml", "guis/editor.yml", "dialogs/editor-text-input.yml",
                "dialogs/editor-number-input.yml", "word-lists/example.txt", "games/guess_the_number.yml",
                "word-lists/minecraft-items.txt", "userdata.db"}) {
            assertTrue(dataFile(path).isFile(), path);
        }
        // The enable-time check is expected to fail here, so the warning branch of checkAsync is
        // what gets logged.
        tickUntil(() -> server.output().contains("[log] WARNING [FoChatGames] Update check failed."));
        assertEquals(List.of(P + "Stopped all chat games."), said(null, "fochatgamesadmin stopall"));
        // The chatgames name completes the same subcommands as the other command names.
        assertEquals(List.of("stopall"), server.tabComplete(server.getConsoleSender(), "chatgames stopa"));
        lines("join Steve", "papi Steve %fochatgames_active%");
        assertTrue(server.output().contains("[placeholders] false"));
        // With file logging left at its default, no latest.log may appear.
        assertFalse(dataFile("logs/latest.log").exists());
        // The WAL file shows the SQLite database is open; its removal after stop shows the
        // connection was closed.
        assertTrue(dataFile("userdata.db-wal").exists());
        lines("stop");
        assertTrue(server.output().contains("[log] INFO [FoChatGames] Game scheduler stopped."));
        assertFalse(dataFile("userdata.db-wal").exists(), "userdata.db still open");
    }

    @Test
    void joiningPlayerGetsADatabaseRow() throws Exception {
        start();
        // The second argument false joins a non-operator, as in the other tests.
        join("Steve", false);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dataFile("userdata.db"));
             ResultSet row = db.createStatement().executeQuery("SELECT uuid, name, enabled FROM players")) {
            assertTrue(row.next());
            // The uuid column holds the offline-mode id derived from the name, not a random one.
            assertEquals(Server.offlineId("Steve").toString(), row.getString(1));
            assertEquals("Steve", row.getString(2));
            assertEquals(1, row.getInt(3));
            assertFalse(row.next());
        }
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        start();
        List<String> player = said(join("Steve", false), "fochatgames help");
        assertEquals(List.of(P + "Chat Games commands:", P + "/chatgames help - show this help",
                P + "/chatgames statistics [player] - your stats (others need permission), alias stats",
                P + "/chatgames toggle - turn chat games on or off for you"), player);
        List<String> admin = said(join("Alex", true), "chatgames");
        // The admin help begins with the same four lines a player sees, and the admin lines follow
        // them, fourteen lines in all.
        assertEquals(player, admin.subList(0, 4));
        assertEquals(14, admin.size());
        assertEquals(P + "/chatgames editor - open the in-game editor", admin.get(13));
    }

    @Test
    void nonOpPlayerIsRefusedAdminSubcommandsUntilGranted() throws Exception {
        start();
        Player steve = join("Steve", false);
        // Each admin subcommand, with or without arguments, must answer with the denial line
        // alone.
        for (String sub : List.of("start", "custom math q a", "stop", "stopall", "status", "logs global", "reset Steve",
                "version", "reload", "editor")) {
            assertEquals(List.of(DENIED), said(steve, "fochatgames " + sub), sub);
        }
        // The refused start and custom commands must not have started a game.
        assertNull(plugin.games().active());
        // fochatgames.start alone unlocks the full help and starting, but stop still needs
        // fochatgames.admin.
        steve.addPermission("fochatgames.start");
        assertEquals(14, said(steve, "fochatgames help").size());
        lines("run Steve fochatgames start math");
        assertEquals(P + "Started game: math", last(steve));
        assertEquals(List.of(DENIED), said(steve, "fochatgames stop"));
        steve.addPermission("fochatgames.admin");
        assertEquals(List.of(P + "Stopped Quick Math."), said(steve, "fochatgames stop"));
    }

    @Test
    void stopNeedsTheMatchingActiveGameAndStopallStopsAny() throws Exception {
        start();
        // Sent both when no game runs and when the named game is not the active one; stopall needs
        // no match.
        String none = P + "There is no matching active game.";
        assertEquals(List.of(none), said(null, "fochatgames stop"));
        lines("cmd fochatgames start math");
        assertEquals(List.of(none), said(null, "fochatgames stop trivia"));
        assertEquals(List.of(P + "Stopped Quick Math."), said(null, "fochatgames stop math"));
        assertNull(plugin.games().active());
        lines("cmd fochatgames start trivia");
        assertEquals(List.of(P + "Stopped all chat games."), said(null, "fochatgames stopall"));
        assertNull(plugin.games().active());
    }

    @Test
    void statisticsOfOneselfAndOfOthers() throws Exception {
        start();
        Player steve = join("Steve", false);
        win("Steve", "math");
        List<String> own = said(steve, "fochatgames stats");
        // Nine lines: a header, the totals, then the seven games in GameType order, which puts
        // Math at index 3.
        assertEquals(9, own.size());
        assertEquals(P + "Statistics of Steve:", own.get(0));
        assertTrue(own.get(1).startsWith(P + "Total wins: 1 Best time: "), own.get(1));
        assertTrue(own.get(3).startsWith(P + "Math: 1 wins, best "), own.get(3));
        assertEquals(List.of(DENIED), said(steve, "fochatgames statistics Alex"));
        steve.addPermission("fochatgames.statistics.others");
        List<String> other = said(steve, "fochatgames statistics Alex");
        // A player with no wins still gets a full listing, with zero totals and a best time of
        // 0.00s.
        assertEquals(List.of(P + "Statistics of Alex:", P + "Total wins: 0 Best time: 0.00s"), other.subList(0, 2));
        // The console has no statistics of its own, so the bare form asks for a player name.
        assertEquals(List.of(P + "Wrong usage. Try: /chatgames statistics <player>"), said(null, "fochatgames stats"));
        // The console asking for Steve gets the same lines Steve saw.
        assertEquals(own, said(null, "fochatgames stats Steve"));
    }

    @Test
    void toggleHidesAndShowsGamesForPlayersOnly() throws Exception {
        start();
        Player steve = join("Steve", false);
        assertEquals(List.of(P + "Chat games are now hidden from you."), said(steve, "fochatgames toggle"));
        // While hidden, Steve gets nothing from a game's start or from its stop.
        assertEquals(List.of(), seen(steve, "cmd fochatgames custom math q a", "cmd fochatgames stopall"));
        assertEquals(List.of(P + "Chat games are now shown to you."), said(steve, "fochatgames toggle"));
        assertTrue(seen(steve, "cmd fochatgames custom math q a").getFirst().startsWith(P + "Quick Math: q (45s to answer)"));
        // The console has no per-player setting to toggle.
        assertEquals(List.of(P + "Only players can use this."), said(null, "fochatgames toggle"));
    }

    @Test
    void statusTellsWhenEachGameLastStarted() throws Exception {
        start();
        List<String> before = said(null, "fochatgames status");
        // A header plus one line per game in GameType order, so Math is at index 2 and the five
        // lines after it must not change when only Math starts.
        assertEquals(8, before.size());
        assertEquals(P + "Game status:", before.get(0));
        assertEquals(P + "Math: last started never", before.get(2));
        lines("cmd fochatgames start math");
        List<String> after = said(null, "fochatgames status");
        assertEquals(P + "Math: last started 0s ago", after.get(2));
        assertEquals(before.subList(3, 8), after.subList(3, 8));
    }

    @Test
    void logsShowTenWinsAPageNewestFirstWithPageAndGameFilters() throws Exception {
        start();
        join("Steve", false);
        join("Alex", false);
        // Eleven Steve wins plus one Alex win make twelve entries. Page 1 holds ten, newest first,
        // so Alex's win tops it, and page 2 holds the remaining two.
        for (int i = 0; i < 11; i++) {
            win("Steve", "math");
        }
        win("Alex", "trivia");
        List<String> first = said(null, "fochatgames logs global");
        assertEquals(11, first.size());
        assertEquals(P + "Win logs (page 1):", first.get(0));
        assertTrue(first.get(1).contains(" Alex won trivia in "), first.get(1));
        assertTrue(first.get(10).contains(" Steve won math in "), first.get(10));
        // A page argument that is not a number falls back to page 1.
        assertEquals(first, said(null, "fochatgames logs global abc"));
        List<String> second = said(null, "fochatgames logs global 2");
        assertEquals(P + "Win logs (page 2):", second.get(0));
        assertEquals(3, second.size());
        // The trivia filter leaves only Alex's single win under the header.
        assertEquals(first.subList(0, 2), said(null, "fochatgames logs global 1 trivia"));
        // Steve has eleven math wins, so page 2 holds one entry plus the header.
        assertEquals(2, said(null, "fochatgames logs player Steve 2 math").size());
        assertEquals(List.of(P + "Win logs (page 1):", P + "No entries found."), said(null, "fochatgames logs player Alex 1 math"));
        // 3000000000 exceeds the int range and is clamped to 2147483647, which gives an empty page
        // rather than an error.
        assertEquals(List.of(P + "Win logs (page 2147483647):", P + "No entries found."), said(null, "fochatgames logs global 3000000000"));
    }

    @Test
    void resetClearsOneGameOrAllAndRefusesUnknownGames() throws Exception {
        start();
        join("Steve", false);
        win("Steve", "math");
        win("Steve", "trivia");
        // Resetting math keeps the trivia win, so the total drops from 2 to 1.
        assertEquals(List.of(P + "Reset statistics of Steve."), said(null, "fochatgames reset Steve math"));
        List<String> stats = said(null, "fochatgames stats Steve");
        assertTrue(stats.get(1).startsWith(P + "Total wins: 1 "), stats.get(1));
        assertTrue(stats.get(2).startsWith(P + "Trivia: 1 wins"), stats.get(2));
        // An unknown game is refused before anything is cleared, so the statistics stay unchanged.
        assertEquals(List.of(P + "Unknown game: bogus"), said(null, "fochatgames reset Steve bogus"));
        assertEquals(stats, said(null, "fochatgames stats Steve"));
        // Without a game argument, reset clears every game.
        lines("cmd fochatgames reset Steve");
        assertTrue(said(null, "fochatgames stats Steve").get(1).startsWith(P + "Total wins: 0 "));
    }

    @Test
    void versionTellsCurrentAndLatestWithAClickableLineForPlayers() throws Exception {
        // The source lists 1.10.0 first; fetchLatest keeps the largest version by number whatever
        // the order.
        startWithSource("1.10.0", "1.0.0");
        Player alex = join("Alex", true);
        lines("cmd fochatgames version", "run Alex fochatgames version");
        // Each sender gets two lines: the running version at once, and the result only after the
        // fetch returns on the main thread.
        tickUntil(() -> console().size() == 2 && alex.received().size() == 2);
        assertEquals(List.of(P + "Running FoChatGames 1.0.0.", NEWER), console());
        // Only the player's copy of the newer-version line carries hover and click parts; the
        // console gets plain text.
        assertEquals(List.of(P + "Running FoChatGames 1.0.0.", NEWER
                + " [hover: Open Modrinth page] [click: https://plugins.example/project/sample-plugin]"), alex.received());
    }

    /** The console's answer to the version command against a source serving the versions, or a closed port. */
    String versionReply(String... versions) throws Exception {
        // Replaces any running source, so each call serves only the versions given to it.
        stopSource();
        source = UpdateSource.start(0, List.of(versions));
        // fetchLatest reads update-checker.url on every call, so setting the live config takes
        // effect without a reload; with no versions, the URL points to a closed port and the check
        // fails.
        plugin.getConfig().set("update-checker.url", versions.length == 0 ? "http://127.0.0.1:9/closed"
                : "http://127.0.0.1:" + source.getAddress().getPort() + "/");
        // seen returns only the immediate current-version line; the result line arrives later,
        // hence the wait for a second console line.
        List<String> reply = seen(null, "cmd fochatgames version");
        tickUntil(() -> console().size() == 2);
        source.stop(0);
        assertEquals(List.of(P + "Running FoChatGames 1.0.0."), reply);
        return console().get(1);
    }

    @Test
    void versionsCompareByNumberAndAFailedCheckIsReported() throws Exception {
        startWithSource("1.0", "0.9.9");
        Player alex = join("Alex", true);
        // The enable-time check logs the LATEST text without the chat prefix, because 1.0 equals
        // 1.0.0 once missing parts count as 0.
        tickUntil(() -> server.output().contains("[log] INFO [FoChatGames] " + LATEST.substring(P.length())));
        // The ticks outlast the two-second join delay, so Alex's empty inbox shows that no notice
        // follows when nothing is newer.
        tick(41);
        assertEquals(LATEST, versionReply("1.0", "0.9.9"));
        assertEquals(List.of(), alex.received());
        // 1.10.0 beats 1.9.2 because 10 > 9 as numbers, although it sorts lower as text.
        assertEquals(P + "A new version is available: 1.10.0 (you have 1.0.0).", versionReply("1.9.2", "1.10.0"));
        assertEquals(P + "A new version is available: 1.0.0.1 (you have 1.0.0).", versionReply("1.0.0.1"));
        assertEquals(P + "Could not check for updates.", versionReply());
        // A failed check must surface only as the message, never as an uncaught exception in the
        // server output.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("an exception") || line.contains("Unhandled")));
    }

    @Test
    void newerVersionIsLoggedAtStartAndToldToAdminsTwoSecondsAfterJoining() throws Exception {
        startWithSource("1.10.0", "1.0.0");
        tickUntil(() -> server.output().contains("[log] INFO [FoChatGames] A newer version is available: 1.10.0 (current 1.0.0)."));
        // Tick at join time; the notice must come more than 41 ticks after it.
        long joined = server.getScheduler().currentTick();
        Player steve = join("Steve", false);
        Player alex = join("Alex", true);
        tickUntil(() -> !alex.received().isEmpty());
        assertTrue(server.getScheduler().currentTick() - joined > 41);
        assertTrue(alex.received().getFirst().startsWith(NEWER + " [hover: "));
        // Non-operator Steve gets no update notice.
        assertEquals(List.of(), steve.received());
    }

    @Test
    void reloadReadsConfigsWordListsGamesAndDialogChoice() throws Exception {
        start();
        Player alex = join("Alex", true);
        // Turning native dialogs off sends the editor's number prompt to chat, which the last
        // assertion checks.
        edit("config.yml", config -> config.set("native-dialogs.enabled", false));
        edit("messages.yml", messages -> messages.set("general.reloaded", "Fresh."));
        edit("games/unreverse.yml", game -> {
            game.set("display-name", "Backwards");
            game.set("word-lists", List.of("mine"));
        });
        // With the game reading only this one-word list, the answer must be zebra.
        Files.writeString(dataFile("word-lists/mine.txt").toPath(), "zebra\n");
        assertEquals(List.of(P + "Fresh."), said(null, "fochatgames reload"));
        lines("cmd fochatgames start unreverse", "chat Alex zebra");
        assertTrue(alex.received().stream().anyMatch(line -> line.startsWith(P + "Alex won Backwards in ")));
        // Slot 11 then 13 opens the game-duration prompt; after the reload it must arrive as a
        // chat line.
        lines("run Alex fochatgames editor", "click Alex 11", "click Alex 13");
        assertEquals(P + "Type seconds, example 45 in chat, or cancel to cancel.", last(alex));
    }

    @Test
    void tabCompletesBothCommandsBySenderAndArgument() throws Exception {
        start();
        Player steve = join("Steve", false);
        join("alex", false);
        CommandSender console = server.getConsoleSender();
        // The console sees the admin subcommands, while Steve, without permissions, sees only the
        // player ones.
        assertEquals(List.of("start", "stop", "stopall", "statistics", "stats", "status"), server.tabComplete(console, "fochatgames st"));
        assertEquals(List.of("statistics", "stats"), server.tabComplete(steve, "chatgames st"));
        // Matching ignores case, so M completes to math.
        assertEquals(List.of("math"), server.tabComplete(console, "fochatgamesadmin start M"));
        assertEquals(List.of("global", "player"), server.tabComplete(console, "fochatgamesadmin logs "));
        // alex comes before Steve, which is neither join order nor case-sensitive order.
        assertEquals(List.of("alex", "Steve"), server.tabComplete(console, "fochatgames logs player "));
        // After a page number, the next argument completes game keys.
        assertEquals(List.of("trivia", "type"), server.tabComplete(console, "fochatgames logs player Steve 1 t"));
        assertEquals(List.of("unscramble", "unreverse"), server.tabComplete(console, "fochatgames logs global 2 u"));
        assertEquals(List.of("guess_the_number"), server.tabComplete(console, "fochatgames reset Steve g"));
        assertEquals(List.of("Steve"), server.tabComplete(console, "fochatgames stats s"));
        // Nothing completes past the player argument of stats.
        assertEquals(List.of(), server.tabComplete(console, "fochatgames stats Steve "));
    }

    @Test
    void fileLogIsArchivedAtStartAndSwitchedByReload() throws Exception {
        // A log left from an earlier run must be moved aside when the plugin enables.
        Files.createDirectories(dataFile("logs").toPath());
        Files.writeString(dataFile("logs/latest.log").toPath(), "old run\n");
        start(true, config -> config.set("general.file-logging", true));
        // Archive names are 19 digits, dashes or underscores followed by .log.
        File[] archived = dataFile("logs").listFiles((dir, name) -> name.matches("[-_\\d]{19}\\.log"));
        assertEquals(1, archived.length);
        assertEquals("old run\n", Files.readString(archived[0].toPath()));
        tickUntil(() -> latestLog().contains("[INFO] Enabled."));
        // Logging goes off, status runs, then logging comes back on, so status must be absent from
        // the log while both switch lines are present.
        edit("config.yml", config -> config.set("general.file-logging", false));
        lines("cmd fochatgames reload", "cmd fochatgames status");
        edit("config.yml", config -> config.set("general.file-logging", true));
        lines("cmd fochatgames reload", "cmd fochatgames stopall");
        tickUntil(() -> latestLog().contains("Command used by CONSOLE: /fochatgames stopall"));
        String log = latestLog();
        assertTrue(log.contains("[INFO] File logging disabled on reload."));
        assertTrue(log.contains("[INFO] File logging enabled on reload."));
        assertFalse(log.contains("/fochatgames status") || log.contains("old run"));
    }
}
