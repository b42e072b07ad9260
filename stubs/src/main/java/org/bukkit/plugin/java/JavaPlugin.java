// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in the server loads: its data folder is plugins/<name>, its resources come from its jar. */
public class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Host only: called once by the plug-in manager before the plug-in is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = server.newLogger();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host only: runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the plug-in's jar into the data folder, creating folders on the way. */
    public void saveResource(String path, boolean replace) {
        URL resource = loader == null ? null : loader.findResource(path);
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        }
        File target = new File(dataFolder, path);
        if (target.exists() && !replace) {
            logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
            return;
        }
        try (InputStream stream = resource.openStream()) {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + exception);
        }
    }

    /** A command this plug-in declares in its plugin.yml, or null. */
    public Command getCommand(String name) {
        Command command = server.getPluginManager().getCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
