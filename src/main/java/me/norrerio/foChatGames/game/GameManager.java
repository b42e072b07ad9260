/*
 * Runs the chat games: it schedules automatic rounds, builds each round's prompt and answer,
 * watches chat for the answer, and settles the round by a win or a timeout. startRandom and
 * startCustom build a GameSession through generate and one of the per-type builders, then pass it
 * to startSession. startSession publishes it in the volatile active field and arms a timeout that
 * calls stopActive. handleChat runs on the async chat thread and hands a correct guess to win on
 * the main thread. Both win and stopActive clear active, cancel the timeout and call scheduleNext,
 * so exactly one round can be live and the next automatic round is timed from the end of the last
 * one.
 */
package me.norrerio.foChatGames.game;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.api.ChatGameEndEvent;
import me.norrerio.foChatGames.api.ChatGameStartEvent;
import me.norrerio.foChatGames.api.ChatGameWinEvent;
import me.norrerio.foChatGames.config.Settings;
import me.norrerio.foChatGames.storage.PlayerStats;
import me.norrerio.foChatGames.util.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.scheduler.BukkitTask;

public final class GameManager {
    private final FoChatGames plugin;
    private final WordListManager wordLists;
    private final Random random = new Random();
    /**
     * Has no handler methods of its own; it is only the handle under which registerChatListener
     * registers the executor, so that HandlerList.unregisterAll can remove that registration
     * again.
     */
    private final Listener chatListener = new Listener() {
    };
    /**
     * Volatile because handleChat reads it on the async chat thread while the main thread sets and
     * clears it; null means no round is running.
     */
    private volatile GameSession active;
    /**
     * Pending automatic start, cancelled and replaced by every scheduleNext call.
     */
    private BukkitTask timerTask;
    private BukkitTask timeoutTask;
    /**
     * Wall-clock time of the pending automatic start, or 0 when auto start is off;
     * secondsUntilNext reads it.
     */
    private long nextRunAtMillis;

    public GameManager(FoChatGames plugin, WordListManager wordLists) {
        this.plugin = plugin;
        this.wordLists = wordLists;
    }

    /**
     * The listener must be registered before the first round can start, or no answers would be
     * seen.
     */
    public void start() {
        registerChatListener();
        scheduleNext();
    }

