// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}
