// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml, run by its executor. */
public class Command {
    private final String name;
    private final List<String> aliases;
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public Command(String name, List<String> aliases, Plugin plugin) {
        this.name = name;
        this.aliases = aliases;
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
