/*
 * Bootstraps the plugin: onEnable builds the services in a fixed order, opens the SQLite store,
 * wires both commands and the listeners, then starts the game scheduler and an update check.
 * Configuration is loaded first because the logger reads its file-logging setting from it. If the
 * database cannot be opened, the plugin disables itself before any command, listener or game start
 * is wired up. reloadEverything refreshes the existing service objects in place rather than
 * recreating them. Other classes reach these shared services through the accessor methods.
 */
package me.norrerio.foChatGames;

import java.sql.SQLException;

import me.norrerio.foChatGames.command.ChatGamesCommand;
import me.norrerio.foChatGames.config.ConfigManager;
import me.norrerio.foChatGames.editor.EditorService;
import me.norrerio.foChatGames.editor.input.DialogCompatibility;
import me.norrerio.foChatGames.game.GameManager;
import me.norrerio.foChatGames.game.WordListManager;
import me.norrerio.foChatGames.hook.PlaceholderHook;
import me.norrerio.foChatGames.listener.PlayerJoinListener;
import me.norrerio.foChatGames.message.LogService;
import me.norrerio.foChatGames.message.MessageService;
import me.norrerio.foChatGames.storage.Database;
import me.norrerio.foChatGames.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoChatGames extends JavaPlugin {
    private ConfigManager configs;
    private MessageService messages;
    private LogService log;
    private Database database;
    private WordListManager wordLists;
    private GameManager games;
    private UpdateChecker updates;
    private EditorService editor;
    private DialogCompatibility dialogCompatibility;

    @Override
    public void onEnable() {
        configs = new ConfigManager(this);
        configs.loadAll();
        messages = new MessageService(this);
        log = new LogService(this);
        log.startup(configs.settings().fileLogging);
        database = new Database(this);
        wordLists = new WordListManager(this);
        wordLists.load();
        games = new GameManager(this, wordLists);
        updates = new UpdateChecker(this);
        dialogCompatibility = new DialogCompatibility(this);
        dialogCompatibility.logStartupStatus();
        editor = new EditorService(this);
        editor.refreshInputGuiService();
        // The database opens only after every service exists. The early return on failure skips
        // command registration, listeners, placeholders and games.start.
        try {
            database.open();
        } catch (SQLException exception) {
            log.error("Failed to open userdata.db. Disabling plugin.", exception);
            // Disabling here makes Bukkit call onDisable, which still finds games and log set, so
            // the scheduler is stopped and the log is shut down.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        ChatGamesCommand chatGamesCommand = new ChatGamesCommand(this);
        getCommand("fochatgames").setExecutor(chatGamesCommand);
        getCommand("fochatgames").setTabCompleter(chatGamesCommand);
        getCommand("fochatgamesadmin").setExecutor(chatGamesCommand);
        getCommand("fochatgamesadmin").setTabCompleter(chatGamesCommand);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        // The editor service is registered as an event listener as well as being used by the
        // editor subcommand.
        Bukkit.getPluginManager().registerEvents(editor, this);
        registerPlaceholders();
        games.start();
        updates.checkAsync(true);
        log.info("Enabled. Java 21, Spigot/Paper 1.21.x, 26.1.x, and 26.2.x target, SQLite userdata.db.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after an enable that threw before
        // every service was created.
        if (games != null) {
            games.stopScheduler();
        }
        // The scheduler is stopped before the database is closed. The log is shut down last so
        // that the "Disabled." line is still written.
        if (database != null) {
            database.close();
        }
        if (log != null) {
            log.info("Disabled.");
            log.shutdown();
        }
    }

    /**
     * The same objects are reused and the database is not reopened. Configs load first because the
     * log level, dialog status, word lists and games all read from them, and word lists load
     * before games.reload.
     */
    public void reloadEverything() {
        log.info("Reload started.");
        configs.loadAll();
        log.reload(configs.settings().fileLogging);
        dialogCompatibility.logStartupStatus();
        wordLists.load();
        games.reload();
        editor.refreshInputGuiService();
        log.info("Reload completed.");
    }

    public ConfigManager configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public LogService log() {
        return log;
    }

    public Database database() {
        return database;
    }

    public WordListManager wordLists() {
        return wordLists;
    }

    public GameManager games() {
        return games;
    }

    public UpdateChecker updates() {
        return updates;
    }

    public EditorService editor() {
        return editor;
    }

    public DialogCompatibility dialogCompatibility() {
        return dialogCompatibility;
    }

    /**
     * PlaceholderAPI is optional, so the hook object is only built when that plugin is present on
     * the server.
     */
    private void registerPlaceholders() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            log.info("PlaceholderAPI not found. Placeholders disabled.");
            return;
        }
        new PlaceholderHook(this).register();
        log.info("PlaceholderAPI placeholders registered.");
    }
}
