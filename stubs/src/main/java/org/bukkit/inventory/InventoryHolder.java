// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
