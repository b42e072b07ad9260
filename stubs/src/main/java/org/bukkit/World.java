// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final List<ItemStack> drops = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        drops.add(item.clone());
        Bukkit.getServer().print("[" + name + "] item dropped at " + (int) location.x() + "," + (int) location.y() + "," + (int) location.z() + ": " + item);
    }

    /** Host only: the items dropped in this world so far. */
    public List<ItemStack> drops() {
        return drops;
    }
}
