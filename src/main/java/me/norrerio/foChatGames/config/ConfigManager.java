/*
 * Loads the plugin's YAML files from the data folder and keeps them in memory. loadAll first
 * copies a bundled default for each file that is missing. It then reads config.yml into a new
 * Settings object, keeps the messages, editor GUI and dialog files as raw configs, and builds one
 * GameDefinition per GameType from games/<key>.yml. The two save methods write one value to disk
 * and then re-read the part it affects. The three game maps are cleared and refilled together, so
 * they always hold the same keys.
 */
package me.norrerio.foChatGames.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.game.GameDefinition;
import me.norrerio.foChatGames.game.GameType;
import me.norrerio.foChatGames.game.Reward;
import me.norrerio.foChatGames.game.TriviaQuestion;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventPriority;

public final class ConfigManager {
    private final FoChatGames plugin;
    /**
     * One entry per GameType after loadGames; games() hands out this same map object, so callers
     * holding it see each later reload.
     */
    private final Map<GameType, GameDefinition> games = new EnumMap<>(GameType.class);
    private final Map<GameType, File> gameFiles = new EnumMap<>(GameType.class);
    private final Map<GameType, YamlConfiguration> gameConfigs = new EnumMap<>(GameType.class);
    /**
     * Replaced as a whole by loadSettings; a reference taken earlier keeps the old values.
     */
    private Settings settings = new Settings();
    private FileConfiguration messages;
    private YamlConfiguration editorGui;
    private YamlConfiguration editorTextDialog;
    private YamlConfiguration editorNumberDialog;

    public ConfigManager(FoChatGames plugin) {
        this.plugin = plugin;
    }

