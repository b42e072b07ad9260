// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
