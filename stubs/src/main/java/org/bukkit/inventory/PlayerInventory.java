// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Bukkit;

/** The 36 slots a player carries. */
public final class PlayerInventory extends Inventory {
    private final String owner;

    public PlayerInventory(String owner) {
        super(null, 36, "Inventory");
        this.owner = owner;
    }

    /**
     * Tops up similar stacks, then fills empty slots; returns what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index].clone();
            for (int slot = 0; slot < getSize() && item.getAmount() > 0; slot++) {
                ItemStack present = getItem(slot);
                int room = present == null ? item.getMaxStackSize() : present.isSimilar(item) ? item.getMaxStackSize() - present.getAmount() : 0;
                int moved = Math.min(room, item.getAmount());
                if (moved > 0) {
                    ItemStack placed = present == null ? item.clone() : present;
                    placed.setAmount((present == null ? 0 : present.getAmount()) + moved);
                    setItem(slot, placed);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            if (item.getAmount() < items[index].getAmount()) {
                Bukkit.getServer().print("[to " + owner + "] item received: " + items[index].getType().name() + " x" + (items[index].getAmount() - item.getAmount()));
            }
            if (item.getAmount() > 0) {
                leftovers.put(index, item);
            }
        }
        return leftovers;
    }
}
