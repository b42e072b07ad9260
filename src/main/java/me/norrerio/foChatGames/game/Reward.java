/*
 * Describes one prize a chat game can hand out and builds it from a configuration section. The
 * type is one of three kinds: a console command, a player command, or an item. Parsing falls back
 * to defaults and reports each problem to an optional warning sink instead of failing. The item is
 * copied on the way in and on the way out, so a caller cannot change the stored stack.
 */
package me.norrerio.foChatGames.game;

import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class Reward {

    public enum Type {
        CONSOLE_COMMAND,
        PLAYER_COMMAND,
        ITEM
    }

    private final Type type;
    private final double chance;
    private final String command;
    private final ItemStack itemStack;

    /**
     * Normalises its inputs so the fields are never null. A negative chance becomes 0. A null
     * command becomes "". A null item becomes an AIR stack.
     */
    public Reward(Type type, double chance, String command, ItemStack itemStack) {
        this.type = type;
        this.chance = Math.max(0.0D, chance);
        this.command = command == null ? "" : command;
        this.itemStack = itemStack == null ? new ItemStack(Material.AIR) : itemStack.clone();
    }

    public Type type() {
        return type;
    }

    public double chance() {
        return chance;
    }

    public String command() {
        return command;
    }

    /**
     * Returns a clone each time, so callers can change the stack they receive without affecting
     * later payouts.
     */
    public ItemStack itemStack() {
        return itemStack.clone();
    }

    /**
     * Parses without a warning sink, so every problem falls back silently.
     */
    public static Reward from(ConfigurationSection section) {
        return from(section, null, "reward");
    }

    /**
     * Reads the keys type, material, item, amount, chance and command. Any missing or invalid
     * value falls back to a default: console_command, EMERALD, amount 1, chance 100 and an empty
     * command.
     */
    public static Reward from(ConfigurationSection section, Consumer<String> warningSink, String context) {
        String configuredType = section.getString("type", "console_command");
        String rawType = configuredType == null || configuredType.isBlank() ? "console_command" : configuredType;

        Type type;
        try {
            // Uppercases the type and turns hyphens into underscores, so "player-command" resolves
            // to PLAYER_COMMAND.
            type = Type.valueOf(rawType.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ex) {
            warn(warningSink, "Invalid reward type at " + context + ": " + configuredType + ". Using console_command.");
            type = Type.CONSOLE_COMMAND;
        }

        // The material is parsed and checked even when a serialized item is present, because it is
        // only used when that item is absent or fails to load.
        String configuredMaterial = section.getString("material", "EMERALD");
        String rawMaterial = configuredMaterial == null || configuredMaterial.isBlank() ? "EMERALD" : configuredMaterial;
        Material material = Material.matchMaterial(rawMaterial.trim());
        if (material == null) {
            warn(warningSink, "Invalid reward material at " + context + ": " + configuredMaterial + ". Using EMERALD.");
            material = Material.EMERALD;
        }

        ItemStack itemStack = itemStack(section, warningSink, context);
        if (itemStack == null) {
            // The amount is raised to at least 1. A configured 0 or -5 gives a one-item stack.
            itemStack = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        }

        return new Reward(
                type,
                section.getDouble("chance", 100.0D),
                section.getString("command", ""),
                itemStack
        );
    }

    /**
     * Returns null both when the "item" key is absent and when deserialization throws. Either way
     * the caller builds the stack from the material instead. LinkageError is caught as well as
     * runtime errors, because an item saved on another server build can fail at the class level.
     */
    private static ItemStack itemStack(ConfigurationSection section, Consumer<String> warningSink, String context) {
        try {
            return section.getItemStack("item");
        } catch (RuntimeException | LinkageError ex) {
            warn(warningSink, "Serialized reward item at " + context + " could not be loaded on this server. Using material fallback.");
            return null;
        }
    }

    private static void warn(Consumer<String> warningSink, String message) {
        if (warningSink != null) {
            warningSink.accept(message);
        }
    }
}
