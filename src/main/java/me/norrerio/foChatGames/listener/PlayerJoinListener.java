/*
 * Registers every joining player with the database. For players with the admin permission, it also
 * schedules an update check that notifies them. The check runs 40 ticks later, about two seconds
 * at the normal tick rate, instead of during the join event itself.
 */
package me.norrerio.foChatGames.listener;

import me.norrerio.foChatGames.FoChatGames;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final FoChatGames plugin;

    public PlayerJoinListener(FoChatGames plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.database().ensurePlayer(player.getUniqueId(), player.getName());

        if (!player.hasPermission("fochatgames.admin")) {
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.updates().checkAndNotifyJoin(player), 40L);
    }
}
