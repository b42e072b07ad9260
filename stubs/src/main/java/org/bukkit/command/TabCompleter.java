// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
