// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or unreadable, as a server logs and goes on. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(new Yaml().load(reader));
            } catch (IOException | RuntimeException exception) {
                // The error goes to standard error rather than to the server log as in Bukkit, so
                // it never appears in Server.output().
                System.err.println("Cannot load " + file + ": " + exception);
            }
        }
        return config;
    }

    void load(Object root) {
        if (root instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values.put(String.valueOf(key), fromYaml(value, true)));
        }
    }

    @Override
    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(this)), StandardCharsets.UTF_8);
    }

    /** Maps become sections at the top level and in sections, stay maps inside lists. */
    private static Object fromYaml(Object value, boolean section) {
        // Only this one marker is turned back into an object; any other serialized type stays a
        // plain map, unlike Bukkit, which rebuilds every registered serializable class.
        if (value instanceof Map<?, ?> map && "ItemStack".equals(map.get("=="))) {
            return ItemStack.deserialize(map);
        }
        if (value instanceof Map<?, ?> map && section) {
            YamlConfiguration child = new YamlConfiguration();
            child.load(map);
            return child;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, fromYaml(item, false)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return new ArrayList<>(list.stream().map(item -> fromYaml(item, false)).toList());
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            return toYaml(section.getValues(false));
        }
        if (value instanceof ItemStack item) {
            return item.serialize();
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, toYaml(item)));
            return copy;
        }
        if (value instanceof List<?> list) {
            return list.stream().map(YamlConfiguration::toYaml).toList();
        }
        return value;
    }
}
