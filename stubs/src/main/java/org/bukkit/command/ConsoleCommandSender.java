// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import net.md_5.bungee.api.ChatColor;

/** The server console: it holds every permission. */
public final class ConsoleCommandSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        Bukkit.getServer().print("[to console] " + plain);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    /** Host only: the messages the console has received, without colour codes. */
    public List<String> messages() {
        return messages;
    }
}