    /**
     * A running round keeps its session; only the timers and the chat hook are removed, so it can
     * no longer be won or time out.
     */
    public void stopScheduler() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        HandlerList.unregisterAll(chatListener);
        plugin.log().info("Game scheduler stopped.");
    }

    /**
     * Re-registering applies a changed chatListenerPriority, and scheduleNext restarts the
     * countdown with the reloaded delay; a running round is left alone.
     */
    public void reload() {
        HandlerList.unregisterAll(chatListener);
        registerChatListener();
        scheduleNext();
    }

    public GameSession active() {
        return active;
    }

    /**
     * Integer division truncates, so 2.9 s left reads as 2, and a time already passed reads as 0.
     */
    public int secondsUntilNext() {
        if (nextRunAtMillis <= 0) {
            return 0;
        }
        return Math.max(0, (int) ((nextRunAtMillis - System.currentTimeMillis()) / 1000L));
    }

    /**
     * Seeing a round needs the database toggle as well as an allowed world, while canWinGames
     * checks only the world, so a player who turned games off can still answer.
     */
    public boolean canSeeGames(Player player) {
        return !blacklisted(player) && plugin.database().enabled(player.getUniqueId(), player.getName());
    }

    public boolean canWinGames(Player player) {
        return !blacklisted(player);
    }

    /**
     * Automatic calls (manual false) reschedule on each refusal so the timer keeps running. When a
     * round is already active the method returns without rescheduling, because the end of that
     * round calls scheduleNext.
     */
    public boolean startRandom(GameType requested, boolean manual) {
        if (active != null) {
            return false;
        }
        if (!manual && !plugin.configs().settings().enabled) {
            scheduleNext();
            return false;
        }
        // Counts players in allowed worlds; manual starts skip this minimum.
        if (!manual && eligiblePlayerCount() < plugin.configs().settings().minimumPlayers) {
            plugin.log().debug("Skipped auto game: not enough players.");
            scheduleNext();
            return false;
        }

        GameType type = requested == null ? pickWeightedGame() : requested;
        if (type == null) {
            scheduleNext();
            return false;
        }
        GameSession session = generate(type, false, List.of());
        if (session == null) {
            scheduleNext();
            return false;
        }
        return startSession(session);
    }

    /**
     * The meaning of the settings list depends on the type; see the per-type builders below. A
     * null type or a running round is refused before anything is built.
     */
    public boolean startCustom(GameType type, List<String> settings) {
        if (active != null || type == null) {
            return false;
        }
        GameSession session = generate(type, true, settings);
        return session != null && startSession(session);
    }

    /**
     * Returns false when nothing is running. With broadcastEnd false the round ends without any
     * player-facing message, but the end event still fires and the next round is still scheduled.
     */
    public boolean stopActive(boolean broadcastEnd) {
        GameSession session = active;
        if (session == null) {
            return false;
        }
        // Cleared first so that a chat answer racing with this call finds no round.
        active = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (broadcastEnd) {
            broadcastEnd(session);
            plugin.log().info("Game ended without winner: " + session.type().key() + " answer=" + session.answer());
        } else {
            plugin.log().info("Game stopped silently: " + session.type().key());
        }
        Bukkit.getPluginManager().callEvent(new ChatGameEndEvent(session));
        scheduleNext();
        return true;
    }

    /**
     * Returns whether the chat message should be cancelled. A player with an open editor prompt is
     * skipped so that their typed input is not taken as a guess.
     */
    public boolean handleChat(AsyncPlayerChatEvent event) {
        GameSession session = active;
        if (session == null || event.isCancelled()) {
            return false;
        }
        Player player = event.getPlayer();
        if (plugin.editor().hasPrompt(player.getUniqueId())) {
            return false;
        }
        if (!canWinGames(player)) {
            return false;
        }

        // Only surrounding whitespace is trimmed; inner spacing must match the answer exactly.
        String message = event.getMessage().trim();
        Settings settings = plugin.configs().settings();
        boolean exact = message.equals(session.answer());
        boolean ciMatch = message.equalsIgnoreCase(session.answer());

        // Case-sensitive mode with notification: an answer right in every letter but wrong in case
        // gets a hint and does not win. Without notification it simply falls through and is not
        // counted.
        if (!exact && ciMatch && settings.caseSensitive && settings.notifyWrongCapitalization) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.messages().send(player, "game.wrong-capitalization"));
            return false;
        }

        if (exact || (!settings.caseSensitive && ciMatch)) {
            // The win is deferred to the main thread because Bukkit state changes cannot run on
            // the async chat thread. Two players may both queue a win here, so win checks again
            // that the session is still active.
            Bukkit.getScheduler().runTask(plugin, () -> win(player, session));
            return settings.cancelWinningChat;
        }
        return false;
    }

    private void registerChatListener() {
        // The registration passes ignoreCancelled false, so cancelled messages still arrive and
        // handleChat filters them itself.
        EventExecutor executor = (ignored, event) -> {
            if (event instanceof AsyncPlayerChatEvent chatEvent && handleChat(chatEvent)) {
                chatEvent.setCancelled(true);
            }
        };
        plugin.getServer().getPluginManager().registerEvent(AsyncPlayerChatEvent.class, chatListener,
                plugin.configs().settings().chatListenerPriority, executor, plugin, false);
    }

    /**
     * Any earlier pending start is cancelled first, so at most one automatic start is ever queued.
     */
    private void scheduleNext() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        Settings settings = plugin.configs().settings();
        if (!settings.autoStart) {
            nextRunAtMillis = 0L;
            plugin.log().debug("Auto game scheduler disabled.");
            return;
        }
        int delaySeconds = settings.nextDelaySeconds();
        nextRunAtMillis = System.currentTimeMillis() + delaySeconds * 1000L;
        // The delay is in server ticks at 20 per second, so 30 s becomes 600 ticks.
        timerTask = Bukkit.getScheduler().runTaskLater(plugin, () -> startRandom(null, false), delaySeconds * 20L);
        plugin.log().debug("Next automatic game scheduled in " + delaySeconds + "s.");
    }

    /**
     * A listener may cancel ChatGameStartEvent, and then the round is dropped and the next one
     * scheduled. Otherwise the round is recorded, announced and given a timeout of
     * gameDurationSeconds.
     */
    private boolean startSession(GameSession session) {
        ChatGameStartEvent event = new ChatGameStartEvent(session);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            plugin.log().warning("Game start cancelled by API: " + session.type().key());
            scheduleNext();
            return false;
        }

        active = session;
        plugin.database().recordStart(session.type());
        plugin.log().info("Game started: " + session.type().key() + " prompt=" + session.prompt() + " custom=" + session.custom());
        broadcastStart(session);
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A timeout fires only against the session that armed it, so a stale task cannot end a
            // later round.
            if (active == session) {
                stopActive(true);
            }
        }, plugin.configs().settings().gameDurationSeconds * 20L);
        return true;
    }

    /**
     * If a listener cancels ChatGameWinEvent, the round stays active and can still be won by
     * someone else. On success the order is: clear the round, stop the timeout, record the win,
     * hand out rewards, announce, schedule the next round.
     */
    private void win(Player player, GameSession session) {
        if (active != session) {
            return;
        }
        // Clamped to at least 1 ms, so a recorded time is never zero.
        long timeMs = Math.max(1L, System.currentTimeMillis() - session.startedAtMillis());
        ChatGameWinEvent event = new ChatGameWinEvent(session, player, timeMs);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            plugin.log().warning("Game win cancelled by API: " + session.type().key() + " winner=" + player.getName());
            return;
        }

        active = null;
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        plugin.database().recordWin(player.getUniqueId(), player.getName(), session.type(), timeMs);
        giveRewards(player, session);
        broadcastWin(player, session, timeMs);
        plugin.log().info("Game won: " + session.type().key() + " winner=" + player.getName() + " timeMs=" + timeMs);
        scheduleNext();
    }

    /**
     * In the default mode each reward is rolled on its own, so chance 25 pays about one win in
     * four and several rewards can pay at once. The weighted_one mode hands out exactly one.
     */
    private void giveRewards(Player player, GameSession session) {
        GameDefinition definition = plugin.configs().game(session.type());
        if (definition == null || definition.rewards().isEmpty()) {
            return;
        }
        if ("weighted_one".equalsIgnoreCase(plugin.configs().settings().rewardChanceMode)) {
            giveWeightedReward(player, session, definition.rewards());
            return;
        }
        for (Reward reward : definition.rewards()) {
            if (random.nextDouble() * 100.0D <= reward.chance()) {
                giveReward(player, session, reward);
            }
        }
    }

    /**
     * Chances act as weights: with chances 30 and 10 the total is 40, a roll of 0–30 gives the
     * first reward and above 30 the second. A zero or negative total gives nothing.
     */
    private void giveWeightedReward(Player player, GameSession session, List<Reward> rewards) {
        double total = rewards.stream().mapToDouble(Reward::chance).sum();
        if (total <= 0) {
            return;
        }
        double roll = random.nextDouble() * total;
        double current = 0;
        for (Reward reward : rewards) {
            current += reward.chance();
            if (roll <= current) {
                giveReward(player, session, reward);
                return;
            }
        }
    }

    /**
     * Commands get %player%, %game% (the type key) and %answer% replaced before they run.
     */
    private void giveReward(Player player, GameSession session, Reward reward) {
        Map<String, String> placeholders = Map.of(
                "player", player.getName(),
                "game", session.type().key(),
                "answer", session.answer());
        switch (reward.type()) {
            case CONSOLE_COMMAND -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replacePercent(reward.command(), placeholders));
            case PLAYER_COMMAND -> player.performCommand(replacePercent(reward.command(), placeholders));
            case ITEM -> {
                ItemStack itemStack = reward.itemStack();
                // addItem returns what did not fit, and that is dropped at the player's feet so
                // nothing is lost with a full inventory.
                player.getInventory().addItem(itemStack).values()
                        .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            }
        }
    }

    private String replacePercent(String input, Map<String, String> placeholders) {
        String output = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return output;
    }

    /**
     * Chat goes out through broadcastGame, while titles, the action bar and sound are sent only to
     * players who pass canSeeGames. The title call is skipped when both title parts are off, and a
     * disabled part is sent as an empty string.
     */
    private void broadcastStart(GameSession session) {
        Settings settings = plugin.configs().settings();
        Map<String, String> tokens = gameTokens(session, 0L, null);
        if (settings.chatBroadcasts) {
            plugin.messages().broadcastGame("game.start.chat", "game.start.hover", tokens);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!canSeeGames(player)) {
                continue;
            }
            if (settings.titleBroadcasts || settings.subtitleBroadcasts) {
                plugin.messages().title(player,
                        settings.titleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.start.title"), tokens) : "",
                        settings.subtitleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.start.subtitle"), tokens) : "");
            }
            if (settings.actionbarBroadcasts) {
                plugin.messages().actionbar(player, plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.start.actionbar"), tokens));
            }
            plugin.messages().playConfiguredSound(player, "sounds.start");
        }
    }

    /**
     * Same delivery as broadcastStart, using the game.win message paths and the win sound, with
     * tokens that carry the winner.
     */
    private void broadcastWin(Player winner, GameSession session, long timeMs) {
        Settings settings = plugin.configs().settings();
        Map<String, String> tokens = gameTokens(session, timeMs, winner);
        if (settings.chatBroadcasts) {
            plugin.messages().broadcastGame("game.win.chat", "game.win.hover", tokens);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!canSeeGames(player)) {
                continue;
            }
            if (settings.titleBroadcasts || settings.subtitleBroadcasts) {
                plugin.messages().title(player,
                        settings.titleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.win.title"), tokens) : "",
                        settings.subtitleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.win.subtitle"), tokens) : "");
            }
            if (settings.actionbarBroadcasts) {
                plugin.messages().actionbar(player, plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.win.actionbar"), tokens));
            }
            plugin.messages().playConfiguredSound(player, "sounds.win");
        }
    }

    /**
     * Same delivery as broadcastStart, using the game.end message paths; the tokens still contain
     * the answer so it can be revealed.
     */
    private void broadcastEnd(GameSession session) {
        Settings settings = plugin.configs().settings();
        Map<String, String> tokens = gameTokens(session, 0L, null);
        if (settings.chatBroadcasts) {
            plugin.messages().broadcastGame("game.end.chat", "game.end.hover", tokens);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!canSeeGames(player)) {
                continue;
            }
            if (settings.titleBroadcasts || settings.subtitleBroadcasts) {
                plugin.messages().title(player,
                        settings.titleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.end.title"), tokens) : "",
                        settings.subtitleBroadcasts ? plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.end.subtitle"), tokens) : "");
            }
            if (settings.actionbarBroadcasts) {
                plugin.messages().actionbar(player, plugin.messages().formatNoPrefix(plugin.messages().messagePathText("game.end.actionbar"), tokens));
            }
            plugin.messages().playConfiguredSound(player, "sounds.end");
        }
    }

    /**
     * Builds the placeholder map for every announcement. Time is passed as seconds, so 2500 ms
     * gives 2.5. Without a winner, player is empty, wins is 0 and record is a dash.
     */
    private Map<String, String> gameTokens(GameSession session, long timeMs, Player winner) {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("game", session.displayName());
        tokens.put("prompt", session.prompt());
        tokens.put("answer", session.answer());
        tokens.put("duration", String.valueOf(plugin.configs().settings().gameDurationSeconds));
        tokens.put("time", NumberUtil.formatSeconds(timeMs / 1000.0D));
        tokens.put("player", winner == null ? "" : winner.getName());
        if (winner != null) {
            // Read after recordWin, so the win announcement shows totals that already include this
            // win.
            PlayerStats stats = plugin.database().stats(winner.getUniqueId(), winner.getName());
            tokens.put("wins", NumberUtil.format(stats.totalWins()));
            tokens.put("record", NumberUtil.formatSeconds(stats.bestRecordMs() / 1000.0D));
        } else {
            tokens.put("wins", "0");
            tokens.put("record", "-");
        }
        return tokens;
    }

    /**
     * Games that are disabled or have a chance of zero or less are dropped. With weights 3 and 1
     * the total is 4 and the roll falls in 1..4: rolls 1–3 pick the first game and 4 the second.
     * Returns null when nothing has a positive weight.
     */
    private GameType pickWeightedGame() {
        List<GameDefinition> weighted = plugin.configs().games().values().stream()
                .filter(GameDefinition::enabled)
                .filter(definition -> definition.chance() > 0)
                .toList();
        int total = weighted.stream().mapToInt(GameDefinition::chance).sum();
        if (total <= 0) {
            return null;
        }
        int roll = random.nextInt(total) + 1;
        int current = 0;
        for (GameDefinition definition : weighted) {
            current += definition.chance();
            if (roll <= current) {
                return definition.type();
            }
        }
        return weighted.getFirst().type();
    }

    private int eligiblePlayerCount() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (canWinGames(player)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The world name is lower-cased before the lookup, so only lower-case blacklist entries can
     * match.
     */
    private boolean blacklisted(Player player) {
        return plugin.configs().settings().worldBlacklist.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null when the type has no loaded definition; the callers then treat the start as
     * failed.
     */
    private GameSession generate(GameType type, boolean custom, List<String> settings) {
        GameDefinition definition = plugin.configs().game(type);
        if (definition == null) {
            return null;
        }
        return switch (type) {
            case COMPLETION -> completion(definition, custom, settings);
            case GUESS_THE_NUMBER -> guessNumber(definition, custom, settings);
            case MATH -> math(definition, custom, settings);
            case TRIVIA -> trivia(definition, custom, settings);
            case TYPE -> typeGame(definition, custom, settings);
            case UNREVERSE -> unreverse(definition, custom, settings);
            case UNSCRAMBLE -> unscramble(definition, custom, settings);
        };
    }

    /**
     * Custom settings: the word, then an optional hide percentage. A percentage that cannot be
     * parsed falls back to the configured one.
     */
    private GameSession completion(GameDefinition definition, boolean custom, List<String> settings) {
        String answer = custom && !settings.isEmpty() ? settings.getFirst() : randomWord(definition);
        int percent = custom && settings.size() > 1 ? parseInt(settings.get(1), definition.missingPercent()) : definition.missingPercent();
        String prompt = hideLetters(answer, percent);
        return new GameSession(definition.type(), definition.displayName(), prompt, answer, custom);
    }

    /**
     * Custom settings: min and max, which are required together, then an optional fixed answer. An
     * answer that cannot be parsed becomes min, and a max below min is raised to min.
     */
    private GameSession guessNumber(GameDefinition definition, boolean custom, List<String> settings) {
        int min = definition.minimum();
        int max = definition.maximum();
        Integer answer = null;
        if (custom && settings.size() >= 2) {
            min = parseInt(settings.get(0), min);
            max = parseInt(settings.get(1), max);
            if (settings.size() >= 3) {
                answer = parseInt(settings.get(2), min);
            }
        }
        if (max < min) {
            max = min;
        }
        // The long arithmetic keeps the bound from overflowing for wide ranges; min 1 and max 10
        // give nextLong(10), so 0–9 plus 1 yields 1–10.
        int value = answer == null ? (int) (min + random.nextLong(max - (long) min + 1)) : answer;
        String prompt = "Guess a number between " + min + " and " + max;
        return new GameSession(definition.type(), definition.displayName(), prompt, String.valueOf(value), custom);
    }

    private GameSession math(GameDefinition definition, boolean custom, List<String> settings) {
        // Custom settings give the prompt and the answer verbatim.
        if (custom && settings.size() >= 2) {
            return new GameSession(definition.type(), definition.displayName(), settings.get(0), settings.get(1), true);
        }
        // The bounds are ordered, so a reversed configuration still works.
        int min = Math.min(definition.minimum(), definition.maximum());
        int max = Math.max(definition.minimum(), definition.maximum());
        int left = (int) (min + random.nextLong(max - (long) min + 1));
        int right = (int) (min + random.nextLong(max - (long) min + 1));
        List<String> operators = definition.operators().isEmpty() ? List.of("add", "subtract", "multiply") : definition.operators();
        String operator = operators.get(random.nextInt(operators.size())).toLowerCase(Locale.ROOT);
        // Operators are matched as a word or a symbol. Anything else, including add, becomes
        // addition, and results are computed in long so that large operands do not overflow.
        return switch (operator) {
            case "subtract", "-" -> new GameSession(definition.type(), definition.displayName(), left + " - " + right, String.valueOf((long) left - right), false);
            case "multiply", "*" -> new GameSession(definition.type(), definition.displayName(), left + " x " + right, String.valueOf((long) left * right), false);
            default -> new GameSession(definition.type(), definition.displayName(), left + " + " + right, String.valueOf((long) left + right), false);
        };
    }

    private GameSession trivia(GameDefinition definition, boolean custom, List<String> settings) {
        if (custom && settings.size() >= 2) {
            return new GameSession(definition.type(), definition.displayName(), settings.get(0), settings.get(1), true);
        }
        List<TriviaQuestion> questions = definition.triviaQuestions();
        // When no questions are configured, a single built-in question is used.
        TriviaQuestion question = questions.isEmpty()
                ? new TriviaQuestion("What mob explodes near players?", "creeper")
                : questions.get(random.nextInt(questions.size()));
        return new GameSession(definition.type(), definition.displayName(), question.question(), question.answer(), false);
    }

    private GameSession typeGame(GameDefinition definition, boolean custom, List<String> settings) {
        String answer = custom && !settings.isEmpty() ? settings.getFirst() : randomWord(definition);
        // With randomizedText the expected answer is the random-case prompt itself, so in
        // case-sensitive mode the player has to copy the capitalization too.
        String prompt = definition.randomizedText() ? randomCase(answer) : answer;
        String expected = definition.randomizedText() ? prompt : answer;
        return new GameSession(definition.type(), definition.displayName(), prompt, expected, custom);
    }

    private GameSession unreverse(GameDefinition definition, boolean custom, List<String> settings) {
        String word = custom && !settings.isEmpty() ? settings.getFirst() : randomWord(definition);
        // The random casing is applied before the reversal, so the answer keeps the case shown in
        // reverse: Stone is shown as enotS.
        String answer = definition.randomizedText() ? randomCase(word) : word;
        String prompt = new StringBuilder(answer).reverse().toString();
        return new GameSession(definition.type(), definition.displayName(), prompt, answer, custom);
    }

    private GameSession unscramble(GameDefinition definition, boolean custom, List<String> settings) {
        String answer = custom && !settings.isEmpty() ? settings.getFirst() : randomWord(definition);
        String prompt = scramble(answer, definition.smartScramble());
        return new GameSession(definition.type(), definition.displayName(), prompt, answer, custom);
    }

    private String randomWord(GameDefinition definition) {
        List<String> words = wordLists.words(definition.wordLists());
        return words.get(random.nextInt(words.size()));
    }

    /**
     * Only non-whitespace characters can be hidden, and at least one always is. With ice cream (8
     * letters) and 40 percent, round(3.2) gives 3 underscores. An all-whitespace answer hides
     * nothing, because the loop is capped at the number of candidates.
     */
    private String hideLetters(String answer, int percent) {
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < answer.length(); index++) {
            if (!Character.isWhitespace(answer.charAt(index))) {
                indexes.add(index);
            }
        }
        Collections.shuffle(indexes, random);
        int hide = Math.max(1, Math.round(indexes.size() * (percent / 100.0F)));
        char[] chars = answer.toCharArray();
        for (int index = 0; index < Math.min(hide, indexes.size()); index++) {
            chars[indexes.get(index)] = '_';
        }
        return new String(chars);
    }

    /**
     * Smart mode shuffles each space-separated word on its own, so word count and word lengths
     * stay visible.
     */
    private String scramble(String answer, boolean smart) {
        if (!smart) {
            return shuffle(answer);
        }
        String[] parts = answer.split(" ");
        for (int index = 0; index < parts.length; index++) {
            parts[index] = shuffle(parts[index]);
        }
        return String.join(" ", parts);
    }

    /**
     * Strings shorter than two characters, or made of one repeated character, cannot change and
     * are returned as is. Otherwise up to 8 shuffles are tried until the result differs from the
     * input ignoring case, and the last attempt is kept even if it still matches.
     */
    private String shuffle(String input) {
        if (input.length() < 2 || input.chars().distinct().count() < 2) {
            return input;
        }
        String output = input;
        for (int attempt = 0; attempt < 8 && output.equalsIgnoreCase(input); attempt++) {
            output = shuffledOnce(input);
        }
        return output;
    }

    /**
     * A Fisher-Yates shuffle driven by the shared Random.
     */
    private String shuffledOnce(String input) {
        List<Character> chars = new ArrayList<>();
        for (char character : input.toCharArray()) {
            chars.add(character);
        }
        for (int index = chars.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            char temp = chars.get(index);
            chars.set(index, chars.get(swap));
            chars.set(swap, temp);
        }
        StringBuilder builder = new StringBuilder();
        chars.forEach(builder::append);
        return builder.toString();
    }

    private String randomCase(String input) {
        StringBuilder builder = new StringBuilder();
        for (char character : input.toCharArray()) {
            builder.append(random.nextBoolean() ? Character.toUpperCase(character) : Character.toLowerCase(character));
        }
        return builder.toString();
    }

    private int parseInt(String input, int fallback) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Returns the never text for 0 or less. Otherwise 45 s ago gives "45s ago" and 90 s gives "1m
     * ago", while an hour or more falls back to the ISO-8601 UTC timestamp.
     */
    public String formatLast(long millis) {
        if (millis <= 0) {
            return plugin.messages().messagePathText("status.never");
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - millis) / 1000L);
        if (seconds < 60) {
            return seconds + "s ago";
        }
        if (seconds < 3600) {
            return seconds / 60L + "m ago";
        }
        return Instant.ofEpochMilli(millis).toString();
    }
}
