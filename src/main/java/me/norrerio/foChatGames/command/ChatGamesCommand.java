/*
 * Serves both /fochatgames and /fochatgamesadmin. onCommand lowercases the first argument, logs
 * the raw command for most subcommands, and dispatches to one private handler per subcommand. Each
 * handler checks permission through require, then acts through the plugin's game, database,
 * message and log services. onTabComplete follows the same argument layout by position and lists
 * only the subcommands the sender may use. Holding fochatgames.admin passes every require check
 * and shows every subcommand in completion.
 */
package me.norrerio.foChatGames.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.game.GameType;
import me.norrerio.foChatGames.storage.PlayerStats;
import me.norrerio.foChatGames.storage.WinLogEntry;
import me.norrerio.foChatGames.util.CommandTokenizer;
import me.norrerio.foChatGames.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class ChatGamesCommand implements TabExecutor {
    private final FoChatGames plugin;
    /**
     * One formatter is shared by every logs call and turns stored epoch milliseconds into
     * year/month/day with 24-hour time.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public ChatGamesCommand(FoChatGames plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is matched case-insensitively before lowercasing, so an empty or help call returns
        // here and is never logged.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Statistics lookups are not logged. Every other subcommand, including unknown ones and
        // attempts later denied by require, is logged with its full raw arguments.
        if (!List.of("help", "statistics", "stats").contains(sub)) {
            plugin.log().info("Command used by " + sender.getName() + ": /" + label + " " + String.join(" ", args));
        }
        switch (sub) {
            case "start" -> start(sender, args);
            case "custom" -> custom(sender, args);
            case "stop" -> stop(sender, args);
            case "stopall" -> stopAll(sender);
            case "statistics", "stats" -> statistics(sender, args);
            case "toggle" -> toggle(sender);
            case "status" -> status(sender);
            case "logs" -> logs(sender, args);
            case "reset" -> reset(sender, args);
            case "version" -> version(sender);
            case "reload" -> reload(sender);
            case "editor" -> editor(sender);
            default -> plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/" + label + " help"));
        }
        // Always returns true, so Bukkit never prints its own usage text; unknown subcommands get
        // the bad-syntax message instead.
        return true;
    }

    private void help(CommandSender sender) {
        // Help checks only fochatgames.help and has no admin fallback. The admin section is added
        // for holders of admin or start.
        if (!sender.hasPermission("fochatgames.help")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        plugin.messages().send(sender, "help.header");
        plugin.messages().sendList(sender, "help.player", Map.of());
        if (sender.hasPermission("fochatgames.admin") || sender.hasPermission("fochatgames.start")) {
            plugin.messages().sendList(sender, "help.admin", Map.of());
        }
    }

    private void start(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.start")) {
            return;
        }
        // With no game argument, type stays null, startRandom receives null and the success
        // message names the game "random". A name that GameType.from rejects is refused before any
        // start attempt.
        GameType type = args.length >= 2 ? GameType.from(args[1]) : null;
        if (args.length >= 2 && type == null) {
            plugin.log().warning("Manual start failed for " + sender.getName() + ": invalid game " + args[1]);
            plugin.messages().send(sender, "general.invalid-game", Map.of("game", args[1]));
            return;
        }
        // A false result from startRandom is always reported as a game already being active, using
        // activeName.
        if (!plugin.games().startRandom(type, true)) {
            plugin.log().warning("Manual start failed for " + sender.getName() + ": active game " + activeName());
            plugin.messages().send(sender, "game.already-active", Map.of("game", activeName()));
            return;
        }
        plugin.messages().send(sender, "game.started-manual", Map.of("game", type == null ? "random" : type.key()));
    }

    private void custom(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.custom")) {
            return;
        }
        // At least one settings word is required here. For example, "custom trivia question
        // answer" has 4 args, and args 2..3 are re-joined as "question answer".
        if (args.length < 3) {
            plugin.log().warning("Custom game failed for " + sender.getName() + ": missing arguments.");
            plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/chatgames custom <game> <settings...>"));
            return;
        }
        GameType type = GameType.from(args[1]);
        if (type == null) {
            plugin.log().warning("Custom game failed for " + sender.getName() + ": invalid game " + args[1]);
            plugin.messages().send(sender, "general.invalid-game", Map.of("game", args[1]));
            return;
        }
        String joined = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Re-joining and then tokenizing lets CommandTokenizer decide token boundaries instead of
        // Bukkit's whitespace split.
        List<String> tokens = CommandTokenizer.tokenize(joined);
        String usage = customUsage(type);
        // Arity is checked before starting: trivia, math and guess_the_number need two tokens, and
        // the other games need one.
        if (!validCustom(type, tokens)) {
            plugin.log().warning("Custom game failed for " + sender.getName() + ": bad syntax for " + type.key());
            plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", usage));
            return;
        }
        if (!plugin.games().startCustom(type, tokens)) {
            plugin.log().warning("Custom game failed for " + sender.getName() + ": active game " + activeName());
            plugin.messages().send(sender, "game.already-active", Map.of("game", activeName()));
            return;
        }
        plugin.messages().send(sender, "game.custom-started", Map.of("game", type.key()));
    }

    private void stop(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.stop")) {
            return;
        }
        if (plugin.games().active() == null) {
            plugin.messages().send(sender, "general.no-active-game");
            return;
        }
        // An optional game argument must match the active game's type. An unknown name or a
        // different game is reported as no active game rather than as an invalid game.
        if (args.length >= 2) {
            GameType type = GameType.from(args[1]);
            if (type == null || plugin.games().active().type() != type) {
                plugin.messages().send(sender, "general.no-active-game");
                return;
            }
        }
        // The display name is captured before stopActive so that the log and the confirmation can
        // still name the game.
        String game = plugin.games().active().displayName();
        plugin.games().stopActive(false);
        plugin.log().info("Game stopped by " + sender.getName() + ": " + game);
        plugin.messages().send(sender, "general.stopped", Map.of("game", game));
    }

    private void stopAll(CommandSender sender) {
        if (!require(sender, "fochatgames.stopall")) {
            return;
        }
        // No active-game check is made here, so the stopped-all confirmation is sent even when
        // nothing was running.
        plugin.games().stopActive(false);
        plugin.log().info("All games stopped by " + sender.getName() + ".");
        plugin.messages().send(sender, "general.stopped-all");
    }

    private void statistics(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.statistics")) {
            return;
        }
        OfflinePlayer offlinePlayer;
        if (args.length >= 2) {
            // Looking up another player needs fochatgames.statistics.others itself; holding admin
            // alone does not grant it here.
            if (!sender.hasPermission("fochatgames.statistics.others")) {
                plugin.messages().send(sender, "general.no-permission");
                return;
            }
            offlinePlayer = Bukkit.getOfflinePlayer(args[1]);
        } else if (sender instanceof Player player) {
            offlinePlayer = player;
        } else {
            plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/chatgames statistics <player>"));
            return;
        }

        UUID uuid = offlinePlayer.getUniqueId();
        // An offline player with no known name is shown as "Unknown", but the stats are still
        // looked up by UUID.
        String name = offlinePlayer.getName() == null ? "Unknown" : offlinePlayer.getName();
        PlayerStats stats = plugin.database().stats(uuid, name);
        plugin.messages().send(sender, "stats.header", Map.of("player", name));
        // Records are stored in milliseconds and shown in seconds: 12345 ms becomes 12.345 before
        // NumberUtil formats it.
        plugin.messages().send(sender, "stats.line-total", Map.of(
                "wins", NumberUtil.format(stats.totalWins()),
                "record", NumberUtil.formatSeconds(stats.bestRecordMs() / 1000.0)
        ));
        // Every game type gets a line; a game with no stored entry shows 0 wins and a 0 record.
        for (GameType type : GameType.values()) {
            plugin.messages().send(sender, "stats.line-game", Map.of(
                    "game", type.defaultDisplayName(),
                    "wins", NumberUtil.format(stats.winsByGame().getOrDefault(type.key(), 0L)),
                    "record", NumberUtil.formatSeconds(stats.recordByGame().getOrDefault(type.key(), 0L) / 1000.0)
            ));
        }
    }

    private void toggle(CommandSender sender) {
        if (!require(sender, "fochatgames.toggle")) {
            return;
        }
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // The toggle call returns the player's new state, which picks the on or off message.
        boolean enabled = plugin.database().toggle(player.getUniqueId(), player.getName());
        plugin.log().info("Player toggled chat games: " + player.getName() + " -> " + enabled);
        plugin.messages().send(player, enabled ? "game.toggle-on" : "game.toggle-off");
    }

    private void status(CommandSender sender) {
        if (!require(sender, "fochatgames.status")) {
            return;
        }
        // Last start times are keyed by game key; a game never started is passed to formatLast as
        // 0.
        Map<String, Long> starts = plugin.database().lastStarts();
        plugin.messages().send(sender, "status.header");
        for (GameType type : GameType.values()) {
            plugin.messages().send(sender, "status.line", Map.of(
                    "game", type.defaultDisplayName(),
                    "last", plugin.games().formatLast(starts.getOrDefault(type.key(), 0L))
            ));
        }
    }

    private void logs(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.logs")) {
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/chatgames logs <global/player> ..."));
            return;
        }
        UUID uuid = null;
        int page = 1;
        GameType game = null;
        // Only "player" switches layout, and any other second word is treated as global. The
        // player layout is "player <name> [page] [game]", so "/chatgames logs player Steve 2 math"
        // reads page from args[3] and game from args[4].
        if (args[1].equalsIgnoreCase("player")) {
            if (args.length < 3) {
                plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/chatgames logs player <player> [page] [game]"));
                return;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
            uuid = target.getUniqueId();
            if (args.length >= 4) {
                page = parsePage(args[3]);
            }
            if (args.length >= 5) {
                // A game name that GameType.from rejects leaves game null, the same as omitting
                // the filter.
                game = GameType.from(args[4]);
            }
        } else {
            if (args.length >= 3) {
                page = parsePage(args[2]);
            }
            if (args.length >= 4) {
                game = GameType.from(args[3]);
            }
        }
        // A null uuid asks for entries from every player. Pages hold 10 entries each.
        List<WinLogEntry> logs = plugin.database().logs(uuid, game, page, 10);
        // The header is sent before the emptiness check, so an empty page still shows which page
        // was asked for.
        plugin.messages().send(sender, "logs.header", Map.of("page", String.valueOf(page)));
        if (logs.isEmpty()) {
            plugin.messages().send(sender, "logs.empty");
            return;
        }
        for (WinLogEntry entry : logs) {
            plugin.messages().send(sender, "logs.line", Map.of(
                    "date", dateFormat.format(new Date(entry.createdAt())),
                    "player", entry.playerName(),
                    "game", entry.game(),
                    "time", NumberUtil.formatSeconds(entry.timeMs() / 1000.0)
            ));
        }
    }

    private void reset(CommandSender sender, String[] args) {
        if (!require(sender, "fochatgames.reset")) {
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "general.bad-syntax", Map.of("usage", "/chatgames reset <player> [game]"));
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // Game stays null when no game argument is given, and null means every game, as the log
        // line shows.
        GameType game = args.length >= 3 ? GameType.from(args[2]) : null;
        // An unknown game name must not fall through to resetting every game
        if (args.length >= 3 && game == null) {
            plugin.messages().send(sender, "general.invalid-game", Map.of("game", args[2]));
            return;
        }
        plugin.database().reset(target.getUniqueId(), game);
        // The target's stored name can be null for a never-seen player, so the raw argument is
        // used in the log and message.
        plugin.log().warning("Stats reset by " + sender.getName() + ": " + (target.getName() == null ? args[1] : target.getName()) + (game == null ? " all games" : " " + game.key()));
        plugin.messages().send(sender, "stats.reset", Map.of("player", target.getName() == null ? args[1] : target.getName()));
    }

    private void version(CommandSender sender) {
        if (!require(sender, "fochatgames.admin")) {
            return;
        }
        // The version subcommand is logged twice, once by onCommand and once here; the check
        // itself is delegated to the update checker.
        plugin.log().info("Version check requested by " + sender.getName() + ".");
        plugin.updates().checkAndSendVersion(sender);
    }

    private void reload(CommandSender sender) {
        if (!require(sender, "fochatgames.admin")) {
            return;
        }
        // Reload reuses the plugin's reload path, which keeps service objects and the open
        // database.
        plugin.reloadEverything();
        plugin.messages().send(sender, "general.reloaded");
    }

    private void editor(CommandSender sender) {
        if (!require(sender, "fochatgames.admin")) {
            return;
        }
        if (!(sender instanceof Player player)) {
            plugin.log().warning("Editor open failed for " + sender.getName() + ": sender is not a player.");
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        plugin.log().info("Editor opened by " + player.getName() + ".");
        plugin.editor().openMain(player);
        plugin.messages().send(player, "editor.opened");
    }

    private boolean require(CommandSender sender, String permission) {
        // Either the specific permission or fochatgames.admin passes. A denial is logged with the
        // missing node and the sender is told, so callers only need to return.
        if (!sender.hasPermission(permission) && !sender.hasPermission("fochatgames.admin")) {
            plugin.log().warning("Command denied for " + sender.getName() + ": missing " + permission);
            plugin.messages().send(sender, "general.no-permission");
            return false;
        }
        return true;
    }

    private int parsePage(String raw) {
        // Values that do not parse, and values of zero or below, fall back to page 1. A larger
        // value is clamped: 5000000000 becomes 2147483647.
        Long value = NumberUtil.parseLong(raw);
        if (value == null || value <= 0L) {
            return 1;
        }
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value.intValue();
    }

    private String activeName() {
        // Gives "none" when no game is active, so failure messages always have a game placeholder
        // value.
        return plugin.games().active() == null ? "none" : plugin.games().active().displayName();
    }

    private boolean validCustom(GameType type, List<String> tokens) {
        // This switch lists every GameType with no default, so adding a game type stops
        // compilation until a case is added here and in customUsage.
        return switch (type) {
            // These games take two settings, such as a question and answer, or a minimum and
            // maximum; the others take one word.
            case TRIVIA, MATH, GUESS_THE_NUMBER -> tokens.size() >= 2;
            case UNSCRAMBLE, COMPLETION, UNREVERSE, TYPE -> !tokens.isEmpty();
        };
    }

    private String customUsage(GameType type) {
        return switch (type) {
            case TRIVIA -> "/chatgames custom trivia <question> <answer>";
            case MATH -> "/chatgames custom math <math hint> <answer>";
            case GUESS_THE_NUMBER -> "/chatgames custom guess_the_number <minimum> <maximum> [answer]";
            case UNSCRAMBLE -> "/chatgames custom unscramble <word>";
            case COMPLETION -> "/chatgames custom completion <word> [missing percent]";
            case UNREVERSE -> "/chatgames custom unreverse <word>";
            case TYPE -> "/chatgames custom type <word>";
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are chosen by argument position; the first position offers only the
        // subcommands the sender may run.
        if (args.length == 1) {
            return filter(visibleSubcommands(sender), args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && List.of("start", "custom", "stop").contains(sub)) {
            return filter(gameKeys(), args[1]);
        }
        if (args.length == 2 && sub.equals("logs")) {
            return filter(List.of("global", "player"), args[1]);
        }
        if (sub.equals("logs")) {
            return logsCompletions(args);
        }
        if (sub.equals("statistics") || sub.equals("stats")) {
            return args.length == 2 ? filter(onlinePlayerNames(), args[1]) : List.of();
        }
        if (sub.equals("reset")) {
            if (args.length == 2) {
                return filter(onlinePlayerNames(), args[1]);
            }
            if (args.length == 3) {
                return filter(gameKeys(), args[2]);
            }
        }
        // An empty list, rather than null, stops Bukkit from falling back to suggesting online
        // player names.
        return List.of();
    }

    private List<String> visibleSubcommands(CommandSender sender) {
        // A LinkedHashSet keeps the listed order for display and drops repeats; statistics and
        // stats are both offered because both aliases are accepted.
        LinkedHashSet<String> options = new LinkedHashSet<>();
        addIf(sender, options, "help", "fochatgames.help");
        addIf(sender, options, "start", "fochatgames.start");
        addIf(sender, options, "custom", "fochatgames.custom");
        addIf(sender, options, "stop", "fochatgames.stop");
        addIf(sender, options, "stopall", "fochatgames.stopall");
        addIf(sender, options, "statistics", "fochatgames.statistics");
        addIf(sender, options, "stats", "fochatgames.statistics");
        addIf(sender, options, "toggle", "fochatgames.toggle");
        addIf(sender, options, "status", "fochatgames.status");
        addIf(sender, options, "logs", "fochatgames.logs");
        addIf(sender, options, "reset", "fochatgames.reset");
        addIf(sender, options, "version", "fochatgames.admin");
        addIf(sender, options, "reload", "fochatgames.admin");
        addIf(sender, options, "editor", "fochatgames.admin");
        return new ArrayList<>(options);
    }

    private void addIf(CommandSender sender, LinkedHashSet<String> options, String option, String permission) {
        // Uses the same admin fallback as require, so the visible list matches what the sender can
        // run, except that help is shown to admins even though its own check ignores admin.
        if (sender.hasPermission(permission) || sender.hasPermission("fochatgames.admin")) {
            options.add(option);
        }
    }

    private List<String> logsCompletions(String[] args) {
        // Only an exact "player" or "global" gets completions past the second argument. Page
        // positions (args[3] for player, args[2] for global) never get suggestions.
        if (args[1].equalsIgnoreCase("player")) {
            if (args.length == 3) {
                return filter(onlinePlayerNames(), args[2]);
            }
            if (args.length == 5) {
                return filter(gameKeys(), args[4]);
            }
            return List.of();
        }
        if (args[1].equalsIgnoreCase("global") && args.length == 4) {
            return filter(gameKeys(), args[3]);
        }
        return List.of();
    }

    private List<String> onlinePlayerNames() {
        // Only online players are suggested, sorted without regard to case.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private List<String> gameKeys() {
        // Keys come in enum declaration order.
        List<String> keys = new ArrayList<>();
        for (GameType type : GameType.values()) {
            keys.add(type.key());
        }
        return keys;
    }

    private List<String> filter(List<String> options, String input) {
        // The prefix match ignores case, and empty input returns every option: "St" matches start,
        // stop, stopall, statistics, stats and status.
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }
}
