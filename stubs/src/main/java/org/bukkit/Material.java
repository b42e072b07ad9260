// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

import java.util.Locale;

/**
 * A small set of blocks and items: those the plug-in and its bundled files name, and a few more
 * so the built-in word lists have words.
 */
public enum Material {
    AIR(true, false),
    STONE(true, true), GRASS_BLOCK(true, true), DIRT(true, true), COBBLESTONE(true, true), OAK_LOG(true, true),
    OAK_PLANKS(true, true), SAND(true, true), GRAVEL(true, true), GLASS(true, true), DIAMOND_ORE(true, true),
    IRON_ORE(true, true), GOLD_BLOCK(true, true), DIAMOND_BLOCK(true, true), CHEST(true, true),
    CRAFTING_TABLE(true, true), FURNACE(true, true), COMMAND_BLOCK(true, true), RED_CONCRETE(true, true),
    LIME_CONCRETE(true, true), GRAY_STAINED_GLASS_PANE(true, true), BLACK_STAINED_GLASS_PANE(true, true),
    BARRIER(true, true), PLAYER_HEAD(true, true), COMPARATOR(true, true), REPEATER(true, true), WATER(true, false),
    DIAMOND(false, true), EMERALD(false, true), GOLD_INGOT(false, true), IRON_INGOT(false, true),
    GOLD_NUGGET(false, true), BOOK(false, true), CLOCK(false, true), NAME_TAG(false, true), LIME_DYE(false, true),
    RED_DYE(false, true), PAPER(false, true), SHEARS(false, true), COMPASS(false, true), LAVA_BUCKET(false, true),
    ARROW(false, true), DIAMOND_SWORD(false, true), BREAD(false, true), APPLE(false, true),
    EXPERIENCE_BOTTLE(false, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Accepts "DIAMOND", "diamond" or "minecraft:diamond"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_').replace('-', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
