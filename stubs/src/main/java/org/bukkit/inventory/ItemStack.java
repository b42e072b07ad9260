// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material. It saves into a config as a map marked "==: ItemStack" and loads back.
 */
public final class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Every stack holds 64 here whatever the material, while Bukkit gives the material's own
        // limit, such as 1 for tools.
        return 64;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or null for air, as a server gives it. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        // Only name and lore are compared, so flags never matter here; Bukkit compares the whole
        // meta.
        return other != null && type == other.type && Objects.equals(describe(meta), describe(other.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        // Only name and lore are saved, so flags are lost on a round trip; Bukkit saves the whole
        // meta.
        if (meta != null && meta.hasDisplayName()) {
            map.put("name", meta.getDisplayName());
        }
        if (meta != null && meta.getLore() != null) {
            map.put("lore", meta.getLore());
        }
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack stack = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number number ? number.intValue() : 1);
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta itemMeta = new ItemMeta();
            itemMeta.setDisplayName((String) map.get("name"));
            itemMeta.setLore((List<String>) map.get("lore"));
            stack.setItemMeta(itemMeta);
        }
        return stack;
    }

    private static String describe(ItemMeta itemMeta) {
        return itemMeta == null ? null : itemMeta.getDisplayName() + itemMeta.getLore();
    }

    @Override
    public String toString() {
        return type.name() + " x" + amount + (meta != null && meta.hasDisplayName() ? " (" + meta.getDisplayName() + ")" : "");
    }
}
