// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null ? null : item.clone();
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Host only: the title it was created with. */
    public String title() {
        return title;
    }
}