    /**
     * ensureDefaults must run before any read so missing files exist. reloadConfig must run before
     * loadSettings because that reads plugin.getConfig(). loadConfiguration gives an empty config
     * for a missing or unreadable file, so every getter then returns its default.
     */
    public void loadAll() {
        ensureDefaults();
        plugin.reloadConfig();
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
        editorGui = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "guis/editor.yml"));
        editorTextDialog = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "dialogs/editor-text-input.yml"));
        editorNumberDialog = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "dialogs/editor-number-input.yml"));
        loadSettings();
        loadGames();
    }

    /**
     * The whole config.yml is rewritten, not just this path. If save throws, the in-memory value
     * is already set but Settings is not rebuilt.
     */
    public void saveConfigValue(String path, Object value) throws IOException {
        plugin.getConfig().set(path, value);
        plugin.getConfig().save(new File(plugin.getDataFolder(), "config.yml"));
        loadSettings();
    }

    /**
     * Works only after loadGames has filled the maps; before that it throws. loadGames then
     * rebuilds every game, not only this type, and replaces the YamlConfiguration objects, so
     * configs fetched earlier through gameConfig() stop matching the file.
     */
    public void saveGameValue(GameType type, String path, Object value) throws IOException {
        YamlConfiguration config = gameConfigs.get(type);
        File file = gameFiles.get(type);
        if (config == null || file == null) {
            throw new IOException("Missing game config for " + type.key());
        }
        config.set(path, value);
        config.save(file);
        loadGames();
    }

    public Settings settings() { return settings; }
    public FileConfiguration messages() { return messages; }
    public YamlConfiguration editorGui() { return editorGui; }
    public YamlConfiguration editorTextDialog() { return editorTextDialog; }
    public YamlConfiguration editorNumberDialog() { return editorNumberDialog; }
    public Map<GameType, GameDefinition> games() { return games; }
    public GameDefinition game(GameType type) { return games.get(type); }
    public YamlConfiguration gameConfig(GameType type) { return gameConfigs.get(type); }
    public File gameFile(GameType type) { return gameFiles.get(type); }

    /**
     * saveDefaultConfig and saveIfMissing never overwrite an existing file, so admin edits
     * survive. Each GameType gets its own games/<key>.yml.
     */
    private void ensureDefaults() {
        plugin.saveDefaultConfig();
        saveIfMissing("messages.yml");
        saveIfMissing("guis/editor.yml");
        saveIfMissing("dialogs/editor-text-input.yml");
        saveIfMissing("dialogs/editor-number-input.yml");
        saveIfMissing("word-lists/example.txt");
        for (GameType type : GameType.values()) {
            saveIfMissing("games/" + type.key() + ".yml");
        }
    }

    /**
     * The exists check comes first because saveResource logs a warning when the target already
     * exists, even with replace set to false.
     */
    private void saveIfMissing(String path) {
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            plugin.saveResource(path, false);
        }
    }

    /**
     * Fields are filled on a new object and swapped in at the end, so readers never see a
     * half-filled Settings. Durations are clamped: game-duration-seconds: 2 becomes 5, and
     * minimum-players: 0 becomes 1. The start-time string is kept as text and parsed on each
     * nextDelaySeconds call.
     */
    private void loadSettings() {
        Settings loaded = new Settings();
        FileConfiguration config = plugin.getConfig();
        loaded.enabled = config.getBoolean("general.enabled", true);
        loaded.autoStart = config.getBoolean("general.auto-start", true);
        loaded.startTimeSeconds = config.getString("general.start-time-seconds", "180-300");
        loaded.gameDurationSeconds = Math.max(5, config.getInt("general.game-duration-seconds", 45));
        loaded.minimumPlayers = Math.max(1, config.getInt("general.minimum-players", 1));
        loaded.caseSensitive = config.getBoolean("general.case-sensitive", false);
        loaded.notifyWrongCapitalization = config.getBoolean("general.notify-wrong-capitalization", true);
        loaded.cancelWinningChat = config.getBoolean("general.cancel-winning-chat", true);
        loaded.chatListenerPriority = parsePriority(config.getString("general.chat-listener-priority", "NORMAL"));
        loaded.debug = config.getBoolean("general.debug", false);
        loaded.fileLogging = config.getBoolean("general.file-logging", false);
        loaded.nativeDialogsEnabled = config.getBoolean("native-dialogs.enabled", true);
        loaded.nativeDialogsWarnOnFallback = config.getBoolean("native-dialogs.warn-on-fallback", true);
        loaded.rewardChanceMode = config.getString("rewards.chance-mode", "independent").toLowerCase(Locale.ROOT);
        loaded.chatBroadcasts = config.getBoolean("broadcasts.chat", true);
        loaded.titleBroadcasts = config.getBoolean("broadcasts.titles", true);
        loaded.subtitleBroadcasts = config.getBoolean("broadcasts.subtitles", true);
        loaded.actionbarBroadcasts = config.getBoolean("broadcasts.actionbar", true);
        loaded.soundBroadcasts = config.getBoolean("broadcasts.sounds", true);
        // Lowercased so world names can be matched case-insensitively.
        loaded.worldBlacklist.addAll(config.getStringList("world-blacklist").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
        settings = loaded;
    }

    /**
     * Matching is case-insensitive, so "high" gives HIGH. Null, blank or unknown names log a
     * warning and give NORMAL.
     */
    private EventPriority parsePriority(String raw) {
        if (raw == null || raw.isBlank()) {
            plugin.getLogger().warning("Invalid chat listener priority: " + raw + ". Using NORMAL.");
            return EventPriority.NORMAL;
        }
        try {
            return EventPriority.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid chat listener priority: " + raw + ". Using NORMAL.");
            return EventPriority.NORMAL;
        }
    }

    /**
     * Every GameType gets an entry even when its file is missing, in which case every value is its
     * default (chance 100, missing-percent 35, range 1 to 100). Values are stored as read, with no
     * clamping here.
     */
    private void loadGames() {
        games.clear();
        gameFiles.clear();
        gameConfigs.clear();
        for (GameType type : GameType.values()) {
            File file = new File(plugin.getDataFolder(), "games/" + type.key() + ".yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            GameDefinition definition = new GameDefinition(type);
            definition.enabled(config.getBoolean("enabled", true));
            definition.chance(config.getInt("chance", 100));
            definition.displayName(config.getString("display-name", type.defaultDisplayName()));
            definition.missingPercent(config.getInt("missing-percent", 35));
            definition.minimum(config.getInt("minimum", 1));
            definition.maximum(config.getInt("maximum", 100));
            definition.randomizedText(config.getBoolean("randomized-text", false));
            definition.smartScramble(config.getBoolean("smart-scramble", true));
            definition.wordLists().addAll(config.getStringList("word-lists"));
            definition.operators().addAll(config.getStringList("operators"));
            loadTrivia(config, definition);
            loadRewards(config, definition);
            games.put(type, definition);
            gameFiles.put(type, file);
            gameConfigs.put(type, config);
        }
    }

    /**
     * Entries lacking either key are skipped. Other values go through String.valueOf, so answer:
     * 42 becomes "42".
     */
    private void loadTrivia(YamlConfiguration config, GameDefinition definition) {
        for (Map<?, ?> raw : config.getMapList("questions")) {
            Object question = raw.get("question");
            Object answer = raw.get("answer");
            if (question == null || answer == null) continue;
            definition.triviaQuestions().add(new TriviaQuestion(String.valueOf(question), String.valueOf(answer)));
        }
    }

    /**
     * Each raw map is copied into a temporary YamlConfiguration so Reward.from can read it through
     * the config API. The label for index 2 reads "<key>.rewards[2]" and is passed with the
     * logger's warning method.
     */
    private void loadRewards(YamlConfiguration config, GameDefinition definition) {
        List<Map<?, ?>> rawRewards = config.getMapList("rewards");
        for (int index = 0; index < rawRewards.size(); index++) {
            Map<?, ?> raw = rawRewards.get(index);
            YamlConfiguration temp = new YamlConfiguration();
            for (Map.Entry<?, ?> entry : raw.entrySet()) {
                temp.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            String context = definition.type().key() + ".rewards[" + index + "]";
            definition.rewards().add(Reward.from(temp, plugin.getLogger()::warning, context));
        }
    }

    /**
     * Returns an empty list when the type has not been loaded. Each reward becomes a new
     * LinkedHashMap with string keys in file order, so changing the top level of a copy leaves the
     * loaded config alone. Nested values are shared, not copied.
     */
    public List<Map<String, Object>> serializableRewards(GameType type) {
        YamlConfiguration config = gameConfigs.get(type);
        if (config == null) return new ArrayList<>();
        List<Map<String, Object>> rewards = new ArrayList<>();
        for (Map<?, ?> reward : config.getMapList("rewards")) {
            Map<String, Object> copy = new LinkedHashMap<>();
            reward.forEach((key, value) -> copy.put(String.valueOf(key), value));
            rewards.add(copy);
        }
        return rewards;
    }
}
