// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** What a player has open: a top inventory above the player's own. */
public record InventoryView(Player player, Inventory top) {
    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }
}
