// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: players, worlds, plug-ins, the scheduler and the console, in one folder.
 * Everything it shows a player or the console is printed as one line marked with who gets it.
 */
public final class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = List.of(new World("world"), new World("world_nether"), new World("world_the_end"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Logger logger = newLogger();

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A player who has joined, else the offline id a server derives from the name. */
    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase(Locale.ROOT));
        if (known != null) {
            return known;
        }
        return new Offline(offlineId(name), name);
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a plug-in command or alias; any other command line is only printed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) {
            print("[command] " + sender.getName() + " ran /" + line.trim() + " (no plug-in handles it)");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing /" + line, exception);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Host only: what the command's tab completer offers for the last word of the line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = words.length < 2 ? null : pluginManager.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host only: a player joins in the given world (the first world when null). */
    public Player join(String name, boolean op, String worldName) {
        World world = worldName == null ? worlds.getFirst() : getWorld(worldName);
        if (world == null) {
            throw new IllegalArgumentException("No world " + worldName);
        }
        Player player;
        synchronized (this) {
            player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, offlineId(name)));
        }
        player.connect(op, world);
        print("[server] " + name + " joined in " + world.getName() + (op ? " as an operator" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Host only: a player who has joined, online or not. */
    public synchronized Player player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host only: one tick of the main thread. */
    public void tick() {
        scheduler.tick();
    }

    /** Host only: disables the plug-ins, the last loaded first. */
    public void shutdown() {
        List<? extends org.bukkit.plugin.Plugin> loaded = new ArrayList<>(pluginManager.getPlugins()).reversed();
        loaded.forEach(pluginManager::disablePlugin);
    }

    /** Host only: prints one line and keeps it. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Host only: every line printed so far. */
    public List<String> output() {
        return output;
    }

    /** Host only: a logger whose records are printed as the server log. */
    public Logger newLogger() {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    private void log(LogRecord record) {
        print("[log] " + record.getLevel() + " " + record.getMessage() + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace();
        }
    }
}
