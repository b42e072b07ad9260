/*
 * Keeps the word lists that word games draw from, keyed by lowercase file name. Loading first
 * writes three built-in lists into the data folder's word-lists directory, generated from Bukkit's
 * block, item and living-entity enums, but only when those files are missing. It then rereads
 * every .txt file in that directory. A game asks for the merged, de-duplicated words of several
 * lists by name. Each load replaces what the previous load held.
 */
package me.norrerio.foChatGames.game;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.norrerio.foChatGames.FoChatGames;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public final class WordListManager {

    private final FoChatGames plugin;
    /**
     * Maps a list name, the file name without ".txt" and lowercased, to its words. The map is
     * rebuilt by load.
     */
    private final Map<String, List<String>> lists = new HashMap<>();

    public WordListManager(FoChatGames plugin) {
        this.plugin = plugin;
    }

    /**
     * The built-ins are written before the folder is scanned, so on a first run they are loaded in
     * the same pass. The map is cleared afterwards, so a reload drops lists whose files were
     * deleted.
     */
    public void load() {
        ensureBuiltIns();
        lists.clear();

        File folder = new File(plugin.getDataFolder(), "word-lists");
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".txt"));
        // A null result means the folder could not be listed. The map then stays empty, and words
        // falls back to its defaults.
        if (files == null) {
            return;
        }

        for (File file : files) {
            try {
                // Each line is trimmed. Blank lines and lines starting with "#" are skipped, so
                // files can carry comments.
                List<String> words = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                        .map(String::trim)
                        .filter(line -> !line.isEmpty())
                        .filter(line -> !line.startsWith("#"))
                        .toList();
                // Removes the four-character extension and lowercases the rest, so
                // "Minecraft-Blocks.TXT" is stored as "minecraft-blocks".
                String name = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                lists.put(name, words);
            } catch (IOException ex) {
                // An unreadable file is logged and skipped, and the other lists still load.
                plugin.log().error("Failed to read word list " + file.getName(), ex);
            }
        }
    }

    /**
     * Looks up each name in lowercase and ignores unknown names. The LinkedHashSet keeps
     * first-seen order while dropping words that appear in several lists. If nothing matched, it
     * uses the "example" list if one was loaded, or otherwise three hard-coded words. The result
     * is a new mutable list.
     */
    public List<String> words(List<String> listNames) {
        Set<String> merged = new LinkedHashSet<>();
        for (String listName : listNames) {
            List<String> words = lists.get(listName.toLowerCase(Locale.ROOT));
            if (words != null) {
                merged.addAll(words);
            }
        }
        if (merged.isEmpty()) {
            merged.addAll(lists.getOrDefault("example", List.of("diamond", "emerald", "creeper")));
        }
        return new ArrayList<>(merged);
    }

    private void ensureBuiltIns() {
        File folder = new File(plugin.getDataFolder(), "word-lists");
        // If the folder cannot be created, no built-ins are written. load still goes on to scan
        // the folder.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.log().warning("Could not create word-lists folder.");
            return;
        }

        writeIfMissing(new File(folder, "minecraft-blocks.txt"), blockWords());
        writeIfMissing(new File(folder, "minecraft-items.txt"), itemWords());
        writeIfMissing(new File(folder, "minecraft-entities.txt"), entityWords());
    }

    /**
     * Never overwrites an existing file, so edits an admin makes to a built-in list survive
     * restarts.
     */
    private void writeIfMissing(File file, List<String> words) {
        if (file.exists()) {
            return;
        }

        try {
            Files.write(file.toPath(), words, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            plugin.log().error("Failed to write built-in word list " + file.getName(), ex);
        }
    }

    private List<String> blockWords() {
        List<String> words = new ArrayList<>();
        for (Material material : Material.values()) {
            // AIR is excluded, so the list never contains a word for empty space.
            if (material.isBlock() && !material.isAir()) {
                words.add(readable(material.name()));
            }
        }
        return words;
    }

    private List<String> itemWords() {
        List<String> words = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isItem() && !material.isAir()) {
                words.add(readable(material.name()));
            }
        }
        return words;
    }

    private List<String> entityWords() {
        List<String> words = new ArrayList<>();
        for (EntityType type : EntityType.values()) {
            // Only living entity types are kept.
            if (type.isAlive()) {
                words.add(readable(type.name()));
            }
        }
        return words;
    }

    /**
     * Turns an enum name into a chat word: "DIAMOND_ORE" becomes "diamond ore".
     */
    private String readable(String key) {
        return key.toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
