// Stand-in for the PlaceholderAPI plug-in: holds the registered expansions, nothing more.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /** Registered expansions, keyed by lower-cased identifier. */
    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }
}
