// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
